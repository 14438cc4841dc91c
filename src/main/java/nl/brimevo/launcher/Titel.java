package nl.brimevo.launcher;

import java.time.Year;
import java.util.Locale;

/**
 * Leest een bestandsnaam (of feed-titel) en haalt er een nette titel, het jaar
 * en — voor een aflevering — seizoen en nummer uit. Bv.:
 * <pre>
 *   "FBI Special Most Wanted S7 FBI Special Most Wanted – [S07E01].mkv"
 *       → FBI Special Most Wanted · seizoen 7 · aflevering 1
 * </pre>
 *
 * Het eerste technische woord (1080p, WEB-DL, DUBLAJ, X264, …) knipt de titel
 * af; zachte woorden (diensten, talen, pilot, mini, …) vallen aan het eind van
 * de titel weg.
 */
public final class Titel {

    /** Ondergrens voor {@link #laatsteJaar}. */
    static final int JAAR_VAN_DEZE_CODE = 2026;
    /**
     * At least one year past the build year, even when the device clock runs behind. With the
     * clock at 2025 this is 2027; at 2030 it is 2031.
     */
    static final int LAATSTE_JAAR = laatsteJaar(Year.now().getValue());

    /** Woorden die op zichzelf een seizoen of aflevering aanduiden. */
    private static final String[] STRUCTUURWOORDEN = {
            "SEASON","SEIZOEN","SERIES","EPISODE","EPISODES","BOLUM","BOLUMLER",
            "KISIM","DEEL","AFL","AFLEVERING","FINAL","FINALE","SEZON","PART",
            "BLM","FINALI"
    };

    /**
     * Technische woorden, in bakjes op beginletter gesplitst.
     * [0–25] = A–Z, [26] = de rest (cijfers, vreemde letters, enz.).
     */
    private static final String[][] HARD = bakjes(
            "1080P","1080I","720P","480P","2160P","4K","8K","UHD","FHD","HD","SD",
            "BLURAY","BLU-RAY","TBLURAY","WEBRIP","WEB-DL","WEBDL","HDRIP",
            "DVDRIP","BRRIP","BBRIP","DCPRIP","HDTV","REPACK","IMAX","EXTENDED",
            "REMUX","RETAIL","RET","CUSTOM","CUST","EXTERN","EXTERNAL",
            // nederlandse en turkse taal- en ondertitelwoorden (incl. samentrekkingen)
            "MSUB","MSUBS","GSPRK","GESPR","GESPOKEN","GESPROKEN","INGEBAKKEN",
            "DUBLAJ","SANSURSUZ","ALTYAZILI","ALTYAZI",
            "DD5.1","DDP5.1","DD2.0","DD5","E-AC3","E-AC-3","EAC3","AC3","AAC",
            "DTS","TRUEHD","ATMOS","X264","X265","H264","H265","H.264","H.265",
            "HEVC","AVC","HDR","HDR10","SDR","DV","MULTI","10BIT");

    /**
     * Zachte woorden (diensten, talen, pilot, mini, …): vallen aan het eind
     * van de titel weg. Zelfde bakjes op beginletter.
     */
    private static final String[][] ZACHT = bakjes(
            "NETFLIX","NF","AMZN","AMAZON","DSNP","DISNEY","DISNEY+","APPLETV","APPLE","HBOMAX","HBO",
            "VIDEOLAND","TABII","BLUTV","EXXEN","GAIN","SKYSHOWTIME",
            "VIAPLAY","PARAMOUNT+","SUB","SUBS","SUBBED","DUAL","MINI","SERIE",
            "MINISERIE","PILOT","KO","KOREA","JAPAN","THAI","TURK",
            // taalcodes en taalwoorden
            "NL","TR","EN","ENG","DE","FR","ES","PL","AR","ARAB","IT","PT","RU",
            "SE","DK","NO","FI","GR","RO","BG","HU","CZ","SR","HR","TH",
            "JP","CN","IN","KR","ESP","FRE","POL","JAP","SPA");

    /** De uitlezing van {@link #lees}. */
    public final String naam;
    public final int jaar;
    public final int seizoen;
    public final int aflevering;
    /** Er stond een los seizoenwoord (S7) vóór het afleveringsmerk. */
    public final boolean dubbeleVorm;

