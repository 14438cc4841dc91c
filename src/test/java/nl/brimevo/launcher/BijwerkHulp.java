package nl.brimevo.launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What the update and hand-over tests share: the pairing step on the dashboard stand-in, done as a
 * user does it by hand, and walking the menus by their labels.
 */
final class BijwerkHulp {

    static final String SLEUTEL = "0123456789abcdef0123456789abcdef";

    private BijwerkHulp() {
    }

    /**
     * Pairs SLEUTEL on the dashboard stand-in (registering, then the control code on its pairing
     * page) and writes dashboard.json as the app keeps it once paired, with the stand it already
     * took, so that it does not take it again.
     */
    static void koppel(Toestel t) throws Exception {
        String dashboard = "http://127.0.0.1:" + t.dashboard.getAddress().getPort();
        t.koppel(SLEUTEL);
        String stand = vraag(dashboard + "/api/tv/stand", "GET", null);
        String versie = stand.replaceAll("(?s).*\"versie\":(\\d+).*", "$1");
        t.schrijf("dashboard.json", "{\"adres\":\"" + dashboard + "\",\"token\":\"" + SLEUTEL
                + "\",\"gekoppeld\":true,\"versie\":" + versie + "}");
    }

    /** A newer version fetched by the app's own check while paired; the device is unpaired again after. */
    static void haalNieuweVersie(Toestel t) throws Exception {
        koppel(t);
        if (new Dashboard(t.app).kijkNaarEenNieuwereApp() != Bijwerken.NIEUWER) throw new AssertionError("geen nieuwe versie");
        t.schrijf("dashboard.json", "{\"adres\":\"http://127.0.0.1:" + t.dashboard.getAddress().getPort() + "\"}");
    }

    private static String vraag(String adres, String methode, String lichaam) throws Exception {
        HttpURLConnection verbinding = (HttpURLConnection) new URL(adres).openConnection();
        verbinding.setRequestMethod(methode);
        verbinding.setRequestProperty("Authorization", "Bearer " + SLEUTEL);
        if (lichaam != null) {
            verbinding.setDoOutput(true);
            verbinding.getOutputStream().write(lichaam.getBytes(StandardCharsets.UTF_8));
        }
        try {
            return new String(verbinding.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            verbinding.disconnect();
        }
    }

    /** The players these tests opened; each is closed after its test, so that nothing plays on. */
    private static final List<ActivityController<SpelerActivity>> GEOPEND = new ArrayList<>();

    /** Opens the player as Toestel.start does, with its lifecycle at hand, and waits until it has settled. */
    static ActivityController<SpelerActivity> opent(Toestel t) throws InterruptedException {
        ActivityController<SpelerActivity> speler = bouw(t);
        Toestel.wacht();
        return speler;
    }

    /** Opens the player as Toestel.start does, without waiting. */
    static ActivityController<SpelerActivity> bouw(Toestel t) {
        ActivityController<SpelerActivity> speler = Robolectric.buildActivity(SpelerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                        .setClass(t.app, SpelerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        GEOPEND.add(speler);
        t.speler = speler.get();
        ReflectionHelpers.callStaticMethod(Toestel.class, "geefOppervlak",
                ClassParameter.from(View.class, t.speler.getWindow().getDecorView()));
        return speler;
    }

    /**
     * What the app keeps for its whole process is set back after a test, as in a new process: the
     * next test has other servers and folders. (The players it opened, the dashboard address of
     * the demo, a hand-over, and where the player's log is kept.)
     */
    static void nieuwProces() {
        for (ActivityController<SpelerActivity> speler : GEOPEND) {
            try {
                speler.pause().stop().destroy();
            } catch (RuntimeException alWeg) {
                // Already closed by the test itself.
            }
        }
        GEOPEND.clear();
        Demobron.vergeet();
        ReflectionHelpers.setStaticField(Dashboard.class, "overgedragenInDitProces", false);
        synchronized (Spelerlog.TOESTEL) {
            ReflectionHelpers.setField(Spelerlog.TOESTEL, "geladen", false);
            ReflectionHelpers.setField(Spelerlog.TOESTEL, "map", null);
            ReflectionHelpers.<java.util.Collection<?>>getField(Spelerlog.TOESTEL, "regels").clear();
        }
    }

    /**
     * Waits for the first picture, which takes the splash away: on a busy machine that may take
     * longer than Toestel waits for anything else.
     */
    static void eersteBeeld(Toestel t) throws InterruptedException {
        long tot = System.currentTimeMillis() + 60_000;
        while (t.zichtbaar(R.id.opstart_vlak)) {
            if (System.currentTimeMillis() > tot) throw new AssertionError("geen beeld binnen een minuut");
            Toestel.laat(50);
        }
    }

    /** Lets the clock run for this many seconds, a second at a time. */
    static void seconden(int aantal) throws InterruptedException {
        for (int i = 0; i < aantal; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        Toestel.wacht();
    }

    /** Up or down in a list until the row with this label has the cursor, then OK. */
    static void kies(Toestel t, int lijst, String naam) throws InterruptedException {
        ListView rijen = t.speler.findViewById(lijst);
        int doel = 0;
        while (doel < rijen.getCount() && !draagt(rijen.getAdapter().getView(doel, null, rijen), naam)) doel++;
        if (doel == rijen.getCount()) throw new AssertionError("geen regel " + naam);
        for (int i = 0; i < 30 && rijen.getSelectedItemPosition() != doel; i++) {
            t.druk(rijen.getSelectedItemPosition() < doel ? "DPAD_DOWN" : "DPAD_UP");
        }
        t.druk("DPAD_CENTER");
    }

    /** From the sections menu to a row of the settings menu: Instellingen, the category, the row. */
    static void instelling(Toestel t, int categorie, String regel) throws InterruptedException {
        kies(t, R.id.sectie_lijst, t.app.getString(R.string.instel_regel));
        String kop = t.app.getString(categorie);
        TextView naam = t.speler.findViewById(R.id.instel_categorie);
        for (int i = 0; i < 20 && !kop.contentEquals(naam.getText()); i++) t.druk("DPAD_DOWN");
        t.druk("DPAD_CENTER");
        kies(t, R.id.instel_lijst, regel);
    }

    private static boolean draagt(View view, String naam) {
        if (view instanceof TextView) return naam.contentEquals(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (draagt(((ViewGroup) view).getChildAt(i), naam)) return true;
            }
        }
        return false;
    }
}
