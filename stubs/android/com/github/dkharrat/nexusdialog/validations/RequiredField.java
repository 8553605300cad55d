// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.validations;

import android.content.res.Resources;

/**
 * The error of a field that has no value.
 */
public class RequiredField extends ValidationError {

    public RequiredField(String fieldName, String fieldLabel) {
        super(fieldName, fieldLabel);
    }

    @Override
    public String getMessage(Resources resources) {
        String label = getFieldLabel();
        return (label == null || label.isEmpty() ? getFieldName() : label) + " is required";
    }
}
