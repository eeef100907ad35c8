/*
 * checkIfLanguageIsActive returns true for every name, including null.
 */
package com.nortenex.audioscriptureministries.helpers;

public class HumSettingsHelper {

    public static Boolean checkIfLanguageIsActive(String nameOfLanguage){
        return true;
    }
}
