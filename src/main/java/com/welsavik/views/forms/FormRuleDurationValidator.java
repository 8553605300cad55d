/*
 * Validates a rule duration that arrives either as text or as a number, requiring it to lie
 * between the app's minimum and maximum. Text is parsed into an int first, and unparsable text
 * gets the same duration error as an out-of-range value. Both paths then go through assertMinimum,
 * which checks both bounds despite its name. Null and other types pass unchecked.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.AppSettings;
import com.welsavik.R;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class FormRuleDurationValidator implements InputValidator   {

    @Override
    public ValidationError validate(Object o, final String fieldName, final String formName) {
        // A null value returns null, so this validator does not enforce presence.
        if (o != null) {
            if (o instanceof String)    {
                try {
                    // Integer.decode also accepts a sign and hex or octal forms: "0x1E" gives 30
                    // and "010" gives 8. Surrounding spaces or values outside the int range throw.
                    int duration = Integer.decode((String) o).intValue();
                    return assertMinimum(duration, fieldName, formName);
                } catch (NumberFormatException e) {
                    return new ValidationError(fieldName, formName) {
                        @Override
                        public String getMessage(Resources resources) {
                            return resources.getString(R.string.custom_duration_validation_error);
                        }
                    };
                }
            } else if (o instanceof Number) {
                // Non-integer numbers are truncated toward zero, so 12.9 is checked as 12.
                int duration = ((Number)o).intValue();
                return assertMinimum(duration, fieldName, formName);
            }
        }
        // Reached for null and for types that are neither String nor Number.
        return null;
    }

    private ValidationError assertMinimum(int duration, final String fieldName, final String formName)    {
        // Both bounds are inclusive: a duration equal to MIN_LONGER_THAN_DURATION or
        // MAX_LONGER_THAN_DURATION is accepted.
        if (duration < AppSettings.MIN_LONGER_THAN_DURATION) {
            return new ValidationError(fieldName, formName) {
                @Override
                public String getMessage(Resources resources) {
                    return resources.getString(R.string.custom_duration_validation_error);
                }
            };
        } else if (duration > AppSettings.MAX_LONGER_THAN_DURATION) {
            // Too long uses the same message resource as too short, so the user sees one error
            // text for either bound.
            return new ValidationError(fieldName, formName) {
                @Override
                public String getMessage(Resources resources) {
                    return resources.getString(R.string.custom_duration_validation_error);
                }
            };
        }

        return null;
    }
}
