/*
 * Loads a partner brand (name, logo, version and the set of distribution kinds where it replaces
 * the wordmark) from merk.json, but only while Dashboard reports gekoppeld. It shows that brand in
 * up to three views. toon reads the file and key on a single background thread, then posts zet to
 * the first non-null view. zet shows the logo in one place: either in its own slot, or in place of
 * the wordmark. Every read failure becomes LEEG.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Partnermerk {

    /**
     * Null name and logo become empty strings and are trimmed; a null set becomes an empty set.
     */
    Partnermerk(String naam, String logo, int versie, Set<String> vervangt) {
        this.naam = naam == null ? "" : naam.trim();
        this.logo = logo == null ? "" : logo.trim();
        this.versie = versie;
        this.vervangt = vervangt == null ? Collections.emptySet() : vervangt;
    }

    final String naam;
    final String logo;
    final int versie;
    final Set<String> vervangt;

    /**
     * leeg() is true for this value because naam is empty.
     */
    static final Partnermerk LEEG = new Partnermerk("", "", 0, Collections.emptySet());


    static Partnermerk lees(Context c) {
        if (!new Dashboard(c).gekoppeld()) return LEEG;
        File f = new File(Opslag.dir(c), BESTAND);
        if (!f.exists()) return LEEG;
        try (FileInputStream in = new FileInputStream(f)) {
            // At most the first 4096 bytes are read, in one read call.
            byte[] b = new byte[(int) Math.min(f.length(), 4096)];
            int n = in.read(b);
            return uit(new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8")));
        } catch (Exception e) {
            Log.w("player", "merk: merk.json onleesbaar (" + e.getClass().getSimpleName() + ")");
            return LEEG;
        }
    }

    /**
     * A missing "vervangt" array gives an empty set. The LinkedHashSet drops duplicate entries and
     * keeps their order. Any brand whose trimmed name is empty is replaced by LEEG, even if a logo
     * is given.
     */
    static Partnermerk uit(JSONObject o) {
        if (o == null) return LEEG;
        Set<String> vervangt = new LinkedHashSet<>();
        JSONArray a = o.optJSONArray("vervangt");
        for (int i = 0; a != null && i < a.length(); i++) vervangt.add(a.optString(i, ""));
        Partnermerk merk = new Partnermerk(o.optString("naam", ""), o.optString("logo", ""),
            o.optInt("versie", 0), vervangt);
        return merk.leeg() ? LEEG : merk;
    }

    /**
     * A sideloaded build looks for "zijgeladen", any other build for "play". For example, vervangt
     * ["play"] in a sideloaded build gives false.
     */
    boolean vervangtHier() {
        return vervangt.contains(Uitgifte.zijlading() ? ZIJGELADEN : PLAY);
    }

    boolean leeg() { return naam.isEmpty(); }

    static final String BESTAND = "merk.json";

    /**
     * One thread, so file reads from successive toon calls run one at a time, in the order they
     * were submitted.
     */
    private static final ExecutorService LEZER = Executors.newSingleThreadExecutor();

    static final String PLAY = "play", ZIJGELADEN = "zijgeladen";

    /**
     * No settings row when there is no brand; otherwise an info row with the brand name and id
     * "licentie-via".
     */
    static Instelregel regel(Context c) {
        Partnermerk merk = lees(c);
        if (merk.leeg()) return null;
        return Instelregel.info(c.getString(R.string.instel_over_licentie_via), merk.naam)
            .metId("licentie-via");
    }

    static void toon(ImageView merkSlot, int maatPx) {
        toon(null, null, merkSlot, maatPx);
    }

    /**
     * The application context is taken from the first non-null view. The key is fetched only for a
     * non-empty brand. Posting to a view moves zet onto that view's UI thread.
     */
    static void toon(TextView woordmerk, ImageView woordmerkLogo, ImageView partnerlogo, int maatPx) {
        Context c = (woordmerk != null ? woordmerk : woordmerkLogo != null ? woordmerkLogo :
            partnerlogo).getContext().getApplicationContext();
        LEZER.execute(new Runnable() { public void run() {
            Partnermerk merk = lees(c);
            String sleutel = merk.leeg() ? "" : new Dashboard(c).sleutel();
            ergens(woordmerk, woordmerkLogo, partnerlogo).post(new Runnable() { public void run() {
                zet(woordmerk, woordmerkLogo, partnerlogo, merk, sleutel, maatPx);
            } });
        } });
    }

    /**
     * Throws when every view is null.
     */
    private static View ergens(View... views) {
        for (View v : views) if (v != null) return v;
        throw new IllegalArgumentException("geen view");
    }

    private static void zet(TextView woordmerk, ImageView woordmerkLogo, ImageView partnerlogo,
            Partnermerk merk, String sleutel, int maatPx) {
        // The partner logo appears in one place only. If it replaces the wordmark, partnerlogo is
        // wiped.
        boolean logoTonen = !merk.leeg() && !merk.logo.isEmpty() && Uitgifte.magPartnerlogo();
        // The logo replaces the wordmark only when it is shown at all and vervangt contains this
        // build's kind.
        boolean vervangWoordmerk = logoTonen && merk.vervangtHier();
        if (partnerlogo != null) {
            if (logoTonen && !vervangWoordmerk) {
                partnerlogo.setContentDescription(merk.naam);
                Logos.toonPartnerlogo(partnerlogo, merk.logo, sleutel, maatPx, null);
            } else {
                wis(partnerlogo);
            }
        }

        if (vervangWoordmerk && woordmerkLogo != null) {
            // The slot is redone when its tag differs from the logo value or it is not visible;
            // otherwise only the wordmark is hidden.
            boolean nieuwPartner = !merk.logo.equals(woordmerkLogo.getTag()) || woordmerkLogo.getVisibility() != View.VISIBLE;
            if (nieuwPartner) {
                // Uses the wordmark's height when that view exists, otherwise maatPx.
                int hoogte = woordmerk != null ? Merknaam.woordmerkHoogtePx(woordmerk) : maatPx;
                ViewGroup.LayoutParams lp = woordmerkLogo.getLayoutParams();
                lp.height = hoogte;
                woordmerkLogo.setLayoutParams(lp);
                woordmerkLogo.setContentDescription(merk.naam);
                // The wordmark stays visible here and is hidden only by the Runnable passed to
                // Logos.toonPartnerlogo.
                if (woordmerk != null) woordmerk.setVisibility(View.VISIBLE);
                Logos.toonPartnerlogo(woordmerkLogo, merk.logo, sleutel, hoogte, new Runnable() {
                    public void run() {
                        if (woordmerk != null) woordmerk.setVisibility(View.INVISIBLE);
                    }
                });
            } else if (woordmerk != null) woordmerk.setVisibility(View.INVISIBLE);
        } else            {
            if (woordmerkLogo != null) wis(woordmerkLogo);
            if (woordmerk    != null) woordmerk.setVisibility(View.VISIBLE);
        }
    }

    private static void wis(ImageView v) {
        // Clearing the tag makes the next nieuwPartner check see a change; GONE removes the view
        // from the layout.
        v.setTag(null);
        v.setImageDrawable(null);
        v.setContentDescription(null);
        v.setBackground(null);
        v.setVisibility(View.GONE);
    }
}
