/*
 * Declares the accessor contract for a node record stored through Realm, with a realmGet$ and
 * realmSet$ pair for each field. Every value type is a boxed wrapper, a Date, a String or a
 * RealmList, so the signatures admit null for every field. A node can point to a parent node and
 * hold a list of child nodes, plus lists of bookmarks and images, so nodes can be linked into a
 * tree. The interface holds no state and needs no call order; all behaviour sits in the
 * implementing class.
 */
package io.realm;

import com.nortenex.audioscriptureministries.models.Bookmark;
import com.nortenex.audioscriptureministries.models.HUMImage;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.Date;

/**
 * Each getter and its setter share the same type, so a value read through realmGet$ can be passed
 * straight back to the matching realmSet$ with no conversion.
 */
public interface HUMNodeRealmProxyInterface {
    public Boolean realmGet$downloading();
    public void realmSet$downloading(Boolean value);
    public Boolean realmGet$altSortAllowed();
    public void realmSet$altSortAllowed(Boolean value);
    public Integer realmGet$identifier();
    public void realmSet$identifier(Integer value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public Integer realmGet$sortOrder();
    public void realmSet$sortOrder(Integer value);
    public String realmGet$uri();
    public void realmSet$uri(String value);
    /**
     * Version is a Double while the other numeric fields here are Integer or Long, so code
     * comparing versions works with floating-point values.
     */
    public Double realmGet$version();
    public void realmSet$version(Double value);
    public Integer realmGet$imageIdentifier();
    public void realmSet$imageIdentifier(Integer value);
    public Date realmGet$publishedDate();
    public void realmSet$publishedDate(Date value);
    /**
     * Parent is a single HUMNode reference that runs the opposite way to the children list, and
     * nothing in this interface keeps the two links in step.
     */
    public HUMNode realmGet$parent();
    public void realmSet$parent(HUMNode value);
    public Integer realmGet$featuredImageIdentifier();
    public void realmSet$featuredImageIdentifier(Integer value);
    public Boolean realmGet$favorite();
    public void realmSet$favorite(Boolean value);
    public Long realmGet$duration();
    public void realmSet$duration(Long value);
    public Integer realmGet$edited();
    public void realmSet$edited(Integer value);
    public String realmGet$label();
    public void realmSet$label(String value);
    public Boolean realmGet$nowPlaying();
    public void realmSet$nowPlaying(Boolean value);
    public Boolean realmGet$isNew();
    public void realmSet$isNew(Boolean value);
    public Boolean realmGet$downloaded();
    public void realmSet$downloaded(Boolean value);
    public Long realmGet$progress();
    public void realmSet$progress(Long value);
    public String realmGet$copyrightInfo();
    public void realmSet$copyrightInfo(String value);
    public String realmGet$author();
    public void realmSet$author(String value);
    public String realmGet$readBy();
    public void realmSet$readBy(String value);
    public Boolean realmGet$live();
    public void realmSet$live(Boolean value);
    public Boolean realmGet$isDownloadable();
    public void realmSet$isDownloadable(Boolean value);
    public Long realmGet$downloadEnqueueID();
    public void realmSet$downloadEnqueueID(Long value);
    public String realmGet$downloadLocation();
    public void realmSet$downloadLocation(String value);
    public Boolean realmGet$trayOpen();
    public void realmSet$trayOpen(Boolean value);
    public String realmGet$language();
    public void realmSet$language(String value);
    public Boolean realmGet$featured();
    public void realmSet$featured(Boolean value);
    public String realmGet$audioHelper();
    public void realmSet$audioHelper(String value);
    public Boolean realmGet$played();
    public void realmSet$played(Boolean value);
    public Long realmGet$featuredColor();
    public void realmSet$featuredColor(Long value);
    /**
     * The three list accessors use RealmList rather than java.util.List, so callers must supply a
     * RealmList when setting children, bookmarks or images.
     */
    public RealmList<HUMNode> realmGet$children();
    public void realmSet$children(RealmList<HUMNode> value);
    public RealmList<Bookmark> realmGet$bookmarks();
    public void realmSet$bookmarks(RealmList<Bookmark> value);
    public RealmList<HUMImage> realmGet$images();
    public void realmSet$images(RealmList<HUMImage> value);
}
