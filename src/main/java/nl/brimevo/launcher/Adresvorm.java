package nl.brimevo.launcher;

import android.content.Context;

import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Welke vorm van stream de speler vraagt: de HLS-stand of de ruwe TS-stand.
 *
 * De terugval wordt nooit geschreven; ze geldt alleen voor de hosts waarop ze
 * plaatsvond, en alleen zolang het proces leeft.
 */
public final class Adresvorm {

    /**
     * Any stored value other than TS or HLS, including a missing one, is read as AUTO.
     */
    static final String SLEUTEL = "stream_vorm";

    /** De ruwe TS-stand. */
    static final String TS = "ts";

    /** De uitdrukkelijke HLS-stand. */
    static final String HLS = "hls";

    /**
     * Niets gekozen: TS, behalve voor hosts waarop de speler al eens naar HLS
     * is teruggevallen.
     */
    static final String AUTO = "";

    /** De hosts waarvoor de speler naar HLS is teruggevallen; alleen in het geheugen. */
    private static final Set<String> TERUGGEVALLEN = Collections.synchronizedSet(new HashSet<>());

    private Adresvorm() {
    }

    /** De vorm om mee te spelen: de keuze, anders HLS na een terugval, anders TS. */
    static String stand(Context context, String url) {
        // An explicit choice always wins; the remembered per-host fallback only applies when
        // nothing valid is stored.
        String vorm = Voorkeur.tekst(context, SLEUTEL, AUTO);
        if (TS.equals(vorm) || HLS.equals(vorm)) {
            return vorm;
        }

        return isTeruggevallen(url) ? HLS : TS;
    }

    /** De keuze uit de voorkeuren: TS, HLS of AUTO. */
    static String gekozen(Context context) {
        String vorm = Voorkeur.tekst(context, SLEUTEL, AUTO);

        return TS.equals(vorm) || HLS.equals(vorm) ? vorm : AUTO;
    }

    /**
     * Het HLS-adres om op terug te vallen, alleen bij AUTO en TS-stand;
     * anders, of als er niets om te zetten valt, een lege tekst.
     */
    static String terugvalVoor(Context context, String url) {
        // An explicit TS or HLS choice never gets a fallback address.
        if (!AUTO.equals(gekozen(context))) {
            return "";
        }

        // After a fallback this host already plays as HLS, so there is nothing left to fall back
        // to.
        if (!TS.equals(stand(context, url))) {
            return "";
        }

        String andere = omgezet(url, HLS);

        // An address that omgezet leaves unchanged does not fit the pattern, so an empty string
        // means no fallback.
        return andere == null || andere.equals(url) ? "" : andere;
    }

    /** Komt deze fout, of een van haar oorzaken, door een onherkende containervorm? */
    static boolean isVormfout(Throwable fout) {
        for (Throwable zijn = fout; zijn != null; zijn = zijn.getCause()) {
            if (zijn instanceof UnrecognizedInputFormatException) {
                return true;
            }

            // Stops when a throwable names itself as its own cause, which would otherwise loop
            // forever.
            if (zijn.getCause() == zijn) {
                break;
            }
        }

        return false;
    }

    /** Onthoudt dat de host van dit adres naar HLS is teruggevallen. */
    static void valtTerug(String url) {
        String host = host(url);

        // Addresses without a host are never remembered, so they never count as fallen back.
        if (!host.isEmpty()) {
            TERUGGEVALLEN.add(host);
        }
    }

    /** Is de host van dit adres al eens teruggevallen? */
    static boolean isTeruggevallen(String url) {
        String host = host(url);

        return !host.isEmpty() && TERUGGEVALLEN.contains(host);
    }

    static void vergeetTerugvallen() {
        TERUGGEVALLEN.clear();
    }

    /** De host van een adres, zonder gebruikersdeel en poort; leeg als er geen is. */
    static String host(String url) {
        if (url == null) {
            return "";
        }

        int schemeEinde = url.indexOf("://");

        if (schemeEinde < 0) {
            return "";
        }

        int eind = url.length();

        for (int i = schemeEinde + 3; i < url.length(); i++) {
            char teken = url.charAt(i);

            if (teken == '/' || teken == '?' || teken == '#') {
                eind = i;

                break;
            }
        }

        String authoriteit = url.substring(schemeEinde + 3, eind);
        // The last '@' is used, so an '@' inside the user part does not cut into the host.
        int gebruiker = authoriteit.lastIndexOf('@');

        if (gebruiker >= 0) {
            authoriteit = authoriteit.substring(gebruiker + 1);
        }

        int poort = authoriteit.indexOf(':');

        return poort < 0 ? authoriteit : authoriteit.substring(0, poort);
    }

    /**
     * Zet een adres om naar de gevraagde vorm. Alleen HLS wordt omgezet; een
     * adres dat niet in het verwachte patroon past, blijft zoals het is.
     */
    static String omgezet(String url, String vorm) {
        if (url == null || url.isEmpty() || !HLS.equals(vorm)) {
            return url;
        }

        int schemeEinde = url.indexOf("://");

        if (schemeEinde < 0) {
            return url;
        }

        // Without a path after the host there is nothing to rewrite.
        int padStart = url.indexOf('/', schemeEinde + 3);

        if (padStart < 0) {
            return url;
        }

        int queryStart = url.length();

        for (int i = padStart; i < url.length(); i++) {
            char teken = url.charAt(i);

            if (teken == '?' || teken == '#') {
                queryStart = i;

                break;
            }
        }

        String basis = url.substring(0, padStart);
        String query = url.substring(queryStart);
        String pad = url.substring(padStart, queryStart);
        // The limit -1 keeps trailing empty parts, so "/live/k/p/f.ts" gives five parts starting
        // with "" and a trailing slash leaves an empty file name that gebouwd rejects.
        String[] delen = pad.split("/", -1);

        // /live/<kanaal>/<profiel>/<bestand>
        if (delen.length == 5 && "live".equals(delen[1])) {
            return gebouwd(basis, delen[2], delen[3], delen[4], query, url);
        }

        // /<kanaal>/<profiel>/<bestand>
        if (delen.length == 4) {
            return gebouwd(basis, delen[1], delen[2], delen[3], query, url);
        }

        return url;
    }

    private static String gebouwd(String basis, String kanaal, String profiel, String bestand, String query, String origineel) {
        if (kanaal.isEmpty() || profiel.isEmpty() || bestand.isEmpty()) {
            return origineel;
        }

        if (bestand.endsWith(".ts")) {
            bestand = bestand.substring(0, bestand.length() - 3);
        }

        // Any dot left after stripping ".ts", as in an address already ending in .m3u8, keeps the
        // original, so terugvalVoor yields an empty string.
        if (bestand.isEmpty() || bestand.indexOf('.') >= 0) {
            return origineel;
        }

        return basis + "/live/" + kanaal + "/" + profiel + "/" + bestand + ".m3u8" + query;
    }

    /** Eindigt het pad van dit adres, zonder query of fragment, op .m3u8? */
    static boolean isPlaylist(String url) {
        if (url == null) {
            return false;
        }

        int eind = url.length();

        for (int i = 0; i < url.length(); i++) {
            char teken = url.charAt(i);

            if (teken == '?' || teken == '#') {
                eind = i;

                break;
            }
        }

        // The comparison uses Locale.ROOT, so ".M3U8" also matches regardless of the device
        // language.
        return url.substring(0, eind).toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }

}
