/*
 * Declares realmGet$/realmSet$ accessor pairs for one application settings record kept through
 * Realm, covering version checks, onboarding and download flags, and user contact details; every
 * type is a boxed wrapper, Date or String, so each field admits null.
 */
package io.realm;

import java.util.Date;

public interface HumAppSettingsRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public Integer realmGet$sortOrder();
    public void realmSet$sortOrder(Integer value);
    public Date realmGet$lastVersionCheck();
    public void realmSet$lastVersionCheck(Date value);
    /**
     * The media version and the temporary media version are separate Double fields, so either can
     * be read or written without touching the other.
     */
    public Double realmGet$mediaVersion();
    public void realmSet$mediaVersion(Double value);
    public Double realmGet$tempMediaVersion();
    public void realmSet$tempMediaVersion(Double value);
    public Boolean realmGet$contentLoaded();
    public void realmSet$contentLoaded(Boolean value);
    public Boolean realmGet$onboarded();
    public void realmSet$onboarded(Boolean value);
    public Boolean realmGet$acceptedTerms();
    public void realmSet$acceptedTerms(Boolean value);
    public Boolean realmGet$onlyDownloadContentWhenConnectedToWiFi();
    public void realmSet$onlyDownloadContentWhenConnectedToWiFi(Boolean value);
    /**
     * nowPlaying is an Integer here, unlike the Boolean field of the same name in
     * HUMNodeRealmProxyInterface, so the two cannot be swapped for each other.
     */
    public Integer realmGet$nowPlaying();
    public void realmSet$nowPlaying(Integer value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public String realmGet$phoneNumber();
    public void realmSet$phoneNumber(String value);
}
