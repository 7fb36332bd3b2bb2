/*
 * Four public tag strings that all start as null.
 */
package com.dradaza.audioyasin06;

/**
 * A file's tags.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
