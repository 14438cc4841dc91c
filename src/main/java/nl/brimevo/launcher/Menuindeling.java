/*
 * Keeps the layout of the settings screen as one ordered table of Plek rows. Each row names its
 * category key, its row key, a written condition for when it shows, whether it repeats per source,
 * and the reason for its place. The String constants are the keys that the table and its callers
 * share, and TABEL is built from them once, when the class loads. The static methods only read
 * TABEL: tabel hands out a copy, categorieen derives the category order from first appearance,
 * kopVan maps a category to its heading resource, and vasteRegels counts the unconditional rows of
 * a category.
 */
package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Wat er onder Instellingen staat, en waarom.
 *
 * DEZE TABEL BIJWERKEN doe je bij elke toevoeging onder Instellingen.
 */
final class Menuindeling {
    /**
     * The class holds only constants and static lookups, so the private constructor keeps any
     * instance from being made.
     */
    private Menuindeling() {}

    // ── Afspeellijst ────────────────────────────────────────────────────────
    static final String AFSPEELLIJSTEN = "afspeellijsten";
    /**
     * These are the row keys of the playlist category. Each one is the regel of exactly one Plek
     * in TABEL, and the position of that Plek, not the order of these declarations, decides where
     * the row stands.
     */
    static final String IN_GEBRUIK    = "in-gebruik";
    /**
     * LANDEN and GROEPEN_VERBERGEN are the only conditional rows of the playlist category, so
     * neither counts towards vasteRegels(AFSPEELLIJSTEN).
     */
    static final String LANDEN        = "landen";
    static final String GROEPEN_VERBERGEN = "groepen-verbergen";
    /**
     * ONTDUBBELEN has an empty condition and perBron false, so it counts as one of the fixed rows
     * of its category.
     */
    static final String ONTDUBBELEN       = "ontdubbelen";
    /**
     * Both counts are unconditional in TABEL, so each adds one to vasteRegels for the playlist
     * category.
     */
    static final String AANTAL_ZENDERS = "aantal-zenders";
    static final String AANTAL_GIDS    = "aantal-gids";
    /**
     * With IN_GEBRUIK, ONTDUBBELEN and the two counts, these two bring vasteRegels(AFSPEELLIJSTEN)
     * to 6 out of eight rows.
     */
    static final String VERVERS_OM     = "ververs-om";
    /**
     * VERVERS_NU is the last row of its category in TABEL, so it is listed after the rows that
     * only hold settings.
     */
    static final String VERVERS_NU     = "ververs-nu";

    // ── Starten ─────────────────────────────────────────────────────────────
    static final String STARTEN        = "starten";   // kopje: eerst start-met, daarna menuvorm, dan de rest
    /**
     * All three start rows in TABEL have an empty condition and perBron false, so
     * vasteRegels(STARTEN) returns 3.
     */
    static final String START_MET      = "start-met";
    static final String MENUVORM       = "menuvorm";
    static final String START_BIJ_BOOT = "start-bij-boot";

    // ── Afspelen ────────────────────────────────────────────────────────────
    static final String AFSPELEN       = "afspelen";
    /**
     * Of the eight playback rows in TABEL, only ACHTERSTAND and UITWIJKEN carry a condition, so
     * vasteRegels(AFSPELEN) returns 6.
     */
    static final String SLAAPTIMER     = "slaaptimer";
    /**
     * Its row shows only under the condition "alleen losse segmenten", so it never counts as
     * fixed.
     */
    static final String ACHTERSTAND    = "achterstand";
    static final String OPGEVEN_NA     = "opgeven-na";
    /**
     * GELUID_GELIJK is unconditional. Its row sits between OPGEVEN_NA and the two subtitle rows in
     * TABEL.
     */
    static final String GELUID_GELIJK  = "geluid-gelijk";
    /** De grootte van de ondertitel. Onder Afspelen, naast het geluid. */
    static final String ONDERTITEL_GROOTTE = "ondertitel-grootte";
    /** Kleur en vlak van de ondertitel, direct onder de grootte. */
    static final String ONDERTITEL_STIJL = "ondertitel-stijl";
    /** Onder Afspelen: het verandert wat er speelt, niet wat er onder Afspeellijst staat. */
    static final String UITWIJKEN     = "uitwijken";
    /** Onder Afspelen: het verandert wat er NA een aflevering komt, en niet wat er in de lijst staat. */
    static final String VOLGENDE_VANZELF = "volgende_vanzelf";

