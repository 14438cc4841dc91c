/*
 * Fetches a channel list from the configured address, trying the Xtream API first when the address
 * supports it and falling back to reading the M3U text line by line. Each attempt runs a Ronde
 * that streams titles: live channels are written as tab-separated lines to a temporary file that
 * replaces the saved list only on success, while films, series and episodes go to a catalogue
 * writer. zenders() serves the in-memory list first, then a saved file that is fresh enough and
 * whose header key matches the SHA-256 of the address, then a new fetch, and finally an older
 * saved file if the fetch failed. Counts from the last successful round go to a separate tally
 * file that films(), series() and the others read back by field position. The fields bewaard,
 * vooraf and gids are shared between zenders(), bewaarde() and the fetch paths.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/** Een bron met een M3U-lijst, zo mogelijk via de Xtream-API: live zenders gaan naar een bestand, films en series naar de catalogus. */
public class M3uBron implements Afspeellijst {

    /**
     * Version tag for the tally file: telling() returns 0 for any line whose first field differs.
     */
    private static final String VORM = "2";
    /**
     * Used as both the connect timeout and the read timeout, so each may take up to 30 seconds.
     */
    private static final int WACHT_MS = 30000;
    /** De grootste lijst die we aannemen, in tekens. */
    static final long MAX_TEKENS = 200000000L;

    /** Het bestand zet een versie bovenaan, zodat een bestand in een andere vorm niet gelezen wordt. */
    private static final int BESTANDSVORM = 3;

    private final Context context;
    private final String id;
    private final String naam;
    /**
     * Used directly for connections, and hashed by sleutel() to mark which address a saved file
     * belongs to.
     */
    private final String adres;
    /**
     * How old the saved file may be, in milliseconds, before zenders() fetches again.
     */
    private final long versheidMs;
    private final Profiel profiel;

    /** Het gids-adres uit de kop van de lijst; leeg als de lijst er geen gaf. */
    private String gids = "";

    /** De uitkomst van de laatste ophaalronde. */
    private volatile Ophaalfout.Ronde laatsteRonde;

    /** Waarom ophalen via de API of via de M3U mislukte. */
    private Ophaalfout.Oorzaak apiOorzaak;
    /**
     * Set by viaM3u() on failure or an empty list; zenders() substitutes GEEN_LIJST when it stays
     * null.
     */
    private Ophaalfout.Oorzaak m3uOorzaak;

    /**
     * The list zenders() returns without any I/O when not forced; null until a list has been
     * loaded or fetched.
     */
    private List<Zender> bewaard = null;
    /** Wat bewaarde() al uit het bestand las, zodat zenders() het niet opnieuw hoeft te lezen. */
    private List<Zender> vooraf;

