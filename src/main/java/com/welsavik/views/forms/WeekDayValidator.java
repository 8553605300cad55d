/*
 * Requires at least one selected weekday: null returns the library's required-field error and an
 * empty Set returns a custom at-least-one-weekday error. A non-empty Set passes, and so does any
 * value that is not a Set.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.util.Set;

public class WeekDayValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        RequiredField reqField = new RequiredField(name, label);
        if (value == null) {
            return reqField;
        }
        else {
            if (value instanceof Set) {
                if (((Set) value).isEmpty()) {
                    return new ValidationError(name, label) {
                        @Override
                        public String getMessage(Resources resources) {
                            return resources.getString(R.string.custom_at_least_one_weekday_validation_error);
                        }
                    };
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Same-class instances are equal, with hashCode fixed at 0, so adding a second
        // WeekDayValidator to a hash-based validator set has no effect.
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
