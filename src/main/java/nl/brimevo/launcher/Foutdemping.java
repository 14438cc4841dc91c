package nl.brimevo.launcher;

/**
 * Onthoudt welke fout het laatst optrad en hoe vaak die op rij terugkwam, zodat
 * herhalingen van dezelfde fout niet telkens als nieuwe fout worden gemeld.
 */
final class Foutdemping {

    /**
     * A null fault gets this same key, so nieuw(null) right after start or herstel counts as a
     * repeat, not as a new fault.
     */
    private static final String GEEN = "";

    private String vorige = GEEN;
    private int achtereen;
    private long eersteMs;

    /**
     * Wat deze fout herkenbaar maakt: klassenaam plus (ingekorte) melding. Meldingen die
     * alleen in een getal verschillen krijgen dezelfde sleutel.
     */
    static String sleutel(Throwable fout) {
        if (fout == null) return GEEN;

        String bericht = fout.getMessage() != null ? fout.getMessage() : GEEN;
        // Truncation happens before digits are replaced, so messages that differ only after 160
        // characters share a key.
        if (bericht.length() > 160) bericht = bericht.substring(0, 160);

        /* Elk getal wordt N, zodat "bit offset 1991" en "bit offset 3879" samenvallen. */
        return fout.getClass().getSimpleName() + ": " + bericht.replaceAll("\\d+", "N");
    }

    /**
     * Telt deze fout mee.
     *
     * @return {@code true} als het een andere fout is dan de vorige.
     */
    boolean nieuw(Throwable fout, long nu) {
        String sleutel = sleutel(fout);

        if (!sleutel.equals(vorige)) {
            vorige = sleutel;
            achtereen = 1;
            eersteMs = nu;
            return true;
        }

        achtereen++;
        return false;
    }

    /** Hoe vaak dezelfde fout op rij is opgetreden. */
    int achtereen() {
        return achtereen;
    }

    /**
     * Meldt het herstel na een reeks fouten en wist de telling — of {@code null} als er
     * geen fout openstond.
     */
    String herstel(long nu) {
        if (vorige.equals(GEEN)) return null;

        // Integer division truncates, so 4,500 ms gives 4 s. The max keeps the result at 0 if nu
        // is earlier than eersteMs.
        long secs = Math.max(0, (nu - eersteMs) / 1000);
        int keer = achtereen;

        vorige = GEEN;
        achtereen = 0;
        eersteMs = 0;

        return "weer bereikbaar na " + keer + " pogingen en " + secs + " s";
    }

    /** Een melding voor een herhaalde fout, met de sleutel en hoe vaak die al op rij kwam. */
    String herhaling(String melding) {
        // Shows the current key and count, so call it after nieuw() has counted the fault.
        return melding + " (" + vorige + ", " + achtereen + "e keer)";
    }
}
