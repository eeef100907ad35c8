/*
 * Declares an empty package-private class with no members.
 */
package com.nortenex.audioscriptureministries.dialogs;

class Resources {}
