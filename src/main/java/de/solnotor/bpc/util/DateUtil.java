/*
 * Static helpers for dates and times. Two of them shift or copy java.sql.Timestamp values and keep
 * the sub-millisecond nanos. The third parses English phrases such as "3 days ago" into a Date
 * counted back from the current time in the system time zone.
 */
package de.solnotor.bpc.util;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateUtil {

    /**
     * The pattern must match the whole string. Group 1 is the count and group 2 the singular unit;
     * the plural s and the surrounding whitespace are optional. Matching runs on lower-cased
     * input, so "3 Days Ago" also matches.
     */
    private static final Pattern RELATIVE_VALUE = Pattern.compile("\\s*(\\d+)\\s+(second|minute|hour|day|week|month|year)s?\\s+ago\\s*");

    private DateUtil() {
    }

    /**
     * The timestamp moved by the number of days, nanos kept.
     */
    public static Timestamp addDaysToTimestamp(int days, Timestamp timestamp) {
        // A negative count moves the timestamp back. Duration.ofDays counts exact 24-hour days,
        // not calendar days.
        return Timestamp.from(timestamp.toInstant().plus(Duration.ofDays(days)));
    }

    public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
        // The millisecond constructor drops everything finer than a millisecond, so the nanos are
        // copied again from the source.
        Timestamp clone = new Timestamp(timestamp.getTime());
        clone.setNanos(timestamp.getNanos());
        return clone;
    }

    /**
     * The date a relative value such as "12 hours ago" or "3 days ago" stands for, counted from now.
     *
     * @throws IllegalArgumentException when the value is no relative value
     */
    public static Date getDateForRelativeValue(String relativeValue) {
        Matcher matcher = relativeValue == null ? null : RELATIVE_VALUE.matcher(relativeValue.toLowerCase(Locale.ROOT));
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("'" + relativeValue + "' is no relative date such as '12 hours ago'");
        }
        long amount = Long.parseLong(matcher.group(1));
        // The singular unit plus S names a ChronoUnit constant, for example "hour" becomes HOURS.
        // A count too large for a long makes parseLong throw NumberFormatException.
        ChronoUnit unit = ChronoUnit.valueOf(matcher.group(2).toUpperCase(Locale.ROOT) + "S");
        // Months and years have no fixed length, so they are counted on the calendar.
        return Date.from(Instant.now().atZone(ZoneId.systemDefault()).minus(amount, unit).toInstant());
    }
}
