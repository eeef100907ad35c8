/*
 * Declares an empty public class with no fields or methods.
 */
package com.nortenex.audioscriptureministries;

public class Playback_$$ExternalSynthetic0 {
}
