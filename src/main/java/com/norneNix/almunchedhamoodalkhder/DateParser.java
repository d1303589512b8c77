package com.norneNix.almunchedhamoodalkhder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates of podcast feeds (pubDate), e.g. "Tue, 02 Jan 2024 08:30:00 GMT" or
 * "2 Jan 2024 08:30 +0100".
 */
public final class DateParser {
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm zzz",
    };

    private DateParser() {
    }

    /** Returns null when the text is null or in none of the RFC 822 forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
