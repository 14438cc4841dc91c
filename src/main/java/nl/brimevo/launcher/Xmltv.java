package nl.brimevo.launcher;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

/**
 * Leest een programmagids in XMLTV-vorm, streaming in een enkele doorgang; geen
 * volledige XML-parser.
 */
public final class Xmltv {

    /** Waar {@link #lees(Reader, Ontvanger)} elk herkend programma aan afgeeft. */
    public interface Ontvanger {
        void programma(String zenderSleutel, long startTijd, long stopTijd, String titel);
    }

    /**
     * Lengte-grens voor een programmatitel; wat langer is wordt afgekapt.
     */
    private static final int MAX_TEKST = 512;

    private Xmltv() {
    }

    /**
     * Loopt de gids van {@code lezer} door en geeft elk programma met zender en
     * titel aan {@code ontvanger}. Programma's zonder zender of titel worden
     * stilzwijgend overgeslagen.
     *
     * @return het aantal herkende programma's
     */
    public static int lees(Reader lezer, Ontvanger ontvanger) throws IOException {
        // One Tag object is reused for every tag, and its fields are overwritten on each read.
        Tag knoop = new Tag();
        int aantal = 0;

        String zender = null;
        String titel = null;
        long start = 0L;
        long stop = 0L;

        // Programme state lives across tags. Attributes come from the opening tag and the title
        // from the first title inside it; the callback fires only on the closing tag.
        while (volgendeTag(lezer, knoop)) {
            if (knoop.naam.equals("programme")) {
                if (knoop.sluit) {
                    // Programmes without a channel attribute, or with a missing or empty title,
                    // are dropped. Start and stop of 0 (unparseable times) are still passed on.
                    if (zender != null && titel != null && !titel.isEmpty()) {
                        ontvanger.programma(zender, start, stop, titel);
                        aantal++;
                    }
                    zender = null;
                    titel = null;
                    start = 0L;
                    stop = 0L;
                } else {
                    // A new opening tag discards whatever an unclosed previous programme had
                    // collected.
                    zender = knoop.waarde("channel");
                    start = tijd(knoop.waarde("start"));
                    stop = tijd(knoop.waarde("stop"));
                    titel = null;
                }
            } else if (knoop.naam.equals("title") && !knoop.sluit && !knoop.leeg
                    && zender != null && titel == null) {
                // tekstTot consumes the '<' of the closing title tag, so that tag is not read as a
                // tag. Its remainder is passed over as text before the next '<'.
                titel = tekstTot(lezer, MAX_TEKST);
            }
        }
        return aantal;
    }

    /**
     * Zet een XMLTV-tijdstip van de vorm {@code yyyyMMddHHmmss +HHMM} om naar
     * epochtijd in ms (UTC).
     *
     * @return epochtijd in ms, of 0 als het tijdstip onparseerbaar is
     */
    static long tijd(String tekst) {
        if (tekst == null) return 0L;
        String t = tekst.trim();
        // The first 14 characters must all be digits, which is what lets getal skip its own digit
        // check.
        if (t.length() < 14) return 0L;
        for (int i = 0; i < 14; i++) {
            if (!Character.isDigit(t.charAt(i))) return 0L;
        }
        int jaar = getal(t, 0, 4);
        int maand = getal(t, 4, 6);
        int dag = getal(t, 6, 8);
        int uur = getal(t, 8, 10);
        int minuut = getal(t, 10, 12);
        int seconde = getal(t, 12, 14);
        // Only coarse ranges are checked. Day 31 passes for every month and goes to the day count
        // as is; second 60 allows a leap second.
        if (maand < 1 || maand > 12 || dag < 1 || dag > 31 || uur > 23 || minuut > 59
                || seconde > 60) {
            return 0L;
        }
        long dagen = dagenSinds1970(jaar, maand, dag);
        long seconden = dagen * 86400L + uur * 3600L + minuut * 60L + seconde;
        // Subtracting the offset turns local time into UTC: +0100 is 3600 s, so local 12:00
        // becomes 11:00 UTC.
        seconden -= verschuiving(t);
        return seconden * 1000L;
    }

