/*
 * Realm-stored record holding a single millisecond timestamp, exposed both as a public field and
 * through a plain getter and setter.
 */
package com.nortenex.audioscriptureministries.models;

import io.realm.RealmObject;

public class Bookmark extends RealmObject {

    public long timestampInMilliseconds;

    public long getTimestampInMilliseconds() {
        return timestampInMilliseconds;
    }

    public void setTimestampInMilliseconds(long timestampInMilliseconds){
        this.timestampInMilliseconds = timestampInMilliseconds;
    }
}
