package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings › Starten and Beeld: each row changes what it says, is kept, and is applied where it is read. */
@RunWith(RobolectricTestRunner.class)
// The app's classes instrumented: their clock is the looper's, and their state stays apart from the other tests'.
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = "nl.brimevo.launcher")
public class InstelMenuTest {

    @Test
    public void beginschermEnMenuvorm() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Starten", "Starten met", "Beeld");
            menu.kies("Starten", "Menu als", "Tegels");
            assertEquals("Tegels", menu.waardeVan("Starten", "Menu als"));
            JSONObject bewaard = menu.voorkeuren();
            assertEquals("beeld", bewaard.getString("speler_start"));
            assertEquals("tegels", bewaard.getString("speler_menuvorm"));
            // Back leaves the settings for the sections menu, now as tiles.
            menu.toets("DPAD_LEFT", "BACK");
            assertTrue(t.zichtbaar(R.id.sectie_raster));
            assertFalse(t.zichtbaar(R.id.sectie_lijst));
            // The next start begins with the picture, not the menu.
            t.speler.finish();
            t.start();
            assertFalse(t.zichtbaar(R.id.sectie_vlak));
        }
    }

    @Test
    public void startenBijAanzettenVraagtHetRechtEnOpentNaDeHerstart() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            Application app = t.app;
            menu.kies("Starten", "Starten bij aanzetten", "Aan");
            assertTrue(menu.voorkeuren().getBoolean("start_bij_boot"));
            assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    shadowOf(app).getNextStartedActivity().getAction());
            new Opstarten().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(SpelerActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void taalSchaalEnAccentBouwenHetSchermOpnieuw() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kiesEnWachtOpNieuw("Beeld", "Grootte van alles", "Groot");
            assertEquals(t.app.getResources().getDisplayMetrics().densityDpi * 125 / 100, t.speler.getResources().getConfiguration().densityDpi);
            menu.kiesEnWachtOpNieuw("Beeld", "Accentkleur", "Rood");
            assertEquals(t.speler.getColor(R.color.accent_rood), Accent.rand(t.speler));
            menu.kiesEnWachtOpNieuw("Beeld", "Taal", "English");
            assertEquals("en", t.speler.getResources().getConfiguration().getLocales().get(0).getLanguage());
            // The menu comes back where it was, in the chosen language.
            assertEquals("Language", menu.onder(R.id.instel_lijst));
            menu.kiesEnWachtOpNieuw("Display", "Language", "Türkçe");
            assertEquals("Dil", menu.onder(R.id.instel_lijst));
            JSONObject bewaard = menu.voorkeuren();
            assertEquals("tr", bewaard.getString("ui_taal"));
            assertEquals(125, bewaard.getInt("ui_schaal"));
            assertEquals("rood", bewaard.getString("speler_accent"));
            // The next start keeps the language: the sections menu is Turkish.
            t.speler.finish();
            t.start();
            assertTrue(t.teksten().contains("Canlı TV"));
        }
    }

    @Test
    public void regelsMetEenVoorwaardeStaanErAlleenAlsZeIetsDoen() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            // A TV without a tunneling decoder, with one refresh rate, a plain stream form, no
            // merging and no PIN in use.
            assertFalse(menu.heeftRegel("Beeld", "Tunneling"));
            assertFalse(menu.heeftRegel("Beeld", "Beeldtempo volgen"));
            assertFalse(menu.heeftRegel("Afspelen", "Achterstand op live"));
            assertFalse(menu.heeftRegel("Afspelen", "Uitwijken bij storing"));
            assertFalse(menu.heeftRegel("Ouderlijk toezicht", "Pincode wijzigen"));
            assertTrue(menu.heeftRegel("Ouderlijk toezicht", "Groepen met pincode"));
        }
    }

    @Test
    public void vullendVultEenBeeldVanVierBijDrie() throws Exception {
        Path data = Instelbediening.eigenData();
        Files.copy(InstelMenuTest.class.getResourceAsStream("clip-4x3.ts"), data.resolve("clip.ts"),
                StandardCopyOption.REPLACE_EXISTING);
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            PlayerView beeld = t.speler.findViewById(R.id.beeld);
            menu.kies("Beeld", "Beeldverhouding", "Vullend");
            assertEquals("vullend", menu.voorkeuren().getString("speler_beeld"));
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, beeld.getResizeMode());
            menu.kies("Beeld", "Beeldverhouding", "Passend");
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, beeld.getResizeMode());
        } finally {
            Instelbediening.zonderEigenData();
        }
    }

    @Test
    public void zapbeeldMetMerkBijDeVolgendeZender() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Beeld", "Beeld bij zappen", "Merk");
            assertEquals("merk", menu.voorkeuren().getString("zap_beeld"));
            menu.naarHetBeeld();
            // The zap screen stands until the next channel's first picture.
            t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
            assertTrue(t.zichtbaar(R.id.zap_vlak));
            assertTrue(t.zichtbaar(R.id.zap_merk_vak));
        }
    }

    @Test
    public void balkBlijftLangerEnZonderTechniek() throws Exception {
        try (Toestel t = new Toestel()) {
            Instelbediening menu = Instelbediening.open(t, "");
            menu.kies("Informatiebalk", "Balk zichtbaar", "8 seconden");
            menu.kies("Informatiebalk", "Techniek in de balk", "Uit");
            JSONObject bewaard = menu.voorkeuren();
            assertEquals(8, bewaard.getInt("balk_seconden"));
            assertFalse(bewaard.getBoolean("balk_techniek"));
            menu.naarHetBeeld();
            menu.toets("CHANNEL_UP");
            assertTrue(t.zichtbaar(R.id.speler_balk));
            assertFalse(t.zichtbaar(R.id.balk_techniek));
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertTrue(t.zichtbaar(R.id.speler_balk));
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertFalse(t.zichtbaar(R.id.speler_balk));
        }
    }
}