    private Titel(String naam, int jaar, int seizoen, int aflevering, boolean dubbeleVorm) {
        this.naam = naam;
        this.jaar = jaar;
        this.seizoen = seizoen;
        this.aflevering = aflevering;
        this.dubbeleVorm = dubbeleVorm;
    }

    /**
     * @return de titel ís een aflevering (heeft een seizoen en/of nummer).
     */
    public boolean isAflevering() {
        // A found mark of S00E00 does not make this an episode.
        return seizoen > 0 || aflevering > 0;
    }

    /**
     * De sleutel van deze titel: voor een aflevering de serienaam, anders de
     * naam met het jaar.
     */
    public String sleutel() {
        // Episodes share one key per series name, whatever the year. Other titles get the year,
        // e.g. sleutelVan("Dune", 2021) gives "DUNE (2021)".
        return isAflevering() ? serieSleutel(naam) : sleutelVan(naam, jaar);
    }

    /** De sleutel van een serie: de naam in hoofdletters. */
    public static String serieSleutel(String naam) {
        return naam == null ? "" : naam.toUpperCase(Locale.ROOT);
    }

    /** Leest een serienaam als aflevering S01E01 van die serie. */
    public static Titel alsSerie(String naam) {
        String t = naam == null ? "" : naam.trim();
        // The name appears twice so that lees finds the loose S01 first and cuts the title there.
        // The result is always season 1, episode 1, with dubbeleVorm set. An empty name gives an
        // empty title.
        return lees(t + " S01 " + t + " [S01E01]");
    }

    /**
     * De naam in hoofdletters, met het jaar erachter als dat bekend is.
     */
    public static String sleutelVan(String naam, int jaar) {
        String s = naam == null ? "" : naam.toUpperCase(Locale.ROOT);
        return jaar == 0 ? s : s + " (" + jaar + ")";
    }

    /**
     * Leest een bestandsnaam. Werkt in woorden en herkent de ruis (codecs,
     * resoluties, brontypes) en de afleveringsmerken aan hun patroon.
     */
    public static Titel lees(String naam) {
        if (naam == null || naam.isEmpty()) return new Titel("", 0, 0, 0, false);
        int len = naam.length();

        // Loop woord-voor-woord. Het eerste harde woord bepaalt cut; het
        // eerste afleveringsmerk sluit de titel af.
        int cut = len, s = 0, e = 0;
        int i = 0, seasonAloneStart = -1, seasonAloneNum = 0;
        while (i < len) {
            while (i < len && naam.charAt(i) == ' ') i++;
            if (i >= len) break;
            int ws = i;
            while (i < len && naam.charAt(i) != ' ') i++;
            // Only the first hard word sets cut; later ones before the mark are ignored.
            if (cut == len && hard(naam, ws, i)) cut = ws;
            // een aflevering kan tussen [ ] staan ([S07E01])
            int av = ws < len && naam.charAt(ws) == '[' ? ws + 1 : ws;
            int enc = aflevering(naam, av, i, len);
            if (enc >= 0) {
                // Unsigned shift, matching the packing in pak. A mark such as S00E00 packs to 0,
                // which still counts as found and still ends the title.
                s = enc >>> 16;
                e = enc & 0xffff;
                // From here on, len marks the end of the title part. The checks below and the else
                // branch compare against it, not against the full name length.
                len = ws;         // de titel eindigt vóór het merkteken
                break;
            }
            // Only the first loose season word counts.
            if (seasonAloneStart < 0) {
                int sa = seizoenAlleen(naam, av, i);
                if (sa > 0) { seasonAloneStart = ws; seasonAloneNum = sa; }
            }
        }
        // Een los seizoenwoord vóór het merkteken ("S7 … [S07E01]") knipt de
        // titel daar al af en geeft het seizoen als het merkteken er geen heeft.
        boolean dubbel = e > 0 && seasonAloneStart >= 0 && seasonAloneStart < len;
        if (dubbel) {
            // The season in the mark wins. The loose word only fills it in when the mark had none,
            // e.g. "S7 … EP01" gives season 7, episode 1.
            if (s == 0) s = seasonAloneNum;
        } else {
            // Without a loose season word before a mark, only the first hard word and the mark
            // itself bound the title. If no mark was found, len is still the full length and cut
            // decides alone.
            seasonAloneStart = len;
        }
        return schoon(naam, Math.min(cut, seasonAloneStart), s, e, dubbel);
    }

