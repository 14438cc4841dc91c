/*
 * Holds the Back-key table as data and answers questions about it. STAPPEN lists each step as a
 * starting standplaats, an optional condition on the world, a destination, an optional world
 * change and a reason in prose. stapVanaf scans STAPPEN in array order and takes the first step
 * whose vanaf matches and whose condition Wereld.past accepts; naar returns only that step's
 * destination. weg chains those lookups and applies each step's zet to an immutable Wereld. It
 * stops at beeld or the sluitpil, at a standplaats with no fitting step, or when a standplaats
 * repeats in the same world. werelden and standplaatsen list the inputs needed to check the table
 * as a whole.
 */
package nl.brimevo.launcher;

import java.util.ArrayList;
import java.util.List;

/**
 * De tabel van Terug: per standplaats, en waar nodig per wereld, waar een druk op Terug heen gaat
 * en waarom.
 */
final class Overgangen {

    // Standplaatsen
    static final String ACTIERIJ_KEUZE = "actierij.keuze";
    /**
     * Standplaats keys are compared to a step's vanaf and naar with plain equals. A misspelt vanaf
     * makes its step unreachable. A misspelt naar makes weg stop there, because no step leaves
     * from it, and no error is raised.
     */
    static final String TEGELS_RASTER = "tegelpaneel.raster";
    static final String TEGELS_STROOK = "tegelpaneel.strook";
    /**
     * A walk from the keuzelijst is unconditional for its first three steps: keuzelijst, strook,
     * raster, tegelpaneel.groepen. The groepen layer then picks by paneel-via; with ok it falls to
     * its unconditional step, then sectiemenu and the sluitpil.
     */
    static final String TEGELS_KEUZELIJST = "tegelpaneel.keuzelijst";
    /**
     * Its only step is unconditional and leads to BEELD, so a walk that reaches the balk ends one
     * step later.
     */
    static final String ZENDERBALK = "zenderbalk";
    /**
     * Reached from instelmenu.standen, pincode.wijzigen, the bijwerkscherm above the menu, and
     * bronscherm opened with paneel-via=instelmenu. It then goes to instelmenu.categorieen and on
     * to SECTIES.
     */
    static final String INSTELLINGEN = "instelmenu.instellingen";
    /**
     * Its one step leads to zenderkolom, whose next step depends on paneel-via, so the walk after
     * this venster varies with the world.
     */
    static final String HERINNERVENSTER = "herinnervenster";
    /**
     * Goes straight to BEELD without a condition, so a walk from it is always two entries long.
     */
    static final String TERUGVALVENSTER = "terugvalvenster";
    static final String PINCODE_WIJZIGEN = "pincode.wijzigen";
    /**
     * Its only step goes to INSTELLINGEN without a condition, unlike the plain bijwerkscherm,
     * whose destination depends on paneel-via.
     */
    static final String BIJWERKSCHERM_BOVEN_MENU = "bijwerkscherm.boven-het-menu";
    /**
     * Has a step for paneel-via=rij that lands on ACTIERIJ with paneel-via set to ok; every other
     * world takes the unconditional step to BEELD.
     */
    static final String STREAMINFO = "streaminfo";
    static final String GEBARENVENSTER = "gebarenvenster";
    /**
     * With paneel-via=instelmenu it goes to INSTELLINGEN; in every other world it goes to SECTIES.
     * BRONSCHERM_VENSTER leads here first.
     */
    static final String BRONSCHERM = "bronscherm";
    static final String BERICHTENLIJST = "berichtenlijst";
    /**
     * paneel-via=ok gives BEELD, and any other world gives SECTIES; the conditional step comes
     * first, so it wins.
     */
    static final String MELDSCHERM = "meldscherm";
    static final String BRONSCHERM_VENSTER = "bronscherm.venster";
    /**
     * One of the two eindpunt values. weg stops as soon as it reaches this one, so the beeld steps
     * are consulted only through naar or stapVanaf, never while walking. For each world from
     * werelden() exactly one of the steps fits: speelt=terug splits on lijst, speelt=niets splits
     * on lijst, and speelt=film falls to the three overzicht steps.
     */
    static final String BEELD = "beeld";
    /**
     * Used only as a value of the overzicht key in conditions. It is never the vanaf or naar of a
     * step, so standplaatsen() does not contain it.
     */
    static final String ZOEKEN = "zoeken";
    static final String AFLEVERINGEN = "afleveringpaneel.afleveringen";
    /** De pil "Nog een keer Terug om te sluiten". */
    static final String AFSLUITEN = "sluitpil";
    /**
     * Its only step is unconditional and leads to AFSLUITEN. Any walk that reaches the sectiemenu
     * therefore ends one step later at the sluitpil.
     */
    static final String SECTIES = "sectiemenu";
    /**
     * Its one step leads to ZENDERBALK, whose one step leads to BEELD. A walk from here always
     * ends: actierij.rij, zenderbalk, beeld.
     */
    static final String ACTIERIJ = "actierij.rij";
    /**
     * ZOEK_GEZICHT has a step for paneel-via=gezicht back to FILMVENSTER; otherwise it goes to the
     * uitslag, like ZOEK_PERSOON. The uitslag goes on to zoekscherm.toetsenraster, whose next step
     * depends on the ingang.
     */
    static final String ZOEK_GEZICHT = "zoekscherm.gezicht";
    static final String ZOEK_PERSOON = "zoekscherm.persoon";
    static final String ZOEK_UITSLAG = "zoekscherm.uitslag";

    // Of er een zenderlijst is.
    static final String LIJST_LEEG = "leeg";

    /**
     * Only the beeld steps test the lijst key. In every other step the list state has no effect on
     * where Back goes.
     */
    static final String LIJST_GEVULD = "gevuld";

    // Wat er speelt.
    static final String SPEELT_NIETS = "niets";
    /**
     * No condition tests speelt=film. In such a world the beeld steps that test only the overzicht
     * decide the destination.
     */
    static final String SPEELT_FILM = "film";
    /**
     * Shares its text with VIA_TERUG. Matching is unaffected, because each part of a condition is
     * compared under its own key prefix.
     */
    static final String SPEELT_TERUG = "terug";

    // Via welke ingang het paneel is geopend.
    static final String VIA_KIJKEN = "kijken";

