/*
 * Turns JSON records from the update feed into Realm objects through DataController's
 * find-or-create lookups. ingestNode copies a node's fields, images, parent link and child list,
 * calling ingestImage for images and duration for its running time; ingestLanguage does the same
 * for languages through ingestLanguageTranslation. Every write here needs an open write
 * transaction on the controller's thread, which the caller supplies, so newly created objects are
 * made inside it. Missing or malformed fields are mostly caught and ignored so one bad record does
 * not stop the rest of a batch.
 */
package com.nortenex.audioscriptureministries;

import android.util.Log;

import com.nortenex.audioscriptureministries.models.HUMImage;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMLanguageTranslation;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

class DataIngester {
    /**
     * Updates only when the incoming version is strictly newer: stored 3.0 with incoming 3.0
     * returns untouched, while incoming 3.5 overwrites the fields and raises the settings
     * mediaVersion to 3.5 if that was lower.
     */
    void ingestNode(JSONObject theNode, DataController theController) {

        // Fetched first so the highest node version seen can be recorded in mediaVersion below.
        HumAppSettings settings = theController.settings();

        Integer theIdentifier;

        HUMNode freshNode = null;
        // Node objects
        try {
            // getInt throws when Id is missing or not numeric, and such a record is skipped.
            theIdentifier = theNode.getInt("Id");
            if (theIdentifier == 51806) {
                Log.d("Genesis node", "here.");
            }

            // Avoid cases where the node has no ID.
        } catch (Exception e) {
            return;
        }

        try {
            // A node seen for the first time is created at version 0.0; since a missing Version
            // also reads as 0.0, such a record fails the check below and leaves only a bare node.
            freshNode = theController.humNode(theIdentifier);
        } catch (Exception e) {
            Log.d("ingestNode (Node)", e.getLocalizedMessage());
            return;
        }

        // Early exit if the DB object version is greater than or equal to the incoming
        Double freshNodeVersion = theNode.optDouble("Version", 0.0);
        if (freshNodeVersion <= freshNode.realmGet$version()) {
            return;
        }


        // Keep the node version up-to-date
        freshNode.realmSet$version(freshNodeVersion);



        // To accommodate legacy audio files, 'isPublished' defaults to true
        freshNode.realmSet$live(theNode.optBoolean("IsPublished", true));
        freshNode.realmSet$isDownloadable(theNode.optBoolean("IsDownloadable", false));
        freshNode.realmSet$altSortAllowed(theNode.optBoolean("AltSortAllowed", false));
        // mediaVersion keeps the highest node version ingested; GetUpdatesTask sends it as the
        // starting version of the next update request.
        if (freshNodeVersion > settings.mediaVersion()) {
            settings.setMediaVersion(freshNodeVersion);
        }
        // The null fallback means the https prefix is added only when the field is present.
        freshNode.realmSet$audioHelper(theNode.optString("AudioHelper", null));

        if(freshNode.realmGet$audioHelper() != null) {
            freshNode.realmSet$audioHelper("https://" + freshNode.realmGet$audioHelper());
        }

        // optString without a fallback yields an empty string when the field is missing.
        freshNode.realmSet$copyrightInfo(theNode.optString("CopyrightInfo"));
        freshNode.realmSet$featured(theNode.optBoolean("IsFeatured"));

        JSONObject featImage;
        try {
            // getJSONObject throws when the field is missing; the catch leaves the previously
            // stored image identifier in place.
            featImage = theNode.getJSONObject("FeaturedImage");

            if (featImage != null) {
                // ingestImage returns 0 when the image has no usable Id, so only a positive result
                // replaces the stored identifier.
                if (ingestImage(featImage, freshNode.realmGet$version(),theController) > 0) {
                    freshNode.realmSet$featuredImageIdentifier(ingestImage(featImage, freshNode.realmGet$version(),theController));
                }
            }
        } catch (Exception e) {

        }

        JSONObject img;
        try {
            img = theNode.getJSONObject("Image");

            if (img != null) {
                if (ingestImage(img, freshNode.realmGet$version(),theController) > 0) {
                    freshNode.realmSet$imageIdentifier(ingestImage(img, freshNode.realmGet$version(),theController));
                }
            }
        } catch (Exception e) {

        }

        // Missing name is stored as an empty string.
        freshNode.realmSet$name(theNode.optString("Name","")); // Blank if none
        freshNode.realmSet$label(theNode.optString("Label"));

        // getString throws when Label is missing, so the value set just above stays.
        try {
            freshNode.realmSet$label(theNode.getString("Label"));
            Log.d("ingestNode", "Label found for: " + freshNode.realmGet$identifier());
        } catch(Exception e) {
            // Do nothing.
        }

        try {
            String pubDate = theNode.getString("PublishDate");
            // X accepts a zone such as Z or -08:00; a missing or unparseable date leaves the
            // stored date unchanged.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
            freshNode.realmSet$publishedDate(df.parse(pubDate));
        } catch (Exception e) {

        }

        freshNode.realmSet$isNew(theNode.optBoolean("IsNew"));
        freshNode.realmSet$sortOrder(theNode.optInt("SortOrder"));

        // Set Root (default) or Parent (most cases)
        try {
            // getInt throws when ParentId is missing, sending the node to the root collection in
            // the catch; a parent not yet ingested is created as a placeholder. hasChild keeps
            // re-ingesting from adding a duplicate link.
            freshNode.realmSet$parent(theController.humNode(theNode.getInt("ParentId")));
            if (!freshNode.realmGet$parent().hasChild(freshNode.realmGet$identifier())) {
                freshNode.realmGet$parent().addChild(freshNode);
            }
        } catch (Exception e) {
            HUMNode rootCollection = theController.rootCollection();
            freshNode.realmSet$parent(rootCollection);
            if (!rootCollection.hasChild(freshNode.realmGet$identifier())) {
                rootCollection.addChild(freshNode);
            }
        }

        freshNode.realmSet$language(theNode.optString("LanguageDialect"));
        freshNode.realmSet$author(theNode.optString("Author",""));
        // Converted to milliseconds by duration below.
        freshNode.setDuration(duration(theNode.optString("Duration", "0")));
        freshNode.realmSet$uri(theNode.optString("AudioFile", null));

        if(freshNode.realmGet$uri() != null) {
            freshNode.realmSet$uri("https://" + freshNode.realmGet$uri());
        }

        freshNode.realmSet$readBy(theNode.optString("ReadBy", null));

        // Children/descendants.
        try {
            // Each listed child is found or created as a placeholder for its own record to fill
            // later, then stored children absent from the list are unlinked; for example stored
            // children 1, 2, 3 and incoming 2, 3, 4 add 4 and remove 1. A missing ChildIds array
            // throws, is logged, and leaves the children as they were.
            JSONArray childIds = theNode.getJSONArray("ChildIds");

            if (childIds != null) {
                for (int i = 0; i < childIds.length(); i++) {
                    Integer childId = childIds.getInt(i);
                    HUMNode child = theController.humNode(childId);
                    if(!freshNode.hasChild(childId)) {
                        freshNode.addChild(child);
                    }
                }

                // See if there are any linked children that ought to be removed
                boolean matched;
                for(HUMNode dbChild : freshNode.getChildren()) {
                    matched = false;

                    // Check every incoming child ID to see if it's covered.
                    for(int i = 0; i < childIds.length(); i++) {
                        Integer childId = childIds.getInt(i);
                        if(dbChild.realmGet$identifier().equals(childId)) {
                            matched = true;
                        }
                    }

                    // If it's linked in the DB but no longer linked in the system, remove it.
                    if(!matched) {
                        freshNode.removeChild(dbChild);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ingestNode (ChildIds)", String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Returns the image's identifier, or 0 when Id is missing or the lookup fails. The image takes
     * its parent node's version: stored 5.0 with parent 4.0 returns the identifier without
     * writing, while parent 5.0 or higher overwrites the fields.
     */
    Integer ingestImage(JSONObject img, Double parentVersion, DataController theController) {
        Integer theIdentifier;
        HUMImage freshImage = null;

        try {
            theIdentifier = img.getInt("Id");
        } catch (Exception e) {
            return 0;
        }

        try {
            freshImage = theController.humImage(theIdentifier);
        } catch (Exception e) {
            Log.d("ingestImage (image)", e.getLocalizedMessage());
            return 0;
        }

        if (freshImage.getVersion() != null) {
            if(parentVersion < freshImage.getVersion()) {
                return freshImage.getIdentifier();
            }
            else {
                freshImage.setVersion(parentVersion);
            }
        } else {
            freshImage.setVersion(parentVersion);
        }

        try {
            // getString throws when Url is missing, leaving the stored uri unchanged; otherwise
            // the https prefix is added.
            freshImage.setUri("https://" + img.getString("Url"));
        } catch (Exception e) {

        }

        try {
            freshImage.setAudioHelper("https://" + img.getString("AudioHelper"));
        } catch (Exception e) {

        }

        freshImage.setCopyrightInfo(img.optString("CopyrightInfo"));
        // optDouble yields NaN when the field is missing.
        freshImage.setHeight(img.optDouble("Height"));
        freshImage.setWidth(img.optDouble("Width"));
        freshImage.setName(img.optString("Name", null));

        return freshImage.getIdentifier();
    }

    /**
     * @return duration in milliseconds.
     */
    private Long duration(String durationString) {
        // Example: "3;$5" becomes "3:45", parsed as 3 * 60 + 45 = 225 seconds, returned as 225000.
        // Strings with three or more parts, such as "1:02:03", give 0. Because split drops
        // trailing empty strings, "5:" is read as 5 seconds and ":30" as 30.
        String start;

        start = durationString;

        // Certain media types indicate they use colon or semicolon delimiters depending on if file is MP3 or RealMedia
        start = start.contains(";") ? start.replace(";", ":") : start;

        // Handle string duration in case no value was set
        start = start.contains(" ") ? start.replace(" ", "") : start;

        // Handle case where 4 is misinterpreted as $ due to data entry
        start = start.contains("$") ? start.replace("$", "4") : start;

        // Due to variety of delimiters, normalized to :
        String[] parts = start.split(":");

        // Kept as long so the multiplication by 1000 cannot overflow an int-sized second count.
        long result = 0;
        if (parts.length == 2) {
            // A non-numeric part leaves the result at 0, as in the seconds-only branch.
            try {
                result = (parts[0].length() > 0 ? Integer.parseInt(parts[0]) : 0) * 60 + (parts[1].length() > 0 ? Integer.parseInt(parts[1]) : 0);
            } catch (Exception e) {
                // Result already set to 0
            }
        } else if (parts.length == 1 && parts[0].length() > 0) {
            // Some nodes are currently set to just seconds, no minutes
            try {
                result = Integer.parseInt(parts[0]);
            } catch (Exception e) {
                // Result already set to 0
            }
        }

        // Convert to milliseconds.
        result = result * 1000;

        return result;
    }


    /**
     * Unlike nodes, languages have no version check: every ingest overwrites their fields, and
     * adds only the translations not listed yet.
     */
    void ingestLanguage(JSONObject theLang, DataController theController) {
        Integer theIdentifier;
        HUMLanguage freshLanguage = null;

        try {
            theIdentifier = theLang.getInt("Id");
        } catch (Exception e) {
            return;
        }

        try {
            freshLanguage = theController.humLanguage(theIdentifier);
        } catch (Exception e) {
            Log.d("ingestLanguage", e.getLocalizedMessage());
            return;
        }


        // An unpublished language is also switched off; publishing it again does not turn it back
        // on.
        freshLanguage.setLive(theLang.optBoolean("IsPublished", true));

        if(!freshLanguage.getLive()) {
            freshLanguage.setOn(false);
        }

        freshLanguage.setVersion(theLang.optDouble("Version", 0.0));

        freshLanguage.setSortOrder(theLang.optInt("SortOrder", 0));

        JSONArray translates;
        try {
            // Translations sit inside the nested Language object; a missing object or array
            // throws, is logged, and leaves existing translations as they were.
            translates = theLang.getJSONObject("Language").getJSONArray("Translations");

            if (translates != null) {
                for (int i = 0; i < translates.length(); i++) {
                    HUMLanguageTranslation newTrans = ingestLanguageTranslation(translates.getJSONObject(i), theController);
                    // languageTranslation returns the stored object for an existing pair, so the
                    // contains check keeps the list free of duplicates.
                    if(newTrans != null && !freshLanguage.getTranslations().contains(newTrans)) {
                        freshLanguage.getTranslations().add(newTrans);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ingestLanguage", e.getLocalizedMessage());
        }

        // Set after the translations so the name is written even when they fail.
        freshLanguage.setName(theLang.optString("Name"));
    }

    /**
     * Looks up or creates the translation keyed on its value and ISO code; optString yields an
     * empty string for a missing field.
     */
    HUMLanguageTranslation ingestLanguageTranslation(JSONObject trans, DataController theController) {
        String transValue = trans.optString("Value");
        String isoCode = trans.optString("IsoCode");
        HUMLanguageTranslation ourTrans = ((transValue != null) && (isoCode != null)) ?
                theController.languageTranslation(transValue, isoCode) : null;
        return ourTrans;
    }
}
