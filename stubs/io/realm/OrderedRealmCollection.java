// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.util.List;

/**
 * A list of model objects in a fixed order: RealmResults and RealmList.
 */
public interface OrderedRealmCollection<E> extends List<E> {
}
