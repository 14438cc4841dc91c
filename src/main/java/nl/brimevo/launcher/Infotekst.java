/*
 * Static helpers that turn raw film data into display text: a tidy genre list, a duration in
 * minutes shown as hours and minutes, the cast and director lines, a feature line of year,
 * duration and rating, initials from a name, and a year taken from a date string. Empty or
 * unparseable input gives an empty string or 0, except that an unparseable duration is passed
 * through as is.
 */
package nl.brimevo.launcher;

import android.content.Context;

final class Infotekst {

    private Infotekst() {
    }

    static String genrevorm(String rauw) {
        if (rauw == null) {
            return "";
        }
        // Slashes and semicolons both become commas, so "Drama/ Comedy;;Action" becomes "Drama,
        // Comedy,,Action", then "Drama, Comedy,Action", and finally "Drama, Comedy, Action".
        String schoon = rauw.replace('/', ',').replace(';', ',');
        while (schoon.contains(",,")) {
            schoon = schoon.replace(",,", ",");
        }
        StringBuilder opgebouwd = new StringBuilder();
        for (String deel : schoon.split(",")) {
            String zuiver = deel.trim();
            if (zuiver.isEmpty()) {
                continue;
            }
            if (opgebouwd.length() > 0) {
                opgebouwd.append(", ");
            }
            opgebouwd.append(zuiver);
        }
        return opgebouwd.toString();
    }

    /**
     * Accepts "m:s" or "h:m:s", folds the parts into seconds and rounds to the nearest minute:
     * "1:45:30" gives 6330 seconds, (6330 + 30) / 60 = 106; a single part or four parts give 0.
     */
    static int minutenUit(String duration) {
        if (duration == null) {
            return 0;
        }
        String[] delen = duration.trim().split(":");
        if (delen.length < 2 || delen.length > 3) {
            return 0;
        }
        try {
            int totaal = 0;
            for (String deel : delen) {
                totaal = totaal * 60 + Integer.parseInt(deel.trim());
            }
            return (totaal + 30) / 60;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String duurvorm(Context context, String duration) {
        int minuten = minutenUit(duration);
        // Zero or unparseable durations show the raw text, so "90 min" stays "90 min".
        if (minuten <= 0) {
            return duration == null ? "" : duration;
        }
        // 106 minutes gives 1 hour and 46 minutes and the hour-minute text; 120 gives the
        // hour-only text; 45 gives the minute-only text.
        int uren = minuten / 60;
        int rest = minuten % 60;
        if (uren == 0) {
            return context.getString(R.string.film_duur_min, rest);
        }
        if (rest == 0) {
            return context.getString(R.string.film_duur_uur, uren);
        }
        return context.getString(R.string.film_duur_uur_min, uren, rest);
    }

    /**
     * spelers and regie are checked with isEmpty, so both must be non-null; the director goes on
     * its own line after the cast.
     */
    static String wieErinZit(Context context, Filminfo film) {
        StringBuilder tekst = new StringBuilder();
        if (!film.spelers.isEmpty()) {
            tekst.append(context.getString(R.string.film_spelers, film.spelers));
        }
        if (!film.regie.isEmpty()) {
            if (tekst.length() > 0) {
                tekst.append("\n");
            }
            tekst.append(context.getString(R.string.film_regie, film.regie));
        }
        return tekst.toString();
    }

    static String kenmerken(Context context, int premiere, String duration, String waardering) {
        StringBuilder tekst = new StringBuilder();
        // A year of 0 or less means unknown and is left out.
        if (premiere > 0) {
            voegToe(context, tekst, String.valueOf(premiere));
        }
        voegToe(context, tekst, duurvorm(context, duration));
        if (waardering != null && !waardering.isEmpty()) {
            voegToe(context, tekst, context.getString(R.string.film_waardering, inDeTaal(context, waardering)));
        }
        return tekst.toString();
    }

    /**
     * Empty parts are skipped, so a missing field never leaves a double or leading separator.
     */
    static void voegToe(Context context, StringBuilder tekst, String deel) {
        if (deel == null || deel.isEmpty()) {
            return;
        }
        if (tekst.length() > 0) {
            tekst.append(context.getString(R.string.speler_balk_scheiding));
        }
        tekst.append(deel);
    }

    /**
     * Takes the first letter of up to two words that start with a letter: "jan van dam" gives
     * "JV", "3 Musketiers" gives "M".
     */
    static String initialen(String naam) {
        if (naam == null) {
            return "";
        }
        StringBuilder letters = new StringBuilder();
        for (String woord : naam.trim().split("\\s+")) {
            if (!woord.isEmpty() && Character.isLetter(woord.charAt(0))) {
                letters.append(Character.toUpperCase(woord.charAt(0)));
            }
            if (letters.length() == 2) {
                break;
            }
        }
        return letters.toString();
    }

    /**
     * Reads the first four characters as a year, so "1999-05-01" gives 1999; years outside 1888 to
     * 2100 count as unknown and give 0.
     */
    static int jaarUit(String cutdate) {
        if (cutdate == null || cutdate.length() < 4) {
            return 0;
        }
        try {
            int jaar = Integer.parseInt(cutdate.substring(0, 4));
            return jaar < 1888 || jaar > 2100 ? 0 : jaar;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows the rating with one decimal in the shown language, for example "7.5" as "7,5" where
     * the decimal mark is a comma; text that is not a number is returned unchanged.
     */
    private static String inDeTaal(Context context, String waardering) {
        try {
            return String.format(Taal.getoond(context), "%.1f", Float.parseFloat(waardering));
        } catch (NumberFormatException e) {
            return waardering;
        }
    }
}
