package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Laadt zenderlogo's uit het geheugen, van schijf, uit de platenbibliotheek of van het netwerk en zet ze
 * in beeld.
 */
public final class Logos {

    private static final String MAP = "logos";
    /** Grotere antwoorden worden niet als plaatje gelezen. */
    private static final int MAX_BYTES = 512 * 1024;
    /** Omvang van de plaatjes in het geheugen. */
    private static final int GEHEUGEN_BYTES = 4 * 1024 * 1024;
    private static final int DRADEN = 3;
    /** Ongeveer zoveel punten worden bemonsterd bij het meten van de helderheid. */
    private static final int MONSTERS = 2500;
    /** Een logo waarvan het lichtste tiende deel onder deze helderheid blijft, geldt als donker. */
    private static final int DONKERE_INKT = 115;
    /** Helderheid waaronder een punt van een partnerlogo als donker telt. */
    static final int PARTNER_DONKER = 80;
    /** Hoeveel procent van de zichtbare punten donker moet zijn voor een licht vlak achter het partnerlogo. */
    static final int PARTNER_DONKER_PROCENT = 2;

    private static final int BIEB_VERBINDEN_MS = 1500;
    private static final int BIEB_LEZEN_MS = 3500;
    private static final int WACHT_MS = 8000;
    /** Na deze tijd wordt de lijst met adressen zonder plaatje weggegooid. */
    private static final long MIST_VERVALT_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Een tweede adres, met sleutel, dat geprobeerd wordt als het eigen adres geen plaatje oplevert.
     */
    public static final class Terugval {
        final String adres;
        final String sleutel;
        /**
         * Als dit waar is, wordt niet onthouden dat dit adres niets opleverde, en ook niet gekeken of dat
         * eerder zo was.
         */
        final boolean onthoudNiets;

        public Terugval(String adres, String sleutel) {
            this(adres, sleutel, false);
        }

        Terugval(String adres, String sleutel, boolean onthoudNiets) {
            // Null becomes an empty string, so bruikbaar can check without null checks.
            this.adres = adres == null ? "" : adres;
            this.sleutel = sleutel == null ? "" : sleutel;
            this.onthoudNiets = onthoudNiets;
        }

        boolean bruikbaar() {
            return !adres.isEmpty() && !sleutel.isEmpty();
        }
    }

    private static final Map<String, Boolean> DONKER = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private static final Map<String, Integer> LICHT = Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Wat er na het zetten van het logo gebeurt.
     */
    public interface Melder {
        /**
         * Het logo staat in beeld.
         */
        void gelukt(Bitmap plaat);
    }

    private Logos() {
    }

    // Een partnerlogo met genoeg donkere punten krijgt een licht vlak met een rand erachter.
    static void toonPartnerlogo(final ImageView beeld, String adres, String sleutel, int maat, final Runnable erIs) {
        final int rand = beeld.getResources().getDimensionPixelSize(R.dimen.speler_partnerlogo_vlak_rand);
        // An empty own address is never usable, so the fallback address becomes the tag and the
        // cache key.
        toon(beeld, null, "", new Terugval(adres, sleutel, true), maat, new Melder() {
            @Override
            public void gelukt(Bitmap plaat) {
                // zet has already set or cleared the dark-logo background before calling gelukt,
                // so this decision replaces it. The padding is cleared too, so a reused view loses
                // the border from an earlier logo.
                boolean vlak = partnerVlak(punten(plaat));
                beeld.setBackgroundResource(vlak ? R.drawable.speler_logo_vlak_licht : 0);
                beeld.setPadding(vlak ? rand : 0, vlak ? rand : 0, vlak ? rand : 0, vlak ? rand : 0);
                if (erIs != null) erIs.run();
            }
        });
    }

