/*
 * Parses a schedule string into a record of kind, day count, weekday and time of day, renders it
 * back with text, and finds the next firing instant. parse lowercases and splits on whitespace,
 * then picks a form by token count; empty, "off" or "none" give OFF, while any other unrecognised
 * or unparsable input gives null. next steps forward a day at a time from now's date, at the
 * stored time in now's zone, until matches accepts the date.
 */
package at.pelnolin.vystormworlds;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Locale;

/**
 * A recurring schedule. Grammar: {@code off}, {@code daily HH:mm},
 * {@code weekly <day> HH:mm}, {@code every <n> days HH:mm}
 * (every n days is counted from the epoch day).
 */
record ResetSchedule(ResetSchedule.Kind kind, int days, DayOfWeek day, LocalTime time)
{
    enum Kind { OFF, DAILY, WEEKLY, EVERY }

    static final ResetSchedule OFF = new ResetSchedule(Kind.OFF, 0, null, null);

    static ResetSchedule parse(String raw)
    {
        if (raw == null) return OFF;
        final String[] p = raw.strip().toLowerCase(Locale.ROOT).split("\\s+");
        try
        {
            if (p.length == 1 && (p[0].isEmpty() || p[0].equals("off") || p[0].equals("none"))) return OFF;
            if (p.length == 2 && p[0].equals("daily"))
                return new ResetSchedule(Kind.DAILY, 1, null, LocalTime.parse(pad(p[1])));
            if (p.length == 3 && p[0].equals("weekly"))
                return new ResetSchedule(Kind.WEEKLY, 7, day(p[1]), LocalTime.parse(pad(p[2])));
            if (p.length == 4 && p[0].equals("every") && p[2].startsWith("day"))
            {
                final int n = Integer.parseInt(p[1]);
                // Counts outside 2 to 90 are rejected like unparsable text.
                if (n < 2 || n > 90) return null;
                return new ResetSchedule(Kind.EVERY, n, null, LocalTime.parse(pad(p[3])));
            }
            return null;
        }
        catch (RuntimeException invalid) { return null; }
    }

    /**
     * Pads a one-digit hour, so "7:30" becomes "07:30", the two-digit form LocalTime.parse needs.
     */
    private static String pad(String time) { return (time.length() == 4 && time.charAt(1) == ':') ? "0" + time : time; }

    private static DayOfWeek day(String text)
    {
        for (final var d : DayOfWeek.values())
            if (d.name().toLowerCase(Locale.ROOT).startsWith(text) && text.length() >= 2) return d;
        throw new IllegalArgumentException("day");
    }

    /** The next matching instant after {@code now}, or null. */
    ZonedDateTime next(ZonedDateTime now)
    {
        if (kind == Kind.OFF) return null;
        ZonedDateTime candidate = now.toLocalDate().atTime(time).atZone(now.getZone());
        for (int i = 0; i < 400; i++)
        {
            // isAfter skips a candidate equal to now, so the result is a later occurrence.
            if (candidate.isAfter(now) && this.matches(candidate.toLocalDate())) return candidate;
            // Rebuilding from the date keeps the same wall-clock time across offset changes,
            // unlike adding 24 hours.
            candidate = candidate.toLocalDate().plusDays(1).atTime(time).atZone(now.getZone());
        }
        return null;
    }

    private boolean matches(LocalDate date)
    {
        return switch (this.kind)
        {
            case OFF -> false;
            case DAILY -> true;
            case WEEKLY -> date.getDayOfWeek() == this.day;
            // Every 3 days: epoch day 19002 gives 19002 mod 3 = 0, so it matches.
            case EVERY -> Math.floorMod(date.toEpochDay(), this.days) == 0;
        };
    }

    String text()
    {
        return switch (this.kind)
        {
            case OFF -> "off";
            case DAILY -> "daily " + this.time;
            // Three-letter abbreviation, which day() accepts on a later parse.
            case WEEKLY -> "weekly " + this.day.name().toLowerCase(Locale.ROOT).substring(0, 3) + " " + this.time;
            case EVERY -> "every " + this.days + " days " + this.time;
        };
    }
}
