package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gemarkeerde uitzendingen, buiten de gids om bewaard.
 *
 * Elke markering bewaart zelf bron, zender, titel en tijden, zodat hij niet in de gids gezocht
 * hoeft te worden.
 */
final class Herinneringen {

    /** Bestandsnaam in de opslagmap. */
    static final String BESTAND = "herinneringen.json";

    static final long WACHT_MS = 5000L;

    static final long PIL_MS = 15000L;

    /** Hoogstens zoveel markeringen; de oudste valt eraf. */
    static final int HOOGSTENS = 20;

    /** Eén markering. */
    static final class Herinnering {
        final String bron;
        final String sleutel;
        final String adres;
        final String zender;
        final String titel;
        final long start;
        final long stop;

        Herinnering(String bron, String sleutel, String adres, String zender,
                String titel, long start, long stop) {
            // Nulls become empty strings, so zelfde and naarJson never meet a null.
            this.bron = bron == null ? "" : bron;
            this.sleutel = sleutel == null ? "" : sleutel;
            this.adres = adres == null ? "" : adres;
            this.zender = zender == null ? "" : zender;
            this.titel = titel == null ? "" : titel;
            this.start = start;
            this.stop = stop;
        }

        boolean zelfde(String andereSleutel, long andereStart) {
            // Identity is key plus start: the same key at another start is a separate mark.
            return sleutel.equals(andereSleutel) && start == andereStart;
        }
    }

    private final List<Herinnering> lijst = new ArrayList<>();

    /** Eén achtergrondthread, zodat bewaaropdrachten na elkaar en in volgorde schrijven. */
    private static final Executor SCHRIJVER = Executors.newSingleThreadExecutor();

    List<Herinnering> alle() {
        return Collections.unmodifiableList(lijst);
    }

    boolean heeft(String sleutel, long start) {
        return vind(sleutel, start) != null;
    }

    Herinnering vind(String sleutel, long start) {
        for (Herinnering h : lijst) {
            if (h.zelfde(sleutel, start)) return h;
        }
        return null;
    }

    void zet(Herinnering h) {
        // Removing first makes a repeat mark replace the old one and move to the end. The list
        // then keeps the newest 20, so a 21st mark drops index 0.
        weg(h.sleutel, h.start);
        lijst.add(h);
        while (lijst.size() > HOOGSTENS) lijst.remove(0);
    }

    boolean weg(String sleutel, long start) {
        Herinnering h = vind(sleutel, start);
        // Removes the exact object that was found, not another one with equal fields.
        return h != null && lijst.remove(h);
    }

    /** Verwijdert verlopen markeringen. True als er iets verdween. */
    boolean ruimOp(long moment) {
        boolean veranderd = false;
        // Walks backwards so removing an element does not skip the next one.
        for (int i = lijst.size() - 1; i >= 0; i--) {
            // A mark ending exactly at moment counts as over, matching the half-open check in
            // nuAf.
            if (lijst.get(i).stop <= moment) {
                lijst.remove(i);
                veranderd = true;
            }
        }
        return veranderd;
    }

    /** Vergeet markeringen van bronnen die niet in de set staan. True als er iets verdween. */
    boolean houdAlleen(Set<String> bestaandeBronnen) {
        boolean veranderd = false;
        for (int i = lijst.size() - 1; i >= 0; i--) {
            if (!bestaandeBronnen.contains(lijst.get(i).bron)) {
                lijst.remove(i);
                veranderd = true;
            }
        }
        return veranderd;
    }

    /**
     * Schoont het bestand tot alleen deze bronnen: lezen, andere markeringen weglaten, opnieuw
     * schrijven. Geeft het aantal verwijderde markeringen terug.
     */
    static int vergeetBehalve(Context context, Set<String> bestaandeBronnen) {
        Herinneringen alle = lees(context);
        int voor = alle.lijst.size();
        // If nothing was removed, the file is not rewritten and 0 is returned.
        if (!alle.houdAlleen(bestaandeBronnen)) return 0;
        try {
            Opslag.schrijfHeel(new File(Opslag.dir(context), BESTAND), alle.naarJson().toString());
        } catch (Exception e) {
            Log.w("player", "herinnering: " + BESTAND + " niet te bewaren", e);
        }
        // The count is returned even when writing failed.
        return voor - alle.lijst.size();
    }

    /** De markering die op {@code moment} loopt (bij overlap de vroegst begonnen), of null. */
    Herinnering nuAf(long moment) {
        Herinnering nuAf = null;
        for (Herinnering h : lijst) {
            if (h.start <= moment && moment < h.stop) {
                if (nuAf == null || h.start < nuAf.start) nuAf = h;
            }
        }
        return nuAf;
    }

    /** De start van de eerstvolgende markering na {@code moment}, of 0 als er geen is. */
    long volgende(long moment) {
        // 0 means none; marks read by uitJson always have a start above 0.
        long volgende = 0;
        for (Herinnering h : lijst) {
            if (h.start > moment && (volgende == 0 || h.start < volgende)) volgende = h.start;
        }
        return volgende;
    }

    /** Leest de markeringen van schijf; bij een fout blijft de lijst leeg. */
    static Herinneringen lees(Context context) {
        Herinneringen lezen = new Herinneringen();
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return lezen;
        try {
            // Reads at most 256 KiB; a larger file is cut off, the truncated JSON fails to parse
            // and the list stays empty.
            int grootte = (int) Math.min(bestand.length(), 256 * 1024);
            byte[] buf = new byte[grootte];
            try (FileInputStream in = new FileInputStream(bestand)) {
                int done = 0;
                int n;
                while (done < grootte && (n = in.read(buf, done, grootte - done)) >= 0) {
                    done += n;
                }
            }
            lezen.uitJson(new JSONArray(new String(buf, "UTF-8")));
        } catch (Exception e) {
            Log.w("player", "herinnering: " + BESTAND + " niet te lezen", e);
        }
        return lezen;
    }

    /** Bewaart op een achtergrondthread, in volgorde van aanroepen. */
    void bewaar(Context context) {
        final String inhoud;
        try {
            // The JSON is built on the calling thread, so the background write gets a snapshot and
            // never reads the list while it changes.
            inhoud = naarJson().toString();
        } catch (Exception e) {
            Log.w("player", "herinnering: " + BESTAND + " niet te bewaren", e);
            return;
        }
        // The application context is used, so the thread does not hold on to an activity.
        final Context app = context.getApplicationContext();
        SCHRIJVER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Opslag.schrijfHeel(new File(Opslag.dir(app), BESTAND), inhoud);
                } catch (Exception e) {
                    Log.w("player", "herinnering: " + BESTAND + " niet te bewaren", e);
                }
            }
        });
    }

    JSONArray naarJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (Herinnering h : lijst) {
            a.put(new JSONObject()
                    .put("bron", h.bron)
                    .put("sleutel", h.sleutel)
                    .put("adres", h.adres)
                    .put("zender", h.zender)
                    .put("titel", h.titel)
                    .put("start", h.start)
                    .put("stop", h.stop));
        }
        return a;
    }

    void uitJson(JSONArray a) {
        lijst.clear();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            long start = o.optLong("start", 0);
            long stop = o.optLong("stop", 0);
            String sleutel = o.optString("sleutel", "");
            if (sleutel.isEmpty() || start <= 0 || stop <= start) continue;
            // Going through zet collapses duplicates in the file and applies the cap, keeping the
            // last HOOGSTENS entries in file order.
            zet(new Herinnering(o.optString("bron", ""), sleutel,
                    o.optString("adres", ""), o.optString("zender", ""),
                    o.optString("titel", ""), start, stop));
        }
    }
}
