/*
 * Rejects a rule name that matches, ignoring case, the name of another rule in DCMManager's
 * scheduleRules. The rule being edited, RuleAddActivity.rule, is excluded by name, so saving it
 * under its current name passes. Null, non-String and blank input fail with the same uniqueness
 * message.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;
import android.text.TextUtils;

import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.Rule;
import com.welsavik.views.RuleAddActivity;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class RuleNameUniqueValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        ValidationError vError = new ValidationError(name, label) {
            @Override
            public String getMessage(Resources resources) {
                return resources.getString(R.string.custom_rule_name_unique_validation_error);
            }
        };
        if (value == null) {
            return vError;
        }
        else {
            if (value instanceof String) {
                if (TextUtils.getTrimmedLength((String) value) == 0) {
                    return vError;
                }
                else {
                    DCMManager dcmManager = DCMManager.sharedInstance();
                    // Example: with rules "Night" and "Morning" while editing "Night", typing
                    // "night" passes because "Night" is skipped, and typing "MORNING" fails. Any
                    // stored rule sharing the edited rule's name is skipped as well.
                    for (Rule rule : dcmManager.scheduleRules) {
                        if (!rule.name.equalsIgnoreCase(RuleAddActivity.rule.name)) {
                            // The typed value is compared untrimmed, so " Morning" does not match
                            // "Morning".
                            if (rule.name.equalsIgnoreCase((String) value)) {
                                return vError;
                            }
                        }
                    }
                }
            }
            else {
                return vError;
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
