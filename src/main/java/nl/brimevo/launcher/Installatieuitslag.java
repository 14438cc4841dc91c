package nl.brimevo.launcher;

import java.util.Locale;

/**
 * Zet de uitslag van een installatie (statusgetal, keuringscode en melding) om in een {@link Soort}.
 * Zuivere functies zonder {@code android.*}.
 */
final class Installatieuitslag {
    static final int KEURING_MISLUKT = -22;
    static final int KEURING_TE_LAAT = -21;
    static final int STATUS_AFGEBROKEN = 3;
    static final int STATUS_CONFLICT = 5;
    static final int STATUS_GEBLOKKEERD = 2;
    static final int STATUS_GELUKT = 0;
    static final int STATUS_MISLUKT = 1;
    static final int STATUS_ONGELDIG = 4;
    static final int STATUS_ONVERENIGBAAR = 7;
    static final int STATUS_OPSLAG = 6;

    private Installatieuitslag() {
    }

    /** Hoe een installatie afliep. */
    enum Soort {
        GELUKT,
        AFGEBROKEN,      // afgebroken zonder keuring
        GEWEIGERD,       // afgebroken door een keuringsstap
        NIET_TOEGESTAAN, // afgebroken terwijl er geen toestemming was
        MISLUKT,         // elke andere status
        FOUT,            // ongeldig, conflict, opslag of onverenigbaar
        VRAAGT_HANDELING
    }

    /**
     * Kiest de soort bij een status. Een afgebroken installatie telt als geweigerd wanneer de
     * keuringscode of het woord "verif" in de melding op een keuring wijst.
     *
     * @param status    het statusgetal van de installatie
     * @param keuring   de keuringscode
     * @param bericht   de statusmelding (mag {@code null})
     */
    static Soort kies(int status, int keuring, String bericht) {
        // Statuses 1 and 2 (mislukt, geblokkeerd) and any unknown value fall through to MISLUKT.
        switch (status) {
            case STATUS_GELUKT:
                return Soort.GELUKT;
            case STATUS_AFGEBROKEN:
                // Only an aborted status looks at the check code and message; every other status
                // ignores them.
                return keuring(keuring, bericht) ? Soort.GEWEIGERD : Soort.AFGEBROKEN;
            case STATUS_ONGELDIG:
            case STATUS_CONFLICT:
            case STATUS_OPSLAG:
            case STATUS_ONVERENIGBAAR:
                return Soort.FOUT;
            default:
                return Soort.MISLUKT;
        }
    }

    /** Een afgebroken installatie zonder toestemming wordt {@link Soort#NIET_TOEGESTAAN}. */
    static Soort naToestemming(Soort soort, boolean ingevoerd) {
        // Only AFGEBROKEN is rewritten, so GEWEIGERD stays GEWEIGERD even without permission; pass
        // in the result of kies.
        return soort == Soort.AFGEBROKEN && !ingevoerd ? Soort.NIET_TOEGESTAAN : soort;
    }

    private static boolean keuring(int keuring, String bericht) {
        if (keuring == KEURING_MISLUKT || keuring == KEURING_TE_LAAT) return true;
        // Lower-casing with Locale.ROOT makes "Verification failed" match in any default locale; a
        // null message never counts as a check.
        return bericht != null && bericht.toLowerCase(Locale.ROOT).contains("verif");
    }

    /** De naam van de soort in kleine letters. */
    static String woord(Soort soort) {
        // Locale.ROOT keeps the word stable across device locales, e.g. NIET_TOEGESTAAN gives
        // "niet_toegestaan".
        return soort.name().toLowerCase(Locale.ROOT);
    }
}
