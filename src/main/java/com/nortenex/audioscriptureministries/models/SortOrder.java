/*
 * Sort choices, stored by HumAppSettings as integer codes 0 to 4.
 */
package com.nortenex.audioscriptureministries.models;

public enum SortOrder {
    DEFAULT,
    NAME,
    DATE,
    PLAYED,
    LENGTH
}
