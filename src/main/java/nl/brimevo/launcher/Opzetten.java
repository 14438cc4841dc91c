/*
 * Describes every way playback of a stream can start as a fixed table. Each Ingang entry records
 * whether a viewer or the app itself triggers it, which kind of sameness with what already plays
 * it checks (Zelfde), and what then happens (Dan). It also holds three text fields: the trigger,
 * the handling methods and the reason for any deviation. NORM_ZELFDE and NORM_DAN set the default
 * pair, which volgtDeNorm and afwijkingZonderReden test each entry against; zelfdeZender compares
 * two live channels by key and address.
 */
package nl.brimevo.launcher;

final class Opzetten {

    private Opzetten() {}

    enum Zelfde {
        OBJECT,
        SLEUTEL_ADRES,
        ADRES,
        SLEUTEL,
        INDEX,
        GEEN
    }

    enum Dan {
        OVERSLAAN,
        OVERSLAAN_ALS_GEZOND,
        OPNIEUW,
        KAN_NIET
    }

    /**
     * Only KIJKER entries are held to the norm by afwijkingZonderReden; MACHINE entries may leave
     * it without a reason unless their Dan is KAN_NIET.
     */
    enum Door { KIJKER, MACHINE }

    static final Zelfde NORM_ZELFDE = Zelfde.SLEUTEL_ADRES;
    static final Dan NORM_DAN = Dan.OVERSLAAN_ALS_GEZOND;

    /**
     * True only when both are non-null, both have soort "live", and both sleutel() and adres are
     * equal; any other soort never matches, not even the same object against itself.
     */
    static boolean zelfdeZender(Zender a, Zender b) {
        return a != null && b != null
            && "live".equals(a.soort) && "live".equals(b.soort)
            && a.sleutel().equals(b.sleutel())
            && a.adres.equals(b.adres);
    }

    /**
     * For each entry, reden justifies leaving the norm; an empty or whitespace-only reden counts
     * as none. Checked entry by entry, every KAN_NIET entry and every KIJKER entry off the norm
     * has a non-empty reden, so afwijkingZonderReden is false for the whole table. No reden starts
     * with "kandidaat".
     */
    enum Ingang {

        ZENDERLIJST_OK(Door.KIJKER, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN_ALS_GEZOND,
            "OK op een zender in de zenderlijst", "onItemClick van de zenderlijst", ""),

        BALK_OK(Door.KIJKER, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN_ALS_GEZOND,
            "OK op de balk na bladeren", "bevestigBladeren", ""),

        ZAPPEN(Door.KIJKER, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN_ALS_GEZOND,
            "CH of omhoog/omlaag op het beeld", "springNaar", ""),

        GIDS_PROGRAMMA(Door.KIJKER, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN_ALS_GEZOND,
            "OK op het lopende programma in de gidskolom", "zapNaarProgramma", ""),

        HERINNERING(Door.KIJKER, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN_ALS_GEZOND,
            "een herinnering aannemen", "zapNaarProgramma (herinnering aangenomen)", ""),

        HERINNERVENSTER_KIJKEN(Door.KIJKER, Zelfde.SLEUTEL, Dan.OVERSLAAN,
            "Kijken in het herinnervenster", "Herinnervensterkant.naKijken",
            "de knop staat er niet als dezelfde zender in welke kwaliteit ook al " +
            "echt speelt (de sleutel is het gidskanaal): voor een herinnering aan " +
            "een programma is elke kwaliteit goed - gekozen door de eigenaar op " +
            "18-11-2026. Staat de knop er wel (de zender speelt als " +
            "voorbeeld, of niet), dan loopt hij via zapNaarProgramma en geldt de norm"),

        ZENDERVENSTER_KIJKEN(Door.KIJKER, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN_ALS_GEZOND,
            "Kijken in het zendervenster (uit Zoeken)", "Zendervensterkant.naKijken", ""),


        UITVOERING_ZENDER(Door.KIJKER, Zelfde.OBJECT, Dan.OVERSLAAN,
            "een andere kwaliteit van de zender die speelt",
            "naUitvoering, wisselNaarUitvoering", "een uitvoering is een ander ADRES van dezelfde sleutel; dezelfde kiezen doet niets"),

        UITVOERING_FILM(Door.KIJKER, Zelfde.INDEX, Dan.OVERSLAAN,
            "een andere kwaliteit van de film of aflevering",
            "naUitvoering", "geen live; dezelfde uitvoering kiezen doet niets, een andere is een ander bestand en begint opnieuw"),