    /**
     * Of minstens {@value #PARTNER_DONKER_PROCENT} procent van de zichtbare punten donkerder is dan
     * {@value #PARTNER_DONKER}.
     */
    static boolean partnerVlak(int[] punten) {
        if (punten == null) return false;
        // Alleen punten die voor minstens de helft dekken tellen mee.
        int gezien = 0;
        int verduisterd = 0;
        for (int punt : punten) {
            // Only points with alpha of at least 128 out of 255 are counted.
            if ((punt >>> 24) < 128) continue;
            gezien++;
            // The weights add up to 1000, so dividing by 1000 gives a brightness from 0 to 255.
            int licht = ((punt >> 16) & 0xFF) * 299 + ((punt >> 8) & 0xFF) * 587 + (punt & 0xFF) * 114;
            if ((licht / 1000) < PARTNER_DONKER) verduisterd++;
        }
        // Integer form of verduisterd / gezien >= 2%. For example, 20 dark points out of 1000
        // visible ones gives 2000 >= 2000, so the plane is shown. An image with no visible points
        // never gets one.
        return gezien > 0 && (verduisterd * 100 >= gezien * PARTNER_DONKER_PROCENT);
    }

    private static int[] punten(Bitmap plaat) {
        if (plaat == null || plaat.getWidth() == 0 || plaat.getHeight() == 0) return null;
        int[] punten = new int[plaat.getWidth() * plaat.getHeight()];
        plaat.getPixels(punten, 0, plaat.getWidth(), 0, 0, plaat.getWidth(), plaat.getHeight());
        return punten;
    }

    /**
     * Zet een plaatje bij een {@code URL}; het wordt op de achtergrond geladen.
     *
     * @param beeld         Waar het plaatje komt
     * @param plaatshouder  Wat zichtbaar is zolang er geen plaatje is, of {@code null}
     * @param adres         De {@code URL}
     * @param maat          De gewenste maat in pixels
     */
    public static void toon(ImageView beeld, TextView plaatshouder, String adres, int maat) {
        toon(beeld, plaatshouder, adres, maat, null);
    }

    /**
     * Zet een plaatje bij een {@code URL}, en meldt het als het in beeld staat.
     */
    public static void toon(ImageView beeld, TextView plaatshouder, String adres, int maat, Melder melder) {
        toon(beeld, plaatshouder, adres, null, maat, melder);
    }

    /**
     * Zet een plaatje bij een {@code URL}, en valt terug op het adres van de terugval als dat van de
     * zender niets oplevert.
     */
    public static void toonZender(ImageView beeld, TextView plaatshouder, String adres, Terugval terugval, int maat) {
        toon(beeld, plaatshouder, adres, terugval, maat, null);
    }