    /**
     * Example with paneel-via=rij: paneel goes to actierij.rij and sets paneel-via to ok, then
     * zenderbalk, then beeld. The walk has four entries.
     */
    static final String VIA_RIJ = "rij";
    /**
     * paneel has its own step for this ingang, leading to SECTIES. tegelpaneel.groepen and
     * zoekscherm.toetsenraster instead go to paneel and set paneel-via to terug, so the paneel
     * step taken next is the one for terug.
     */
    static final String VIA_ZENDERLIJST = "zenderlijst";

    static final String VIA_SECTIES_GIDS = "secties-gids";
    /**
     * paneel, bijwerkscherm and bronscherm have steps for this ingang. They send Back to the
     * instelmenu layers instead of the sectiemenu.
     */
    static final String VIA_INSTELMENU = "instelmenu";
    /**
     * The value that most steps landing on ACTIERIJ, BEELD, FILMVENSTER or the tegels set after
     * leaving a layer. paneel, bijwerkscherm and meldscherm go to BEELD when paneel-via is ok.
     */
    static final String VIA_OK = "ok";
    static final String VIA_TERUG = "terug";
    static final String VIA_STROOK = "strook";
    /**
     * Sends zoekscherm.toetsenraster to TEGELS_RASTER with paneel-via set to ok. From there the
     * walk passes tegelpaneel.groepen, which with ok takes its unconditional step to SECTIES.
     */
    static final String VIA_BLAUW_RASTER = "blauw-raster";

    /**
     * zoekscherm.gezicht and zoekscherm.toetsenraster both go to FILMVENSTER in this ingang, with
     * paneel-via set to ok. For example, with overzicht=geen the walk is zoekscherm.gezicht,
     * filmvenster, sectiemenu, sluitpil.
     */
    static final String VIA_GEZICHT = "gezicht";

    // Welk overzicht er onder een film of serie ligt.
    static final String GEEN_OVERZICHT = "geen";

    /**
     * Used as a standplaats, the vanaf of one step, and never as a value of the overzicht key.
     * werelden() never puts it in a world.
     */
    static final String AFLEVERINGVENSTER = "afleveringvenster";
    /**
     * A world value only. The standplaats for the grid is TEGELS_RASTER, which filmvenster and
     * afleveringpaneel.seizoenen choose when overzicht is raster.
     */
    static final String RASTER = "raster";
    /**
     * Used as a standplaats, both as vanaf and as naar, and never in a condition. Its own steps
     * choose by overzicht among raster, zoekuitslag and sectiemenu.
     */
    static final String FILMVENSTER = "filmvenster";