        UITWIJKEN(Door.KIJKER, Zelfde.GEEN, Dan.KAN_NIET,
            "een voorstel van Uitwijken aannemen",
            "neemVoorstelAan, wisselNaarUitvoering", "het voorstel is per definitie een andere uitvoering dan die speelt"),

        TERUGKIJKEN(Door.KIJKER, Zelfde.GEEN, Dan.KAN_NIET,
            "een programma terugkijken", "speelTerug",
            "een stuk archief is altijd een nieuwe stroom (soort TERUG), nooit de live zender die speelt"),

        FILM(Door.KIJKER, Zelfde.GEEN, Dan.OPNIEUW,
            "Afspelen of Verder kijken in het filmvenster", "Filmvensterkant.naAfspelen",
            "geen live: een film begint op de gekozen plek (het begin of waar hij stond)"),

        AFLEVERING(Door.KIJKER, Zelfde.GEEN, Dan.OPNIEUW,
            "een aflevering afspelen, ook de volgende", "Filmvensterkant.naAfleveringAfspelen",
            "geen live: een aflevering begint op de gekozen plek"),

        TERUG_NAAR_LIVE(Door.KIJKER, Zelfde.GEEN, Dan.KAN_NIET,
            "van een stuk archief terug naar live (Terug, het einde, of mislukt)",
            "terugNaarLive", "er speelt een stuk archief (soort TERUG); live is dus nooit wat er speelt"),


        VOORBEELD(Door.MACHINE, Zelfde.OBJECT, Dan.OVERSLAAN,
            "het beeld volgt de cursor in de gidskolom", "voorbeeldKlok",
            "een voorbeeld, geen keuze: de cursor begint op de spelende zender"),

        VOORBEELD_TERUG(Door.MACHINE, Zelfde.OBJECT, Dan.OVERSLAAN,
            "de zender van voor het voorbeeld terugzetten", "herstelZenderNaVoorbeeld",
            "speelt hij nog, dan is er niets terug te zetten"),

        NIEUWE_LIJST(Door.MACHINE, Zelfde.SLEUTEL_ADRES, Dan.OVERSLAAN,
            "een verse lijst of een andere bron", "neemOver",
            "zelfde sleutel en adres: alleen het exemplaar uit de verse lijst overnemen, " +
            "ook als hij hapert - er vraagt geen kijker om opnieuw; een ander adres van " +
            "dezelfde uitvoering zet hem stil om"),

        HERVATTEN(Door.MACHINE, Zelfde.GEEN, Dan.KAN_NIET,
            "terug in beeld na HOME, een herbouw van de stroom, of verder na de slaaptimer",
            "hervatNaTerugkomen", "de stroom is losgelaten: opnieuw opzetten is de enige weg"),

        START(Door.MACHINE, Zelfde.GEEN, Dan.KAN_NIET,
            "het eerste beeld bij het openen, buiten kijk() om", "startDirect, startViaBron",
            "er speelt nog niets; buiten kijk() omdat het bewaarde adres er al is voor de lijst");

        final Door door;
        final Zelfde zelfde;
        final Dan dan;
        /**
         * The code reads only reden, through trim, isEmpty and startsWith; waar and methode are
         * descriptive text.
         */
        final String waar, methode, reden;

        Ingang(Door door, Zelfde zelfde, Dan dan, String waar, String methode, String reden) {
            this.door = door;
            this.zelfde = zelfde;
            this.dan = dan;
            this.waar = waar;
            this.methode = methode;
            this.reden = reden;
        }

        /**
         * Both fields must match: NIEUWE_LIJST has the norm's SLEUTEL_ADRES but Dan.OVERSLAAN, so
         * it is off the norm.
         */
        boolean volgtDeNorm() {
            return zelfde == Opzetten.NORM_ZELFDE && dan == Opzetten.NORM_DAN;
        }

        /**
         * KAN_NIET is checked first and for both Door values, so even a machine entry with
         * KAN_NIET needs a reason. For other Dan values, only viewer entries off the norm need
         * one. Example: UITVOERING_ZENDER is KIJKER with OBJECT and OVERSLAAN, so it is off the
         * norm, but it has a reden, so the result is false.
         */
        boolean afwijkingZonderReden() {
            if (dan == Dan.KAN_NIET) {
                return reden.trim().isEmpty();
            }
            return door == Door.KIJKER && !volgtDeNorm()
                && reden.trim().isEmpty();
        }

        /**
         * Case-sensitive prefix test on the untrimmed reden, so a leading space makes it false.
         */
        boolean kandidaat() {
            return reden.startsWith("kandidaat");
        }

    }
}
