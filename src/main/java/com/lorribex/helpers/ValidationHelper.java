package com.lorribex.helpers;

import android.util.Patterns;

import com.welsavik.AppSettings;
import com.welsavik.util.LuhnModN;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static validation helpers. Most of them return false for null or empty input before any pattern
 * runs.
 */
public class ValidationHelper
{
    // PASSWORD REGEX /////////////////////////////////////////////////////////////////////////////////////////////////

    private static final Pattern hasPunctuation = Pattern.compile("[~`!@#$%^&*()\\-_=+\\[{\\]}\\|;:'\",<.>/?]");

    private static final Pattern hasUppercase = Pattern.compile("[A-Z]");

    private static final Pattern hasLowercase = Pattern.compile("[a-z]");

    private static final Pattern hasNumber = Pattern.compile("\\d");

    private static final Pattern hasSpecialChar = Pattern.compile("[^a-zA-Z0-9 ]");

    /**
     * The body is one non-space character, 4 to 30 of any character, then one non-space, so the
     * total length is 6 to 32. Spaces are allowed only inside. It needs a lowercase letter, a
     * digit and one character outside a-z0-9, for example "abc12X".
     */
    private static final Pattern PASSWORD_EXOSITE =
            Pattern.compile(
                    "^(?=.{6,32})(?=.*[^a-z0-9])(?=.*[a-z])(?=.*[0-9])[^\\s].{4,30}[^\\s]$");

    /**
     * This needs 8 to 32 characters from the listed set, with at least one digit, one lowercase
     * and one uppercase letter and no whitespace. "Passw0rd" passes and "password1" fails for lack
     * of an uppercase letter.
     */
    private static final Pattern PASSWORD_DEFAULT =
            Pattern.compile(
                    "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?!.*\\s)[0-9a-zA-Z!@#$%^&*\\-_;:,.?]{8,32}$");


    // COLLECTION REGEX ///////////////////////////////////////////////////////////////////////////////////////////////
    public static final Pattern ALPHA_NUMERIC =
            Pattern.compile("[^0-9a-zA-Z ]");                                          // Alpha-numeric + space

    public static final Pattern NAME =
            Pattern.compile("[^0-9a-zA-Z ~!@#$^*\\-_+=|:.?]");                         // Alpha-numeric + space + ~!@#$^*-_+=|:.?

    public static final Pattern NAME_LIMITED =
            Pattern.compile("[^0-9a-zA-Z \\-.]");                                      // Alpha-numeric + space + -.

    /**
     * These three patterns are anchored and use *, so an empty string matches them.
     */
    public static final Pattern REGEX_ASCII =
            Pattern.compile("^[\\x00-\\x7F]*$");                                       // ASCII characters

    public static final Pattern REGEX_ASCII_PRINTABLE =
            Pattern.compile("^[\\x20-\\x7E]*$");                                       // ASCII printable characters (letters, numbers, punctuation, and space)

    public static final Pattern REGEX_HEX =
            Pattern.compile("^[\\x30-\\x39\\x41-\\x46\\x61-\\x66]*$");                 // ASCII hexadecimal numbers (0-9, capital A-F, lowercase a-f)


    // COUNTRY REGEX //////////////////////////////////////////////////////////////////////////////////////////////////
    public static final Pattern ZIP_US =
            Pattern.compile("^\\d{5}([ \\-]\\d{4})?$");                                // 12345-6789

    /**
     * Letters must be uppercase. There may be one space between the halves, so "K1A 0B1" and
     * "K1A0B1" both match.
     */
    public static final Pattern ZIP_CA =
            Pattern.compile("^[ABCEGHJKLMNPRSTVXY]\\d[ABCEGHJ-NPRSTV-Z][ ]?\\d[ABCEGHJ-NPRSTV-Z]\\d$");

    public static final Pattern ZIP_MX =
            Pattern.compile("^\\d{5}$");                                               // 12345


    // PUBLIC METHODS /////////////////////////////////////////////////////////////////////////////////////////////////

    /** Check if the input string is a non-empty string.
     *
     * @param  string
     * @return
     */
    public static boolean isNonEmptyString(String string)
    {
        /* Make sure the input string isn't null.
         */
        if (string == null) return false;

        /* Check for an empty string.
         */
        if (string.equalsIgnoreCase("") == true) return false;

        // A string of only spaces counts as non-empty.
        return true;
    }

    /**
     * Null counts as empty. This is the exact inverse of isNonEmptyString.
     */
    public static boolean isEmptyString(String string)
    {
        /* Check for a null string (which is considered empty)
         */
        if (string == null) return true;

        if (string.equalsIgnoreCase("") == true) return true;

        return false;
    }

