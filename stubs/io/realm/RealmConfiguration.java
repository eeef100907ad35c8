// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.io.File;

/**
 * Names a store file in the files directory given to Realm.init, with its schema version.
 */
public class RealmConfiguration {

    final File file;
    final long schemaVersion;

    private RealmConfiguration(File file, long schemaVersion) {
        this.file = file;
        this.schemaVersion = schemaVersion;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";
        private long schemaVersion = 0;

        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name), schemaVersion);
        }
    }
}
