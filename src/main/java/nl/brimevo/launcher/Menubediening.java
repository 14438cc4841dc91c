/*
 * Answers questions about the settings menu's key handling from one fixed table, where each row
 * gives a menu layer, a row kind, the effect of every key on it, and a reason. soortVan turns an
 * Instelregel's numeric kind into a table kind string. gevolg looks up the effect of one key for a
 * given layer and kind. hintVoor uses that lookup on OK to pick the hint string for the row under
 * the cursor. tabel hands out copies, so callers can walk the rows without touching the shared
 * list.
 */
package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tabel van wat elke toets doet in elke laag van het instellingenmenu, per
 * soort regel, met de reden erbij.
 */
final class Menubediening {

    /** Gevolgen van een toets. */
    static final String NIETS = "niets";
    /**
     * Effects are compared by string content, for example in hintVoor against NIETS. Each constant
     * needs its own distinct text, or two effects would become indistinguishable.
     */
    static final String NAAR_STANDEN = "naar de standen";
    static final String OPENT_LIJST = "opent de standenlijst";
    static final String VINKT = "zet het vinkje om en blijft staan";
    static final String KIEST = "kiest en keert terug";
    static final String NAAR_CATEGORIEEN = "naar de categorieen";
    static final String SLUIT = "het menu sluit";
    static final String STAP_VOORUIT = "een stand vooruit";
    static final String DOET = "voert de regel uit";
    static final String CURSOR_VULT = "cursor, vult de rechterkolom";
    static final String NAAR_INSTELLINGEN = "naar de instellingen";
    static final String CURSOR = "cursor";

    /** Lagen van het menu. */
    static final String CATEGORIEEN = "categorieen";
    static final String INSTELLINGEN = "instellingen";
    static final String OPTIES = "opties";

    /** Soorten regels. */
    static final String KOP = "kop";
    static final String KEUZE_BEVESTIGD = "keuze-bevestigd";
    static final String KEUZE_WISSELEND = "keuze-wisselend";
    static final String VINKJES = "vinkjes";
    static final String VINKJE = "vinkje";
    static final String ACTIE = "actie";
    static final String STAND = "stand";

    /** Een regel om te lezen. */
    static final String INFO = "info";
    /** Een leesregel met een actie erachter. */
    static final String INFO_ACTIE = "info-actie";

    /** De cursor kan er niet op komen. */
    static final String ONBEREIKBAAR = "niet aan te wijzen";

    /**
     * Only static members, so no instance is ever made.
     */
    private Menubediening() {}

    /** Een rij van de tabel: wat elke toets doet op een soort regel in een laag, en waarom. */
    static final class Cel {
        /**
         * The fields are stored as given, with no checks. The CATEGORIEEN row uses an empty soort
         * because rows in that layer have no kind.
         */
        final String laag;
        final String soort;
        final String omhoogOmlaag;
        final String links;
        final String rechts;
        final String ok;
        final String terug;
        final String waarom;

        Cel(String laag, String soort, String omhoogOmlaag, String links,
                String rechts, String ok, String terug, String waarom) {
            this.laag = laag;
            this.soort = soort;
            this.omhoogOmlaag = omhoogOmlaag;
            this.links = links;
            this.rechts = rechts;
            this.ok = ok;
            this.terug = terug;
            this.waarom = waarom;
        }
    }

