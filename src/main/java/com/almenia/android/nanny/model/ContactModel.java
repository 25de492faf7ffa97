/*
 * Plain holder pairing a phone number with a display name.
 */
package com.almenia.android.nanny.model;

public class ContactModel {
    public String phoneNumber;
    public String displayName;
}
