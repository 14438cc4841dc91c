package nl.brimevo.launcher;

import java.util.regex.Pattern;

/**
 * Platen: de posters en foto's van TMDB. Alleen paden in een vaste vorm worden opgevraagd.
 * <p>
 * Mislukken er te veel op een rij, dan vragen we een tijd lang niets meer, in plaats van de
 * verbinding vol te laden voor beelden die toch niet komen.
 */
final class Platen {

    /** Hoeveel foto's op een rij niet binnenkwamen, voor we even stilstaan. */
    static final int STORINGEN_VOOR_PAUZE = 3;

    /** Hoe lang we na te veel storingen niet meer vragen. */
    static final long PAUZE_MS = 5 * 60 * 1000L;

    /**
     * De vorm van een TMDB-plaatpad: een van een vast stel groottes, een korte naam en jpg of png.
     */
    static final Pattern VORM =
            Pattern.compile("/t/p/w(92|154|185|300|342)/[A-Za-z0-9_-]{1,60}\\.(jpg|png)");

    /**
     * Both counters are read and written only inside synchronized static methods, so under the
     * class lock.
     */
    private static int storingenOpRij;
    /**
     * 0 means no pause. Otherwise it is a time on the same clock as the now passed in.
     */
    private static long overslaanTot;

    private Platen() {}

    /**
     * Het pad van een plaatadres, of {@code null} als het adres niet van TMDB komt of niet de vaste
     * vorm heeft.
     */
    static String pad(String url) {
        if (url == null) return null;
        String resterend;
        if (url.startsWith("https://")) resterend = url.substring("https://".length());
        else if (url.startsWith("http://")) resterend = url.substring("http://".length());
        else return null; // Geen http of https.
        int schuin = resterend.indexOf('/');
        if (schuin < 0) return null;
        // The host must match exactly. A port or anything before it makes it fail.
        String host = resterend.substring(0, schuin);
        if (!host.equals("image.tmdb.org") && !host.equals("www.themoviedb.org")) return null;
        // The path keeps its leading slash, and matches() needs the whole rest to fit, so a query
        // or fragment is rejected.
        String pad = resterend.substring(schuin);
        // Alleen een pad in de vaste vorm wordt teruggegeven.
        return VORM.matcher(pad).matches() ? pad : null;
    }

    /**
     * Mogen we nu weer vragen, of loopt de pauze nog?
     */
    static synchronized boolean magVragen(long now) {
        return now >= overslaanTot;
    }

    /**
     * Er kwam een antwoord: de rij storingen begint opnieuw.
     */
    static synchronized void antwoord() {
        storingenOpRij = 0;
    }

    /**
     * Alles vergeten: de storingen en een lopende pauze.
     */
    static synchronized void vergeet() {
        storingenOpRij = 0;
        overslaanTot = 0;
    }

    /**
     * Een foto viel niet te halen. Genoeg fouten op een rij, dan pauzeren de vragen.
     *
     * @return of we nu tot stilte besloten hebben.
     */
    static synchronized boolean storing(long now) {
        storingenOpRij++;
        // The third failure in a row starts a pause of 300000 ms (5 minutes) and resets the
        // counter, so after the pause it takes three more failures.
        if (storingenOpRij >= STORINGEN_VOOR_PAUZE) {
            overslaanTot = now + PAUZE_MS;
            storingenOpRij = 0;
            return true;
        }
        return false;
    }

    /**
     * Of de server meldt dat de plaat onbekend is: status 404 met {@code {"fout":"onbekend"}}.
     */
    static boolean isOnbekend(int status, String inhoud) {
        // Spaces are removed, so { "fout" : "onbekend" } matches too. Tabs or newlines inside the
        // body make it fail.
        return status == 404 && inhoud != null && inhoud.replace(" ", "").trim().equals("{\"fout\":\"onbekend\"}");
    }
}