    /**
     * Zoekt in het woord dat bij positie o begint een afleveringsmerk
     * (S01E02, SEZON 1 BLM 2, BLM3, EP2, AFL03, 3. BÖLÜM …).
     * @return −1, óf een pak van twee 16-bits getallen (hoog = seizoen,
     *         laag = aflevering)
     */
    private static int aflevering(String naam, int o, int woordEind, int grens) {
        if (o >= woordEind) return -1;
        char c = hoofd(naam.charAt(o));
        if (c == 'S') {
            // S01E02 / S01-E02 / S01 E02 / SE1E2
            int p = o + 1;
            // The E of SE is only skipped when a digit follows, so words like SEASON or SEZON fall
            // through to the spelled-out forms below.
            if (p < woordEind && hoofd(naam.charAt(p)) == 'E' && cijfer(naam, p + 1)) p++;
            int sz = getal(naam, p, woordEind);
            if (sz >= 0) {
                int n = naGetal(naam, p, woordEind);
                // One space or dash may separate season and episode. The limit here is grens, not
                // woordEind, so n can move into the next word; that is how "S01 E02" is read.
                if (n < grens && (naam.charAt(n) == ' ' || naam.charAt(n) == '-')) n++;
                int w = einde(naam, n, grens);
                // After a season number a bare E counts, so "S01E02" works. An E with no digit
                // after it still fails in getal below.
                int mark = merkteken(naam, n, w, true);
                if (mark >= 0) {
                    int nummer = getal(naam, mark, w);
                    // ná het nummer mag geen letter of cijfer volgen
                    if (nummer >= 0 && grens(naam, naGetal(naam, mark, w), grens))
                        return pak(sz, nummer);
                }
            }
            // uitgeschreven: "SEZON 1 BLM 22" / "SEASON 1 EPISODE 2"
            if (begintMet(naam, o, woordEind, "SEZON"))
                return tweeluik(naam, o + 5, grens, "BLM", false);
            if (begintMet(naam, o, woordEind, "SEASON"))
                return tweeluik(naam, o + 6, grens, "EPISODE", false);
            return -1;
        }
        // Must run before the general E/A/B branch. BLM first tries the reversed pair with SEZON,
        // then with SE, and only then a plain number.
        if (c == 'B' && begintMet(naam, o, woordEind, "BLM")) {
            // omgekeerd: "BLM 2 SEZON 1" / "BLM 2 SE 1", anders BLM1 / BLM 3
            int naBlm = o + 3;
            int paar = tweeluik(naam, naBlm, grens, "SEZON", true);
            // BegintMet checks only a prefix, so "SE" would also match SEZON; that is why SEZON is
            // tried first.
            if (paar < 0) paar = tweeluik(naam, naBlm, grens, "SE", true);
            if (paar >= 0) return paar;
            return losNummer(naam, o, woordEind, grens);
        }
        // A B that gets here did not start with BLM, so in merkteken only BL followed by a digit
        // can still match.
        if (c == 'E' || c == 'A' || c == 'B') {
            // EP2 / EP 2 / AFL03 / BL2
            return losNummer(naam, o, woordEind, grens);
        }
        if (c >= '0' && c <= '9') {
            // Gevolgd door BÖLÜM/BOLUM (zelfs met punt of spatie): "3. Bölüm"
            int nummer = getal(naam, o, woordEind);
            if (nummer < 0) return -1;
            int p = naGetal(naam, o, woordEind);
            if (p < grens && naam.charAt(p) == '.') p++;
            while (p < grens && naam.charAt(p) == ' ') p++;
            // BegintMet treats Ö as O and Ü as U, so "Bölüm" matches. This form never carries a
            // season, hence 0 in the high half.
            return begintMet(naam, p, einde(naam, p, grens), "BOLUM") ? pak(0, nummer) : -1;
        }
        return -1;
    }