    /** PER STAP: waar Terug heen gaat, en waarom de code dat zo doet. */
    static final Stap[] STAPPEN = {

        // === VANAF HET BEELD ===

        new Stap(BEELD, "speelt=" + SPEELT_TERUG + ";lijst=" + LIJST_GEVULD,
                "zenderkolom", "paneel-via=" + VIA_TERUG,
                "Er speelt een afgelopen programma uit de gidskolom. Terug opent de lijst met de GIDS op dat programma, en de video speelt klein door - sinds 15-10-2026, GEKOZEN door de eigenaar na zijn druk op 1.54: \"Terug brengt me op een rare plek\". Dat HERZIET zijn besluit van 13-10-2026 (uit drie: naar live, terug naar de gidskolom, of als een film naar het sectiemenu), toen Terugkijken nog geen eigen wereld was. De ladder daarna is die van Terug vanaf het beeld: gids, lijst, sectiemenu, en dan weer het programma. Eerst stond er gids, lijst, beeld, en toen liep Terug rond zonder sectiemenu - Instellingen onbereikbaar, de fout van 21-09-2026; GEVONDEN door het_sectiemenu_blijft_bereikbaar, GEKOZEN door de eigenaar dezelfde dag. Live kies je met OK op het lopende programma of op een zender. Het AFLOPEN geeft nog live. Zie gidsBijHetProgramma en de kaart terugkijken."),
        new Stap(BEELD, "speelt=" + SPEELT_TERUG,
                BEELD, "speelt=" + SPEELT_NIETS,
                "Zonder lijst is er geen gids te openen, en dan brengt Terug live van dezelfde zender, zoals voor 15-10-2026: Terug is nooit een dode toets. Zie terugNaarLive."),
        new Stap(BEELD, "speelt=" + SPEELT_NIETS + ";lijst=" + LIJST_LEEG,
                SECTIES,
                "Zonder zenders keert `toonPaneel` STIL terug, en dan is Terug een dode toets: het paneel gaat niet open, dus de druk daarna - die het sectiemenu had moeten geven - doet het ook niet. De app was alleen nog met een lange druk te verlaten. GEMELD op 22-09-2026 vanaf Sander tv: \"Wanneer zenderbron niet opgehaald kan worden blokkeert de app. K kan niet meer terug of naar de instellingen.. k kan alleen de app afsluiten\". GEREPRODUCEERD op de testTV op 23-09-2026 met een bron die geen lijst levert. ONTSTAAN op 20-09-2026: tot die dag stond er `toonSecties()`, en de keten beeld-zenderlijst-groepen-secties die erbij kwam nam de enige uitweg weg."),
        new Stap(BEELD, "speelt=" + SPEELT_NIETS + ";lijst=" + LIJST_GEVULD,
                "paneel",
                "paneel-via=" + VIA_TERUG,
                "De val-door onderaan terugAfhandelen (7024) legt SECTIES neer en opent het PANEEL, en dat is de keten die de eigenaar op 20-09-2026 vroeg: beeld, zenderlijst, groepen, secties. GEMETEN 22-09-2026 op de tv-emulator zonder DNS - van het beeld naar paneel, en pas de druk daarna naar de secties - en bevestigd door de groene route zenders-via-terug. EEN VLAG VALT HIER BUITEN: staat zoekWachtOnderHetBeeld aan, dan geeft deze tak de zoekuitslag (6996). Dat is geen wereld maar een vlag, en hij staat bij naam buiten de vergelijking in bedieninventaris.py."),

        new Stap(BEELD, "overzicht=" + GEEN_OVERZICHT,
                SECTIES,
                "GEEN overzicht meer terwijl er een FILM speelt: de kijker sloot dat scherm zelf, dus er is niets om naar terug te keren en het sectiemenu is de laag erboven. terugAfhandelen:6962, sinds 22-09-2026. GEMETEN met de route film-uit-zoeken-gesloten op de testTV."),
        new Stap(BEELD, "overzicht=" + RASTER,
                FILMVENSTER,
                "Speelt er een film, dan hoort Terug het raster te openen waar je hem koos - GEMELD 11-09-2026 - EN het venster erover, GEVRAAGD op 17-09-2026: daar staat Hervatten, en de positie is op dat moment vers weggeschreven. terugAfhandelen:6968 doet die twee samen, dus de standplaats is het VENSTER en niet het raster. LET OP: die tak eist `tegels != null`, en niet alleen voor het raster - ook met de zoekuitslag eronder. Is er geen raster, dan valt hij door tot de val-door en geeft Terug dus het PANEEL. Die uitzondering staat niet in deze tabel; een wereld voor `is er een catalogus` is er niet, en dat is een keuze die nog gewogen hoort te worden."),
        new Stap(BEELD, "overzicht=" + ZOEKEN,
                FILMVENSTER,
                "Dezelfde tak, met de zoekuitslag eronder: sinds er een zoekscherm is zijn er TWEE overzichten, en zonder dat onderscheid kwam een film uit de uitslag in het filmraster terecht. Ook hier ligt het VENSTER erover; de route film-uit-zoeken loopt precies die weg."),

        // === HET PANEEL EN DE GIDSKOLOM ===

        new Stap("paneel", "paneel-via=" + VIA_RIJ, ACTIERIJ, "paneel-via=" + VIA_OK,
                "05-10-2026: geopend met GEEL of met Gids in de bovenste rij, en dan komt Terug in die rij terug - niet in het sectiemenu, waar de kijker nooit was. RIJ_BOVEN gaat dan van de stapel, en eronder ligt het beeld: vandaar de OK-ingang erna."),
        new Stap("paneel", "paneel-via=" + VIA_OK, BEELD,
                "Geopend met OK vanaf het beeld, en dan is het beeld ook waar Terug heen gaat. GEMELD 20-09-2026: \"Vanuit ok moet terug direct terug naar live tv.\" verlaatPaneel:5894."),
        new Stap("paneel", "paneel-via=" + VIA_KIJKEN, BEELD, "paneel-via=" + VIA_OK,
                "08-10-2026: geopend met GEEL vanaf het beeld of de balk, en dan brengt Terug je bij het beeld - waar je drukte - en niet in de bovenste rij. GEMELD vanaf Sander tv. verlaatPaneel, de tak KIJKEN."),
        new Stap("paneel", "paneel-via=" + VIA_SECTIES_GIDS, SECTIES,
                "08-10-2026: geopend met GEEL in het sectiemenu. Terug brengt je terug in het sectiemenu, waar je drukte. verlaatPaneel, de tak SECTIES_GIDS."),
        new Stap("paneel", "paneel-via=" + VIA_ZENDERLIJST, SECTIES,
                "KOMT NIET VOOR, en dat staat hier zodat de tabel in elke wereld antwoordt: PANEEL gaat van de stapel VOORDAT de zenderlijst weer opengaat (herstelStandplaats), dus zolang het paneel openstaat ligt zijn eigen ingang bovenop. Naar het sectiemenu, de weg van Terug."),
        new Stap("paneel", "paneel-via=" + VIA_STROOK, SECTIES,
                "KOMT NIET VOOR, sinds 11-10-2026, en staat hier zodat de tabel in elke wereld antwoordt: de filterstrook opent het zoekscherm en nooit de zenderlijst. Naar het sectiemenu, de weg van Terug."),
        new Stap("paneel", "paneel-via=" + VIA_BLAUW_RASTER, SECTIES,
                "KOMT NIET VOOR, sinds 12-10-2026, om dezelfde reden als de strook hierboven: blauw in Films of Series opent het zoekscherm en nooit de zenderlijst. Naar het sectiemenu, de weg van Terug."),
        new Stap("paneel", "paneel-via=" + VIA_GEZICHT, SECTIES,
                "KOMT NIET VOOR, sinds 12-10-2026, om dezelfde reden als de strook hierboven: een gezicht in het filmvenster opent het zoekscherm en nooit de zenderlijst. Naar het sectiemenu, de weg van Terug."),
        new Stap("paneel", "paneel-via=" + VIA_TERUG, SECTIES,
                "Met Terug geopend betekent \"ik wil eruit\", en dan loop je de keten af die films en series ook lopen. verlaatPaneel:5906."),
        new Stap("paneel", "paneel-via=" + VIA_INSTELMENU, "instelmenu.categorieen",
                "De enige laag die het paneel kan openen zonder dat de secties ertussen liggen. verlaatPaneel:5889."),
        new Stap("zenderkolom", "paneel-via=" + VIA_RIJ, ACTIERIJ, "paneel-via=" + VIA_OK,
                "05-10-2026: geel opent de GIDSKOLOM van de zender die speelt, en Terug brengt je in een druk terug in de bovenste rij. Je opende geen zenderlijst; een tussenstap daarlangs zou een laag tonen waar je niet om vroeg."),
        new Stap("zenderkolom", "paneel-via=" + VIA_KIJKEN, BEELD, "paneel-via=" + VIA_OK,
                "08-10-2026: GEEL vanaf het beeld of de balk opent de gidskolom, en Terug brengt je in een druk bij het beeld terug - het spiegelbeeld van de rij hierboven. GEMELD vanaf Sander tv: Terug hoort bij te houden waar de sneltoets werd ingedrukt."),
        new Stap("zenderkolom", "paneel-via=" + VIA_SECTIES_GIDS, SECTIES,
                "08-10-2026: GEEL in het sectiemenu opent de gidskolom, en Terug brengt je in een druk terug in het sectiemenu. Je opende geen zenderlijst, net als bij de rij."),
        new Stap("zenderkolom", null, "paneel",
                "De kolom is de diepste laag van het paneel, dus Terug sluit hem en zet de cursor terug in de zenderlijst. Hij staat VOOR het paneel in de ladder (6775), want een verkeerde druk hoort niet meteen het beeld terug te geven."),
        new Stap(SECTIES, null, AFSLUITEN,
                "Vanaf de secties de pil \"Nog een keer Terug om te sluiten\", sinds 18-11-2026: herhaald Terug hoort bij het startscherm uit te komen (TV-DB, de Play-audit van 20-10-2026), en nog een keer Terug is de app uit. Het menu blijft staan; de weg naar de uitzending is RECHTS (in de lijstvorm) of OK op Live TV. Van 20-10-2026 tot die dag het venster \"TiVi+ sluiten?\", met Blijven."),

        // === DE TEGELS ===

        new Stap(TEGELS_KEUZELIJST, null, TEGELS_STROOK,
                "11-10-2026: Terug in de keuzelijst van Sorteren sluit alleen die lijst; de cursor staat weer op de knop, en er is niets gewijzigd (DESIGN.md, Een stand zetten: altijd eerst OK)."),
        new Stap(TEGELS_STROOK, null, TEGELS_RASTER,
                "11-10-2026: Terug op een knop van de filterstrook brengt de cursor naar het raster eronder, zoals omlaag. De strook is een deel van het paneel en geen eigen laag; het paneel sluit pas vanaf de kolom."),
        new Stap(TEGELS_RASTER, null, "tegelpaneel.groepen",
                "Tegelpaneel.terug:338 geeft eerst een KOLOM terug. Dat is de eerste van de drie soorten terug() en de reden dat een model per laag niet werkt."),
        new Stap("tegelpaneel.groepen", "paneel-via=" + VIA_RIJ, ACTIERIJ, "paneel-via=" + VIA_OK,
                "05-10-2026: Films of Series uit de bovenste rij of met rood of groen - dan is de rij de laag waar je vandaan kwam, en niet het sectiemenu. Ook met een film ertussen: kijk() laat de rij onderop liggen."),
        new Stap("tegelpaneel.groepen", "paneel-via=" + VIA_KIJKEN, BEELD, "paneel-via=" + VIA_OK,
                "08-10-2026: Films of Series met rood of groen vanaf het beeld of de balk - dan brengt Terug je bij het beeld, waar je drukte. GEMELD vanaf Sander tv. Ook met een film ertussen: kijk() laat de ingang liggen."),
        new Stap("tegelpaneel.groepen", "paneel-via=" + VIA_ZENDERLIJST, "paneel", "paneel-via=" + VIA_TERUG,
                "08-10-2026: Films of Series met rood of groen IN de zenderlijst - Terug opent de zenderlijst weer (herstelStandplaats). De ingang van die zenderlijst ligt daaronder en is niet van hier te zien; de tabel neemt de gewone weg, Live tv uit het sectiemenu."),
        new Stap("tegelpaneel.groepen", null, SECTIES,
                "Tegelkant.naSluiten roept toonSecties() rechtstreeks aan. Een overzichtscherm sluit nooit op niets."),

        // === HET ZOEKSCHERM ===

        new Stap(ZOEK_GEZICHT, "paneel-via=" + VIA_GEZICHT, FILMVENSTER, "paneel-via=" + VIA_OK,
                "12-10-2026: de titels van een persoon die in het FILMVENSTER is aangewezen - Terug brengt je terug in dat venster, met de cursor op het gezicht (waar je drukte). Lag er een zoekuitslag onder het venster, dan staat die er weer. Zoekscherm.terug haalt dit hier op, herstelVorigeLaag opent het venster. De ingang van dat venster ligt eronder; de tabel neemt de gewone weg."),
        new Stap(ZOEK_GEZICHT, null, ZOEK_UITSLAG,
                "12-10-2026: zonder de ingang - een film uit die titels liep af, en afgelopen() maakte de stapel leeg - de gewone weg van een persoon: de uitslag van de term als die er was, anders het lege scherm. Zoekscherm.terug, verlaatPersoon."),
        new Stap(ZOEK_PERSOON, null, ZOEK_UITSLAG,
                "11-10-2026: Terug bij de titels van een persoon brengt de uitslag van de term terug, met de cursor op dat gezicht - zoals Terug in een zoekuitslag eerst naar het raster gaat en niet het hele scherm sluit. Zoekscherm.terug haalt dit hier op."),
        new Stap(ZOEK_UITSLAG, null, "zoekscherm.toetsenraster",
                "Zoekscherm.terug:330 geeft eerst de kolom terug, op basis van findFocus()."),
        new Stap("zoekscherm.toetsenraster", "paneel-via=" + VIA_RIJ, ACTIERIJ, "paneel-via=" + VIA_OK,
                "05-10-2026: Zoeken uit de bovenste rij of met blauw; zie de tegels."),
        new Stap("zoekscherm.toetsenraster", "paneel-via=" + VIA_KIJKEN, BEELD, "paneel-via=" + VIA_OK,
                "08-10-2026: Zoeken met blauw vanaf het beeld of de balk - Terug brengt je bij het beeld. Dit is precies de melding van Sander tv: \"Terugpad vanaf zoeken gaat nu als ik de sneltoets heb gebruikt eerst naar het actiemenu\"."),
        new Stap("zoekscherm.toetsenraster", "paneel-via=" + VIA_ZENDERLIJST, "paneel", "paneel-via=" + VIA_TERUG,
                "08-10-2026: Zoeken met blauw IN de zenderlijst - Terug opent de zenderlijst weer; zie de tegels hierboven voor de ingang eronder."),
        new Stap("zoekscherm.toetsenraster", "paneel-via=" + VIA_BLAUW_RASTER, TEGELS_RASTER, "paneel-via=" + VIA_OK,
                "12-10-2026: blauw in Films of Series zoekt in alleen die soort - Terug opent het raster weer met de cursor WAAR je drukte, in de kolom, het raster of de strook. De standplaats is die van het paneel; de tabel neemt het raster als zijn kern."),
        new Stap("zoekscherm.toetsenraster", "paneel-via=" + VIA_STROOK, TEGELS_STROOK, "paneel-via=" + VIA_OK,
                "11-10-2026: Zoeken uit de filterstrook - Terug opent het raster weer, zoals je het liet, met de cursor op Zoeken (herstelVorigeLaag). De ingang van dat raster ligt eronder; de tabel neemt de gewone weg, uit het sectiemenu."),
        new Stap("zoekscherm.toetsenraster", "paneel-via=" + VIA_GEZICHT, FILMVENSTER, "paneel-via=" + VIA_OK,
                "12-10-2026: wie in de titels van een persoon uit het filmvenster een letter typt, zoekt een term (de persoon gaat weg), maar Terug brengt hem nog steeds terug in dat venster - de ingang blijft liggen. Zoekkant.naSluiten, herstelVorigeLaag."),
        new Stap("zoekscherm.toetsenraster", null, SECTIES,
                "Zoekkant.naSluiten, met de TERUGVAL van 21-09-2026. Zonder die terugval las hij een lege stapel, kreeg BEELD, en deed dus niets: het zoekscherm bleef staan en de volgende Terug opende de uitslag opnieuw. GEMELD: \"Terugpad vanuit zoeken is in een loop. Gebruiker komt niet meer in instellingen menu.\""),

        // === FILMS EN SERIES ===

        new Stap(FILMVENSTER, "overzicht=" + RASTER, TEGELS_RASTER,
                "Filmvenster.terug:963 sluit zichzelf EN meldt het, met opzet: anders slaat de volgende Terug een stap over."),
        new Stap(FILMVENSTER, "overzicht=" + ZOEKEN, ZOEK_UITSLAG,
                "Dezelfde weg, naar de uitslag met de cursor op de tegel die je koos."),
        new Stap(FILMVENSTER, "overzicht=" + GEEN_OVERZICHT, SECTIES,
                "BESLOTEN 22-09-2026: wat de kijker zelf sluit, blijft gesloten. Sloot hij het overzicht, dan sluit dit venster op NIETS - en dan zijn de secties de laag erboven. toonHetOverzichtWeer() meldt sinds die dag of er werkelijk iets staat."),
        new Stap("zendervenster", null, ZOEK_UITSLAG,
                "Zendervenster.terug:305 sluit zichzelf niet eens en geeft alleen door; de uitslag eronder blijft staan. Dit venster kwam er 21-09-2026 bij."),
        new Stap(AFLEVERINGVENSTER, null, AFLEVERINGEN,
                "Het filmvenster in zijn tweede rol, sinds 20-09-2026: het venster is de plek waar \"Hervatten\" staat en de positie is daar vers weggeschreven."),
        new Stap(AFLEVERINGEN, null, "afleveringpaneel.seizoenen",
                "Afleveringpaneel.terug:404 geeft eerst een kolom terug - maar ALLEEN bij meer dan een seizoen (409). Bij een enkel seizoen sluit hij meteen, en dat is waarom terugpad.py hier druk_tot gebruikt in plaats van een vast getal."),
        new Stap("afleveringpaneel.seizoenen", "overzicht=" + RASTER, TEGELS_RASTER,
                "Afleveringkant.naSluiten geeft het overzicht terug waar de serie uit kwam."),
        new Stap("afleveringpaneel.seizoenen", "overzicht=" + ZOEKEN, ZOEK_UITSLAG,
                "Dezelfde weg naar de zoekuitslag. Een SERIE uit de uitslag openen schuilt dat scherm (3672) op een moment dat er nog niets speelt - en dat is waarom deze vraag niet bij `wat er speelt` hoort."),
        new Stap("afleveringpaneel.seizoenen", "overzicht=" + GEEN_OVERZICHT, SECTIES,
                "De terugval van 22-09-2026. Zonder hem sloot deze lijst op een LEEG scherm zodra de kijker het overzicht eronder zelf had gesloten."),

        // === HET INSTELMENU, DE RIJ EN DE BALK ===

        new Stap("instelmenu.standen", null, INSTELLINGEN,
                "Instelmenu.terug:399 loopt zijn drie kolommen af. Dit is de TWEEDE soort terug(): hij geeft false zodra hij niet verder kan, en dan sluit de speler het menu (6701)."),
        new Stap(INSTELLINGEN, null, "instelmenu.categorieen",
                "De tweede kolomstap binnen het instelmenu. Drie kolommen, dus twee stappen voordat terug() false geeft en de speler het menu sluit."),
        new Stap("instelmenu.categorieen", null, SECTIES,
                "Staat de cursor al op de categorieen, dan geeft terug() false en doet de speler herstelVorigeLaag(): SECTIES lag neer bij het openen (4081)."),
        new Stap(ACTIERIJ_KEUZE, null, ACTIERIJ,
                "05-10-2026: Actierij.terug geeft true en sluit alleen de keuzelijst; de cursor staat weer op de knop waarmee hij openging. Dezelfde vorm als de standenlijst van het instelmenu."),
        new Stap(ACTIERIJ, null, ZENDERBALK,
                "05-10-2026: in de rij zelf geeft Actierij.terug false, en dan sluit de speler de rij en zet hij de balk terug - elke laag een stap. Hier stond tot die dag het keuzemenu (videomenu.opties naar het beeld, videomenu.dieper naar de opties); de rijen vervangen het."),
        new Stap(ZENDERBALK, null, BEELD,
                "05-10-2026: staat de balk, dan haalt Terug hem weg en doet verder niets - OVERAL, ook bij een film op pauze. Dat draait het besluit van 16-09-2026 om, waarin Terug met de balk in beeld meteen de zenderlijst opende. GEVRAAGD door de eigenaar: elke laag een stap, en de balk is een laag. De prijs is een druk extra naar de zenderlijst als de balk staat; zie de kaart bedienroute."),

        // === VENSTERS EN SCHERMEN ===

        new Stap("pincode", null, "paneel",
                "Pincode.terug:345 sluit zichzelf en meldt naAfbreken(). Hij komt op voor een afgeschermde groep, en dat gebeurt in het paneel."),
        new Stap(PINCODE_WIJZIGEN, null, INSTELLINGEN,
                "08-10-2026: bij Pincode wijzigen blijft het instelmenu ONDER het venster liggen, en naAfbreken() geeft het de cursor terug op die regel. Hier landde Terug op het beeld: naPincodeWijzigen deed menu.weg(). GEVONDEN in de review van de tegels."),
        new Stap("bijwerkscherm", "paneel-via=" + VIA_TERUG, SECTIES,
                "Bijwerkscherm.terug sluit zichzelf; de speler doet daarna zelf herstelVorigeLaag(), en naarBijwerkscherm(3649) legde SECTIES neer."),
        new Stap("bijwerkscherm", "paneel-via=" + VIA_INSTELMENU, "instelmenu.categorieen",
                "KOMT NIET VOOR zolang het instelmenu openstaat, sinds 14-11-2026: Bijwerken uit het menu laat het menu eronder liggen en legt niets neer - zie de stap bijwerkscherm.boven-het-menu. Alleen als de kijker het menu sloot terwijl de controle liep, legt naarBijwerkscherm INSTELMENU nog neer, en dan opent Terug het menu weer op de categorieen. Tot die dag was dit de gewone weg, met de cursor op de bovenste categorie in plaats van op Over deze TV."),
        new Stap(BIJWERKSCHERM_BOVEN_MENU, null, INSTELLINGEN,
                "14-11-2026, uit de audit van Terug en de pijltjes: Bijwerken, Privacy en Wat is nieuw onder Over deze TV laten het instelmenu ONDER het venster liggen, en Terug of OK geeft de cursor terug op de regel waarmee het opende. Het spiegelbeeld van pincode.wijzigen. Bijwerkkant.naSluiten haalt de bestemming hier op."),
        new Stap("bijwerkscherm", "paneel-via=" + VIA_RIJ, BEELD,
                "KOMT NIET VOOR, en dat staat hier zodat de tabel in elke wereld antwoordt: het bijwerkscherm legt zijn eigen ingang neer (SECTIES, INSTELMENU of het beeld), dus RIJ_BOVEN of RIJ_ONDER ligt nooit bovenop zolang het openstaat. Naar het beeld, net als de OK-ingang."),
        new Stap("bijwerkscherm", "paneel-via=" + VIA_OK, BEELD,
                "Geopend vanaf het OPSTARTSCHERM met een klaarstaande versie (6219): dan legt hij BEELD neer, want daar kwam de kijker vandaan."),
        new Stap("bijwerkscherm", null, BEELD,
                "KOMT NIET VOOR, net als de rij hierboven: de ingangen van de kleurtoetsen (kijken, zenderlijst, geel uit het sectiemenu; 08-10-2026) liggen nooit bovenop zolang het bijwerkscherm openstaat - het legt zijn eigen ingang neer. Naar het beeld, net als de OK-ingang."),
        new Stap(MELDSCHERM, "paneel-via=" + VIA_OK, BEELD,
                "TOEGEVOEGD 07-10-2026: de TWEEDE ingang die hieronder voorspeld werd - een antwoord op wat er gemeld is, vanzelf bij het openen (biedBerichtenAan). Dan legt de speler BEELD neer, zoals het bijwerkvenster bij het openen, en Terug laat het beeld staan."),
        new Stap(MELDSCHERM, null, SECTIES,
                "TOEGEVOEGD 22-09-2026 met de laag zelf. Terug sluit hem in EEN druk, ook als de QR al getekend is: wie hem opende en toch niets meldt, hoort niet eerst langs de soortkeuze terug te moeten. De enige ingang is de regel in het sectiemenu, en die legt SECTIES neer - vandaar GEEN wereld op dit pad, anders dan bij het bijwerkscherm hierboven dat er drie heeft. Komt er ooit een tweede ingang, dan hoort hier een `paneel-via` bij te komen, net als daar."),
        new Stap(BERICHTENLIJST, null, SECTIES,
                "TOEGEVOEGD 08-10-2026 met de laag zelf (het berichtencentrum). Terug sluit hem in EEN druk en komt in het sectiemenu, met de cursor op het pictogram (Sectiemenu.cursorOpBerichten, gekozen door de eigenaar). De enige ingang is dat pictogram, en dat legt SECTIES neer - vandaar GEEN wereld, net als het meldscherm hierboven."),
        new Stap(BRONSCHERM_VENSTER, null, BRONSCHERM,
                "14-10-2026: de vraag, de demo of de looptijd IN het scherm Afspeellijsten. Terug sluit alleen dat venster - bij de vraag is dat Blijven - en de cursor staat weer op de regel. Bronscherm.terug doet het; de speler vraagt het hier eerst."),
        new Stap(BRONSCHERM, "paneel-via=" + VIA_INSTELMENU, INSTELLINGEN,
                "17-11-2026: geopend met de regel In gebruik bovenaan Afspeellijsten in Instellingen. Dat menu blijft ONDER het scherm staan en de speler legt INSTELMENU neer; Terug sluit het scherm en de cursor staat weer op die regel. Van 14-10-2026 tot die dag opende de categorie zelf het scherm en kwam Terug op de categorie; daarvoor op de regel Afspeellijsten beheren, die niet meer bestaat."),
        new Stap(BRONSCHERM, null, SECTIES,
                "14-10-2026: geopend met de tegel Afspeellijsten of uit het terugvalvenster. Allebei leggen ze SECTIES neer en halen ze het sectiemenu weg, en Terug komt daar terug - het patroon van het meldscherm."),
        new Stap(STREAMINFO, "paneel-via=" + VIA_RIJ, ACTIERIJ, "paneel-via=" + VIA_OK,
                "05-10-2026: de TWEEDE ingang die hieronder voorspeld werd - Details achteraan de onderste rij. Dan legt de speler RIJ_ONDER neer, en Terug komt in die rij terug met de cursor op Details."),
        new Stap(STREAMINFO, null, BEELD,
                "TOEGEVOEGD 28-09-2026 met de laag zelf. Terug sluit het venster en laat het beeld staan waar het al stond - dit venster onderbreekt niets en legt niets neer. GEEN wereld en GEEN terugstapel, om dezelfde reden als bij het terugvalvenster hieronder: de enige ingang is OMHOOG VASTHOUDEN tijdens het kijken, en die druk komt alleen aan als er geen paneel en geen menu openstaat. Er ligt dus per definitie het BEELD onder en nooit iets anders - op die ingang. De TWEEDE ingang kwam er op 05-10-2026: Details in de onderste actierij, met `paneel-via=rij`; zie de stap hierboven."),
        new Stap(HERINNERVENSTER, null, "zenderkolom",
                "TOEGEVOEGD 24-10-2026 met de laag zelf. Terug sluit het venster en de cursor staat weer op het programma in de gidskolom: de enige ingang is OK op een programma dat nog komt, en de kolom blijft eronder staan. GEEN wereld: wat er onder de kolom ligt, zegt de kolom zelf bij de volgende druk."),
        new Stap(GEBARENVENSTER, null, BEELD,
                "TOEGEVOEGD 29-09-2026 met de laag zelf. Terug sluit de uitleg en laat het beeld staan waar het al stond - dit venster onderbreekt niets en legt niets neer. GEEN wereld en GEEN terugstapel, om dezelfde reden als bij het streaminfovenster hierboven: het komt alleen op bij het EERSTE BEELD en alleen als er verder niets openstaat, dus er ligt per definitie het BEELD onder. Komt er ooit een tweede ingang - het instelmenu heeft er een - dan hoort daar een `paneel-via` bij, net als bij het bijwerkscherm; vanuit het menu sluit hij vandaag terug naar het menu omdat de laag eronder blijft staan."),
        new Stap(TERUGVALVENSTER, null, BEELD,
                "TOEGEVOEGD 23-09-2026 met de laag zelf. Terug telt hier als \"Verder kijken\": het venster sluit en er is beeld van de bron waarop is teruggevallen. GEEN wereld op dit pad en GEEN terugstapel, en dat is het verschil met elk ander venster in deze tabel: dit komt niet uit een laag maar uit een GEBEURTENIS - een bron die geen zenders gaf - dus er ligt niets onder om naar te herstellen. Zou hier `herstelVorigeLaag()` staan, dan haalde die iets van de stapel voor een laag die er niet is; dat is de fout die bij het looptijdvenster op 22-09-2026 beschreven staat."),
        new Stap("opstartscherm.houdtvast", null, BEELD,
                "Houdt het opstartscherm vast omdat er een versie klaarstaat, dan betekent Terug \"ik wil kijken, niet bijwerken\": nuWeg() en verder niets."),
        new Stap("opstartscherm", null, SECTIES,
                "TOEGEVOEGD 21-09-2026, en dit was een bug: Terug op het opstartscherm viel door naar de val-door en opende de ZENDERLIJST eronder, onzichtbaar. Het opstartscherm heeft GEEN terug() en draagt toch twee standplaatsen - het geval dat een laag-granulair model niet kan uitdrukken."),
        new Stap("laadscherm", null, "laadscherm",
                "Het laadscherm laat Terug NIET door: er loopt iets dat niet af te breken is, en de kijker krijgt een melding. Dit is de enige stap in deze tabel die naar zichzelf wijst, en dat is met opzet - zie de kop van OvergangenTest.geen_lus."),
        new Stap("koppelscherm", null, SECTIES,
                "Het bronvenster sluit en meldt het; toonSecties() op 6687. Sinds 09-10-2026 ook in de KOPPELROL: met de demo erachter het menu met de demo eronder, en zonder demo gaat het koppelscherm opzij voor het menu (gekozen door de eigenaar) - tot dan ging het menu ONDER het koppelscherm open, dat elke toets behalve Terug slikt. Terug uit dat menu is het beeld, en daar staat het koppelscherm weer."),
    };

