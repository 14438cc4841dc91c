package nl.brimevo.launcher;

import android.content.Context;

/** Het vanzelf starten van de volgende aflevering. */
final class VolgendeAflevering {

    /** De voorkeurssleutel. */
    static final String SLEUTEL = "volgende_vanzelf";
    /** De waarde waarmee het vanzelf starten uit staat. */
    static final String UIT = "uit";

    /** Na zoveel afleveringen achter elkaar... */
    static final int ACHTER_ELKAAR = 3;
    /** ...en zo lang zonder toets wordt er niet meer afgeteld. */
    static final long ZONDER_TOETS_MS = 90L * 60L * 1000L;
    static final int AFTELLEN_SECONDEN = 15;
    static final long VOORSTEL_MS = 6_000L;

    private VolgendeAflevering() {}

    /** Staat het vanzelf starten aan? */
    static boolean aan(Context context) {
        // Any value other than "uit", including none at all, means on.
        return !UIT.equals(Voorkeur.tekst(context, SLEUTEL, ""));
    }

    /** De index van de uitvoering met dit merk, of de eerste als er geen is. */
    static int uitvoeringZoals(Serie.Aflevering aflevering, String merk) {
        // No match, or no usable input, falls back to index 0.
        if (aflevering == null || merk == null || merk.isEmpty()) return 0;
        for (int ix = 0; ix < aflevering.uitvoeringen.size(); ix++) {
            if (merk.equals(aflevering.uitvoeringen.get(ix).merk)) return ix;
        }
        return 0;
    }

    /** Moet er dit keer afgeteld worden? */
    static boolean telAf(boolean voorkeur, int opEenRij, long duurMs) {
        // Example: after 3 episodes in a row and 95 minutes without a key (more than 5_400_000
        // ms), there is no countdown. If either one is still under its limit, the countdown
        // continues.
        return voorkeur && (opEenRij < ACHTER_ELKAAR || duurMs < ZONDER_TOETS_MS);
    }
}