    /**
     * Het einde van een afleveringsmerk (E, EP, AFL, BLM, BL) bij o.
     * @param losseE ook een kale E zonder cijfer erachter telt
     * @return de positie ná het merk, of −1
     */
    private static int merkteken(String naam, int o, int woordEind, boolean losseE) {
        if (o >= woordEind) return -1;
        char c = hoofd(naam.charAt(o));
        if (c == 'E') {
            // EP vóór een cijfer, of een kale E
            int p = o + 1;
            if (p < woordEind && hoofd(naam.charAt(p)) == 'P' && cijfer(naam, p + 1))
                return p + 1;
            return losseE ? p : -1;
        }
        if (c == 'A') {
            int p = o + 3;
            if (woordTot(naam, o, p, woordEind, "AFL")) return p;
        }
        if (c == 'B') {
            // BLM, of BL vóór een cijfer
            int p = o + 1;
            if (p < woordEind && hoofd(naam.charAt(p)) == 'L') {
                // BLM needs no digit after it, since the number may follow a space. BL only counts
                // directly before a digit.
                if (p + 1 < woordEind && hoofd(naam.charAt(p + 1)) == 'M')
                    return o + 3;
                return cijfer(naam, p + 1) ? p + 1 : -1;
            }
        }
        return -1;
    }

    /** Een los aflevermerk met nummer: EP03, AFL5, BLM2 … */
    private static int losNummer(String naam, int o, int woordEind, int grens) {
        int mark = merkteken(naam, o, woordEind, false);
        if (mark < 0) return -1;
        // het nummer mag ook na één spatie volgen: "AFL 01"
        if (mark == woordEind && mark < grens && naam.charAt(mark) == ' ') mark++;
        int w = einde(naam, mark, grens);
        int nummer = getal(naam, mark, w);
        return nummer >= 0 && grens(naam, naGetal(naam, mark, w), grens) ? pak(0, nummer) : -1;
    }

    /**
     * Leest "{getal} {WOORD} {getal}" vanaf p.
     * @param omgekeerd het eerste getal is de aflevering en het tweede het
     *                  seizoen (BLM 2 SEZON 1 → hoog=1, laag=2)
     */
    private static int tweeluik(String naam, int p, int grens, String tussenwoord, boolean omgekeerd) {
        while (p < grens && naam.charAt(p) == ' ') p++;
        int e1 = getal(naam, p, einde(naam, p, grens));
        if (e1 < 0) return -1;
        p = naGetal(naam, p, grens);
        while (p < grens && naam.charAt(p) == ' ') p++;
        int o = einde(naam, p, grens);
        if (!begintMet(naam, p, o, tussenwoord)) return -1;
        int po = p + tussenwoord.length();
        // Same rule as in losNummer: one space is allowed after the keyword only when the keyword
        // fills its word.
        if (po == o && po < grens && naam.charAt(po) == ' ') po++;
        int w = einde(naam, po, grens);
        int e2 = getal(naam, po, w);
        return e2 >= 0 && grens(naam, naGetal(naam, po, w), grens)
                ? (omgekeerd ? pak(e2, e1) : pak(e1, e2)) : -1;
    }

    /** Een los seizoenwoord: S7, SE1. */
    private static int seizoenAlleen(String naam, int o, int woordEind) {
        if (o < woordEind && hoofd(naam.charAt(o)) == 'S') {
            int p = o + 1;
            if (p < woordEind && hoofd(naam.charAt(p)) == 'E' && cijfer(naam, o + 2)) p++;
            int nSz = getal(naam, p, woordEind);
            // The number must end the word and be above zero, so "S0" and "S7x" are not loose
            // season words.
            if (nSz > 0 && naGetal(naam, p, woordEind) == woordEind) return nSz;
        }
        return 0;
    }

    /** Pakt twee getallen in één int: hoog (seizoen) in de bovenste 16 bits. */
    private static int pak(int hoog, int laag) {
        // Getal reads at most four digits, so both halves stay at or below 9999 and the packed
        // value is never negative. That keeps −1 free to mean "no mark". Example: pak(7, 1) =
        // 7·65536 + 1 = 458753.
        int h = Math.min(Math.max(hoog, 0), 0xffff), l = Math.min(Math.max(laag, 0), 0xffff);
        return (h << 16) | l;
    }