    /**
     * De tijdzoneverschuiving in seconden uit het achtervoegsel ({@code +0100}).
     * Ontbreekt of misvormt het, dan is de verschuiving 0 (UTC).
     */
    private static long verschuiving(String t) {
        // The part after the 14 digits is read, e.g. " +0130" gives 1*3600 + 30*60 = 5400 s. Only
        // the first five characters after trimming count.
        String achtervoegsel = t.substring(14).trim();
        if (achtervoegsel.length() < 5) return 0L;
        char richting = achtervoegsel.charAt(0);
        if (richting != '+' && richting != '-') return 0L;
        for (int i = 1; i < 5; i++) {
            if (!Character.isDigit(achtervoegsel.charAt(i))) return 0L;
        }
        long seconden = getal(achtervoegsel, 1, 3) * 3600L + getal(achtervoegsel, 3, 5) * 60L;
        return richting == '-' ? -seconden : seconden;
    }

    /**
     * Dagen sinds 1970-01-01 voor een kalenderdatum (gregoriaanse kalender).
     */
    static long dagenSinds1970(int jaar, int maand, int dag) {
        // Years are counted from March, so February and its leap day fall at the end of the year.
        // January and February therefore belong to the previous year.
        long j = jaar - (maand <= 2 ? 1 : 0);
        // This is floor division for negative years. 400 Gregorian years are exactly 146097 days.
        long tijdvak = (j >= 0 ? j : j - 399) / 400;
        long jaarInTijdvak = j - tijdvak * 400;
        // Days before the month in a March-based year: March gives 2/5 = 0, April (153+2)/5 = 31,
        // May (306+2)/5 = 61.
        long dagInJaar = (153L * (maand + (maand > 2 ? -3 : 9)) + 2) / 5 + dag - 1;
        long dagenVanTijdvak = jaarInTijdvak * 365 + jaarInTijdvak / 4 - jaarInTijdvak / 100 + dagInJaar;
        return tijdvak * 146097 + dagenVanTijdvak - 719468;
    }

    /** De tekst {@code [van,tot)} als geheel getal. */
    private static int getal(String t, int van, int tot) {
        int waarde = 0;
        for (int i = van; i < tot; i++) {
            waarde = waarde * 10 + (t.charAt(i) - '0');
        }
        return waarde;
    }

    private static final class Tag {
        String naam = "";
        String attributen = "";
        boolean sluit = false;
        boolean leeg = false;

        /** De waarde van attribuut {@code sleutel}, anders {@code null}. */
        String waarde(String sleutel) {
            int positie = 0;
            // Zoek het geheel woord sleutel, zodat 'xstart=' niet op 'start' treft.
            while ((positie = attributen.indexOf(sleutel, positie)) >= 0) {
                boolean gewoneGrens = positie == 0
                        || !isNaamteken(attributen.charAt(positie - 1));
                int i = positie + sleutel.length();
                while (i < attributen.length()
                        && Character.isWhitespace(attributen.charAt(i))) i++;
                if (gewoneGrens && i < attributen.length() && attributen.charAt(i) == '=') {
                    i++;
                    while (i < attributen.length()
                            && Character.isWhitespace(attributen.charAt(i))) i++;
                    if (i < attributen.length()
                            && (attributen.charAt(i) == '"' || attributen.charAt(i) == '\'')) {
                        char aanhaal = attributen.charAt(i);
                        // An unclosed quote yields no value for this match, and the search goes
                        // on.
                        int eind = attributen.indexOf(aanhaal, i + 1);
                        if (eind > 0) {
                            return zonderEntiteiten(attributen.substring(i + 1, eind));
                        }
                    }
                }
                positie++;
            }
            return null;
        }
    }

    private static boolean isNaamteken(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':';
    }

