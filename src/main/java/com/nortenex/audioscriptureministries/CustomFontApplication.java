package com.nortenex.audioscriptureministries;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nortenex.audioscriptureministries.models.HUMMigration;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Installs the default font, seeds the bundled Realm file on first run, then migrates it and
 * registers it as the default configuration.
 */
public class CustomFontApplication extends Application {
    private static Context context;
    private static Playback playback;
    private static final String realmDBFileName = "humdb.realm";
    public static Context getAppContext() {
        return context;
    }

    private static String TAG = "CustomFontApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // Set global application context to be retrievable from anywhere.
        CustomFontApplication.context = getApplicationContext();

        // ViewPump has to be set up before any activity inflates views. Activities pick up the
        // default font by wrapping their context with ViewPumpContextWrapper.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("Lato-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Check to see if the bundled database exists in the local filesystem. If not, copy it there.
        if(!this.fileExists(realmDBFileName, this.getFilesDir())) {
            InputStream is = this.getResources().openRawResource(R.raw.humdb);
            copyBundledDB(is, realmDBFileName);
        }

        Realm.init(this);
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .name(realmDBFileName)
                .schemaVersion(3)
                .build();

        // Set before the migration, whose last step reads this file's settings through the
        // default instance; the migration still runs before anything else opens the file.
        Realm.setDefaultConfiguration(configuration);

        try {
            Realm.migrateRealm(configuration, new HUMMigration());
        } catch (FileNotFoundException e) {
            // No database file yet, which means migration is unneccessary.
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Intent i = new Intent(this, AudioPlayerService.class);
        stopService(i);
    }

    /**
     * Utility method for ensuring a file exists in the filesystem before attempting to access it.
     */
    private boolean fileExists(String filename, File searchLocation) {
        boolean match;

        match = false;
        // listFiles returns null when the directory can't be read, and that counts as no match.
        // Names are compared ignoring case, and subdirectories are skipped.
        File[] list = searchLocation.listFiles();
        if(list != null) {
            // Parse the directory...
            for (File file : list) {
                // Match on the filename...
                if(!file.isDirectory()) {
                    if(filename.equalsIgnoreCase(file.getName())) {
                        match = true;
                        break;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Utility method for copying the seed database file to the local filesystem.
     */
    private void copyBundledDB(InputStream inputFileStream, String outputFileName) {
        File dbFile = new File(getFilesDir(), outputFileName);
        // Both streams are closed, on success or failure.
        try (InputStream in = inputFileStream; FileOutputStream out = new FileOutputStream(dbFile)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read reports end of stream.
            while((len = in.read(buf))>0) {
                out.write(buf,0,len);
            }
        } catch (IOException e) {
            // A failed copy is logged and its partial file removed, so the next start copies
            // again; startup carries on.
            Log.d(TAG, e.getLocalizedMessage());
            dbFile.delete();
        }

    }

}
