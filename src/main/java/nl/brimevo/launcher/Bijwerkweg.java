package nl.brimevo.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Hoe de kijker naar een nieuwe versie wordt gestuurd zodra "bijwerken" er een
 * vindt.
 *
 * <p>De keuze volgt uit twee vragen:</p>
 * <ol>
 *   <li>Draait dit op een tv (leanback)?</li>
 *   <li>Neemt Downloader een downloader://-adres aan?</li>
 * </ol>
 */
final class Bijwerkweg {

    private Bijwerkweg() {}

    /** Downloader: de toepassing die zich opent op een downloader://-koppeling. */
    static final String DOWNLOADER = "com.esaba.downloader";

    /** Welke weg we de kijker uit sturen. */
    enum Weg { BROWSER, DOWNLOADER, TEKST }

    /**
     * Kiest de weg. Buiten een tv gaat het via de browser; op een tv via
     * Downloader als die er is, anders alleen met tekst.
     */
    static Weg kies(boolean opEenTv, boolean downloaderErvoor) {
        if (!opEenTv) return Weg.BROWSER;     // telefoon of tablet
        return downloaderErvoor ? Weg.DOWNLOADER : Weg.TEKST;
    }

    /** De weg die op dit apparaat geldt. */
    static Weg kies(Context context) {
        return kies(opEenTv(context), neemtAan(context, downloaderIntent("update.example")));
    }

    /** LEANBACK staat voor de hele Android-TV-familie; daaronder valt ook Google TV. */
    private static boolean opEenTv(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** Of er iets is dat dit intent wil openen. */
    private static boolean neemtAan(Context context, Intent intent) {
        try {
            return intent.resolveActivity(context.getPackageManager()) != null;
        } catch (Exception guardrail) {
            return false;
        }
    }

    /** Een intent dat het adres via Downloader opent. */
    private static Intent downloaderIntent(String adres) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(downloaderLink(adres)))
                .setPackage(DOWNLOADER);
    }

    /** Of deze weg de kijker naar een andere toepassing stuurt. */
    static boolean naarBuiten(Weg weg) {
        return weg == Weg.DOWNLOADER || weg == Weg.BROWSER;
    }

    /** Het adres zonder eventuele http(s)-aanloop. */
    static String kaal(String adres) {
        String s = adres == null ? "" : adres.trim();
        return s.replaceFirst("(?i)^https?://", "");
    }

    /** downloader://adres -- de koppeling om via Downloader iets te openen. */
    static String downloaderLink(String adres) {
        return "downloader://" + kaal(adres);
    }

    /** https://adres -- de koppeling voor een browser. */
    static String browserLink(String adres) {
        return "https://" + kaal(adres);
    }

    /**
     * Probeert de gekozen weg. Slaagt hij niet, dan blijft het venster open
     * met het adres, zodat de kijker het zelf kan overtikken.
     */
    static boolean open(Context context, Bijwerken.Klaar klaar) {
        if (context == null || klaar == null || kaal(klaar.adres).isEmpty()) {
            Log.w("player", "bijwerken: geen adres om door te geven");
            return false;
        }
        switch (kies(context)) {
            case DOWNLOADER:
                return start(context, downloaderIntent(klaar.adres), "downloader");
            case BROWSER:
                Intent kijk = new Intent(Intent.ACTION_VIEW, Uri.parse(browserLink(klaar.adres)));
                return start(context, kijk, "browser");
            default:
                Log.w("player", "bijwerken: weg=tekst opent niets; het venster toont het adres");
                // Returning false leaves the window open with the address shown.
                return false;
        }
    }

    private static boolean start(Context context, Intent intent, String weg) {
        try {
            // NEW_TASK is required when the context is not an Activity; without it startActivity
            // throws.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Log.i("player", "bijwerken: weg=" + weg);
            return true;
        } catch (Exception geen) {
            // ActivityNotFoundException valt onder Exception.
            Log.w("player", "bijwerken: weg=" + weg + " gaat niet open", geen);
            return false;
        }
    }
}
