package com.norneNix.almunchedhamoodalkhder;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of the screens: playing times as m:ss (h:mm:ss from one hour on) and download sizes.
 */
public final class FormatUtils
    {
        private FormatUtils()
            {
            }

        /** A position or duration in milliseconds. */
        public static String formatTime(int millis)
            {
                return formatDuration(millis / 1000);
            }

        /** A duration in seconds. */
        public static String formatDuration(int seconds)
            {
                int hours = seconds / 3600;
                int minutes = (seconds / 60) % 60;
                if (hours > 0)
                    {
                        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
                    }
                return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
            }

        /** format with the downloaded size as its argument. */
        public static String formatProgress(Context context, long bytes, String format)
            {
                return String.format(format, Formatter.formatFileSize(context, bytes));
            }

        /** format with the downloaded and the total size as its arguments. */
        public static String formatProgress(Context context, long bytes, long totalBytes, String format)
            {
                return String.format(format, Formatter.formatFileSize(context, bytes),
                        Formatter.formatFileSize(context, totalBytes));
            }

        /** Bytes in the units of the download progress bars (KiB), so that sizes fit an int. */
        public static int toProgressUnits(long bytes)
            {
                return (int) (bytes / 1024);
            }
    }