    // ── Informatiebalk ──────────────────────────────────────────────────────
    static final String INFORMATIEBALK = "informatiebalk";
    /**
     * Both information bar rows are unconditional, so vasteRegels(INFORMATIEBALK) returns 2.
     */
    static final String BALK_DUUR      = "balk-duur";
    static final String BALK_TECHNIEK  = "balk-techniek";

    // ── Beeld ───────────────────────────────────────────────────────────────
    static final String BEELD          = "beeld";
    /**
     * The first six picture rows in TABEL are unconditional, while TUNNELING and BEELDTEMPO each
     * carry a condition, so vasteRegels(BEELD) returns 6.
     */
    static final String TAAL           = "taal";
    static final String SCHAAL         = "schaal";
    static final String GEBAREN        = "gebaren";
    static final String ACCENT         = "accentkleur";
    static final String BEELDVERHOUDING = "beeldverhouding";
    static final String ZAPBEELD       = "zapbeeld";
    /**
     * TUNNELING and BEELDTEMPO sit last in the picture category in TABEL. Both depend on what the
     * device reports, so neither counts as fixed.
     */
    static final String TUNNELING      = "tunneling";
    /** De schermverversing. Staat er alleen als het scherm meer dan een verversing kent. */
    static final String BEELDTEMPO     = "beeldtempo";

    // ── Ouderlijk toezicht ──────────────────────────────────────────────────
    static final String OUDERLIJK      = "ouderlijk-toezicht";
    /**
     * Only ACHTTIEN_PLUS is unconditional here. GROEPEN_PINCODE and PINCODE both carry a
     * condition, so vasteRegels(OUDERLIJK) returns 1.
     */
    static final String ACHTTIEN_PLUS  = "achttien-plus";
    static final String GROEPEN_PINCODE = "groepen-pincode";
    /**
     * PINCODE shows only when a pin is asked for somewhere, whether for the adult setting or for
     * groups put behind the code.
     */
    static final String PINCODE        = "pincode";

    // ── Over deze TV ────────────────────────────────────────────────────────
    static final String OVER           = "over";
    /**
     * In the Over category only VERSIE, KOPPELCODE and PRIVACY are unconditional, so
     * vasteRegels(OVER) returns 3 out of nine rows.
     */
    static final String VERSIE         = "versie";
    static final String WAT_NIEUW      = "wat-nieuw";
    /**
     * BIJWERKEN and the AUTO_BIJWERKEN row below it are both conditional in TABEL.
     */
    static final String BIJWERKEN      = "bijwerken";
    /** Automatisch bijwerken: aan/uit onder Over, direct onder Bijwerken. */
    static final String AUTO_BIJWERKEN = "auto-bijwerken";
    /**
     * LICENTIE and LICENTIE_VIA are both conditional, and in TABEL the second directly follows the
     * first.
     */
    static final String LICENTIE      = "licentie";
    /** Wie de licentie levert, als tekst. Direct ONDER de licentie. */
    static final String LICENTIE_VIA  = "licentie-via";
    /**
     * KOPPELCODE has an empty condition and is therefore one of the three fixed rows of Over.
     */
    static final String KOPPELCODE = "koppelcode";
    /** Of er ooit een log gedeeld is. */
    static final String LOG_GEDEELD   = "log-gedeeld";
    /** De verwijzing naar de privacyverklaring. */
    static final String PRIVACY       = "privacy";

    /** Een kopie van de volledige tabel. */
    static List<Plek> tabel() {
        // Every call returns a fresh ArrayList, so a caller may add, remove or reorder rows
        // without touching TABEL. An Arrays.asList list would reject add and remove anyway. The
        // Plek objects themselves are shared, but all their fields are final.
        return new ArrayList<>(TABEL);
    }

    /** De categorieen op volgorde van opkomst. */
    static List<String> categorieen() {
        // A LinkedHashSet drops repeated categories and keeps the order of first insertion. The
        // result therefore follows TABEL: afspeellijsten, starten, afspelen, informatiebalk,
        // beeld, ouderlijk-toezicht, over.
        Set<String> s = new LinkedHashSet<>();
        // A category is listed once, at its first row, even if its rows were split into groups
        // further apart in TABEL.
        for (Plek p : TABEL) s.add(p.categorie);
        // A new list is built on each call, so the caller owns it.
        return new ArrayList<>(s);
    }

