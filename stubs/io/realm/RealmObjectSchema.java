// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.util.HashSet;
import java.util.Set;

/**
 * The fields of one model class: those the Java class declares plus any a migration added.
 */
public class RealmObjectSchema {

    private final Class<?> modelClass;
    private final Set<String> addedFields = new HashSet<>();

    RealmObjectSchema(Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    public boolean hasField(String fieldName) {
        return RealmStore.field(modelClass, fieldName) != null || addedFields.contains(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        addedFields.add(fieldName);
        return this;
    }

    /**
     * Values live in the Java fields themselves, so a field is nullable exactly when its Java
     * type is a boxed or object type; there is nothing further to record.
     */
    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return this;
    }
}
