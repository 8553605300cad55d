/*
 * Prevents sharing full access with someone who already holds a full-access invite from this user.
 * Null or non-text input gets the required-field error. Text is trimmed and matched against the
 * recipient e-mail of each sent invite whose isFullAccess is true. Invites with other access
 * levels never block the entry. No match returns null.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;

import com.lorribex.helpers.ValidationHelper;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.Invite;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredField;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class FullShareUserValidator implements InputValidator {

    @Override
    public ValidationError validate(Object input, String fieldName, String formName) {
        RequiredField requiredField = new RequiredField(fieldName, formName);
        if (input == null) {
            return requiredField;
        } else if (input instanceof String) {
            String value = (String) input;
            for (Invite invite : DCMManager.sharedInstance().invitesSent) {
                // Invites without a recipient or a usable e-mail are skipped before any
                // comparison.
                if (invite.toUser == null || invite.toUser.email == null || ValidationHelper.isEmptyString(invite.toUser.email)) {
                    continue;
                }
                // Limited-access invites to the same address are ignored, so a user can still be
                // upgraded to full access.
                if (invite.isFullAccess()) {
                    // Case-sensitive match of the trimmed input against the stored e-mail as is.
                    if (invite.toUser.email.equals(value.trim())) {
                        return new ValidationError(fieldName, formName) {
                            @Override
                            public String getMessage(Resources resources) {
                                return resources.getString(R.string.custom_existing_full_share_invite_validation_error);
                            }
                        };
                    }
                }
            }
        } else {
            return requiredField;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Instances are equal whenever their classes match, so a validator set keeps only one.
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
        // Constant, matching the class-wide equality.
        return 0;
    }
}
