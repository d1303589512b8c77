package com.norneNix.almunchedhamoodalkhder;

/**
 * How an episode is played: streamed from its uri, or downloaded into the cache first and then
 * played from the file. The DEFAULT_PLAY_MODE preference stores one of these names.
 */
public enum PlayMode
    {
        STREAM,
        DOWNLOAD_AND_PLAY
    }
