/*
 * Turns a live stream address into a timeshift address by splitting its path into user, password
 * and numeric id, then adding a rounded duration in minutes and a start time formatted in the
 * given time zone. adres does the parsing and checking and returns an empty string on any
 * mismatch; minuten and tijdstip produce the two time fields, and alleenCijfers checks the id. All
 * members are static and no state is kept.
 */
package nl.brimevo.launcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Bouwt uit een live-adres het terugkijkadres in de vorm
 * {@code /timeshift/{gebruiker}/{wachtwoord}/{minuten}/{start}/{id}.ts}.
 *
 * Tijden in Amsterdamse tijd.
 */
final class Terugkijken {
    private Terugkijken() {}

    static final int LANGSTE_MINUTEN = 240;

    static final TimeZone KLOK = TimeZone.getTimeZone("Europe/Amsterdam");

    static final String EXTENSIE = ".ts";

    /**
     * Het terugkijkadres, of "" als het live-adres niet de verwachte vorm
     * heeft of het einde niet na het begin ligt.
     */
    static String adres(String bron, long beginUtc, long eindeUtc, TimeZone klok) {
        if (bron == null || bron.isEmpty() || eindeUtc <= beginUtc) return "";
        int stam = bron.indexOf("://");
        if (stam < 0) return "";
        int pad = bron.indexOf('/', stam + 3);
        // A query string or fragment after the path makes the address unusable here rather than
        // being carried into the result.
        if (pad < 0 || bron.indexOf('?', pad) >= 0 || bron.indexOf('#', pad) >= 0) return "";
        String basis = bron.substring(0, pad);
        // The leading slash makes element 0 empty, hence the counts 5 and 4; limit -1 keeps
        // trailing empty parts, so a path ending in a slash yields an empty id that is rejected
        // below.
        String[] stukken = bron.substring(pad).split("/", -1);
        String gebruiker;
        String wachtwoord;
        String bestand;
        if (stukken.length == 5 && "live".equals(stukken[1])) { // /live/{gebruiker}/{wachtwoord}/{id}
            gebruiker = stukken[2];
            wachtwoord = stukken[3];
            bestand = stukken[4];
        } else if (stukken.length == 4) {                       // /{gebruiker}/{wachtwoord}/{id}
            gebruiker = stukken[1];
            wachtwoord = stukken[2];
            bestand = stukken[3];
        } else {
            return "";
        }
        // Only a .ts or .m3u8 ending is accepted and stripped; a name without a dot is kept whole,
        // and the result always ends in .ts.
        int punt = bestand.lastIndexOf('.');
        if (punt >= 0) {
            String extensie = bestand.substring(punt);
            if (!extensie.equals(EXTENSIE) && !extensie.equals(".m3u8")) return "";
            bestand = bestand.substring(0, punt);
        }
        if (gebruiker.isEmpty() || wachtwoord.isEmpty() || bestand.isEmpty() || !alleenCijfers(bestand)) return "";
        return basis + "/timeshift/" + gebruiker + "/" + wachtwoord
            + "/" + minuten(beginUtc, eindeUtc) + "/" + tijdstip(beginUtc, klok) + "/" + bestand + EXTENSIE;
    }

    /** De duur in minuten, naar boven afgerond, begrensd op 1 tot
     *  {@link #LANGSTE_MINUTEN}. */
    static int minuten(long startUtc, long eindeUtc) {
        // Adding 59 999 ms rounds up: 90 000 ms becomes 149 999, which divides to 2 minutes, while
        // exactly 60 000 stays 1.
        long millis = Math.max(0, eindeUtc - startUtc) + 59_999;
        return (int) Math.max(1, Math.min(LANGSTE_MINUTEN, millis / 60_000));
    }

    static String tijdstip(long utc, TimeZone klok) {
        // A new formatter is built on each call, since SimpleDateFormat instances are not safe to
        // share between threads.
        SimpleDateFormat formaat = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        formaat.setTimeZone(klok);
        return formaat.format(new Date(utc));
    }

    private static boolean alleenCijfers(String tekst) {
        for (int i = 0; i < tekst.length(); i++) {
            char teken = tekst.charAt(i);
            // Only ASCII digits pass; an empty string would return true, but adres rejects empty
            // ids before calling this.
            if (teken < '0' || teken > '9') return false;
        }
        return true;
    }
}
