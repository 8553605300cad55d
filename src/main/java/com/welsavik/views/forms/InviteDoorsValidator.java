/*
 * Checks the doors chosen for an invite: at least one must be picked, and every known door must
 * belong to the same device. Door names are resolved through the static map
 * InviteAddActivity.activeDoorNames, and the first resolved door fixes the device the others are
 * compared against. Null gets the required-field error; a non-Set value passes.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.welsavik.R;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.views.InviteAddActivity;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InviteDoorsValidator implements InputValidator  {

    @SuppressWarnings("unchecked")
    @Override
    public ValidationError validate(Object input, String fieldName, String formName) {
        // Returned only for null input.
        RequiredField requiredField = new RequiredField(fieldName, formName);
        if (input == null) {
            return requiredField;
        } else if (input instanceof Set) {
            // check that all doors belong to one device
            LinkedHashSet<String> doorNames = (LinkedHashSet<String>) input;
            // The input set is cast to a LinkedHashSet of door-name strings, so callers must pass
            // that type. An empty selection gets its own error.
            if (doorNames.isEmpty())
            {
                return new ValidationError(fieldName, formName) {
                    @Override
                    public String getMessage(Resources resources) {
                        return resources.getString(R.string.custom_at_least_one_door_validation_error);
                    }
                };
            }
            Device currentDevice = null;
            List<Door> doors = new ArrayList<Door>();
            for (String doorName : doorNames) {
                // Names not found in the active-door map are skipped and do not count toward the
                // device check.
                Door door = InviteAddActivity.activeDoorNames.get(doorName);
                if (door == null) {
                    continue;
                }
                // The first resolved door sets the reference device.
                if (currentDevice == null) {
                    currentDevice = door.device;
                } else if (!currentDevice.rid.equals(door.device.rid)) {
                    return new ValidationError(fieldName, formName) {
                        @Override
                        public String getMessage(Resources resources) {
                            return resources.getString(R.string.custom_doors_from_one_device_validation_error);
                        }
                    };
                }
            }
        }
        // Also reached when every name was unknown, so such a selection passes.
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
