/*
 * Wraps the default Realm instance of the thread that builds it and offers find-or-create lookups
 * for nodes, languages, translations, images and the settings record, plus queries over live
 * records. Each lookup queries by key first; if nothing matches it creates the object inside the
 * caller's open write transaction if there is one, or else in its own executeTransaction. Results
 * pass through fields because the anonymous transaction bodies cannot assign to the method's
 * locals. The Realm is confined to the constructing thread, and the caller closes it when done, as
 * GetUpdatesTask does.
 */
package com.nortenex.audioscriptureministries;

import com.nortenex.audioscriptureministries.models.HUMImage;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMLanguageTranslation;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public class DataController {
    /**
     * Public so callers can run their own write transactions on it and close it.
     */
    public Realm realm;

    /**
     * Copy of the identifier read by the transaction body in humImage.
     */
    private Integer freshImageIdentifier;
    private HumAppSettings ourSettings;
    private HUMNode freshNode;
    private HUMImage freshImage;
    private HUMLanguage freshLanguage;
    public HUMLanguageTranslation freshLanguageTranslation;
    private RealmResults<HUMLanguage> oldLanguages;

    private Integer editingRequests;

    public DataController() {
        editingRequests = 0;
        // Opens with the default configuration, which CustomFontApplication sets at startup, so a
        // controller must not be built before that.
        realm = Realm.getDefaultInstance();
    }

    /**
     * Returns the node with this primary key, creating it with version 0.0 if absent; for example
     * humNode(42) on an empty table makes node 42 at version 0.0, so any incoming version above 0
     * passes ingestNode's version check.
     */
    public HUMNode humNode(final Integer identifier) {

        // Find existing or create new node if one is not found
        freshNode = realm.where(HUMNode.class).equalTo("identifier", identifier).findFirst();
        if (freshNode == null) {
            // createObject needs an open write transaction, and Realm does not allow nesting one,
            // so the open transaction is reused when present.
            if(realm.isInTransaction()) {
                freshNode = realm.createObject(HUMNode.class, identifier);
                freshNode.realmSet$version(0.0);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        freshNode = r.createObject(HUMNode.class, identifier);
                        freshNode.realmSet$version(0.0);
                    }
                });
            }
        }
        return freshNode;
    }

    /**
     * Same find-or-create pattern as humNode, for languages, with version starting at 0.0.
     */
    public HUMLanguage humLanguage(final Integer identifier) {
        freshLanguage = realm.where(HUMLanguage.class).equalTo("identifier", identifier).findFirst();
        if (freshLanguage == null) {
            if(realm.isInTransaction()) {
                freshLanguage = realm.createObject(HUMLanguage.class, identifier);
                freshLanguage.setVersion(0.0);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        freshLanguage = r.createObject(HUMLanguage.class, identifier);
                        freshLanguage.setVersion(0.0);
                    }
                });
            }
        }
        return freshLanguage;
    }

    /**
     * findAll is used, so every language matching the identifier is deleted; with no match nothing
     * is written.
     */
    public void deleteHumLanguage(final Integer identifier) {
        // Delete every language stored under this identifier
        oldLanguages = realm.where(HUMLanguage.class).equalTo("identifier", identifier).findAll();
        if (oldLanguages.size() > 0) {
            if (realm.isInTransaction()) {
                oldLanguages.deleteAllFromRealm();
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        oldLanguages.deleteAllFromRealm();
                    }
                });
            }
        }
    }

    /**
     * Translations have no primary key; the value and ISO code pair is the lookup key, so the same
     * pair always yields the same stored object once it exists.
     */
    public HUMLanguageTranslation languageTranslation(final String value, final String isoCode) {
        // Find existing or create new translation if one is not found
        RealmQuery<HUMLanguageTranslation> query = realm.where(HUMLanguageTranslation.class);
        query.equalTo("value", value);
        query.and();
        query.equalTo("isoCode", isoCode);
        freshLanguageTranslation = query.findFirst();
        if (freshLanguageTranslation == null) {
            if(realm.isInTransaction()) {
                freshLanguageTranslation = realm.createObject(HUMLanguageTranslation.class);
                freshLanguageTranslation.setValue(value);
                freshLanguageTranslation.setIsoCode(isoCode);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        freshLanguageTranslation = r.createObject(HUMLanguageTranslation.class);
                        freshLanguageTranslation.setValue(value);
                        freshLanguageTranslation.setIsoCode(isoCode);
                    }
                });
            }
        }
        return freshLanguageTranslation;
    }


    /**
     * Images are created with only their identifier; version stays unset until ingestImage fills
     * it.
     */
    public HUMImage humImage(final Integer identifier) {
        freshImage = null;
        freshImage = realm.where(HUMImage.class).equalTo("identifier", identifier).findFirst();
        if (freshImage == null) {
            if(!realm.isInTransaction()) {
                freshImageIdentifier = identifier;
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        freshImage = r.createObject(HUMImage.class, freshImageIdentifier);
                    }
                });
            } else {
                freshImage = realm.createObject(HUMImage.class, identifier);
            }
        }

        return freshImage;
    }

    /**
     * The first settings record found is treated as the only one; an empty one is created if the
     * table has none.
     */
    public HumAppSettings settings() {
        ourSettings = realm.where(HumAppSettings.class).findFirst();
        if (ourSettings == null) {
            if(realm.isInTransaction()) {
                ourSettings = realm.createObject(HumAppSettings.class);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        ourSettings = r.createObject(HumAppSettings.class);
                    }
                });
            }
        }

        while(ourSettings == null) {
            try {
                wait(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return ourSettings;
    }

    /**
     * The node with identifier -1000 serves as the root; ingestNode attaches any node without a
     * usable ParentId to it.
     */
    public HUMNode rootCollection() {
        return this.humNode(-1000);
    }

    /**
     * Only nodes that are both favourited and live are returned.
     */
    public RealmResults<HUMNode> favorites() {
        return realm.where(HUMNode.class).equalTo("favorite",true).
                equalTo("live", true).findAll();
    }
    public RealmResults<HUMNode> featured() {
        return realm.where(HUMNode.class).equalTo("featured",true).
                equalTo("live", true).findAll();
    }
    public RealmResults<HUMLanguage> languages() {
        // Live languages in ascending sortOrder.
        return realm.where(HUMLanguage.class).equalTo("live", true).findAll().sort("sortOrder");
    }

}