    /**
     * Haalt de prefix en de aanduidingen vooraan (seizoen, jaartal, …) van een
     * naam af, en daarna de leestekens vooraan.
     *
     * @param bron de naam, prefix incluis
     * @param prefix de prefix die eraf moet, of null
     */
    public static String merk(String bron, String prefix) {
        String t = bron == null ? "" : bron.trim();
        String p = prefix == null ? "" : prefix;
        if (!p.isEmpty() && t.regionMatches(true, 0, p, 0, p.length()))
            t = t.substring(p.length()).trim();
        t = zonderAanduiding(t);
        // Removes separators that zonderAanduiding stops at, e.g. "S02 | Naam" becomes "| Naam"
        // and then "Naam".
        while (!t.isEmpty() && " -.:|,".indexOf(t.charAt(0)) >= 0)
            t = t.substring(1);
        return t;
    }

    /**
     * Slaat de aanduidende woorden vooraan over ("SEZON 1", "S02", "2025", …)
     * en geeft de rest.
     */
    public static String zonderAanduiding(String naam) {
        int begin = 0;
        while (begin < naam.length()) {
            while (begin < naam.length() && scheiding(naam.charAt(begin))) begin++;
            int eind = begin;
            while (eind < naam.length() && !scheiding(naam.charAt(eind))) eind++;
            if (eind == begin) break;
            if (!aanduidend(naam, begin, eind)) break;
            begin = eind;
        }
        return naam.substring(begin).trim();
    }

    /**
     * Is het woord een aanduiding: een seizoen- of afleveringswoord, een
     * jaartal, of een code van letters en cijfers om en om (S02, E5, S1E2,
     * 1X02)?
     */
    private static boolean aanduidend(String naam, int begin, int eind) {
        String woord = kaalHaakjes(naam.substring(begin, eind).toUpperCase(Locale.ROOT));
        if (woord.isEmpty()) return false;
        if (woord.equals("SEZON") || woord.equals("BLM") || woord.equals("BOLUM") || woord.equals("BÖLÜM")
                || woord.equals("EPISODE") || woord.equals("AFL") || woord.equals("SEASON")) return true;
        if (jaartal(woord)) return true;
        // letters en cijfers om en om
        int p = 0;
        while (p < woord.length()) {
            int woordEind = p;
            while (woordEind < woord.length() && woord.charAt(woordEind) >= 'A' && woord.charAt(woordEind) <= 'Z') woordEind++;
            String code = woord.substring(p, woordEind);
            // Only the letter runs S, E, SE, EP and X are allowed; an empty run means the word
            // starts with a digit. A bare number of any length therefore also counts as an
            // aanduiding, not only a year.
            if (!code.isEmpty() && !code.equals("S") && !code.equals("E") && !code.equals("SE") && !code.equals("EP") && !code.equals("X")) return false;
            p = woordEind;
            while (p < woord.length() && woord.charAt(p) >= '0' && woord.charAt(p) <= '9') p++;
            if (p == woordEind) return false; // een letterwoord zónder nummer is geen code
        }
        return true;
    }

    private static String kaalHaakjes(String woord) {
        int begin = 0;
        int eind = woord.length();
        while (begin < eind && "([{".indexOf(woord.charAt(begin)) >= 0) begin++;
        while (eind > begin && ")]}".indexOf(woord.charAt(eind - 1)) >= 0) eind--;
        return woord.substring(begin, eind);
    }

    /** Een jaartal van vier cijfers tussen 1900 en 2100. */
    private static boolean jaartal(String woord) {
        if (woord.length() != 4) return false;
        for (int i = 0; i < 4; i++)
            if (woord.charAt(i) < '0' || woord.charAt(i) > '9') return false;
        int jaar = Integer.parseInt(woord);
        // A fixed range, unlike jaarUit, which stops at LAATSTE_JAAR.
        return jaar >= 1900 && jaar <= 2100;
    }

