/*
 * Rejects a form value unless it is a String with at least one non-whitespace character; null,
 * non-String and blank input all return the same required-field error, and null means valid.
 */
package com.welsavik.views.forms;

import android.text.TextUtils;

import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class RequiredStringValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        RequiredField reqField = new RequiredField(name, label);
        if (value == null) {
            return reqField;
        }
        else {
            if (value instanceof String) {
                // getTrimmedLength ignores leading and trailing whitespace, so "   " counts as
                // length 0 and is rejected while " a " passes.
                if (TextUtils.getTrimmedLength((String) value) == 0) {
                    return reqField;
                }
            }
            else {
                return reqField;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