    /** De kop boven een categorie. */
    static int kopVan(String categorie) {
        // The constant is compared against the argument, so a null category gives false at every
        // branch instead of throwing.
        if (AFSPEELLIJSTEN.equals(categorie)) return R.string.instel_kop_afspeellijst;
        if (BEELD.equals(categorie))         return R.string.instel_kop_beeld;
        if (AFSPELEN.equals(categorie))      return R.string.instel_kop_afspelen;
        if (INFORMATIEBALK.equals(categorie)) return R.string.instel_kop_balk;
        if (OUDERLIJK.equals(categorie))     return R.string.instel_kop_ouderlijk;
        if (STARTEN.equals(categorie))       return R.string.instel_kop_start;
        // The fallback: OVER itself, a null category and any unmatched string all get
        // instel_kop_over. A new category added to TABEL without its own branch above would
        // therefore show under that heading.
        return R.string.instel_kop_over;
    }

    /** Hoeveel regels er in een categorie altijd staan: zonder voorwaarde en niet per bron. */
    static int vasteRegels(String categorie) {
        // The method scans the whole of TABEL on every call and counts the rows of the given
        // category for which vast() holds. For example, AFSPELEN has eight rows, and removing
        // ACHTERSTAND and UITWIJKEN leaves 6. An unknown or null category gives 0.
        int n = 0;
        // Every categorie in TABEL is one of the constants, so equals is never called on null
        // here. A null argument simply never matches.
        for (Plek p : TABEL) if (p.categorie.equals(categorie) && p.vast()) n++;
        return n;
    }

    /**
     * Eén plek: een regel, en waar hij staat.
     *
     * @param voorwaarde '' = staat er altijd. Anders wanneer hij er is.
     * @param perBron    de regel staat er per bron.
     */
    static final class Plek {
        /**
         * categorie and regel hold the key constants. voorwaarde is a description of when the row
         * shows and is never evaluated in this class. Only its emptiness matters, through vast().
         */
        final String categorie, regel, voorwaarde;
        /**
         * No entry in TABEL sets perBron to true, so for the current rows vast() depends on
         * voorwaarde alone.
         */
        final boolean perBron;
        /** Waarom hij zit waar hij zit. */
        final String waarom;
        /**
         * The constructor stores its arguments without checks. voorwaarde must not be null,
         * because vast() calls isEmpty on it. categorie must not be null either, because
         * vasteRegels calls equals on it.
         */
        Plek(String categorie, String regel, String voorwaarde, boolean perBron, String waarom) {
            this.categorie = categorie; this.regel = regel;
            this.voorwaarde = voorwaarde; this.perBron = perBron; this.waarom = waarom;
        }
        /**
         * A row counts as fixed only when both hold: it has no condition and it does not repeat
         * per source. A per-source row with an empty condition is still not fixed.
         */
        boolean vast() { return voorwaarde.isEmpty() && !perBron; }
    }