    private static boolean scheiding(char c) {
        return c == ' ' || c == '.' || c == '-' || c == '_' || c == ':';
    }

    /**
     * Maakt de titel uit alles vóór cut. Het laatste jaartal valt eruit, en
     * een gelijk jaartal direct ervóór ook ("2026 2026").
     */
    private static Titel schoon(String naam, int cut, int s, int e, boolean dubbel) {
        int jaar = 0, jaarBegin = -1, jaarEinde = -1, anker = -1, ankerEinde = -1;
        int wi = 0;
        while (wi < cut) {
            while (wi < cut && naam.charAt(wi) == ' ') wi++;
            if (wi >= cut) break;
            int e2 = wi;
            while (e2 < cut && naam.charAt(e2) != ' ') e2++;
            int j = jaarUit(naam, wi, e2);
            if (j > 0) {
                anker = jaarBegin;          // het vorige jaarwoord
                ankerEinde = jaarEinde;
                jaarBegin = wi;
                jaarEinde = e2;
                jaar = j;
            }
            wi = e2;
        }
        // The earlier year word is dropped too only when it holds the same year and ends exactly
        // one character before the last one, as in "2026 2026". With no year word or only one,
        // this check always clears anker.
        if (ankerEinde != jaarBegin - 1 || jaarUit(naam, anker, ankerEinde) != jaar) anker = -1;
        // Liefst zonder zachte staart; blijft er dan niets over, dan met.
        String t = bouw(naam, cut, jaarBegin, anker, false, dubbel);
        String gereinigd = bouw(naam, cut, jaarBegin, anker, true, dubbel);
        if (!gereinigd.isEmpty()) t = gereinigd;
        // Happens when the title before cut holds only year words, e.g. "2012". The year is then
        // kept as the name and jaar is reset to 0.
        if (t.isEmpty()) {                         // alles was jaartal: houd het als naam
            t = bouw(naam, cut, -1, -1, false, dubbel);
            if (jaarBegin >= 0) jaar = 0;
        }
        return new Titel(t, jaar, s, e, dubbel);
    }

