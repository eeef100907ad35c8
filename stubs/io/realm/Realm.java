// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A handle on one store file. Every Realm on the same file shares one in-memory store holding the
 * same object instances, so a write made through one is seen through all. Only one thread at a
 * time may hold a store's write transaction; others wait for it.
 */
public class Realm {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    private final RealmConfiguration configuration;

    Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Remembers the context's files directory, where store files live, and makes "default.realm"
     * the default configuration. Stores of an earlier files directory are dropped.
     */
    public static synchronized void init(Context context) {
        File dir = context.getFilesDir();
        if (filesDir != null && !filesDir.equals(dir)) {
            RealmStore.forgetAll();
        }
        filesDir = dir;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        RealmStore store = RealmStore.open(configuration);
        store.createFileIfAbsent(configuration.schemaVersion);
        return new Realm(store, configuration);
    }

    /**
     * Runs the migration from the schema version stored in the file up to the configuration's,
     * then stores the new version. Nothing runs when the file is already at that version.
     */
    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration)
            throws FileNotFoundException {
        if (!configuration.file.exists()) {
            throw new FileNotFoundException("Cannot migrate a Realm file which doesn't exist: "
                    + configuration.file.getAbsolutePath());
        }
        RealmStore store = RealmStore.open(configuration);
        store.beginTransaction();
        try {
            long oldVersion = store.schemaVersion;
            if (oldVersion < configuration.schemaVersion) {
                migration.migrate(new DynamicRealm(store), oldVersion, configuration.schemaVersion);
                store.schemaVersion = configuration.schemaVersion;
            }
        } catch (RuntimeException | Error e) {
            store.cancelTransaction();
            throw e;
        }
        store.commitTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store.create(clazz, this, null, null);
    }

    /**
     * Creates the object with its @PrimaryKey field set to the given value.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        return store.create(clazz, this, RealmStore.primaryKeyField(clazz), primaryKeyValue);
    }

    /**
     * True only on the thread holding this store's write transaction.
     */
    public boolean isInTransaction() {
        return store.inTransaction();
    }

    /**
     * Waits while another thread holds the write transaction. Throws IllegalStateException when
     * this thread already holds it, as transactions do not nest.
     */
    public void beginTransaction() {
        store.beginTransaction();
    }

    /**
     * Writes the store to its file, releases the write transaction and tells adapters.
     */
    public void commitTransaction() {
        store.commitTransaction();
    }

    /**
     * Runs the transaction inside a write transaction and commits it. When it throws, the write
     * transaction is released without writing the file and the exception is passed on.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                store.cancelTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    /**
     * As executeTransaction, on a background thread of its own.
     */
    public void executeTransactionAsync(final Transaction transaction) {
        final Realm backgroundRealm = new Realm(store, configuration);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                backgroundRealm.executeTransaction(transaction);
            }
        }, "RealmAsyncTransaction");
        worker.start();
    }

    /**
     * All Realms on a file share the same objects, so this one is always up to date.
     */
    public void refresh() {
    }

    /**
     * The store stays open, shared with the other Realms on the same file, so there is nothing
     * to release.
     */
    public void close() {
    }
}
