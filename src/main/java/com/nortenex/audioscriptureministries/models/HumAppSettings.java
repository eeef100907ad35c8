/*
 * Persists app-wide settings as one Realm object: user flags, profile text, what is playing, sort
 * order, the time of the last version check, and a media version updated in two steps. Each setter
 * calls getRealm and writes the field directly when a transaction is already open; otherwise it
 * wraps that one write in its own executeTransaction. Several setters can therefore share one
 * transaction opened by the caller, or each can be called on its own. Getters for the flags, the
 * media version and the check date return false, 0.0 or the epoch in place of a stored null. A new
 * media version is first held in tempMediaVersion and only copied into mediaVersion by
 * finializeMediaVersion, and neither step lets its target go lower.
 */
package com.nortenex.audioscriptureministries.models;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

public class HumAppSettings extends RealmObject{
    private Boolean acceptedTerms;

    public Boolean getAcceptedTerms() {
        // A stored null is returned as false, so the result can be unboxed without a null check.
        return acceptedTerms == null ? false : acceptedTerms;
    }

    public void setAcceptedTerms(final Boolean acceptedTerms) {
        // Writes to this object must happen inside a transaction; this test lets the setter join a
        // transaction the caller already has open instead of starting a second one.
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.acceptedTerms = acceptedTerms;
        } else {
            // Inside the anonymous Transaction, this would mean the Transaction itself, so the
            // outer settings object is captured under its own name.
            final HumAppSettings thisSettings = this;
            // executeTransaction runs the block as its own transaction and commits it when the
            // block returns.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.acceptedTerms = acceptedTerms;
                }
            });
        }
    }

    private Boolean onboarded;

    public Boolean getOnboarded() {
        return onboarded == null ? false : onboarded;
    }

    public void setOnboarded(final Boolean onboarded) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.onboarded = onboarded;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.onboarded = onboarded;
                }
            });
        }
    }

    private Boolean contentLoaded;

    public Boolean getContentLoaded() {
        return contentLoaded == null ? false : contentLoaded;
    }

    public void setContentLoaded(final Boolean contentLoaded) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.contentLoaded = contentLoaded;
        }
        else  {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.contentLoaded = contentLoaded;
                }
            });
        }
    }

    /**
     * Unlike the other three flags, this one is not set by the constructor, so it starts as null
     * and relies on the getter's false fallback.
     */
    private Boolean onlyDownloadContentWhenConnectedToWiFi;

    public Boolean getOnlyDownloadContentWhenConnectedToWiFi() {
        return onlyDownloadContentWhenConnectedToWiFi == null ? false : onlyDownloadContentWhenConnectedToWiFi;
    }

    public void setOnlyDownloadContentWhenConnectedToWiFi(final Boolean onlyDownloadContentWhenConnectedToWiFi) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.onlyDownloadContentWhenConnectedToWiFi = onlyDownloadContentWhenConnectedToWiFi;
        } else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.onlyDownloadContentWhenConnectedToWiFi = onlyDownloadContentWhenConnectedToWiFi;
                }
            });
        }
    }

    private String firstName;

    /**
     * The text fields have no default and are returned exactly as stored, so callers must handle
     * null.
     */
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.firstName = firstName;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.firstName = firstName;
                }
            });
        }
    }

    private String lastName;

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.lastName = lastName;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.lastName = lastName;
                }
            });
        }
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
           this.name = name;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.name = name;
                }
            });
        }
    }

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.phoneNumber = phoneNumber;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.phoneNumber = phoneNumber;
                }
            });
        }
    }

    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.location = location;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.location = location;
                }
            });
        }
    }

    /**
     * The committed media version; it changes only through finializeMediaVersion, never directly
     * from setMediaVersion.
     */
    private Double mediaVersion;

    /**
     * Both versions start at 0.0 and three of the flags start at false; every other field stays
     * null until it is set.
     */
    public HumAppSettings() {
        mediaVersion = 0.0;
        tempMediaVersion = 0.0;
        acceptedTerms = false;
        contentLoaded = false;
        onboarded = false;
    }

    public Double mediaVersion() {
        // Returns only the committed value, falling back to 0.0 when it is null; a pending version
        // in tempMediaVersion does not show here.
        return mediaVersion == null ? 0.0 : mediaVersion;
    }

    /**
     * Despite the name, this writes tempMediaVersion, not mediaVersion; the new value takes effect
     * only after finializeMediaVersion runs.
     */
    public void setMediaVersion(final Double mediaVersion) {
        // Both Doubles are unboxed for this comparison, so a null argument or a null
        // tempMediaVersion throws NullPointerException. Equal values pass: with a pending 2.0, a
        // call with 2.0 writes it again and a call with 1.5 is ignored.
        if (tempMediaVersion > mediaVersion) {
            // never lower the pending version
            return;
        }

        // The guard runs before getRealm, so an ignored lower version opens no transaction.
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.tempMediaVersion = mediaVersion;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.tempMediaVersion = mediaVersion;
                }
            });
        }
    }

    // tempMediaVersion is what we set when setting the mediaVersion
    // mediaVersion gets set here from tempMediaVersion
    public void finializeMediaVersion() {
        // Example: with mediaVersion 1.0 and a pending 2.0, the pending 2.0 is copied over; with
        // mediaVersion 3.0 and a pending 2.0, the 3.0 is kept. Equal values pass and write the
        // same number again.
        if (mediaVersion > tempMediaVersion) {
            // already past the pending version
            return;
        }

        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            mediaVersion = tempMediaVersion;
        }
        else {
            // No captured reference is needed here, because the bare field names resolve to the
            // enclosing settings object even inside the anonymous class.
            realm.executeTransaction(new Realm.Transaction() {
                                         @Override
                                         public void execute(Realm realm) {
                                             mediaVersion = tempMediaVersion;
                                         }
                                     }
            );
        }
    }

    private Integer nowPlaying;
    /**
     * Has no default, so this returns null until a value has been set.
     */
    public Integer getNowPlaying() {
        return nowPlaying;
    }

    public void setNowPlaying(final Integer nowPlaying) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
           this.nowPlaying = nowPlaying;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.nowPlaying = nowPlaying;
                }
            });
        }
    }


    // sort order
    private Integer sortOrder;

    /**
     * Codes 1 to 4 map to NAME, DATE, PLAYED and LENGTH; null, 0 or any other number falls back to
     * DEFAULT.
     */
    public SortOrder getSortOrder() {
        int soInt = sortOrder != null ? sortOrder : 0;
        switch (soInt) {
            case 1: return SortOrder.NAME;
            case 2: return SortOrder.DATE;
            case 3: return SortOrder.PLAYED;
            case 4: return SortOrder.LENGTH;
            default:
                return SortOrder.DEFAULT;
        }
    }

    public void setSortOrder(final SortOrder newSortOrder) {
        int soInt = 0;
        // DEFAULT has no case and keeps 0, matching the getter's fallback; a null argument makes
        // this switch throw NullPointerException.
        switch (newSortOrder) {
            case NAME: soInt = 1; break;
            case DATE: soInt = 2; break;
            case PLAYED:soInt = 3; break;
            case LENGTH: soInt = 4; break;
        }

        // soInt is reassigned in the switch, so the anonymous class cannot capture it; this final
        // copy can be captured.
        final Integer finalSoInt = soInt;
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            sortOrder = soInt;
        }
        else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.sortOrder = finalSoInt;
                }
            });
        }
    }

    private Date lastVersionCheck;

    public Date getLastVersionCheck() {
        Date date = lastVersionCheck;
        // A check that never happened reads as the epoch, new Date(0), so it compares as earlier
        // than any real check time.
        if (date == null) {
            date = new Date(0);
        }
        return date;
    }

    public void setLastVersionCheck(final Date lastVersionCheck) {
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            this.lastVersionCheck = lastVersionCheck;
        } else {
            final HumAppSettings thisSettings = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisSettings.lastVersionCheck = lastVersionCheck;
                }
            });
        }
    }


    // for temp storage
    private Double tempMediaVersion;
}
