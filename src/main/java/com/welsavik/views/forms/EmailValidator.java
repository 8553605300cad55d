package com.welsavik.views.forms;

import android.content.res.Resources;

import com.lorribex.helpers.ValidationHelper;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

/**
 * A non-empty String must be an email address by ValidationHelper.isValidEmailAddress. Null,
 * non-String and empty values pass; the required validators in the same set catch those.
 */
public class EmailValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, String name, String label) {
        if (false == value instanceof String || ((String) value).isEmpty()) {
            return null;
        }
        if (!ValidationHelper.isValidEmailAddress((String) value)) {
            return new ValidationError(name, label) {
                @Override
                public String getMessage(Resources resources) {
                    return "Invalid email address";
                }
            };
        }
        return null;
    }
}