    public M3uBron(Context context, String id, String naam, String adres, int versheidUur,
            Profiel profiel) {
        // The application context is stored, not the caller's context.
        this.context = context.getApplicationContext();
        this.id = id;
        this.naam = naam;
        this.adres = adres;
        // Any value below 1 becomes 1 hour; for example 0 gives 3,600,000 ms and 24 gives
        // 86,400,000 ms.
        this.versheidMs = Math.max(1, versheidUur) * 3600000L;
        // A null profile is replaced by Profiel.LEEG, so live-channel checking in Ronde.neem never
        // receives null.
        this.profiel = profiel != null ? profiel : Profiel.LEEG;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String naam() {
        return naam;
    }

    @Override
    public String soortnaam() {
        return "M3U";
    }

    @Override
    public String host() {
        return Bronadres.host(adres);
    }

    @Override
    public String gids() {
        // A guide address from the list header wins; when it is empty, for example after an API
        // fetch cleared it, the address is derived from the source address instead.
        return gids.isEmpty() ? Xtream.gidsAdres(adres) : gids;
    }

    @Override
    public String speeladres(Zender zender) {
        // The stored channel address is played unchanged.
        return zender.adres;
    }

    @Override
    public String terugkijkadres(Zender zender, long vanS, long totS, TimeZone tz) {
        return Terugkijken.adres(zender.adres, vanS, totS, tz);
    }

    /** Het adres van een M3U-bron verloopt niet. */
    @Override
    public boolean adresVerloopt() {
        return false;
    }

    @Override
    public boolean levertVod() {
        return true;
    }

    @Override
    public List<Zender> zenders(boolean forceer, Teller teller) {
        // A forced call skips both the in-memory list and the saved file.
        if (!forceer && bewaard != null) return bewaard;
        File bestand = bestand();

        /* Vers genoeg en van dit adres: dan niet opnieuw ophalen. De sleutel in de kop zegt bij welk adres het bestand hoort. */
        if (!forceer && bestand.exists() && magUitBestand(System.currentTimeMillis() - bestand.lastModified(),
                versheidMs, sleutelUit(bestand), sleutel(adres))) {
            // Reuses what bewaarde() already read. An empty result falls through to a new fetch
            // instead of returning nothing.
            List<Zender> uit = vooraf != null ? vooraf : uitBestand(bestand);
            if (!uit.isEmpty()) {
                bewaard = uit;
                return uit;
            }
        }

        // Fetching resets and then sets apiOorzaak and m3uOorzaak, which are used below when
        // nothing came back.
        List<Zender> vers = ophalenEnBewaren(bestand, teller);
        // The round timestamp is in seconds, not milliseconds.
        long nu = System.currentTimeMillis() / 1000;
        if (!vers.isEmpty()) {
            bewaard = vers;
            // The file was just replaced, so the earlier read held in vooraf no longer matches it.
            vooraf = null;
            laatsteRonde = new Ophaalfout.Ronde(null, false, nu);
            return vers;
        }

        // Both causes go into one result; when the M3U path left no cause, GEEN_LIJST stands in
        // for it.
        Ophaalfout.Oorzaak wat = Ophaalfout.vanTwee(apiOorzaak,
                m3uOorzaak != null ? m3uOorzaak : Ophaalfout.Oorzaak.GEEN_LIJST);

        /* Niet opgehaald: dan de bewaarde lijst, maar alleen als die van dit zelfde adres is. */
        if (bestand.exists() && magTerugvallen(sleutelUit(bestand), sleutel(adres))) {
            List<Zender> oud = uitBestand(bestand);
            if (!oud.isEmpty()) {
                bewaard = oud;
                // The true flag marks that an older saved list is being served despite the failed
                // fetch.
                laatsteRonde = new Ophaalfout.Ronde(wat, true, nu);
                Log.w("player", "zenders: " + naam + " niet opgehaald: " + Ophaalfout.woord(wat) + ", de bewaarde lijst");
                return oud;
            }
        }
        laatsteRonde = new Ophaalfout.Ronde(wat, false, nu);
        Log.w("player", "zenders: " + naam + " niet opgehaald: " + Ophaalfout.woord(wat) + ", geen bewaarde lijst");
        return new ArrayList<>();
    }

    @Override
    public Ophaalfout.Ronde laatsteRonde() {
        return laatsteRonde;
    }

    @Override
    public List<Zender> bewaarde() {
        // Never fetches: it only returns the in-memory list or a saved file whose key matches this
        // address.
        if (bewaard != null) return bewaard;
        File bestand = bestand();
        // With no file, or a file saved for a different address, the result is empty.
        if (!bestand.exists() || !sleutel(adres).equals(sleutelUit(bestand))) return new ArrayList<>();
        List<Zender> uit = uitBestand(bestand);
        if (uit.isEmpty()) return new ArrayList<>();
        // Kept so that a following zenders() call can use this list instead of reading the file
        // again.
        vooraf = uit;
        return uit;
    }

    @Override
    public void tijdensKijken() {
    }

    private File bestand() {
        // Each source has its own file, named by its id.
        return new File(Opslag.dir(context), "zenders-" + id + ".json");
    }

    private File telbestand() {
        return new File(Opslag.dir(context), "telling-" + id + ".txt");
    }

    /** Bewaart de tellingen van de laatste ronde, voor films(), series() en de rest. */
    private void bewaarTelling(int live, int films, int series, int afleveringen, int verwacht) {
        try (java.io.BufferedWriter w = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(telbestand()), "UTF-8"))) {
            // One line: version, then live, films, series, episodes and expected titles, each
            // separated by a tab, so those counts are fields 1 to 5. A write failure is only
            // logged.
            w.write(VORM + "\t" + live + "\t" + films + "\t" + series + "\t" + afleveringen + "\t" + verwacht);
        } catch (Exception e) {
            Log.w("player", "zenders: telling niet te bewaren", e);
        }
    }

    @Override
    public int films() {
        // Field 2 of the tally line; for example "2\t120\t4000\t300\t9000\t13420" gives 4000.
        return telling(2);
    }

    @Override
    public int series() {
        return telling(3);
    }

    @Override
    public int afleveringen() {
        return telling(4);
    }

    @Override
    public int verwachteTitels() {
        // Field 5 is the number of titles read in the last successful round, since afronden()
        // passes gelezen as the expected count.
        return telling(5);
    }

    /**
     * Returns 0 when the file is missing, the first line is absent, the version differs, the field
     * does not exist or its text is not a number.
     */
    private int telling(int veld) {
        File bestand = telbestand();
        if (!bestand.exists()) return 0;
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(bestand), "UTF-8"))) {
            String regel = r.readLine();
            if (regel == null) return 0;
            String[] delen = regel.split("\t", -1);
            if (delen.length == 0 || !VORM.equals(delen[0].trim())) return 0;
            return veld < delen.length ? Integer.parseInt(delen[veld].trim()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Eerst via de API als het adres die heeft; lukt die niet, dan het gewone M3U-lezen. */
    private List<Zender> ophalenEnBewaren(File bestand, Teller teller) {
        // Reset on every fetch so that a cause from an earlier round cannot show up in this one.
        apiOorzaak = null;
        m3uOorzaak = null;
        // A null from viaApi means the API gave nothing usable, and the M3U path is tried instead.
        if (XtreamLijst.heeftApi(adres)) {
            List<Zender> uit = viaApi(bestand, teller);
            if (uit != null) return uit;
        }
        return viaM3u(bestand, teller);
    }

    /**
     * @return de live zenders, of null als de api niet bruikbaar was en het M3U-lezen moet
     */
    private List<Zender> viaApi(File bestand, Teller teller) {
        // Each attempt has its own round, so a failed API round does not leave anything behind for
        // the M3U round.
        Ronde ronde = new Ronde(bestand, teller);
        XtreamLijst lijst = new XtreamLijst(id, adres);
        try {
            lijst.haal(new XtreamLijst.Ontvanger() {
                @Override
                public void begonnen() throws Exception {
                    teller.begonnen();
                    // The API supplies no header guide, so the file header is written with an
                    // empty guide.
                    ronde.open("");
                }
                @Override
                public void zender(Zender zender, String bak, Titelgegevens api, int kijkduur) throws Exception {
                    ronde.neem(zender, bak, api);
                    // Records each channel's kijkduur for the catch-up archive that afronden()
                    // writes on the API path.
                    ronde.archief.zet(zender, kijkduur);
                }
                @Override
                public void serie(String serienaam, String groep, String logo, String serieadres, Titelgegevens api) {
                    ronde.serie(serienaam, groep, logo, serieadres, api);
                }
            });
            // The API reading and conversion times are copied into the round so that afronden()
            // can log them.
            ronde.leestijd = lijst.leestijd;
            ronde.archief.zetKlok(lijst.tijdzone);
            ronde.regeltijd = lijst.omzettijd;
            List<Zender> uit = ronde.afronden("api");
            if (uit.isEmpty()) {
                /* Geen live zenders via de API: dan de M3U proberen. */
                Log.w("player", "zenders: " + naam + " api niet bruikbaar (geen live), m3u");
                // afronden() has already deleted the temporary file and discarded the catalogue.
                // apiOorzaak stays null in this case.
                return null;
            }
            // Cleared so that gids() derives the guide from the address; otherwise a guide from an
            // older file would remain.
            gids = "";
            return uit;
        } catch (Exception e) {
            // Closes and deletes the partial temporary file and discards the catalogue, leaving
            // the saved list untouched.
            ronde.mislukt();
            Log.w("player", "zenders: " + naam + " api niet bruikbaar ("
                    + (e instanceof XtreamLijst.Onbruikbaar ? e.getMessage() : e.getClass().getSimpleName()) + "), m3u");
            // The cause depends on the exception and on whether the device has no network at all.
            apiOorzaak = Ophaalfout.uit(e, Verbinding.geenNetwerk(context));
            return null;
        }
    }

    private List<Zender> viaM3u(File bestand, Teller teller) {
        Ronde ronde = new Ronde(bestand, teller);
        HttpURLConnection verbinding = null;
        try {
            verbinding = verbind();
            int code = verbinding.getResponseCode();
            // A non-200 status is thrown so that the catch below records it as the cause.
            if (code != HttpURLConnection.HTTP_OK) throw new Ophaalfout.Code(code);

            InputStream ruw = verbinding.getInputStream();
            // Because the request sets Accept-Encoding itself, a compressed body arrives still
            // compressed, so it is unwrapped here only when the server reports gzip.
            InputStream invoer = "gzip".equalsIgnoreCase(verbinding.getContentEncoding())
                    ? new GZIPInputStream(ruw) : ruw;
            M3u.Lezer lezer = new M3u.Lezer(id);
            // Progress starts only after a 200 response.
            teller.begonnen();

            try (BufferedReader r = new BufferedReader(new InputStreamReader(invoer, "UTF-8"), 32 * 1024)) {
                /* Lezen en ontleden worden apart gemeten, voor het logboek. */
                long begin = System.nanoTime();
                long tekens = 0;
                for (String regel; (regel = r.readLine()) != null; ) {
                    // Only time spent inside readLine counts as reading, because begin is reset
                    // after each line has been handled.
                    ronde.leestijd += System.nanoTime() - begin;
                    // The count includes one character for each line ending. Once it passes
                    // 200,000,000 the exception ends the round through the catch.
                    tekens += regel.length() + 1;
                    if (tekens > MAX_TEKENS) throw new IllegalStateException("lijst langer dan de bovengrens");
                    long eerst = System.nanoTime();
                    Zender z = lezer.regel(regel);
                    ronde.regeltijd += System.nanoTime() - eerst;
                    // A null means the line produced no title yet, so it is not passed on.
                    if (z == null) { begin = System.nanoTime(); continue; }
                    // The file is opened at the first title, so any guide the lezer took from the
                    // header lines before it goes into the file header.
                    if (!ronde.isOpen()) ronde.open(lezer.gids());
                    ronde.neem(z, null);
                    begin = System.nanoTime();
                }
            }
            gids = lezer.gids();
            // A list without titles still gets a header, and afronden() then deletes the file
            // because it has no live channels.
            if (!ronde.isOpen()) ronde.open(gids);
            List<Zender> uit = ronde.afronden("m3u");
            // An empty result is treated as a failure, so zenders() falls back to the saved file.
            if (uit.isEmpty()) m3uOorzaak = Ophaalfout.Oorzaak.GEEN_LIJST;
            return uit;
        } catch (Exception e) {
            Log.w("player", "zenders: " + naam + " niet op te halen", e);
            m3uOorzaak = Ophaalfout.uit(e, Verbinding.geenNetwerk(context));
            ronde.mislukt();
            return new ArrayList<>();
        } finally {
            // The connection is released on success, on failure and after an exception.
            if (verbinding != null) verbinding.disconnect();
        }
    }

    /**
     * Logt wat deze lijst per bak droeg, en wat daarvan niet bij de bak lijkt te passen.
     */
    private static void meldDeBakken(String naam, Map<String, Integer> bakken,
                                     int onbekend, int live, int gelezen) {
        // Keys are "bak->soort", as counted by Ronde.tel().
        if (bakken.isEmpty()) return;
        StringBuilder resultaat = new StringBuilder();
        StringBuilder scheef = new StringBuilder();
        for (Map.Entry<String, Integer> e : bakken.entrySet()) {
            if (resultaat.length() > 0) resultaat.append(", ");
            resultaat.append(e.getKey()).append(' ').append(e.getValue());

            /* "bak->soort": een bak met een soort die er niet bij past telt als scheef. */
            String[] delen = e.getKey().split("->", 2);
            if (delen.length < 2) continue;
            // The "(kaal)" bin always counts as known and matching. Any other bin must be listed
            // in M3U.BAKKEN and paired with its own kind, so "movie->film" passes while
            // "movie->live" or "xyz->film" is reported.
            boolean gekend = "(kaal)".equals(delen[0]), klopt = gekend;
            for (String b : M3u.BAKKEN) if (b.equals(delen[0])) {
                gekend = true;
                klopt = (b.equals("live") && "live".equals(delen[1]))
                        || (b.equals("movie") && "film".equals(delen[1]))
                        || (b.equals("series") && "serie".equals(delen[1]));
            }
            if (!gekend || !klopt) {
                if (scheef.length() > 0) scheef.append(", ");
                scheef.append(e.getKey()).append(' ').append(e.getValue());
            }
        }
        // The warning mentions unknown path forms only from two upward, whereas the info line
        // below mentions them from one.
        if (onbekend > 1) scheef.append(scheef.length() > 0 ? ", " : "").append(onbekend).append(" onbekende padvormen");
        /* Minder dan een op de duizend gelezen titels live: dan klopt de verdeling vermoedelijk niet. */
        if (verhoudingVerdacht(live, gelezen)) 
            scheef.append(scheef.length() > 0 ? ", " : "").append("maar ").append(live).append(" live van ").append(gelezen);
        
        // The info line lists every key in insertion order, because the map is a LinkedHashMap.
        Log.i("player", "zenders: " + naam + " bakken: " + resultaat
                + (onbekend > 0 ? "; " + onbekend + " onbekende padvormen" : ""));
        if (scheef.length() > 0) Log.w("player", "zenders: " + naam + " bakken scheef: " + scheef);
    }

    /** Ruimt de losse film- en serielijsten van deze bron op die er nog van vroeger staan. */
    private void ruimOudeLijstenOp() {
        // Only files that were really deleted count toward the freed size.
        long vrijgekomen = 0;
        for (String bestandsnaam : new String[]{
                "films-" + id + ".txt", "series-" + id + ".txt",
                "bekend-films-" + id + ".txt", "bekend-series-" + id + ".txt"}) {
            File f = new File(Opslag.dir(context), bestandsnaam);
            if (!f.exists()) continue;
            long grootte = f.length();
            if (f.delete()) vrijgekomen += grootte;
        }
        // The log rounds down to whole MB, so less than 1 MB freed is logged as 0 MB.
        if (vrijgekomen > 0)
            Log.i("player", "zenders: " + vrijgekomen / 1048576L + " MB aan oude lijsten opgeruimd");
    }

    private HttpURLConnection verbind() throws Exception {
        HttpURLConnection v = (HttpURLConnection) new URL(adres).openConnection();
        v.setConnectTimeout(WACHT_MS);
        v.setReadTimeout(WACHT_MS);
        v.setInstanceFollowRedirects(true);
        v.setRequestProperty("User-Agent", "TVplus/1.0");
        v.setRequestProperty("Accept-Encoding", "gzip");
        return v;
    }

    private String kop(String gids) {
        // Header layout: file version 3, the address key, then the guide with any tabs or line
        // breaks turned into spaces.
        return BESTANDSVORM + "\t" + sleutel(adres) + "\t" + eenVeld(gids);
    }

    private String alsRegel(Zender z) {
        // Five fields in the order id, name, group, logo, address, which uitRegel() reads back in
        // the same order.
        return eenVeld(z.id) + "\t" + eenVeld(z.naam) + "\t" + eenVeld(z.groep) + "\t"
                + eenVeld(z.logo) + "\t" + eenVeld(z.adres);
    }

    /** Een veld mag geen tabs of regeleinden bevatten, want die breken de indeling van de regel. */
    static String eenVeld(String waarde) {
        // Null becomes an empty field, and every tab, line feed or carriage return becomes a
        // space, so each channel stays on one line with exactly five fields.
        if (waarde == null) return "";
        StringBuilder uit = new StringBuilder(waarde.length());
        for (int i = 0; i < waarde.length(); i++) {
            char c = waarde.charAt(i);
            uit.append(c == '\t' || c == '\n' || c == '\r' ? ' ' : c);
        }
        return uit.toString();
    }

    private Zender uitRegel(String regel) {
        /* Bewust geen split(): dat maakt voor elke regel een array. */
        int v1 = regel.indexOf('\t');
        // A line needs at least four tabs, otherwise it is skipped. Everything after the fourth
        // tab is the address, so further tabs in it are kept.
        if (v1 < 0) return null;
        int v2 = regel.indexOf('\t', v1 + 1);
        if (v2 < 0) return null;
        int v3 = regel.indexOf('\t', v2 + 1);
        if (v3 < 0) return null;
        int v4 = regel.indexOf('\t', v3 + 1);
        if (v4 < 0) return null;

        String zendernaam = regel.substring(v1 + 1, v2);
        String groep = regel.substring(v2 + 1, v3);
        if (Zender.scheidingsregel(zendernaam)) return null;
        // For example "a\tb\tc\td\te" gives v1=1, v2=3, v3=5 and v4=7, which yields id "a", name
        // "b", group "c", logo "d" and address "e". Every row read back has the kind "live".
        return new Zender(id, regel.substring(0, v1), zendernaam, groep,
                regel.substring(v3 + 1, v4), regel.substring(v4 + 1), "live");
    }

    private List<Zender> uitBestand(File bestand) {
        List<Zender> uit = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(bestand), "UTF-8"), 32 * 1024)) {
            String kop = r.readLine();
            if (kop == null) return uit;
            String[] onderdelen = kop.split("\t", -1);
            // A header with a different file version, or without a key, yields an empty list, so
            // zenders() fetches again.
            if (onderdelen.length < 2 || !onderdelen[0].equals(String.valueOf(BESTANDSVORM))) return uit;
            // Reading a file also replaces the guide held in memory with the one from its header.
            gids = onderdelen.length > 2 ? onderdelen[2] : "";

            for (String regel; (regel = r.readLine()) != null; ) {
                if (regel.isEmpty()) continue;
                Zender z = uitRegel(regel);
                if (z != null) uit.add(z);
            }
        } catch (Exception e) {
            Log.w("player", "zenders: " + bestand.getName() + " onleesbaar", e);
            // A read error returns an empty list rather than the rows read so far.
            return new ArrayList<>();
        }
        return uit;
    }

    /** Of het bewaarde bestand, naar zijn sleutel, bij het verwachte adres hoort. */
    static boolean magTerugvallen(String opgeslagen, String verwacht) {
        // An empty key never matches, so a file whose key could not be read, or an address that
        // could not be hashed, never lets the saved list through.
        return opgeslagen != null && !opgeslagen.isEmpty() && opgeslagen.equals(verwacht);
    }

    /** Of het bewaarde bestand vers genoeg is en bij dit adres hoort. */
    static boolean magUitBestand(long leeftijdMs, long versheidMs, String opgeslagen, String verwacht) {
        // The age must be strictly below the limit: with a limit of 3,600,000 ms, an age of
        // 3,599,999 is fresh and 3,600,000 is not.
        return leeftijdMs < versheidMs && opgeslagen != null && !opgeslagen.isEmpty()
                && opgeslagen.equals(verwacht);
    }

    /** De SHA-256 van het adres als hex, zodat het adres zelf niet in het bestand staat; leeg bij een fout. */
    static String sleutel(String adres) {
        try {
            // SHA-256 gives 32 bytes, written as 64 lowercase hex characters.
            byte[] gehashed = MessageDigest.getInstance("SHA-256").digest(adres.getBytes("UTF-8"));
            StringBuilder uit = new StringBuilder();
            for (byte b : gehashed) uit.append(String.format("%02x", b));
            return uit.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String sleutelUit(File bestand) {
        // Reads only the header line; any failure gives "", which then never matches.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(bestand), "UTF-8"))) {
            String kop = r.readLine();
            if (kop == null) return "";
            String[] onderdelen = kop.split("\t", -1);
            return onderdelen.length > 1 ? onderdelen[1] : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Of er bij genoeg gelezen titels minder dan een op de LIVE_OP live is.
     */
    static boolean verhoudingVerdacht(int live, int gelezen) {
        // With 5000 titles read, 4 live channels gives 4000 < 5000 and is suspect, while 5 gives
        // 5000 and is not. Below 1000 titles the ratio is never judged, and the long cast keeps
        // the product from overflowing.
        return gelezen >= MINSTENS_VOOR_VERHOUDING
                && (long) live * LIVE_OP < gelezen;
    }

    /** Om de hoeveel gelezen titels de teller voortgang krijgt. */
    private static final int VORDERING_STAP = 5000;

    /** Onder zoveel gelezen titels wordt de verhouding live tegen alles niet beoordeeld. */
    private static final int MINSTENS_VOOR_VERHOUDING = 1000;

    /** Minstens een op zoveel titels hoort live te zijn. */
    private static final int LIVE_OP = 1000;

    /** Hoeveel onbekende padvormen we hoogstens bijhouden. */
    private static final int VORMEN_DAK = 50;

    /**
     * One fetch attempt, used in this order: construct, open once, neem or serie per title, then
     * afronden on success or mislukt on failure. The saved list is only replaced in afronden.
     */
    private final class Ronde {
        private final File doel;
        private final File tijdelijk;
        private final Teller teller;
        private final Catalogus.Schrijver vod;
        private BufferedWriter schrijf;
        private final List<Zender> live = new ArrayList<>();
        private int afleveringen = 0;
        private int gelezen = 0;
        private final Titelkeuring keuring = new Titelkeuring();
        private final Zenderkeuring zenderkeuring = new Zenderkeuring();

        /** Welke zenders terugkijken ondersteunen. */
        final Archief.Bouwer archief = new Archief.Bouwer();

        /** Tijd per stap in nanoseconden, voor het logboek. */
        private long titeltijd = 0;
        private long leestijd = 0;
        private long regeltijd = 0;
        private long vodtijd = 0;
        private long livetijd = 0;
        private long keurtijd = 0;
        private long baktijd = 0;

        /** Hoeveel titels elke combinatie van bak en soort telde. */
        private final Map<String, Integer> bakken = new LinkedHashMap<>();

        /** Eerste padsegmenten van titels zonder bekende bak, hoogstens VORMEN_DAK. */
        private final Set<String> onbekendeVormen = new HashSet<>();
        private final long begon = System.currentTimeMillis();

        Ronde(File doel, Teller teller) {
            this.doel = doel;
            // The temporary file sits next to the target with ".bezig" appended, so the target
            // stays unchanged until the rename in afronden().
            this.tijdelijk = new File(doel.getAbsolutePath() + ".bezig");
            this.teller = teller;
            // A catalogue writer for this source id; it is committed by klaar() or discarded by
            // weg().
            this.vod = Catalogus.van(context).schrijver(id);
        }

        boolean isOpen() {
            return schrijf != null;
        }

        /**
         * Truncates any earlier temporary file and writes the header. This must happen before the
         * first live title, because neem writes through schrijf.
         */
        void open(String gids) throws Exception {
            schrijf = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(tijdelijk), "UTF-8"), 32 * 1024);
            schrijf.write(kop(gids));
            schrijf.write("\n");
        }

        void neem(Zender z, String bak) throws Exception {
            neem(z, bak, Titelgegevens.GEEN);
        }

        /**
         * Een titel: live zenders gaan naar het tijdelijke bestand, films en afleveringen naar de catalogus.
         */
        void neem(Zender z, String bak, Titelgegevens api) throws Exception {
            // Every title counts, including films and episodes, for progress and for the live
            // ratio.
            gelezen++;
            long vanBak = System.nanoTime();
            // Without a bin from the caller, as on the M3U path, it is derived from the address.
            if (bak == null) bak = M3u.bakUit(z.adres);
            tel(bak + "->" + z.soort);
            /* Onthoud een beperkt aantal padvormen die geen bak opleverden. */
            if ("(kaal)".equals(bak) && onbekendeVormen.size() < VORMEN_DAK) {
                String segment = M3u.eersteSegment(z.adres);
                if (!segment.isEmpty()) onbekendeVormen.add(segment);
            }
            baktijd += System.nanoTime() - vanBak;
            // Progress is reported only at multiples of VORDERING_STAP.
            teken();

            // Anything not live goes to the catalogue and returns before the file write below.
            if (!"live".equals(z.soort)) {
                long van = System.nanoTime();
                Titel titel = Titel.lees(z.naam);
                titeltijd += System.nanoTime() - van;
                long startKeur = System.nanoTime();
                keuring.bekijk(z.naam, titel,
                        Titel.merk(z.naam, titel.naam));
                keurtijd += System.nanoTime() - startKeur;
                long vanAanbod = System.nanoTime();
                // The parsed title decides between episode and film; the API details are passed
                // only with films.
                if (titel.isAflevering()) {
                    afleveringen++;
                    vod.aflevering(titel, z.groep, z.logo, z.adres, z.naam);
                } else {
                    vod.film(titel, z.groep, z.logo, z.adres, z.naam, api);
                }
                vodtijd += System.nanoTime() - vanAanbod;
                return;
            }

            /* Keurt de live zender tegen het profiel. */
            long beginKeur = System.nanoTime();
            zenderkeuring.bekijk(z.naam, profiel);
            keurtijd += System.nanoTime() - beginKeur;
            long begin = System.nanoTime();
            // Kept in memory as the list that afronden() returns, and also written to the
            // temporary file.
            live.add(z);

            schrijf.write(alsRegel(z));
            schrijf.write("\n");
            livetijd += System.nanoTime() - begin;
        }

        /** Een serie die de API meldt. */
        void serie(String serienaam, String groep, String logo, String serieadres, Titelgegevens api) {
            gelezen++;
            long begin = System.nanoTime();
            // Series from the API count as titles under the fixed key "series->serie".
            tel("series->serie");
            baktijd += System.nanoTime() - begin;
            teken();
            long van = System.nanoTime();
            Titel titel = Titel.alsSerie(serienaam);
            titeltijd += System.nanoTime() - van;
            long beginKeur = System.nanoTime();
            keuring.bekijk(serienaam, titel, Titel.merk(serienaam, titel.naam));
            keurtijd += System.nanoTime() - beginKeur;
            long vanAanbod = System.nanoTime();
            vod.serie(titel, groep, logo, serieadres, serienaam, api);
            vodtijd += System.nanoTime() - vanAanbod;
        }

        private void tel(String bak) {
            Integer vorig = bakken.get(bak);
            // The first occurrence of a key stores 1, and each later one adds 1.
            bakken.put(bak, vorig != null ? vorig + 1 : 1);
        }

        private void teken() {
            // For example, progress is reported after 5000 and 10000 titles, but not for a final
            // count such as 12345.
            if (gelezen % VORDERING_STAP == 0) teller.titels(gelezen);
        }

        /**
         * @return de live zenders, of leeg als de lijst er geen had
         */
        List<Zender> afronden(String bron) throws Exception {
            // The writer is flushed and closed before the file is renamed or deleted.
            if (schrijf != null) {
                schrijf.close();
                schrijf = null;
            }
            // With no live channels the whole round is discarded, including any films and series
            // that were read.
            if (live.isEmpty()) {
                meldDeBakken(naam, bakken, onbekendeVormen.size(), 0, gelezen);
                Log.w("player", "zenders: " + naam + " gaf geen live zenders van " + gelezen + " via " + bron);
                tijdelijk.delete();
                vod.weg();
                return new ArrayList<>();
            }

            vod.klaar();

            // If the rename fails, the old saved file stays, but the live list, tally and checks
            // below still go ahead.
            if (!tijdelijk.renameTo(doel)) {
                Log.w("player", "zenders: " + doel.getName() + " niet te vervangen");
            }
            // The number of titles read is stored as the expected count.
            bewaarTelling(live.size(), vod.films(), vod.series(), afleveringen, gelezen);
            keuring.schrijf(context, id);
            zenderkeuring.keurLanden(live);
            zenderkeuring.schrijf(context, id);
            /* Alleen de API meldt welke zenders terug te kijken zijn. */
            if ("api".equals(bron)) {
                archief.bouw(id).schrijf(context);
                Log.i("player", "archief: " + naam + " " + archief.aantal()
                        + " van " + live.size() + " zenders terug te kijken");
            }
            // Old separate film and series lists are removed only after a successful round.
            ruimOudeLijstenOp();
            Log.i("player", "zenders: " + naam + " gaf " + live.size() + " live, "
                    + vod.films() + " films en " + vod.series() + " series met "
                    + afleveringen + " afleveringen, van " + gelezen + " titels in "
                    + (System.currentTimeMillis() - begon) + " ms via " + bron);
            /* De gemeten stappen, en wat daarbuiten aan tijd overbleef. */
            long beginDelen = System.currentTimeMillis();
            // The measured step times are in nanoseconds; dividing by 1,000,000 gives
            // milliseconds. The remainder of the wall time is logged as other, clamped at 0.
            long gemeten = (leestijd + regeltijd + titeltijd + vodtijd + livetijd + keurtijd + baktijd) / 1_000_000;
            Log.i("player", "zenders: " + naam + " opgesplitst: lezen " + leestijd / 1_000_000
                    + " ms, regel ontleden " + regeltijd / 1_000_000 + " ms, titels " + titeltijd / 1_000_000
                    + " ms, films en series schrijven " + vodtijd / 1_000_000
                    + " ms, live schrijven " + livetijd / 1_000_000
                    + " ms, keuren " + keurtijd / 1_000_000
                    + " ms, bakken " + baktijd / 1_000_000
                    + " ms, overig " + Math.max(0, (beginDelen - begon) - gemeten) + " ms");

            // Reported with the real live count, so the ratio check applies here.
            meldDeBakken(naam, bakken, onbekendeVormen.size(), live.size(), gelezen);
            return live;
        }

        /**
         * Safe to call before open(): with no writer it only deletes the temporary file and
         * discards the catalogue. Errors while closing are ignored.
         */
        void mislukt() {
            if (schrijf != null) {
                try {
                    schrijf.close();
                } catch (Exception ignored) {
                }
                schrijf = null;
            }
            tijdelijk.delete();
            vod.weg();
        }
    }
}
