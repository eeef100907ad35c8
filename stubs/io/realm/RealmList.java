// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.util.ArrayList;

/**
 * A to-many link of a model object, or a plain list when made with new.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
        super();
    }

    /**
     * Live results holding this list's elements in ascending order of the field.
     */
    public RealmResults<E> sort(String fieldName) {
        if (!isEmpty()) {
            RealmStore.requireField(get(0).getClass(), fieldName);
        }
        return new RealmResults<>(null, this, fieldName);
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }

    /** Structural change count, so results built on this list know when to look again. */
    int modifications() {
        return modCount;
    }
}
