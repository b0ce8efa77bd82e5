package com.elvetro.sdk.model;

/**
 * The user's contact details, sent to the server as the trip's customer.
 */
public class CSUserInfo {
    private String fullName;
    private String emailAddress;
    private String smsNumber;

    public CSUserInfo(String fullName, String emailAddress, String smsNumber) {
        this.fullName = fullName;
        this.emailAddress = emailAddress;
        this.smsNumber = smsNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getSmsNumber() {
        return smsNumber;
    }
}
