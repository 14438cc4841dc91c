package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Wat de speler het dashboard meldt en wat hij van zijn berichten toont, tegen een nepdashboard
 * dat koppelt en een stand geeft zonder licentie (dus ook zonder licentiegrens), en elke melding
 * van het toestel bewaart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DashboardMeldTest {

    /** Een dashboard dat elk toestel aanneemt, zijn stand geeft en de meldingen bewaart. */
    static final class Nepdashboard implements AutoCloseable {
        final HttpServer server;
        final List<JSONObject> meldingen = new CopyOnWriteArrayList<>();
        final AtomicInteger vragen = new AtomicInteger();
        volatile String aanmelden = "{\"gekoppeld\":true}";
        volatile int standCode = 200;
        volatile String stand;

        Nepdashboard(String stand) throws Exception {
            this.stand = stand;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::behandel);
            server.start();
        }

        String adres() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

        private void behandel(HttpExchange ex) throws java.io.IOException {
            String lichaam = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String pad = ex.getRequestURI().getPath();
            vragen.incrementAndGet();
            int code = 404;
            String antwoord = "";
            if (pad.equals("/api/tv/aanmelden")) {
                code = 200;
                antwoord = aanmelden;
            } else if (pad.equals("/api/tv/stand") && ex.getRequestMethod().equals("GET")) {
                code = ex.getRequestURI().getQuery().contains("versie=-1&") ? standCode : 204;
                antwoord = code == 200 ? stand : "";
            } else if (pad.equals("/api/tv/stand")) {
                try { meldingen.add(new JSONObject(lichaam)); } catch (Exception e) { throw new java.io.IOException(e); }
                code = 204;
            }
            byte[] uit = antwoord.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, uit.length == 0 ? -1 : uit.length);
            if (uit.length > 0) ex.getResponseBody().write(uit);
            ex.close();
        }

        @Override public void close() { server.stop(0); }
    }

    /** Een gekoppelde stand zonder licentie: melden mag, met deze berichten. */
    private static String stand(String berichten) {
        return "{\"gekoppeld\":true,\"versie\":1,\"melden_aan\":true,\"meldcode\":\"m1\",\"berichten\":" + berichten + "}";
    }

    /** De eerste melding van het toestel waarvoor dit geldt. */
    private static JSONObject melding(Nepdashboard nep, java.util.function.Predicate<JSONObject> welke) throws Exception {
        Toestel.wachtTot(() -> nep.meldingen.stream().anyMatch(welke));
        return nep.meldingen.stream().filter(welke).findFirst().get();
    }

    /** Een nieuwe regel in het spelerlog met dit woord erin. */
    private static String nieuweRegel(String voor, String woord) {
        for (String regel : Spelerlog.TOESTEL.blok().split("\n"))
            if (regel.contains(woord) && !voor.contains(regel)) return regel;
        return null;
    }

    @Test
    public void deBerichtenKomenNaHetEersteBeeld() throws Exception {
        DashboardKoppelTest.nieuwProces();
        try (Toestel t = new Toestel();
             Nepdashboard nep = new Nepdashboard(stand("[{\"id\":7,\"tekst\":\"Morgen is er onderhoud.\"}]"))) {
            t.metBron().schrijf("dashboard.json", "{\"adres\":\"" + nep.adres() + "\"}");
            String voor = Spelerlog.TOESTEL.blok();
            t.start();
            Toestel.wachtTot(() -> nieuweRegel(voor, "eerste beeld") != null);
            assertFalse(t.zichtbaar(R.id.melden_vlak));
            // Twintig seconden na het eerste beeld.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            assertTrue(t.zichtbaar(R.id.melden_vlak));
            assertTrue(t.teksten().contains("Morgen is er onderhoud."));
            // Het dashboard hoort met de volgende stand dat het bericht gezien is.
            melding(nep, m -> m.optJSONArray("berichten_gezien") != null
                    && m.optJSONArray("berichten_gezien").toString().equals("[7]"));
        }
    }

    /** Hoeveel live-starts de kijkcijfers vandaag telden. */
    private static int liveStarts() {
        Kijkcijfers.Cijfers live = Kijkcijfers.TOESTEL.van(LocalDate.now().toString(), Kijkcijfers.LIVE);
        return live == null ? 0 : live.starts;
    }

    @Test
    public void eenFoutMeldenToontDeQrCodeEnStuurtHetLogMee() throws Exception {
        DashboardKoppelTest.nieuwProces();
        int starts = liveStarts();
        try (Toestel t = new Toestel(); Nepdashboard nep = new Nepdashboard(stand("[]"))) {
            t.metBron().schrijf("dashboard.json", "{\"adres\":\"" + nep.adres() + "\"}");
            String voor = Spelerlog.TOESTEL.blok();
            t.start();
            Toestel.wachtTot(() -> nieuweRegel(voor, "eerste beeld") != null);
            String beeld = nieuweRegel(voor, "eerste beeld");
            // Terug tot het menu; daar de zevende regel, Melden, en dan een fout.
            for (int i = 0; i < 4 && !t.zichtbaar(R.id.sectie_vlak); i++) DashboardKoppelTest.druk(t, "BACK");
            DashboardKoppelTest.druk(t, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
                    "DPAD_CENTER", "DPAD_CENTER");
            assertTrue(t.teksten().contains(nep.adres().substring(7) + "/melden/m1?soort=bug"));

            // Met de volgende stand gaat het log mee, met het spelerlog erin, en de tv onthoudt wanneer.
            assertTrue(melding(nep, m -> m.has("log")).getString("log").contains(beeld));
            Toestel.wachtTot(() -> Logboek.verstuurdOp(t.app) > 0);
            // De kijkcijfers telden de live-start.
            assertTrue(liveStarts() > starts);
        }
    }

    @Test
    public void eenCrashGaatMetDeVolgendeStandMee() throws Exception {
        DashboardKoppelTest.nieuwProces();
        try (Toestel t = new Toestel(); Nepdashboard nep = new Nepdashboard(stand("[]"))) {
            t.schrijf("dashboard.json", "{\"adres\":\"" + nep.adres() + "\"}");
            t.start();
            Thread omver = new Thread(() -> { throw new IllegalStateException("omver"); });
            omver.start();
            omver.join();
            assertTrue(new File(t.map, Omvallen.BESTAND).exists());
            JSONObject stand = melding(nep, m -> m.optJSONObject("stand").optString("laatste_fout")
                    .startsWith("IllegalStateException in DashboardMeldTest")).getJSONObject("stand");
            assertEquals(35, stand.getInt("android_sdk"));
            // De speler vult de eigen stand aan met wat de bronproef vond.
            assertTrue(stand.has("bronproef"));
        }
    }
}