    /**
     * Bouwt de titel uit de woorden vóór cut, zonder de jaarwoorden.
     *
     * @param reinigStaart laat aan het eind zachte woorden, jaarwoorden en
     *                     losse leestekens weg tot het eerste echte woord
     * @param dubbel       een woord tussen blokhaken telt dan als echt woord
     */
    private static String bouw(String naam, int cut, int jaarBegin, int anker, boolean reinigStaart, boolean dubbel) {
        if (reinigStaart) {
            while (true) {
                int einde = cut;
                while (einde > 0 && naam.charAt(einde - 1) == ' ') einde--;
                int ws = einde;
                while (ws > 0 && naam.charAt(ws - 1) != ' ') ws--;
                // No words are left before cut. The cleaned title stays empty, and schoon falls
                // back to the uncleaned one.
                if (ws >= einde) break;
                // The tail walk stops at the first word that is not a year word and that is either
                // a bracketed word in the double form, or not soft and holding a letter or digit.
                // Each dropped word moves cut back to its start.
                if (ws != jaarBegin && ws != anker
                        && (dubbel && blokhaakWoord(naam, ws, einde)
                        || !in(ZACHT, naam, ws, einde) && heeftLetterOfCijfer(naam, ws, einde))) {
                    cut = einde;
                    break;
                }
                cut = ws;
            }
        }
        StringBuilder sb = new StringBuilder(cut);
        int i = 0;
        while (i < cut) {
            while (i < cut && naam.charAt(i) == ' ') i++;
            if (i >= cut) break;
            int e = i;
            while (e < cut && naam.charAt(e) != ' ') e++;
            if (i != jaarBegin && i != anker) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(naam, i, e);
            }
            i = e;
        }
        int len = sb.length();
        while (len > 0 && " -.:|,".indexOf(sb.charAt(len - 1)) >= 0) len--;
        sb.setLength(len);
        int lead = 0;
        while (lead < sb.length() && sb.charAt(lead) == ' ') lead++;
        if (lead > 0) return sb.substring(lead);
        return sb.toString();
    }

    /** Een getal (1–4 cijfers) bij o, niet gevolgd door een cijfer. -1 = geen. */
    private static int getal(String naam, int o, int woordEind) {
        if (o >= woordEind || !cijfer(naam, o)) return -1;
        int n = 0, d = 0;
        while (o < woordEind && cijfer(naam, o) && d < 4) { n = n * 10 + (naam.charAt(o) - '0'); o++; d++; }
        // Five or more digits are not a season or episode, so this returns −1 instead of a
        // shortened value. "0" and "00" return 0, which callers accept as a number.
        if (o < woordEind && cijfer(naam, o)) return -1;   // te lang voor een seizoen/aflevering
        return n;
    }

    /** De positie ná de cijfers die bij o beginnen. */
    private static int naGetal(String naam, int o, int woordEind) {
        while (o < woordEind && cijfer(naam, o)) o++;
        return o;
    }

    private static boolean cijfer(String naam, int o) {
        return o < naam.length() && naam.charAt(o) >= '0' && naam.charAt(o) <= '9';
    }

    /** Het einde van het woord dat bij o begint. */
    private static int einde(String naam, int o, int woordEind) {
        while (o < woordEind && naam.charAt(o) != ' ') o++;
        return o;
    }

    /** Is het einde bereikt, of staat er op positie grens geen letter of cijfer? */
    private static boolean grens(String naam, int grens, int woordEind) {
        return grens >= woordEind || !Character.isLetterOrDigit(naam.charAt(grens));
    }

    /**
     * Is het woord o..woordEind precies gezocht (hoofdletterongevoelig)?
     */
    private static boolean woord(String naam, int o, int woordEind, String gezocht) {
        return woordEind - o == gezocht.length() && begintMet(naam, o, woordEind, gezocht);
    }

    /** {@link #woord}, maar alleen als e niet voorbij grens valt. */
    private static boolean woordTot(String naam, int o, int e, int grens, String gezocht) {
        return e <= grens && woord(naam, o, e, gezocht);
    }

    /** Begint het woord bij o met gezocht — hoofdletterongevoelig, Ö/Ô als O en Ü/Û als U? */
    private static boolean begintMet(String naam, int o, int woordEind, String gezocht) {
        if (woordEind - o < gezocht.length()) return false;
        for (int j = 0; j < gezocht.length(); j++) {
            char c = hoofd(naam.charAt(o + j));
            char f = gezocht.charAt(j);
            if (c != f
                    && !(f == 'O' && (c == 'Ö' || c == 'Ô'))
                    && !(f == 'U' && (c == 'Ü' || c == 'Û'))) return false;
        }
        return true;
    }

    /**
     * Is de hele tekst ruis: een afleveringsmerk, een los seizoen- of
     * afleveringswoord, of een hard of zacht woord?
     */
    static boolean kentRuis(String naam) {
        if (naam == null || naam.isEmpty()) return false;
        // The whole text is treated as one word, with grens at its end.
        return aflevering(naam, 0, naam.length(), naam.length()) >= 0
                || structuur(naam)
                || hard(naam, 0, naam.length())
                || in(ZACHT, naam, 0, naam.length());
    }

    /**
     * Een losse code (S01, E5, EP12, P2) of een van de
     * {@link #STRUCTUURWOORDEN}.
     */
    private static boolean structuur(String naam) {
        // een losse code: één of twee letters uit S, E, P en dan alleen cijfers
        int p = 0;
        while (p < naam.length() && p < 2 && "SEP".indexOf(hoofd(naam.charAt(p))) >= 0) p++;
        // Needs one or two letters from S, E, P followed by at least one digit, e.g. "P2" or
        // "SE12". Character.isDigit also accepts non-ASCII digits.
        if (p > 0 && p < naam.length()) {
            boolean alleen = true;
            while (p < naam.length()) { if (!Character.isDigit(naam.charAt(p++))) { alleen = false; break; } }
            if (alleen) return true;
        }
        for (String w : STRUCTUURWOORDEN) if (w.equalsIgnoreCase(naam)) return true;
        return false;
    }

    /** Een hard woord, of een woord met een hard deel tussen punten ("x264.mkv"). */
    private static boolean hard(String naam, int begin, int grens) {
        // Lees splits on spaces only, so a dotted word like "Film.x264.mkv" is one word. A hard
        // part anywhere in it puts cut at the start of the whole word.
        if (in(HARD, naam, begin, grens)) return true;
        int w = begin;
        for (int j = begin; j <= grens; j++)
            if (j == grens || naam.charAt(j) == '.') {
                if (j > w && in(HARD, naam, w, j)) return true;
                w = j + 1;
            }
        return false;
    }

    /**
     * Zit het woord bij begin..grens (zonder haakjes en aanhalingstekens
     * eromheen) in deze bundel? Alleen het bakje van de beginletter wordt
     * doorzocht.
     */
    private static boolean in(String[][] bundels, String naam, int begin, int grens) {
        while (begin < grens && "([\"'".indexOf(naam.charAt(begin)) >= 0) begin++;
        while (grens > begin && ")]\"',.".indexOf(naam.charAt(grens - 1)) >= 0) grens--;
        if (begin >= grens) return false;
        char a = hoofd(naam.charAt(begin));
        // Only the bucket of the first letter after stripping brackets and quotes is searched.
        // Entries in HARD and ZACHT must therefore be upper case: a lower-case entry would land in
        // bucket 26 and never be compared with a word that starts with a letter.
        String[] bakje = a >= 'A' && a <= 'Z' ? bundels[a - 'A'] : bundels[26];
        for (int i = 0; i < bakje.length; i++)
            if (woord(naam, begin, grens, bakje[i])) return true;
        return false;
    }

    /**
     * Een woord tussen blokhaken: "[REPACK]", "[EXTENDED]".
     */
    private static boolean blokhaakWoord(String naam, int begin, int grens) {
        return grens - begin > 2 && naam.charAt(begin) == '[' && naam.charAt(grens - 1) == ']';
    }

    /**
     * Bevat het woord bij begin..grens een letter of cijfer?
     */
    private static boolean heeftLetterOfCijfer(String naam, int begin, int grens) {
        for (int i = begin; i < grens; i++)
            if (Character.isLetterOrDigit(naam.charAt(i))) return true;
        return false;
    }

    /** Het laatste jaar dat nog als releasejaar telt. */
    static int laatsteJaar(int nu) { return Math.max(nu, JAAR_VAN_DEZE_CODE) + 1; }

    /** Het jaartal in een woord als "2025" of "(2025)", of 0. */
    private static int jaarUit(String naam, int o, int woordEind) {
        while (o < woordEind && "([".indexOf(naam.charAt(o)) >= 0) o++;
        while (woordEind > o && ")],".indexOf(naam.charAt(woordEind - 1)) >= 0) woordEind--;
        if (woordEind - o != 4) return 0;
        int n = 0;
        while (o < woordEind) {
            if (!cijfer(naam, o)) return 0;
            n = n * 10 + (naam.charAt(o++) - '0');
        }
        // voorbij LAATSTE_JAAR is het een getal in de titel, geen releasejaar
        return n >= 1900 && n <= LAATSTE_JAAR ? n : 0;
    }

    private static char hoofd(char c) {
        // ASCII direct, andere letters (Ö, Ü, …) via Character.toUpperCase
        return c >= 'a' && c <= 'z' ? (char) (c - 32) : Character.toUpperCase(c);
    }

    /**
     * Verdeelt een woordrijtje in bakjes op beginletter, voor {@link #in}.
     */
    private static String[][] bakjes(String... woorden) {
        int[] tel = new int[27];
        for (String w : woorden) tel[bakje(w)]++;
        String[][] bundels = new String[27][];
        // The counts are reset here so the last loop can reuse them as the fill position for each
        // bucket.
        for (int a = 0; a < 27; a++) { bundels[a] = new String[tel[a]]; tel[a] = 0; }
        for (String w : woorden) { int a = bakje(w); bundels[a][tel[a]++] = w; }
        return bundels;
    }

    private static int bakje(String w) {
        char c = w.charAt(0);
        return c >= 'A' && c <= 'Z' ? c - 'A' : 26;
    }
}
