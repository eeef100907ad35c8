/*
 * Callback that receives a clicked bible name and returns a String.
 */
package com.nortenex.audioscriptureministries.inner_media;

public interface BiblePreferenceListener {
    String onBibleClicked(String bible);
}
