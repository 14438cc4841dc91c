package nl.brimevo.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Filmvenster {

    public interface Kant {
        void naSluiten();
        void naAfspelen(Film film, long beginMs);
        void naAfleveringAfspelen(Serie serie, Serie.Aflevering aflevering, long beginMs);
        void naKijklijst(Film film, boolean opLijst);
        void naPersoon(Film film, Personen.Persoon persoon, int gezicht);
        boolean gezichtenAanwijsbaar();
    }

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final TextView titel;
    private final TextView kenmerken;
    private final LinearLayout kenmerkrij;
    private final ImageView merkje;
    private final TextView omschrijving;
    private final ImageView cover;
    private final TextView plaatshouder;
    private final Voortgang voortgang;
    private final View backdropVlak;
    private final ImageView backdrop;
    private final TextView spelers;
    private final LinearLayout gezichten;
    private final LinearLayout keuzes;
    private final TextView hint;

    private Film film;
    private Serie serie;
    private Serie.Aflevering aflevering;
    private Catalogus.Stand stand;
    private int cursor;

    // Hoeveel seconden nog voor Afspelen vanzelf start.
    // 0 = er telt niets af.
    private int aftellen;
    /**
     * runs on the UI thread via postDelayed, once a second. It stops by itself once the count is
     * zero or the window is closed, and refreshes the button label on each tick so the remaining
     * seconds show.
     */
    private final Runnable tik = new Runnable() {
        public void run() {
            if (aftellen <= 0 || !staatOpen()) { return; }
            aftellen--;
            if (aftellen == 0) doen(); // niks gekozen: lekker doorspelen
            else {
                vulKeuzes();
                wortel.postDelayed(this, 1000);
            }
        }
    };

    // de getoonde gezichten, en per gezicht of het aan te wijzen is
    private final List<Gezichten.Speler> getoond = new ArrayList<>();
    private final List<Boolean> aanwijsbaar = new ArrayList<>();
    private boolean opGezicht;
    private int gezicht;

    private static final int GEZICHTEN_OP_EEN_RIJ = 5;

    private static final long UUR_MS = 60L * 60L * 1000L;

    private Film beginBij;   // de film waarbij de aanwijzer op een gezicht moet beginnen
    private int beginOpGezicht = -1; // op welk gezicht, of -1

    // donker genoeg dat de tekst erop leest
    private static final int SLUIER_MINSTENS = 60;
    // en niet zo donker dat er niets meer van het beeld doorkomt
    private static final int SLUIER_HOOGSTENS = 85;
    private static final int SLUIER_DOEL = 50;

    // alleen de regieregel, voor als de gezichten de spelers al tonen
    private String regieAlleen = "";

    // de vermelding bij een bestand uit de demobibliotheek (zie Demobron); leeg als er geen is
    private String demovermelding = "";

    public Filmvenster(View wortel, Kant luisteraar) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = luisteraar;

        titel = wortel.findViewById(R.id.film_titel);
        kenmerken = wortel.findViewById(R.id.film_kenmerken);
        kenmerkrij = wortel.findViewById(R.id.film_kenmerkrij);
        merkje = wortel.findViewById(R.id.film_stand);
        omschrijving = wortel.findViewById(R.id.film_omschrijving);
        cover = wortel.findViewById(R.id.film_cover);
        plaatshouder = wortel.findViewById(R.id.film_plaatshouder);
        voortgang = wortel.findViewById(R.id.film_voortgang);
        backdropVlak = wortel.findViewById(R.id.film_backdrop_vlak);
        backdrop = wortel.findViewById(R.id.film_backdrop);
        spelers = wortel.findViewById(R.id.film_spelers);
        gezichten = wortel.findViewById(R.id.film_gezichten);
        zetBreedte();
        // de backdrop volgt de vorm van zijn vlak
        backdropVlak.setClipToOutline(true);
        keuzes = wortel.findViewById(R.id.film_keuzes);
        hint = wortel.findViewById(R.id.film_hint);
    }

    public boolean staatOpen() { return wortel.getVisibility() == View.VISIBLE; }

    public void weg() {
        // stop the countdown first, so no tick fires on a closed window. The cleared fields make
        // late info and face callbacks fail their identity checks.
        stopAftellen();
        wortel.setVisibility(View.GONE);
        film = null; serie = null; aflevering = null;
        geenGezicht();
        beginBij = null; beginOpGezicht = -1;
    }

    // laat de aanwijzer, zodra de gezichten van deze film er zijn, op dit gezicht beginnen
    public void beginOpGezicht(Film f, int gezicht) { beginBij = f; beginOpGezicht = gezicht; }

    private void geenGezicht() {
        opGezicht = false;
        gezicht = 0;
        getoond.clear();
        aanwijsbaar.clear();
    }

    // toont een aflevering; als er afgeteld moet worden en er niets te hervatten
    // valt, begint het afspelen na 15 seconden vanzelf
    public void toonVolgende(Serie s, Serie.Aflevering a, Catalogus.Stand stand, String personenbron, boolean metAftellen) {
        toonAflevering(s, a, stand, personenbron);
        // the countdown only starts when there is nothing to resume. With a resume position the
        // viewer has to choose between resuming and starting over.
        if (metAftellen && !hervatbaar()) {
            aftellen = 15;
            vulKeuzes();
            // drop any pending tick first, so a second call never leaves two ticks running and the
            // count never drops twice per second.
            wortel.removeCallbacks(tik);
            wortel.postDelayed(tik, 1000);
        }
    }

    public boolean teltAf() { return aftellen > 0 && staatOpen(); }

    void stopAftellen() {
        wortel.removeCallbacks(tik);
        // only rebuild the buttons when a count was running, to drop the seconds from the Afspelen
        // label.
        if (aftellen > 0) { aftellen = 0; vulKeuzes(); }
    }

    public void toonAflevering(Serie s, Serie.Aflevering a, Catalogus.Stand stand, String personenbron) {
        wortel.removeCallbacks(tik); aftellen = 0;
        film = null;
        serie = s;
        demovermelding = "";
        aflevering = a;
        this.stand = stand;
        cursor = 0;
        geenGezicht();
        // a start face is only honoured for films.
        beginBij = null;
        String seizoen = Serie.aanduiding(a);

        titel.setText(s.naam);
        plaatshouder.setText(s.naam);
        omschrijving.setText("");
        spelers.setVisibility(View.GONE);
        gezichten.removeAllViews();
        gezichten.setVisibility(View.GONE);
        backdrop.setVisibility(View.GONE);
        backdrop.setImageDrawable(null);
        backdrop.setForeground(Vormen.sluier(SLUIER_MINSTENS));

        // de aanduiding van de aflevering; vul() vult aan zodra de info er is
        kenmerken.setText(seizoen);
        kenmerken.setVisibility(View.VISIBLE);
        omschrijving.setVisibility(View.GONE);
        vulPillen("");
        merkje.setVisibility(View.GONE); // een stand hoort bij een film, niet bij een reeks

        // de cover van de serie, zo hoog als een speler-tegel, en de backdrop
        // eruit gehaald zodra hij er is
        int hoogte = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_poster);
        Logos.toon(cover, plaatshouder, s.cover, hoogte, new Logos.Melder() {
            public void gelukt(Bitmap plaat) { heroUitPoster(plaat); }
        });

        // duurMs > 0 keeps the progress fraction from dividing by zero.
        boolean hervatten = hervatbaar() && stand.duurMs > 0;
        voortgang.setVisibility(hervatten ? View.VISIBLE : View.GONE);
        if (hervatten) voortgang.zet((float) stand.positieMs / stand.duurMs);

        zetHint();
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();

        haalAfleveringinfo(a, s, personenbron);
    }

    private void haalAfleveringinfo(Serie.Aflevering waarvoor, Serie s, String personenbron) {
        Serielijst.haal(personenbron, s, new Filminfo.Klaar() {
            public void filminfo(Filminfo i) {
                // de cursor kan intussen op een andere aflevering staan
                if (aflevering != waarvoor || !staatOpen()) return;
                vul(i);
            }
        });
    }

    public void toon(Film f, String naam, Catalogus.Stand stand, String personenbron, String bron) {
        wortel.removeCallbacks(tik); aftellen = 0;
        film = f;
        serie = null;
        aflevering = null;
        this.stand = stand;
        cursor = 0;
        geenGezicht();

        // wat er al bekend is; de rest komt met vul()
        titel.setText(naam);
        plaatshouder.setText(naam);
        omschrijving.setText("");
        spelers.setVisibility(View.GONE);
        gezichten.removeAllViews();
        gezichten.setVisibility(View.GONE);
        backdrop.setVisibility(View.GONE);
        backdrop.setImageDrawable(null);
        backdrop.setForeground(Vormen.sluier(SLUIER_MINSTENS));
        kenmerken.setText(kenmerkenregel(Filminfo.LEEG));
        // with empty info the line may be empty, and is hidden then.
        kenmerken.setVisibility(kenmerken.getText().length() == 0 ? View.GONE : View.VISIBLE);
        omschrijving.setVisibility(View.GONE);

        // een bestand uit de demobibliotheek krijgt zijn vermelding als omschrijving
        demovermelding = Demobron.vermelding(context, bron);
        if (!demovermelding.isEmpty()) {
            omschrijving.setText(demovermelding);
            omschrijving.setVisibility(View.VISIBLE);
        }
        vulPillen("");
        Standmerkje.zet(merkje, f);

        int hoogte = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_poster);
        Logos.toon(cover, plaatshouder, f.cover, hoogte, new Logos.Melder() {
            public void gelukt(Bitmap plaat) { heroUitPoster(plaat); }
        });

        boolean hervatten = hervatbaar() && stand.duurMs > 0;
        voortgang.setVisibility(hervatten ? View.VISIBLE : View.GONE);
        if (hervatten) voortgang.zet((float) stand.positieMs / stand.duurMs);

        zetHint();
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        wortel.requestFocus();

        haalInfo(f, personenbron, bron);
    }

    private void haalInfo(Film f, String personenbron, String bestand) {
        Filminfo.haal(personenbron, bestand, new Filminfo.Klaar() {
            public void filminfo(Filminfo i) {
                // the answer can arrive after another film was shown or the window closed;
                // compared by identity, so only the same Film object is filled in.
                if (film != f || !staatOpen()) return;
                vul(i);
            }
        });
    }

    // de regel onder de titel: bij een film het jaar, de duur en de waardering,
    // bij een aflevering de aanduiding met duur en waardering
    private String kenmerkenregel(Filminfo i) {
        if (aflevering != null) {
            // een aflevering: de aanduiding, en duur en waardering zonder jaar
            StringBuilder r = new StringBuilder(Serie.aanduiding(aflevering));
            Infotekst.voegToe(context, r, Infotekst.kenmerken(context, 0, i.duur, i.waardering));
            return r.toString();
        }
        return Infotekst.kenmerken(context,
                film != null ? film.jaar : 0, i.duur, i.waardering);
    }

    private void vul(Filminfo i) {
        String kw = kenmerkenregel(i);
        kenmerken.setText(kw);
        kenmerken.setVisibility(kw.isEmpty() ? View.GONE : View.VISIBLE);

        vulPillen(i.genre);

        // een demovermelding gaat voor de omschrijving
        String txt = demovermelding.isEmpty() ? i.omschrijving : demovermelding;
        omschrijving.setText(txt);
        omschrijving.setVisibility(txt.isEmpty() ? View.GONE : View.VISIBLE);

        String erin = Infotekst.wieErinZit(context, i);
        spelers.setText(erin);
        spelers.setVisibility(erin.isEmpty() ? View.GONE : View.VISIBLE);
        // kept so toonGezichten can replace the cast line with just the director line.
        regieAlleen = i.regie.isEmpty() ? "" : context.getString(R.string.film_regie, i.regie);

        // a series' cast is searched with the year from the info's release date.
        if (film != null) haalGezichten(film);
        else if (serie != null) haalGezichten(serie, Infotekst.jaarUit(i.uitgebracht));

        // de backdrop alleen als er een is
        if (i.backdrop.isEmpty()) {
            backdrop.setVisibility(View.GONE);
        } else {
            final String adres = i.backdrop;
            int breedte = context.getResources().getDimensionPixelSize(R.dimen.speler_bijwerk_breedte);
            Logos.toon(backdrop, null, adres, breedte, new Logos.Melder() {
                public void gelukt(Bitmap plaat) {
                    // hoe lichter de foto, hoe dekkender de sluier
                    int licht = Logos.gemiddeldLicht(adres, plaat);
                    backdrop.setForeground(Vormen.sluier(sluierDekking(licht)));
                }
            });
        }
    }

    private void haalGezichten(Film f) {
        Gezichten.haal(context, f.naam(), f.jaar, false, f.laag, f.sleutel, new Gezichten.Klaar() {
            public void gezichten(Gezichten g) {
                // same check as for the info: late faces for another film or a closed window are
                // dropped.
                if (film != f || !staatOpen()) return;
                if (g.iets()) toonGezichten(g);
            }
        });
    }

    // de cast van een reeks, gezocht met het jaar uit de info
    private void haalGezichten(Serie s, int jaar) {
        Gezichten.haal(context, s.naam(), jaar, true, s.laag, s.sleutel, new Gezichten.Klaar() {
            public void gezichten(Gezichten g) {
                if (serie != s || !staatOpen()) return;
                if (g.iets()) toonGezichten(g);
            }
        });
    }

    private void toonGezichten(Gezichten g) {
        gezichten.removeAllViews();
        getoond.clear();
        aanwijsbaar.clear();
        LayoutInflater inflater = LayoutInflater.from(context);
        // at most GEZICHTEN_OP_EEN_RIJ faces; getoond and aanwijsbaar stay the same length as the
        // views added.
        int aantal = Math.min(g.spelers.size(), GEZICHTEN_OP_EEN_RIJ);
        // alleen bij een film, en als de kant dat toelaat, zijn gezichten aan te wijzen
        boolean magAanwijzen = film != null && kant.gezichtenAanwijsbaar();
        int rand = context.getResources().getDimensionPixelSize(R.dimen.speler_tegel_rand);
        for (int i = 0; i < aantal; i++) {
            final Gezichten.Speler sp = g.spelers.get(i);
            View vak = inflater.inflate(R.layout.speler_gezicht, gezichten, false);
            boolean aan = magAanwijzen && sp.aanwijsbaar();
            getoond.add(sp);
            aanwijsbaar.add(aan);

            // ruimte rondom voor de rand van de aanwijzer
            vak.setPadding(rand, rand, rand, rand);
            ViewGroup.LayoutParams lp = vak.getLayoutParams();
            if (lp != null) {
                // the column width plus the border on both sides, matching the padding set above.
                lp.width = context.getResources().getDimensionPixelSize(R.dimen.speler_gezicht_kolom) + 2 * rand;
                vak.setLayoutParams(lp);
            }

            if (aan) {
                final int plek = i;
                vak.setBackgroundResource(R.drawable.speler_regel);
                // de cursor ook om een gezicht heen
                vak.setForeground(Vormen.cursor(context));
                vak.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        opGezicht = true;
                        gezicht = plek;
                        kiesGezicht();
                    }
                });
            }
            vak.findViewById(R.id.gezicht_vlak).setClipToOutline(true);
            ((TextView) vak.findViewById(R.id.gezicht_naam)).setText(sp.naam);
            TextView letters = vak.findViewById(R.id.gezicht_letters);
            letters.setText(Infotekst.initialen(sp.naam));
            Logos.toon((ImageView) vak.findViewById(R.id.gezicht_foto), letters, sp.foto,
                    context.getResources().getDimensionPixelSize(R.dimen.speler_gezicht_maat));
            gezichten.addView(vak);
        }
        gezichten.setVisibility(View.VISIBLE);

        // a start face only applies to the film it was set for, clamped to the last face shown.
        // When no face is shown, plek is -1 and is skipped. It is used once, then cleared.
        if (beginBij != null && beginBij == film && beginOpGezicht >= 0) {
            int plek = Math.min(beginOpGezicht, aantal - 1);
            if (plek >= 0 && aanwijsbaar.get(plek)) {
                opGezicht = true;
                gezicht = plek;
            }
            beginBij = null;
            beginOpGezicht = -1;
        } else if (opGezicht) {
            int nieuw = dichtsteGezicht(gezicht);
            if (nieuw < 0) opGezicht = false;
            else gezicht = nieuw;
        }
        tekenGezichten();
        vulKeuzes();
        zetHint();
        // once the faces show the cast, the text line keeps only the director line.
        spelers.setText(regieAlleen);
        spelers.setVisibility(regieAlleen.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /* Hoe dekkend de sluier over de backdrop moet zijn: hoe lichter het beeld,
       hoe dekkender, tussen SLUIER_MINSTENS en SLUIER_HOOGSTENS. */
    static int sluierDekking(int licht) {
        // a light of zero or less would divide by zero below, so it gets the minimum veil straight
        // away.
        if (licht <= 0) return SLUIER_MINSTENS;
        // example: light 200 gives 100 - 5000/200 = 75; light 100 gives 50 and is raised to 60;
        // light 500 gives 90 and is capped at 85. Darker pictures never go below SLUIER_MINSTENS.
        return Math.max(SLUIER_MINSTENS, Math.min(SLUIER_HOOGSTENS, 100 - 5000 / licht));
    }

    /* Zolang er geen backdrop is, een vage achtergrond uit de poster maken:
       verkleind tot 16 pixels breed en weer opgeschaald wordt hij vanzelf wazig. */
    private void heroUitPoster(Bitmap plaat) {
        // once the backdrop view is visible the blurred poster is not used, so a late poster never
        // covers a backdrop already shown.
        if (plaat == null || plaat.isRecycled() || backdrop.getVisibility() == View.VISIBLE) return;
        try {
            int breedte = 16;
            // height keeps the poster's aspect at 16 pixels wide, e.g. 300x450 gives 450*16/300 =
            // 24. Both max(1, ...) guards keep the division and the scaled size above zero for
            // degenerate bitmaps.
            int hoogte = Math.max(1, plaat.getHeight() * breedte / Math.max(1, plaat.getWidth()));
            backdrop.setImageBitmap(Bitmap.createScaledBitmap(plaat, breedte, hoogte, true));
            backdrop.setForeground(Vormen.sluier(SLUIER_MINSTENS));
            backdrop.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.w("player", "filmvenster: poster niet te vervagen", e);
        }
    }

    private void vulPillen(String genre) {
        java.util.List<Kenmerken.Merkje> merkjes = new java.util.ArrayList<>();
        String g = Infotekst.genrevorm(genre);
        if (!g.isEmpty()) {
            // genrevorm separates genres with ", "; only the first three become badges.
            String[] delen = g.split(", ");
            // hoogstens drie genres
            for (int i = 0; i < delen.length && i < 3; i++)
                merkjes.add(new Kenmerken.Merkje(delen[i], false));
        }
        // the film's own badges come after the genres.
        if (film != null) merkjes.addAll(film.merkjes()); // de merkjes van de film zelf
        Kenmerken.vul(kenmerkrij, merkjes, 6);
    }

    private void tekenGezichten() {
        for (int i = 0; i < gezichten.getChildCount(); i++)
            gezichten.getChildAt(i).setActivated(opGezicht && i == gezicht);
    }

    private int eersteGezicht() { return volgendGezicht(-1, +1); }

    // stap is +1 of -1; zoekt het eerstvolgende aanwijsbare, of -1
    private int volgendGezicht(int vanaf, int stap) {
        // vanaf is exclusive: -1 with +1 starts at index 0, size with -1 starts at the last index.
        for (int i = vanaf + stap; i >= 0 && i < aanwijsbaar.size(); i += stap) {
            if (aanwijsbaar.get(i)) return i;
        }
        return -1;
    }

    // het gezicht zelf als het nog aan te wijzen is, anders het dichtstbijzijnde
    // ervoor, anders erna; -1 als er geen is
    private int dichtsteGezicht(int sinds) {
        if (sinds >= 0 && sinds < aanwijsbaar.size() && aanwijsbaar.get(sinds)) return sinds;
        // a stale index past the end is clamped to the size, so the backward search starts at the
        // last face. E.g. sinds 4 with 3 faces searches from index 2 down.
        int ervoor = volgendGezicht(Math.min(sinds, aanwijsbaar.size()), -1);
        if (ervoor >= 0) return ervoor;
        // only when nothing lies before it does the search go forward, starting just after sinds
        // (or at 0 when sinds is -1).
        return volgendGezicht(Math.max(sinds, -1), +1);
    }

    private void zetHint() {
        if (opGezicht) {
            // first and last pointable face differ only when there are at least two; with one (or
            // none) both searches return the same index.
            boolean meer = volgendGezicht(-1, +1) != volgendGezicht(aanwijsbaar.size(), -1);
            Toetsen.zet(hint, meer ? R.string.film_venster_hint_gezicht : R.string.film_venster_hint_gezicht_een);
        } else {
            int e = eersteGezicht();
            Toetsen.zet(hint,
                    e >= 0 ? R.string.film_venster_hint_twee_cast
                            : (aantalKeuzes() > 1 ? R.string.film_venster_hint_twee : R.string.film_venster_hint));
        }
    }

    private void kiesGezicht() {
        if (film == null) return;
        // guards against an index that no longer matches the faces shown.
        if (gezicht < 0 || gezicht >= getoond.size() || !aanwijsbaar.get(gezicht)) return;
        Gezichten.Speler sp = getoond.get(gezicht);
        int plek = gezicht;
        Film f = film;
        // fields are copied before weg() because weg() clears film, serie and aflevering; the
        // callback gets the copies.
        weg();
        kant.naPersoon(f, new Personen.Persoon(sp.id, sp.naam, sp.foto, true), plek);
    }

    // de knoppen: hervatten en opnieuw als er iets te hervatten is, anders
    // afspelen; bij een film daarna de kijklijst
    private void vulKeuzes() {
        keuzes.removeAllViews();
        if (hervatbaar()) {
            String hervat = context.getString(R.string.film_hervatten,
                    Zenderbalk.duurvorm(stand.positieMs, stand.duurMs >= UUR_MS));
            keuzes.addView(keuze(0, hervat, R.drawable.actie_afspelen));
            keuzes.addView(keuze(1, context.getString(R.string.film_opnieuw), R.drawable.actie_opnieuw));
        } else {
            String label = aftellen > 0
                    ? context.getString(R.string.film_afspelen_over, aftellen)
                    : context.getString(R.string.film_afspelen);
            keuzes.addView(keuze(0, label, R.drawable.actie_afspelen));
        }
        // aantalKeuzes() counts no watchlist button for an episode either; the two must agree for
        // cursor movement.
        if (aflevering != null) return; // de kijklijst hoort bij een film, niet bij een aflevering
        boolean op = film != null && film.opDeLijst;
        keuzes.addView(keuze(laatsteKeuze(),
                context.getString(op ? R.string.film_van_de_lijst : R.string.film_op_de_lijst),
                op ? R.drawable.actie_lijst_eraf : R.drawable.actie_lijst_erop));
    }

    private View keuze(final int welke, String tekst, int pictogram) {
        View knop = LayoutInflater.from(context).inflate(R.layout.instel_regel, keuzes, false);
        TextView naam = knop.findViewById(R.id.instel_naam);
        naam.setText(tekst);
        // de regel uit de instellingen, hier als los knopje: de naam zo breed als zijn tekst
        LinearLayout.LayoutParams nl = (LinearLayout.LayoutParams) naam.getLayoutParams();
        nl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        nl.weight = 0;
        naam.setLayoutParams(nl);
        // ook de knopjes delen de ruimte niet samen
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // every button before index laatsteKeuze() gets an end margin.
        if (welke < laatsteKeuze()) {
            pl.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.speler_regel_marge));
        }
        knop.setLayoutParams(pl);
        ImageView plaatje = knop.findViewById(R.id.instel_pictogram);
        plaatje.setImageResource(pictogram);
        plaatje.setVisibility(View.VISIBLE);
        // a button is highlighted only while the pointer is not on a face.
        knop.setActivated(!opGezicht && cursor == welke);
        knop.setForeground(Vormen.knop(context));
        knop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { opGezicht = false; cursor = welke; doen(); }
        });
        return knop;
    }

    private int laatsteKeuze() { return hervatbaar() ? 2 : 1; }
    private int aantalKeuzes() { return (hervatbaar() ? 2 : 1) + (aflevering != null ? 0 : 1); }

    private boolean hervatbaar() {
        return stand != null && stand.positieMs > 0;
    }

    private void zetBreedte() {
        ViewGroup.LayoutParams lp = wortel.getLayoutParams();
        // without layout params (view not yet in a parent) the width is left as it is.
        if (lp == null) return;
        int breedte = context.getResources().getDimensionPixelSize(R.dimen.film_venster_breedte);
        int scherm = context.getResources().getDisplayMetrics().widthPixels
                - context.getResources().getDimensionPixelSize(R.dimen.veilige_rand_x) * 2;
        // the window is never wider than the screen minus the safe margin on both sides. E.g. with
        // 1920 pixels and a 48 pixel margin, at most 1824.
        lp.width = Math.min(breedte, scherm);
        wortel.setLayoutParams(lp);
    }

    // true als de toets door dit venster is afgehandeld
    public boolean toets(int toets) {
        if (!staatOpen()) return false;
        if (toets == KeyEvent.KEYCODE_BACK) return terug();

        // any key other than back cancels a pending start face, so faces loading later do not move
        // the pointer.
        beginBij = null;
        beginOpGezicht = -1;

        // enter kiest altijd wat er nú staat, ook als het al aftelt
        if (toets == KeyEvent.KEYCODE_DPAD_CENTER || toets == KeyEvent.KEYCODE_ENTER) {
            // doen() closes the window via weg(), which also stops the countdown.
            doen();
            return true;
        }

        // elke andere toets stopt het aftellen
        stopAftellen();

        if (opGezicht) {
            if (toets == KeyEvent.KEYCODE_DPAD_RIGHT || toets == KeyEvent.KEYCODE_DPAD_LEFT) {
                int richting = toets == KeyEvent.KEYCODE_DPAD_RIGHT ? +1 : -1;
                int volgende = volgendGezicht(gezicht, richting);
                if (volgende >= 0) {
                    gezicht = volgende;
                    tekenGezichten();
                }
            } else if (toets == KeyEvent.KEYCODE_DPAD_DOWN) {
                opGezicht = false;
                cursor = 0;
                tekenGezichten();
                vulKeuzes();
                zetHint();
            }
            // links en rechts aan de uiteinden: liever niets dan een stilzwijgende verandering.
            return true;
        }

        if (toets == KeyEvent.KEYCODE_DPAD_UP) {
            // omhoog naar het eerste gezicht dat aan te wijzen is, als dat er is
            int e = eersteGezicht();
            if (e >= 0) {
                opGezicht = true;
                gezicht = e;
                tekenGezichten();
                vulKeuzes();
                zetHint();
            }
            return true;
        }

        // cursor stays within 0 .. aantalKeuzes() - 1.
        if (toets == KeyEvent.KEYCODE_DPAD_RIGHT && cursor < aantalKeuzes() - 1) {
            cursor++;
            vulKeuzes();
            return true;
        }
        if (toets == KeyEvent.KEYCODE_DPAD_LEFT && cursor > 0) {
            cursor--;
            vulKeuzes();
            return true;
        }
        // every other key is consumed while the window is open, so nothing behind it reacts.
        return true;
    }

    private void doen() {
        if (opGezicht) { kiesGezicht(); return; }

        if (aflevering != null && serie != null) {
            // cursor 0 with a resume position resumes from positieMs; the "opnieuw" button (cursor
            // 1) starts at 0.
            long begin = hervatbaar() && cursor == 0 ? stand.positieMs : 0;
            Serie s = serie;
            Serie.Aflevering a = aflevering;
            // same as below: take the series and episode before weg() clears them.
            weg();
            kant.naAfleveringAfspelen(s, a, begin);
            return;
        }

        if (film == null) return;

        // laatsteKeuze() is the index of the watchlist button: 2 after resume and restart, 1 after
        // play. Episodes returned earlier, so this is only reached for a film.
        if (cursor == laatsteKeuze()) {
            film.opDeLijst = !film.opDeLijst;
            kant.naKijklijst(film, film.opDeLijst);
            Standmerkje.zet(merkje, film);
            // the window stays open after toggling the watchlist; only the badge and the button
            // text change.
            vulKeuzes();
            return;
        }
        long begin = hervatbaar() && cursor == 0 ? stand.positieMs : 0;
        Film f = film;
        weg();
        kant.naAfspelen(f, begin);
    }

    public boolean terug() {
        if (!staatOpen()) return false;
        weg();
        kant.naSluiten();
        return true;
    }
}
