package com.norneNix.almunchedhamoodalkhder;

/**
 * A track's tags as MetadataTask and AssetInfoTask read them; a tag the file does not have
 * stays null. comment and description are not among the tags the platform's
 * MediaMetadataRetriever reads, so the tasks leave them null.
 */
public class TrackInfo
    {
        public String title;
        public String artist;
        public String album;
        public String year;
        public String genre;
        public String comment;
        public String description;
    }
