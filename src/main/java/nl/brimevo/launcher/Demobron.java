package nl.brimevo.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * De ingebouwde demobron: films van het dashboard onder /demo/, met hun
 * vermelding, en de aan/uit-stand die het toestel aan het dashboard meldt.
 */
final class Demobron {

    private Demobron() {}

    /** Het id van de demobron. */
    static final String ID = "demo";

    /** Het pad van de demolijst op het dashboard. */
    static final String PAD = "/demo/demo.m3u";

    private static final String BESTAND = "demo";
    /** Per film: bestandsnaam, titel en site. */
    static final String[][] FILMS = {
            {"big-buck-bunny", "Big Buck Bunny",  "peach.blender.org"},
            {"sintel",         "Sintel",          "durian.blender.org"},
            {"tears-of-steel", "Tears of Steel",  "mango.blender.org"},
    };
    private static final String MAKER   = "Blender Foundation";
    private static final String LICENTIE = "CC BY 3.0";

    /** Het adres van de demolijst, of leeg zonder dashboard. */
    static String adres(Context context) {
        String dashboard = dashboardAdres(context);
        return dashboard.isEmpty() ? "" : dashboard + PAD;
    }

    /** Of dit adres onder de demo van het dashboard valt. */
    static boolean isDemo(Context context, String adres) {
        return isDemo(dashboardAdres(context), adres);
    }

    static boolean isDemo(String dashboard, String adres) {
        if (adres == null || adres.isEmpty()) return false;
        String voorvoegsel = voorvoegsel(dashboard);
        // Without a dashboard there is no prefix, so no address counts as demo.
        return !voorvoegsel.isEmpty() && adres.startsWith(voorvoegsel);
    }

    /** Of het een demo onder live/ is. */
    static boolean isLus(Context context, String adres) {
        return isLus(dashboardAdres(context), adres);
    }

    static boolean isLus(String dashboard, String adres) {
        if (!isDemo(dashboard, adres)) return false;
        return adres.startsWith(voorvoegsel(dashboard) + "live/");
    }

    /** De vermelding van maker en licentie voor een demofilm, of leeg. */
    static String vermelding(Context context, String adres) {
        return vermelding(dashboardAdres(context), adres);
    }

