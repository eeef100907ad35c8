// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

/**
 * Called by Realm.migrateRealm when the file's stored schema version is older than the
 * configuration's.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
