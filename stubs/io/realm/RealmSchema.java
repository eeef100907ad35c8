// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/**
 * The model classes of a store, looked up by simple class name. Real Realm lists the classes
 * its annotation processor generated; here a name is resolved among the classes the store holds
 * and otherwise in the app's model package.
 */
public class RealmSchema {

    private static final String MODEL_PACKAGE = "com.nortenex.audioscriptureministries.models";

    private final RealmStore store;
    private final Map<String, RealmObjectSchema> schemas = new HashMap<>();

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /**
     * Returns null when no model class has that name.
     */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = schemas.get(className);
        if (schema != null) {
            return schema;
        }
        Class<?> modelClass = store.knownClass(className);
        if (modelClass == null) {
            try {
                modelClass = Class.forName(MODEL_PACKAGE + "." + className, false,
                        RealmSchema.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        if (!RealmObject.class.isAssignableFrom(modelClass)) {
            return null;
        }
        schema = new RealmObjectSchema(modelClass);
        schemas.put(className, schema);
        return schema;
    }
}
