/*
 * Checks a schedule's repeat-frequency field: a missing value yields the library's required-field
 * error, the None frequency yields a custom error asking for a repeat value, and anything else
 * passes by returning null.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.welsavik.models.Schedule;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class RepeatNonNoneValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        RequiredField reqField = new RequiredField(name, label);
        if (value == null) {
            return reqField;
        }
        else {
            // Values of any other type fall through and pass; only a ScheduleRepeatFrequency equal
            // to None is rejected.
            if (value instanceof Schedule.ScheduleRepeatFrequency) {
                if (value == Schedule.ScheduleRepeatFrequency.None) {
                    return new ValidationError(name, label) {
                        @Override
                        public String getMessage(Resources resources) {
                            return resources.getString(R.string.custom_repeat_value_validation_error);
                        }
                    };
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances count as equal, matching the constant hash code, so a hash-based
        // validator set keeps at most one of this class.
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
