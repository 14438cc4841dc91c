package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Leest M3U-afspeellijsten ({@code #EXTM3U}, {@code #EXTINF:…} gevolgd door
 * een stream-URL) in tot een lijst zenders en de URL van de programmagids.
 */
public final class M3u {

    private M3u() {}

    /** Resultaat van het inlezen: de zenders en de gids-URL. */
    public static class Lijst {
        public final List<Zender> zenders = new ArrayList<>();
        public String gids = "";
    }

    /** Bak voor URL's die in geen van de {@link #BAKKEN} vallen. */
    static final String KAAL = "(kaal)";

    static final String[] BAKKEN = { "live", "movie", "series" };

    /** Leest een volledige afspeellijst van een bron. */
    public static Lijst lees(String bronId, String invoer) {
        Lijst lijst = new Lijst();
        if (invoer == null || invoer.isEmpty()) return lijst;
        Lezer lezer = new Lezer(bronId);
        // Lines split on LF with an optional CR, so both line-ending styles work.
        for (String regel : invoer.split("\r?\n")) {
            Zender z = lezer.regel(regel);
            if (z != null) lijst.zenders.add(z);
        }
        lijst.gids = lezer.gids();
        return lijst;
    }

    /** Leest een afspeellijst regel voor regel. */
    public static class Lezer {
        private final String bronId;
        private String gids = "";
        private String naam = "", id = "", logo = "", groep = "";
        private boolean klaar = false;

        public Lezer(String bronId) {
            this.bronId = bronId;
        }

        /** De gids-URL uit de {@code #EXTM3U}-kop, of leeg. */
        public String gids() {
            return gids;
        }

        /**
         * Verwerkt één regel.
         *
         * @param regel een regel uit de afspeellijst
         * @return de zender als deze regel een stream-URL na een {@code #EXTINF}
         *         is, anders null
         */
        public Zender regel(String regel) {
            String lijn = regel == null ? "" : regel.trim();
            if (lijn.isEmpty()) return null;

            if (lijn.startsWith("#EXTM3U")) {
                // A later #EXTM3U line overwrites the guide URL, and url-tvg takes precedence over
                // x-tvg-url.
                gids = attribuut(lijn, "url-tvg");
                if (gids.isEmpty()) gids = attribuut(lijn, "x-tvg-url");
                return null;
            }
            if (lijn.startsWith("#EXTINF")) {
                id    = attribuut(lijn, "tvg-id");
                logo  = attribuut(lijn, "tvg-logo");
                groep = attribuut(lijn, "group-title");
                naam  = naamUit(lijn);
                if (naam.isEmpty()) naam = attribuut(lijn, "tvg-name");
                klaar = true;
                return null;
            }
            if (lijn.startsWith("#EXTGRP:")) {
                // #EXTGRP must come after the #EXTINF it belongs to, because every #EXTINF
                // overwrites groep.
                groep = lijn.substring("#EXTGRP:".length()).trim();
                return null;
            }
            if (lijn.startsWith("#")) return null;
            // A URL line becomes a zender only directly after an #EXTINF; any other URL line is
            // ignored.
            if (!klaar) return null;

            Zender zender = null;
            // When Zender.scheidingsregel accepts the name, the URL is used up without producing a
            // zender.
            if (!Zender.scheidingsregel(naam)) {
                zender = new Zender(bronId, id.isEmpty() ? Zender.idUitNaam(naam) : id, naam,
                        groep, logo, lijn, soortUit(lijn));
            }
            naam = id = logo = "";
            klaar = false;
            return zender;
        }
    }

    // --- Hulpfuncties -------------------------------------------------------------------------

    /** De waarde van {@code naam="…"} in een regel, hoofdletterongevoelig; leeg als die ontbreekt. */
    static String attribuut(String regel, String naam) {
        String opening = naam + "=\"";
        // This matches the first occurrence anywhere in the line, including inside the name after
        // the comma. A value without a closing quote gives an empty result.
        int start = zoekOngeachtHoofdletters(regel, opening);
        if (start < 0) return "";
        start += opening.length();
        int einde = regel.indexOf('"', start);
        return einde < 0 ? "" : regel.substring(start, einde);
    }

    /** Eerste positie van {@code zoek} in {@code tekst} zonder op hoofdletters te letten, of -1. */
    private static int zoekOngeachtHoofdletters(String tekst, String zoek) {
        int vanaf = 0;
        int grens = tekst.length() - zoek.length();
        if (grens < vanaf || zoek.isEmpty()) return -1;
        for (int i = vanaf; i <= grens; i++) {
            if (tekst.regionMatches(true, i, zoek, 0, zoek.length())) return i;
        }
        return -1;
    }

    /**
     * De bak van een stream-URL: het eerste padsegment of een {@code /bak/}
     * ergens in de URL, anders {@link #KAAL}.
     */
    static String bakUit(String streamUrl) {
        if (streamUrl == null || streamUrl.isEmpty()) return KAAL;
        String klein = streamUrl.toLowerCase(Locale.ROOT);
        String segment = eersteSegment(streamUrl).toLowerCase(Locale.ROOT);
        // The bakken are checked in order, each against both rules, so a URL containing "/live/"
        // anywhere is live even when its first segment is "movie".
        for (String bak : BAKKEN) {
            if (bak.equals(segment) || klein.contains("/" + bak + "/")) return bak;
        }
        return KAAL;
    }

    /** Het eerste padsegment van een URL ({@code host/SEGMENT/…}), of leeg. */
    static String eersteSegment(String streamUrl) {
        if (streamUrl == null || streamUrl.isEmpty()) return "";
        int domein = streamUrl.indexOf("//");
        int start;
        if (domein < 0) {
            start = -1;                               // zonder schema wordt vooraan begonnen
        } else {
            start = streamUrl.indexOf('/', domein + 2);
            if (start < 0) return "";
        }
        int einde = streamUrl.indexOf('/', start + 1);
        return einde < 0 ? "" : streamUrl.substring(start + 1, einde);
    }

    /**
     * De soort van een stream-URL:
     *
     * <ul>
     *   <li>{@code live}  - in de bak {@code live}, of het laatste padsegment heeft geen extensie,</li>
     *   <li>{@code serie} - anders, als de URL {@code /series/} bevat,</li>
     *   <li>{@code film}  - in alle andere gevallen.</li>
     * </ul>
     */
    static String soortUit(String streamUrl) {
        String s = streamUrl.toLowerCase(Locale.ROOT);
        if ("live".equals(bakUit(streamUrl))) return "live";

        int start = s.lastIndexOf('/');
        String blad = start < 0 ? s : s.substring(start + 1);
        // ".../u/p/123" has no extension and is live; ".../series/u/p/5.mkv" is serie.
        if (blad.lastIndexOf('.') < 0) return "live";         // geen bestandsextensie
        return s.contains("/series/") ? "serie" : "film";
    }

    /** De naam na de eerste komma buiten aanhalingstekens in een {@code #EXTINF}-regel, of leeg. */
    static String naamUit(String extinf) {
        int binnenAanhaling = 0;
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            // Quotes toggle a flag so commas inside attribute values are skipped: group-title="A,
            // B",Naam yields "Naam".
            if (c == '"') binnenAanhaling ^= 1;
            else if (c == ',' && binnenAanhaling == 0) return extinf.substring(i + 1).trim();
        }
        return "";
    }
}
