// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.validations;

/**
 * Checks a field's value; returns null when it is valid.
 */
public interface InputValidator {

    ValidationError validate(Object value, String fieldName, String fieldLabel);
}
