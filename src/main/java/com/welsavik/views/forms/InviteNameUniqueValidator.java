/*
 * Requires an invite name that is not blank and is not used by any invite already sent. Null,
 * whitespace-only and non-text input, as well as a duplicate, all return the same unique-name
 * error. The duplicate check walks DCMManager's sent invites.
 */
package com.welsavik.views.forms;

import android.content.res.Resources;
import android.text.TextUtils;

import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.Invite;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

public class InviteNameUniqueValidator implements InputValidator
{

    @Override
    public ValidationError validate(Object input, String fieldName, String formName)
    {
        // One error object serves every failure case, so the message never tells blank and
        // duplicate apart.
        final ValidationError validationError =  new ValidationError(fieldName, formName)
        {
            @Override
            public String getMessage(Resources resources)
            {
                return resources.getString(R.string.custom_invite_name_unique_validation_error);
            }
        };

        if (input == null)
        {
            return validationError;
        }
        else if (input instanceof String)
        {
            String value = (String) input;
            // A name of only whitespace counts as empty.
            if(TextUtils.getTrimmedLength(value) == 0) {
                return validationError;
            }
            DCMManager manager = DCMManager.sharedInstance();

            for (Invite invite : manager.invitesSent)
            {
                // The comparison ignores case but not whitespace: "Home" clashes with "home",
                // while "Home " does not clash with "Home".
                if (invite.name.equalsIgnoreCase(value))
                {
                    return validationError;
                }
            }
        }
        else
        {
            // Non-String input is always rejected.
            return validationError;
        }

        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        // Instances of this class all compare equal, so a validator set keeps one.
        return super.equals(o) || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode()
    {
        // Constant, consistent with the class-wide equality.
        return 0;
    }

}