    /** Elke combinatie van overzicht, ingang van het paneel, wat er speelt en de zenderlijst. */
    static List<Wereld> werelden() {
        // Builds 3 × 10 × 3 × 2 = 180 worlds. overzicht varies slowest and lijst fastest, so the
        // first world is geen, ok, film, gevuld, and the second differs only in lijst.
        List<Wereld> alle = new ArrayList<>();
        // A value that is not listed in one of these arrays never appears in a world from here. A
        // step conditioned on it would then go unexercised by anything that loops over werelden().
        for (String overzicht : new String[]{GEEN_OVERZICHT, RASTER, ZOEKEN})
            for (String via : new String[]{VIA_OK, VIA_TERUG, VIA_INSTELMENU, VIA_RIJ, VIA_KIJKEN,
                    VIA_ZENDERLIJST, VIA_SECTIES_GIDS, VIA_STROOK, VIA_BLAUW_RASTER, VIA_GEZICHT})
                for (String speelt : new String[]{SPEELT_FILM, SPEELT_NIETS, SPEELT_TERUG})
                    for (String lijst : new String[]{LIJST_GEVULD, LIJST_LEEG})
                        alle.add(new Wereld(overzicht, via, speelt, lijst));
        // A new list on every call, so a caller can change it without affecting later calls.
        return alle;
    }

