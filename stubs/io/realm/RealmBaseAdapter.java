// Part of a stand-in for Realm Java, used because Realm's native library can't load on the JVM.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

/**
 * A list adapter over a Realm collection. After every commit it calls notifyDataSetChanged on the
 * main thread, so the list follows writes. The store holds the adapter only weakly.
 */
public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;

    private final Runnable commitListener = new Runnable() {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    };

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        RealmStore.addCommitListener(commitListener);
    }

    @Override
    public int getCount() {
        return (adapterData == null) ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return (adapterData == null) ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        this.adapterData = data;
        notifyDataSetChanged();
    }
}
