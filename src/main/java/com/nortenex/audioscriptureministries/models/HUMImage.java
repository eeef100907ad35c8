package com.nortenex.audioscriptureministries.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HUMImage extends RealmObject{

    //Properties
    public String audioHelper;
    /**
     * All properties use boxed types, so each one may be stored as null in Realm when no value was
     * given.
     */
    public String copyrightInfo;
    public Integer edited;
    public Double height;
    /**
     * Realm primary key: no two stored images may share an identifier, and Realm indexes this
     * field for lookups.
     */
    @PrimaryKey
    public Integer identifier;
    public String name;
    public String uri;
    public Double version;
    public Double width;

    //Relationships
    public RealmList<HUMNode> nodes;

    //Getters and Setters


    public String getAudioHelper() {
        return audioHelper;
    }

    public void setAudioHelper(String audioHelper) {
        this.audioHelper = audioHelper;
    }

    public String getCopyrightInfo() {
        return copyrightInfo;
    }

    public void setCopyrightInfo(String copyrightInfo) {
        this.copyrightInfo = copyrightInfo;
    }

    public Integer getEdited() {
        return edited;
    }

    public void setEdited(Integer edited) {
        this.edited = edited;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Integer getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Integer identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    /**
     * Returns the live list reference, so on a managed object any change to it is a database write
     * and needs an open transaction.
     */
    public RealmList<HUMNode> getNodes() {
        return nodes;
    }

    public void setNodes(RealmList<HUMNode> nodes) {
        this.nodes = nodes;
    }
}
