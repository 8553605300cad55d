/*
 * Requires a String whose trimmed length is between 1 and maxLength, which defaults to 60. Every
 * failure, including null, non-String or blank input, returns the same error, whose message puts
 * maxLength in place of the %%maxLength%% placeholder.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class StringMaxLengthValidator implements InputValidator {
    private static final int maxLengthDefaultValue = 60;
    /**
     * Read when the message is built, not when the error is created, so a later change alters the
     * message shown.
     */
    public Integer maxLength = null;

    public StringMaxLengthValidator() {
        this.maxLength = maxLengthDefaultValue;
    }
    
    public StringMaxLengthValidator(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        ValidationError vError = new ValidationError(name, label) {
            @Override
            public String getMessage(Resources resources) {
                return resources.getString(R.string.custom_string_max_length_validation_error).replace("%%maxLength%%", StringMaxLengthValidator.this.maxLength.toString());
            }
        };
        if (value == null) {
            return vError;
        }
        else {
            if (value instanceof String) {
                // Whitespace at the ends does not count: with maxLength 5, "  abcde  " passes and
                // "abcdef" fails.
                String stringValue =  ((String) value).trim();
                if (stringValue.length() == 0) {
                    return vError;
                } else {
                    if (stringValue.length() > this.maxLength) {
                        return vError;
                    }
                }
            } else {
                return vError;
            }
        }
        return null;
    }
}
