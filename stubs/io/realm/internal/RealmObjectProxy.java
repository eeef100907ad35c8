// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm.internal;

/**
 * Implemented by generated proxy classes in real Realm. Objects made by this stand-in are plain
 * model objects, so nothing implements it here.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
