// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Live results of a query, or of a RealmList in sorted order. The content is worked out again
 * whenever a store or the backing list changed since the last read, so results read after a
 * commit show that commit.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<?> query;
    private final RealmList<E> list;
    private final String sortField;

    private List<E> current;
    private long seenChanges;
    private int seenListModifications;

    RealmResults(RealmQuery<?> query, RealmList<E> list, String sortField) {
        this.query = query;
        this.list = list;
        this.sortField = sortField;
    }

    @SuppressWarnings("unchecked")
    private synchronized List<E> current() {
        long changes = RealmStore.changes.get();
        int listModifications = (list == null) ? 0 : list.modifications();
        if (current == null || changes != seenChanges || listModifications != seenListModifications) {
            List<E> fresh = (query != null) ? (List<E>) query.matches() : new ArrayList<>(list);
            if (sortField != null) {
                RealmStore.sort(fresh, sortField);
            }
            current = fresh;
            seenChanges = changes;
            seenListModifications = listModifications;
        }
        return current;
    }

    @Override
    public E get(int location) {
        return current().get(location);
    }

    @Override
    public int size() {
        return current().size();
    }

    /**
     * Iterates over the content as it was when the iteration began, so writes made in the loop
     * do not disturb it.
     */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    /**
     * The same results in ascending order of the field, nulls first.
     */
    public RealmResults<E> sort(String fieldName) {
        if (query != null) {
            RealmStore.requireField(query.modelClass(), fieldName);
        } else if (!list.isEmpty()) {
            RealmStore.requireField(list.get(0).getClass(), fieldName);
        }
        return new RealmResults<>(query, list, fieldName);
    }

    public E first() {
        List<E> items = current();
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    /**
     * Deletes every object in these results from its store. Returns false when there was none.
     */
    public boolean deleteAllFromRealm() {
        List<E> items = new ArrayList<>(current());
        if (items.isEmpty()) {
            return false;
        }
        ((RealmObject) items.get(0)).realm.store.delete(items);
        return true;
    }
}
