/*
 * Realm-persisted record of one contact form submission: the sender's name, language, reason,
 * message, location, date text and phone number, plus, for audio submissions, where the recording
 * is kept and a flag marking it as audio. Every field is public and also reachable through
 * matching getters and setters, which only read or assign without any validation.
 */
package com.nortenex.audioscriptureministries.models;

import io.realm.RealmObject;

public class ContactSubmission extends RealmObject {

    public String submittersName, primaryLanguage, reasonForContactingUs, theMessage, location,
    dateString, audioLocation, phoneNumber;
    /**
     * Boxed Boolean, so it stays null until set; unboxing it into a plain boolean while null would
     * throw.
     */
    public Boolean isAnAudioSubmission;

    /**
     * Realm needs a public no-argument constructor to build instances; this one leaves every field
     * null.
     */
    public ContactSubmission(){}


    public String getSubmittersName() {
        return submittersName;
    }

    public void setSubmittersName(String submittersName) {
        this.submittersName = submittersName;
    }

    public String getPrimaryLanguage() {
        return primaryLanguage;
    }

    public void setPrimaryLanguage(String primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public String getReasonForContactingUs() {
        return reasonForContactingUs;
    }

    public void setReasonForContactingUs(String reasonForContactingUs) {
        this.reasonForContactingUs = reasonForContactingUs;
    }

    public String getTheMessage() {
        return theMessage;
    }

    public void setTheMessage(String theMessage) {
        this.theMessage = theMessage;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getAudioLocation() {
        return audioLocation;
    }

    public void setAudioLocation(String audioLocation) {
        this.audioLocation = audioLocation;
    }

    /**
     * The accessors drop the "is" prefix of the field, so the property reads as anAudioSubmission.
     */
    public Boolean getAnAudioSubmission() {
        return isAnAudioSubmission;
    }

    public void setAnAudioSubmission(Boolean anAudioSubmission) {
        isAnAudioSubmission = anAudioSubmission;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
