// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.util.Collections;

/**
 * Base class of the model classes. A managed object is a plain Java object held by its store;
 * its fields are the stored values.
 */
public abstract class RealmObject {

    /** The Realm that created or loaded this object; null while the object is unmanaged. */
    transient Realm realm;

    public Realm getRealm() {
        return realm;
    }

    /**
     * Removes this object from its store, from every RealmList holding it, and clears every link
     * pointing at it.
     */
    public final void deleteFromRealm() {
        realm.store.delete(Collections.singletonList(this));
    }
}
