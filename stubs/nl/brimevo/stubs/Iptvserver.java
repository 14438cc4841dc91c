/*
 * Answers HTTP requests as an IPTV panel would: behandel routes each path to a playlist, a JSON
 * API, an XMLTV guide, a portal, an image or a stream handler. Each data handler rereads the TSV
 * tables on every call, so nothing is kept between requests except the per-run salt behind portal
 * tokens. Account expiry and the added times of titles are counted from the current clock each
 * time the data is read. Every stream comes from the same clip files, looped or sent once,
 * whatever is asked for.
 */
package nl.brimevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local replacement of the IPTV provider that the app's sources point at: an Xtream-codes style
 * panel (get.php, player_api.php, xmltv.php), its streams (live TS and HLS, films, episodes,
 * catch-up), a Stalker portal over the same channels, placeholder images and generate_204.
 * Every answer is computed from the request and the data in stubs/data/iptv; every stream is the
 * clip stubs/data/clip.ts. Its own address in answers comes from the request's Host header.
 * Start: {@code java -cp <classes> nl.brimevo.stubs.Iptvserver <port>}, or {@link #start(int)}.
 */
public final class Iptvserver {

    /** The server's time zone: catch-up times in addresses are read in it. */
    static final ZoneId TIJDZONE = ZoneId.of("Europe/Amsterdam");
    /** The clip's length in seconds, the length of every HLS segment. */
    static final int SEGMENT_S = 3;
    /** The guide covers this many hours before and after now, in slots of SLOT_MIN minutes. */
    static final int GIDS_UUR = 24;
    static final int SLOT_MIN = 30;
    /** Makes the Stalker tokens of this run: a token is a hash of this and the MAC. */
    private static final String ZOUT = HexFormat.of().formatHex(SecureRandom.getSeed(16));

    record Account(String gebruiker, String wachtwoord, String status, boolean proef,
                   long verlooptOp, String verbindingen, String mac) {
        boolean verlopen(long nu) {
            return verlooptOp > 0 && nu >= verlooptOp;
        }
    }

    record Kanaal(String id, String naam, String groep, String gidsId, boolean logo, int archief, String bestand) {}

    record Titel(String id, String naam, String categorie, String uitgebracht, long toegevoegd, String genre,
                 String duur, String waardering, String tmdb, String regisseur, String spelers,
                 int[] seizoenen, String plot) {}

    record Uitzending(long start, long stop, String titel) {}

    private Iptvserver() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Stubhulp.poort(args));
        System.out.println("Iptvserver op http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 at this port (0: a free one). */
    public static HttpServer start(int poort) throws IOException {
        return Stubhulp.server(poort, Iptvserver::behandel);
    }

    static void behandel(HttpExchange ex) throws IOException {
        String pad = ex.getRequestURI().getPath();
        Map<String, String> vraag = Stubhulp.vraag(ex);
        String[] d = pad.substring(1).split("/", -1);
        String basis = "http://" + Stubhulp.host(ex);
        String u = vraag.getOrDefault("username", ""), p = vraag.getOrDefault("password", "");
        if (pad.equals("/generate_204")) {
            Stubhulp.leeg(ex, 204);
        } else if (pad.equals("/get.php")) {
            m3u(ex, basis, u, p, vraag.getOrDefault("type", "m3u"), vraag.getOrDefault("output", ""));
        } else if (d[0].equals("playlist") && d.length == 3) {
            m3u(ex, basis, d[1], d[2], "m3u_plus", "ts");
        } else if (pad.equals("/player_api.php")) {
            api(ex, u, p, vraag);
        } else if (pad.equals("/xmltv.php")) {
            gids(ex, u, p);
        } else if (pad.endsWith("/portal.php") || pad.endsWith("/server/load.php")) {
            stalker(ex, basis, vraag);
        } else if (pad.equals("/c/") || pad.equals("/stalker_portal/c/")) {
            Stubhulp.tekst(ex, 200, "text/html", "<html><body>portaal</body></html>");
        } else if (d[0].equals("beeld") && d.length == 3) {
            beeld(ex, d[1], d[2]);
        } else if (d.length == 3) {
            stroom(ex, "live", d[0], d[1], d[2], d);
        } else if (d.length >= 4 && List.of("live", "hls", "movie", "series", "timeshift").contains(d[0])) {
            stroom(ex, d[0], d[1], d[2], d[d.length - 1], d);
        } else {
            Stubhulp.leeg(ex, 404);
        }
    }

    // ---- data ----

    static List<Account> accounts() throws IOException {
        List<Account> uit = new ArrayList<>();
        for (String[] r : Stubhulp.tabel(Stubhulp.data("iptv/accounts.tsv"))) {
            // Expiry is set this many days from the moment of reading, on every request, so an
            // account here never draws nearer its end as time passes, unlike a panel with fixed
            // expiry dates.
            long verloopt = r[4].equals("-") ? 0 : System.currentTimeMillis() + Long.parseLong(r[4]) * 86_400_000L;
            uit.add(new Account(r[0], r[1], r[2], r[3].equals("1"), verloopt, r[5], r[6]));
        }
        return uit;
    }

    static Account account(String gebruiker, String wachtwoord) throws IOException {
        for (Account a : accounts()) {
            if (a.gebruiker.equals(gebruiker) && a.wachtwoord.equals(wachtwoord)) return a;
        }
        return null;
    }

    static List<Kanaal> kanalen() throws IOException {
        List<Kanaal> uit = new ArrayList<>();
        for (String[] r : Stubhulp.tabel(Stubhulp.data("iptv/zenders.tsv"))) {
            uit.add(new Kanaal(r[0], r[1], r[2], r[3], r[4].equals("ja"), Integer.parseInt(r[5]), r.length > 6 ? r[6] : "clip.ts"));
        }
        return uit;
    }

    static Kanaal kanaal(String id) throws IOException {
        for (Kanaal k : kanalen()) if (k.id.equals(id)) return k;
        return null;
    }

    /** Films (films.tsv) or series (series.tsv); only series have seasons. */
    static List<Titel> titels(String bestand) throws IOException {
        List<Titel> uit = new ArrayList<>();
        boolean serie = bestand.equals("series");
        for (String[] r : Stubhulp.tabel(Stubhulp.data("iptv/" + bestand + ".tsv"))) {
            int[] seizoenen = new int[0];
            if (serie) {
                String[] delen = r[11].split(",");
                seizoenen = new int[delen.length];
                for (int i = 0; i < delen.length; i++) seizoenen[i] = Integer.parseInt(delen[i].trim());
            }
            uit.add(new Titel(r[0], r[1], r[2], r[3], System.currentTimeMillis() / 1000 - Long.parseLong(r[4]) * 86_400,
                    r[5], r[6], r[7], r[8], r[9], r[10], seizoenen, r[serie ? 12 : 11]));
        }
        return uit;
    }

    static Titel titel(String bestand, String id) throws IOException {
        for (Titel t : titels(bestand)) if (t.id.equals(id)) return t;
        return null;
    }

    /** An episode's id: series id, season and number, e.g. 20112 for series 201, S01E02. */
    static String afleveringId(Titel serie, int seizoen, int nummer) {
        return serie.id + seizoen + nummer;
    }

    static String afleveringNaam(Titel serie, int seizoen, int nummer) {
        return String.format(Locale.ROOT, "%s S%02dE%02d", serie.naam, seizoen, nummer);
    }

    static boolean isAflevering(String id) throws IOException {
        for (Titel s : titels("series")) {
            for (int z = 1; z <= s.seizoenen.length; z++) {
                for (int n = 1; n <= s.seizoenen[z - 1]; n++) if (afleveringId(s, z, n).equals(id)) return true;
            }
        }
        return false;
    }

    /** The guide of one channel: slots around now, titles from programmas.tsv in turn. */
    static List<Uitzending> uitzendingen(Kanaal k, long nu) throws IOException {
        List<Uitzending> uit = new ArrayList<>();
        for (String[] r : Stubhulp.tabel(Stubhulp.data("iptv/programmas.tsv"))) {
            if (!r[0].equals(k.gidsId)) continue;
            String[] namen = r[1].split("\\|");
            long slot = SLOT_MIN * 60_000L;
            long eerste = nu / slot * slot - GIDS_UUR * 3_600_000L;
            for (long t = eerste; t <= nu + GIDS_UUR * 3_600_000L; t += slot) {
                // The titles rotate through the row's names by slot number rather than following a
                // real schedule; with three names, slot number 100 gets name 100 % 3 = 1, the
                // second one.
                uit.add(new Uitzending(t, t + slot, namen[(int) (t / slot % namen.length)]));
            }
        }
        return uit;
    }

    /** The names in order of first appearance, each with its number (1, 2, ...) as category id. */
    static Map<String, String> groepen(List<String> namen) {
        Map<String, String> uit = new LinkedHashMap<>();
        for (String naam : namen) uit.putIfAbsent(naam, String.valueOf(uit.size() + 1));
        return uit;
    }

    static Map<String, String> liveGroepen() throws IOException {
        List<String> namen = new ArrayList<>();
        for (Kanaal k : kanalen()) namen.add(k.groep);
        return groepen(namen);
    }

    static Map<String, String> titelGroepen(String bestand) throws IOException {
        List<String> namen = new ArrayList<>();
        for (Titel t : titels(bestand)) namen.add(t.categorie);
        return groepen(namen);
    }

    static String beeldadres(String basis, String soort, String naam) {
        return basis + "/beeld/" + soort + "/" + naam + ".png";
    }

    // ---- get.php ----

    static void m3u(HttpExchange ex, String basis, String u, String p, String soort, String vorm) throws IOException {
        if (account(u, p) == null) { Stubhulp.leeg(ex, 401); return; }
        boolean plus = soort.equals("m3u_plus");
        String gids = basis + "/xmltv.php?username=" + u + "&password=" + p;
        StringBuilder s = new StringBuilder(plus ? "#EXTM3U url-tvg=\"" + gids + "\" x-tvg-url=\"" + gids + "\"\n" : "#EXTM3U\n");
        String rest = "/" + u + "/" + p + "/";
        for (Kanaal k : kanalen()) {
            String adres = vorm.equals("ts") ? basis + "/live" + rest + k.id + ".ts"
                    : vorm.equals("m3u8") || vorm.equals("hls") ? basis + "/live" + rest + k.id + ".m3u8"
                    : basis + rest + k.id;
            extinf(s, plus, k.gidsId, k.naam, k.logo ? beeldadres(basis, "logo", k.id) : "", k.groep, adres);
        }
        for (Titel f : titels("films")) {
            extinf(s, plus, "", f.naam, beeldadres(basis, "plaat", f.id), f.categorie, basis + "/movie" + rest + f.id + ".ts");
        }
        for (Titel r : titels("series")) {
            for (int z = 1; z <= r.seizoenen.length; z++) {
                for (int n = 1; n <= r.seizoenen[z - 1]; n++) {
                    extinf(s, plus, "", afleveringNaam(r, z, n), beeldadres(basis, "plaat", r.id), r.categorie,
                            basis + "/series" + rest + afleveringId(r, z, n) + ".ts");
                }
            }
        }
        Stubhulp.tekst(ex, 200, "audio/x-mpegurl", s.toString());
    }

    static void extinf(StringBuilder s, boolean plus, String id, String naam, String logo, String groep, String adres) {
        s.append("#EXTINF:-1");
        if (plus) {
            s.append(" tvg-id=\"").append(id).append("\" tvg-name=\"").append(naam).append("\" tvg-logo=\"")
                    .append(logo).append("\" group-title=\"").append(groep).append('"');
        }
        s.append(',').append(naam).append('\n').append(adres).append('\n');
    }

    // ---- player_api.php ----

    static void api(HttpExchange ex, String u, String p, Map<String, String> vraag) throws IOException {
        Account a = account(u, p);
        String actie = vraag.getOrDefault("action", "");
        long nu = System.currentTimeMillis();
        if (actie.isEmpty()) {
            Stubhulp.stuurJson(ex, 200, a == null ? "{\"user_info\":{\"auth\":0}}" : accountJson(a, Stubhulp.host(ex), nu));
            return;
        }
        if (a == null) { Stubhulp.leeg(ex, 401); return; }
        String basis = "http://" + Stubhulp.host(ex);
        switch (actie) {
            case "get_live_categories": Stubhulp.stuurJson(ex, 200, categorieen(liveGroepen())); break;
            case "get_vod_categories": Stubhulp.stuurJson(ex, 200, categorieen(titelGroepen("films"))); break;
            case "get_series_categories": Stubhulp.stuurJson(ex, 200, categorieen(titelGroepen("series"))); break;
            case "get_live_streams": Stubhulp.stuurJson(ex, 200, liveRijen(basis)); break;
            case "get_vod_streams": Stubhulp.stuurJson(ex, 200, titelRijen(basis, "films")); break;
            case "get_series": Stubhulp.stuurJson(ex, 200, titelRijen(basis, "series")); break;
            case "get_vod_info": titelInfo(ex, basis, "films", vraag.getOrDefault("vod_id", "")); break;
            case "get_series_info": titelInfo(ex, basis, "series", vraag.getOrDefault("series_id", "")); break;
            case "get_simple_data_table": zendergids(ex, vraag.getOrDefault("stream_id", ""), nu); break;
            default: Stubhulp.leeg(ex, 404);
        }
    }

    static String accountJson(Account a, String host, long nu) {
        int dubbelepunt = host.lastIndexOf(':');
        boolean metPoort = dubbelepunt > host.lastIndexOf(']');
        return "{\"user_info\":{\"username\":" + Stubhulp.json(a.gebruiker) + ",\"password\":" + Stubhulp.json(a.wachtwoord)
                + ",\"auth\":1,\"status\":" + Stubhulp.json(a.verlopen(nu) ? "Expired" : a.status)
                + ",\"exp_date\":" + (a.verlooptOp > 0 ? "\"" + a.verlooptOp / 1000 + "\"" : "null")
                + ",\"is_trial\":\"" + (a.proef ? 1 : 0) + "\",\"active_cons\":\"0\",\"max_connections\":"
                + Stubhulp.json(a.verbindingen) + ",\"allowed_output_formats\":[\"m3u8\",\"ts\"]},"
                + "\"server_info\":{\"url\":" + Stubhulp.json(metPoort ? host.substring(0, dubbelepunt) : host)
                + ",\"port\":\"" + (metPoort ? host.substring(dubbelepunt + 1) : "80")
                + "\",\"https_port\":\"\",\"server_protocol\":\"http\",\"timezone\":" + Stubhulp.json(TIJDZONE.getId())
                + ",\"timestamp_now\":" + nu / 1000 + "}}";
    }

    static String categorieen(Map<String, String> groepen) {
        StringBuilder s = new StringBuilder("[");
        for (Map.Entry<String, String> g : groepen.entrySet()) {
            if (s.length() > 1) s.append(',');
            s.append("{\"category_id\":\"").append(g.getValue()).append("\",\"category_name\":")
                    .append(Stubhulp.json(g.getKey())).append(",\"parent_id\":0}");
        }
        return s.append(']').toString();
    }

    static String liveRijen(String basis) throws IOException {
        Map<String, String> groepen = liveGroepen();
        StringBuilder s = new StringBuilder("[");
        int num = 0;
        for (Kanaal k : kanalen()) {
            if (num++ > 0) s.append(',');
            s.append("{\"num\":").append(num).append(",\"name\":").append(Stubhulp.json(k.naam))
                    .append(",\"stream_id\":").append(k.id)
                    .append(",\"stream_icon\":").append(Stubhulp.json(k.logo ? beeldadres(basis, "logo", k.id) : ""))
                    .append(",\"epg_channel_id\":").append(Stubhulp.json(k.gidsId))
                    .append(",\"category_id\":\"").append(groepen.get(k.groep))
                    .append("\",\"tv_archive\":").append(k.archief > 0 ? 1 : 0)
                    .append(",\"tv_archive_duration\":").append(k.archief).append(",\"direct_source\":\"\"}");
        }
        return s.append(']').toString();
    }

    static String titelRijen(String basis, String bestand) throws IOException {
        Map<String, String> groepen = titelGroepen(bestand);
        boolean serie = bestand.equals("series");
        StringBuilder s = new StringBuilder("[");
        int num = 0;
        for (Titel t : titels(bestand)) {
            if (num++ > 0) s.append(',');
            s.append("{\"num\":").append(num).append(",\"name\":").append(Stubhulp.json(t.naam))
                    .append(serie ? ",\"series_id\":" : ",\"stream_id\":").append(t.id)
                    .append(serie ? ",\"cover\":" : ",\"stream_icon\":").append(Stubhulp.json(beeldadres(basis, "plaat", t.id)))
                    .append(",\"category_id\":\"").append(groepen.get(t.categorie))
                    .append("\",\"genre\":").append(Stubhulp.json(t.genre))
                    .append(",\"releaseDate\":").append(Stubhulp.json(t.uitgebracht))
                    .append(",\"year\":\"").append(t.uitgebracht, 0, 4)
                    .append("\",\"rating\":").append(Stubhulp.json(t.waardering))
                    .append(",\"tmdb\":").append(Stubhulp.json(t.tmdb))
                    .append(",\"added\":\"").append(t.toegevoegd).append('"')
                    .append(serie ? "" : ",\"container_extension\":\"ts\",\"direct_source\":\"\"").append('}');
        }
        return s.append(']').toString();
    }

    /** get_vod_info or get_series_info: the info block, and for a series its seasons and episodes. */
    static void titelInfo(HttpExchange ex, String basis, String bestand, String id) throws IOException {
        Titel t = titel(bestand, id);
        if (t == null) { Stubhulp.leeg(ex, 404); return; }
        int minuten = t.duur.isEmpty() ? 0 : Integer.parseInt(t.duur);
        StringBuilder s = new StringBuilder("{\"info\":{\"name\":").append(Stubhulp.json(t.naam))
                .append(",\"plot\":").append(Stubhulp.json(t.plot))
                .append(",\"rating\":").append(Stubhulp.json(t.waardering))
                .append(",\"genre\":").append(Stubhulp.json(t.genre))
                .append(",\"duration\":").append(Stubhulp.json(minuten == 0 ? "" : String.format(Locale.ROOT, "%02d:%02d:00", minuten / 60, minuten % 60)))
                .append(",\"releasedate\":").append(Stubhulp.json(t.uitgebracht))
                .append(",\"cast\":").append(Stubhulp.json(t.spelers))
                .append(",\"director\":").append(Stubhulp.json(t.regisseur))
                .append(",\"cover_big\":").append(Stubhulp.json(beeldadres(basis, "plaat", t.id)))
                .append(",\"backdrop_path\":[").append(Stubhulp.json(beeldadres(basis, "sfeer", t.id)))
                .append("],\"tmdb_id\":").append(Stubhulp.json(t.tmdb)).append('}');
        if (bestand.equals("films")) {
            s.append(",\"movie_data\":{\"stream_id\":").append(t.id).append(",\"name\":").append(Stubhulp.json(t.naam))
                    .append(",\"container_extension\":\"ts\"}");
        } else {
            s.append(",\"episodes\":{");
            for (int z = 1; z <= t.seizoenen.length; z++) {
                s.append(z > 1 ? "," : "").append('"').append(z).append("\":[");
                for (int n = 1; n <= t.seizoenen[z - 1]; n++) {
                    s.append(n > 1 ? "," : "").append("{\"id\":\"").append(afleveringId(t, z, n))
                            .append("\",\"episode_num\":").append(n).append(",\"season\":").append(z)
                            .append(",\"title\":").append(Stubhulp.json(afleveringNaam(t, z, n)))
                            .append(",\"container_extension\":\"ts\",\"direct_source\":\"\"}");
                }
                s.append(']');
            }
            s.append('}');
        }
        Stubhulp.stuurJson(ex, 200, s.append('}').toString());
    }

    static void zendergids(HttpExchange ex, String id, long nu) throws IOException {
        Kanaal k = kanaal(id);
        StringBuilder s = new StringBuilder("{\"epg_listings\":[");
        for (Uitzending u : k == null ? List.<Uitzending>of() : uitzendingen(k, nu)) {
            boolean archief = k.archief > 0 && u.stop <= nu && u.start >= nu - k.archief * 86_400_000L;
            if (s.charAt(s.length() - 1) != '[') s.append(',');
            s.append("{\"id\":\"").append(u.start / 1000).append("\",\"title\":")
                    .append(Stubhulp.json(Base64.getEncoder().encodeToString(u.titel.getBytes(StandardCharsets.UTF_8))))
                    .append(",\"start_timestamp\":\"").append(u.start / 1000)
                    .append("\",\"stop_timestamp\":\"").append(u.stop / 1000)
                    .append("\",\"has_archive\":").append(archief ? 1 : 0).append('}');
        }
        Stubhulp.stuurJson(ex, 200, s.append("]}").toString());
    }

    // ---- xmltv.php ----

    static void gids(HttpExchange ex, String u, String p) throws IOException {
        if (account(u, p) == null) { Stubhulp.leeg(ex, 401); return; }
        long nu = System.currentTimeMillis();
        DateTimeFormatter vorm = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneId.of("UTC"));
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (Kanaal k : kanalen()) {
            if (k.gidsId.isEmpty()) continue;
            s.append("<channel id=\"").append(xml(k.gidsId)).append("\"><display-name>").append(xml(k.naam))
                    .append("</display-name></channel>\n");
        }
        for (Kanaal k : kanalen()) {
            for (Uitzending z : uitzendingen(k, nu)) {
                s.append("<programme start=\"").append(vorm.format(Instant.ofEpochMilli(z.start)))
                        .append("\" stop=\"").append(vorm.format(Instant.ofEpochMilli(z.stop)))
                        .append("\" channel=\"").append(xml(k.gidsId)).append("\"><title>").append(xml(z.titel))
                        .append("</title></programme>\n");
            }
        }
        Stubhulp.tekst(ex, 200, "application/xml", s.append("</tv>\n").toString());
    }

    static String xml(String tekst) {
        return tekst.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- streams ----

    /**
     * A stream: live {@code /U/P/id}, {@code /live/U/P/id.ts|.m3u8}, HLS segments
     * {@code /hls/U/P/id/n.ts}, films {@code /movie/U/P/id.ext}, episodes {@code /series/U/P/id.ext}
     * and catch-up {@code /timeshift/U/P/minutes/yyyy-MM-dd:HH-mm/id.ts}.
     */
    static void stroom(HttpExchange ex, String soort, String u, String p, String bestand, String[] d) throws IOException {
        Account a = account(u, p);
        long nu = System.currentTimeMillis();
        if (a == null || a.verlopen(nu)) { Stubhulp.leeg(ex, 403); return; }
        int punt = bestand.lastIndexOf('.');
        String id = soort.equals("hls") ? d[3] : punt < 0 ? bestand : bestand.substring(0, punt);
        String extensie = punt < 0 ? "" : bestand.substring(punt + 1);
        boolean bestaat;
        switch (soort) {
            case "movie": bestaat = titel("films", id) != null; break;
            case "series": bestaat = isAflevering(id); break;
            default: bestaat = kanaal(id) != null && List.of("", "ts", "m3u8").contains(extensie);
        }
        if (!bestaat || (soort.equals("hls") && d.length != 5) || (soort.equals("timeshift") && (d.length != 6 || !inArchief(kanaal(id), d[3], d[4], nu)))) {
            Stubhulp.leeg(ex, 404);
        } else if (soort.equals("live") && extensie.equals("m3u8")) {
            Stubhulp.tekst(ex, 200, "application/vnd.apple.mpegurl", hlsLijst(u, p, id, nu));
        } else if (soort.equals("live") && !"HEAD".equals(ex.getRequestMethod())) {
            Stubhulp.lus(ex, kanaal(id).bestand(), SEGMENT_S);
        } else if (soort.equals("timeshift") && !"HEAD".equals(ex.getRequestMethod())) {
            // The programme from its start, as long as the address asks, at the pace of the clock.
            Stubhulp.lus(ex, "clip.ts", SEGMENT_S, Math.max(1, Integer.parseInt(d[3]) * 60L / SEGMENT_S));
        } else if (soort.equals("hls")) {
            Stubhulp.clip(ex, kanaal(id).bestand());
        } else {
            Stubhulp.clip(ex);
        }
    }

    /** A live HLS list of three clip-long segments that follow the clock. */
    static String hlsLijst(String u, String p, String id, long nu) {
        long eerste = nu / 1000 / SEGMENT_S - 2;
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_S
                + "\n#EXT-X-MEDIA-SEQUENCE:" + eerste + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + eerste + "\n");
        for (long n = eerste; n < eerste + 3; n++) {
            s.append("#EXT-X-DISCONTINUITY\n#EXTINF:").append(SEGMENT_S).append(".0,\n/hls/")
                    .append(u).append('/').append(p).append('/').append(id).append('/').append(n).append(".ts\n");
        }
        return s.toString();
    }

    /** Whether a catch-up of these minutes from this start lies in the channel's archive. */
    static boolean inArchief(Kanaal k, String minuten, String begin, long nu) {
        try {
            int duur = Integer.parseInt(minuten);
            long start = LocalDateTime.parse(begin, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
                    .atZone(TIJDZONE).toInstant().toEpochMilli();
            return k.archief > 0 && duur >= 1 && duur <= 240 && start < nu && start >= nu - k.archief * 86_400_000L;
        } catch (RuntimeException onleesbaar) {
            return false;
        }
    }

    // ---- Stalker portal ----

    static void stalker(HttpExchange ex, String basis, Map<String, String> vraag) throws IOException {
        String mac = "";
        String koek = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("(?:^|;)\\s*mac=([^;]*)").matcher(koek == null ? "" : koek);
        if (m.find()) mac = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).trim();
        Account a = null;
        for (Account kandidaat : accounts()) if (kandidaat.mac.equalsIgnoreCase(mac)) a = kandidaat;
        String soort = vraag.getOrDefault("type", "") + "/" + vraag.getOrDefault("action", "");
        if (a == null) { Stubhulp.leeg(ex, 403); return; }
        if (soort.equals("stb/handshake")) {
            Stubhulp.stuurJson(ex, 200, "{\"js\":{\"token\":\"" + token(a.mac) + "\"}}");
            return;
        }
        if (!("Bearer " + token(a.mac)).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            Stubhulp.leeg(ex, 401);
            return;
        }
        Map<String, String> groepen = liveGroepen();
        StringBuilder s = new StringBuilder("{\"js\":");
        if (soort.equals("itv/get_genres")) {
            s.append('[');
            for (Map.Entry<String, String> g : groepen.entrySet()) {
                if (s.charAt(s.length() - 1) != '[') s.append(',');
                s.append("{\"id\":\"").append(g.getValue()).append("\",\"title\":").append(Stubhulp.json(g.getKey())).append('}');
            }
            s.append(']');
        } else if (soort.equals("itv/get_all_channels")) {
            s.append("{\"data\":[");
            for (Kanaal k : kanalen()) {
                if (s.charAt(s.length() - 1) != '[') s.append(',');
                s.append("{\"id\":\"").append(k.id).append("\",\"name\":").append(Stubhulp.json(k.naam))
                        .append(",\"tv_genre_id\":\"").append(groepen.get(k.groep))
                        .append("\",\"logo\":").append(Stubhulp.json(k.logo ? beeldadres(basis, "logo", k.id) : ""))
                        .append(",\"cmd\":\"ffmpeg http://localhost/ch/").append(k.id).append("_\"}");
            }
            s.append("]}");
        } else if (soort.equals("itv/create_link")) {
            Matcher ch = Pattern.compile("/ch/(\\d+)_").matcher(vraag.getOrDefault("cmd", ""));
            if (!ch.find() || kanaal(ch.group(1)) == null) { Stubhulp.leeg(ex, 404); return; }
            s.append("{\"id\":\"").append(ch.group(1)).append("\",\"cmd\":").append(Stubhulp.json("ffmpeg " + basis + "/live/"
                    + a.gebruiker + "/" + a.wachtwoord + "/" + ch.group(1) + ".ts")).append('}');
        } else {
            Stubhulp.leeg(ex, 404);
            return;
        }
        Stubhulp.stuurJson(ex, 200, s.append('}').toString());
    }

    static String token(String mac) {
        byte[] hash = Stubhulp.sha256((ZOUT + mac.toUpperCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash, 0, 16).toUpperCase(Locale.ROOT);
    }

    // ---- images ----

    /** Placeholder images, one solid colour made from the name; the kind gives the size. */
    static void beeld(HttpExchange ex, String soort, String bestand) throws IOException {
        Map<String, int[]> maten = new HashMap<>();
        maten.put("logo", new int[]{96, 96});
        maten.put("plaat", new int[]{120, 180});
        maten.put("sfeer", new int[]{320, 180});
        maten.put("merk", new int[]{160, 60});
        int[] maat = maten.get(soort);
        if (maat == null || !bestand.endsWith(".png")) { Stubhulp.leeg(ex, 404); return; }
        // The image is one solid colour made from the kind and file name, at a fixed size per
        // kind, and holds no real logo or poster.
        Stubhulp.stuur(ex, 200, "image/png", Stubhulp.png(maat[0], maat[1], Stubhulp.kleur(soort + "/" + bestand)));
    }
}
