package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Paneel met links de seizoenen van een serie en rechts de afleveringen van het gekozen seizoen,
// met daarnaast de info over de serie (kenmerken, omschrijving, spelers en een sfeerbeeld).
// Elke aflevering krijgt rechts een merkje als ze begonnen of helemaal gezien is.
public class Afleveringpaneel {

    /* Wie het paneel gebruikt; daar gaan keuzes en sluiten naartoe */
    public interface Kant {
        Serie.Aflevering waarWasIk(Serie welke); // de laatste aflevering van welke, of null
        Map<String, Integer> standen(Serie welke); // de kijkstanden per aflevering
        void naAflevering(Serie welke, Serie.Aflevering aflevering); // de gekozen aflevering
        void naSluiten(); // het paneel wil dicht
    }

    private static final int GEZICHTEN_OP_EEN_RIJ = 3;

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final ListView seizoenenLijst;
    private final ListView afleveringenLijst;
    private final TextView serieNaam;
    private final TextView hint;
    private final View wacht;
    private final View streepjes;
    private final View mislukt;
    private final View infoVlak;
    private final View sfeerVlak;
    private final ImageView sfeer;
    private final TextView kenmerken;
    private final LinearLayout kenmerkrij;
    private final TextView omschrijving;
    private final LinearLayout gezichten;
    private final TextView spelers; // de spelers-regel; met de gezichten erbij alleen de regie

    private Serie serie;
    private Serie.Aflevering beginBij; // de aflevering waarop het paneel opent
    private int seizoen; // index van het seizoen waarvan de afleveringen rechts staan
    private String regieAlleen = ""; // het regie-regeltje los van de spelers, voor bij de gezichten

    private final List<Integer> seizoenen = new ArrayList<>();
    private final List<Serie.Aflevering> zichtbaar = new ArrayList<>(); // van het gekozen seizoen
    private Map<String, Integer> standen = new HashMap<>();