    public static boolean isValidEmailAddress(String email)
    {
        if (isEmptyString(email) == true) return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidZip(String zip, String country)
    {
        if (isEmptyString(zip) == true) return false;

        Pattern pattern;

        // Default to US
        pattern = ZIP_US;

        // country must not be null once zip is non-empty. Any code other than CA or MX, in any
        // case, uses the US pattern.
        if (country.equalsIgnoreCase("CA") == true) pattern = ZIP_CA;

        if (country.equalsIgnoreCase("MX") == true) pattern = ZIP_MX;

        Matcher matcher = pattern.matcher(zip);
        return matcher.matches();
    }

    /** Check to see if a serialNumber is valid.
     *
     * @param serialNumber
     * @return
     */
    public static boolean isValidSerialNumber(String serialNumber)
    {
        /* Check for an empty serialNumber.
         */
        if (isEmptyString(serialNumber) == true) return false;

        /* Check to make sure that the serial number is an alphanumeric string.
         */
        if (isValidAlphaNumeric(serialNumber) == false) return false;

        /* Check to make sure that the serialNumber is the appropriate length.
         */
        if (AppSettings.ALLOW_IDCM == false) {
            // With ALLOW_IDCM off only length 13 is accepted. With it on, the checks below allow
            // 13 or 15 but not 14.
            if (serialNumber.length() != 13) return false;
        }

        /* The serialNumber must be at least 13 characters long.
         */
        if (serialNumber.length() < 13) return false;

        /* The serialNumber must be no longer than 15 characters.
         */
        if (serialNumber.length() > 15) return false;

        /* A length of 14 characters is not valid.
         */
        if (serialNumber.length() == 14) return false;

        /* Now let's run the checksum validator.
         */
        LuhnModN luhnModN = new LuhnModN();
        // serialNumberWithoutChecksum treats the last character as the check character.
        boolean isChecksumError = !luhnModN.validateCheckCharacter(serialNumber);
        if (isChecksumError == true) return false;

        /* Success!
         */
        return true;
    }

    public static String serialNumberWithoutChecksum(String serialNumber)
    {
        String parsedSN;

        /* Check for an empty serialNumber.
         */
        if (isEmptyString(serialNumber) == true) return serialNumber;

        /* Check to make sure that the serial number is already without checksum.
         */
        if (serialNumber.length() == 12) return serialNumber;

        // A length of 12 is returned as is. Any other non-empty length loses its last character,
        // so 13 becomes 12.
        parsedSN = serialNumber.substring(0, serialNumber.length()-1);
        return parsedSN;
    }

    public static boolean isValidName(String name, int maxCount)
    {
        // name must not be null here, because its length is read before the empty check.
        if (name.length() > maxCount) return false;

        return ValidationHelper.isValidName(name);
    }

    /** Check to see if a name is valid.
     *
     * @param name
     * @return
     */
    public static boolean isValidName(String name)
    {
        /* Check for an empty name string.
         */
        if (isEmptyString(name) == true) return false;

        Matcher matcher = NAME.matcher(name);
        // NAME lists the disallowed characters, so a single find() hit means the name is invalid.
        return !matcher.find();
    }

    public static boolean isValidNameLimited(String name)
    {
        /* Check for an empty name string.
         */
        if (isEmptyString(name) == true) return false;

        Matcher matcher = NAME_LIMITED.matcher(name);
        return !matcher.find();
    }

    /** Check to make sure the input string is an alphanumeric string, allowing spaces.
     *
     * @param alphaNumeric
     * @return
     */
    public static boolean isValidAlphaNumeric(String alphaNumeric)
    {
        /* Check for an empty name string.
         */
        if (isEmptyString(alphaNumeric) == true) return false;

        Matcher matcher = ALPHA_NUMERIC.matcher(alphaNumeric);
        return !matcher.find();
    }

    public static boolean isValidPasswordExosite(String password)
    {
        /* Check for an empty password string
         */
        if (isEmptyString(password) == true) return false;

        Matcher matcher = PASSWORD_EXOSITE.matcher(password);
        return matcher.matches();
    }

    public static boolean isValidPasswordDefault(String password)
    {
        /* Check for an empty password string
         */
        if (isEmptyString(password) == true) return false;

        Matcher matcher = PASSWORD_DEFAULT.matcher(password);
        return matcher.matches();
    }

    public static boolean isValidPhoneNumber(String phoneNumber)
    {
        /* Check for an empty phone number string
         */
        if (isEmptyString(phoneNumber) == true) return false;

        Matcher matcher = Patterns.PHONE.matcher(phoneNumber);
        return matcher.matches();
    }

    public static boolean isRegExMatch(String source, Pattern pattern)
    {
        /* Check for an empty source string
         */
        if (isEmptyString(source) == true) return false;

        if (pattern == null) return false;

        Matcher matcher = pattern.matcher(source);
        return matcher.matches();
    }

    public static boolean isRegExMatch(String source, String regEx)
    {
        /* Check for an empty source string
         */
        if (isEmptyString(source) == true) return false;

        if (isEmptyString(regEx) == true) return false;

        // The pattern is compiled on every call. An invalid regEx throws PatternSyntaxException.
        Pattern pattern = Pattern.compile(regEx);

        Matcher matcher = pattern.matcher(source);
        return matcher.matches();
    }

    public static boolean isValidDate(Date date)
    {
        // Only null is rejected, so any Date instance passes.
        if (date == null) return false;

        return true;
    }
}
