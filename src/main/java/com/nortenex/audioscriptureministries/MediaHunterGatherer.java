package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.media.session.PlaybackState;
import android.support.v4.media.MediaMetadataCompat;

import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalog behind the media browser. It loads languages and nodes from the server into Realm,
 * answers lookups of nodes and their metadata, and builds play queues from the node tree.
 * Node lookups use the Realm of the calling thread, so the nodes returned belong to that thread.
 */
public class MediaHunterGatherer {

    /**
     * The language shown when none is switched on. checkEnglishOnly and GlobalConfigValues assume
     * the same default.
     */
    private static final String DEFAULT_LANGUAGE = "English";

    /**
     * Metadata built from nodes, keyed by node identifier. Shared by every instance, and dropped
     * when the chosen languages change.
     */
    private static final Map<Integer, MediaMetadataCompat> mMusicListById = new HashMap<>();

    private volatile boolean mInitialized = false;

    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }

    public MediaHunterGatherer(Context context) {
    }

    /**
     * True once this instance's catalog load has finished.
     */
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Loads the catalog from the server: languages first, then node updates. Both tasks go to the
     * serial AsyncTask executor, so the updates start only after the languages are stored. The
     * callback runs on the main thread.
     */
    public void getTheWordOfTheLord(final Callback callback) {
        GetLanguagesTask languagesTask = new GetLanguagesTask();
        languagesTask.execute();

        GetUpdatesTask updatesTask = new GetUpdatesTask();
        updatesTask.callback = new Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                mInitialized = true;
                if (callback != null) {
                    callback.onMusicCatalogReady(success);
                }
            }
        };
        updatesTask.execute();
    }

    /**
     * The home-screen list: the sorted children of the node of each language switched on, in
     * language sort order. With none on, the "English" language is used. A language node is the
     * root collection's child with the language's identifier. Read at each call, so a changed
     * language choice shows at once.
     */
    public List<HUMNode> getBaseScreenMedia() {
        DataController dataController = new DataController();
        RealmResults<HUMLanguage> languages = dataController.languages();

        List<HUMLanguage> activeLanguages = new ArrayList<>();
        for (HUMLanguage language : languages) {
            if (Boolean.TRUE.equals(language.getOn())) {
                activeLanguages.add(language);
            }
        }
        if (activeLanguages.isEmpty()) {
            for (HUMLanguage language : languages) {
                if (DEFAULT_LANGUAGE.equals(language.getDisplayName())) {
                    activeLanguages.add(language);
                }
            }
        }

        List<HUMNode> baseScreenMedia = new ArrayList<>();
        List<HUMNode> languageNodes = dataController.rootCollection().getSortedChildren();
        for (HUMLanguage language : activeLanguages) {
            for (HUMNode languageNode : languageNodes) {
                if (languageNode.realmGet$identifier().equals(language.getIdentifier())) {
                    baseScreenMedia.addAll(languageNode.getSortedChildren());
                }
            }
        }

        return baseScreenMedia;
    }

    /**
     * Drops the metadata built under the old language choice, so the next reads rebuild it.
     */
    public void rebuildDataForAlteredLanguages() {
        mMusicListById.clear();
    }

    /**
     * Replaces the cached metadata of a node, for example once its album art has been fetched.
     */
    public void updateMusic(int mediaId, MediaMetadataCompat metadata) {
        mMusicListById.put(mediaId, metadata);
    }

    /**
     * @return the node with this identifier, or null when there is none.
     */
    public static HUMNode getRealmMedia(int mediaId) {
        Integer identifier = mediaId;
        return Realm.getDefaultInstance().where(HUMNode.class).equalTo("identifier", identifier).findFirst();
    }

    /**
     * The node's metadata, built on first request and cached after that. Null when there is no
     * such node.
     */
    public static MediaMetadataCompat getMedia(int mediaId) {
        MediaMetadataCompat metadata = mMusicListById.get(mediaId);
        if (metadata == null) {
            HUMNode node = getRealmMedia(mediaId);
            if (node == null) {
                return null;
            }
            metadata = node.getMediaMetadata();
            mMusicListById.put(mediaId, metadata);
        }
        return metadata;
    }

    /**
     * Every track below the collection, depth first, in sorted-children order. Empty when there is
     * no such node.
     */
    public static List<HUMNode> recursivelyBuildPlaylistForCollection(Integer collectionId) {
        List<HUMNode> playlist = new ArrayList<>();
        HUMNode collection = getRealmMedia(collectionId);
        if (collection != null) {
            addTracksBelow(collection, playlist);
        }
        return playlist;
    }

    private static void addTracksBelow(HUMNode collection, List<HUMNode> playlist) {
        for (HUMNode child : collection.getSortedChildren()) {
            if (child.realmGet$uri() != null) {
                playlist.add(child);
            } else {
                addTracksBelow(child, playlist);
            }
        }
    }

    /**
     * @return the first track below the node, or null when there is none.
     */
    public static HUMNode getFirstPlayableChildOf(Integer mediaId) {
        HUMNode node = getRealmMedia(mediaId);
        if (node == null) {
            return null;
        }
        return node.getFirstTrack();
    }

    /**
     * The tracks of the item's collection: the item itself when it is a collection, otherwise its
     * parent.
     */
    public static List<HUMNode> getPlaylistBasedOnStartingMediaItem(HUMNode mediaItem) {
        HUMNode collection = mediaItem.getIsACollection() ? mediaItem : mediaItem.realmGet$parent();
        List<HUMNode> playlist = new ArrayList<>();
        if (collection != null) {
            addTracksBelow(collection, playlist);
        }
        return playlist;
    }

    /**
     * @return the name of the node now playing when it lies below the collection, "" otherwise.
     */
    public static String getActivelyPlayingChildTitleForCollection(Integer collectionId) {
        if (Playback.CurrentState != PlaybackState.STATE_PLAYING || Playback.CurrentMediaId == null) {
            return "";
        }

        HUMNode playing = getRealmMedia(Playback.CurrentMediaId);
        if (playing == null) {
            return "";
        }

        for (HUMNode ancestor = playing.realmGet$parent(); ancestor != null; ancestor = ancestor.realmGet$parent()) {
            if (ancestor.realmGet$identifier().equals(collectionId)) {
                return (playing.realmGet$name() == null) ? "" : playing.realmGet$name();
            }
        }
        return "";
    }

    /**
     * Live nodes whose name contains the query, ignoring case. A null query matches nothing.
     */
    public static List<HUMNode> getAllMediaItemsMatchingSearchQuery(String query) {
        List<HUMNode> matches = new ArrayList<>();
        if (query == null) {
            return matches;
        }

        String lowerQuery = query.toLowerCase();
        RealmResults<HUMNode> liveNodes = Realm.getDefaultInstance().where(HUMNode.class).equalTo("live", true).findAll();
        for (HUMNode node : liveNodes) {
            if (node.realmGet$name() != null && node.realmGet$name().toLowerCase().contains(lowerQuery)) {
                matches.add(node);
            }
        }
        return matches;
    }
}
