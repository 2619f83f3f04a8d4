/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.midenia.xsqueezeit.models;

public class PlaylistInfo_$$ExternalSynthetic0 {}
