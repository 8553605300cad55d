// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.validations;

import android.content.res.Resources;

/**
 * A failed validation of one field; the message is shown on the field's row.
 */
public abstract class ValidationError {

    private final String fieldName;
    private final String fieldLabel;

    public ValidationError(String fieldName, String fieldLabel) {
        this.fieldName = fieldName;
        this.fieldLabel = fieldLabel;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public abstract String getMessage(Resources resources);
}
