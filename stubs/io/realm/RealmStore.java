// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-memory content of one store file, shared by every Realm opened on that file: the objects
 * of each model class in creation order, the schema version and the write lock.
 *
 * <p>The file holds the schema version and, per class, the field names and each object's field
 * values. A link to another object is written as a one-element int[] holding that object's
 * position in the file, and a RealmList as an ArrayList of such values, so the file uses JDK
 * types only and does not depend on the model classes' serialized form. A field missing from the
 * file keeps the value the class's constructor gives it.
 */
final class RealmStore {

    /** Counts changes to any store, so live results know when to look again. */
    static final AtomicLong changes = new AtomicLong();

    private static final Map<String, RealmStore> stores = new HashMap<>();
    private static final List<WeakReference<Runnable>> commitListeners = new ArrayList<>();
    private static final Map<Class<?>, List<Field>> fieldsByClass = new ConcurrentHashMap<>();

    private final File file;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> objects = new LinkedHashMap<>();
    private final Realm loadingRealm;
    long schemaVersion;

    private RealmStore(RealmConfiguration configuration) {
        this.file = configuration.file;
        this.loadingRealm = new Realm(this, configuration);
        if (file.length() > 0) {
            try {
                read();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not read Realm file " + file, e);
            }
        }
    }

    /**
     * The store of the configuration's file, read from the file the first time.
     */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        String path = configuration.file.getAbsolutePath();
        RealmStore store = stores.get(path);
        if (store == null) {
            store = new RealmStore(configuration);
            stores.put(path, store);
        }
        return store;
    }

    /** Drops every store and listener, for a new files directory. */
    static synchronized void forgetAll() {
        stores.clear();
        synchronized (commitListeners) {
            commitListeners.clear();
        }
    }

    /**
     * Runs the listener after each commit of any store, for as long as something else keeps the
     * listener reachable.
     */
    static void addCommitListener(Runnable listener) {
        synchronized (commitListeners) {
            commitListeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Opening a file that is absent or empty starts it at the configuration's schema version.
     */
    void createFileIfAbsent(long configurationSchemaVersion) {
        if (file.length() > 0) {
            return;
        }
        writeLock.lock();
        try {
            if (file.length() == 0) {
                schemaVersion = configurationSchemaVersion;
                writeOrFail();
            }
        } finally {
            writeLock.unlock();
        }
    }

    // ---- transactions ----

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in "
                    + file.getAbsolutePath());
        }
        writeLock.lock();
    }

    void commitTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
        }
        try {
            writeOrFail();
        } finally {
            changes.incrementAndGet();
            writeLock.unlock();
        }
        notifyCommitListeners();
    }

    /**
     * Releases the write transaction without writing the file. Changes already made to objects
     * in memory stay.
     */
    void cancelTransaction() {
        changes.incrementAndGet();
        // Unlike Realm Java, whose cancelTransaction undoes every change made since
        // beginTransaction, this only releases the write lock.
        writeLock.unlock();
    }

    private static void notifyCommitListeners() {
        List<Runnable> listeners = new ArrayList<>();
        synchronized (commitListeners) {
            Iterator<WeakReference<Runnable>> it = commitListeners.iterator();
            while (it.hasNext()) {
                Runnable listener = it.next().get();
                if (listener == null) {
                    it.remove();
                } else {
                    listeners.add(listener);
                }
            }
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    // ---- objects ----

    /** A snapshot of the stored objects of the class, in creation order. */
    synchronized List<RealmObject> objectsOf(Class<?> modelClass) {
        List<RealmObject> list = objects.get(modelClass);
        return (list == null) ? Collections.<RealmObject>emptyList() : new ArrayList<>(list);
    }

    synchronized Class<?> knownClass(String simpleName) {
        for (Class<?> modelClass : objects.keySet()) {
            if (modelClass.getSimpleName().equals(simpleName)) {
                return modelClass;
            }
        }
        return null;
    }

    <E extends RealmObject> E create(Class<E> modelClass, Realm realm, Field keyField, Object key) {
        // Realm Java throws IllegalStateException when createObject is called outside a write
        // transaction, and RealmPrimaryKeyConstraintException when the primary key value is
        // already taken. This stub makes neither check, so an object can be created without a
        // transaction and two objects can share a key value.
        E object = instantiate(modelClass);
        if (keyField != null) {
            write(keyField, object, key);
        }
        giveEmptyLists(object);
        object.realm = realm;
        synchronized (this) {
            List<RealmObject> list = objects.get(modelClass);
            if (list == null) {
                list = new ArrayList<>();
                objects.put(modelClass, list);
            }
            list.add(object);
        }
        changes.incrementAndGet();
        return object;
    }

    /**
     * Removes the objects from the store, from every RealmList of the remaining objects, and
     * clears links to them.
     */
    void delete(Collection<?> gone) {
        // Realm Java throws IllegalStateException when objects are deleted outside a write
        // transaction, and deleted objects become invalid, so reading them throws. This stub makes
        // no transaction check, and removed objects stay readable Java objects with their fields
        // and realm unchanged.
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        doomed.addAll(gone);
        synchronized (this) {
            for (List<RealmObject> list : objects.values()) {
                Iterator<RealmObject> it = list.iterator();
                while (it.hasNext()) {
                    if (doomed.contains(it.next())) {
                        it.remove();
                    }
                }
            }
            for (List<RealmObject> list : objects.values()) {
                for (RealmObject object : list) {
                    for (Field field : fields(object.getClass())) {
                        Object value = read(field, object);
                        if (value instanceof RealmList) {
                            Iterator<?> items = ((RealmList<?>) value).iterator();
                            while (items.hasNext()) {
                                if (doomed.contains(items.next())) {
                                    items.remove();
                                }
                            }
                        } else if (value instanceof RealmObject && doomed.contains(value)) {
                            write(field, object, null);
                        }
                    }
                }
            }
        }
        changes.incrementAndGet();
    }

    // ---- fields ----

    /**
     * The stored fields of a model class and its superclasses below RealmObject: every field
     * that is neither static nor transient.
     */
    static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = fieldsByClass.get(modelClass);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = modelClass; c != null && c != RealmObject.class && c != Object.class;
                 c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            fieldsByClass.put(modelClass, fields);
        }
        return fields;
    }

    static Field field(Class<?> modelClass, String name) {
        for (Field field : fields(modelClass)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Field requireField(Class<?> modelClass, String name) {
        Field field = field(modelClass, name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + name + "' does not exist in class '"
                    + modelClass.getSimpleName() + "'.");
        }
        return field;
    }

    static Field primaryKeyField(Class<?> modelClass) {
        for (Field field : fields(modelClass)) {
            if (field.getAnnotation(PrimaryKey.class) != null) {
                return field;
            }
        }
        throw new IllegalArgumentException("'" + modelClass.getSimpleName() + "' does not have a primary key defined");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sorts in ascending order of the field, nulls first. Equal values keep their order.
     */
    static <E> void sort(List<E> items, String fieldName) {
        if (items.isEmpty()) {
            return;
        }
        final Field field = requireField(items.get(0).getClass(), fieldName);
        Collections.sort(items, new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                Object x = read(field, a);
                Object y = read(field, b);
                if (x == null) {
                    return (y == null) ? 0 : -1;
                }
                if (y == null) {
                    return 1;
                }
                return ((Comparable<Object>) x).compareTo(y);
            }
        });
    }

    private static void giveEmptyLists(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            if (RealmList.class.isAssignableFrom(field.getType()) && read(field, object) == null) {
                write(field, object, new RealmList<Object>());
            }
        }
    }

    private static <E> E instantiate(Class<E> modelClass) {
        try {
            Constructor<E> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create a " + modelClass.getName(), e);
        }
    }

    // ---- file ----

    private void writeOrFail() {
        try {
            writeFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not write Realm file " + file, e);
        }
    }

    private void writeFile() throws IOException {
        Map<Class<?>, List<RealmObject>> snapshot = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                snapshot.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        Map<Object, Integer> positions = new IdentityHashMap<>();
        for (List<RealmObject> list : snapshot.values()) {
            for (RealmObject object : list) {
                positions.put(object, positions.size());
            }
        }

        File temporary = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)));
        try {
            out.writeLong(schemaVersion);
            out.writeInt(snapshot.size());
            for (Map.Entry<Class<?>, List<RealmObject>> entry : snapshot.entrySet()) {
                List<Field> fields = fields(entry.getKey());
                String[] names = new String[fields.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = fields.get(i).getName();
                }
                out.writeUTF(entry.getKey().getName());
                out.writeObject(names);
                out.writeInt(entry.getValue().size());
                for (RealmObject object : entry.getValue()) {
                    Object[] values = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        values[i] = encode(read(fields.get(i), object), positions);
                    }
                    out.writeObject(values);
                }
            }
        } finally {
            out.close();
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static Object encode(Object value, Map<Object, Integer> positions) {
        if (value instanceof RealmObject) {
            Integer position = positions.get(value);
            return (position == null) ? null : new int[] {position};
        }
        if (value instanceof RealmList) {
            ArrayList<Object> encoded = new ArrayList<>();
            for (Object item : (RealmList<?>) value) {
                encoded.add(encode(item, positions));
            }
            return encoded;
        }
        return value;
    }

    private void read() throws IOException, ClassNotFoundException {
        List<RealmObject> all = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        List<Field[]> rowFields = new ArrayList<>();

        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            schemaVersion = in.readLong();
            int classCount = in.readInt();
            for (int c = 0; c < classCount; c++) {
                Class<?> modelClass = Class.forName(in.readUTF(), true, RealmStore.class.getClassLoader());
                String[] names = (String[]) in.readObject();
                Field[] fields = new Field[names.length];
                for (int i = 0; i < names.length; i++) {
                    fields[i] = field(modelClass, names[i]);
                }
                int count = in.readInt();
                List<RealmObject> list = new ArrayList<>();
                for (int n = 0; n < count; n++) {
                    RealmObject object = (RealmObject) instantiate(modelClass);
                    object.realm = loadingRealm;
                    list.add(object);
                    all.add(object);
                    rows.add((Object[]) in.readObject());
                    rowFields.add(fields);
                }
                objects.put(modelClass, list);
            }
        } finally {
            in.close();
        }

        for (int k = 0; k < all.size(); k++) {
            Object[] values = rows.get(k);
            Field[] fields = rowFields.get(k);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    write(fields[i], all.get(k), decode(values[i], all));
                }
            }
            giveEmptyLists(all.get(k));
        }
    }

    private static Object decode(Object value, List<RealmObject> all) {
        if (value instanceof int[]) {
            return all.get(((int[]) value)[0]);
        }
        if (value instanceof ArrayList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (ArrayList<?>) value) {
                list.add(decode(item, all));
            }
            return list;
        }
        return value;
    }
}
