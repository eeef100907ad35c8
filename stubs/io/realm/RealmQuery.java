// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Equality conditions on the fields of one model class, all of which must hold.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> modelClass;
    private final List<Field> fields;
    private final List<Object> values;

    RealmQuery(Realm realm, Class<E> modelClass) {
        this(realm, modelClass, new ArrayList<Field>(), new ArrayList<Object>());
    }

    private RealmQuery(Realm realm, Class<E> modelClass, List<Field> fields, List<Object> values) {
        this.realm = realm;
        this.modelClass = modelClass;
        this.fields = fields;
        this.values = values;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    /**
     * Conditions are always combined with AND, so this only reads well.
     */
    public RealmQuery<E> and() {
        return this;
    }

    public E findFirst() {
        for (RealmObject candidate : realm.store.objectsOf(modelClass)) {
            if (matches(candidate)) {
                return modelClass.cast(candidate);
            }
        }
        return null;
    }

    /**
     * Live results of the conditions given so far; conditions added later do not change them.
     */
    public RealmResults<E> findAll() {
        RealmQuery<E> frozen = new RealmQuery<>(realm, modelClass,
                new ArrayList<>(fields), new ArrayList<>(values));
        return new RealmResults<>(frozen, null, null);
    }

    Class<E> modelClass() {
        return modelClass;
    }

    /** Every stored object of the class that meets the conditions, in store order. */
    List<E> matches() {
        List<E> found = new ArrayList<>();
        for (RealmObject candidate : realm.store.objectsOf(modelClass)) {
            if (matches(candidate)) {
                found.add(modelClass.cast(candidate));
            }
        }
        return found;
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        fields.add(RealmStore.requireField(modelClass, fieldName));
        values.add(value);
        return this;
    }

    private boolean matches(RealmObject candidate) {
        for (int i = 0; i < fields.size(); i++) {
            if (!same(RealmStore.read(fields.get(i), candidate), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            if (stored instanceof Double || stored instanceof Float
                    || wanted instanceof Double || wanted instanceof Float) {
                return ((Number) stored).doubleValue() == ((Number) wanted).doubleValue();
            }
            return ((Number) stored).longValue() == ((Number) wanted).longValue();
        }
        return (stored == null) ? wanted == null : stored.equals(wanted);
    }
}
