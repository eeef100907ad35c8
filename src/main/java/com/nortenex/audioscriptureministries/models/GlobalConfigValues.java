package com.nortenex.audioscriptureministries.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * This class gives a method for storing JSON in sharedPrefs for persisting and retrieving global config values
 */
public class GlobalConfigValues {

    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    Gson gson;
    Context context;

    ArrayList<String> biblePreference;
    ArrayList<String> homeScreenPreferences;

    public final static String PLAYBACK_STATE = "playbackstate";
    public final static String KEY_LAST_MEDIA = "lastmediakey";
    private final String KEY_BIBLE_PREFS = "biblepreferenceskey";
    private final String KEY_HOME_SCREEN_PREFS = "homescreenpreferenceskey";
    private final String EMPTY_VALUE = "empty";
    private final String KEY_LANGUAGES = "languages";
    private final String DEFAULT_LANGUAGE = "English";


    /**
     * Opens the "settings" shared preferences of the given activity
     * @param activity the activity whose shared preferences are used
     */
    public GlobalConfigValues(Activity activity) {
        this.context = activity;
        // All values share the private "settings" file, so keys in this class must stay unique
        // within it.
        sharedPrefs = activity.getSharedPreferences("settings", activity.MODE_PRIVATE);
        // One editor is reused for every put. apply() writes asynchronously and reports no
        // failure.
        editor = sharedPrefs.edit();
        gson = new Gson();
    }

    /**
     * Replaces the whole stored list with its JSON form, e.g. ["a","b"]. Storing a null list
     * writes "null", which reads back as null rather than an empty list.
     */
    public void putBiblePreference(ArrayList<String> highlightsToPersist) {
        //convert the array list to a JSON string
        String highlightsAsJson = gson.toJson(highlightsToPersist);
        //store the JSON string in the shared prefs
        editor.putString(KEY_BIBLE_PREFS, highlightsAsJson);
        editor.apply();
    }

    public ArrayList<String> getBiblePreferences() {
        ArrayList<String> entries = new ArrayList<>();
        // With nothing stored, the default "empty" is not a JSON array. Parsing it as a list
        // fails, and the catch returns an empty list.
        String storeHighlights = sharedPrefs.getString(KEY_BIBLE_PREFS, EMPTY_VALUE);
        //use a GSON TypeToken to convert the string back to array
        java.lang.reflect.Type type = new TypeToken<ArrayList<String>>(){}.getType();
        try {
            entries = gson.fromJson(storeHighlights, type);
            return entries;
        } catch (Exception e) {
            entries = new ArrayList<>();
            return entries;
        }

    }

    public void putHomeScreenPreferences(ArrayList<String> homeScreenList) {
        //convert the array list to a JSON string
        String highlightsAsJson = gson.toJson(homeScreenList);
        //store the JSON string in the shared prefs
        editor.putString(KEY_HOME_SCREEN_PREFS, highlightsAsJson);
        editor.apply();
    }

    public ArrayList<String> getHomeScreenPreferences() {
        ArrayList<String> entries = new ArrayList<>();
        // Same fallback as the Bible preferences: the "empty" default cannot parse as a list, so
        // an empty list is returned.
        String storeHighlights = sharedPrefs.getString(KEY_HOME_SCREEN_PREFS, EMPTY_VALUE);
        //use a GSON TypeToken to convert the string back to array
        java.lang.reflect.Type type = new TypeToken<ArrayList<String>>(){}.getType();
        try {
            entries = gson.fromJson(storeHighlights, type);
            return entries;
        } catch (Exception e) {
            entries = new ArrayList<>();
            return entries;
        }

    }

    /**
     * The whole list is written as JSON under KEY_LANGUAGES, replacing any earlier value.
     */
    public void putLanguagePreference(ArrayList<String> pickedLanguage) {
        //convert the array list to a JSON string
        String languageAsJson = gson.toJson(pickedLanguage);
        //store the JSON string in the shared prefs
        editor.putString(KEY_LANGUAGES, languageAsJson);
        editor.apply();
    }

    public ArrayList<String> getLanguagePreferences() {
        ArrayList<String> entries = new ArrayList<>();
        // The default "English" is a bare word, not a JSON array. With nothing stored, parsing
        // fails and an empty list comes back, not ["English"].
        String storeLanguage = sharedPrefs.getString(KEY_LANGUAGES, DEFAULT_LANGUAGE);
        //use a GSON TypeToken to convert the string back to array
        java.lang.reflect.Type type = new TypeToken<ArrayList<String>>(){}.getType();
        try {
            entries = gson.fromJson(storeLanguage, type);
            return entries;
        } catch (Exception e) {
            entries = new ArrayList<>();
            return entries;
        }

    }
}