    static String vermelding(String dashboard, String adres) {
        if (!isDemo(dashboard, adres)) return "";
        // De bestandsnaam zonder extensie.
        String bestand = adres.substring(adres.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        int punt = bestand.indexOf('.');
        if (punt >= 0) bestand = bestand.substring(0, punt);
        for (String[] film : FILMS) {
            if (film[0].equals(bestand)) {
                // This gives, for example, "Sintel · Blender Foundation · CC BY 3.0 ·
                // durian.blender.org".
                return film[1] + " · " + MAKER + " · " + LICENTIE + " · " + film[2];
            }
        }
        return "";
    }

    /** Het begin dat alle demoadressen delen, of leeg zonder dashboard. */
    private static String voorvoegsel(String dashboard) {
        if (dashboard == null || dashboard.isEmpty()) return "";
        return dashboard + "/demo/";
    }

    /** Het dashboardadres zonder slash aan het eind; alleen een niet-leeg adres wordt onthouden. */
    private static String dashboardAdres(Context context) {
        String adres = dashboard;
        if (adres == null) {
            adres = new Dashboard(context).adres().trim();
            while (adres.endsWith("/")) adres = adres.substring(0, adres.length() - 1);
            // An empty address is not cached, so the next call asks Dashboard again. vergeet()
            // forces a fresh read after the address changes.
            if (!adres.isEmpty()) dashboard = adres;
        }
        return adres;
    }

    /** Vergeet het onthouden dashboardadres. */
    static void vergeet() {
        dashboard = null;
    }

    /** Het onthouden dashboardadres, of null. */
    private static volatile String dashboard;

    /** De stand waar de gebruiker om vroeg: "aan", "uit" of leeg. */
    private static final String GEVRAAGD = "gevraagd";

    /** De twee standen die gevraagd kunnen worden. */
    static final String AAN = "aan", UIT = "uit";

    /** Of de demo is weggehaald. */
    private static final String WEGGEHAALD = "weggehaald";

    /** Of er een antwoord van het dashboard verwacht wordt. */
    private static volatile boolean antwoordVerwacht = false;

    /** Het eigen voorkeurenbestand van de demo. */
    private static SharedPreferences opslag(Context context) {
        return context.getApplicationContext().getSharedPreferences(BESTAND, Context.MODE_PRIVATE);
    }

    /** Of de demo ingebouwd geldt: beide vlaggen uit en een bron gegeven. */
    static boolean ingebouwd(boolean gekoppeld, boolean weggehaald, String bron) {
        return !gekoppeld && !weggehaald && bron != null && !bron.isEmpty();
    }

    /** Of de demo is weggehaald. */
    static boolean weggehaald(Context context) {
        return opslag(context).getBoolean(WEGGEHAALD, false);
    }

    static void zetWeggehaald(Context context, boolean weggehaald) {
        opslag(context).edit().putBoolean(WEGGEHAALD, weggehaald).apply();
    }

    /** Bewaar de gevraagde stand. */
    static synchronized void vraag(Context context, String stand) {
        opslag(context).edit().putString(GEVRAAGD, stand).apply();
    }

    /** Of er een antwoord verwacht werd; zet dat meteen terug. */
    static boolean neemAntwoord() {
        // This returns true at most once for each geleverd call.
        boolean verwacht = antwoordVerwacht;
        antwoordVerwacht = false;
        return verwacht;
    }

    /** De stand die aan het dashboard gemeld moet worden. */
    static synchronized String teMelden(Context context, boolean bekendIs) {
        return teMelden(bekendIs, opslag(context).getString(GEVRAAGD, ""), weggehaald(context));
    }

    /** Het dashboard heeft de stand ontvangen: een gelijke vraag en het weggehaald-merk vervallen. */
    static synchronized void geleverd(Context context, String gevraagd) {
        antwoordVerwacht = true;
        SharedPreferences.Editor e = opslag(context).edit();
        // The stored request is cleared only if it still equals what was reported, so a newer
        // request made meanwhile survives. gevraagd must not be null.
        if (gevraagd.equals(opslag(context).getString(GEVRAAGD, ""))) e.remove(GEVRAAGD);
        // The weggehaald mark is always cleared once the dashboard has a stand.
        e.remove(WEGGEHAALD).apply();
    }

    /**
     * De stand die dit toestel aan het dashboard meldt: de gevraagde stand,
     * anders "uit" als de demo is weggehaald, anders leeg.
     */
    static String teMelden(boolean vers, String gevraagd, boolean weggehaald) {
        // Without vers, nothing is reported at all.
        if (!vers) return "";
        // Stored values other than "aan" and "uit" are ignored.
        if (AAN.equals(gevraagd) || UIT.equals(gevraagd)) return gevraagd;
        return weggehaald ? UIT : "";
    }

    /**
     * Of de demo aan staat. Zonder vers telt alleen of hij is weggehaald; anders
     * de te melden stand, of de standaard als er niets te melden is.
     */
    static boolean staatAan(boolean vers, boolean standaard, String gevraagd, boolean weggehaald) {
        // Without vers, a stored request is ignored and only weggehaald counts.
        if (!vers) return !weggehaald;
        // For example, an empty request with weggehaald gives "uit" and so false. An empty request
        // without weggehaald gives "" and so the standaard.
        String stand = teMelden(true, gevraagd, weggehaald);
        return stand.isEmpty() ? standaard : AAN.equals(stand);
    }

    /** Zoals hierboven, met de bewaarde vraag. */
    static boolean staatAan(Context context, boolean vers, boolean standaard) {
        return staatAan(vers, standaard,
                opslag(context).getString(GEVRAAGD, ""), weggehaald(context));
    }
}
