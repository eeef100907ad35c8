/*
 * Realm-persisted pair of a language code and the language name written for that code;
 * HUMLanguage.getDisplayName compares isoCode with the device locale tag and returns value.
 */
package com.nortenex.audioscriptureministries.models;

import io.realm.RealmObject;

public class HUMLanguageTranslation extends RealmObject{

    //Properties
    public String isoCode;
    public String value;

    //Getters and Setters
    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
