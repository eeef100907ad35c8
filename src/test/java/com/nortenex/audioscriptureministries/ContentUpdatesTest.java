/*
 * Checks that catalog and language data reach the Realm store and that an older store is migrated,
 * under Robolectric. Two tests run real loading passes against the local test server through
 * TestHost and Screens.loadCatalog, then read the results back through a fresh DataController.
 * ingestRules and the end of the languages test instead feed hand-written JSON straight to
 * DataIngester inside a Realm transaction. Tests that change the default Locale restore it in a
 * finally block, because the setting is JVM-wide and would leak into later tests.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;

import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import io.realm.Realm;
import io.realm.RealmConfiguration;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdatesTest {

    /**
     * Ingests every record string in order within one Realm transaction, so a later record can
     * refer to nodes an earlier one created. The strings use unquoted keys and single quotes,
     * which org.json's lenient parser accepts.
     */
    private static void ingest(DataController dc, String... records) {
        dc.realm.executeTransaction(realm -> {
            for (String record : records) {
                try {
                    new DataIngester().ingestNode(new JSONObject(record), dc);
                } catch (JSONException e) {
                    // JSONException is checked and the lambda may not throw it, so it is rethrown
                    // unchecked; Realm then cancels the transaction and the exception reaches the
                    // test.
                    throw new IllegalArgumentException(e);
                }
            }
        });
    }

    @Test
    public void updatesFillTheCatalogAndALaterRunAsksOnlyForNewerRecords() {
        TestHost.start();
        // A device whose locale writes decimals with a comma still sends the version as "0.00".
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Screens.loadCatalog();
        } finally {
            // Restored even if the load throws, so the assertions and later tests run under the
            // device's own formatting.
            Locale.setDefault(device);
        }
        DataController dc = new DataController();
        assertEquals(33, dc.realm.where(HUMNode.class).findAll().size()); // 32 records and the root
        // After the last page, the staged version becomes the stored baseline, 3.0 here, and the
        // next run sends it as its lower bound.
        assertEquals(3.0, dc.settings().mediaVersion(), 0.001);
        // Image and audio URIs are stored as absolute addresses on the local test server, so the
        // expected values are built from its port.
        String host = "https://127.0.0.1:" + TestHost.server().port();
        HUMNode genesis1 = dc.humNode(1112);
        assertEquals(host + "/files/audio/kjv-genesis-1.wav", genesis1.realmGet$uri());
        // Durations are kept in milliseconds: 205000 is 3 minutes 25 seconds.
        assertEquals(205000L, (long) genesis1.realmGet$duration());
        assertEquals(dc.rootCollection(), dc.humNode(1002).realmGet$parent());
        assertEquals(host + "/files/images/kjv.png", dc.humImage(dc.humNode(1110).realmGet$imageIdentifier()).getUri());
        assertTrue(dc.humImage(dc.humNode(1400).realmGet$featuredImageIdentifier()).getUri().startsWith(host));

        // The next run asks above 3.0, so a record older than that is not sent again.
        dc.realm.executeTransaction(realm -> {
            // With the stored version lowered to 0.5, any resent record for 1112 would be above it
            // and would overwrite the name. The name surviving shows the server sent nothing for
            // that node.
            genesis1.realmSet$version(0.5);
            genesis1.realmSet$name("Changed here");
        });
        Screens.loadCatalog();
        assertEquals("Changed here", dc.humNode(1112).realmGet$name());
    }

    @Test
    public void aRefusedRequestEndsTheRunWithNothingLoaded() {
        TestHost.start();
        // Wi-Fi-only downloading with Wi-Fi switched off makes the app refuse the run.
        new DataController().settings().setOnlyDownloadContentWhenConnectedToWiFi(true);
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Screens.loadCatalog();
        DataController dc = new DataController();
        assertNull(dc.realm.where(HUMNode.class).equalTo("identifier", 1001).findFirst());
        // The baseline stays at 0.0, so a later allowed run still asks for everything above zero.
        assertEquals(0.0, dc.settings().mediaVersion(), 0.001);
    }

    @Test
    public void ingestRules() {
        DataController dc = new DataController();
        // Record 1 names parent 77, which no record supplies. Record 9 has no ParentId at all.
        // Record 8 has a malformed duration but a valid audio file.
        ingest(dc,
                "{Id:1, Version:2.0, Name:'Collection', ParentId:77, ChildIds:[2,3],"
                        + " Image:{Id:5, Url:'h/i.png'}, FeaturedImage:{Id:6, Url:'h/f.png'}}",
                "{Id:2, Version:2.0, Name:'Track', ParentId:1, Duration:'1;$5', PublishDate:'2020-05-01T12:30:00Z'}",
                "{Id:9, Version:2.0, Name:'Loose', Duration:'75'}",
                "{Id:8, Version:2.0, Name:'Stray', Duration:'1x:05', AudioFile:'h/s.wav'}");
        HUMNode collection = dc.humNode(1);
        HUMNode parent = dc.humNode(77);
        // An unknown parent is a placeholder that its own record will fill later.
        assertEquals(0.0, parent.realmGet$version(), 0.001);
        // The placeholder is linked both ways: the child points to it and it lists the child.
        assertEquals(parent, collection.realmGet$parent());
        assertTrue(parent.hasChild(1));
        assertTrue(collection.hasChild(2));
        assertTrue(collection.hasChild(3));
        // A record without ParentId is attached under the root collection, which lists it as a
        // child.
        assertEquals(dc.rootCollection(), dc.humNode(9).realmGet$parent());
        assertTrue(dc.rootCollection().hasChild(9));
        assertEquals("https://h/i.png", dc.humImage(collection.realmGet$imageIdentifier()).getUri());
        assertEquals("https://h/f.png", dc.humImage(collection.realmGet$featuredImageIdentifier()).getUri());
        // Durations: ";" is ":", "$" is "4", a lone number is seconds.
        assertEquals(105000L, (long) dc.humNode(2).realmGet$duration());
        assertEquals(75000L, (long) dc.humNode(9).realmGet$duration());
        // A stray non-digit in minutes and seconds reads as no length; the rest of the record applies.
        assertEquals(0L, (long) dc.humNode(8).realmGet$duration());
        assertEquals("https://h/s.wav", dc.humNode(8).realmGet$uri());
        // A noon publish date keeps its hour.
        assertEquals(java.time.Instant.parse("2020-05-01T12:30:00Z").toEpochMilli(), dc.humNode(2).realmGet$publishedDate().getTime());
        // The version is only staged; GetUpdatesTask makes it the baseline after the last page.
        assertEquals(0.0, dc.settings().mediaVersion(), 0.001);

        // A record not above the stored version is skipped; a newer one applies.
        ingest(dc, "{Id:2, Version:2.0, Name:'Same version', ParentId:1}");
        // Version 2.0 equals the stored 2.0 and is not above it, so the name stays Track; 2.5 is
        // above it and applies.
        assertEquals("Track", dc.humNode(2).realmGet$name());
        ingest(dc, "{Id:2, Version:2.5, Name:'Newer', ParentId:1}");
        assertEquals("Newer", dc.humNode(2).realmGet$name());
        // A child no longer listed is unlinked.
        ingest(dc, "{Id:1, Version:3.0, Name:'Collection', ParentId:77, ChildIds:[3]}");
        assertFalse(collection.hasChild(2));
        assertTrue(collection.hasChild(3));
    }

    @Test
    public void languagesAreStoredAndNamedInTheDeviceLanguage() throws Exception {
        TestHost.server();
        Locale device = Locale.getDefault();
        try {
            // A comma decimal separator in the device locale; each run sends every language again.
            Locale.setDefault(Locale.GERMANY);
            // get() blocks until each run finishes, so both runs complete before the locale is
            // restored.
            new GetLanguagesTask().execute().get();
            new GetLanguagesTask().execute().get();
        } finally {
            Locale.setDefault(device);
        }
        DataController dc = new DataController();
        // The second run resends both languages, yet the count stays 2: each language is updated
        // in place rather than added again.
        assertEquals(2, dc.languages().size());
        // Index 1 is Spanish, matching its sort order of 1.
        HUMLanguage spanish = dc.languages().get(1);
        assertEquals("Spanish", spanish.getName());
        assertEquals(Integer.valueOf(1), spanish.getSortOrder());
        assertEquals(2, spanish.getTranslations().size());
        try {
            // The display name follows the default locale's language. es gives the Spanish
            // translation, while French gets the English name back.
            Locale.setDefault(Locale.US);
            assertEquals("Spanish", spanish.getDisplayName());
            Locale.setDefault(new Locale("es", "ES"));
            assertEquals("Español", spanish.getDisplayName());
            Locale.setDefault(Locale.FRANCE);
            assertEquals("Spanish", spanish.getDisplayName());
        } finally {
            Locale.setDefault(device);
        }

        // An unpublished language is switched off and no longer listed.
        spanish.setOn(true);
        // Spanish was switched on just above, so the assertions below show the unpublished record
        // turning it off.
        dc.realm.executeTransaction(realm -> {
            try {
                new DataIngester().ingestLanguage(new JSONObject("{Id:1002, IsPublished:false, Name:'Spanish'}"), dc);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
        // The same Realm object reflects the change, and the language list drops it, leaving 1.
        assertFalse(spanish.getOn());
        assertEquals(1, dc.languages().size());
    }

    @Test
    public void anOlderStoreIsMigratedAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A separate directory, so the older store can be written without touching the app's own
        // files directory.
        File older = new File(app.getCacheDir(), "older");
        assertTrue(older.mkdirs());
        // Realm places its default files under getFilesDir, so this wrapper makes Realm create the
        // schema-1 store inside older.
        Context olderFiles = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return older;
            }
        };
        // A store at schema version 1 whose user had accepted the terms.
        Realm.init(olderFiles);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("humdb.realm").schemaVersion(1).build());
        // Written while the schema-1 configuration is the default, so the accepted-terms flag
        // lands in the older file.
        new DataController().settings().setAcceptedTerms(true);
        File store = new File(app.getFilesDir(), "humdb.realm");
        // The copy replaces whatever store the app already has, so the next onCreate opens the
        // version-1 file.
        Files.copy(new File(older, "humdb.realm").toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // onCreate reconfigures Realm and migrates the copied file. As asserted below, the
        // accepted terms survive, and the user is also marked onboarded with content loaded.
        app.onCreate();
        HumAppSettings settings = new DataController().settings();
        assertTrue(settings.getAcceptedTerms());
        assertTrue(settings.getOnboarded());
        assertTrue(settings.getContentLoaded());

        // The file is now at version 3: the next start, read from the file again, migrates nothing.
        settings.setOnboarded(false);
        Realm.init(olderFiles);
        app.onCreate();
        // The flag cleared just above survives, so the second start did not rerun the step that
        // sets onboarded.
        assertFalse(new DataController().settings().getOnboarded());
    }
}
