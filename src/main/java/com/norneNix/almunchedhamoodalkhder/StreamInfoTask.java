package com.norneNix.almunchedhamoodalkhder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks up a live stream's status on its server. A Shoutcast-style server answers the page
 * "7.html" beside the stream (stream http://host:8000/live/stream, page
 * http://host:8000/live/7.html) with one line of comma-separated fields: current listeners,
 * status, peak, max and unique listeners, bitrate and song title, for example
 * {@code <html><body>3,1,9,100,2,128,Artist - Song</body></html>}.
 * The result holds those fields, or is DownloadResult.empty() after an error. An error is
 * reported with the stream's uri and a code: NOT_STATUS_PAGE and BAD_URL mean that asking again
 * is no use (the screens keep that uri as their last bad page), NO_ANSWER that the server could
 * not be reached.
 */
public class StreamInfoTask extends PendingTask<String>
    {
        /** Gets the error (if any) and then the result of a lookup, on the main thread. */
        public interface FetchListener
            {
                void onFetched(DownloadResult result);

                void onError(String uri, int code);
            }

        /** The server answered, but not with a status page. */
        public static final int NOT_STATUS_PAGE = -1;
        /** The server could not be reached or stopped answering. */
        public static final int NO_ANSWER = -2;
        /** No status page address can be made from the uri. */
        public static final int BAD_URL = -3;

        private FetchListener fetchListener;
        private String uri;
        private int errorCode;

        public StreamInfoTask(MetadataListener listener)
            {
                super(listener);
            }

        public StreamInfoTask(FetchListener listener)
            {
                super(null);
                fetchListener = listener;
            }

        @Override
        protected DownloadResult doInBackground(String... uris)
            {
                uri = uris[0];
                try
                    {
                        HttpURLConnection connection =
                                (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
                        // A Shoutcast server sends the stream itself, not the page, to a client
                        // that is not a browser.
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        try
                            {
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                                    {
                                        DownloadResult result = parse(read(connection.getInputStream()));
                                        if (result != null)
                                            {
                                                return result;
                                            }
                                    }
                            }
                        finally
                            {
                                connection.disconnect();
                            }
                        return fail(NOT_STATUS_PAGE);
                    }
                catch (MalformedURLException e)
                    {
                        return fail(BAD_URL);
                    }
                catch (IOException e)
                    {
                        return fail(NO_ANSWER);
                    }
            }

        private DownloadResult fail(int code)
            {
                errorCode = code;
                if (code != NO_ANSWER)
                    {
                        badUri = uri;
                    }
                return DownloadResult.empty();
            }

        @Override
        protected void onPostExecute(DownloadResult result)
            {
                if (fetchListener == null)
                    {
                        super.onPostExecute(result);
                        return;
                    }
                if (errorCode != 0)
                    {
                        fetchListener.onError(uri, errorCode);
                    }
                fetchListener.onFetched(result);
            }

        private static String read(InputStream in) throws IOException
            {
                try
                    {
                        ByteArrayOutputStream page = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; )
                            {
                                page.write(buffer, 0, n);
                            }
                        return page.toString("UTF-8");
                    }
                finally
                    {
                        in.close();
                    }
            }

        /** The page's fields, or null when it is not a status page. */
        static DownloadResult parse(String page)
            {
                String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7)
                    {
                        return null;
                    }
                try
                    {
                        return new DownloadResult(Integer.parseInt(fields[0].trim()),
                                Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                                Integer.parseInt(fields[5].trim()), fields[6]);
                    }
                catch (NumberFormatException e)
                    {
                        return null;
                    }
            }
    }
