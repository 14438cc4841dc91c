/*
 * Maps the stored accent choice to a colour resource and resolves it to a colour int, with
 * fallbacks. stand reads the preference and geldig replaces any unknown value with green. The
 * colour getters go through rand, which gives 0 when the accent_aan resource is off or when white
 * is chosen; each caller then picks its own fallback colour. Static state can fix the colour for
 * the rest of the process and records a one-shot "just changed" flag.
 */
package nl.brimevo.launcher;

import android.content.Context;

public final class Accent {

    public static final String GROEN = "groen";
    public static final String BLAUW = "blauw";
    public static final String PAARS = "paars";
    public static final String ORANJE = "oranje";
    public static final String TURKOOIS = "turkoois";
    public static final String ROOD = "rood";
    public static final String WIT = "wit";

    static final String SLEUTEL = "speler_accent";
    public static final String STANDAARD = GROEN;

    public static final String[] ALLE = {GROEN, BLAUW, PAARS, ORANJE, TURKOOIS, ROOD, WIT};

    private Accent() {}

    public static String stand(Context context) {
        return geldig(Voorkeur.tekst(context, SLEUTEL, STANDAARD));
    }

    /**
     * Unknown or null choices fall back to green.
     */
    static String geldig(String gekozen) {
        for (String kleur : ALLE) {
            if (kleur.equals(gekozen)) {
                return kleur;
            }
        }
        return GROEN;
    }

    /**
     * White is the only choice that does not tint.
     */
    static boolean kleurt(String gekozen) {
        return !WIT.equals(geldig(gekozen));
    }

    static int kleurbron(String gekozen) {
        switch (geldig(gekozen)) {
            case BLAUW: return R.color.accent_blauw;
            case PAARS: return R.color.accent_paars;
            case ORANJE: return R.color.accent_oranje;
            case TURKOOIS: return R.color.accent_turkoois;
            case ROOD: return R.color.accent_rood;
            // 0 means "no accent colour"; callers swap in their own fallback resource.
            case WIT: return 0;
            case GROEN:
            default:
                return R.color.accent_groen;
        }
    }

    /**
     * Process-wide static state shared by all callers of rand.
     */
    private static boolean vastgelegd = false;
    private static int vasteRand = 0;
    private static boolean netGewisseld = false;

    static void legVast(android.content.Context context) {
        // Cleared first so rand reads the current preference instead of returning the old fixed
        // colour.
        vastgelegd = false;
        vasteRand = rand(context);
        vastgelegd = true;
    }

    static void meldWissel() {
        netGewisseld = true;
    }

    static boolean wisselGezien() {
        // One-shot flag: reading it also clears it, so only the first caller after meldWissel sees
        // true.
        boolean gezien = netGewisseld;
        netGewisseld = false;
        return gezien;
    }

    static int openbron(String gekozen) {
        int bron = kleurbron(gekozen);
        return bron == 0 ? R.color.rand_focus : bron;
    }

    static int merkbron(String gekozen) {
        int bron = kleurbron(gekozen);
        return bron == 0 ? R.color.merk_plus : bron;
    }

    static int open(android.content.Context context) {
        android.content.res.Resources hulpbron = context.getResources();
        // With accents off, open shows the brand colour, not the focus colour.
        if (!hulpbron.getBoolean(R.bool.accent_aan)) {
            return context.getColor(R.color.merk_plus);
        }
        int accent = rand(context);
        if (accent != 0) {
            return accent;
        }
        return context.getColor(R.color.rand_focus);
    }

    static int merk(android.content.Context context) {
        int accent = rand(context);
        if (accent != 0) {
            return accent;
        }
        return context.getColor(R.color.merk_plus);
    }

    static int rand(android.content.Context context) {
        android.content.res.Resources hulpbron = context.getResources();
        if (!hulpbron.getBoolean(R.bool.accent_aan)) {
            return 0;
        }
        // Once legVast has run, later preference changes are not seen until it runs again.
        if (vastgelegd) {
            return vasteRand;
        }
        int bron = kleurbron(stand(context));
        return bron == 0 ? 0 : context.getColor(bron);
    }
}