    /**
     * TABEL is built once during class initialisation. Its entry order is the only source of both
     * the order of categories and the order of rows within each category, so a new row goes where
     * it should appear. waarom is kept for people reading the table and is not read by any method
     * here.
     */
    private static final List<Plek> TABEL = Arrays.asList(
        // ── Afspeellijst ────────────────────────────────────────────────────
        new Plek(AFSPEELLIJSTEN, IN_GEBRUIK,
                "", false, "Sinds 17-11-2026: de lijst die speelt als waarde - de naam, Alle of Demo, en Geen zonder lijst - en OK opent het scherm Afspeellijsten. BOVENAAN, want de lijst bepaalt waar alles eronder over gaat. VAST, want hij staat er ook zonder lijst. Van 14-10-2026 tot die dag sprong de categorie zelf naar het scherm en stond hier een korte stand van drie leesregels; daarvoor Welke afspeellijst, de naam en de looptijd per bron, Demo en Afspeellijsten beheren - die staan nu in dat scherm."),
        new Plek(AFSPEELLIJSTEN, LANDEN,
                "er is een land herkend", false,
                "Een kijker hoort geen regel te zien waar nul zenders achter zitten, dus de standen komen uit ZIJN lijst en niet uit de tabel van 66 landen."),
        new Plek(AFSPEELLIJSTEN, GROEPEN_VERBERGEN,
                "er is een categorie", false,
                "PAL ONDER Landen, want het is dezelfde handeling op een fijnere as: land is grof, categorie is fijn, en een categorie heet vaak 'NL | KIDS'. Onder DIT kopje en niet onder Ouderlijk toezicht, want dit is opruimen en geen beschermen - wie alleen zijn lijst korter wil, hoort niet onder een kopje te moeten dat iets anders heet dan wat hij er doet. De voorwaarde is dezelfde als bij Landen: geen categorieen, geen regel."),
        new Plek(AFSPEELLIJSTEN, ONTDUBBELEN,
                "", false,
                "Met landen het paar dat de lijst KORTER maakt en verder niets aan het beeld doet."),
        new Plek(AFSPEELLIJSTEN, AANTAL_ZENDERS,
                "", false,
                "HIER en niet onder Over deze TV, sinds 23-09-2026. Dit getal is de UITKOMST van de drie regels erboven; drie categorieen verderop kon je niet zien wat een vinkje opleverde."),
        new Plek(AFSPEELLIJSTEN, AANTAL_GIDS,
                "", false,
                "Om dezelfde reden als het aantal zenders, en er pal onder omdat de twee tellingen dezelfde vorm dragen."),
        new Plek(AFSPEELLIJSTEN, VERVERS_OM,
                "", false,
                "Een getal voor ALLES wat uit die ene doorloop komt: de zenders, de films, de series en de gids."),
        new Plek(AFSPEELLIJSTEN, VERVERS_NU,
                "", false,
                "Onderaan, want het is de enige ACTIE in deze categorie en de rest zijn standen."),

        // ── Starten ─────────────────────────────────────────────────────────
        new Plek(STARTEN, START_MET,
                "", false,
                "Beeld of het menu. Hier stond bij: 'dit zet je een keer en daarna nooit meer, en daarom staat deze categorie niet meer vooraan'. Dat klopt niet meer sinds de herschikking van 24-09-2026 - deze categorie staat nu op plek TWEE. Wat er wel blijft staan is de regel zelf en waar hij over gaat."),
        new Plek(STARTEN, MENUVORM,
                "", false,
                "Lijst of tegels, sinds 08-10-2026 (het woord Menuweergave). Direct onder Beginscherm: de twee horen samen - beginnen met het menu, als tegels, is wat de eigenaar vroeg."),
        new Plek(STARTEN, START_BIJ_BOOT,
                "", false,
                "Na een HERSTART en niet 'als de TV aangaat': een TV die je aanzet komt uit stand-by en start niet op. Dat verschil is gemeten. Alleen op een TV, sinds 30-10-2026 (Opstarten.opEenTv): op een telefoon deed hij niets en opende hij wel de systeemvraag voor over andere apps tekenen."),

        // ── Afspelen ────────────────────────────────────────────────────────
        new Plek(AFSPELEN, SLAAPTIMER,
                "", false,
                "Na een gekozen tijd stopt het beeld, sinds 18-10-2026 (een idee uit mtivi, gekozen door de eigenaar). Bovenaan onder Afspelen: het is de enige regel hier die een kijker op een avond zelf zet, en hij geldt alleen voor deze keer - geen voorkeur, niets in het dashboard. Zie Slaaptimer."),
        new Plek(AFSPELEN, ACHTERSTAND,
                "alleen losse segmenten", false,
                "Een kale stroom heeft geen live-venster, dus daar richt deze stand niets uit. Een knop die zichtbaar is maar niets doet kost een avond meten aan niets; dat is hier op 16-09-2026 gebeurd. Sinds 05-10-2026 is Automatisch de kale stroom, dus alleen bij een eigen keuze voor losse segmenten."),
        new Plek(AFSPELEN, OPGEVEN_NA,
                "", false,
                "Hoe lang hij op een zender wacht voor hij het opgeeft. Stond tot 23-09-2026 onder Zenders, en verandert niets aan de lijst."),
        new Plek(AFSPELEN, GELUID_GELIJK,
                "", false,
                "Het geluid van elke zender even luid. Onder Afspelen: het verandert wat de stroom laat horen, niet wat er in de lijst staat. Sinds 30-09-2026, standaard aan; zie Geluidgelijk."),
        new Plek(AFSPELEN, ONDERTITEL_GROOTTE,
                "", false,
                "Hoe groot de ondertitel staat, sinds 24-10-2026. Onder Afspelen en naast het geluid: het verandert hoe de stroom te volgen is, niet wat er in de lijst staat. Daarmee heeft Afspelen zes vaste regels, de grens. Zie Ondertitelstijl."),
        new Plek(AFSPELEN, ONDERTITEL_STIJL,
                "", false,
                "Kleur en vlak van de ondertitel, sinds 24-10-2026: vier vaste stijlen en geen kleurenkiezer. Direct onder de grootte, want ze horen bij elkaar. Zie Ondertitelstijl."),
        new Plek(AFSPELEN, UITWIJKEN,
                "samenvoegen staat aan", false,
                "Een andere kwaliteit voorstellen als het beeld steeds wegvalt. Onder Afspelen, naast automatisch volume: het verandert wat er speelt, niet wat er in de lijst staat. Alleen met samenvoegen aan, want zonder zijn er geen uitvoeringen. Sinds 30-09-2026, standaard aan; zie Uitwijken."),
        new Plek(AFSPELEN, VOLGENDE_VANZELF,
                "", false,
                "De volgende aflevering na vijftien seconden, sinds 07-10-2026. Onder Afspelen: het verandert wat er na een aflevering speelt, niet wat er in de lijst staat. Standaard aan; zie VolgendeAflevering."),

        // ── Informatiebalk ──────────────────────────────────────────────────
        new Plek(INFORMATIEBALK, BALK_DUUR,
                "", false,
                "De tweede reden waarom dit scherm geopend wordt: de balk gaat te snel weg."),
        new Plek(INFORMATIEBALK, BALK_TECHNIEK,
                "", false,
                "Wat er in de balk komt te staan."),

        // ── Beeld ───────────────────────────────────────────────────────────
        new Plek(BEELD, TAAL,
                "", false,
                "In welke taal alles op het scherm staat. Onder Beeld en niet onder Over, want de herschikking van 24-09-2026 groepeert op content, kijken, WEERGAVE, beveiliging en systeem - en een taal is weergave. OTT Navigator, onze eigen maatstaf, zet hem onder Visual Style: dezelfde plek."),
        new Plek(BEELD, SCHAAL,
                "", false,
                "Bovenaan van wat er over de MAAT gaat; dit is waarvoor dit scherm het vaakst geopend wordt: alles is te groot."),
        new Plek(BEELD, GEBAREN,
                "", false,
                "Wat een vinger op dit scherm doet. Onder Beeld en direct na de SCHAAL, want het zijn de twee regels die over de BEDIENING van het scherm gaan en niet over wat erop staat. Een eigen categorie zou het waard zijn, maar dan zou er een kopje staan met EEN regel eronder - en op een TV is deze regel er niet, want daar bestaan de gebaren niet."),
        new Plek(BEELD, ACCENT,
                "", false,
                "De kleur van de cursorrand, sinds 08-10-2026. Onder Beeld en na de SCHAAL en de gebaren: het is WEERGAVE, net als de taal. Beeld komt daarmee op zes vaste regels, de grens van de as `categorie-boven-zes-vaste-regels`."),
        new Plek(BEELD, BEELDVERHOUDING,
                "", false,
                "Wat er met 4:3 gebeurt."),
        new Plek(BEELD, ZAPBEELD,
                "", false,
                "Wat er staat tussen het kiezen van een zender en het eerste beeld. Onder Beeld en niet onder Afspelen: het verandert niets aan de stroom, alleen aan wat de kijker in die seconde ziet."),
        new Plek(BEELD, TUNNELING,
                "dit toestel kan het", false,
                "Alleen als er een decoder voor is; aan MediaCodecList gevraagd en niet aangenomen. Een stand die zwart beeld geeft zonder foutmelding hoort niet op het scherm."),
        new Plek(BEELD, BEELDTEMPO,
                "het scherm kent meer dan een verversing", false,
                "De Hz-wissel, sinds 06-10-2026. Onder tunneling: allebei gaan ze over hoe het beeld op het scherm komt, en allebei staan ze er alleen als het toestel het kan - gevraagd en niet aangenomen. Zie Schermstand."),

        // ── Ouderlijk toezicht ──────────────────────────────────────────────
        new Plek(OUDERLIJK, ACHTTIEN_PLUS,
                "", false,
                "Kort tot '18+', want de waarde ernaast maakt de zin af: '18+ - Onderaan', '18+ - Met pincode', '18+ - Verbergen'. Dat is wat DESIGN.md van een label vraagt: hij kondigt zijn waarde aan in ELKE stand."),
        new Plek(OUDERLIJK, GROEPEN_PINCODE,
                "er is een categorie", false,
                "Onder de 18+-regel en niet erboven: die is de automaat die het meeste werk doet zonder dat er iets gekozen hoeft te worden, en deze is wat je daarna zelf aanwijst. Dezelfde rij als 'Categorieen verbergen' onder Afspeellijst, en dat is met opzet twee regels en geen lijst met drie standen per categorie: op 164 categorieen is dat het verschil tussen een druk en drie."),
        new Plek(OUDERLIJK, PINCODE,
                "een pincode wordt ergens gevraagd", false,
                "Met een VOORWAARDE sinds 23-09-2026: bij 'onderaan' en 'verbergen' stond hier een regel die niets deed, en dat is er een die je leert overslaan. De plek klopte; de voorwaarde ontbrak.\n" +
                "Die voorwaarde was tot 24-09-2026 'de stand is met pincode', en dat was te nauw zodra de kijker zelf categorieen achter de code kan zetten: dan wordt er wel een code gevraagd en was hij niet te wijzigen. Hij staat dan op 0000 en dat staat op geen scherm."),

        // ── Over deze TV ────────────────────────────────────────────────────
        new Plek(OVER, VERSIE,
                "", false,
                "Bovenaan, want wie het versienummer leest vraagt zich af of het het nieuwste is - en OK zoekt dat op."),
        new Plek(OVER, WAT_NIEUW,
                "het dashboard heeft het verteld", false,
                "Wie niets weet, zwijgt. Dezelfde regel als bij de log-regel hieronder."),
        new Plek(OVER, BIJWERKEN,
                "er staat een apk klaar", false,
                "HIER sinds 23-09-2026, en niet meer als eigen categorie. Bijwerken stond in TWEE categorieen: een eigen kopje dat er meestal niet was, en de twee ingangen hierboven die er altijd zijn."),
        new Plek(OVER, AUTO_BIJWERKEN,
                "TiVi+ kan zichzelf stil bijwerken", false,
                "Sinds 18-11-2026 (automatisch bijwerken): aan of uit, standaard uit. Direct onder Bijwerken, want het gaat over hetzelfde - hoe een nieuwe versie erop komt. Alleen waar Android stil bijwerken toelaat (Installatieweg.magStil: Android 12+, de doelversie, onbekende apps aan); Android 9-11 ziet hem niet, en de winkelversie ook niet - GEKOZEN door de eigenaar. Staat hij aan waar stil niet (meer) mag, dan staat de regel er OOK, om hem uit te zetten (Fable, 18-11-2026)."),
        new Plek(OVER, LICENTIE,
                "het dashboard stuurde een licentie", false,
                "Sinds 03-10-2026: welke licentie er is en tot wanneer, GEVRAAGD door de eigenaar. Wie niets weet, zwijgt."),
        new Plek(OVER, LICENTIE_VIA,
                "de stand noemt een partner of reseller", false,
                "Sinds 31-10-2026: Licentie via X, de organisatie die de licentie levert. Direct onder de licentie, want het zegt waar die vandaan komt. Als TEKST en niet als logo - GEKOZEN door de eigenaar: een naam leest in elke taal en past in de kolom met waarden. Zie Partnermerk."),
        new Plek(OVER, KOPPELCODE,
                "", false,
                "Op een DRUK en niet altijd: permanent op het scherm is hij te fotograferen door iedereen die in die kamer komt."),
        new Plek(OVER, LOG_GEDEELD,
                "er is ooit een log gedeeld", false,
                "Wat vanzelf gebeurt hoort zichtbaar te zijn op het toestel waar het over gaat. Nooit gebeurd is geen regel: een 'nooit' roept een vraag op bij iets dat er niet is."),
        new Plek(OVER, PRIVACY,
                "", false,
                "Sinds 10-10-2026: Google vraagt een verwijzing naar de privacyverklaring IN de app, en zonder die regel wijst Play de app af. Onderaan, want het is naslag en geen stand van dit toestel. Altijd, in player en play - GEKOZEN door de eigenaar. Zie Privacyregel en de as privacy-niet-in-de-app."));
}
