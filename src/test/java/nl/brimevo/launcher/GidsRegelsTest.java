/*
 * Unit tests for the rules behind the guide: refreshing and keeping the stored guide, reading the
 * server's listings, building catch-up addresses in Amsterdam time, deciding which channel
 * versions can still play an old programme, the reminder list, and day jumps in the channel
 * column. Only the first test uses the network, through stub IPTV servers on free ports. The rest
 * feed hand-made values straight into the methods.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import nl.brimevo.stubs.Iptvserver;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** De regels onder de gids, de herinneringen en het terugkijken. */
@RunWith(RobolectricTestRunner.class)
public class GidsRegelsTest {

    /**
     * One minute and one day in milliseconds, the unit of every start and stop time below.
     */
    private static final long MINUUT = 60_000L;
    private static final long DAG = 86_400_000L;

    @Test
    public void deBewaardeGidsBlijftAlsHetOphalenMislukt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. The second server is stopped at once, so its
        // port refuses connections and acts as a server that is not there.
        HttpServer iptv = Iptvserver.start(0);
        HttpServer dicht = Iptvserver.start(0);
        dicht.stop(0);
        try {
            String basis = "http://127.0.0.1:" + iptv.getAddress().getPort();
            // Een lijst zonder url-tvg: het gidsadres naast get.php.
            String adres = Xtream.gidsAdres(basis + "/get.php?username=demo&password=demo&type=m3u&output=ts");
            // ververs gives a positive result after a real fetch, and -1 when nothing was fetched,
            // whether the stored guide is still fresh or the fetch failed.
            assertTrue(new Gids(app, "t").ververs(adres, false) > 0);
            // Een verse gids wordt niet opnieuw gehaald; een verouderde wel.
            assertEquals(-1, new Gids(app, "t").ververs(adres, false));
            File bestand = new File(Opslag.dir(app), "gids-t.txt");
            // Setting the file's time seven hours back makes it stale, so the next refresh fetches
            // again. The freshness limit therefore lies below seven hours.
            assertTrue(bestand.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L));
            assertTrue(new Gids(app, "t").ververs(adres, false) > 0);

