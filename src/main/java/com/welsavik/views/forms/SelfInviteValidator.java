/*
 * Stops a user from entering their own account email: null, non-String or blank input returns a
 * required-field error, and an exact match with AccountManager's current account email returns a
 * custom error. That error's message depends on the field name, so one validator serves both a
 * self-invite field and a rule's operated-by field.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lorribex.account.AccountManager;
import com.welsavik.R;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class SelfInviteValidator implements InputValidator {
    @Override
    public ValidationError validate(Object value, final String name, final String label) {
        RequiredField reqField = new RequiredField(name, label);
        if (value == null) {
            return reqField;
        }
        else {
            if (value instanceof String) {
                String inputValue = (String) value;
                if (TextUtils.getTrimmedLength(inputValue) == 0) {
                    return reqField;
                } else {
                    // Comparison is case-sensitive and untrimmed, so a differently cased copy of
                    // the account email passes.
                    if (inputValue.equals(AccountManager.sharedInstance().account.email)) {
                        return new ValidationError(name, label) {
                            @Override
                            public String getMessage(Resources resources) {
                                // The field named "ruleEmail" gets the operated-by message; every
                                // other field gets the self-invite message.
                                if (name.equals("ruleEmail")) {
                                    return resources.getString(R.string.custom_rule_self_operated_by_validation_error);
                                } else {
                                    return resources.getString(R.string.custom_self_invite_validation_error);
                                }
                            }
                        };
                    }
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