    /** Elke standplaats die in een stap voorkomt, als begin of als bestemming. */
    static java.util.Set<String> standplaatsen() {
        // LinkedHashSet keeps first appearance order and drops repeats. Each step adds its vanaf
        // before its naar, so the set starts with beeld and zenderkolom from the first step. Keys
        // that appear only inside mits or zet strings are not included.
        java.util.Set<String> alles = new java.util.LinkedHashSet<>();
        for (Stap s : STAPPEN) {
            alles.add(s.vanaf);
            alles.add(s.naar);
        }
        return alles;
    }

    /**
     * Waar Terug heen gaat vanaf `vanaf` in `wereld`, of `null` als geen stap past.
     * De eerste stap die past telt.
     */
    static String naar(String vanaf, Wereld wereld) {
        // null means no step fitted. A step's zet is not visible here; only stapVanaf and weg
        // expose the world change.
        Stap stap = stapVanaf(vanaf, wereld);
        return stap == null ? null : stap.naar;
    }

    /** De eerste stap vanaf `vanaf` waarvan de voorwaarde in `wereld` past. */
    static Stap stapVanaf(String vanaf, Wereld wereld) {
        // A linear scan in array order, so position in STAPPEN is the priority. An unconditional
        // step placed before a conditional one with the same vanaf hides it. For zenderkolom with
        // paneel-via=kijken the second zenderkolom step fits and gives BEELD; only an ingang not
        // named in its three conditional steps reaches the unconditional step and gives paneel.
        // past runs only after vanaf matches, so a bad condition key throws only when a lookup
        // from that standplaats reaches it.
        for (Stap stap : STAPPEN)
            if (stap.vanaf.equals(vanaf) && wereld.past(stap.mits))
                return stap;
        // Returned both for an unknown standplaats and for a known one where no condition fits;
        // callers cannot tell the two apart.
        return null;
    }

