package com.lorribex.account;

import com.lorribex.helpers.ValidationHelper;

import trikita.log.Log;

/**
 *
 * User account data encapsulation class.
 *
 */
public class Account {
    private static final String TAG = "Account";

    /**
     * ID of the user account
     */
    public String userID;

    /**
     * Reference ID for the user account
     */
    public String userRID;

    /**
     * Key of the user account
     */
    public String userKey;

    /**
     * Login ID of the user account
     */
    public String username;

    /**
     * Password of the user account
     */
    public String password;

    /**
     * Display name of the user account
     */
    public String name;

    /**
     * First name of the account owner
     */
    public String firstName;

    /**
     * Last name of the account owner
     */
    public String lastName;

    /**
     * Email of the account owner
     */
    public String email;

    /**
     * Phone number of the account owner
     */
    public String phone;

    /**
     * Indicates if the account has accepted the terms and agreements
     */
    public boolean acceptTerms;

    /**
     * Indicates if security question has been answered
     */
    public boolean answeredSecurity;

    /**
     * Security question
     */
    public Integer securityQuestion;

    /**
     * Answer to the security question
     */
    public String securityAnswer;

    /**
     * Constructor
     */
    public Account() {
        // String fields start as "" rather than null. securityQuestion starts at -1, the same
        // value cacheSave writes when it strips the security data.
        userID = "";
        userRID = "";
        userKey = "";
        username = "";
        password = "";
        name = "";
        firstName = "";
        lastName = "";
        email = "";
        phone = "";
        acceptTerms = false;
        answeredSecurity = false;
        securityQuestion = -1;
        securityAnswer = "";
    }

    /**
     * Method that validates the account
     *
     * @return is account valid
     */
    public boolean isValid() {
        // An account with an empty username is valid only if it has a userID. Any non-empty
        // username makes it valid, whatever the other fields hold.
        if (ValidationHelper.isEmptyString(username))
            return !ValidationHelper.isEmptyString(userID);
        return true;
    }

    /**
     * Method that logs the account
     */
    public void log() {
        // userKey and securityAnswer are logged as a fixed placeholder. password and
        // answeredSecurity are not logged at all.
        Log.d(TAG, "account.userID=" + userID);
        Log.d(TAG, "account.userRID=" + userRID);
        Log.d(TAG, "account.userKey=<hidden>");
        Log.d(TAG, "account.username=" + username);
        Log.d(TAG, "account.name=" + name);
        Log.d(TAG, "account.firstName=" + firstName);
        Log.d(TAG, "account.lastName=" + lastName);
        Log.d(TAG, "account.email=" + email);
        Log.d(TAG, "account.phone=" + phone);
        Log.d(TAG, "account.acceptTerms=" + acceptTerms);
        Log.d(TAG, "account.securityQuestion=" + securityQuestion);
        Log.d(TAG, "account.securityAnswer=<hidden>");
    }
}
