/*
 * Persists one node of a tree of collections and tracks in Realm; a node whose uri is null is a
 * collection and any other node is a playable track. It turns a node into media-session metadata,
 * and resolves thumbnail and featured images by walking up the parent links. It sorts and filters
 * children, moves between sibling tracks, and tracks file downloads in the app's external files
 * directory. Collection durations are computed lazily: a null or zero stored duration makes
 * getDuration queue a DurationWorker job, and setDuration(null) clears the cached value on every
 * ancestor. Each write wrapper joins the caller's open transaction or opens its own.
 */
package com.nortenex.audioscriptureministries.models;

import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.nortenex.audioscriptureministries.CommunicationManager;
import com.nortenex.audioscriptureministries.CustomFontApplication;
import com.nortenex.audioscriptureministries.DataController;

import io.realm.HUMNodeRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.util.Date;

/**
 * Implements the Realm proxy interface, so the methods here read and write state through the
 * realmGet$ and realmSet$ accessors rather than the fields.
 */
public class HUMNode extends RealmObject implements HUMNodeRealmProxyInterface {

    /**
     * Primary key; it is used as the media ID, as the prefix of the local file name, and as the
     * only input handed to the duration job.
     */
    @PrimaryKey
    public Integer identifier;
    /**
     * Null marks a collection; when present its last path segment becomes part of the local file
     * name.
     */
    public String uri;
    public String name;
    public String author;
    public String label;
    public Integer edited;
    /**
     * Default sort field; first-child lookup and next/previous navigation always sort by it, even
     * when alternate sorting is allowed.
     */
    public Integer sortOrder;
    public Date publishedDate;
    public Integer imageIdentifier;
    public String audioHelper;
    public String copyrightInfo;
    public String downloadLocation;
    public Long downloadEnqueueID;
    public Integer featuredImageIdentifier;
    /**
     * Sent as the FeaturedColor metadata value, with 0 standing in for null.
     */
    public Long featuredColor;
    public String readBy;
    public String language;
    /**
     * Holds every child, live or not; getChildren and getSortedChildren filter out the non-live
     * ones, but the download, navigation and duration helpers walk this full list.
     */
    private RealmList<HUMNode> children;
    public HUMNode parent;
    /**
     * downloadCollection starts child downloads only while this is true; otherwise it reports
     * completion immediately.
     */
    public Boolean isDownloadable;
    public Boolean trayOpen;
    /**
     * In-progress flag; while it is true, downloadTrack and downloadCollection return at once
     * without calling their completion.
     */
    public Boolean downloading;
    public Boolean nowPlaying;
    public Boolean favorite;
    /**
     * When true, the download methods treat the node as done and call completion immediately,
     * whereas isDownloaded instead checks for the file on disk.
     */
    private Boolean downloaded;
    public Double version;
    /**
     * Null or 0 on a node with live children means the value is unknown, and reading it through
     * getDuration queues a recalculation.
     */
    private Long duration;
    public Boolean played;
    private Long progress;
    /**
     * Only children with this set to true appear in the filtered child lists; the constructor
     * defaults it to true.
     */
    public Boolean live;
    public Boolean altSortAllowed;
    public Boolean featured;
    public Boolean isNew;

    public RealmList<HUMImage> images;
    public RealmList<Bookmark> bookmarks;