/**
 * The remote on the settings menu: opens it from the sections menu and walks to a category, a row
 * and an option by what they say on screen.
 */
final class Instelbediening {

    private final Toestel t;

    private Instelbediening(Toestel t) {
        this.t = t;
    }

    /** Starts with the sections menu (and the given extra preferences, JSON members) and opens Settings. */
    static Instelbediening open(Toestel t, String extra) throws Exception {
        t.metBron();
        t.schrijf("voorkeuren.json", "{\"internetproef_adres\": \"" + t.iptvAdres
                + "/generate_204\", \"speler_start\": \"menu\"" + extra + "}");
        t.start();
        Instelbediening menu = new Instelbediening(t);
        // Live tv, Radio, Films, Series, Terugkijken, Instellingen.
        menu.toets("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
        assertTrue(t.zichtbaar(R.id.instel_vlak));
        return menu;
    }

    void toets(String... namen) {
        for (String naam : namen) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + naam);
            t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            t.speler.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** What the selected line of a list says (its name, for a settings row). */
    String onder(int lijst) {
        View regel = ((ListView) t.speler.findViewById(lijst)).getSelectedView();
        if (regel == null) return "";
        TextView naam = regel.findViewById(R.id.instel_naam);
        return ((TextView) (naam != null ? naam : regel)).getText().toString();
    }

    /** The value shown beside a row. */
    String waardeVan(String categorie, String regel) {
        naarRegel(categorie, regel);
        View gekozen = ((ListView) t.speler.findViewById(R.id.instel_lijst)).getSelectedView();
        return ((TextView) gekozen.findViewById(R.id.instel_waarde)).getText().toString();
    }

    private void naar(int lijst, String tekst) {
        ListView view = t.speler.findViewById(lijst);
        // The column goes round; the rows and options start from the top.
        for (int i = 0; i < 40 && lijst != R.id.instel_categorieen && view.getSelectedItemPosition() > 0; i++) {
            toets("DPAD_UP");
        }
        for (int i = 0; i < 40 && !onder(lijst).equals(tekst); i++) toets("DPAD_DOWN");
        assertEquals(tekst, onder(lijst));
    }

    /** From anywhere in the menu: the category, then the row. */
    private void naarRegel(String categorie, String regel) {
        toets("DPAD_LEFT", "DPAD_LEFT");
        naar(R.id.instel_categorieen, categorie);
        toets("DPAD_RIGHT");
        naar(R.id.instel_lijst, regel);
    }

    /** The row, OK, and the option if given (then OK). */
    void kies(String categorie, String regel, String optie) throws InterruptedException {
        naarRegel(categorie, regel);
        toets("DPAD_CENTER");
        if (optie != null) {
            naar(R.id.instel_lijst, optie);
            toets("DPAD_CENTER");
        }
    }

    /** As kies, for a row after which the activity builds itself again; follows the new one. */
    void kiesEnWachtOpNieuw(String categorie, String regel, String optie) throws InterruptedException {
        SpelerActivity[] nieuw = new SpelerActivity[1];
        Application.ActivityLifecycleCallbacks volg = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof SpelerActivity) nieuw[0] = (SpelerActivity) a;
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        t.app.registerActivityLifecycleCallbacks(volg);
        try {
            kies(categorie, regel, optie);
            Toestel.wachtTot(() -> nieuw[0] != null);
            t.speler = nieuw[0];
            // The new one opens the menu again where it was.
            Toestel.wachtTot(() -> t.zichtbaar(R.id.instel_vlak));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        } finally {
            t.app.unregisterActivityLifecycleCallbacks(volg);
        }
    }

    /** Whether a category holds a row of this name. */
    boolean heeftRegel(String categorie, String regel) {
        toets("DPAD_LEFT", "DPAD_LEFT");
        naar(R.id.instel_categorieen, categorie);
        toets("DPAD_RIGHT");
        ListView lijst = t.speler.findViewById(R.id.instel_lijst);
        for (int i = 0; i < lijst.getAdapter().getCount(); i++) {
            if (((Instelregel) lijst.getAdapter().getItem(i)).naam.equals(regel)) return true;
        }
        return false;
    }

    /** Out of the settings, through the sections menu, to the picture. */
    void naarHetBeeld() throws InterruptedException {
        toets("DPAD_LEFT", "DPAD_LEFT");
        // A new start's splash under the menu takes a Back of its own.
        for (int i = 0; i < 3 && !t.zichtbaar(R.id.sectie_vlak); i++) toets("BACK");
        toets("DPAD_RIGHT");
        assertFalse(t.zichtbaar(R.id.sectie_vlak));
    }

    JSONObject voorkeuren() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(t.map, "voorkeuren.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * A copy of stubs/data whose provider lists these channels too (lines of zenders.tsv), for the
     * IPTV stub while the test runs; {@link #zonderEigenData} puts the shared data back.
     */
    static Path eigenData(String... zenders) throws Exception {
        Path bron = Paths.get("stubs/data");
        Path doel = Files.createTempDirectory("instel-data");
        try (Stream<Path> paden = Files.walk(bron)) {
            for (Path pad : (Iterable<Path>) paden::iterator) {
                Path naar = doel.resolve(bron.relativize(pad).toString());
                if (Files.isDirectory(pad)) Files.createDirectories(naar);
                else Files.copy(pad, naar);
            }
        }
        Files.write(doel.resolve("iptv/zenders.tsv"), (String.join("\n", zenders) + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        System.setProperty("stubs.data", doel.toString());
        return doel;
    }

    static void zonderEigenData() {
        System.clearProperty("stubs.data");
    }
}
