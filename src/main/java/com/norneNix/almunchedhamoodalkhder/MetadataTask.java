/*
 * Reads a file's tags on the AsyncTask background thread. The first uri passed to execute is
 * opened with a MediaMetadataRetriever, readTags copies five text tags into a fresh
 * DownloadResult, and the retriever is released on every path out. PendingTask then hands the
 * result to the listener on the main thread. badUri is never set here, so the listener always gets
 * null for it.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year, genre) of the file at a uri, usually a remote
 * episode file, into a DownloadResult. A file that can't be had or read gives
 * DownloadResult.empty().
 */
public class MetadataTask extends PendingTask<String>
    {
        public MetadataTask(MetadataListener listener)
            {
                super(listener);
            }

        @Override
        protected DownloadResult doInBackground(String... uris)
            {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                    {
                        // Only the first uri is read, and any further ones are ignored. The empty
                        // map means no request headers are sent. A bad or unreachable uri makes
                        // setDataSource throw a RuntimeException, which the catch turns into an
                        // empty result.
                        retriever.setDataSource(uris[0], new HashMap<String, String>());
                        return readTags(retriever);
                    }
                catch (RuntimeException e)
                    {
                        return DownloadResult.empty();
                    }
                finally
                    {
                        release(retriever);
                    }
            }

        /**
         * Each extractMetadata call gives null for a tag the file lacks, so any of the five fields
         * may stay null.
         */
        static DownloadResult readTags(MediaMetadataRetriever retriever)
            {
                DownloadResult result = new DownloadResult();
                result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                result.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                return result;
            }

        /**
         * Release is kept apart so that the finally block cannot throw; a failing release is only
         * logged and never replaces the result.
         */
        static void release(MediaMetadataRetriever retriever)
            {
                try
                    {
                        retriever.release();
                    }
                catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
    }
