/*
 * Realm schema migration that upgrades stored data one version at a time. Each block handles one
 * old version, adds only the fields that are missing, then increments oldVersion so the next block
 * runs as well. A version-0 database therefore passes through all three blocks in order. The last
 * step also marks onboarding and content loading as done for users who had already accepted the
 * terms.
 */
package com.nortenex.audioscriptureministries.models;

import com.nortenex.audioscriptureministries.DataController;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class HUMMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        /**
         * -----------------------------------------------
         * Migration from version 0
         * -----------------------------------------------
         */
        if (oldVersion == 0) {
            RealmObjectSchema languageSchema = schema.get("HUMLanguage");
            // The hasField checks let a step run on a schema that already has the field, since
            // adding an existing field throws.
            if (languageSchema.hasField("sortOrder") == false) {
                languageSchema.addField("sortOrder", Integer.class);
            }

            RealmObjectSchema nodeSchema = schema.get("HUMNode");
            if (nodeSchema.hasField("altSortAllowed") == false) {
                // Added as a primitive boolean and then made nullable, so existing rows hold null
                // rather than false.
                nodeSchema.addField("altSortAllowed", boolean.class).setNullable("altSortAllowed", true);
            }
            if (nodeSchema.hasField("played") == false) {
                nodeSchema.addField("played", boolean.class).setNullable("played", true);
            }

            RealmObjectSchema settingsSchema = schema.get("HumAppSettings");
            if (settingsSchema.hasField("sortOrder") == false) {
                settingsSchema.addField("sortOrder", Integer.class);
            }

            // Incrementing the local copy chains the steps: starting at 0 runs the blocks for 0, 1
            // and 2 in that order.
            oldVersion++;
        }

        /**
         * -----------------------------------------------
         * Migration from version 1
         * -----------------------------------------------
         * Added new updated check property on app settings
         */
        if (oldVersion == 1) {
            RealmObjectSchema settingsSchema = schema.get("HumAppSettings");
            if (settingsSchema.hasField("lastVersionCheck") == false) {
                settingsSchema.addField("lastVersionCheck", Date.class);
            }

            oldVersion++;
        }

        /**
         * -----------------------------------------------
         * Migration from version 2
         * -----------------------------------------------
         * Added new terms tracking properties on app settings
         */
        if (oldVersion == 2) {
            RealmObjectSchema settingsSchema = schema.get("HumAppSettings");
            if (settingsSchema.hasField("onboarded") == false) {
                settingsSchema.addField("onboarded", Boolean.class);
            }
            if (settingsSchema.hasField("contentLoaded") == false) {
                settingsSchema.addField("contentLoaded", Boolean.class);
            }

            //Automatically agree to terms and preload if previously accepted
            DataController dataController = new DataController();
            HumAppSettings settings = dataController.settings();
            if (settings.getAcceptedTerms()) {
                settings.setContentLoaded(true);
                settings.setOnboarded(true);
            }
        }
    }
}
