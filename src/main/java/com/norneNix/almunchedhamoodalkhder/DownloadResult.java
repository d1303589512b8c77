package com.norneNix.almunchedhamoodalkhder;

/**
 * What a track-info task hands back. StreamInfoTask fills the fields of a live stream's status
 * page; MetadataTask and AssetInfoTask fill the tags inherited from TrackInfo. empty() is the one
 * shared result that stands for "nothing to show": the screens compare results against it.
 */
public class DownloadResult extends TrackInfo
    {
        private static final DownloadResult EMPTY = new DownloadResult();

        public final int currentListeners;
        /** Non-zero while the stream is on the air. */
        public final int status;
        public final int peakListeners;
        public final int maxListeners;
        public final int uniqueListeners;
        /** In kbit/s. */
        public final int bitrate;
        private final String songTitle;

        DownloadResult()
            {
                this(0, 0, 0, 0, 0, 0, "");
            }

        DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
                       int uniqueListeners, int bitrate, String songTitle)
            {
                this.currentListeners = currentListeners;
                this.status = status;
                this.peakListeners = peakListeners;
                this.maxListeners = maxListeners;
                this.uniqueListeners = uniqueListeners;
                this.bitrate = bitrate;
                this.songTitle = songTitle;
            }

        public static DownloadResult empty()
            {
                return EMPTY;
            }

        /** The song a stream is playing; "" when there is none. */
        public String getSongTitle()
            {
                return songTitle;
            }
    }
