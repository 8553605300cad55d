/*
 * Rejects a rule's door state when it is the Invalid constant. Null returns the required-field
 * error. Invalid returns a custom error from resources. Any other state or object type passes with
 * null.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.welsavik.models.Rule;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class DoorStateNonNoneValidator implements InputValidator  {

    @Override
    public ValidationError validate(Object o, final String fieldName, final String formName) {
        RequiredField requiredField = new RequiredField(fieldName, formName);
        // Null counts as missing input, separate from the Invalid-state error.
        if (o == null) {
            return requiredField;
        } else if (o instanceof Rule.RuleDoorState) {
            // Enum constants are singletons, so == identifies Invalid exactly.
            if (o == Rule.RuleDoorState.Invalid) {
                return new ValidationError(fieldName, formName) {
                    @Override
                    public String getMessage(Resources resources) {
                        return resources.getString(R.string.custom_rule_door_state_validation_error);
                    }
                };
            }
            return null;
        } else {
            // Non-door-state values are not checked here.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Every instance of this class is equal to every other, so a validator set holds only one.
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        // Constant hash, consistent with the class-wide equality.
        return 0;
    }

}
