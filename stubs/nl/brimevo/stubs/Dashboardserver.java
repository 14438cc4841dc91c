/*
 * Routes each request in behandel by path: registration, the manual pairing form and its POSTs,
 * the privacy text and the demo list and clips need no key, while every other /api/ and /apk/ call
 * looks up the device by its Bearer key in one shared concurrent map that aanmelden fills. GET
 * /api/tv/stand also answers a device that was unpaired, with fresh codes, and the other keyed
 * calls answer 401 unless the device is paired. A device's koppelcode, controlecode and meldcode
 * come from the SHA-256 of its key, so the same key gives the same codes again. The stand's versie
 * is a hash of its content, and a matching versie gets 204. The data files are read again on each
 * request.
 */
package nl.brimevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for the maker's dashboard, the server that pairs and commands the TVs; it is
 * not rebuilt. It pairs a device after a manual step (POST /koppel/&lt;koppelcode&gt; with the
 * controlecode), hands out a stand from stubs/data/dashboard/stand.json with its sources pointing
 * at the IPTV replacement (and first at its own demo list while the device wishes the demo), and
 * answers the other calls (messages, privacy text, app updates, faces, people, logos, posters, the
 * demo list) from the data beside it. Its licence answer always refuses: the stand's licentie ends
 * in the past. It makes no key and grants no licence. Pairings and demo wishes live in memory only.
 * Every answer carries the HTTP server's Date header.
 * Start: {@code java -cp <classes> nl.brimevo.stubs.Dashboardserver <port> <iptv-address>}, or
 * {@link #start(int, String)}.
 */
public final class Dashboardserver {

    /** The licence in every stand: ended long ago, so the app's licence check refuses. */
    static final String LICENTIE = "{\"soort\":\"standaard\",\"proefperiode\":false,\"tot\":\"2024-01-01T00:00:00+01:00\"}";
    /** The TMDB poster paths that the app asks /api/plaat for. */
    static final Pattern PLAATPAD = Pattern.compile("/t/p/w(92|154|185|300|342)/([A-Za-z0-9_-]{1,60})\\.(jpg|png)");

    /** A device that announced itself, by its key. */
    static final class Toestel {
        final String koppelcode, controlecode, meldcode;
        volatile boolean gekoppeld, losgekoppeld;
        /** The demo wish that the device sent last ("demo": "aan"|"uit" in POST /api/tv/stand). */
        volatile boolean demo;

        Toestel(String token) {
            byte[] h = Stubhulp.sha256(token.getBytes(StandardCharsets.UTF_8));
            String tekens = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(tekens.charAt((h[i] & 0xff) % tekens.length()));
            koppelcode = code.toString();
            controlecode = String.format("%03d", ((h[6] & 0xff) << 8 | (h[7] & 0xff)) % 1000);
            meldcode = HexFormat.of().formatHex(h, 8, 14);
        }
    }

    private final String iptv;
    private final Map<String, Toestel> toestellen = new ConcurrentHashMap<>();

    private Dashboardserver(String iptv) {
        this.iptv = iptv.replaceAll("/+$", "");
    }

    public static void main(String[] args) throws IOException {
        String iptv = args.length > 1 ? args[1] : "http://127.0.0.1:8080";
        HttpServer server = start(Stubhulp.poort(args), iptv);
        System.out.println("Dashboardserver op http://127.0.0.1:" + server.getAddress().getPort() + ", IPTV op " + iptv);
    }

    /** Starts the stand-in on 127.0.0.1 at this port (0: a free one); its sources point at iptvAdres. */
    public static HttpServer start(int poort, String iptvAdres) throws IOException {
        return Stubhulp.server(poort, new Dashboardserver(iptvAdres)::behandel);
    }

    void behandel(HttpExchange ex) throws IOException {
        String pad = ex.getRequestURI().getPath();
        String methode = ex.getRequestMethod();
        Map<String, String> vraag = Stubhulp.vraag(ex);
        String eigen = "http://" + Stubhulp.host(ex);
        if (pad.equals("/api/tv/aanmelden") && methode.equals("POST")) {
            aanmelden(ex);
        } else if (pad.startsWith("/koppel/")) {
            koppel(ex, pad.substring("/koppel/".length()));
        } else if (pad.equals("/api/tv/privacy")) {
            privacy(ex, vraag.getOrDefault("taal", ""));
        } else if (pad.equals("/demo/demo.m3u")) {
            demolijst(ex, eigen);
        } else if (pad.startsWith("/demo/")) {
            if (demo().stream().anyMatch(r -> pad.equals("/demo/" + r[0]))) Stubhulp.clip(ex);
            else Stubhulp.leeg(ex, 404);
        } else if (!pad.startsWith("/api/") && !pad.startsWith("/apk/")) {
            Stubhulp.leeg(ex, 404);
        } else {
            Toestel toestel = toestel(ex);
            if (pad.equals("/api/tv/stand") && methode.equals("GET")) {
                stand(ex, toestel, vraag.getOrDefault("versie", ""), eigen);
            } else if (toestel == null || !toestel.gekoppeld) {
                Stubhulp.leeg(ex, 401);
            } else {
                gekoppeld(ex, toestel, pad, vraag, eigen);
            }
        }
    }

    /** The calls that need a paired key. */
    private void gekoppeld(HttpExchange ex, Toestel t, String pad, Map<String, String> vraag, String eigen) throws IOException {
        Matcher persoon = Pattern.compile("/api/persoon/(\\d+)/titels").matcher(pad);
        if (pad.equals("/api/tv/stand")) {
            String demo = Stubhulp.veld(Stubhulp.lichaam(ex), "demo");
            if (!demo.isEmpty()) t.demo = demo.equals("aan");
            Stubhulp.leeg(ex, 204);
        } else if (pad.equals("/api/tv/berichten")) {
            Stubhulp.stuurJson(ex, 200, "{\"lijst\":" + berichtenlijst() + "}");
        } else if (pad.equals("/api/apk/nieuwste") || pad.equals("/api/apk/changelog")) {
            apk(ex, pad.endsWith("nieuwste"), vraag.getOrDefault("pakket", ""), vraag.getOrDefault("versiecode", "0"), eigen);
        } else if (pad.startsWith("/apk/")) {
            Path bestand = Stubhulp.data("dashboard/apk").resolve(pad.substring(5)).normalize();
            if (bestand.startsWith(Stubhulp.data("dashboard/apk")) && Files.isRegularFile(bestand)) {
                Stubhulp.stuur(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(bestand));
            } else {
                Stubhulp.leeg(ex, 404);
            }
        } else if (pad.equals("/api/film/beeld")) {
            filmbeeld(ex, vraag);
        } else if (pad.equals("/api/persoon/zoek") && ex.getRequestMethod().equals("POST")) {
            zoekPersonen(ex, Stubhulp.veld(Stubhulp.lichaam(ex), "naam"));
        } else if (persoon.matches()) {
            titelsVan(ex, persoon.group(1));
        } else if (pad.equals("/api/zender/logo")) {
            String sleutel = vraag.getOrDefault("sleutel", "");
            if (Files.readAllLines(Stubhulp.data("dashboard/logos.txt")).contains(sleutel)) {
                Stubhulp.stuur(ex, 200, "image/png", Stubhulp.png(96, 96, Stubhulp.kleur(sleutel)));
            } else {
                Stubhulp.leeg(ex, 404);
            }
        } else if (pad.equals("/api/plaat")) {
            plaat(ex, vraag.getOrDefault("pad", ""));
        } else if (pad.equals("/api/tv/nest")) {
            Stubhulp.leeg(ex, 409);                     // no doorbell camera behind this stand-in
        } else {
            Stubhulp.leeg(ex, 404);
        }
    }

    /** The device with the key in the Authorization header, or null. */
    private Toestel toestel(HttpExchange ex) {
        String kop = ex.getRequestHeaders().getFirst("Authorization");
        return kop == null || !kop.startsWith("Bearer ") ? null : toestellen.get(kop.substring(7).trim());
    }

    // ---- pairing ----

    private void aanmelden(HttpExchange ex) throws IOException {
        String token = Stubhulp.veld(Stubhulp.lichaam(ex), "token");
        if (token.isEmpty()) { Stubhulp.leeg(ex, 400); return; }
        Toestel t = toestellen.computeIfAbsent(token, Toestel::new);
        Stubhulp.stuurJson(ex, 200, t.gekoppeld ? "{\"gekoppeld\":true}" : ontkoppeld(t));
    }

    private static String ontkoppeld(Toestel t) {
        return "{\"gekoppeld\":false," + (t.losgekoppeld ? "\"reden\":\"losgekoppeld\"," : "")
                + "\"koppelcode\":\"" + t.koppelcode + "\",\"controlecode\":\"" + t.controlecode + "\"}";
    }

    /**
     * The pairing step, done by hand: GET /koppel/CODE shows a form, POST /koppel/CODE with
     * controlecode=NNN pairs the device, POST /koppel/CODE/los unpairs it.
     */
    private void koppel(HttpExchange ex, String rest) throws IOException {
        boolean los = rest.endsWith("/los");
        String code = los ? rest.substring(0, rest.length() - 4) : rest;
        Toestel t = toestellen.values().stream().filter(x -> x.koppelcode.equals(code)).findFirst().orElse(null);
        if (t == null) { Stubhulp.leeg(ex, 404); return; }
        if (!ex.getRequestMethod().equals("POST")) {
            Stubhulp.tekst(ex, 200, "text/html", "<html><body><form method=\"post\">Koppelcode " + code
                    + "<br>Controlecode <input name=\"controlecode\"> <button>Koppelen</button></form></body></html>");
        } else if (los) {
            t.gekoppeld = false;
            t.losgekoppeld = true;
            Stubhulp.tekst(ex, 200, "text/plain", "losgekoppeld\n");
        } else if (Stubhulp.lichaam(ex).trim().equals("controlecode=" + t.controlecode)) {
            t.gekoppeld = true;
            t.losgekoppeld = false;
            Stubhulp.tekst(ex, 200, "text/plain", "gekoppeld\n");
        } else {
            Stubhulp.tekst(ex, 403, "text/plain", "controlecode klopt niet\n");
        }
    }

    // ---- the stand ----

    private void stand(HttpExchange ex, Toestel t, String versie, String eigen) throws IOException {
        if (t == null || !(t.gekoppeld || t.losgekoppeld)) { Stubhulp.leeg(ex, 401); return; }
        if (!t.gekoppeld) { Stubhulp.stuurJson(ex, 200, ontkoppeld(t)); return; }
        String data = Files.readString(Stubhulp.data("dashboard/stand.json"), StandardCharsets.UTF_8)
                .replace("{iptv}", iptv).replace("{dashboard}", eigen).trim();
        // While the device wishes the demo, its list comes first among the sources.
        if (t.demo) data = data.replaceFirst("(\"zenderbronnen\"\\s*:\\s*\\[)", "$1{\"id\":\"demo\",\"naam\":\"Demo\",\"soort\":\"m3u\",\"url\":\""
                + eigen + "/demo/demo.m3u\"},").replaceFirst(",\\s*\\]", "]");
        String inhoud = "\"berichtenlijst\":" + berichten().size() + ",\"licentie\":" + LICENTIE + ","
                + data.substring(1, data.length() - 1).trim();
        int nieuw = inhoud.hashCode() & 0x7fffffff;
        if (versie.equals(String.valueOf(nieuw))) { Stubhulp.leeg(ex, 204); return; }
        Stubhulp.stuurJson(ex, 200, "{\"gekoppeld\":true,\"versie\":" + nieuw + ",\"koppelcode\":\"" + t.koppelcode
                + "\",\"controlecode\":\"" + t.controlecode + "\",\"meldcode\":\"" + t.meldcode + "\"," + inhoud + "}");
    }

    /** The reported messages (berichten.tsv), each a row "bericht" with its "antwoord" rows below it. */
    private static List<StringBuilder> berichten() throws IOException {
        List<StringBuilder> uit = new ArrayList<>();
        for (String[] r : Stubhulp.tabel(Stubhulp.data("dashboard/berichten.tsv"))) {
            if (r[0].equals("bericht")) {
                uit.add(new StringBuilder("{\"soort\":" + Stubhulp.json(r[1]) + ",\"stand\":" + Stubhulp.json(r[2])
                        + ",\"wanneer\":" + Stubhulp.json(r[3]) + ",\"tekst\":" + Stubhulp.json(r[4]) + ",\"updates\":["));
            } else {
                StringBuilder b = uit.get(uit.size() - 1);
                b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(r[1])
                        .append(",\"wanneer\":").append(Stubhulp.json(r[2])).append(",\"test\":").append(r[3].equals("1"))
                        .append(",\"tekst\":").append(Stubhulp.json(r[4])).append('}');
            }
        }
        return uit;
    }

    private static String berichtenlijst() throws IOException {
        List<String> delen = new ArrayList<>();
        for (StringBuilder b : berichten()) delen.add(b + "]}");
        return "[" + String.join(",", delen) + "]";
    }

    /** privacy-TAAL.txt, else privacy-en.txt: title, date, then blocks that start with "## heading". */
    private static void privacy(HttpExchange ex, String taal) throws IOException {
        Path bestand = Stubhulp.data("dashboard/privacy-" + taal.replaceAll("[^a-z]", "") + ".txt");
        if (!Files.exists(bestand)) bestand = Stubhulp.data("dashboard/privacy-en.txt");
        List<String> regels = Files.readAllLines(bestand, StandardCharsets.UTF_8);
        StringBuilder s = new StringBuilder("{\"titel\":" + Stubhulp.json(regels.get(0)) + ",\"bijgewerkt\":"
                + Stubhulp.json(regels.get(1)) + ",\"blokken\":[");
        for (String regel : regels.subList(2, regels.size())) {
            if (regel.startsWith("## ")) {
                s.append(s.charAt(s.length() - 1) == '[' ? "" : "]},").append("{\"kop\":")
                        .append(Stubhulp.json(regel.substring(3))).append(",\"regels\":[");
            } else if (!regel.isBlank()) {
                s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(Stubhulp.json(regel));
            }
        }
        Stubhulp.stuurJson(ex, 200, s.append(s.charAt(s.length() - 1) == '[' ? "]}" : "]}]}").toString());
    }

    // ---- app updates ----

    /** The newest version of a package above the asker's (nieuwste), or every newer one (changelog); 204 when none. */
    private static void apk(HttpExchange ex, boolean nieuwste, String pakket, String versiecode, String eigen) throws IOException {
        long eigenCode = versiecode.matches("\\d{1,18}") ? Long.parseLong(versiecode) : 0;
        List<String[]> nieuwer = new ArrayList<>();
        for (String[] r : Stubhulp.tabel(Stubhulp.data("dashboard/apks.tsv"))) {
            if (r[0].equals(pakket) && Long.parseLong(r[1]) > eigenCode) nieuwer.add(r);
        }
        nieuwer.sort(Comparator.comparingLong((String[] r) -> Long.parseLong(r[1])).reversed());
        if (nieuwer.isEmpty()) { Stubhulp.leeg(ex, 204); return; }
        if (nieuwste) {
            String[] r = nieuwer.get(0);
            byte[] apk = Files.readAllBytes(Stubhulp.data("dashboard/apk/" + r[4]));
            String sha = HexFormat.of().formatHex(Stubhulp.sha256(apk));
            Stubhulp.stuurJson(ex, 200, "{\"versiecode\":" + r[1] + ",\"versienaam\":" + Stubhulp.json(r[2])
                    + ",\"changelog\":" + Stubhulp.json(r[3]) + ",\"sha256\":\"" + sha + "\",\"url\":"
                    + Stubhulp.json(eigen + "/apk/" + r[4]) + "}");
            return;
        }
        List<String> versies = new ArrayList<>();
        for (String[] r : nieuwer) {
            versies.add("{\"versienaam\":" + Stubhulp.json(r[2]) + ",\"changelog\":" + Stubhulp.json(r[3]) + "}");
        }
        Stubhulp.stuurJson(ex, 200, "{\"versies\":[" + String.join(",", versies) + "]}");
    }

    // ---- faces, people, logos and posters (a small TMDB-like library) ----

    /** personen.tsv: id, name, actor (1/0), photo name. */
    private static List<String[]> personen() throws IOException {
        return Stubhulp.tabel(Stubhulp.data("dashboard/personen.tsv"));
    }

    /** titels.tsv: tmdb id, kind (film/serie), title, original title, year, cast ids. */
    private static List<String[]> titels() throws IOException {
        return Stubhulp.tabel(Stubhulp.data("dashboard/titels.tsv"));
    }

    private static String foto(String naam) {
        return "https://image.tmdb.org/t/p/w185/" + naam + ".jpg";
    }

    private void filmbeeld(HttpExchange ex, Map<String, String> vraag) throws IOException {
        String tmdb = vraag.getOrDefault("tmdb", ""), jaar = vraag.getOrDefault("jaar", "");
        String soort = "serie".equals(vraag.get("soort")) ? "serie" : "film";
        for (String[] t : titels()) {
            boolean past = tmdb.isEmpty()
                    ? t[1].equals(soort) && t[2].equalsIgnoreCase(vraag.getOrDefault("naam", "").trim()) && (jaar.isEmpty() || t[4].equals(jaar))
                    : t[0].equals(tmdb);
            if (!past) continue;
            List<String> cast = new ArrayList<>();
            for (String[] p : personen()) {
                if (List.of(t[5].split(",")).contains(p[0])) {
                    cast.add("{\"naam\":" + Stubhulp.json(p[1]) + ",\"foto\":" + Stubhulp.json(foto(p[3])) + ",\"id\":" + p[0] + "}");
                }
            }
            Stubhulp.stuurJson(ex, 200, "{\"cast\":[" + String.join(",", cast) + "],\"backdrop\":"
                    + Stubhulp.json(iptv + "/beeld/sfeer/" + t[0] + ".png") + "}");
            return;
        }
        Stubhulp.leeg(ex, 404);
    }

    private static void zoekPersonen(HttpExchange ex, String naam) throws IOException {
        List<String> gevonden = new ArrayList<>();
        String zoek = naam.trim().toLowerCase(Locale.ROOT);
        for (String[] p : personen()) {
            if (zoek.length() >= 2 && p[1].toLowerCase(Locale.ROOT).contains(zoek)) {
                gevonden.add("{\"id\":" + p[0] + ",\"naam\":" + Stubhulp.json(p[1]) + ",\"foto\":"
                        + Stubhulp.json(foto(p[3])) + ",\"acteur\":" + p[2].equals("1") + "}");
            }
        }
        Stubhulp.stuurJson(ex, 200, "[" + String.join(",", gevonden) + "]");
    }

    private static void titelsVan(HttpExchange ex, String id) throws IOException {
        if (personen().stream().noneMatch(p -> p[0].equals(id))) { Stubhulp.leeg(ex, 404); return; }
        List<String> films = new ArrayList<>(), series = new ArrayList<>();
        for (String[] t : titels()) {
            if (!List.of(t[5].split(",")).contains(id)) continue;
            (t[1].equals("serie") ? series : films).add("{\"tmdb\":" + t[0] + ",\"titel\":" + Stubhulp.json(t[2])
                    + ",\"origineel\":" + Stubhulp.json(t[3]) + ",\"jaar\":" + (t[4].isEmpty() ? "null" : t[4]) + "}");
        }
        Stubhulp.stuurJson(ex, 200, "{\"films\":[" + String.join(",", films) + "],\"series\":[" + String.join(",", series) + "]}");
    }

    /** A poster or photo by TMDB path: known names (the photos in personen.tsv) as a PNG of that width. */
    private static void plaat(HttpExchange ex, String pad) throws IOException {
        Matcher m = PLAATPAD.matcher(pad);
        if (m.matches() && personen().stream().anyMatch(p -> p[3].equals(m.group(2)))) {
            int breed = Integer.parseInt(m.group(1));
            Stubhulp.stuur(ex, 200, "image/png", Stubhulp.png(breed, breed * 3 / 2, Stubhulp.kleur(m.group(2))));
        } else {
            Stubhulp.stuurJson(ex, 404, "{\"fout\":\"onbekend\"}");
        }
    }

    // ---- demo ----

    /** demo.tsv: path under /demo/, name, group. */
    private static List<String[]> demo() throws IOException {
        return Stubhulp.tabel(Stubhulp.data("dashboard/demo.tsv"));
    }

    private static void demolijst(HttpExchange ex, String eigen) throws IOException {
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        for (String[] r : demo()) {
            s.append("#EXTINF:-1 tvg-name=\"").append(r[1]).append("\" group-title=\"").append(r[2]).append("\",")
                    .append(r[1]).append('\n').append(eigen).append("/demo/").append(r[0]).append('\n');
        }
        Stubhulp.tekst(ex, 200, "audio/x-mpegurl", s.toString());
    }
}
