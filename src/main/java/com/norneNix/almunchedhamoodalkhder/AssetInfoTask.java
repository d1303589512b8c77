package com.norneNix.almunchedhamoodalkhder;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets, like MetadataTask does for a
 * uri. The screen opens the asset; the task closes it when done.
 */
public class AssetInfoTask extends PendingTask<AssetFileDescriptor>
    {
        public AssetInfoTask(MetadataListener listener)
            {
                super(listener);
            }

        @Override
        protected DownloadResult doInBackground(AssetFileDescriptor... files)
            {
                AssetFileDescriptor file = files[0];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try
                    {
                        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                        return MetadataTask.readTags(retriever);
                    }
                catch (RuntimeException e)
                    {
                        return DownloadResult.empty();
                    }
                finally
                    {
                        MetadataTask.release(retriever);
                        try
                            {
                                file.close();
                            }
                        catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                    }
            }
    }