            // Een verkeerd account (401), geen wachtwoord, geen server, en een antwoord zonder programma's.
            String[] mislukt = {basis + "/xmltv.php?username=demo&password=fout",
                    Xtream.gidsAdres(basis + "/get.php?username=demo&password=&type=m3u"),
                    "http://127.0.0.1:" + dicht.getAddress().getPort() + "/xmltv.php?username=demo&password=demo",
                    basis + "/player_api.php?username=demo&password=demo&action=get_live_categories"};
            // Each failing address is tried with the second argument true, and afterwards the
            // guide fetched earlier must still answer nu for npo1.nl. The last address answers
            // with categories instead of programmes.
            for (String fout : mislukt) {
                assertEquals(fout, -1, new Gids(app, "t").ververs(fout, true));
                assertNotNull(fout, new Gids(app, "t").nu("npo1.nl"));
            }
        } finally {
            iptv.stop(0);
        }
    }

    @Test
    public void deZendergidsVanDeServer() {
        // Listings arrive out of order, with timestamps in seconds, some as strings and some as
        // numbers. The last listing has no title and its stop equals its start; it is left out,
        // leaving three.
        List<Gids.Uitzending> lijst = Zendergids.lees("{\"epg_listings\":["
                + "{\"title\":\"TGF0ZSBwcmFhdA==\",\"start_timestamp\":\"2000\",\"stop_timestamp\":3800,\"has_archive\":0},"
                + "{\"title\":\"Sm91cm5hYWw=\",\"start_timestamp\":200,\"stop_timestamp\":2000,\"has_archive\":1},"
                + "{\"title\":\"Wm9uZGVy\",\"start_timestamp\":3800,\"stop_timestamp\":5600},"
                + "{\"start_timestamp\":5600,\"stop_timestamp\":5600}]}");
        // Op begintijd, titels uit Base64, en het archief per programma: ja, nee of onbekend.
        assertEquals(3, lijst.size());
        assertEquals("Journaal", lijst.get(0).titel);
        assertEquals(Boolean.TRUE, lijst.get(0).archief);
        assertEquals("Late praat", lijst.get(1).titel);
        // The start of 2000 s becomes 2,000,000 ms. Sorted on start (200, 2000, 3800), the entry
        // with has_archive 0 lands second.
        assertEquals(2_000_000L, lijst.get(1).start);
        assertEquals(Boolean.FALSE, lijst.get(1).archief);
        // Without a has_archive field the archive is null, meaning unknown.
        assertNull(lijst.get(2).archief);
        // Input that is not JSON yields an empty list rather than an exception.
        assertTrue(Zendergids.lees("<html>").isEmpty());
    }

    @Test
    public void hetTerugkijkadresInAmsterdamseTijd() {
        long zomer = 1_782_928_800_000L; // 2026-07-01 18:00 UTC, 20:00 in Amsterdam
        // The address keeps host and port and takes user and password from the live path. It adds
        // the length in whole minutes, the local start as date:hour-minute, and the stream number
        // with .ts. Here 45 minutes plus one second gives 46, so a part of a minute rounds up.
        assertEquals("http://h:8080/timeshift/u/p/46/2026-07-01:20-00/12.ts",
                Terugkijken.adres("http://h:8080/live/u/p/12.m3u8", zomer, zomer + 45 * MINUUT + 1000, Terugkijken.KLOK));
        long winter = 1_768_073_400_000L; // 2026-01-10 19:30 UTC, 20:30 in Amsterdam
        // In winter the clock is one hour from UTC instead of two. A path without /live/ or a port
        // still gives an address.
        assertEquals("http://h/timeshift/u/p/30/2026-01-10:20-30/12.ts",
                Terugkijken.adres("http://h/u/p/12", winter, winter + 30 * MINUUT, Terugkijken.KLOK));
        // Niet te maken: een vraag in het adres, een naam in plaats van een nummer, een einde voor het begin.
        assertEquals("", Terugkijken.adres("http://h/live/u/p/12.ts?token=1", winter, winter + MINUUT, Terugkijken.KLOK));
        // An empty string means no address can be made.
        assertEquals("", Terugkijken.adres("http://h/u/p/npo1", winter, winter + MINUUT, Terugkijken.KLOK));
        assertEquals("", Terugkijken.adres("http://h/u/p/12", winter, winter, Terugkijken.KLOK));
    }

    @Test
    public void watTerugTeHalenIsEnWanneerEenBronOphoudt() {
        // Day 100 as now leaves room to go several days back without negative times.
        long nu = 100 * DAG;
        Zender hd = zender("1");
        Zender sd = zender("11");
        Zender zonder = zender("4");
        Map<String, Integer> dagen = new HashMap<>();
        dagen.put("1", 7);
        dagen.put("11", 2);
        // HD keeps seven days and SD two. Channel 4 has no entry in the map.
        Archief archief = new Archief("s1", dagen, true, new LinkedHashSet<>(), "");

        Gids.Uitzending loopt = new Gids.Uitzending(nu - MINUUT, nu + MINUUT, "x");
        Gids.Uitzending eergisteren = new Gids.Uitzending(nu - 3 * DAG, nu - 3 * DAG + 30 * MINUUT, "x");
        // A programme still running is not in the archive yet. One from three days ago fits in
        // seven days but not in two.
        assertFalse(Archief.terugTeHalen(7, loopt, nu));
        assertTrue(Archief.terugTeHalen(7, eergisteren, nu));
        assertFalse(Archief.terugTeHalen(2, eergisteren, nu));
        // De zendergids zegt het zelf: dat gaat voor de dagen.
        assertFalse(Archief.terugTeHalen(7, new Gids.Uitzending(eergisteren.start, eergisteren.stop, "x", false), nu));
        // An explicit true or false from the listings overrides the day count either way.
        assertTrue(Archief.terugTeHalen(2, new Gids.Uitzending(eergisteren.start, eergisteren.stop, "x", true), nu));

        // Na een 404 op HD blijft SD over voor gisteren, niet voor eergisteren.
        Gids.Uitzending gisteren = new Gids.Uitzending(nu - DAG, nu - DAG + 30 * MINUUT, "x");
        List<Zender> groep = Arrays.asList(hd, sd, zonder);
        // With HD marked as failed, only versions whose archive reaches back to the programme
        // remain. SD's two days cover yesterday, and channel 4 without days is not offered.
        assertEquals(Arrays.asList(sd), archief.overgebleven(groep, new HashSet<>(Arrays.asList(hd)), gisteren, nu));
        assertTrue(archief.overgebleven(groep, new HashSet<>(Arrays.asList(hd)), eergisteren, nu).isEmpty());

        // Twee keer dezelfde zender mislukt telt een keer; een tweede zender zet de bron uit.
        assertTrue(archief.mislukt(hd));
        assertTrue(archief.mislukt(hd));
        assertTrue(archief.levert());
        assertTrue(archief.mislukt(sd));
        assertFalse(archief.levert());
    }

    @Test
    public void herinneringenKomenOpTijdEnVallenWeg() throws Exception {
        long nu = 100 * DAG;
        Herinneringen lijst = new Herinneringen();
        // Six entries go in. The one with an empty key and the one whose stop equals its start are
        // left out, leaving four.
        lijst.uitJson(new JSONArray("[{\"sleutel\":\"s1:a\",\"start\":" + (nu - 10 * MINUUT) + ",\"stop\":" + (nu + MINUUT) + "},"
                + "{\"sleutel\":\"s1:b\",\"start\":" + (nu - 5 * MINUUT) + ",\"stop\":" + (nu + MINUUT) + "},"
                + "{\"sleutel\":\"s1:c\",\"start\":" + (nu + 30 * MINUUT) + ",\"stop\":" + (nu + 60 * MINUUT) + "},"
                + "{\"sleutel\":\"s1:d\",\"start\":" + (nu - 60 * MINUUT) + ",\"stop\":" + nu + "},"
                + "{\"sleutel\":\"\",\"start\":" + nu + ",\"stop\":" + (nu + MINUUT) + "},"
                + "{\"sleutel\":\"s1:e\",\"start\":" + nu + ",\"stop\":" + nu + "}]"));
        assertEquals(4, lijst.alle().size());
        // Van twee die lopen komt de vroegst begonnen eerst; een afgelopen valt weg.
        assertEquals("s1:a", lijst.nuAf(nu).sleutel);
        // ruimOp reports true here because it removes d.
        assertTrue(lijst.ruimOp(nu));
        assertFalse(lijst.heeft("s1:d", nu - 60 * MINUUT));
        // volgende gives the start of the next reminder still to come: c, thirty minutes on.
        assertEquals(nu + 30 * MINUUT, lijst.volgende(nu));
        // weg finds a reminder by key and start and reports whether it removed one. With a and b
        // gone, nothing is due now.
        assertTrue(lijst.weg("s1:a", nu - 10 * MINUUT));
        assertTrue(lijst.weg("s1:b", nu - 5 * MINUUT));
        assertNull(lijst.nuAf(nu));

        // Hoogstens twintig: de oudste gaat eraf.
        for (int i = 0; i < Herinneringen.HOOGSTENS; i++) {
            // Twenty new reminders next to c make twenty-one, one over the limit. c, which was in
            // the list before all of them, is dropped, even though it starts later than the first
            // new ones.
            lijst.zet(new Herinneringen.Herinnering("s1", "s1:" + i, "", "", "", nu + i * MINUUT, nu + DAG));
        }
        assertEquals(Herinneringen.HOOGSTENS, lijst.alle().size());
        assertFalse(lijst.heeft("s1:c", nu + 30 * MINUUT));
    }

    @Test
    public void eenDagsprongOpDeRand() {
        // A header row, then two broadcasts at indexes 1 and 2.
        List<Zenderkolom.Regel> regels = Arrays.asList(new Zenderkolom.Regel("vandaag"),
                new Zenderkolom.Regel(new Gids.Uitzending(1, 2, "a")), new Zenderkolom.Regel(new Gids.Uitzending(2, 3, "b")));
        // Geen volgende dag: de laatste uitzending; geen vorige: de eerste.
        assertEquals(2, Zenderkolom.dagDoel(regels, 1, true));
        assertEquals(1, Zenderkolom.dagDoel(regels, 2, false));
        assertEquals(-1, Zenderkolom.dagDoel(Arrays.asList(), 0, true));
    }

    private static Zender zender(String id) {
        // A live channel of source s1 whose address ends in its id, as the catch-up and archive
        // rules expect.
        return new Zender("s1", id, "NPO 1", "NL", "", "http://h/u/p/" + id, Zender.LIVE);
    }
}
