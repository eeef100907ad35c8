// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

/**
 * The store as a migration sees it: only its schema is offered.
 */
public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