    /**
     * De standplaatsen die Terug achter elkaar aandoet vanaf `vanaf`, tot een eindpunt, een
     * standplaats zonder passende stap, of de eerste herhaling.
     */
    static java.util.List<String> weg(String vanaf, Wereld wereld) {
        // pad records standplaatsen in visiting order. bezocht records standplaats plus the full
        // world text, so reaching the same standplaats again after a zet changed the world counts
        // as a new visit, not a loop.
        java.util.List<String> pad = new java.util.ArrayList<>();
        java.util.Set<String> bezocht = new java.util.LinkedHashSet<>();
        String huidig = vanaf;
        // A null start gives an empty list. A start that is itself an eindpunt skips the loop and
        // gives a list holding only that standplaats.
        while (huidig != null && !eindpunt(huidig)) {
            // Dezelfde standplaats in dezelfde wereld: een lus.
            if (!bezocht.add(huidig + " @ " + wereld)) {
                // The repeat is appended once more, so the list ends with the standplaats that
                // closed the loop. laadscherm points to itself and yields laadscherm, laadscherm.
                pad.add(huidig);
                return pad;
            }
            pad.add(huidig);
            Stap stap = stapVanaf(huidig, wereld);
            // With no fitting step the walk ends on the current standplaats, which is already in
            // pad, and adds no destination.
            if (stap == null) return pad;
            // The change is applied before moving on, so both the next lookup and the loop key see
            // the new world. With paneel-via=zenderlijst, tegelpaneel.groepen goes to paneel, and
            // paneel is then looked up with paneel-via=terug, giving sectiemenu.
            if (stap.zet != null) wereld = wereld.met(stap.zet);
            huidig = stap.naar;
        }
        // The eindpunt that stopped the loop is appended as the last entry. If a step had a null
        // destination, nothing is appended.
        if (huidig != null) pad.add(huidig);
        return pad;
    }

