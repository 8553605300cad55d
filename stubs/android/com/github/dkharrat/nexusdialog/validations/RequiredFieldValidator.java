// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.validations;

/**
 * Fails when the value is null or a blank String.
 */
public class RequiredFieldValidator implements InputValidator {

    @Override
    public ValidationError validate(Object value, String fieldName, String fieldLabel) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return new RequiredField(fieldName, fieldLabel);
        }
        return null;
    }
}
