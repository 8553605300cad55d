/*
 * Accepts a name only when it is non-blank text that ValidationHelper.isValidNameLimited approves.
 * Null, blank and non-String input all get the same error.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lorribex.helpers.ValidationHelper;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class NameLimitedValidator implements InputValidator {

    @Override
    public ValidationError validate(Object o, final String fieldName, final String formName) {
        final ValidationError validationErrorNameLimited = new ValidationError(fieldName, formName) {
            @Override
            public String getMessage(Resources resources) {
                // The message is built in English from the field name rather than from a string
                // resource.
                return fieldName + " is limited to alphanumeric, spaces, and . or -.";
            }
        };
        if (o == null) {
            return validationErrorNameLimited;
        } else if (o instanceof String) {
            String value = (String) o;
            // Whitespace-only text fails before the character check runs.
            if (TextUtils.getTrimmedLength(value) == 0) {
                return validationErrorNameLimited;
            }
            // The allowed-character rule lives in the helper, not here.
            if (ValidationHelper.isValidNameLimited(value) == false)   {
                return validationErrorNameLimited;
            }
        } else {
            return validationErrorNameLimited;
        }
        return null;
    }
}
