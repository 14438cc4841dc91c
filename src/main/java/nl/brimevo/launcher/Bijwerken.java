/*
 * Keeps two small JSON records under Opslag.dir: the state of a downloaded newer version
 * (bijwerken.json, plus its files in the bijwerken folder) and a reminder that an update was just
 * performed (bijgewerkt.json). The static methods that touch those files are synchronized on the
 * class, so reads and rewrites of one file do not interleave across threads. klaar turns the
 * stored state into a Klaar only when it still counts against the running version code, and
 * bewaar, nietMeerTonen, noteerAutomatisch and vergeet change or remove that state. The many
 * "pure" methods take plain values and hold the decision rules, so they can be checked without
 * files or a clock.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Houdt de staat bij van een gedownloade nieuwe versie (bijwerken.json) en de herinnering
 * aan een net uitgevoerde bijwerking (bijgewerkt.json).
 */
class Bijwerken {

    /**
     * Only static members, so no instance is ever made.
     */
    private Bijwerken() {}

    /** De map met gedownloade versies. */
    static final String MAP = "bijwerken";
    /**
     * Holds the keys versiecode, versienaam, changelog, bestand and adres, plus stil and
     * automatisch_geprobeerd only when they were set for the same version.
     */
    private static final String STAAT = "bijwerken.json";
    /** De herinnering dat er net is bijgewerkt. */
    static final String BIJGEWERKT = "bijgewerkt.json";
    /** Het download-adres uit het versieblad. */
    private static final String ADRES = "adres";
    /** Het venster komt voor deze versie niet meer vanzelf. */
    private static final String STIL = "stil";
    /** Welke versiecode al automatisch geprobeerd is. */
    private static final String GEPROBEERD = "automatisch_geprobeerd";

    // De uitslag van een ronde.
    static final int BIJ = 1;
    static final int NIEUWER = 2;
    /**
     * ONBEREIKBAAR is 0, and naDeRonde also maps any value other than BIJ or NIEUWER to it.
     */
    static final int ONBEREIKBAAR = 0;

    /** Binnen welke tijd na het bijwerken de herinnering nog meetelt. */
    static final long TERUG_OPENEN_MS = 10 * 60 * 1000L;

