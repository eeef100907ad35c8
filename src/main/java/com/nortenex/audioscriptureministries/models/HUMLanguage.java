/*
 * Realm-persisted language with a name, live and on flags, a sort position, a version and a list
 * of names translated into other locales. The constructor sets defaults for the flags, version and
 * sort order. setOn writes inside a Realm transaction, opening one only when none is active.
 * getDisplayName returns the translation that matches the device locale and falls back to the
 * stored name.
 */
package com.nortenex.audioscriptureministries.models;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Locale;

public class HUMLanguage extends RealmObject{

    //Properties
    @PrimaryKey
    public Integer identifier;
    public Boolean live;
    public String name;
    public Boolean on;
    public Integer sortOrder;
    public Double version;

    //Relationships
    public RealmList<HUMLanguageTranslation> translations;

    /**
     * Default Constructor
     */
    public HUMLanguage() {
        // With these defaults a new language starts switched off, not live, at version 0.0 and
        // sort position 0 rather than null.
        this.on = false;
        this.live = false;
        this.version = 0.0;
        this.sortOrder = 0;
    }

    //Getters and Setters
    public Integer getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public Boolean getLive() {
        return live;
    }

    public void setLive(Boolean live) {
        this.live = live;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getOn() {
        return on;
    }

    public void setOn(final Boolean on) {
        // The Realm comes from this object, so setOn needs a managed instance.
        final Realm realm = getRealm();
        final HUMLanguage thisLanguage = this;
        // When the caller already holds a transaction, the field is set directly, because calling
        // executeTransaction inside an open transaction throws.
        if (realm.isInTransaction()) {
            this.on = on;
        } else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisLanguage.on = on;
                }
            });
        }
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

    public RealmList<HUMLanguageTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(RealmList<HUMLanguageTranslation> translations) {
        this.translations = translations;
    }

    /**
     * Computed
     */
    public String getDisplayName() {
        String returnName = null;

        // toLanguageTag gives a full tag such as "en-US", so a translation matches only when its
        // isoCode equals the whole tag, ignoring case; "en" would not match it.
        String deviceCode = Locale.getDefault().toLanguageTag();

        for (HUMLanguageTranslation translation : getTranslations()) {
            // The loop has no break, so when several translations match, the last one wins.
            if (translation.getIsoCode().equalsIgnoreCase(deviceCode)) {
                returnName = translation.getValue();
            }
        }

        if (returnName == null) {
            returnName = getName();
        }

        return returnName;
    }
}
