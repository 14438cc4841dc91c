package nl.brimevo.launcher;

/**
 * Gebaren met een vastgehouden toets en de tijden daarvoor.
 */
final class Vasthouden {

    /** Drempel 0: wat Android zelf als lang drukken rekent. */
    static final long ANDROID = 0;

    /** Hoe vaak de dagsprong in de gids herhaalt. */
    static final long DAGSPRONG_HERHAAL_MS = 600;

    /** Hoe snel het zappen bij vasthouden stapt. */
    static final long ZAP_STAP_MS = 200;

    /**
     * Wat er onder welke toets zit als je hem vasthoudt.
     */
    enum Gebaar {
        /**
         * Fields: key, place, action, threshold in ms (0 is Android's own long press), merk and
         * zonderMerk; in these entries exactly one of the last two is filled.
         */
        TERUG_AFSLUITEN("Terug", "overal",
                "de pil: nog een keer Terug sluit", Vasthouden.ANDROID, "{terug_lang}", ""),
        FAVORIET("OK", "zenderlijst",
                "zet een zender vast of los", Vasthouden.ANDROID, "{ok_lang}", ""),
        KIJKLIJST("OK", "tegelraster",
                "op de kijklijst of eraf, zonder het venster", Vasthouden.ANDROID, "{ok_lang}", ""),
        ZOEKVELD_WISSEN("OK", "wistoets in Zoeken",
                "maakt het zoekveld leeg", Vasthouden.ANDROID, "",
                "de wistoets zegt zelf wat hij doet; lang is 'hetzelfde, maar dan helemaal'"),
        STREAMINFO_OMHOOG("omhoog", "beeld",
                "het venster met stroominformatie", 2000, "",
                "een venster voor wie het zoekt; twee seconden zodat het niet per ongeluk opent"),
        STREAMINFO_INFO("INFO", "beeld",
                "het venster met stroominformatie", 2000, "",
                "de toets heet al info; zelfde drempel als omhoog"),
        /**
         * The texts "0,6 s" and "five per second" must match DAGSPRONG_HERHAAL_MS and ZAP_STAP_MS.
         */
        GIDS_DAGSPRONG("omhoog/omlaag", "gids",
                "een dag terug of vooruit, elke 0,6 s", 1000, "{omhoog_lang}", ""),
        ZAP_BLADEREN("CH+/CH-", "beeld",
                "loopt met de balk door de zenders, vijf per seconde; loslaten zet de zender op", Vasthouden.ANDROID, "",
                "ontdekt zichzelf: de balk loopt mee; lang is hetzelfde maar dan meer");
        /** De toets. */
        final String toets;
        /** Waar het gebaar geldt. */
        final String waar;
        /** Wat het gebaar doet. */
        final String wat;
        /** Hoe lang vasthouden, in milliseconden; 0 is ANDROID. */
        final long drempelMs;
        /** Het merk voor in de tekst, of leeg. */
        final String merk;
        /** De uitleg als er geen merk is. */
        final String zonderMerk;

        Gebaar(String toets, String waar, String wat, long drempelMs, String merk, String zonderMerk) {
            this.toets = toets;
            this.waar = waar;
            this.wat = wat;
            this.drempelMs = drempelMs;
            this.merk = merk;
            this.zonderMerk = zonderMerk;
        }
    }

    private Vasthouden() {
    }

    /**
     * Of er weer een stap mag: de eerste altijd, daarna pas na drempelMs.
     *
     * @param laatsteStap de vorige stap, of 0 als er nog geen was
     * @param drempelMs   de tijd tussen twee stappen
     */
    static boolean magStap(long laatsteStap, long nu, long drempelMs) {
        // With laatsteStap 1000 and a threshold of 200, nu 1199 gives false and 1200 gives true.
        return laatsteStap <= 0 || nu - laatsteStap >= drempelMs;
    }

    /**
     * Of nu voor sluitOp ligt.
     *
     * @param sluitOp 0 als er niets te sluiten is
     */
    static boolean sluitNu(long nu, long sluitOp) {
        // True only strictly before sluitOp; sluitOp 0 never closes.
        return sluitOp > 0 && nu < sluitOp;
    }
}