    public Afleveringpaneel (View wortel, Kant kant) {
        this.wortel = wortel;
        context = wortel.getContext();
        this.kant = kant;
        seizoenenLijst = wortel.findViewById(R.id.aflevering_seizoenen);
        afleveringenLijst = wortel.findViewById(R.id.aflevering_lijst);
        serieNaam = wortel.findViewById(R.id.aflevering_serie);
        hint = wortel.findViewById(R.id.aflevering_hint);
        wacht = wortel.findViewById(R.id.aflevering_wacht);
        streepjes = wortel.findViewById(R.id.aflevering_streepjes);
        mislukt = wortel.findViewById(R.id.aflevering_mislukt);
        infoVlak = wortel.findViewById(R.id.aflevering_info);
        sfeerVlak = wortel.findViewById(R.id.aflevering_sfeer_vlak);
        sfeer = wortel.findViewById(R.id.aflevering_sfeer);
        kenmerken = wortel.findViewById(R.id.aflevering_kenmerken);
        kenmerkrij = wortel.findViewById(R.id.aflevering_kenmerkrij);
        omschrijving = wortel.findViewById(R.id.aflevering_omschrijving);
        gezichten = wortel.findViewById(R.id.aflevering_gezichten);
        spelers = wortel.findViewById(R.id.aflevering_spelers);
        Toetsen.zet(hint, R.string.aflevering_hint);
        // Het sfeerbeeld volgt de omtrek van zijn vlak
        sfeerVlak.setClipToOutline(true);
        seizoenenLijst.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
        seizoenenLijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected (AdapterView<?> ouder, View aanzicht, int stand, long id) {
                kiesSeizoen(stand);
            }
            public void onNothingSelected (AdapterView<?> ouder) { /* niets te doen */ }
        });
        seizoenenLijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> ouder, View aanzicht, int stand, long id) {
                kiesSeizoen(stand);
                // A click on a season moves focus to its episodes. Mere selection leaves focus on
                // the season list.
                afleveringenLijst.requestFocus();
            }
        });
        afleveringenLijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView<?> ouder, View aanzicht, int stand, long id) {
                // Guards against a click position outside the current season's list.
                if (serie != null && stand >= 0 && stand < zichtbaar.size())
                    kant.naAflevering(serie, zichtbaar.get(stand));
            }
        });
    }

    public boolean staatOpen () {
        return wortel.getVisibility() == View.VISIBLE;
    }

    // Openen op de aflevering waar ik was, of op de eerste als die niet bekend is
    public void toon (Serie srl, String host) { toon(srl, host, null); }

    // Openen op een opgegeven aflevering; die gaat voor de laatst bekende
    public void toon (Serie srl, String host, Serie.Aflevering vanaf) {
        serie = srl;
        beginBij = vanaf;
        // Zijn de reeksen van de serie nog niet opgehaald, dan eerst wachten op de afleveringen
        boolean eerstHalen = !srl.reeksen.isEmpty() && !srl.opgehaald;
        // While waiting, only the name shows. The count is added once the episodes are known.
        vulLijsten(!eerstHalen);
        leegInfo();
        wortel.setVisibility(View.VISIBLE);
        wacht.setVisibility(eerstHalen ? View.VISIBLE : View.GONE);
        if (eerstHalen) {
            streepjes.setVisibility(View.VISIBLE);
            mislukt.setVisibility(View.GONE);
            // Focus on the wait view makes toets swallow the direction and confirm keys until the
            // episodes arrive.
            wacht.requestFocus();
            haalAfleveringen(srl, host);
        } else {
            afleveringenLijst.requestFocus();
            zetBegin();
            haalInfo(srl, host);
        }
    }

    /* Zet het seizoen op dat van de beginaflevering en selecteer die aflevering in de lijst;
       zonder beginaflevering komt de eerste aflevering voorop. */
    private void zetBegin () {
        Serie.Aflevering vanaf = beginBij != null ? beginBij : kant.waarWasIk(serie);
        // This is an index into seizoenen, or -1 when there is no start episode or its season is
        // not listed. In that case the current season stays and its first episode is selected.
        int beginSeizoen = vanaf == null ? -1 : seizoenen.indexOf(vanaf.seizoen);
        if (beginSeizoen < 0) {
            afleveringenLijst.setSelection(0);
            return;
        }
        // The episode list is only rebuilt for a different season.
        if (beginSeizoen != seizoen) {
            seizoen = beginSeizoen;
            seizoenenLijst.setItemChecked(beginSeizoen, true);
            seizoenenLijst.setSelection(beginSeizoen);
            vulAfleveringen();
        }
        // An episode missing from the season falls back to the first one.
        int stand = Math.max(0, zichtbaar.indexOf(vanaf));
        afleveringenLijst.setSelection(stand);
    }

    // De seizoenlijst en de afleveringen van het eerste seizoen; met telling komt het aantal
    // afleveringen (en seizoenen) achter de serienaam
    private void vulLijsten (boolean telling) {
        // Reset so zetBegin compares against the first season, which vulLijsten puts on screen.
        seizoen = 0;
        standen = kant.standen(serie);
        seizoenen.clear();
        // Seasons appear in the key order of serie.seizoenen.
        seizoenen.addAll(serie.seizoenen.keySet());
        if (telling) {
            int afl = serie.afleveringen();
            String aantal = context.getResources().getQuantityString(R.plurals.aflevering_aantal,
                    afl, Sectiemenu.opgemaakt(context, afl));
            serieNaam.setText(context.getString(R.string.tegel_groep_telling, serie.naam,
                    serie.meerSeizoenen() ?
                            context.getString(R.string.aflevering_telling_meer,
                                    seizoenen.size(), aantal) :
                            aantal));
        } else
            serieNaam.setText(serie.naam);
        seizoenenLijst.setAdapter(new Seizoenen());
        seizoenenLijst.setItemChecked(0, true);
        vulAfleveringen();
    }

    /* De afleveringen van de reeksen alsnog ophalen; lukt het niet, dan blijft wat er al stond. */
    private void haalAfleveringen (Serie srl, String host) {
        Serieinfo.haal(host, srl.reeksen, srl.groep, new Serieinfo.Klaar() {
            public void serieinfo (Serieinfo.Uitkomst uitkomst) {
                // Compared by identity, so a result for an earlier serie is dropped even if the
                // panel is open again.
                if (serie != srl || !staatOpen()) return; // een andere serie of al dicht
                if (uitkomst.gelukt) {
                    Serieinfo.voegSamen(srl, uitkomst);
                    // opgehaald follows volledig, so a partial result is fetched again on the next
                    // open.
                    srl.opgehaald = uitkomst.volledig;
                }
                // Redrawn on failure too, from whatever the serie already held.
                vulLijsten(true);
                // Komt er niets, dan blijft de wacht staan, bij mislukken met de mislukt-melding
                if (srl.afleveringen() == 0) {
                    streepjes.setVisibility(View.GONE);
                    mislukt.setVisibility(uitkomst.gelukt ? View.GONE : View.VISIBLE);
                } else {
                    wacht.setVisibility(View.GONE);
                    afleveringenLijst.requestFocus();
                    zetBegin();
                }
                haalInfo(srl, host);
            }
        });
    }

    /**
     * Clears everything the previous serie left, including the regie line.
     */
    private void leegInfo () {
        regieAlleen = "";
        infoVlak.setVisibility(View.GONE);
        sfeerVlak.setVisibility(View.GONE);
        sfeer.setImageDrawable(null);
        sfeer.setForeground(null);
        kenmerken.setVisibility(View.GONE);
        kenmerkrij.setVisibility(View.GONE);
        omschrijving.setVisibility(View.GONE);
        spelers.setVisibility(View.GONE);
        gezichten.removeAllViews();
        gezichten.setVisibility(View.GONE);
    }

    private void haalInfo (Serie srl, String host) {
        Serielijst.haal(host, srl, new Filminfo.Klaar() {
            public void filminfo (Filminfo info) {
                if (serie != srl || !staatOpen()) return; // een andere serie of al dicht
                vulInfo(srl, info);
            }
        });
    }

    private void vulInfo (Serie srl, Filminfo info) {
        // The panel then keeps the empty state from leegInfo.
        if (!info.iets()) return; // dan blijft het infovlak leeg

        infoVlak.setVisibility(View.VISIBLE);

        // De kenmerken: jaartal en waardering, daaronder de genres als merkjes
        String regel = Infotekst.kenmerken(context, Infotekst.jaarUit(info.uitgebracht), "",
                info.waardering);
        kenmerken.setText(regel);
        kenmerken.setVisibility(regel.isEmpty() ? View.GONE : View.VISIBLE);
        String genre = Infotekst.genrevorm(info.genre);
        List<Kenmerken.Merkje> merkjes = new ArrayList<>();
        // Split on commas with blanks dropped. "Drama, ,Misdaad" gives two badges, "Drama" and
        // "Misdaad".
        for (String woord : genre.split(",")) if (!woord.trim().isEmpty())
            merkjes.add(new Kenmerken.Merkje(woord.trim(), false));
        Kenmerken.vul(kenmerkrij, merkjes, 3);
        omschrijving.setText(info.omschrijving);
        omschrijving.setVisibility(info.omschrijving.isEmpty() ? View.GONE : View.VISIBLE);
        String wie = Infotekst.wieErinZit(context, info);
        spelers.setText(wie);
        spelers.setVisibility(wie.isEmpty() ?
                View.GONE : View.VISIBLE);
        // Kept for toonGezichten, which replaces the spelers line with only this once faces show.
        regieAlleen = info.regie.isEmpty() ? "" :
                context.getString(R.string.film_regie, info.regie);

        // Faces are only fetched when the info held something.
        haalGezichten(srl, Infotekst.jaarUit(info.uitgebracht));

        // Het sfeerbeeld met een sluier naar gelang het licht, zodat de tekst leesbaar blijft
        if (!info.backdrop.isEmpty()) {
            String adres = info.backdrop;
            sfeerVlak.setVisibility(View.VISIBLE);
            Logos.toon(sfeer, null, adres,
                    context.getResources().getDimensionPixelSize(R.dimen.serie_info_breedte),
                    new Logos.Melder() { public void gelukt (Bitmap plaatje) {
                        // The veil strength is worked out from the loaded bitmap, so it only
                        // appears after a successful load.
                        sfeer.setForeground(Vormen.sluier(Filmvenster.sluierDekking(
                                Logos.gemiddeldLicht(adres, plaatje))));
                    } });
        }
    }

    /* De gezichten van de spelers in deze serie ophalen */
    private void haalGezichten(Serie srl, int jaar) {
        Gezichten.haal(context, srl.naam(), jaar, true, srl.laag, srl.sleutel,
                new Gezichten.Klaar() {
            public void gezichten (Gezichten lijst) {
                // An empty face list is ignored, so the full spelers line stays.
                if (serie != srl || !staatOpen() || !lijst.iets()) return; // een andere serie
                toonGezichten(lijst);
            }
        });
    }

    private void toonGezichten(Gezichten lijst) {
        gezichten.removeAllViews();
        // A sum of 3 with weight 1 each gives every face a third. Two faces fill two thirds and
        // leave a third empty.
        gezichten.setWeightSum(GEZICHTEN_OP_EEN_RIJ);
        LayoutInflater uit = LayoutInflater.from(context);
        // At most GEZICHTEN_OP_EEN_RIJ faces, taken from the start of the list.
        int aantal = Math.min(lijst.spelers.size(), GEZICHTEN_OP_EEN_RIJ);
        for (int nummer = 0; nummer < aantal; nummer++) {
            Gezichten.Speler speler = lijst.spelers.get(nummer);
            View gezicht = uit.inflate(R.layout.speler_gezicht, gezichten, false);
            // Elk gezicht vult een derde van de rij, met een kleine ruimte ertussen
            gezicht.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A quarter on each side, so two neighbours sit half the spacing apart. A spacing of
            // 16 px gives 4 px per side and 8 px between faces.
            int maas = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_ruimte) / 4;
            gezicht.setPaddingRelative(maas, 0, maas, 0);
            gezicht.findViewById(R.id.gezicht_vlak).setClipToOutline(true);
            ((TextView) gezicht.findViewById(R.id.gezicht_naam)).setText(speler.naam);
            TextView letters = gezicht.findViewById(R.id.gezicht_letters);
            letters.setText(Infotekst.initialen(speler.naam));
            Logos.toon((ImageView) gezicht.findViewById(R.id.gezicht_foto), letters, speler.foto,
                    context.getResources().getDimensionPixelSize(R.dimen.speler_gezicht_maat));
            gezichten.addView(gezicht);
        }
        gezichten.setVisibility(View.VISIBLE);
        // With faces shown, this line carries only the regie, hidden when there is none.
        spelers.setText(regieAlleen);
        spelers.setVisibility(regieAlleen.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void weg () {
        wortel.setVisibility(View.GONE);
    }

    // Weer openen met de opgebouwde afleveringen en de verse kijkstanden
    public void weerTonen () { weerTonen(null); }

    // Zo, maar dan op de opgegeven aflevering
    public void weerTonen (Serie.Aflevering beginBij) {
        // Does nothing until toon has set a serie.
        if (serie == null) return;
        if (beginBij != null) {
            // Only a given episode replaces beginBij. Otherwise the earlier start and the current
            // selection stay.
            this.beginBij = beginBij;
            zetBegin();
        }
        wortel.setVisibility(View.VISIBLE);
        afleveringenLijst.requestFocus();
        // Fresh standen plus notifyDataSetChanged update the badges without rebuilding the lists
        // or losing the selection.
        standen = kant.standen(serie);
        if (afleveringenLijst.getAdapter() instanceof BaseAdapter)
            ((BaseAdapter) afleveringenLijst.getAdapter()).notifyDataSetChanged();
    }

    // Een toets voor het paneel; true als hij verwerkt is. Tijdens het wachten gaan de
    // richtingstoetsen en bevestigen verloren, zodat de focus op de wacht blijft.
    public boolean toets (int code) {
        if (!staatOpen()) return false;
        // BACK is not in this set, so terug still works while waiting.
        if (wacht.hasFocus() && (code == KeyEvent.KEYCODE_DPAD_UP
                || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER))
            return true;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT && afleveringenLijst.hasFocus()) {
            Cursor.naar(seizoenenLijst);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT && seizoenenLijst.hasFocus()) {
            Cursor.naar(afleveringenLijst);
            return true;
        }
        return false;
    }

    // De terugtoets: uit de afleveringen naar de seizoenenlijst als er meer seizoenen zijn,
    // anders het paneel sluiten
    public boolean terug () {
        if (!staatOpen()) return false;
        // With a single season, back closes at once. From the season list it always closes.
        if (afleveringenLijst.hasFocus() && seizoenen.size() > 1) {
            Cursor.naar(seizoenenLijst);
            return true;
        }
        kant.naSluiten();
        return true;
    }

    // Een ander seizoen kiezen: de afleveringenlijst wordt opnieuw gevuld, vanaf de eerste
    private void kiesSeizoen (int stand) {
        // Re-picking the current season is ignored, so onItemSelected and onItemClick firing for
        // the same row do not reset the episode selection.
        if (stand < 0 || stand >= seizoenen.size() || stand == seizoen) return;
        seizoen = stand;
        seizoenenLijst.setItemChecked(stand, true);
        vulAfleveringen();
        afleveringenLijst.setSelection(0);
    }

    // De afleveringen van het gekozen seizoen
    private void vulAfleveringen () {
        zichtbaar.clear();
        if (serie != null && seizoen >= 0 && seizoen < seizoenen.size()) {
            List<Serie.Aflevering> lijst = serie.seizoenen.get(seizoenen.get(seizoen));
            if (lijst != null)
                zichtbaar.addAll(lijst);
        }
        // A new adapter each time, which drops the old scroll position.
        afleveringenLijst.setAdapter(new Afleveringen());
    }

    /* De seizoenen links */
    private class Seizoenen extends BaseAdapter {
        public int getCount () { return seizoenen.size(); }
        public Integer getItem (int stand) { return seizoenen.get(stand); }
        /**
         * The ids are simply positions.
         */
        public long getItemId (int stand) { return stand; }

        public View getView (int stand, View geopend, ViewGroup ouder) {
            TextView regel = (TextView) (geopend == null ?
                    Vormen.alsGroepregel(LayoutInflater.from(context)
                            .inflate(R.layout.speler_zender, ouder, false)) : geopend);
            // A number of 0 or less gets the no-season label.
            int seizoenNummer = seizoenen.get(stand);
            regel.setText(seizoenNummer > 0 ?
                    context.getString(R.string.aflevering_seizoen, seizoenNummer) :
                    context.getString(R.string.aflevering_seizoen_geen));
            return regel;
        }
    }

    /* De afleveringen rechts; elke regel draagt rechts het merkje van zijn kijkstand */
    private class Afleveringen extends BaseAdapter {
        public int getCount () { return zichtbaar.size(); }
        public Serie.Aflevering getItem (int stand) { return zichtbaar.get(stand); }
        /**
         * The ids are simply positions.
         */
        public long getItemId (int stand) { return stand; }

        public View getView (int stand, View geopend, ViewGroup ouder) {
            TextView regel = (TextView) (geopend == null ?
                    Vormen.alsGroepregel(LayoutInflater.from(context)
                            .inflate(R.layout.speler_zender, ouder, false)) : geopend);
            Serie.Aflevering aflevering = zichtbaar.get(stand);
            regel.setText(context.getString(R.string.aflevering_naam, aflevering.nummer));
            // Keyed by Serie.aanduiding. An episode without an entry gets no badge.
            Integer kijkstand = standen.get(Serie.aanduiding(aflevering));
            Drawable merkje = null;
            if (kijkstand != null) {
                // Stand 2 is helemaal gezien, anders begonnen
                Drawable vlag = AppCompatResources.getDrawable(context,
                        kijkstand == Catalogus.GEZIEN ? R.drawable.actie_gezien :
                                R.drawable.actie_begonnen);
                // mutate gives this row a drawable that does not share its constant state with
                // other uses of the resource.
                merkje = vlag == null ? null : vlag.mutate();
                int maat = context.getResources().getDimensionPixelSize(
                        R.dimen.speler_regel_tekst);
                if (merkje != null) {
                    // A square the size of the row text.
                    merkje.setBounds(0, 0, maat, maat);
                }
            }
            // Always set, so a recycled row loses an earlier badge.
            regel.setCompoundDrawablesRelative(null, null, merkje, null);
            // Without a badge, the row text is read as is. With one, the badge label is appended.
            regel.setContentDescription(kijkstand == null ? null :
                    regel.getText() + ", " + context.getString(kijkstand == Catalogus.GEZIEN ?
                            R.string.tegel_gezien_merkje : R.string.tegel_begonnen_merkje));
            return regel;
        }
    }
}