    /**
     * gevolg returns the first row whose layer and kind both match. Each (laag, soort) pair must
     * therefore appear only once, or a later duplicate is never reached. Arrays.asList gives a
     * fixed-size list whose elements can still be replaced, which is why tabel returns a fresh
     * ArrayList.
     */
    private static final List<Cel> TABEL = Arrays.asList(
        new Cel(CATEGORIEEN, "", CURSOR_VULT, NIETS,
            NAAR_STANDEN, NAAR_STANDEN, SLUIT,
            "Rechts doet hier hetzelfde als OK - de enige plek in dit menu waar rechts iets doet, "
            + "en hij wijst de goede kant op. Links doet niets: dat is de rand van het menu, en "
            + "Terug is de weg eruit. In de twee kolommen rechts hiervan gaat links sinds "
            + "14-11-2026 een kolom terug; hier is er geen kolom meer."),
        new Cel(INSTELLINGEN, KOP, ONBEREIKBAAR, NAAR_CATEGORIEEN,
            NIETS, NIETS, NAAR_CATEGORIEEN,
            "Kopjes ZIJN de categorieen geworden toen dit menu twee kolommen kreeg, dus ze staan "
            + "hier niet meer tussen de regels. De rij blijft staan zodat de as ziet dat het geen "
            + "vergeten soort is."),
        new Cel(INSTELLINGEN, KEUZE_BEVESTIGD, CURSOR, NAAR_CATEGORIEEN,
            NIETS, OPENT_LIJST, NAAR_CATEGORIEEN,
            "De gewone vorm sinds 16-09-2026: elke instelling vraagt eerst OK, en geen pijl "
            + "wisselt een stand - dat is juist waar de derde laag voor bestaat. Links gaat "
            + "sinds 14-11-2026 een kolom terug, net als Terug (BESLOTEN door de eigenaar); "
            + "rechts doet niets, want OK is de weg naar binnen."),
        new Cel(INSTELLINGEN, KEUZE_WISSELEND, CURSOR, NAAR_CATEGORIEEN,
            NIETS, STAP_VOORUIT, NAAR_CATEGORIEEN,
            "KOMT IN DIT MENU NIET MEER VOOR sinds 23-09-2026. Hij stond hier van 19-09 tot "
            + "23-09 op een regel - dubbele zenders samenvoegen - en niemand zag het, want de "
            + "hint erboven noemde alleen OK. De actierij draagt deze vorm wel (tot 05-10-2026 "
            + "het keuzemenu), op OK en met een eigen ontwerp; zie Actierij."),
        new Cel(INSTELLINGEN, VINKJES, CURSOR, NAAR_CATEGORIEEN,
            NIETS, OPENT_LIJST, NAAR_CATEGORIEEN,
            "Als een keuze, maar de lijst erachter zet vinkjes om in plaats van er een te kiezen."),
        new Cel(INSTELLINGEN, ACTIE, CURSOR, NAAR_CATEGORIEEN,
            NIETS, DOET, NAAR_CATEGORIEEN,
            "OK voert hem uit; er is geen stand om te wisselen. Dat OK hier aankomt is een "
            + "reparatie van 11-09-2026: een ListView met de cursor slikt DPAD_CENTER zelf op, "
            + "en daardoor deed de enige actieregel van dit menu vanaf dag een niets."),
        new Cel(INSTELLINGEN, INFO, CURSOR, NAAR_CATEGORIEEN,
            NIETS, NIETS, NAAR_CATEGORIEEN,
            "OK doet NIETS, en dat is bedoeld: dit is er om te lezen. Daarom draagt deze regel "
            + "een eigen hint - zie hintVoor. De cursor mag er wel op, en dat is de correctie "
            + "van 11-09-2026: zonder dat was het blok Over deze TV op het toestel niet te "
            + "bereiken."),
        new Cel(INSTELLINGEN, INFO_ACTIE, CURSOR, NAAR_CATEGORIEEN,
            NIETS, DOET, NAAR_CATEGORIEEN,
            "Een leesregel met iets erachter, sinds 22-09-2026. De regel eronder staat in "
            + "Instelregel.infoActie: een inforegel ZONDER actie blijft een regel die niets "
            + "doet, en dit is geen uitnodiging om er overal een knop van te maken."),
        new Cel(OPTIES, STAND, CURSOR, NAAR_INSTELLINGEN,
            NIETS, KIEST, NAAR_INSTELLINGEN,
            "Geen pijl kiest hier een stand: deze laag bestaat juist omdat je er met links en "
            + "rechts per ongeluk overheen schoof. Links gaat sinds 14-11-2026 terug zonder "
            + "te wijzigen, net als Terug. Dezelfde stand nog eens kiezen doet niets behalve "
            + "terugkeren."),
        new Cel(OPTIES, VINKJE, CURSOR, NAAR_INSTELLINGEN,
            NIETS, VINKT, NAAR_INSTELLINGEN,
            "En hier BLIJF je staan, want drie landen aanvinken zou anders drie keer de lijst "
            + "opnieuw openen zijn."));

    /** Een nieuwe lijst, zodat de tabel zelf niet te wijzigen is. */
    static List<Cel> tabel() { return new ArrayList<>(TABEL); }

    /** Welke soort een regel in de tabel heeft; leeg als die onbekend is. */
    static String soortVan(Instelregel regel) {
        // An empty kind matches only the CATEGORIEEN row. In INSTELLINGEN or OPTIES it matches
        // nothing, so gevolg then returns "".
        if (regel == null) return "";
        // Kinds 0 to 4 are mapped here, and any other number gives "". Kind 1 splits on bevestigen
        // and kind 3 splits on whether doen is set. For example, kind 3 with doen null gives INFO.
        switch (regel.soort) {
            case 0: return KOP;
            case 1:
                return regel.bevestigen ? KEUZE_BEVESTIGD : KEUZE_WISSELEND;
            case 2: return ACTIE;
            case 3:
                // Met iets erachter is het een actie, zonder alleen om te lezen.
                return regel.doen != null ? INFO_ACTIE : INFO;
            // The numeric kind 4 is also what hintVoor tests in the OPTIES layer.
            case 4: return VINKJES;
            default: return "";
        }
    }

    /** Wat {@code knop} doet op deze soort in deze laag; elke andere knop is omhoog of omlaag. */
    static String gevolg(String laag, String soort, String knop) {
        // This is a linear scan over the ten rows, with no index.
        for (Cel cel : TABEL) {
            if (cel.laag.equals(laag) && cel.soort.equals(soort)) {
                if ("ok".equals(knop)) return cel.ok;
                if ("links".equals(knop)) return cel.links;
                if ("rechts".equals(knop)) return cel.rechts;
                if ("terug".equals(knop)) return cel.terug;
                // Any key name other than ok, links, rechts or terug falls through to
                // omhoogOmlaag. This includes a misspelled name.
                return cel.omhoogOmlaag;
            }
        }
        // No row for this layer and kind, for example INSTELLINGEN with an empty kind.
        return "";
    }

    /** De hint voor de laag en de regel onder de cursor. */
    static int hintVoor(String laag, Instelregel actieve) {
        // In OPTIES the hint depends only on whether the active row has numeric kind 4. The table
        // is not consulted, and a null active row gets the options hint.
        if (OPTIES.equals(laag)) {
            return actieve != null && actieve.soort == 4
                    ? R.string.instel_hint_vinkjes
                    : R.string.instel_hint_opties;
        }
        // Een regel waar OK niets doet is er om te lezen.
        if (INSTELLINGEN.equals(laag)
                && NIETS.equals(gevolg(laag, soortVan(actieve), "ok"))) {
            return R.string.instel_hint_lezen;
        }
        // This is the fallback for every other case, including the CATEGORIEEN layer and any layer
        // name not in the table.
        return R.string.instel_hint_standen;
    }
}