    /** Het beeld en de sluitpil sluiten een weg af. */
    static boolean eindpunt(String laag) {
        // Only these two end a walk. laadscherm is kept from running forever by the visited set in
        // weg, not by this check.
        return BEELD.equals(laag) || AFSLUITEN.equals(laag);
    }

    /** De omstandigheden waaronder een stap geldt. */
    static final class Wereld {
        /**
         * Four independent keys, each meant to hold one of the values named by the constants
         * above. The fields are final, so a world never changes; met builds a new one.
         */
        final String overzicht, paneelVia, speelt, lijst;

        Wereld(String overzicht, String paneelVia, String speelt, String lijst) {
            this.overzicht = overzicht;
            this.paneelVia = paneelVia;
            this.speelt = speelt;
            this.lijst = lijst;
        }

        /**
         * A null condition fits every world. Otherwise every part between semicolons must fit.
         * speelt=terug;lijst=gevuld splits into two parts, and a world with lijst=leeg fails on
         * the second. There is no way to write an alternative inside one condition; alternatives
         * are separate steps.
         */
        boolean past(String mits) {
            if (mits == null) return true;
            for (String deel : mits.split(";"))
                if (!één(deel)) return false;
            return true;
        }

        /** Een enkele voorwaarde; een onbekende sleutel is een fout in de tabel. */
        private boolean één(String deel) {
            // The substring offsets are the prefix lengths: overzicht= is 10 characters,
            // paneel-via= 11, speelt= 7 and lijst= 6. Renaming a key means changing its offset
            // here and in met. Values are compared as exact text.
            if (deel.startsWith("overzicht=")) return deel.substring(10).equals(overzicht);
            if (deel.startsWith("paneel-via=")) return deel.substring(11).equals(paneelVia);
            if (deel.startsWith("speelt=")) return deel.substring(7).equals(speelt);
            if (deel.startsWith("lijst=")) return deel.substring(6).equals(lijst);
            // Any other key throws IllegalArgumentException. A misspelt key in STAPPEN fails on
            // the first lookup that reaches that step, instead of silently never matching.
            throw new IllegalArgumentException("onbekende voorwaarde: " + deel);
        }

