/*
 * Validates the set of door names picked for a rule: it must be non-empty, and every name found in
 * RuleAddActivity.activeDoorNames must belong to the same device. Names are resolved through that
 * shared static lookup, so it has to be filled before validation runs. Each failure returns its
 * own error with a dedicated message, and passing returns null.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.views.RuleAddActivity;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RuleDoorsValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        RequiredField reqField = new RequiredField(name, label);
        // Null gives the required-field error; a non-null value that is not a Set skips every
        // check and passes.
        if (value == null) {
            return reqField;
        }
        else {
            if (value instanceof Set) {
                Set<String> selectedDoorsNames = (LinkedHashSet) value;
                if (selectedDoorsNames.isEmpty()) {
                    return new ValidationError(name, label) {
                        @Override
                        public String getMessage(Resources resources) {
                            return resources.getString(R.string.custom_at_least_one_door_validation_error);
                        }
                    };
                }
                else {
                    List<Door> doors = new ArrayList<>();
                    Device device = null;

                    // The first resolved door fixes the device; each later door is compared to it
                    // by rid, and the first mismatch ends validation. Example: doors A and B on
                    // device r1, C on r2 means {A, B} passes and {A, C} fails on reaching C.
                    for (String doorName : selectedDoorsNames) {
                        Door door = RuleAddActivity.activeDoorNames.get(doorName);
                        // Names with no entry in the lookup are skipped, so a set whose names are
                        // all unknown passes.
                        if (door != null) {
                            if (device == null) {
                                device = door.device;
                            } else {
                                if (!device.rid.equals(door.device.rid)) {
                                    return new ValidationError(name, label) {
                                        @Override
                                        public String getMessage(Resources resources) {
                                            return resources.getString(R.string.custom_doors_from_one_device_validation_error);
                                        }
                                    };
                                }
                            }
                        }
                    }
                }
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