    /**
     * Injects the Realm context first when running as a proxy, so that the realmSet$ defaults
     * below go to the proxy's storage. Fields not set here, such as nowPlaying, isNew, favorite
     * readers aside, start as null, which is why readers elsewhere check for null.
     */
    public HUMNode() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$downloaded(false);
        realmSet$isDownloadable(false);
        realmSet$favorite(false);
        realmSet$featured(false);
        realmSet$live(true);
        realmSet$altSortAllowed(false);
        realmSet$version(0.0);
        realmSet$duration(0L);
        realmSet$played(false);
        realmSet$progress(0L);
        realmSet$downloading(false);
        realmSet$trayOpen(false);
    }

    /**
     * Decided by uri alone, so a node that has a uri counts as a track even if it also has
     * children.
     */
    public Boolean getIsACollection() {
        return realmGet$uri() == null;
    }

    public MediaMetadataCompat getMediaMetadata() {
        String thumbnailURL = null;
        // Passing null lets getImage create a single DataController and share it for the whole
        // walk up the parent chain.
        HUMImage image = getImage(null);
        if (image != null)
            thumbnailURL = image.getUri();

        String featuredImageURL = null;
        HUMImage featuredImage = getFeaturedImage(null);
        if (featuredImage != null)
            featuredImageURL = featuredImage.getUri();

        // Counts non-live children as well, so a collection whose children are all hidden is still
        // reported as having children.
        Boolean isACollectionWithChildren = realmGet$children() != null && ! realmGet$children().isEmpty();
        Boolean lFeatured = (realmGet$featured() != null) ?  realmGet$featured() : false;
        Long lDuration = (realmGet$duration() != null) ?  realmGet$duration() : 0L;
        Long lFeaturedColor = (realmGet$featuredColor() != null) ? realmGet$featuredColor() : 0L;

        String subtitle = (realmGet$label() == null) ? "" : realmGet$label();
        // The album is the parent's name; it is "" only for a root node, and it can still be null
        // when the parent itself has no name.
        String parentName = (realmGet$parent() == null) ? "" : realmGet$parent().realmGet$name();

        MediaMetadataCompat.Builder mBuilder =  new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Integer.toString(realmGet$identifier()))
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,realmGet$uri())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, (realmGet$name() == null) ? "" : realmGet$name())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, parentName)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, realmGet$readBy())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbnailURL)
                .putString("featuredImageURL", featuredImageURL)
                .putLong("IsFeatured", (lFeatured) ? 1 : 0)
                .putLong("IsACollectionWithChildren", (isACollectionWithChildren) ? 1 : 0)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,lDuration)
                .putLong("FeaturedColor", lFeaturedColor)
                .putString("audioHelperFileURI", realmGet$audioHelper())
                .putString("Copyright", realmGet$copyrightInfo())
                .putString("AudioLanguage", realmGet$language());

        return mBuilder.build();
    }

    /**
     * Returns this node's image if it has an imageIdentifier, otherwise the nearest ancestor's,
     * otherwise null at the root. For example, a track with no image under an album whose image id
     * is 7 resolves to humImage(7). The same controller is passed up every level.
     */
    public HUMImage getImage(DataController dataController) {
        if (dataController == null)
            dataController = new DataController();

        if (realmGet$imageIdentifier() != null) {
            return dataController.humImage(realmGet$imageIdentifier());
        } else {
            if (realmGet$parent() == null) {
                return null;
            } else {
                return realmGet$parent().getImage(dataController);
            }
        }
    }

    /**
     * Walks up the parent chain independently of getImage, so a node can inherit its featured
     * image and its thumbnail from different ancestors.
     */
    public HUMImage getFeaturedImage(DataController dataController) {
        if (dataController == null)
            dataController = new DataController();

        if (realmGet$featuredImageIdentifier() != null) {
            return dataController.humImage(realmGet$featuredImageIdentifier());
        } else {
            if (realmGet$parent() == null) {
                return null;
            } else {
                return realmGet$parent().getFeaturedImage(dataController);
            }
        }
    }

    /**
     * Returns the Realm field name used for sorting. It stays "sortOrder" unless the node allows
     * alternate sorting, in which case the user's settings choose name, publishedDate, played or
     * duration. Any other sort-order value also leaves "sortOrder".
     */
    private String sortFieldName(HUMNode node) {
        String sortFieldName = "sortOrder";
        if (node.getAltSortAllowed()) {
            DataController dc = new DataController();
            SortOrder sortOrder = dc.settings().getSortOrder();

            switch (sortOrder) {
                case NAME:
                    sortFieldName = "name";
                    break;
                case DATE:
                    sortFieldName = "publishedDate";
                    break;
                case PLAYED:
                    sortFieldName = "played";
                    break;
                case LENGTH:
                    sortFieldName = "duration";
                    break;
            }
        }

        return sortFieldName;
    }

    /**
     * Sorts the full child list ascending on the chosen field, then keeps only live children. The
     * result is a new unmanaged RealmList, so changing it does not alter the stored children.
     */
    public RealmList<HUMNode> getSortedChildren() {
        RealmList<HUMNode> sortedChildren = new RealmList<>();
        String sortFieldName = sortFieldName(this);

        RealmResults<HUMNode> results =  realmGet$children().sort(sortFieldName);
        for (HUMNode resultNode : results) {
            // Checking for null before comparing avoids unboxing a null Boolean, and it treats a
            // null live flag as hidden.
            if (resultNode.realmGet$live() != null && resultNode.realmGet$live() == true)
                sortedChildren.add(resultNode);
        }

        return sortedChildren;
    }

    /**
     * Keeps stored order and drops every child whose live flag is not true.
     */
    public RealmList<HUMNode> getChildren() {
        RealmList<HUMNode> liveChildren = new RealmList<>();
        for (HUMNode node : realmGet$children()) {
            if (node.realmGet$live() != null && node.realmGet$live() == true) {
                liveChildren.add(node);
            }
        }
        return liveChildren;
    }

    /**
     * Searches all children, including non-live ones. Calling intValue makes the comparison one of
     * numbers rather than of Integer references, so equal ids above the boxing cache still match.
     */
    public Boolean hasChild(Integer identifier) {
        Boolean hasOne = false;
        for (HUMNode child : realmGet$children()) {
            if (child.realmGet$identifier() == identifier.intValue()) {
                hasOne = true;
                break;
            }
        }

        return hasOne;
    }

    /**
     * Clearing the duration to null also clears it on every ancestor, through setDuration, so the
     * next getDuration on any of them queues a fresh total.
     */
    public void addChild(HUMNode child) {
        realmGet$children().add(child);
        setDuration(null);
    }
    /**
     * Removes the child from the stored list only.
     */
    public void removeChild(HUMNode child) {
        realmGet$children().remove(child);
    }

    /**
     * A node with no live children returns its stored duration, or 0. A collection with a stored
     * null or 0 queues a recalculation and returns 0 for now; later calls return the stored total
     * once a value has been written. For example, an album with duration null first returns 0, and
     * every further call before the value is stored queues another job.
     */
    public Long getDuration() {
        if (getChildren().isEmpty()) return (realmGet$duration() != null) ? realmGet$duration() : 0;

        if (realmGet$duration() == null || realmGet$duration() == 0)
        {
            calcDuration();
            return 0L;
        }

        return (realmGet$duration() != null) ? realmGet$duration() : 0L;
    }

    /**
     * Raw stored value, which may be null; unlike getDuration it never queues a recalculation.
     */
    public Long getDurationValue() {
        return realmGet$duration();
    }

    /**
     * Hands the worker only the identifier, under the key "Identifier", because a Realm object is
     * tied to the thread that loaded it. WorkManager runs the job later off this call.
     */
    private void calcDuration() {
        Integer identifier = realmGet$identifier();
        Data input = new Data.Builder()
                .putInt("Identifier", identifier)
                .build();

        final OneTimeWorkRequest calcDurationWork =  new OneTimeWorkRequest.Builder(DurationWorker.class)
                .setInputData(input)
                .build();
        WorkManager.getInstance(CustomFontApplication.getAppContext()).enqueue(calcDurationWork);
    }

    /**
     * Writes inside the caller's open transaction when there is one, and otherwise in its own. A
     * null value then moves up the parent chain: setDuration(null) on a track clears its album,
     * then the album's parent, and so on. A non-null value changes only this node.
     */
    public void setDuration(Long finalValue) {
        Realm realm= this.getRealm();
        if (realm.isInTransaction())
            realmSet$duration(finalValue);
        else {
            // Captured because inside the anonymous Transaction, this would refer to the
            // transaction and not to the node.
            HUMNode thisNode = this;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisNode.realmSet$duration(finalValue);
                }
            });
        }

        if (finalValue == null && realmGet$parent() != null)
            realmGet$parent().setDuration(null);
    }

    /**
     * Reports 0 when fewer than 900 units remain, so a nearly finished item restarts from the
     * beginning. With duration 10000, a progress of 9500 leaves 500 and yields 0, while a progress
     * of 5000 yields 5000.
     */
    public Long getProgress() {
        if ((realmGet$duration() - realmGet$progress()) < 900)
            return 0L;

        return realmGet$progress();
    }

    /**
     * Unfiltered stored progress, without the near-end reset.
     */
    public Long getRawProgress() {
        return realmGet$progress();
    }

    /**
     * Writes without opening a transaction, so on a managed node the caller must already be inside
     * a write transaction.
     */
    public void setProgress(Long progress) {
        realmSet$progress(progress);
    }

    /**
     * Sorts all children, including non-live ones, by sortOrder whatever the alternate-sort
     * setting is; an empty list gives null.
     */
    public HUMNode getFirstChild() {
        if (realmGet$children().isEmpty()) return null;
        return realmGet$children().sort("sortOrder").first();
    }

    /**
     * Descends through each level's first child until it reaches a node with a uri. It returns
     * null if some collection on the way has no children.
     */
    public HUMNode getFirstTrack() {
        if (realmGet$uri() != null)
            return this;

        HUMNode firstChild = getFirstChild();
        if (firstChild != null)
            return firstChild.getFirstTrack();

        return null;
    }

    public HUMNode getNextTrack() {
        return getOffsetTrack(1);
    }

    public HUMNode getPreviousTrack() {
        return getOffsetTrack(-1);
    }

    /**
     * Works only for a track that has a parent. Siblings are sorted by sortOrder, including
     * non-live ones, and the node at the offset is returned only if it is in range and is itself a
     * track. For siblings [A, B, C], B with offset 1 gives C, while C with offset 1 reaches index
     * 3, which equals the size, and gives null. A neighbouring collection yields null rather than
     * being skipped.
     */
    private HUMNode getOffsetTrack(int offset) {
        if (realmGet$parent() == null || realmGet$uri() == null)
            return null;

        RealmResults<HUMNode> siblings = realmGet$parent().realmGet$children().sort("sortOrder");
        int currentIndex = siblings.indexOf(this);
        int size = siblings.size();

        HUMNode offsetTrack = null;
        if (size > currentIndex + offset && currentIndex + offset >= 0)
            offsetTrack = siblings.get(currentIndex + offset);

        if (offsetTrack != null && offsetTrack.realmGet$uri() == null)
            offsetTrack = null;

        return offsetTrack;
    }

    /**
     * True as soon as any track below has its file on disk; an empty collection gives false.
     */
    public Boolean isAtLeastPartiallyDownloaded() {
        if (getIsACollection()) {
            for (HUMNode child : realmGet$children()) {
                if (child.isAtLeastPartiallyDownloaded()) {
                    return true;
                }
            }
            return false;
        } else {
            return isDownloaded();
        }
    }

    /**
     * A collection is downloaded only if every child, live or not, is downloaded, so an empty
     * collection gives true. A track checks for the file named by downloadFileName in the external
     * files directory.
     */
    public Boolean isDownloaded() {
        if (getIsACollection()) {
            for (HUMNode child : realmGet$children()) {
                if (! child.isDownloaded()) {
                    return false;
                }
            }
            return true;
        } else {
            File localFile = new File(CustomFontApplication.getAppContext().getExternalFilesDir(null), downloadFileName());
            return localFile.exists();
        }
    }

    /**
     * Builds the name as "<identifier>-<last path segment>": identifier 42 with a uri ending in
     * ch1.mp3 gives 42-ch1.mp3. The identifier prefix keeps tracks whose uris end in the same
     * segment from sharing a file. Collections get null.
     */
    public String downloadFileName() {
        if (realmGet$uri() == null)  return null;

        Uri url = Uri.parse(realmGet$uri());

        return String.format("%s-%s", realmGet$identifier().toString(), url.getLastPathSegment());
    }

    /**
     * Skips the request entirely while a download is in progress, and reports immediate completion
     * when the downloaded flag is set. Otherwise it marks the node as downloading and asks
     * CommunicationManager to fetch the uri into downloadFileName. The wrapper clears the flag
     * before calling the caller's completion.
     */
    public void downloadTrack(final CommunicationManager.DownloadCompletion completion) {
        if (realmGet$downloading()) return;
        if (realmGet$downloaded()) {
            completion.onDownloadComplete();
            return;
        }

        Realm realm= this.getRealm();
        HUMNode thisNode = this;
        if (realm.isInTransaction())
            realmSet$downloading(true);
        else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisNode.realmSet$downloading(true);
                }
            });
        }

        CommunicationManager.DownloadCompletion downloadComplete = new CommunicationManager.DownloadCompletion() {
            @Override
            public void onDownloadComplete() {
                // Names the outer node so that the nested Transaction can reach it.
                HUMNode thisNode = HUMNode.this;
                if (realm.isInTransaction())
                    thisNode.realmSet$downloading(false);
                else {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            thisNode.realmSet$downloading(false);
                        }
                    });
                }

                completion.onDownloadComplete();
            }
        };

        CommunicationManager.getInstance().getFile(Uri.parse(realmGet$uri()), downloadFileName(), downloadComplete);
    }

    /**
     * Clears the downloading flag on this node and on every descendant; for each track it also
     * asks CommunicationManager to cancel the request for that uri. Files already fetched are left
     * in place.
     */
    public void cancelDownload() {
        Realm realm = this.getRealm();
        HUMNode thisNode = this;
        if (realm.isInTransaction())
            realmSet$downloading(false);
        else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisNode.realmSet$downloading(false);
                }
            });
        }

        if (getIsACollection()) {
            for (HUMNode child : realmGet$children()) {
                child.cancelDownload();
            }
        } else {
            if (realmGet$uri() == null) return;
            CommunicationManager.getInstance().cancelDownload(realmGet$uri());
        }
    }

    /**
     * Does nothing while already downloading. It starts child downloads only when the downloaded
     * flag is false and the node is downloadable; every other case calls completion straight away.
     * Nested collections recurse and so apply the same checks themselves.
     */
    public void downloadCollection(final CommunicationManager.DownloadCompletion completion) {
        if (realmGet$downloading()) return;
        if (! realmGet$downloaded() && realmGet$isDownloadable()) {
            Realm realm= this.getRealm();
            HUMNode thisNode = this;
            if (realm.isInTransaction())
                realmSet$downloading(true);
            else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        thisNode.realmSet$downloading(true);
                    }
                });
            }

            // When a child finishes and every track below this collection has its file, the
            // collection's flag is cleared and the caller notified, once.
            for (HUMNode child : realmGet$children()) {
                CommunicationManager.DownloadCompletion downloadComplete = new CommunicationManager.DownloadCompletion() {
                    @Override
                    public void onDownloadComplete() {
                        // A child callback that arrives while any file below is still missing does
                        // nothing; the first one to find all files present clears the flag, so
                        // later callbacks fail the first test.
                        if (realmGet$downloading() && isDownloaded()) {
                            HUMNode thisNode = HUMNode.this;
                            if (realm.isInTransaction())
                                thisNode.realmSet$downloading(false);
                            else {
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        thisNode.realmSet$downloading(false);
                                    }
                                });
                            }

                            completion.onDownloadComplete();
                        }
                    }
                };

                // Collections recurse and tracks fetch their own file, and both report back
                // through the same callback.
                if (child.getIsACollection()) {
                    child.downloadCollection(downloadComplete);
                } else {
                    child.downloadTrack(downloadComplete);
                }
            }
        } else {
            // Reached when the node is already flagged downloaded or is not downloadable; the
            // downloading flag is left untouched.
            completion.onDownloadComplete();
        }
    }

    /**
     * Recursively deletes each track's local file if it exists, walking every child, live or not.
     * The downloaded and downloading flags are not changed.
     */
    public void deleteAudio() {
        if (getIsACollection()) {
            for (HUMNode child : realmGet$children()) {
                child.deleteAudio();
            }
        } else {
            File localFile = new File(CustomFontApplication.getAppContext().getExternalFilesDir(null), downloadFileName());
            if (localFile.exists())
                localFile.delete();
        }
    }

    /**
     * Joins the caller's open transaction or opens its own, the same pattern as the other write
     * helpers.
     */
    public void setFavorite(Boolean value) {
        Realm realm= this.getRealm();
        HUMNode thisNode = this;
        if (realm.isInTransaction())
            realmSet$favorite(value);
        else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisNode.realmSet$favorite(value);
                }
            });

        }
    }

    /**
     * Same transaction handling as setFavorite; played is also one of the alternate sort fields.
     */
    public void setPlayed(Boolean value) {
        Realm realm= this.getRealm();
        HUMNode thisNode = this;
        if (realm.isInTransaction())
            realmSet$played(value);
        else {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    thisNode.realmSet$played(value);
                }
            });
        }
    }


    /**
     * Maps null to false, so that sortFieldName can test it without unboxing a null.
     */
    public Boolean getAltSortAllowed() {
        Boolean altSort = realmGet$altSortAllowed();
        return (altSort == null) ? false : altSort;
    }

    @Override
    public Boolean realmGet$altSortAllowed() {
        return altSortAllowed;
    }

    @Override
    public String realmGet$audioHelper() {
        return audioHelper;
    }

    @Override
    public String realmGet$author() {
        return author;
    }

    @Override
    public RealmList<Bookmark> realmGet$bookmarks() {
        return bookmarks;
    }

    /**
     * Returns the full list, live and non-live alike; callers that want only visible children use
     * getChildren.
     */
    @Override
    public RealmList<HUMNode> realmGet$children() {
        return children;
    }

    @Override
    public String realmGet$copyrightInfo() {
        return copyrightInfo;
    }

    @Override
    public Long realmGet$downloadEnqueueID() {
        return downloadEnqueueID;
    }

    @Override
    public String realmGet$downloadLocation() {
        return downloadLocation;
    }

    @Override
    public Boolean realmGet$downloaded() {
        return downloaded;
    }

    @Override
    public Boolean realmGet$downloading() {
        return downloading;
    }

    @Override
    public Long realmGet$duration() {
        return duration;
    }

    @Override
    public Integer realmGet$edited() {
        return edited;
    }

    @Override
    public Boolean realmGet$favorite() {
        return favorite;
    }

    @Override
    public Boolean realmGet$featured() {
        return featured;
    }

    @Override
    public Long realmGet$featuredColor() {
        return featuredColor;
    }

    @Override
    public Integer realmGet$featuredImageIdentifier() {
        return featuredImageIdentifier;
    }

    @Override
    public Integer realmGet$identifier() {
        return identifier;
    }

    @Override
    public Integer realmGet$imageIdentifier() {
        return imageIdentifier;
    }

    @Override
    public RealmList<HUMImage> realmGet$images() {
        return images;
    }

    @Override
    public Boolean realmGet$isDownloadable() {
        return isDownloadable;
    }

    @Override
    public Boolean realmGet$isNew() {
        return isNew;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public String realmGet$language() {
        return language;
    }

    @Override
    public Boolean realmGet$live() {
        return live;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Boolean realmGet$nowPlaying() {
        return nowPlaying;
    }

    @Override
    public HUMNode realmGet$parent() {
        return parent;
    }

    @Override
    public Boolean realmGet$played() {
        return played;
    }

    @Override
    public Long realmGet$progress() {
        return progress;
    }

    @Override
    public Date realmGet$publishedDate() {
        return publishedDate;
    }

    @Override
    public String realmGet$readBy() {
        return readBy;
    }

    @Override
    public Integer realmGet$sortOrder() {
        return sortOrder;
    }

    @Override
    public Boolean realmGet$trayOpen() {
        return trayOpen;
    }

    @Override
    public String realmGet$uri() {
        return uri;
    }

    @Override
    public Double realmGet$version() {
        return version;
    }

    /**
     * These setters only assign; on a managed node the caller must already be inside a write
     * transaction, which the wrapper methods above provide.
     */
    @Override
    public void realmSet$altSortAllowed(Boolean value) {
        this.altSortAllowed = value;
    }

    @Override
    public void realmSet$audioHelper(String value) {
        this.audioHelper = value;
    }

    @Override
    public void realmSet$author(String value) {
        this.author = value;
    }

    @Override
    public void realmSet$bookmarks(RealmList<Bookmark> value) {
        this.bookmarks = value;
    }

    /**
     * Replaces the whole list, unlike addChild, which appends and invalidates the durations up the
     * tree.
     */
    @Override
    public void realmSet$children(RealmList<HUMNode> value) {
        this.children = value;
    }

    @Override
    public void realmSet$copyrightInfo(String value) {
        this.copyrightInfo = value;
    }

    @Override
    public void realmSet$downloadEnqueueID(Long value) {
        this.downloadEnqueueID = value;
    }

    @Override
    public void realmSet$downloadLocation(String value) {
        this.downloadLocation = value;
    }

    @Override
    public void realmSet$downloaded(Boolean value) {
        this.downloaded = value;
    }

    @Override
    public void realmSet$downloading(Boolean value) {
        this.downloading = value;
    }

    @Override
    public void realmSet$duration(Long value) {
        this.duration = value;
    }

    @Override
    public void realmSet$edited(Integer value) {
        this.edited = value;
    }

    @Override
    public void realmSet$favorite(Boolean value) {
        this.favorite = value;
    }

    @Override
    public void realmSet$featured(Boolean value) {
        this.featured = value;
    }

    @Override
    public void realmSet$featuredColor(Long value) {
        this.featuredColor = value;
    }

    @Override
    public void realmSet$featuredImageIdentifier(Integer value) {
        this.featuredImageIdentifier = value;
    }

    @Override
    public void realmSet$identifier(Integer value) {
        this.identifier = value;
    }

    @Override
    public void realmSet$imageIdentifier(Integer value) {
        this.imageIdentifier = value;
    }

    @Override
    public void realmSet$images(RealmList<HUMImage> value) {
        this.images = value;
    }

    @Override
    public void realmSet$isDownloadable(Boolean value) {
        this.isDownloadable = value;
    }

    @Override
    public void realmSet$isNew(Boolean value) {
        this.isNew = value;
    }

    @Override
    public void realmSet$label(String value) {
        this.label = value;
    }

    @Override
    public void realmSet$language(String value) {
        this.language = value;
    }

    @Override
    public void realmSet$live(Boolean value) {
        this.live = value;
    }

    @Override
    public void realmSet$name(String value) {
        this.name = value;
    }

    @Override
    public void realmSet$nowPlaying(Boolean value) {
        this.nowPlaying = value;
    }

    /**
     * addChild does not set this link, so the child's parent is assigned here separately;
     * navigation, image lookup and duration invalidation all depend on it.
     */
    @Override
    public void realmSet$parent(HUMNode value) {
        this.parent = value;
    }

    @Override
    public void realmSet$played(Boolean value) {
        this.played = value;
    }

    @Override
    public void realmSet$progress(Long value) {
        this.progress = value;
    }

    @Override
    public void realmSet$publishedDate(Date value) {
        this.publishedDate = value;
    }

    @Override
    public void realmSet$readBy(String value) {
        this.readBy = value;
    }

    @Override
    public void realmSet$sortOrder(Integer value) {
        this.sortOrder = value;
    }

    @Override
    public void realmSet$trayOpen(Boolean value) {
        this.trayOpen = value;
    }

    @Override
    public void realmSet$uri(String value) {
        this.uri = value;
    }

    @Override
    public void realmSet$version(Double value) {
        this.version = value;
    }
}
