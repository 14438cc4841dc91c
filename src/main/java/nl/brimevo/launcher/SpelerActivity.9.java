package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpelerActivity extends Activity {
    /**
     * Per paar: de paneel-tip voor live kijken en die voor terugkijken. Welke getoond wordt,
     * hangt af van of de gids in de huidige wereld vanzelf meeloopt.
     */
    private static final int[][] HINT_IN_TERUGKIJKEN = {
            { R.string.speler_paneel_hint,       R.string.speler_paneel_hint_terug },
            { R.string.speler_paneel_hint_kolom, R.string.speler_paneel_hint_kolom_terug },
    };

    private Zenderbalk balk;
    private PlayerView beeld;
    private ListView groepenLijst;
    private Zenderkolom kolom;
    private Laadscherm laadscherm;
    private Melding melding;
    private Instelmenu menu;
    private volatile boolean ophaalBezig;
    private Opstartscherm opstartscherm;
    private View paneel;
    private TextView paneelHint;
    private Stroom stroom;
    private ListView zenderLijst;
    private Zender zenderVoorHetVoorbeeld;

    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Terugstapel terugstapel = new Terugstapel();
    private final Bladeren bladeren = new Bladeren();
    private final Runnable bladerenWeg = () -> bladeren.stop();
    private int paneelHintTekst = R.string.speler_paneel_hint;

    private Kolomwereld wereld = Kolomwereld.LIVE;

    private volatile Zenders zenders;

    private final List<Zender> alle = new ArrayList<>();

    private Ontdubbeling ontdubbeling = Ontdubbeling.GEEN;

    private final Uitwijkstand uitwijkstand = new Uitwijkstand();

    /** Wat er nu in de lijst staat. */
    private final List<Zender> zichtbaar = new ArrayList<>();

    private final Set<String> favorieten = new LinkedHashSet<>();

    /** Welke groep bij elke vastgezette favorietsleutel hoort (sleutel → groep). */
    private final Map<String, String> groepPerVastgezetteSleutel = new LinkedHashMap<>();

    /** De groepen waarin een vastgezette zender zit. */
    private final Set<String> vastgezetteGroepen = new LinkedHashSet<>();

    private final Map<String, Gids> gidsen = new LinkedHashMap<>();

    private boolean balkGevraagd = false;

    /** De zender die nu speelt. */
    private Zender spelend = null;

    private Zender laatsteLive = null;

    private final Map<String, Archief> archieven = new ConcurrentHashMap<>();

    private boolean toetsNeer = false;

    private int plekBijNeer = -1;

    private boolean groepenBijNeer = false;

    private boolean gidsklokNaOk = false;

    private void springNaar(int sprong) {
        if (!kanZappen()) {
            return;
        }
        if (!paneelStaatOpen()) {
            volgDeSpelendeWereld();
        }
        int doel = plekVanSpelend() + sprong;
        // Wraps in both directions, because Java's % keeps the sign of the left operand. With 10
        // entries, -1 becomes 9 and 10 becomes 0. zichtbaar must not be empty here, or the modulo
        // throws ArithmeticException.
        doel = ((doel % zichtbaar.size()) + zichtbaar.size()) % zichtbaar.size();

        Zender z = zichtbaar.get(doel);
        if (speeltAlGoed(z)) {
            slaOver(Opzetten.Ingang.ZAPPEN, z);
            return;
        }
        kijk(Opzetten.Ingang.ZAPPEN, z);
    }

    private void blader(int richting) {
        if (geenLijst()) {
            return;
        }
        if (!paneelStaatOpen() && !bladeren.aan()) {
            volgDeSpelendeWereld();
        }

        if (uitwijkstand.voorstelStaat()) {
            // Read before vervalVoorstel, which may change what voorstelStaat reports.
            boolean zichtbaar = voorstelStaat();
            Spelerlog.i("uitwijken: vervallen door bladeren");
            vervalVoorstel(false);
            if (zichtbaar) {
                melding.weg();
            }
        }

        int volgende = bladeren.stap(richting, plekVanSpelend(), zichtbaar.size());
        if (volgende == -1) {
            return;
        }

        Zender gekozen = zichtbaar.get(volgende);
        // Identity compare: browsing back onto the playing zender shows the normal bar, not the
        // browse bar.
        if (gekozen == spelend) {
            // bladeren naar de zender die al speelt: gewone balk
            balkGevraagd = false;
            toonBalk();
        } else {
            toonBladerbalk(gekozen);
        }

        // na zes seconden zonder toets stopt het bladeren
        hoofd.removeCallbacks(bladerenWeg);
        hoofd.postDelayed(bladerenWeg, 6000);
    }

    private void toonBladerbalk(Zender z) {
        if (paneelStaatOpen()) {
            return;
        }
        Gids gids = gidsen.get(z.bron);
        balk.toonBladeren(
                z, toonnaam(z), profielVan(z), gids == null ? null
                        : gids.nu(gidsIdVan(z)),
                gids == null ? null : gids.straks(gidsIdVan(z)), 6);
    }

    /** Zapt naar de zender waarop het bladeren staat. */
    private void bevestigBladeren() {
        int i = bladeren.cursor();
        // The cursor can lie outside the list if the list changed while browsing. In that case
        // browsing just ends without zapping.
        if (i < 0 || i >= zichtbaar.size()) {
            stopBladeren();
            return;
        }
        Zender z = zichtbaar.get(i);
        // The zender is taken from the list before browsing stops and before the zap.
        stopBladeren();
        if (speeltAlGoed(z)) {
            slaOver(Opzetten.Ingang.BALK_OK, z);
            return;
        }
        kijk(Opzetten.Ingang.BALK_OK, z);
    }

    private void stopBladeren() {
        hoofd.removeCallbacks(bladerenWeg);
        bladeren.stop();
    }

    /**
     * Zet de schaalstand van het beeld en past de ondertitels aan het vak aan dat
     * werkelijk zichtbaar is.
     */
    private void zetBeeldverhouding(String stand) {
        float broninfo = stroom == null ? 0f : stroom.beeldmaat();
        int mode = Beeld.modus(stand, broninfo);
        beeld.setResizeMode(mode);

        View wolk = ondertitelView();
        // Width 0 means the view has not been laid out yet, so no visible area can be computed.
        if (wolk == null || beeld.getWidth() == 0) {
            return;
        }
        int[] vak = Beeld.zichtbaarVak(beeld.getWidth(), beeld.getHeight(), broninfo, mode);
        ViewGroup.LayoutParams lp = wolk.getLayoutParams();
        // Layout params are only reassigned on an actual change, which avoids a needless relayout.
        if (lp.width != vak[0] || lp.height != vak[1]) {
            lp.width = vak[0];
            lp.height = vak[1];
            wolk.setLayoutParams(lp);
        }
    }

    private void toonPaneel() {
        if (geenLijst()) {
            return;
        }
        balkGevraagd = false;
        stopBladeren();
        sluitRij(); // geopende rij sluiten
        balk.weg();
        paneel.setVisibility(View.VISIBLE);
        // onthoud waar het voorbeeld naar terug moet
        if (zenderVoorHetVoorbeeld == null) {
            zenderVoorHetVoorbeeld = spelend;
        }
        int plek = plekVanSpelend();
        if (plek < 0 && laatsteLive != null) {
            // spelende zender staat niet in de lijst: val terug op de laatste live-zender
            plek = zichtbaar.indexOf(ontdubbeling.regelVoor(laatsteLive));
        }
        // indexOf and plekVanSpelend can give -1, so the selection falls back to the top.
        zenderLijst.setSelection(Math.max(0, plek));
        zenderLijst.requestFocus();
        zetPaneelHint(paneelHintTekst);
    }

    /**
     * Zet de paneel-tip, omgezet naar de variant voor terugkijken of live al naar
     * gelang de huidige wereld, met de kleurtoetsen erbij als die er zijn.
     */
    private void zetPaneelHint(int tekst) {
        // Checks both pairs and converts in either direction. With gidsVanzelf on, hint_kolom
        // becomes hint_kolom_terug, and when it is off the _terug variant goes back. The converted
        // id is stored, so a later call with it converts back after a world change.
        for (int[] paar : HINT_IN_TERUGKIJKEN) {
            if (tekst == paar[0] && wereld.gidsVanzelf) {
                tekst = paar[1];
            } else if (tekst == paar[1] && !wereld.gidsVanzelf) {
                tekst = paar[0];
            }
        }
        paneelHintTekst = tekst;
        if (!kentKleurtoetsen()) {
            Toetsen.zet(paneelHint, tekst);
            return;
        }
        Toetsen.zet(paneelHint,
                getString(tekst) + "\n" + getString(R.string.speler_paneel_hint_kleur));
    }

    private void verbergPaneel() {
        hoofd.removeCallbacks(voorbeeldKlok);
        hoofd.removeCallbacks(gidsKlok);
        if (kolom != null && kolom.staatOpen()) {
            kolom.weg();
            findViewById(R.id.groepen_vlak).setVisibility(View.VISIBLE);
            zetPaneelHint(R.string.speler_paneel_hint);
            zetGroepTitel();
        }
        zetBeeldklein(false);
        zenderLijst.clearChoices();
        paneel.setVisibility(View.GONE);
    }

    private boolean paneelStaatOpen() {
        return paneel.getVisibility() == View.VISIBLE;
    }

    private void toon(String bericht) {
        toon(bericht, 0);
    }

    private Vordering vorderingNaarHetScherm(boolean eersteKeer) {
        return new Vordering() {
            @Override
            public void verwacht(int titels) {
                // Set on the calling thread, not in the posted runnable, so the flag is already
                // true before the main thread gets to the post. It is volatile for that reason.
                ophaalBezig = true;
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opstartscherm != null && opstartscherm.staatOpen()) {
                            opstartscherm.haaltLijst(titels);
                            return;
                        }
                        // alleen de demo: op de achtergrond laden, zonder laadscherm
                        Zenders nu = zenders;
                        boolean wachtVoorNiets = nu != null && nu.heeftDemo() && !nu.heeftEigenBron();
                        // A reload while a channel plays, or a load of only the demo, shows a
                        // message instead of the full loading screen.
                        if ((spelend != null && !eersteKeer) || wachtVoorNiets) {
                            melding.bezig(getString(R.string.speler_laden), 0);
                            return;
                        }
                        // Clears any standing message before the loading screen appears.
                        toon("");
                        laadscherm.toon(titels);
                    }
                });
            }

            @Override
            public void titels(int gelezen) {
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opstartscherm != null && opstartscherm.staatOpen()) {
                            opstartscherm.vordering(gelezen);
                            return;
                        }
                        laadscherm.vordering(gelezen);
                    }
                });
            }
        };
    }

    /** Een blijvende melding; leeg of null haalt de melding weg. */
    private void toon(String bericht, int ms) {
        if (bericht == null || bericht.isEmpty()) {
            melding.weg();
            return;
        }
        melding.blijvend(bericht, ms);
    }

    /**
     * Leest de favorieten uit de voorkeuren. Staan ze daar nog niet, dan worden ze uit het
     * meegegeven JSON-object overgenomen en in de voorkeuren bewaard.
     */
    private void leesFavorieten(JSONObject tekst) {
        favorieten.clear();
        // Once the preference key exists the JSON is ignored, even if the stored list is empty.
        if (Voorkeur.heeft(this, "zender_favorieten")) {
            favorieten.addAll(Voorkeur.lijst(this, "zender_favorieten"));
            return;
        }
        JSONArray oud = tekst == null ? null : tekst.optJSONArray("favorieten");
        for (int i = 0; oud != null && i < oud.length(); i++) {
            String s = oud.optString(i, "");
            if (!s.isEmpty()) {
                favorieten.add(s);
            }
        }
        // With nothing found nothing is written, so the migration is tried again next time.
        if (!favorieten.isEmpty()) {
            Log.i("player", "speler: " + favorieten.size()
                    + " favorieten verhuisd naar de voorkeuren");
            bewaarFavorieten();
        }
    }

    private void verlaatPaneel() {
        verbergPaneel();
        herstelZenderNaVoorbeeld();
        // Any value not listed here opens the sections.
        switch (terugstapel.terug()) {
            case 0:
            case 6:
                // nergens naar terug
                break;
            case 3:
                menu.toon();
                break;
            case 4:
            case 5:
                heropenRij(1);
                break;
            default:
                toonSecties();
        }
    }

    private void hervatVoorbeeldklok() {
        hoofd.removeCallbacks(voorbeeldKlok);
        if (wereld.voorbeeld && paneelStaatOpen() && kolom != null && kolom.staatOpen()) {
            hoofd.postDelayed(voorbeeldKlok, 2000);
        }
    }

    private void wapenGidsklok() {
        hoofd.removeCallbacks(gidsKlok);
        if (wereld.gidsVanzelf) {
            hoofd.postDelayed(gidsKlok, 400);
        }
    }

    /** Wordt gewist door elke toets behalve terug. */
    private long sluitTot = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            toetsNeer = true;
            hoofd.removeCallbacks(gidsKlok); // geen gidsklok zolang er een toets neer is
            if (ev.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                sluitTot = 0;
            }
            // Recorded only on the first press, so a held key compares against the position from
            // before the whole hold.
            if (ev.getRepeatCount() == 0) {
                plekBijNeer = zenderLijst.getSelectedItemPosition();
                groepenBijNeer = groepenLijst.hasFocus();
            }
        }
        // toetsNeer is already true while the views handle the key.
        boolean handled = super.dispatchKeyEvent(ev);
        if (ev.getAction() == KeyEvent.ACTION_UP) {
            toetsNeer = false;
            // gidsklokNaOk holds for exactly one key-up and is reset whether or not the clock is
            // armed.
            boolean okToegestaan = gidsklokNaOk;
            gidsklokNaOk = false;
            // A cancelled key-up never arms the guide clock.
            if (!ev.isCanceled() && paneelStaatOpen() && Gidsklok.wapentBijLoslaten(
                    ev.getKeyCode(), plekBijNeer, zenderLijst.getSelectedItemPosition(),
                    groepenBijNeer, zenderLijst.hasFocus(), okToegestaan)) {
                wapenGidsklok();
            }
        }
        return handled;
    }

    private void herstelZenderNaVoorbeeld() {
        hoofd.removeCallbacks(voorbeeldKlok);
        hoofd.removeCallbacks(gidsKlok);
        Zender orig = zenderVoorHetVoorbeeld;
        zenderVoorHetVoorbeeld = null;
        // Only switches back when the recorded channel differs from the one now playing.
        if (orig != null && !orig.equals(spelend)) {
            kijk(Opzetten.Ingang.VOORBEELD_TERUG, orig);
        }
    }

    private void openKolom() {
        openKolom(gemarkeerdeZender(), zenderLijst.getSelectedItemPosition());
    }

    private void openKolom(Zender geopend, int plek) {
        openKolom(geopend, plek, true, wereld.gidsBegin, Long.MIN_VALUE);
    }

    private void openKolom(Zender geopend, int plek, boolean metkolom, Zenderkolom.Begin begin,
            long bekekenTot) {
        if (geopend == null) {
            return;
        }
        // kolom staat al open voor deze zender: hooguit de focus erheen
        if (kolom.staatOpen() && kolom.zender() == geopend) {
            if (metkolom && !kolom.metFocus()) {
                kolom.neemFocus();
                zetPaneelHint(R.string.speler_paneel_hint_kolom);
            }
            return;
        }
        Gids g = gidsen.get(geopend.bron);
        List gids = g == null ? new ArrayList<>()
                : g.heleDag(gidsIdVan(geopend));
        // Without guide data the column stays closed and only a short message is shown.
        if (gids.isEmpty()) {
            String eigen = Demobron.vermelding(this, geopend.adres);
            melding.kort(eigen.isEmpty()
                    ? getString(R.string.kolom_geen_gids)
                    : eigen, 0);
            return;
        }
        zenderLijst.setItemChecked(plek, true);
        findViewById(R.id.groepen_vlak).setVisibility(View.GONE);
        kolom.zetChToetsen(kentChToetsen());
        Archief archief = archieven.get(geopend.bron);
        kolom.toon(geopend, gids, archief == null ? 0 : archiefDagenVoor(archief, geopend),
                begin, bekekenTot, metkolom);
        toonArchiefInKolom(geopend);
        zetBeeldklein(true);
        zetPaneelHint(metkolom ? R.string.speler_paneel_hint_kolom
                : R.string.speler_paneel_hint_naast);
        zetGroepTitel();
        hervatVoorbeeldklok();
    }

    private void sluitKolom() {
        if (!kolom.staatOpen()) {
            return;
        }
        kolom.weg();
        hoofd.removeCallbacks(gidsKlok);
        zetBeeldklein(false);
        zenderLijst.clearChoices();
        zenderLijst.requestLayout();
        // The restore comes first and clears zenderVoorHetVoorbeeld. It is then set to the channel
        // playing at this point, so the panel, which stays open, has a fresh return target.
        herstelZenderNaVoorbeeld();
        zenderVoorHetVoorbeeld = spelend;
        findViewById(R.id.groepen_vlak).setVisibility(View.VISIBLE);
        zetPaneelHint(R.string.speler_paneel_hint);
        zetGroepTitel();
        zenderLijst.requestFocus();
    }

    /** Zet het beeld schermvullend, of klein in 16:9 rechts naast het paneel. */
    private void zetBeeldklein(boolean klein) {
        View beeld = findViewById(R.id.beeld);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) beeld.getLayoutParams();
        if (!klein) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = 0;
            lp.setMarginEnd(0);
            beeld.setLayoutParams(lp);
            return;
        }
        final View wortel = findViewById(R.id.speler_wortel);
        // Posted so the widths are read after layout, once the panel has a measured width. With a
        // root of 1920x1080, a panel of 800 and edges of 48/27: vrij = 1072, and the height limit
        // gives (1080-54)*16/9 = 1824. breedte is 1072, height 603, end margin 0+48.
        paneel.post(() -> {
            int vrij = wortel.getWidth() - paneel.getWidth()
                    - getResources().getDimensionPixelSize(R.dimen.veilige_rand_x);
            // With no room the layout params are left as they are.
            if (vrij <= 0) {
                return; // geen ruimte naast het paneel
            }
            int breedte = Math.min(vrij,
                    (wortel.getHeight() - getResources().getDimensionPixelSize(R.dimen.veilige_rand_y) * 2)
                            * 16 / 9);
            lp.width = breedte;
            lp.height = breedte * 9 / 16;
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.setMarginEnd((vrij - breedte) / 2
                    + getResources().getDimensionPixelSize(R.dimen.veilige_rand_x));
            beeld.setLayoutParams(lp);
        });
    }

    /** De zender waarop de selectie in de lijst staat, of null. */
    private Zender gemarkeerdeZender() {
        int pos = zenderLijst.getSelectedItemPosition();
        // A selection outside the list, including -1 for no selection, yields null.
        return pos < 0 || pos >= zichtbaar.size() ? null : zichtbaar.get(pos);
    }

    private void zapNaarProgramma(Opzetten.Ingang ingang, Zender opGeklikt) {
        hoofd.removeCallbacks(voorbeeldKlok);
        // Cleared before hiding, so the chosen programme is not replaced by the channel from
        // before the preview.
        zenderVoorHetVoorbeeld = null;
        verbergPaneel();
        if (speeltAlGoed(opGeklikt)) {
            slaOver(ingang, opGeklikt);
            return;
        }
        kijk(ingang, opGeklikt);
    }

    /**
     * Vastgezet: zelf een favoriet, of in een groep waarin een vastgezette zender zit.
     */
    private boolean isVastgezet(Zender z) {
        if (z == null) {
            return false;
        }
        // A zender counts under either its favorite key or its plain key.
        if (favorieten.contains(z.favorietsleutel()) || favorieten.contains(z.sleutel())) {
            return true;
        }
        return !vastgezetteGroepen.isEmpty()
                && vastgezetteGroepen.contains(groepVan(z));
    }

    /** De groepsleutel van deze zender. */
    private String groepVan(Zender z) {
        return Zenders.groepsleutel(z.bron, z.naam, profielVan(z));
    }

    /**
     * Bouwt opnieuw op welke groepen vastgezet zijn; alleen nodig als ontdubbeling aan staat.
     */
    private void hertelVastgezetteGroepen() {
        groepPerVastgezetteSleutel.clear();
        vastgezetteGroepen.clear();
        if (favorieten.isEmpty()) {
            return;
        }
        if (!ontdubbeling.aan()) {
            return;
        }

        // favorietsleutels zonder het deel na '#'
        Set<String> opMij = new LinkedHashSet<>();
        for (String s : favorieten) {
            // Drops everything from the first '#', so "abc#2" and "abc" both match zender key
            // "abc".
            int komma = s.indexOf('#');
            opMij.add(komma < 0 ? s : s.substring(0, komma));
        }
        for (Zender z : alle) {
            if (!opMij.contains(z.sleutel())) {
                continue;
            }
            String sleutel = z.favorietsleutel();
            // Prefers the favorite key and falls back to the plain key. A zender listed under
            // neither form is skipped.
            if (!favorieten.contains(sleutel)) {
                sleutel = favorieten.contains(z.sleutel()) ? z.sleutel() : null;
            }
            if (sleutel == null) {
                continue;
            }
            String groep = groepVan(z);
            groepPerVastgezetteSleutel.put(sleutel, groep);
            vastgezetteGroepen.add(groep);
        }
    }

    /** Zet de zender in of uit de favorieten, met zijn hele groep. */
    private void wisselFavoriet(Zender z) {
        // Decided before anything is removed, so a zender pinned only through its group gets
        // unpinned and nothing is added back.
        boolean vastgezet = isVastgezet(z);
        favorieten.remove(z.favorietsleutel());
        favorieten.remove(z.sleutel());
        // ook favorieten die de zender via zijn groep vastzetten vervallen
        String groep = groepVan(z);
        // Uses the map from the last hertelVastgezetteGroepen. It is empty when ontdubbeling is
        // off, and then only the zender's own keys are removed.
        for (Map.Entry<String, String> paar : groepPerVastgezetteSleutel.entrySet()) {
            if (groep.equals(paar.getValue())) {
                favorieten.remove(paar.getKey());
            }
        }
        if (!vastgezet) {
            favorieten.add(z.favorietsleutel());
        }
        bewaarFavorieten();
        vulGroepen();
    }

    private void bewaarFavorieten() {
        // The LinkedHashSet keeps insertion order, so the stored array keeps the order favorites
        // were added.
        Voorkeur.zet(this, "zender_favorieten", new JSONArray(favorieten));
    }

    private boolean heeftFavorieten() {
        for (Zender z : alle) {
            if (isVastgezet(z)) {
                return true;
            }
        }
        return false;
    }

}
