/*
 * Realm-persisted named position in a track: a name, a time offset and a link to the HUMNode it
 * belongs to, with plain getters and setters.
 */
package com.nortenex.audioscriptureministries.models;

import io.realm.RealmObject;

public class HUMBookmark extends RealmObject{

    //Properties
    public String name;
    /**
     * Boxed Double, so it may be null when never set.
     */
    public Double time;

    //Relationships
    public HUMNode track;

    //Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getTime() {
        return time;
    }

    public void setTime(Double time) {
        this.time = time;
    }

    public HUMNode getTrack() {
        return track;
    }

    public void setTrack(HUMNode track) {
        this.track = track;
    }
}
