package com.ralsator.sourateyasinmichary;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC-822 dates of RSS feeds (e.g. "Tue, 02 Jan 2018 10:30:00 +0000" or "... GMT"),
 * with or without the day name and the seconds.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            // "yy" reads a four-digit year as is and a two-digit one in the current century.
            "EEE, d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm Z",
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm Z",
    };

    private DateParser() {
    }

    /**
     * @param text The date string
     * @return The date, or null when the text is null or not an RFC-822 date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
