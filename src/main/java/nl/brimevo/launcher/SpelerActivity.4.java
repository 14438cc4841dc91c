package nl.brimevo.launcher;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpelerActivity extends Activity {
    private Zenderbalk balk;
    private volatile int berichtenOngelezen;
    private Berichtenlijst berichtencentrum;
    private volatile int berichtenlijst;
    private Bijwerkscherm bijwerkscherm;
    private Bronscherm bronscherm;
    private TextView groepNaam;
    private TextView groepenKop;
    private ListView groepenLijst;
    private Ontdubbeling groepenVoorTerugkijken;
    private Zenderkolom kolom;
    private volatile boolean magMelden;
    private Meldscherm meldscherm;
    private Instelmenu menu;
    private volatile boolean ophaalBezig;
    private int radioTelling;
    private Sectiemenu secties;
    private Serie.Aflevering speeltAflevering;
    private Stroom stroom;
    private int terugTelling;
    private ListView zenderLijst;
    private volatile Zenders zenders;
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private Set<String> verborgenGroepen = new LinkedHashSet<>();
    private Set<String> pincodeGroepen = new LinkedHashSet<>();
    private final Bladeren bladeren = new Bladeren();
    private final List<Zender> alle = new ArrayList<>();
    private final List<String> groepen = new ArrayList<>();
    private Kolomwereld wereld = Kolomwereld.LIVE;
    // Per groep in de lijst: landsleutel (radio), "*" (alle terugkijkzenders), "-" (radio overig) of "".
    private final List<String> landPerBak = new ArrayList<>();
    private final List<Zender> getoond = new ArrayList<>();
    private final Set<Zender> terugZenders = new HashSet<>();
    private Ontdubbeling ontdubbeling = Ontdubbeling.GEEN;
    private final Map<String, Beeldmaten> beeldmaten = new LinkedHashMap<>();
    private final Map<String, Keuzes> keuzes = new LinkedHashMap<>();
    private Map<String, String> groepnamen = new LinkedHashMap<>();
    private final List<Zender> zichtbaar = new ArrayList<>();
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();
    private boolean balkGevraagd = false;
    private int groep = 0;
    private Zender spelend = null;
    private String laatstGevuldeGroep = null;
    private int groepenGeneratie = 0;
    private boolean groepenBouwen = false;

    /**
     * Rebuilds the deduplication from getoond. Every call bumps groepenGeneratie and clears the
     * pending group state, even when deduplication stays off.
     */
    private void vulOntdubbeling() {
        groepenVoorTerugkijken = null;
        groepenGeneratie++;
        groepenBouwen = false;
        if (Ontdubbeling.aan(this) && zenders != null) {
            // Beeldmaten en keuzes per bron vooraf laden, het ontdubbelen gebruikt ze.
            for (Zender zender : getoond) {
                beeldmatenVan(zender.bron);
                keuzesVan(zender.bron);
            }
            // Ontdubbeling.van reads the beeldmaten and keuzes maps loaded above, so the loop must
            // run first.
            ontdubbeling = Ontdubbeling.van(getoond, zenders, this.beeldmaten, this.keuzes);
            Log.i("player",
                    "ontdubbelen: " + ontdubbeling.regels().size() + " van " + getoond.size() + " regels, "
                    + ontdubbeling.samengevallen(getoond.size()) + " samengevallen");
            return;
        }
        ontdubbeling = Ontdubbeling.GEEN;
    }

    private List<Zender> inDeLijst() {
        // Every group fill, count and channel list reads through here, so with deduplication on
        // the merged rows fully replace getoond.
        return ontdubbeling.aan() ? ontdubbeling.regels() : getoond;
    }

    /**
     * The live and catch-up worlds use this to leave out radio. deeltIn() decides how
     * Zenders.radio classifies a channel.
     */
    private List<Zender> zonderRadio() {
        boolean radio = deeltIn();
        List<Zender> stand = new ArrayList<>();
        for (Zender z : inDeLijst()) {
            if (!Zenders.radio(z, radio)) stand.add(z);
        }
        return stand;
    }

    private void vulRadiogroepen() {
        boolean radioDeelt = deeltIn();
        List<Zender> radiozenders = new ArrayList<>();
        for (Zender zender : inDeLijst()) {
            if (Zenders.radio(zender, radioDeelt)) {
                radiozenders.add(zender);
            }
        }
        // The first group always has the empty key; vulZenders reads an empty key in the radio
        // world as "all radio".
        groepen.add(getString(R.string.speler_radio_alles));
        landPerBak.add("");
        int ingedeeld = 0;
        for (Landen.Telling telling : Landen.inLijstPerZender(radiozenders)) {
            int naam = Landen.naam(telling.sleutel);
            // A country with no name resource gets no group, and its count stays out of ingedeeld.
            // Its channels fall into the "-" group, which vulZenders fills by the same
            // Landen.naam(...) == 0 test.
            if (naam == 0) {
                continue;
            }
            groepen.add(getString(naam));
            landPerBak.add(telling.sleutel);
            ingedeeld += telling.aantal;
        }
        // Zenders zonder bekend land komen in een eigen groep.
        if (ingedeeld < radiozenders.size()) {
            groepen.add(getString(R.string.speler_radio_overig));
            landPerBak.add("-");
        }
    }

    /**
     * groepen and landPerBak must stay the same length, index for index. Every fill method adds to
     * both together.
     */
    private void vulGroepen() {
        String volwassenStand = Volwassen.stand(this);
        hertelRadio(volwassenStand);
        hertelTerug(volwassenStand);
        hertelVastgezetteGroepen();
        int vorigeGroep = this.groep;
        // The old name is taken before the clear, so Groepkeuze can find the same group again
        // after the rebuild even if its index moved.
        String vorigeNaam = vorigeGroep >= 0 && vorigeGroep < groepen.size() ? groepen.get(this.groep) : null;
        groepen.clear();
        landPerBak.clear();
        switch (wereld) {
            case RADIO:
                vulRadiogroepen();
                break;
            case TERUG:
                vulTeruggroepen(volwassenStand);
                break;
            default:
                vulLivegroepen(volwassenStand);
                break;
        }
        groepenKop.setText(wereld.kop());
        // This must run after the fill, because it maps the names just built.
        groepnamen = Zenders.groepnamen(groepen);
        this.groep = Groepkeuze.terugNaOpbouw(vorigeNaam, this.groep, groepen);
        groepenLijst.setAdapter(regels(groepen));
        groepenLijst.setItemChecked(this.groep, true);
        groepenLijst.setSelection(this.groep);
        // The group index is final here, so the channel list is filled for the restored group.
        vulZenders();
    }

    private void vulLivegroepen(String volwassenStand) {
        // Favorites only appears when something is pinned, which shifts every later group down by
        // one.
        if (heeftFavorieten()) {
            groepen.add(getString(R.string.speler_favorieten));
            landPerBak.add("");
        }
        groepen.add(getString(R.string.speler_alle));
        landPerBak.add("");
        for (String naam : Zenders.groepen(zonderRadio(), restgroep(), volwassenStand)) {
            if (!Groepkeuze.staatIn(naam, verborgenGroepen)) {
                groepen.add(naam);
                landPerBak.add("");
            }
        }
    }

    private void vulTeruggroepen(String volwassenStand) {
        List<Zender> terug = new ArrayList<>();
        for (Zender zender : inDeLijst()) {
            if (terugZenders.contains(zender)) {
                terug.add(zender);
            }
        }
        groepen.add(getString(R.string.speler_terug_alle));
        // "*" marks the group that shows all catch-up channels regardless of their own group.
        landPerBak.add("*");
        for (String naam : Zenders.groepen(terug, restgroep(), volwassenStand)) {
            if (!Groepkeuze.staatIn(naam, verborgenGroepen)) {
                groepen.add(naam);
                landPerBak.add("");
            }
        }
    }

    private boolean heeftTerug() {
        return terugTelling > 0;
    }

    /**
     * Rebuilds only when the world actually changes, then starts on the first group. Returns
     * whether the current world has any groups at all.
     */
    private boolean zetWereld(Kolomwereld wereld) {
        if (this.wereld != wereld) {
            this.wereld = wereld;
            vulGroepen();
            Log.i("player", "wereld: " + wereld.name().toLowerCase(Locale.ROOT) + ", " + groepen.size() + " groepen");
            if (!groepen.isEmpty()) {
                kiesGroep(groepen.get(0));
            }
        }
        return !groepen.isEmpty();
    }

    private void volgDeSpelendeWereld() {
        Zender spelend = this.spelend;
        if (spelend != null) {
            Kolomwereld nieuweWereld = Kolomwereld.volgens(wereld, Zenders.radio(spelend, deeltIn()),
                    "terug".equals(this.spelend.soort));
            // zetWereld has already picked group 0. For live this then jumps to the playing
            // channel's group, and stays on group 0 if that group is hidden or absent.
            if (wereld != nieuweWereld && zetWereld(nieuweWereld) && nieuweWereld == Kolomwereld.LIVE
                    && !this.spelend.groep.isEmpty()) {
                kiesGroep(this.spelend.groep);
            }
        }
    }

    /**
     * Returns false and leaves the selection and channel list untouched when the name is not in
     * the list.
     */
    private boolean kiesGroep(String naam) {
        int index = groepen.indexOf(naam);
        if (index < 0) {
            return false;
        }
        groep = index;
        groepenLijst.setItemChecked(index, true);
        groepenLijst.setSelection(index);
        vulZenders();
        return true;
    }

    private void vulZenders() {
        bladeren.lijstVeranderde();
        // The guide clock is stopped before every rebuild, so no pending tick acts on the old
        // list.
        hoofd.removeCallbacks(gidsKlok);
        String land = "";
        String groepnaam = groepen.isEmpty() ? "" : groepen.get(groep);
        // Bij dezelfde groep blijft de gemarkeerde zender gemarkeerd.
        Zender vorige = groepnaam.equals(laatstGevuldeGroep) ? gemarkeerdeZender() : null;
        laatstGevuldeGroep = groepnaam;
        zichtbaar.clear();
        // The guard keeps a group index past landPerBak from throwing. The key then stays "".
        if (groep < landPerBak.size()) {
            land = landPerBak.get(groep);
        }
        boolean isRadio = this.wereld == Kolomwereld.RADIO;
        boolean isTerug = this.wereld == Kolomwereld.TERUG;
        boolean inFavorieten = this.wereld == Kolomwereld.LIVE
                && groepnaam.equals(getString(R.string.speler_favorieten));
        boolean inAlle = this.wereld == Kolomwereld.LIVE && groepnaam.equals(getString(R.string.speler_alle));
        boolean alleTerug = isTerug && "*".equals(land);
        boolean radioAlles = isRadio && land.isEmpty();
        boolean radioOverig = "-".equals(land);
        boolean radioDeelt = deeltIn();
        // zichtbaar was just cleared, so a locked group shows an empty list with the pin hint.
        if (!magZienZender(groepnaam)) {
            groepNaam.setText(Zenders.groepnaam(groepnaam, groepnamen));
            zetPaneelHint(R.string.speler_paneel_pincode);
            zenderLijst.setAdapter(zenderRegels());
            return;
        }
        zetPaneelHint(groepenLijst.hasFocus() ? R.string.speler_paneel_hint_groepen : R.string.speler_paneel_hint);
        Set<String> gezien = new LinkedHashSet<>();
        // Favorites walks all channels instead of the shown rows and skips the radio test, so
        // pinned radio channels also appear there.
        for (Zender zender : inFavorieten ? alle : inDeLijst()) {
            String zendergroep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            if (!inFavorieten && Zenders.radio(zender, radioDeelt) != isRadio) {
                continue;
            }
            if (isTerug && !terugZenders.contains(zender)) {
                continue;
            }
            // Verzamelgroepen slaan volwassen, verborgen en afgeschermde groepen over.
            if (!(!inAlle && !isRadio && !alleTerug)
                    && !(!Volwassen.groep(zendergroep) && !Groepkeuze.staatIn(zendergroep, verborgenGroepen)
                    && !Groepkeuze.staatIn(zendergroep, pincodeGroepen))) {
                continue;
            }
            boolean hoortErbij;
            if (inFavorieten) {
                hoortErbij = isVastgezet(zender);
            } else if (isRadio) {
                hoortErbij = radioAlles || (radioOverig
                        ? Landen.naam(Landen.vanZender(zender)) == 0
                        : land.equals(Landen.vanZender(zender)));
            } else {
                hoortErbij = inAlle || alleTerug || zendergroep.equals(groepnaam);
            }
            if (!hoortErbij) {
                continue;
            }
            // With deduplication, favorites shows one merged row per group. The first pinned
            // channel of a group wins.
            if (inFavorieten && ontdubbeling.aan()) {
                if (gezien.add(groepVan(zender))) {
                    zichtbaar.add(ontdubbeling.regelVoor(zender));
                }
            } else {
                zichtbaar.add(zender);
            }
        }
        zetGroepTitel();
        zenderLijst.setAdapter(zenderRegels());
        int positie = vorige == null ? -1 : zichtbaar.indexOf(vorige);
        // Index 0 is the list's default position, and -1 means the channel is gone, so only later
        // positions are restored.
        if (positie > 0) {
            zenderLijst.setSelection(positie);
        }
        Zenderkolom kolom = this.kolom;
        // An open column keeps its channel checked when it is still visible. Otherwise it closes,
        // unless it holds the focus.
        if (kolom != null && kolom.staatOpen()) {
            int index = zichtbaar.indexOf(this.kolom.zender());
            if (index >= 0) {
                zenderLijst.setItemChecked(index, true);
                return;
            }
            if (!this.kolom.metFocus()) {
                sluitKolom();
            }
        }
    }

    private void zetGroepTitel() {
        String naam = groepen.isEmpty() ? "" : groepen.get(groep);
        String telling = getString(R.string.speler_groep_telling, Zenders.groepnaam(naam, groepnamen),
                Integer.valueOf(zichtbaar.size()));
        Zenderkolom kolom = this.kolom;
        // The world prefix appears only while the column is open and the world has a name
        // resource, and it uses the smaller, softer text.
        boolean metWereld = wereld.naam != 0 && kolom != null && kolom.staatOpen();
        groepNaam.setText(metWereld ? getString(R.string.speler_wereld_kop, getString(wereld.naam), telling) : telling);
        groepNaam.setTextColor(getColor(metWereld ? R.color.tekst_zacht : R.color.tekst));
        groepNaam.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(metWereld ? R.dimen.speler_hint_tekst : R.dimen.speler_groep_tekst));
        // Hoogte altijd op de grote groepstekst, zodat de kop niet verspringt.
        TextPaint paint = new TextPaint(groepNaam.getPaint());
        paint.setTextSize(getResources().getDimension(R.dimen.speler_groep_tekst));
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        groepNaam.setMinHeight(fontMetricsInt.bottom - fontMetricsInt.top + groepNaam.getPaddingTop()
                + groepNaam.getPaddingBottom());
        groepNaam.setGravity(Gravity.START | Gravity.BOTTOM);
    }

    private ArrayAdapter<Zender> zenderRegels() {
        int logoMaat = getResources().getDimensionPixelSize(R.dimen.speler_logo_maat);
        // The adapter wraps zichtbaar itself rather than a copy, so zichtbaar must not change
        // while this adapter is shown without a new fill.
        return new ArrayAdapter<Zender>(this, R.layout.speler_zender_regel, R.id.naam, zichtbaar) {
            @Override
            public View getView(int position, View view, ViewGroup group) {
                if (view == null) {
                    // Inflates only when there is no recycled view; a recycled row is overwritten
                    // field by field below.
                    view = Vormen.alsGroepregel(LayoutInflater.from(getContext())
                            .inflate(R.layout.speler_zender_regel, group, false));
                }
                Zender item = getItem(position);
                if (item == null) {
                    return view;
                }
                Profiel profiel = SpelerActivity.this.profielVan(item);
                String[] naamEnMerkje = SpelerActivity.this.naamEnMerkje(item);
                String naam = naamEnMerkje[0];
                String merkje = naamEnMerkje[1];
                ((TextView) view.findViewById(R.id.naam))
                        .setText(SpelerActivity.this.isVastgezet(item)
                        ? SpelerActivity.this.getString(R.string.speler_favoriet_regel, naam) : naam);
                TextView kwaliteit = (TextView) view.findViewById(R.id.kwaliteit);
                kwaliteit.setText(merkje);
                kwaliteit.setVisibility(merkje.isEmpty() ? View.GONE : View.VISIBLE);
                TextView nu = (TextView) view.findViewById(R.id.nu);
                Gids.Uitzending uitzending = SpelerActivity.this.nuOp(item);
                nu.setText(uitzending == null ? "" : uitzending.titel);
                nu.setVisibility(uitzending == null ? View.GONE : View.VISIBLE);
                TextView initialen = (TextView) view.findViewById(R.id.initialen);
                initialen.setText(Zender.initialen(item.naam, profiel));
                Logos.toonZender((ImageView) view.findViewById(R.id.logo), initialen, item.logo,
                        Logos.terugval(SpelerActivity.this, Zenders.logosleutel(item.naam, profiel)), logoMaat);
                return view;
            }
        };
    }

    private void toonStartbalk() {
        // balkGevraagd is only cleared once the bar is really shown, so each later call retries
        // until every condition holds.
        if (this.balkGevraagd && spelend != null && !alle.isEmpty() && !paneelStaatOpen()) {
            if (!gidsKlaarVoor(spelend)) {
                Log.i("player", "balk: wacht op de gids van bron " + spelend.bron);
                return;
            }
            Log.i("player", "balk: alles binnen, balk komt");
            this.balkGevraagd = false;
            toonBalk();
            return;
        }
        Log.i("player",
                new StringBuilder("balk: nog niet, gevraagd=").append(this.balkGevraagd).append(" zender=")
                .append(spelend != null).append(" lijst=").append(alle.size()).append(" paneel=")
                .append(paneelStaatOpen()).toString());
    }

    private Profiel profielVan(Zender z) {
        Zenders alle = zenders;
        return alle == null ? Profiel.LEEG : alle.profielVan(z);
    }

    private boolean gidsKlaarVoor(Zender z) {
        if (gidsen.containsKey(z.bron)) return true;            // klaar, al dan niet mét gids-id
        Afspeellijst l = zenders == null ? null : zenders.bronVan(z);
        return l == null || l.gids().isEmpty();                 // geen gids in deze lijst: geen wachten
    }

    private void ververBalk() {
        Zenderbalk balk = this.balk;
        if (balk != null && balk.staatAan() && !bladeren.aan()) {
            toonBalk();
        }
    }

    private void toonBalk() {
        if (this.spelend != null && stroom != null && !paneelStaatOpen()) {
            Instelmenu menu = this.menu;
            if (menu == null || !menu.staatOpen()) {
                Gids gids = gidsen.get(this.spelend.bron);
                boolean live = "live".equals(this.spelend.soort);
                // Een gepauzeerde video houdt de balk in beeld.
                int seconden = !live && !stroom.speelt() ? 0 : Voorkeur.getal(this, "balk_seconden", 4);
                Zenderbalk balk = this.balk;
                Zender spelend = this.spelend;
                balk.toon(spelend, toonnaam(spelend), profielVan(this.spelend),
                        gids == null ? null : gids.nu(gidsIdVan(this.spelend)),
                        gids == null ? null : gids.straks(gidsIdVan(this.spelend)), stroom.beeldformaat(),
                        stroom.doorvoer(), Voorkeur.aan(this, "balk_techniek", true), seconden,
                        !live
                        ? new Zenderbalk.Video(stroom.positie(), stroom.duur(), stroom.speelt(),
                        speeltAflevering != null, "terug".equals(this.spelend.soort)) : null,
                        !live ? videostand : null);
            }
        }
    }

    private void ververSecties() {
        Sectiemenu secties = this.secties;
        if (secties != null && secties.staatOpen()) {
            toonSecties();
        }
    }

    private boolean geelInHetMenu() {
        Zender spelend = this.spelend;
        // The yellow key only applies to a live channel, and only while a list is loaded.
        return spelend != null && "live".equals(spelend.soort) && !geenLijst();
    }

    private void ververGeelInHetMenu() {
        Sectiemenu secties = this.secties;
        if (secties != null && secties.staatOpen()) {
            this.secties.zetGids(geelInHetMenu());
        }
    }

    private int bereikbareZenders() {
        boolean volwassenVerbergen = "verbergen".equals(Volwassen.stand(this));
        // Fast path: with nothing hidden, every row counts.
        if (!volwassenVerbergen && verborgenGroepen.isEmpty()) {
            return inDeLijst().size();
        }
        int aantal = 0;
        for (Zender zender : inDeLijst()) {
            String zendergroep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            // && binds before ||, so adult groups count only when hidden by the setting, while
            // hidden groups always drop out. Example: 100 rows with 5 in a hidden group gives 95.
            if (volwassenVerbergen && Volwassen.groep(zendergroep) || Groepkeuze.staatIn(zendergroep, verborgenGroepen)) {
                continue;
            }
            aantal++;
        }
        return aantal;
    }

    private void toonSecties() {
        if (secties == null) {
            return;
        }
        // Niet over een ander open scherm heen.
        Berichtenlijst berichtencentrum = this.berichtencentrum;
        if (berichtencentrum != null && berichtencentrum.staatOpen()) {
            return;
        }
        Instelmenu menu = this.menu;
        if (menu != null && menu.staatOpen()) {
            return;
        }
        Meldscherm meldscherm = this.meldscherm;
        if (meldscherm != null && meldscherm.staatOpen()) {
            return;
        }
        Bijwerkscherm bijwerkscherm = this.bijwerkscherm;
        if (bijwerkscherm != null && bijwerkscherm.staatOpen()) {
            return;
        }
        Bronscherm bronscherm = this.bronscherm;
        if (bronscherm != null && bronscherm.staatOpen()) {
            return;
        }
        // The bar, panel and browsing are cleared before the menu is filled and shown.
        balkOnderLaag();
        verbergPaneel();
        stopBladeren();
        balk.weg();
        secties.zetMelden(magMelden);
        secties.zetBerichten(berichtenlijst, berichtenOngelezen);
        secties.zetKleurtoetsen(kentKleurtoetsen(), geelInHetMenu());
        int bereikbaar = bereikbareZenders();
        // Without a loaded list every film and series count is 0; the channel, radio and catch-up
        // counts come from fields.
        secties.toon(bereikbaar, radioTelling, zenders == null ? 0 : zenders.films(),
                zenders == null ? 0 : zenders.series(),
                zenders == null ? 0 : zenders.afleveringen(), terugTelling,
                zenders == null ? 0 : zenders.nieuweFilms(),
                zenders == null ? 0 : zenders.nieuweSeries(), ophaalBezig);
        Log.i("player",
                new StringBuilder("sectiemenu: open met ").append(bereikbaar)
                .append(" zenders, ").append(zenders == null ? 0 : zenders.films())
                .append(" films, ").append(zenders != null ? zenders.series() : 0)
                .append(" series").toString());
    }

    private void openFilms() {
        open(true, -1);
    }

    private void openSeries() {
        open(false, -1);
    }
}