        /**
         * Takes one key=value and returns a copy with that key replaced, leaving the receiver as
         * it was. This lets weg rebind its local world without touching the caller's. The text
         * after the prefix is taken whole, so each zet in STAPPEN carries a single part.
         */
        Wereld met(String wijziging) {
            if (wijziging.startsWith("overzicht="))
                return new Wereld(wijziging.substring(10), paneelVia, speelt, lijst);
            if (wijziging.startsWith("paneel-via="))
                return new Wereld(overzicht, wijziging.substring(11), speelt, lijst);
            if (wijziging.startsWith("speelt="))
                return new Wereld(overzicht, paneelVia, wijziging.substring(7), lijst);
            if (wijziging.startsWith("lijst="))
                return new Wereld(overzicht, paneelVia, speelt, wijziging.substring(6));
            // An unknown key throws, as in één.
            throw new IllegalArgumentException("onbekende wereldwijziging: " + wijziging);
        }

        /**
         * This text is part of the loop key in weg, so it has to include all four keys. Two worlds
         * that differ only in a key left out would count as the same visit, and a walk could stop
         * early.
         */
        @Override public String toString() {
            return "overzicht=" + overzicht + ", paneel-via=" + paneelVia
                    + ", speelt=" + speelt + ", lijst=" + lijst;
        }
    }

    /**
     * One row of the table. vanaf is matched with equals, mits is a condition for Wereld.past or
     * null for every world, naar is the destination, and zet is an optional single world change
     * that weg applies after the step. Nothing in this class reads waarom.
     */
    static final class Stap {
        final String vanaf, mits, naar, zet, waarom;

        /** Een stap die de wereld niet wijzigt. */
        Stap(String vanaf, String mits, String naar, String waarom) {
            // Passes null for zet, so weg keeps the current world after this step.
            this(vanaf, mits, naar, null, waarom);
        }

        Stap(String vanaf, String mits, String naar, String zet, String waarom) {
            this.vanaf = vanaf;
            this.mits = mits;
            this.naar = naar;
            this.zet = zet;
            this.waarom = waarom;
        }
    }

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private Overgangen() {}
}