    /**
     * Runs on the main thread and returns at once. The image is decoded on a worker, and the
     * bitmap is cached under the address set as tag here, even when it came from the fallback.
     */
    private static void toon(final ImageView beeld, final TextView plaatshouder, final String adres, final Terugval terugval, final int maat, final Melder melder) {
        // Is het eigen adres onbruikbaar en de terugval wel bruikbaar, dan hoort het plaatje bij de terugval.
        final String wens = bruikbaar(adres) || terugval == null || !terugval.bruikbaar() ? adres : terugval.adres;

        // The tag marks which address this view now wants. zet drops any result whose address no
        // longer matches, so a reused view never shows an older logo that finishes loading late.
        beeld.setTag(wens);
        beeld.setImageDrawable(null);
        // The image stays hidden and the placeholder stays shown until zet runs. With no address
        // at all, they stay that way.
        toonEen(beeld, plaatshouder, false);

        ruimOudeMapOp(beeld.getContext().getApplicationContext());

        if (wens == null || wens.isEmpty()) return;

        final String vastAdres = wens;
        Bitmap bitmap = geheugen().get(vastAdres);
        if (bitmap != null) {
            zet(beeld, plaatshouder, vastAdres, bitmap, melder);
            return;
        }

        // The worker holds only the application context, so it keeps no screen alive while a
        // request waits up to eight seconds.
        final Context context = beeld.getContext().getApplicationContext();
        draden().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (bruikbaar(adres)) {
                    bitmap = vanSchijf(context, adres, maat);

                    // Alleen zonder plaatje op schijf en zonder terugval wordt de bibliotheek gevraagd.
                    String pad = bitmap == null && terugval == null ? Platen.pad(adres) : null;
                    Uitkomst vanBieb = pad == null
                            ? Uitkomst.ANDERS
                            : vanBibliotheek(context, adres, pad, maat);
                    if (vanBieb.plaat != null) {
                        bitmap = vanBieb.plaat;
                    } else if (bitmap == null && !vanBieb.onbekend) {
                        bitmap = vanNetwerk(context, adres, maat, null, false);
                    }
                }
                // Daarna de terugval, tenzij bekend is dat die eerder niets opleverde.
                if (bitmap == null && terugval != null && terugval.bruikbaar()) {
                    // A fallback with onthoudNiets is tried every time; any other fallback is
                    // skipped once its address is in the miss list.
                    if (terugval.onthoudNiets || !kwamNietsUit(context, terugval.adres)) {
                        bitmap = vanSchijf(context, terugval.adres, maat);
                        if (bitmap == null) {
                            bitmap = vanNetwerk(context, terugval.adres, maat, terugval.sleutel, !terugval.onthoudNiets);
                        }
                    }
                }
                if (bitmap == null) return;

                // This runs on a worker thread. The view is only touched inside post, on the main
                // thread.
                geheugen().put(vastAdres, bitmap);
                final Bitmap klaar = bitmap;
                beeld.post(new Runnable() {
                    @Override
                    public void run() {
                        zet(beeld, plaatshouder, vastAdres, klaar, melder);
                    }
                });
            }
        });
    }

    private static Dashboard dashboard;

    private static Dashboard dashboard(Context context) {
        // Created lazily and kept until vergeetDashboard. Callers hold the Logos.class lock, the
        // same lock that static synchronized methods use.
        if (dashboard == null) dashboard = new Dashboard(context);
        return dashboard;
    }

    /**
     * De terugval uit de logobibliotheek van het dashboard, of {@code null} als die er niet is.
     */
    static Terugval terugval(Context context, String adres) {
        if (!Uitgifte.magLogobibliotheek() || adres == null || adres.isEmpty()) return null;

        Context app = context.getApplicationContext();
        String plaat;
        String sleutel;
        synchronized (Logos.class) {
            plaat = dashboard(app).logoadres(adres);
            sleutel = dashboard.sleutel();
        }
        // Only an address is checked here; a fallback with an empty key is later rejected by
        // bruikbaar.
        return plaat.isEmpty() ? null : new Terugval(plaat, sleutel);
    }

    static synchronized void vergeetDashboard() {
        dashboard = null;
    }

    /**
     * Of het adres niet leeg is en niet naar een SVG wijst, die hier niet gelezen kan worden.
     */
    static boolean bruikbaar(String url) {
        if (url == null || url.isEmpty()) return false;
        String klein = url.toLowerCase(Locale.ROOT);
        int vraag = klein.indexOf('?');
        // The query string is ignored, so "logo.SVG?v=2" is also rejected.
        String pad = vraag >= 0 ? klein.substring(0, vraag) : klein;
        return !pad.endsWith(".svg");
    }

    private static void zet(ImageView beeld, TextView plaatshouder, String vastAdres, Bitmap bitmap, Melder melder) {
        if (!vastAdres.equals(beeld.getTag())) return;
        beeld.setImageBitmap(bitmap);
        // Een donker logo krijgt een licht vlak erachter.
        beeld.setBackgroundResource(donker(vastAdres, bitmap) ? R.drawable.speler_logo_vlak_licht : 0);
        toonEen(beeld, plaatshouder, true);
        if (melder != null) melder.gelukt(bitmap);
    }

    /**
     * Of dit logo donker is; de uitkomst wordt per adres onthouden.
     */
    private static boolean donker(String adres, Bitmap bitmap) {
        // The first bitmap measured for an address decides its result for the rest of the process.
        Boolean eerdergezien = DONKER.get(adres);
        if (eerdergezien != null) return eerdergezien;
        boolean donker = meetDonker(bitmap);
        DONKER.put(adres, donker);
        return donker;
    }

    /**
     * De gemiddelde helderheid van de zichtbare punten, per adres onthouden.
     */
    public static int gemiddeldLicht(String adres, Bitmap bitmap) {
        // As with donker, the first measurement per address is kept.
        Integer eerdergezien = LICHT.get(adres);
        if (eerdergezien != null) return eerdergezien.intValue();
        int licht = meetLicht(bitmap);
        LICHT.put(adres, Integer.valueOf(licht));
        return licht;
    }

    private static int meetLicht(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return 0;
        int breedte = bitmap.getWidth();
        int hoogte = bitmap.getHeight();
        // The stride samples about MONSTERS points. For 400x300 points: sqrt(120000 / 2500) = 6.9,
        // so 6, which gives 67 x 50 = 3350 samples. Images of 2500 points or fewer are read point
        // by point.
        int sprong = Math.max(1, (int) Math.sqrt((double) breedte * hoogte / MONSTERS));
        long som = 0;
        int aantal = 0;
        for (int y = 0; y < hoogte; y += sprong) {
            for (int x = 0; x < breedte; x += sprong) {
                int punt = bitmap.getPixel(x, y);
                if ((punt >>> 24) < 128) continue;
                aantal++;
                som += (((punt >> 16) & 0xFF) * 299 + ((punt >> 8) & 0xFF) * 587 + (punt & 0xFF) * 114) / 1000;
            }
        }
        // A fully transparent image counts as brightness 0.
        return aantal == 0 ? 0 : (int) (som / aantal);
    }

    private static boolean meetDonker(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return false;
        int breedte = bitmap.getWidth();
        int hoogte = bitmap.getHeight();
        int sprong = Math.max(1, (int) Math.sqrt((double) breedte * hoogte / MONSTERS));
        int[] lichten = new int[256];
        int aantal = 0;
        for (int y = 0; y < hoogte; y += sprong) {
            for (int x = 0; x < breedte; x += sprong) {
                int punt = bitmap.getPixel(x, y);
                if ((punt >>> 24) < 128) continue;
                int licht = ((punt >> 16) & 0xFF) * 299 + ((punt >> 8) & 0xFF) * 587 + (punt & 0xFF) * 114;
                lichten[licht / 1000]++;
                aantal++;
            }
        }
        if (aantal == 0) return false;
        // Kijk naar het lichtste tiende deel van de punten.
        int drempel = Math.max(1, aantal / 10);
        int gekeken = 0;
        // Walks down from brightest to darkest. The brightness where the count reaches the
        // threshold is the darkest value inside the brightest tenth. If even that stays under
        // DONKERE_INKT, the logo is dark.
        for (int licht = 255; licht >= 0; licht--) {
            gekeken += lichten[licht];
            if (gekeken >= drempel) return licht < DONKERE_INKT;
        }
        return true;
    }

    private static void toonEen(ImageView beeld, TextView plaatshouder, boolean dit) {
        beeld.setVisibility(dit ? View.VISIBLE : View.GONE);
        if (plaatshouder != null) plaatshouder.setVisibility(dit ? View.GONE : View.VISIBLE);
    }

    /**
     * Een plaatje van schijf, of null als het er niet is of niet te lezen valt.
     */
    private static Bitmap vanSchijf(Context context, String url, int maat) {
        File bestand = bestand(context, url);
        if (!bestand.exists()) return null;
        try {
            return lees(lezen(bestand), maat);
        } catch (Exception fout) {
            // Een onleesbaar bestand wordt weggegooid.
            bestand.delete();
            return null;
        }
    }

    private static Bitmap vanNetwerk(Context context, String url, int maat, String sleutel, boolean onthoud) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(WACHT_MS);
            conn.setReadTimeout(WACHT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "TVplus/1.0");
            if (sleutel != null && !sleutel.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + sleutel);
            }

            int antwoord = conn.getResponseCode();
            // A 404 is only remembered when the caller asks for it. Other error codes are not
            // remembered, so they are tried again next time.
            if (antwoord == 404 && onthoud) {
                onthoudDatErNietsWas(context, url);
                return null;
            }
            if (antwoord != 200) return null;
            byte[] body = alles(conn.getInputStream());
            if (body == null) return null;
            Bitmap bitmap = lees(body, maat);
            if (bitmap == null) return null;
            // Only bytes that decoded into an image are stored, so the disk cache holds nothing
            // that cannot be read back.
            bewaar(context, url, body);
            return bitmap;
        } catch (Exception fout) {
            Log.w("player", "logo mislukt: " + fout.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Wat de platenbibliotheek opleverde.
    static final class Uitkomst {
        /** Het plaatje, of {@code null} als we het niet hebben. */
        final Bitmap plaat;
        /** Of de bibliotheek meldde dat er voor dit adres geen plaatje is. */
        final boolean onbekend;

        Uitkomst(Bitmap plaat, boolean onbekend) {
            this.plaat = plaat;
            this.onbekend = onbekend;
        }

        static final Uitkomst ANDERS = new Uitkomst(null, false);
        static final Uitkomst ONBEKEND = new Uitkomst(null, true);
    }

    /**
     * Vraagt het plaatje aan de platenbibliotheek van het dashboard, als dat mag en er een adres en
     * sleutel voor zijn.
     */
    private static Uitkomst vanBibliotheek(Context context, String url, String adres, int maat) {
        // Checked in this order: permission, then a known miss, which answers without any request,
        // then the rate limit in Platen.
        if (!Uitgifte.magPlatenbibliotheek()) return Uitkomst.ANDERS;
        if (kwamNietsUit(context, url)) return Uitkomst.ONBEKEND;
        if (!Platen.magVragen(System.currentTimeMillis())) return Uitkomst.ANDERS;

        String bieb;
        String sleutel;
        synchronized (Logos.class) {
            bieb = dashboard(context).plaatadres(adres);
            // The address and the key are read under the same lock, so both come from the same
            // Dashboard even if vergeetDashboard runs at the same moment.
            sleutel = dashboard.sleutel();
        }
        if (bieb.isEmpty() || sleutel.isEmpty()) return Uitkomst.ANDERS;

        return vraagBibliotheek(context, url, bieb, sleutel, maat);
    }

    static Uitkomst vraagBibliotheek(Context context, String url, String bieb, String sleutel, int maat) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(bieb).openConnection();
            conn.setConnectTimeout(BIEB_VERBINDEN_MS);
            conn.setReadTimeout(BIEB_LEZEN_MS);
            // Redirects are not followed, so a 3xx answer counts as a fault.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "TVplus/1.0");
            conn.setRequestProperty("Authorization", "Bearer " + sleutel);
            conn.setRequestProperty("Accept", "application/json");

            int antwoord = conn.getResponseCode();
            if (antwoord == 200) {
                byte[] body = alles(conn.getInputStream());
                Bitmap bitmap = body == null ? null : lees(body, maat);
                if (bitmap != null) {
                    // Only a usable image or a confirmed unknown counts as an answer for Platen.
                    Platen.antwoord();
                    bewaar(context, url, body);
                    return new Uitkomst(bitmap, false);
                }
            } else if (antwoord == 404) {
                String melding = null;
                InputStream foutstroom = conn.getErrorStream();
                if (foutstroom != null) {
                    byte[] foutbytes = alles(foutstroom);
                    if (foutbytes != null) melding = new String(foutbytes, "UTF-8");
                }
                // A 404 counts as "no logo" only if Platen recognises its status and message. Any
                // other 404 falls through to storing.
                if (Platen.isOnbekend(antwoord, melding)) {
                    Platen.antwoord();
                    onthoudDatErNietsWas(context, url);
                    return Uitkomst.ONBEKEND;
                }
            }
            // Reached by any other status, by a 200 that does not decode, and by a 404 that is not
            // recognised.
            storing("antwoord " + antwoord);
        } catch (Exception fout) {
            storing(fout.getClass().getSimpleName());
        } finally {
            if (conn != null) conn.disconnect();
        }
        // ANDERS, unlike ONBEKEND, lets the caller still try the network.
        return Uitkomst.ANDERS;
    }

    private static void storing(String omschrijving) {
        if (Platen.storing(System.currentTimeMillis())) {
            Log.w("player", "platen: dashboard 5 min overgeslagen na 3 storingen, de laatste: " + omschrijving);
        }
    }

    /**
     * Het plaatje, bij het lezen verkleind naar de gewenste maat en bijgesneden.
     */
    private static Bitmap lees(byte[] bytes, int maat) {
        // The first pass reads only the size, without allocating pixels. Data that is not an image
        // is rejected here.
        BitmapFactory.Options grootte = new BitmapFactory.Options();
        grootte.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, grootte);
        if (grootte.outWidth <= 0 || grootte.outHeight <= 0) return null;

        BitmapFactory.Options opties = new BitmapFactory.Options();
        // stap keeps the largest side at least maat after sampling, so the decoded logo
        // is not smaller than the wanted size.
        opties.inSampleSize = stap(Math.max(grootte.outWidth, grootte.outHeight), maat);
        return bijsnijden(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opties));
    }

    /**
     * Snijdt de doorzichtige rand van een plaatje af.
     */
    static Bitmap bijsnijden(Bitmap bitmap) {
        // An image without an alpha channel has no transparent edge and is returned as it is.
        if (bitmap == null || !bitmap.hasAlpha()) return bitmap;

        int breedte = bitmap.getWidth();
        int hoogte = bitmap.getHeight();
        if (breedte <= 0 || hoogte <= 0) return bitmap;

        int[] punten = new int[breedte * hoogte];
        bitmap.getPixels(punten, 0, breedte, 0, 0, breedte, hoogte);

        int links = breedte;
        int rechts = -1;
        int boven = hoogte;
        int onder = -1;
        for (int y = 0; y < hoogte; y++) {
            for (int x = 0; x < breedte; x++) {
                if ((punten[y * breedte + x] >>> 24) < ALPHA_DREMPEL) continue;
                if (x < links) links = x;
                if (x > rechts) rechts = x;
                if (y < boven) boven = y;
                if (y > onder) onder = y;
            }
        }
        // Helemaal doorzichtig.
        if (rechts < links || onder < boven) return bitmap;
        // Niets af te snijden.
        if (links == 0 && boven == 0 && rechts == breedte - 1 && onder == hoogte - 1) return bitmap;

        // The width and height include both edges, hence the + 1.
        return Bitmap.createBitmap(bitmap, links, boven, rechts - links + 1, onder - boven + 1);
    }

    // Punten met minder dekking tellen als doorzichtig.
    private static final int ALPHA_DREMPEL = 8;

    /**
     * De grootste macht van twee waarmee de grootste zijde nog minstens de gewenste maat houdt.
     */
    static int stap(int grootste, int doel) {
        int stap = 1;
        while (doel > 0 && grootste / (stap * 2) >= doel) stap *= 2;
        return stap;
    }

    /** Bewaart het plaatje op schijf. */
    private static void bewaar(Context context, String url, byte[] bytes) {
        File bestand = bestand(context, url);
        File map = bestand.getParentFile();
        // The directory may already exist, or it is created here; if it cannot be created, nothing
        // is written.
        if (map == null || map.exists() || map.mkdirs()) {
            // Eerst naar een tijdelijk bestand, dan hernoemen, zodat er nooit een half bestand staat.
            File tijdelijk = new File(bestand.getAbsolutePath() + ".bezig");
            try {
                FileOutputStream uit = new FileOutputStream(tijdelijk);
                try {
                    uit.write(bytes);
                } finally {
                    uit.close();
                }
                if (!tijdelijk.renameTo(bestand)) tijdelijk.delete();
            } catch (Exception fout) {
                tijdelijk.delete();
            }
        }
    }

    /**
     * Waar het plaatje van dit adres op schijf staat.
     */
    private static File bestand(Context context, String url) {
        return new File(new File(Opslag.cache(context), MAP), sleutel(url) + ".plaat");
    }

    // Sleutels van adressen die eerder niets opleverden.
    private static Set<String> mist;

    /**
     * De sleutels van adressen zonder plaatje, bij het eerste gebruik van schijf gelezen.
     */
    private static synchronized Set<String> mist(Context context) {
        // Loaded from disk only once per process. Later changes are made both in this set and in
        // the file.
        if (mist != null) return mist;
        mist = new LinkedHashSet<String>();

        File bestand = mistBestand(context);
        if (!bestand.exists()) return mist;
        // Een te oude lijst wordt weggegooid.
        if (System.currentTimeMillis() - bestand.lastModified() > MIST_VERVALT_MS) {
            bestand.delete();
            return mist;
        }

        try {
            InputStream in = new FileInputStream(bestand);
            try {
                byte[] bytes = alles(in);
                if (bytes != null) {
                    for (String regel : new String(bytes, "UTF-8").split("\n")) {
                        regel = regel.trim();
                        if (!regel.isEmpty()) mist.add(regel);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception fout) {
            Log.w("player", "logo: het gemis niet te lezen - " + fout.getMessage());
        }
        return mist;
    }

    static boolean kwamNietsUit(Context context, String url) {
        String sleutel = sleutel(url);
        synchronized (Logos.class) {
            return mist(context).contains(sleutel);
        }
    }

    private static void onthoudDatErNietsWas(Context context, String url) {
        String sleutel = sleutel(url);
        synchronized (Logos.class) {
            // add returns false for a key already in the set, so each key is written to the file
            // only once.
            if (!mist(context).add(sleutel)) return; // Al bekend.
        }

        File bestand = mistBestand(context);
        File parent = bestand.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return;

        try {
            // Opened in append mode, so earlier entries are kept.
            FileOutputStream uit = new FileOutputStream(bestand, true);
            try {
                uit.write((sleutel + "\n").getBytes("UTF-8"));
            } finally {
                uit.close();
            }
        } catch (Exception fout) {
            Log.w("player", "logo: het gemis niet vast te leggen - " + fout.getMessage());
        }
    }

    private static File mistBestand(Context context) {
        return new File(new File(Opslag.cache(context), MAP), "mist.txt");
    }

    /**
     * Of de oude map met logo's buiten de cache al is opgeruimd.
     */
    private static boolean oudOpgeruimd;

    private static File oudeMap(Context context) {
        return new File(Opslag.dir(context), MAP);
    }

    private static void ruimOudeMapOp(Context context) {
        // Set before the work starts, so the cleanup is scheduled at most once per process.
        if (oudOpgeruimd) return;
        oudOpgeruimd = true;

        final File oudeMap = oudeMap(context);
        if (!oudeMap.isDirectory()) return;

        draden().execute(new Runnable() {
            @Override
            public void run() {
                File[] bestanden = oudeMap.listFiles();
                if (bestanden != null) {
                    long bytes = 0;
                    int aantal = 0;
                    for (File bestand : bestanden) {
                        long grootte = bestand.length();
                        if (bestand.delete()) {
                            aantal++;
                            bytes += grootte;
                        }
                    }
                    // Only files directly in the directory are deleted. If subdirectories remain,
                    // this delete fails and the directory stays.
                    oudeMap.delete();
                    if (aantal > 0) {
                        Log.i("player", "platen: oude map opgeruimd, " + aantal
                                + " bestanden en " + (bytes / (1024 * 1024)) + " MB vrij");
                    }
                }
            }
        });
    }

    static String sleutel(String url) {
        try {
            // 40 hex characters, used both as the file name and as the miss-list entry.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception fout) {
            // Only if SHA-1 or UTF-8 is unavailable. A shorter key based on hashCode can be shared
            // by different addresses.
            return Integer.toHexString(url.hashCode());
        }
    }

    private static byte[] alles(InputStream in) throws Exception {
        ByteArrayOutputStream uit = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            // Reading stops as soon as the total goes past MAX_BYTES. The stream is closed on
            // every path.
            while ((n = in.read(buffer)) > 0) {
                uit.write(buffer, 0, n);
                if (uit.size() > MAX_BYTES) return null; // Te groot.
            }
        } finally {
            in.close();
        }
        return uit.toByteArray();
    }

    private static byte[] lezen(File bestand) throws Exception {
        return alles(new FileInputStream(bestand));
    }

    private static LruCache<String, Bitmap> geheugen;

    private static synchronized LruCache<String, Bitmap> geheugen() {
        if (geheugen == null) {
            // Sized in bytes through getByteCount, so GEHEUGEN_BYTES is a memory budget, not a
            // number of logos.
            geheugen = new LruCache<String, Bitmap>(GEHEUGEN_BYTES) {
                @Override
                protected int sizeOf(String sleutel, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
        return geheugen;
    }

    private static ExecutorService draden;

    private static synchronized ExecutorService draden() {
        if (draden == null) {
            draden = Executors.newFixedThreadPool(DRADEN, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // Daemon threads at the lowest priority, so they never keep the process alive
                    // and yield to the rest of the app.
                    Thread t = new Thread(r, MAP);
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return draden;
    }
}