    /** De map voor nieuwe versies, zo nodig aangemaakt. */
    static File map(Context context) {
        // A failed mkdirs is only logged, so the returned folder may not exist; ruimOp then gets
        // null from listFiles and does nothing.
        File dir = new File(Opslag.dir(context), MAP);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("player", "bijwerken: map niet te maken");
        }
        return dir;
    }

    /** De eigen versiecode, of 0 als die niet te lezen is. */
    static long eigenVersiecode(Context context) {
        try {
            // Any failure yields 0, and teltNog then treats every positive stored code as newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            Log.w("player", "bijwerken: eigen versiecode niet te lezen", e);
            return 0L;
        }
    }

    /** Wacht er een geschikte nieuwe versie, of null. */
    static Klaar klaar(Context context) {
        // When Uitgifte.zijlading() is false, nothing is reported, whatever state is stored.
        if (!Uitgifte.zijlading()) return null;
        JSONObject staat = lees(new File(Opslag.dir(context), STAAT));
        if (staat == null) return null;
        // A missing versiecode reads as 0, which teltNog always rejects; an empty bestand leaves
        // apk null and is judged as "no file".
        int code = staat.optInt("versiecode", 0);
        String bestand = staat.optString("bestand", "");
        File apk = bestand.isEmpty() ? null : new File(map(context), bestand);
        if (!telt(code, eigenVersiecode(context), bestand, apk != null && apk.isFile(), Installatieweg.zelf()))
            return null;
        // stil and adres come straight from the state, and the automatic attempt is carried over
        // only if it was noted for this same code.
        return new Klaar(code, staat.optString("versienaam", ""),
                staat.optString("changelog", ""), apk, staat.optBoolean(STIL, false),
                staat.optString(ADRES, ""), geprobeerdBlijft(staat, code));
    }

    /**
     * Telt een wachtende download nog? Pure grens, los van bestanden en klok.
     *
     * De versie moet nieuwer zijn dan de eigen. Zonder bestand telt hij alleen als er niet
     * zelf geïnstalleerd wordt; met bestand alleen als dat bestand er ook is.
     */
    static boolean telt(int code, long eigenVc, String bestand, boolean bestandBestaat, boolean zelf) {
        boolean geenBestand = bestand == null || bestand.isEmpty();
        // Example with code 5 and own code 4: no file name and zelf false gives true, zelf true
        // gives false; name "x.apk" gives true only when that file exists.
        return teltNog(code, eigenVc) && (geenBestand ? !zelf : bestandBestaat);
    }

    /** Blijft 'niet meer tonen' staan voor deze versiecode? Pure grens. */
    static boolean stilBlijft(JSONObject staat, int code) {
        // A stale stil flag from an earlier versiecode is dropped, so a new version shows up
        // again.
        return staat != null && staat.optInt("versiecode", 0) == code
                && staat.optBoolean(STIL, false);
    }

    /**
     * Blijft de automatische poging genoteerd? Alleen als de staat en de vlag over deze
     * versiecode gaan; anders 0. Pure grens.
     */
    static int geprobeerdBlijft(JSONObject staat, int installCode) {
        // Example: state versiecode 12 with automatisch_geprobeerd 12 gives 12 for installCode 12;
        // the same state gives 0 for 13, and so does automatisch_geprobeerd 11.
        if (staat == null || installCode <= 0 || staat.optInt("versiecode", 0) != installCode)
            return 0;
        return staat.optInt(GEPROBEERD, 0) == installCode ? installCode : 0;
    }

    /**
     * Noteert dat deze versiecode automatisch geprobeerd is. Leest de staat opnieuw en
     * noteert niets als die weg is of over een andere versie gaat.
     */
    static synchronized boolean noteerAutomatisch(Context context, int versiecode) {
        File staatBestand = new File(Opslag.dir(context), STAAT);
        // The state is re-read under the class lock rather than taken from an older Klaar, so a
        // bewaar for another version in between is not overwritten.
        JSONObject staat = lees(staatBestand);
        if (staat == null || staat.optInt("versiecode", 0) != versiecode) return false;
        try {
            staat.put(GEPROBEERD, versiecode);
            schrijf(staatBestand, staat.toString());
            return true;
        } catch (Exception e) {
            Log.w("player", "bijwerken: automatisch: de poging is niet te noteren", e);
            return false;
        }
    }

    /** De uitslag na een ronde: NIEUWER zonder wachtende versie wordt ONBEREIKBAAR. Pure grens. */
    static int naDeRonde(int uitslagRonde, Klaar klaar) {
        // NIEUWER stays NIEUWER only when a usable version is waiting; BIJ passes through;
        // everything else, including an unknown value, becomes ONBEREIKBAAR.
        if (uitslagRonde == NIEUWER) {
            if (klaar == null) return ONBEREIKBAAR;
            return NIEUWER;
        }
        if (uitslagRonde == BIJ) return BIJ;
        return ONBEREIKBAAR;
    }

    /** Leest bijgewerkt.json, of null. */
    static synchronized Bijgewerkt bijgewerkt(Context context) {
        return Bijgewerkt.uit(lees(new File(Opslag.dir(context), BIJGEWERKT)));
    }

    /** Vers bijgewerkt naar de huidige versie, en stond de speler voorop? Pure grens. */
    static boolean terugOpenen(Bijgewerkt staat, long nuCode, long nuMs) {
        // Both conditions must hold: a recent update to this version and voorop recorded as true.
        return versNaStil(staat, nuCode, nuMs) && staat.voorop;
    }

    /** Is er naar de huidige versie bijgewerkt, binnen {@link #TERUG_OPENEN_MS}? Pure grens. */
    static boolean versNaStil(Bijgewerkt staat, long nuCode, long nuMs) {
        if (staat == null || !bijgewerktNaar(staat, nuCode)) return false;
        // A negative age (clock set back) is rejected; with tijdMs 1000 and nuMs 601000 the age is
        // exactly 600000, not below TERUG_OPENEN_MS, so the result is false.
        long leeftijd = nuMs - staat.tijdMs;
        return leeftijd >= 0 && leeftijd < TERUG_OPENEN_MS;
    }

    /** Is er naar de huidige versie bijgewerkt, ongeacht de tijd? Pure grens. */
    static boolean naVensterTonen(Bijgewerkt staat, long nuCode) {
        return staat != null && bijgewerktNaar(staat, nuCode);
    }

    private static boolean bijgewerktNaar(Bijgewerkt staat, long nuCode) {
        // With a known target only that exact code counts; with target 0 any code above
        // vanVersiecode counts.
        if (staat.naarVersiecode > 0) return nuCode == staat.naarVersiecode;
        return nuCode > staat.vanVersiecode;
    }

    /** Stond de speler niet voorop, is de doelversie nog niet bereikt en is de herinnering vers? Pure. */
    static boolean weerVoorop(Bijgewerkt staat, long nuCode, long nuMs) {
        if (staat == null || staat.voorop) return false;
        // Without a target code the next code after van is assumed; example van 40, naar 0 gives
        // target 41, so nuCode 40 is still below it.
        long naar = staat.naarVersiecode > 0 ? staat.naarVersiecode : staat.vanVersiecode + 1;
        long leeftijd = nuMs - staat.tijdMs;
        return nuCode < naar && leeftijd >= 0 && leeftijd < TERUG_OPENEN_MS;
    }

    /** Zet in de herinnering dat de speler niet voorop stond. */
    static synchronized void nietMeerVoorop(Context context) {
        zetVoorop(context, false);
    }

    /** Zet de herinnering weer op voorop, als {@link #weerVoorop(Bijgewerkt, long, long)} dat toelaat. */
    static synchronized void weerVoorop(Context context) {
        // The nested calls to synchronized methods on the same class lock are reentrant, so this
        // does not block itself.
        if (weerVoorop(bijgewerkt(context), eigenVersiecode(context), System.currentTimeMillis()))
            zetVoorop(context, true);
    }

    /** Schrijft de herinnering opnieuw met de gegeven voorop-waarde, als die verandert. */
    private static void zetVoorop(Context context, boolean voorop) {
        Bijgewerkt staat = bijgewerkt(context);
        // Nothing is written when there is no reminder or the flag already has the wanted value.
        if (staat == null || staat.voorop == voorop) return;
        // All other fields, including tijdMs, are copied unchanged, so the ten-minute window still
        // runs from the original update time.
        noteerBijgewerkt(context, new Bijgewerkt(staat.vanVersiecode, staat.naarVersiecode,
                staat.naarVersienaam, staat.changelog, staat.tijdMs, voorop));
    }

    /** Schrijft de herinnering. Best-effort. */
    static synchronized boolean noteerBijgewerkt(Context context, Bijgewerkt staat) {
        try {
            // The whole file is replaced; failure only returns false after logging.
            schrijf(new File(Opslag.dir(context), BIJGEWERKT), staat.alsJson().toString());
            return true;
        } catch (Exception e) {
            Log.w("player", "bijwerken: automatisch: bijgewerkt.json niet te schrijven", e);
            return false;
        }
    }

    /** Haalt de herinnering weer weg. */
    static synchronized void wisBijgewerkt(Context context) {
        File bestand = new File(Opslag.dir(context), BIJGEWERKT);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (bestand.isFile() && !bestand.delete())
            Log.w("player", "bijwerken: automatisch: bijgewerkt.json niet te verwijderen");
    }

    /**
     * Bewaart de staat van een gedownloade versie en ruimt andere bestanden in de map op.
     * 'Niet meer tonen' en de automatische poging blijven staan als ze over dezelfde versie gaan.
     */
    static synchronized void bewaar(Context context, int versiecode, String versienaam, String changelog,
            File bestand, String adres) {
        try {
            // The old state is read before it is overwritten so stil and the automatic attempt can
            // be kept for the same versiecode.
            JSONObject oud = lees(new File(Opslag.dir(context), STAAT));
            boolean stil = stilBlijft(oud, versiecode);
            int geprobeerd = geprobeerdBlijft(oud, versiecode);
            JSONObject staat = new JSONObject();
            staat.put("versiecode", versiecode);
            staat.put("versienaam", versienaam);
            staat.put("changelog", changelog);
            // Only the name is stored; klaar resolves it again inside map(context).
            staat.put("bestand", bestand == null ? "" : bestand.getName());
            staat.put(ADRES, adres == null ? "" : adres);
            if (stil) staat.put(STIL, true);
            if (geprobeerd > 0) staat.put(GEPROBEERD, geprobeerd);
            schrijf(new File(Opslag.dir(context), STAAT), staat.toString());
            // Cleanup runs only after the new state is written, and keeps just the file with the
            // same name as bestand; a null bestand empties the folder.
            ruimOp(context, bestand);
        } catch (Exception e) {
            Log.w("player", "bijwerken: staat niet te bewaren", e);
        }
    }

    /** Zet 'niet meer tonen' aan voor de wachtende versie. */
    static synchronized void nietMeerTonen(Context context) {
        File staatBestand = new File(Opslag.dir(context), STAAT);
        JSONObject staat = lees(staatBestand);
        if (staat == null) return;
        try {
            staat.put(STIL, true);
            schrijf(staatBestand, staat.toString());
            Log.i("player", "bijwerken: het venster komt niet meer vanzelf voor deze versie");
        } catch (Exception e) {
            Log.w("player", "bijwerken: de vink is niet te bewaren", e);
        }
    }

    /** Vergeet de wachtende versie en leegt de map. */
    static synchronized void vergeet(Context context) {
        File staatBestand = new File(Opslag.dir(context), STAAT);
        if (staatBestand.isFile() && !staatBestand.delete())
            Log.w("player", "bijwerken: staat niet te verwijderen");
        // Passing null deletes every file in the download folder.
        ruimOp(context, null);
    }

    /** Verwijdert alles in de map behalve het bestand met dezelfde naam als {@code behouden}. */
    private static void ruimOp(Context context, File behouden) {
        File[] bestanden = map(context).listFiles();
        if (bestanden == null) return;
        for (File bestand : bestanden) {
            // Matching is by name only, so a file of that name in the folder survives even if
            // behouden points elsewhere.
            if ((behouden == null || !bestand.getName().equals(behouden.getName())) && !bestand.delete())
                Log.w("player", "bijwerken: " + bestand.getName() + " niet te verwijderen");
        }
    }

    /** De herinnering aan een uitgevoerde bijwerking. */
    static final class Bijgewerkt {
        final long vanVersiecode;
        /** De versiecode na het bijwerken; 0 als die onbekend is. */
        final long naarVersiecode;
        final String naarVersienaam;
        final String changelog;
        /** Het tijdstip van het bijwerken, in ms. */
        final long tijdMs;
        final boolean voorop;

        Bijgewerkt(long van, long naar, String naarVersienaam, String changelog, long tijdMs,
                boolean voorop) {
            this.vanVersiecode = van;
            this.naarVersiecode = naar;
            // Null texts become empty strings, so alsJson never stores null for them.
            this.naarVersienaam = naarVersienaam == null ? "" : naarVersienaam;
            this.changelog = changelog == null ? "" : changelog;
            this.tijdMs = tijdMs;
            this.voorop = voorop;
        }

        /**
         * The keys here must match the ones uit reads back.
         */
        JSONObject alsJson() throws JSONException {
            return new JSONObject()
                    .put("van", vanVersiecode)
                    .put("naar_code", naarVersiecode)
                    .put("naar", naarVersienaam)
                    .put("changelog", changelog)
                    .put("tijd", tijdMs)
                    .put("voorop", voorop);
        }

        static Bijgewerkt uit(JSONObject o) {
            // A record without a positive van counts as absent, so a corrupt or partial file gives
            // null rather than a reminder.
            if (o == null || o.optLong("van", 0) <= 0) return null;
            return new Bijgewerkt(o.optLong("van", 0), o.optLong("naar_code", 0),
                    o.optString("naar", ""), o.optString("changelog", ""), o.optLong("tijd", 0),
                    o.optBoolean("voorop", false));
        }
    }

    /** Komt de wachtende versie vanzelf in beeld? Pure grens. */
    static boolean vanzelfTonen(Klaar klaar, boolean geprobeerd, boolean sturen) {
        return vanzelfTonen(klaar, geprobeerd, sturen, false);
    }

    /** Als hierboven; met {@code negeerStil} telt 'niet meer tonen' niet mee. */
    static boolean vanzelfTonen(Klaar klaar, boolean geprobeerd, boolean sturen, boolean negeerStil) {
        // Example: a Klaar with stil true, not yet tried and sturen true is shown only when
        // negeerStil is true.
        return !geprobeerd && klaar != null && (!klaar.stil || negeerStil) && sturen;
    }

    /** Waarom de wachtende versie niet vanzelf in beeld komt, voor het log; null als er niets wacht of hij wel komt. */
    static String waaromNiet(Klaar klaar, boolean geprobeerd, boolean sturen) {
        return waaromNiet(klaar, geprobeerd, sturen, false);
    }

    static String waaromNiet(Klaar klaar, boolean geprobeerd, boolean sturen, boolean negeerStil) {
        // The checks run in the same order as in vanzelfTonen, so the first failing condition
        // names the reason; if neither geprobeerd nor stil blocks, sturen was false.
        if (klaar == null || vanzelfTonen(klaar, geprobeerd, sturen, negeerStil)) return null;
        if (geprobeerd) return "al gehad in deze opening";
        if (klaar.stil && !negeerStil) return "niet meer tonen staat aan";
        return "er staat iets open";
    }

    /** Bestandsnaam voor de download, op basis van de versiecode. */
    static String bestandsnaam(int versiecode) {
        // Example: versiecode 57 gives "tvplus-57.apk".
        return "tvplus-" + versiecode + ".apk";
    }

    private static JSONObject lees(File bestand) {
        // Any read or parse failure, including malformed JSON, is logged and returns null, so
        // callers treat a broken file as no file.
        if (!bestand.isFile()) return null;
        try (FileInputStream invoer = new FileInputStream(bestand)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] deel = new byte[4096];
            int n;
            while ((n = invoer.read(deel)) != -1) buffer.write(deel, 0, n);
            return new JSONObject(buffer.toString("UTF-8"));
        } catch (Exception e) {
            Log.w("player", "bijwerken: staat niet te lezen", e);
            return null;
        }
    }

    private static void schrijf(File bestand, String tekst) throws Exception {
        // The file is truncated and rewritten in place, with a trailing newline.
        try (FileOutputStream uit = new FileOutputStream(bestand)) {
            uit.write((tekst + "\n").getBytes("UTF-8"));
        }
    }

    /** Is de versiecode geldig en nieuwer dan de eigen? Pure grens. */
    static boolean teltNog(int code, long eigenVc) {
        // code > 0 matters when the own code could not be read and is 0: a stored 0 then still
        // does not count.
        return code > eigenVc && code > 0;
    }

    /** Een wachtende nieuwe versie. */
    static final class Klaar {
        final int versiecode;
        final String versienaam;
        final String changelog;
        final File bestand;
        final boolean stil;
        /** Het download-adres uit het versieblad; leeg als het onbekend is. */
        final String adres;
        /** De versiecode waarvoor al een automatische poging genoteerd is, anders 0. */
        final int automatischGeprobeerd;

        Klaar(int versiecode, String versienaam, String changelog, File bestand, boolean stil) {
            // Without an address the field becomes empty and no automatic attempt is recorded.
            this(versiecode, versienaam, changelog, bestand, stil, "");
        }

        Klaar(int versiecode, String versienaam, String changelog, File bestand, boolean stil, String adres) {
            this(versiecode, versienaam, changelog, bestand, stil, adres, 0);
        }

        Klaar(int versiecode, String versienaam, String changelog, File bestand, boolean stil, String adres, int automatischGeprobeerd) {
            this.versiecode = versiecode;
            this.versienaam = versienaam;
            this.changelog = changelog;
            this.bestand = bestand;
            this.stil = stil;
            this.adres = adres == null ? "" : adres;
            this.automatischGeprobeerd = automatischGeprobeerd;
        }
    }
}
