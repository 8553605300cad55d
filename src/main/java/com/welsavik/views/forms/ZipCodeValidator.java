/*
 * Checks an optional ZIP code field: null, non-String and empty values pass, so only a filled-in
 * field is checked. A filled value must be exactly five ASCII digits, otherwise a single zipcode
 * error is returned.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class ZipCodeValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, String fieldName, String label) {
        if (value == null) {
            return null;
        }
        if (false == value instanceof String) {
            return null;
        }
        String zip = (String) value;
        if (zip.isEmpty()) {
            return null;
        }
        // Examples: "02134" passes; "1234", "123456", "12a45" and " 2134" fail, since nothing is
        // trimmed first.
        if (!zip.matches("[0-9]+") || zip.length() != 5) {
            return new ValidationError(fieldName, label) {
                @Override
                public String getMessage(Resources resources) {
                    String message = resources.getString(R.string.zipcode_validation_error);
                    return message;
                }
            };
        }
        return null;
    }

    private ValidationError assertEven(int value, String fieldName, String label) {
        if (value % 2 != 0) {
            return new ValidationError(fieldName, label) {
                @Override
                public String getMessage(Resources resources) {
                    String message = resources.getString(R.string.zipcode_validation_error);
                    return message;
                }
            };
        }
        return null;
    }
}
