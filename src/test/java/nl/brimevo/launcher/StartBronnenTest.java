/*
 * Drives the launcher in Robolectric through a Toestel, which writes the app's JSON files into its
 * map, starts the player, presses remote keys and reads views, against a local IPTV stub. Each
 * test writes zenderbronnen.json, voorkeuren.json or dashboard.json before start, then waits with
 * Toestel.wachtTot until the screen or the channel list reaches the expected state. Tussen sits
 * between the app and the stub to record requests, hold them back or refuse some. The static
 * helpers here read the screen back (cursor, tekst, melding, spelend, lijst) and are reused by
 * StartLicentieTest.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Het opstarten en de bronnen: laden, hervatten, kiezen, terugvallen en verversen, met de toetsen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartBronnenTest {

    /** Een bron op de IPTV-stub; {@code pad} is get.php met een account, /playlist of /c/ voor Stalker. */
    static String bron(String id, String naam, String adres, String pad) {
        // A path starting with /c/ marks a Stalker portal, and only that kind gets the mac field;
        // a stalker row without one is dropped, as the test of bad rows shows.
        boolean stalker = pad.startsWith("/c/");
        // Values are pasted in without JSON escaping, so ids, names and addresses passed here must
        // hold no quote or backslash.
        return "{\"id\":\"" + id + "\",\"naam\":\"" + naam + "\",\"soort\":\"" + (stalker ? "stalker" : "m3u")
                + "\",\"url\":\"" + adres + pad + "\"" + (stalker ? ",\"mac\":\"00:1A:79:00:00:01\"" : "") + "}";
    }

    static String xtream(String account) {
        // Username and password are both the account name, which is how the tests reach stub
        // accounts such as demo, proef and oud; a wrong password is written out by hand where
        // needed.
        return "/get.php?username=" + account + "&password=" + account + "&type=m3u_plus&output=ts";
    }

    /** De teksten onder de cursor: de gekozen regel van een lijst, of de regel die in een venster oplicht. */
    static String cursor(Toestel t) {
        // Starts from the focused view; while the source screen is open its highlight lives in its
        // list or in its window's choices, so focus is not used there.
        View plek = t.speler.getWindow().getDecorView().findFocus();
        if (t.zichtbaar(R.id.bron_vlak))
            plek = t.speler.findViewById(t.zichtbaar(R.id.bron_venster) ? R.id.bron_venster_keuzes : R.id.bron_lijst);
        // For a list, the selected row's view is what the cursor is on.
        if (plek instanceof AdapterView) plek = ((AdapterView<?>) plek).getSelectedView();
        // Inside that row or window an activated descendant marks the lit line; without one, every
        // visible text of the whole view is collected.
        View aan = aan(plek);
        List<String> teksten = new ArrayList<>();
        verzamel(aan != null ? aan : plek, teksten);
        return String.join(" | ", teksten);
    }

    private static View aan(View view) {
        // A hidden view and everything under it never counts as the lit line.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view.isActivated()) return view;
        // Depth-first: the first activated view found wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View binnen = aan(((ViewGroup) view).getChildAt(i));
            if (binnen != null) return binnen;
        }
        return null;
    }

    private static void verzamel(View view, List<String> teksten) {
        // Hidden subtrees are skipped, so texts of collapsed parts do not leak into the result.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) teksten.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) verzamel(((ViewGroup) view).getChildAt(i), teksten);
    }

    /** Drukt {@code toets} tot de cursor op een regel met {@code tekst} staat, en dan OK. */
    static void kies(Toestel t, String toets, String tekst) throws InterruptedException {
        // At most 20 presses, so a text that never comes under the cursor fails the assertion
        // instead of looping; the match is a substring of any text in the row.
        for (int i = 0; i < 20 && !cursor(t).contains(tekst); i++) t.druk(toets);
        assertTrue(tekst + " niet onder de cursor: " + cursor(t), cursor(t).contains(tekst));
        t.druk("DPAD_CENTER");
    }

    /** Van het beeld met Terug naar het menu, en daar naar Instellingen › {@code categorie}. */
    static void instellingen(Toestel t, int categorie) throws InterruptedException {
        // Up to four Back presses to climb from the picture to the section menu, stopping as soon
        // as that menu shows.
        for (int i = 0; i < 4 && !t.zichtbaar(R.id.sectie_vlak); i++) t.druk("BACK");
        // Down to the settings row, then down again to the category; kies presses OK on each.
        kies(t, "DPAD_DOWN", t.app.getString(R.string.instel_regel));
        kies(t, "DPAD_DOWN", t.app.getString(categorie));
    }

    static String tekst(Toestel t) {
        return String.join("\n", t.teksten());
    }

    /** De laatste korte melding, ook als hij alweer weg is. */
    static String melding(Toestel t) {
        // Reads the text view directly instead of checking visibility, so a message that has
        // already faded still counts.
        return ((TextView) t.speler.findViewById(R.id.melding_kort_tekst)).getText().toString();
    }

    static String spelend(Toestel t) {
        return ((TextView) t.speler.findViewById(R.id.balk_naam)).getText().toString();
    }

    /** De namen in de zenderlijst. */
    static List<Zender> lijst(Toestel t) {
        ListView lijst = t.speler.findViewById(R.id.lijst);
        List<Zender> zenders = new ArrayList<>();
        // An empty list while no adapter is set, so waits on a non-empty list work before any
        // loading is done.
        for (int i = 0; lijst.getAdapter() != null && i < lijst.getAdapter().getCount(); i++)
            zenders.add((Zender) lijst.getAdapter().getItem(i));
        return zenders;
    }

    /**
     * Een server voor de IPTV-stub die elke vraag doorgeeft en onthoudt, en vragen met {@code weiger}
     * in het adres met 404 beantwoordt.
     */
    static final class Tussen implements AutoCloseable {
        /**
         * Handler threads add while the test reads; vroeg locks the list while iterating because a
         * synchronized list guards only single calls.
         */
        final List<String> vragen = Collections.synchronizedList(new ArrayList<>());
        final HttpServer server;
        final String adres;
        /**
         * Defaults to a newline, which no request path contains, so nothing is refused until a
         * test sets a path fragment; volatile because handler threads read it.
         */
        volatile String weiger = "\n";
        /** Elke vraag wacht tot deze grendel open is. */
        final CountDownLatch grendel = new CountDownLatch(1);

        Tussen(String naar) throws Exception {
            this(naar, true);
        }

        Tussen(String naar, boolean open) throws Exception {
            // Port 0 lets the system pick a free port; adres reports the one it chose.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            adres = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", ex -> {
                // Path plus query, appended unchanged to the stub's address.
                String pad = ex.getRequestURI().toString();
                vragen.add(pad);
                try {
                    // Blocks the handler thread until grendel opens; built with open false, every
                    // app request waits here, so a test can look at the screen while the source is
                    // silent.
                    grendel.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                HttpURLConnection c = (HttpURLConnection) new URL(naar + pad).openConnection();
                // Only Cookie and Authorization are copied onto the request to the stub; other
                // request headers are not passed on.
                for (String kop : List.of("Cookie", "Authorization"))
                    if (ex.getRequestHeaders().containsKey(kop)) c.setRequestProperty(kop, ex.getRequestHeaders().getFirst(kop));
                // A refused path gets 404 without the stub's status being read.
                int code = pad.contains(weiger) ? 404 : c.getResponseCode();
                // HttpURLConnection throws from getInputStream on an error status, so error
                // replies are sent without a body.
                InputStream in = code >= 400 ? null : c.getInputStream();
                byte[] inhoud = in == null ? new byte[0] : in.readAllBytes();
                if (c.getContentType() != null) ex.getResponseHeaders().set("Content-Type", c.getContentType());
                // A length of -1 tells HttpServer there is no body; 0 would mean a chunked reply
                // of unknown length.
                ex.sendResponseHeaders(code, inhoud.length == 0 ? -1 : inhoud.length);
                ex.getResponseBody().write(inhoud);
                ex.close();
            });
            server.start();
            if (open) grendel.countDown();
        }

        /**
         * True when any recorded path contains deel, so vroeg("action=get_all_channels") matches a
         * portal request whatever its other parameters.
         */
        boolean vroeg(String deel) {
            synchronized (vragen) {
                for (String vraag : vragen) if (vraag.contains(deel)) return true;
            }
            return false;
        }

        @Override public void close() {
            // Opens the latch first so handler threads still waiting can finish before the server
            // stops.
            grendel.countDown();
            server.stop(0);
        }
    }

    /** Het dashboard dat koppelde, zoals het dashboard.json schrijft. */
    static void gekoppeld(Toestel t) throws Exception {
        // Points the app at the Toestel's dashboard server and marks it coupled, with the code
        // K7Q2M9 that later tests look for on screen.
        t.schrijf("dashboard.json", "{\"adres\":\"http://127.0.0.1:" + t.dashboard.getAddress().getPort()
                + "\",\"gekoppeld\":true,\"token\":\"sleutel\",\"koppelcode\":\"K7Q2M9\"}");
    }

    /** Elke proef zijn eigen dashboard: het adres dat de demo onthield, geldt niet meer. */
    @Before
    public void vergeetHetDashboard() {
        Demobron.vergeet();
    }

    @Test
    public void hetOpstartschermStaatTotHetEersteBeeldVanDeEersteZender() throws Exception {
        // Tussen is built closed: every request the app makes waits in the handler until the test
        // opens the latch.
        try (Toestel t = new Toestel(); Tussen tussen = new Tussen(t.iptvAdres, false)) {
            t.schrijf("zenderbronnen.json", "[" + bron("s1", "Stub", tussen.adres, "/playlist/demo/demo") + "]");
            t.start();
            // Zolang de bron niet antwoordt: het merk en wat er gebeurt, zonder laadscherm ervoor.
            assertTrue(t.zichtbaar(R.id.opstart_vlak));
            // With the requests still held no picture can have come, so the brand and the opening
            // text must be on screen.
            assertTrue(tekst(t), tekst(t).startsWith(Merknaam.TIVI + "\n" + t.app.getString(R.string.opstart_openen)));
            assertEquals(t.app.getString(R.string.speler_laden), melding(t));
            assertFalse(t.zichtbaar(R.id.laden_vlak));
            // Lets the held requests through.
            tussen.grendel.countDown();
            // Het eerste beeld haalt het weg; dan de balk met de eerste zender van de lijst.
            Toestel.wachtTot(() -> !t.zichtbaar(R.id.opstart_vlak));
            // The bar names the first channel of the stub's list.
            assertEquals("NPO 1", spelend(t));
        }
    }

    @Test
    public void laadtDeLijstVanElkeSoortBronSamen() throws Exception {
        try (Toestel t = new Toestel(); Tussen tussen = new Tussen(t.iptvAdres)) {
            String a = tussen.adres;
            // Three kinds of source behind one Tussen; with zenderbron set to alle the list must
            // hold channels of all three ids.
            t.schrijf("zenderbronnen.json", "[" + bron("x1", "Xtream", a, xtream("demo")) + ","
                    + bron("p1", "Lijst", a, "/playlist/proef/proef") + "," + bron("st", "Portaal", a, "/c/") + "]");
            gekoppeld(t);
            t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + t.iptvAdres + "/generate_204\",\"zenderbron\":\"alle\"}");
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            Set<String> bronnen = new HashSet<>();
            for (Zender z : lijst(t)) bronnen.add(z.bron);
            assertEquals(Set.of("x1", "p1", "st"), bronnen);
            // Xtream langs player_api, de lijst langs zijn eigen adres, het portaal met zijn MAC.
            assertTrue(tussen.vroeg("/player_api.php?username=demo&password=demo&action=get_live_streams"));
            assertTrue(tussen.vroeg("/playlist/proef/proef"));
            assertTrue(tussen.vroeg("action=get_all_channels"));
            // Each source leaves its own zenders-id.json in the Toestel's map.
            for (String id : bronnen) assertTrue(id, new File(t.map, "zenders-" + id + ".json").exists());
        }
    }

    @Test
    public void xtreamZonderPlayerApiValtTerugOpGetPhp() throws Exception {
        try (Toestel t = new Toestel(); Tussen tussen = new Tussen(t.iptvAdres)) {
            // Every player_api request gets 404, so get.php is the only way to the channels.
            tussen.weiger = "/player_api.php";
            t.schrijf("zenderbronnen.json", "[" + bron("x1", "Xtream", tussen.adres, xtream("demo")) + "]");
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            assertTrue(tussen.vroeg("/player_api.php"));
            assertTrue(tussen.vroeg("/get.php?username=demo"));
            assertEquals("NPO 1", spelend(t));
        }
    }

    @Test
    public void hervatDeLaatsteZenderBijHetVolgendeOpenen() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron().start();
            Toestel.wachtTot(() -> "NPO 1".equals(spelend(t)));
            t.druk("CHANNEL_UP");
            Toestel.wachtTot(() -> "NPO 2".equals(spelend(t)));
            // Finishing and starting the activity again, the channel switched to must come back
            // from what was stored.
            t.speler.finish();
            Toestel.wacht();
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            assertEquals("NPO 2", spelend(t));
        }
    }

    @Test
    public void eenBronZonderZendersValtTerugOpEenAndereMetHetTerugvalvenster() throws Exception {
        try (Toestel t = new Toestel()) {
            String a = t.iptvAdres;
            // x1 carries a wrong password for the stub and is the stored choice; p1 works.
            t.schrijf("zenderbronnen.json", "[" + bron("x1", "Kapot", a, "/get.php?username=demo&password=fout")
                    + "," + bron("p1", "Heel", a, "/playlist/demo/demo") + "]");
            t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + a + "/generate_204\",\"zenderbron\":\"x1\"}");
            t.start();
            Toestel.wachtTot(() -> t.zichtbaar(R.id.terugval_vlak));
            String venster = tekst(t);
            assertTrue(venster, venster.contains(t.app.getString(R.string.terugval_titel, "Kapot")));
            assertTrue(venster, venster.contains(t.app.getString(R.string.terugval_uitleg, "Heel")));
            // Before any key is pressed the stored choice and the list have already moved to p1.
            assertEquals("p1", Voorkeur.tekst(t.app, Zenders.KEUZE, ""));
            assertEquals("p1", lijst(t).get(0).bron);
            // Andere afspeellijst opent het scherm Afspeellijsten op de eerste bron die wel werkt.
            kies(t, "DPAD_DOWN", t.app.getString(R.string.terugval_andere));
            assertFalse(t.zichtbaar(R.id.terugval_vlak));
            assertTrue(t.zichtbaar(R.id.bron_vlak));
            // The source screen opens with the cursor on the working source, Heel.
            assertTrue(cursor(t), cursor(t).startsWith("Heel"));
        }
    }

    @Test
    public void eenBronDieWeigertToontHetBronvensterMetDeOorzaak() throws Exception {
        try (Toestel t = new Toestel()) {
            // The only source is refused and there is nothing to fall back to, so the source
            // window shows the cause and the coupling code from dashboard.json.
            t.schrijf("zenderbronnen.json", "[" + bron("x1", "Kapot", t.iptvAdres, "/get.php?username=demo&password=fout") + "]");
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> tekst(t).contains(t.app.getString(R.string.bron_leeg_titel)));
            assertTrue(tekst(t), tekst(t).contains(t.app.getString(R.string.ophaal_uitleg_geweigerd)));
            assertTrue(tekst(t), tekst(t).contains("K7Q2M9"));
            // Het venster houdt elke toets behalve Terug.
            t.druk("DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.lijst_vlak));
            assertTrue(t.zichtbaar(R.id.koppelen_vlak));
            t.druk("BACK");
            assertFalse(t.zichtbaar(R.id.koppelen_vlak));
            assertEquals(t.app.getString(R.string.speler_geen_zenders), melding(t));
        }
    }

    @Test
    public void nuVerversenHaaltDeLijstOpnieuwOp() throws Exception {
        try (Toestel t = new Toestel(); Tussen tussen = new Tussen(t.iptvAdres)) {
            t.schrijf("zenderbronnen.json", "[" + bron("s1", "Stub", tussen.adres, xtream("demo")) + "]");
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            instellingen(t, R.string.instel_kop_afspeellijst);
            // Cleared so vroeg only sees requests made by the refresh itself.
            tussen.vragen.clear();
            kies(t, "DPAD_DOWN", t.app.getString(R.string.instel_ververs));
            // Waits for the done text for 9 channels, the count this refresh of the stub's demo
            // account must report.
            Toestel.wachtTot(() -> tekst(t).contains(t.app.getResources()
                    .getQuantityString(R.plurals.instel_ververs_klaar, 9, 9)));
            assertTrue(tussen.vroeg("action=get_live_streams"));
            // Geeft de bron geen antwoord meer, dan blijft de lijst en staat de oorzaak er.
            int zenders = lijst(t).size();
            // The stub itself stops, so Tussen's forward fails; the cursor is still on the refresh
            // row for the next OK.
            t.iptv.stop(0);
            t.druk("DPAD_CENTER");
            Toestel.wachtTot(() -> tekst(t).contains(t.app.getString(R.string.instel_ververs_niet, "")));
            // The failed refresh leaves the channel count as it was.
            assertEquals(zenders, lijst(t).size());
        }
    }

    @Test
    public void verversElkeNUrenHaaltDeLijstStilOpnieuwOp() throws Exception {
        try (Toestel t = new Toestel(); Tussen tussen = new Tussen(t.iptvAdres)) {
            t.schrijf("zenderbronnen.json", "[" + bron("s1", "Stub", tussen.adres, "/playlist/demo/demo") + "]");
            // ververs_uren 3 means a refresh every 180 minutes.
            t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + t.iptvAdres + "/generate_204\",\"ververs_uren\":3}");
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            tussen.vragen.clear();
            // After 179 of the 180 minutes the playlist must not have been asked again yet.
            ShadowLooper.idleMainLooper(179, java.util.concurrent.TimeUnit.MINUTES);
            Toestel.wacht();
            assertFalse(tussen.vroeg("/playlist/"));
            // Two more minutes, 181 in all, pass the three hours, so the silent refresh must ask
            // the stub again.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
            Toestel.wachtTot(() -> tussen.vroeg("/playlist/demo/demo"));
        }
    }

    /** Instellingen › Afspeellijsten › In gebruik: het scherm Afspeellijsten. */
    static void afspeellijsten(Toestel t) throws InterruptedException {
        instellingen(t, R.string.instel_kop_afspeellijst);
        kies(t, "DPAD_DOWN", t.app.getString(R.string.instel_afspeellijsten_in_gebruik));
        assertTrue(t.zichtbaar(R.id.bron_vlak));
    }

    @Test
    public void hetSchermAfspeellijstenToontDeKoppelcodeEnZijnQr() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron();
            gekoppeld(t);
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            afspeellijsten(t);
            View blok = t.speler.findViewById(R.id.bron_toevoegen);
            Toestel.wachtTot(() -> blok.findViewById(R.id.koppelen_qr).isShown());
            assertEquals(t.app.getString(R.string.bron_code, "K7Q2M9"),
                    ((TextView) blok.findViewById(R.id.koppelen_code)).getText().toString());
            // The coupling address from Dashboard ends in /koppel/ plus the code, and the QR view
            // carries it as its content description.
            String adres = new Dashboard(t.app).koppeladres();
            assertTrue(adres, adres.endsWith("/koppel/K7Q2M9"));
            assertEquals(adres, blok.findViewById(R.id.koppelen_qr).getContentDescription());
            // Een tik op de QR-code opent de koppelpagina.
            blok.findViewById(R.id.koppelen_qr).performClick();
            // Robolectric's record of started activities shows the click opened that address.
            assertEquals(adres, Shadows.shadowOf(t.speler).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void kiestInHetSchermEenAndereBronEnDaarnaAlle() throws Exception {
        try (Toestel t = new Toestel()) {
            String a = t.iptvAdres;
            t.schrijf("zenderbronnen.json", "[" + bron("x1", "Xtream", a, xtream("demo")) + ","
                    + bron("p1", "Lijst", a, "/playlist/demo/demo") + "]");
            gekoppeld(t);
            t.schrijf("voorkeuren.json", "{\"internetproef_adres\":\"" + a + "/generate_204\",\"zenderbron\":\"x1\"}");
            t.start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            afspeellijsten(t);
            // On the row Lijst the first OK asks whether to switch to it; the second OK confirms.
            kies(t, "DPAD_DOWN", "Lijst");
            assertTrue(tekst(t).contains(t.app.getString(R.string.bronscherm_vraag, "Lijst")));
            t.druk("DPAD_CENTER");
            // De melding na het wisselen noemt de bron en wat hij bracht.
            Toestel.wachtTot(() -> melding(t).startsWith(t.app.getString(R.string.instel_afspeellijst_klaar, "Lijst", "")));
            assertEquals("p1", Voorkeur.tekst(t.app, Zenders.KEUZE, ""));
            assertEquals("p1", lijst(t).get(0).bron);

            kies(t, "DPAD_UP", t.app.getString(R.string.instel_afspeellijst_alle));
            t.druk("DPAD_CENTER");
            // Waits both for the stored choice alle and for the list to grow past 7 channels, so
            // the combined list is what gets checked.
            Toestel.wachtTot(() -> "alle".equals(Voorkeur.tekst(t.app, Zenders.KEUZE, "")) && lijst(t).size() > 7);
            Set<String> bronnen = new HashSet<>();
            for (Zender z : lijst(t)) bronnen.add(z.bron);
            assertEquals(Set.of("x1", "p1"), bronnen);
        }
    }

    @Test
    public void okOpDeBronInGebruikToontDeFeitenVanHetAbonnement() throws Exception {
        try (Toestel t = new Toestel()) {
            t.schrijf("zenderbronnen.json", "[" + bron("p1", "Proef", t.iptvAdres, xtream("proef")) + "]");
            gekoppeld(t);
            t.start();
            // Waits until the subscription facts of p1 are stored in the Toestel's map before
            // opening the source screen.
            Toestel.wachtTot(() -> new File(t.map, "abonnement-p1.json").exists());
            afspeellijsten(t);
            kies(t, "DPAD_DOWN", "Proef");
            assertTrue(t.zichtbaar(R.id.bron_venster));
            String feiten = tekst(t);
            // The proef account allows 1 screen and is a trial; both facts appear in the window.
            assertTrue(feiten, feiten.contains(t.app.getResources().getQuantityString(R.plurals.abonnement_schermen_aantal, 1, 1)));
            assertTrue(feiten, feiten.contains(t.app.getString(R.string.abonnement_proef)));
            t.druk("DPAD_CENTER");
            assertFalse(t.zichtbaar(R.id.bron_venster));
        }
    }

    @Test
    public void deDemoGaatUitInHetSchermAfspeellijsten() throws Exception {
        try (Toestel t = new Toestel()) {
            t.metBron().start();
            Toestel.wachtTot(() -> !lijst(t).isEmpty());
            afspeellijsten(t);
            assertTrue(tekst(t).contains(t.app.getString(R.string.instel_afspeellijst_alle)));
            kies(t, "DPAD_DOWN", t.app.getString(R.string.demo_naam));
            // Choosing Uit on the demo row removes the demo, as Demobron.weggehaald then reports.
            kies(t, "DPAD_DOWN", t.app.getString(R.string.instel_uit));
            assertTrue(Demobron.weggehaald(t.app));
            // Zonder de demo is er maar een afspeellijst: de regel Alle valt weg.
            Toestel.wachtTot(() -> !tekst(t).contains(t.app.getString(R.string.instel_afspeellijst_alle)));
        }
    }

    @Test
    public void zonderKoppelingKiestTerugDeDemoEnDieSpeelt() throws Exception {
        try (Toestel t = new Toestel()) {
            t.start();
            // With no source written and no coupling, the coupling screen shows first; Back leaves
            // it for the menu.
            Toestel.wachtTot(() -> t.zichtbaar(R.id.koppelen_vlak));
            t.druk("BACK");
            Toestel.wachtTot(() -> t.zichtbaar(R.id.sectie_vlak));
            kies(t, "DPAD_DOWN", t.app.getString(R.string.sectie_live));
            kies(t, "DPAD_DOWN", "Demo live");
            Toestel.wachtTot(() -> "Demo live".equals(spelend(t)));
            // The first list entry's address is the demo's own.
            assertTrue(Demobron.isDemo(t.app, lijst(t).get(0).adres));
        }
    }

    @Test
    public void eenRegelZonderIdAdresOfMacOfMetEenOnbekendeSoortValtWeg() throws Exception {
        try (Toestel t = new Toestel()) {
            gekoppeld(t);
            String a = t.iptvAdres;
            // Beside the good rows x1 and p1: g1 with an empty url, a row without id, a stalker
            // row without mac and a row of the unknown kind vhs; only x1 and p1 survive, in file
            // order.
            t.schrijf("zenderbronnen.json", "[" + bron("x1", "Een", a, xtream("demo")) + ",{\"id\":\"g1\",\"url\":\"\"},"
                    + "{\"url\":\"" + a + "/playlist/demo/demo\"},{\"id\":\"s2\",\"soort\":\"stalker\",\"url\":\"" + a + "/c/\"},"
                    + "{\"id\":\"v1\",\"soort\":\"vhs\",\"url\":\"" + a + "\"}," + bron("p1", "Twee", a, "/playlist/demo/demo") + "]");
            Zenders zenders = new Zenders(t.app);
            assertEquals(List.of("x1", "p1"), zenders.bronIds());
            // Zonder keuze speelt de eerste bron, met een onbekende keuze alle, met een id alleen die.
            assertEquals(List.of("x1"), ids(zenders.bronnen()));
            // Each pair is a stored choice and the expected ids; the unknown id weg gives all
            // sources, like alle.
            for (String[] keuze : new String[][] {{"weg", "x1 p1"}, {"alle", "x1 p1"}, {"p1", "p1"}}) {
                Voorkeur.zet(t.app, Zenders.KEUZE, keuze[0]);
                // Rereads the stored choice; the test calls it after every change before asking
                // bronnen().
                zenders.leesKeuze();
                assertEquals(keuze[0], keuze[1], String.join(" ", ids(zenders.bronnen())));
            }
        }
    }

    private static List<String> ids(List<Afspeellijst> bronnen) {
        List<String> ids = new ArrayList<>();
        for (Afspeellijst bron : bronnen) ids.add(bron.id());
        return ids;
    }

    @Test
    public void deOorzaakVanEenMislukteLijst() {
        // 401 and 403 mean refused, also when the code is only the cause of an IOException; 404
        // and no error at all mean no list; 429, 503, a refused connection and a timeout count as
        // busy; an unknown host as not findable.
        assertEquals(Ophaalfout.Oorzaak.GEWEIGERD, Ophaalfout.uit(new Ophaalfout.Code(401), false));
        assertEquals(Ophaalfout.Oorzaak.GEWEIGERD, Ophaalfout.uit(new java.io.IOException(new Ophaalfout.Code(403)), false));
        assertEquals(Ophaalfout.Oorzaak.GEEN_LIJST, Ophaalfout.uit(new Ophaalfout.Code(404), false));
        assertEquals(Ophaalfout.Oorzaak.DRUK, Ophaalfout.uit(new Ophaalfout.Code(503), false));
        assertEquals(Ophaalfout.Oorzaak.DRUK, Ophaalfout.uit(new Ophaalfout.Code(429), false));
        assertEquals(Ophaalfout.Oorzaak.DRUK, Ophaalfout.uit(new java.net.ConnectException(), false));
        assertEquals(Ophaalfout.Oorzaak.DRUK, Ophaalfout.uit(new java.net.SocketTimeoutException(), false));
        assertEquals(Ophaalfout.Oorzaak.ONVINDBAAR, Ophaalfout.uit(new java.net.UnknownHostException(), false));
        assertEquals(Ophaalfout.Oorzaak.GEEN_LIJST, Ophaalfout.uit(null, false));
        // Zonder netwerk zegt de speler dat, wat de fout ook was.
        assertEquals(Ophaalfout.Oorzaak.GEEN_NET, Ophaalfout.uit(new Ophaalfout.Code(401), true));
    }

    @Test
    public void hetDoelVanEenTerugval() {
        List<String> ids = List.of("a", "b", "c");
        // With no earlier source, b falls back to the first other id, a.
        assertEquals("a", Zenders.terugvalDoel(ids, "b", ""));
        // De bron die eerder speelde gaat voor, ook Alle; de keuze zelf en een onbekende niet.
        assertEquals("c", Zenders.terugvalDoel(ids, "b", "c"));
        assertEquals(Zenders.ALLE, Zenders.terugvalDoel(ids, "b", Zenders.ALLE));
        assertEquals("a", Zenders.terugvalDoel(ids, "b", "x"));
        // Alle has no fallback, and neither has a single source: both give an empty string.
        assertEquals("", Zenders.terugvalDoel(ids, Zenders.ALLE, "a"));
        assertEquals("", Zenders.terugvalDoel(List.of("a"), "a", ""));
        // Na een verlopen abonnement alleen naar een geldige bron, nooit naar Alle.
        assertEquals("c", Zenders.terugvalDoelBijVerlopen(ids, Set.of("c"), "a", "b"));
        assertEquals("", Zenders.terugvalDoelBijVerlopen(ids, Set.of("a"), "a", Zenders.ALLE));
        assertTrue(Zenders.kanTerugvallenBijVerlopen(ids, Set.of("a", "b"), "a"));
        assertFalse(Zenders.kanTerugvallenBijVerlopen(ids, Set.of("b", "c"), "a"));
        assertFalse(Zenders.kanTerugvallenBijVerlopen(ids, Set.of(), Zenders.ALLE));
    }
}