    /**
     * Leest de volgende {@code <...>}-knoop in, inclusief attributen. Slaat de tekst
     * tussen knopen over, net als {@code <?...>} en {@code <!...>}. Houdt
     * aanhalingstekens binnen de knoop bij zodat een {@code >} in een
     * attribuutwaarde de knoop niet afkapt. Geeft {@code false} bij het einde van
     * de stroom.
     */
    private static boolean volgendeTag(Reader lezer, Tag uit) throws IOException {
        int teken;
        do {
            teken = lezer.read();
            if (teken == '<') {
                int eerste = lezer.read();
                if (eerste < 0) return false;
                // <?...> and <!...> are skipped up to their first '>', whatever they contain.
                if (eerste == '?' || eerste == '!') {
                    // Sla <? ... > en <! ... > over tot en met de '>'.
                    int cur;
                    while ((cur = lezer.read()) >= 0) {
                        if (cur == '>') break;
                    }
                    // teken is set to a non-negative value so the outer loop keeps looking for the
                    // next tag.
                    teken = 0;
                    continue;
                }
                uit.sluit = uit.leeg = false;
                StringBuilder naam = new StringBuilder(16);
                if (eerste == '/') uit.sluit = true;
                else naam.append((char) eerste);
                int cur;
                while ((cur = lezer.read()) >= 0) {
                    if (Character.isWhitespace(cur) || cur == '>' || cur == '/') break;
                    // Names longer than 64 characters are truncated, but the rest of the name is
                    // still consumed.
                    if (naam.length() < 64) naam.append((char) cur);
                }
                StringBuilder attr = new StringBuilder(64);
                boolean inAanhaal = false;
                char aanhaal = 0;
                // The character that ended the name (whitespace, '/' or '>') is the first one
                // handled here. A '/' outside quotes marks the tag as self-closing.
                while (cur >= 0 && (cur != '>' || inAanhaal)) {
                    if (inAanhaal) {
                        if (cur == aanhaal) inAanhaal = false;
                    } else {
                        if (cur == '"' || cur == '\'') {
                            inAanhaal = true;
                            aanhaal = (char) cur;
                        } else if (cur == '/') uit.leeg = true;
                    }
                    // Attribute text past 4096 characters is read and dropped.
                    if (attr.length() < 4096) attr.append((char) cur);
                    cur = lezer.read();
                }
                // Locale.ROOT keeps lower-casing independent of the device locale, e.g. the
                // Turkish dotless i.
                uit.naam = naam.toString().toLowerCase(Locale.ROOT);
                uit.attributen = attr.toString();
                // This also returns true when the stream ends inside a tag, carrying whatever was
                // read.
                return true;
            }
        } while (teken >= 0);
        return false;
    }

    /** Leest tekst tot aan de volgende knoop, met de entiteiten omgezet en afgetrimd. */
    private static String tekstTot(Reader lezer, int maximum) throws IOException {
        StringBuilder uit = new StringBuilder(64);
        int teken;
        while ((teken = lezer.read()) >= 0 && teken != '<') {
            // Past maximum characters the text is still read up to the '<' but no longer kept.
            if (uit.length() < maximum) uit.append((char) teken);
        }
        // Entities are decoded before trimming, so an encoded leading or trailing space is trimmed
        // too.
        return zonderEntiteiten(uit.toString()).trim();
    }

    /**
     * Zet XML-entiteiten in gidstekst om: de vijf benoemde en de numerieke.
     *
     * Onbekende of ongeldige entiteiten blijven staan.
     */
    static String zonderEntiteiten(String tekst) {
        // Without an '&' the same string is returned unchanged.
        if (tekst.indexOf('&') < 0) return tekst;
        StringBuilder uit = new StringBuilder(tekst.length());
        for (int i = 0; i < tekst.length(); i++) {
            char c = tekst.charAt(i);
            if (c != '&') {
                uit.append(c);
                continue;
            }
            int puntkomma = tekst.indexOf(';', i + 1);
            // The '&' stays literal when no ';' follows within 10 characters.
            if (puntkomma < 0 || puntkomma - i > 10) {
                uit.append(c);
                continue;
            }
            String entiteit = tekst.substring(i + 1, puntkomma);
            String gewoneVervanging = vervang(entiteit);
            if (gewoneVervanging != null) {
                uit.append(gewoneVervanging);
                // This jumps to the ';', and the loop's i++ resumes just after it.
                i = puntkomma;
            } else {
                uit.append(c);
            }
        }
        return uit.toString();
    }

    private static String vervang(String entiteit) {
        switch (entiteit) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                // Numeriek: &#NNN; of &#xHH;
                if (entiteit.length() > 1 && entiteit.charAt(0) == '#') {
                    try {
                        int codepunt = entiteit.charAt(1) == 'x' || entiteit.charAt(1) == 'X'
                                ? Integer.parseInt(entiteit.substring(2), 16)
                                : Integer.parseInt(entiteit.substring(1));
                        // A code point of 0, or above 0x10FFFF, is left as text.
                        if (codepunt > 0 && codepunt <= 0x10FFFF) {
                            return new String(Character.toChars(codepunt));
                        }
                    } catch (Exception ignored) {
                        return null;
                    }
                }
                return null;
        }
    }
}
