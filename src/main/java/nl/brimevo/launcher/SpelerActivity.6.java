package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Het afspeelscherm met de zenders, de menu's en de vensters die erboven kunnen openstaan.
 */
public class SpelerActivity extends Activity {
    /**
     * Read from the background switching thread as well as the main thread.
     */
    private volatile Zenders zenders;
    private Zenderbalk balk;
    private Streaminfo streaminfo;
    private Randsleep randsleep;
    private Laadscherm laadscherm;
    private Koppelscherm koppelscherm;
    private boolean koppelschermWeggedrukt;
    private Actierij actierij;
    private Afleveringpaneel afleveringen;
    private Berichtenlijst berichtencentrum;
    private Bijwerkscherm bijwerkscherm;
    private Bronregels bronmenu;
    private Bronvenster bronvenster;
    private Filmvenster filmvenster;
    private Gebarenvenster gebarenvenster;
    private Melding melding;
    private Meldscherm meldscherm;
    private Opstartscherm opstartscherm;
    /** Van welk overzicht een laag erboven kwam: 1 het raster, 2 het zoeken. */
    private int overzichtWaarvandaan;
    private Pincode pin;
    private Actieindeling.Actie rijTerugOp;
    private Sectiemenu secties;
    private long sluitTot;
    private Film speeltFilm;
    private Stroom stroom;
    private Tegelpaneel tegels;
    private Zendervenster zendervenster;
    private Zoekscherm zoek;
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Runnable herkans = new Runnable() {
        @Override
        public void run() {
            haalOp();
        }
    };
    private Set<String> verborgenGroepen = new LinkedHashSet<>();
    private final Terugstapel terugstapel = new Terugstapel();
    private Instelmenu menu;
    private Bronscherm bronscherm;
    private Terugvalvenster terugvalvenster;
    /** De volledige lijst van alle zenders. */
    private final List<Zender> alle = new ArrayList<>();
    private final List<Zender> getoond = new ArrayList<>();
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();
    private final Map<String, Abonnement> abonnementen = new LinkedHashMap<>();
    private boolean balkGevraagd = false;
    private Zender spelend = null;
    private Zender zenderVoorWissel = null;
    private String vorigeKeuze = "";
    private String terugvalKapot = "";
    private String terugvalNaar = "";
    private boolean terugvalVerlopen = false;
    private boolean wisseltNu = false;
    private final Set<String> verlopenOnbevestigd = new HashSet<>();
    /** Welke bron de laatste keer stuk liep, zodat we daar niet nog eens heen vallen. */
    private String laatsteKapotteBron = "";

    /** Of er geen enkel scherm, venster of balk boven het beeld openstaat. */
    private boolean nietsStaatOpen(boolean zenderOpen) {
        // The pairing screen counts as closed only when a channel is open and the source window is
        // showing.
        return !secties.staatOpen() && !menu.staatOpen()
                && !pin.staatOpen() && !tegels.staatOpen() && !zoek.staatOpen()
                && !zendervenster.staatOpen() && !afleveringen.staatOpen()
                && !actierij.staatOpen() && !bijwerkscherm.staatOpen()
                && !meldscherm.staatOpen() && !berichtencentrum.staatOpen()
                && (filmvenster == null || !filmvenster.staatOpen())
                && (gebarenvenster == null || !gebarenvenster.staatOpen())
                && (streaminfo == null || !streaminfo.staatOpen())
                && (terugvalvenster == null || !terugvalvenster.staatOpen())
                && !laadscherm.staatOpen()
                && (!koppelscherm.staatOpen() || (zenderOpen && bronvenster.staatOpen()))
                && !opstartscherm.staatOpen() && !paneelStaatOpen()
                && !balk.staatAan();
    }

    /**
     * Opent het bijwerkscherm voor de klaarstaande update; vanuit een open instelmenu (stand 3)
     * komt het daarbovenop.
     */
    private void naarBijwerkscherm(int stand) {
        Bijwerken.Klaar klaar = Bijwerken.klaar(this);
        if (klaar == null) {
            toon(getString(R.string.instel_bijwerken_mislukt), 2);
            return;
        }
        // Opening from an open settings menu puts the update screen on top of it without pushing
        // onto the back stack.
        if (stand == 3 && menu != null && menu.staatOpen()) {
            bijwerkscherm.toon(klaar, false, true, biedAutomatischAan());
            return;
        }
        // With stand 3 and a closed menu, the sections are left alone. Every other stand closes
        // them first.
        if (stand != 3) {
            secties.weg();
        }
        terugstapel.open(stand);
        bijwerkscherm.toon(klaar, false, false, biedAutomatischAan());
    }

    /** Of er nu al naar een nieuwere app gezocht wordt. */
    private boolean zoektNaarEenUpdate;
    private boolean stilVoorOverzicht;

    private void zoekZelfNaarEenUpdate() {
        // Only one check runs at a time. The flag is cleared on the main thread, just before the
        // result is reported.
        if (zoektNaarEenUpdate) {
            return;
        }
        zoektNaarEenUpdate = true;
        melding.bezig(getString(R.string.bijwerk_kijken), 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int uitkomst = new Dashboard(SpelerActivity.this).kijkNaarEenNieuwereApp();
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        zoektNaarEenUpdate = false;
                        meldWatErUitkwam(uitkomst);
                    }
                });
            }
        }, "zelf-naar-update-kijken").start();
    }

    /**
     * De melding die bij de uitkomst hoort: al bijgewerkt, het bijwerkscherm, of mislukt.
     */
    private void meldWatErUitkwam(int uitkomst) {
        Bijwerken.Klaar klaar = Bijwerken.klaar(this);
        // A result of 1 means already up to date, 2 means an update is ready, and anything else
        // counts as failed.
        switch (Bijwerken.naDeRonde(uitkomst, klaar)) {
            case 1:
                melding.kort(getString(R.string.bijwerk_al_bij, appVersie()), 1);
                break;
            case 2:
                melding.weg();
                naarBijwerkscherm(3);
                break;
            default:
                melding.kort(getString(R.string.instel_bijwerken_mislukt), 2);
        }
    }

    private void opendeTegel(Tegel tegel) {
        // Without channels there is no catalogue, and tiles open without being filled in further.
        Catalogus catalogus = zenders == null ? null : zenders.catalogus();
        if (tegel instanceof Serie) {
            if (catalogus != null) {
                catalogus.vulAan((Serie) tegel);
            }
            schuilHetOverzicht();
            Serie serie = (Serie) tegel;
            afleveringen.toon(serie, accountAdresVan(bronMet(bronVan(serie.bron))));
        } else if (tegel instanceof Film) {
            Film film = (Film) tegel;
            if (catalogus != null) {
                catalogus.vulAan(film);
            }
            toonFilmvenster(film, catalogus);
        }
    }

    /** Schuilt het overzicht, voor een laag die erbovenop komt. */
    private void schuilHetOverzicht() {
        // A value other than 1 or 2 hides nothing.
        if (overzichtWaarvandaan == 2) {
            zoek.schuil();
        } else if (overzichtWaarvandaan == 1) {
            tegels.schuil();
        }
    }

    /** Sluit het raster en het zoeken helemaal. */
    private void sluitHetOverzicht() {
        if (tegels != null) {
            tegels.weg();
        }
        if (zoek != null) {
            zoek.weg();
        }
    }

    /** Toont het overzicht weer waar het eerder wegschoof. */
    private boolean toonHetOverzichtWeer() {
        if (overzichtWaarvandaan == 2 && zoek != null) {
            zoek.weerTonen();
            return true;
        }
        if (overzichtWaarvandaan == 1 && tegels != null) {
            tegels.weerTonen();
            return true;
        }
        return false;
    }

    /**
     * Waar het scherm nu staat, in grove stappen: overzicht, bovenste laag, wat er speelt en of
     * er een lijst is.
     */
    private Overgangen.Wereld wereldNu() {
        String scherm = overzichtWaarvandaan == 1 ? "raster"
                : overzichtWaarvandaan == 2 ? "zoeken" : "geen";
        String stapel;
        // Stands 4 and 5 both map to the action row. An unknown stand is treated as "terug".
        switch (terugstapel.bovenste()) {
            case 9: stapel = "blauw-raster"; break;
            case 2: stapel = "zenderlijst"; break;
            case 10: stapel = "gezicht"; break;
            case 4:
            case 5: stapel = "rij"; break;
            case 6: stapel = "kijken"; break;
            case 7: stapel = "secties-gids"; break;
            case 3: stapel = "instelmenu"; break;
            case 8: stapel = "strook"; break;
            case 0: stapel = "ok"; break;
            default: stapel = "terug"; break;
        }
        String beeld = (spelend != null && "terug".equals(spelend.soort)) ? "terug"
                : speeltFilm != null ? "film" : "niets";
        String lade = geenLijst() ? "leeg" : "gevuld";
        return new Overgangen.Wereld(scherm, stapel, beeld, lade);
    }

    /**
     * Zet het scherm terug op de bewaarde plek; geeft false als dat niet lukte.
     */
    private boolean herstelStandplaats(String plek) {
        if ("actierij.rij".equals(plek)) {
            // terugstapel.terug() pops the top stand. A popped 5 reopens the row as 2, anything
            // else as 1.
            heropenRij(terugstapel.terug() == 5 ? 2 : 1);
            return true;
        }
        if ("beeld".equals(plek)) {
            if (terugstapel.bovenste() == 6) {
                terugstapel.terug();
            }
            rijTerugOp = null;
            return true;
        }
        if ("paneel".equals(plek)) {
            // The channel list stand is popped first so that toonPaneel does not leave it on the
            // stack twice.
            if (terugstapel.bovenste() == 2) {
                terugstapel.terug();
            }
            toonPaneel();
            // If the panel did not open, the whole back stack is emptied and the caller hears of
            // the failure.
            if (!paneelStaatOpen()) {
                terugstapel.leeg();
                return false;
            }
            return true;
        }
        if ("afleveringpaneel.afleveringen".equals(plek)) {
            if (afleveringen == null) {
                return false;
            }
            afleveringen.weerTonen();
            return true;
        }
        if ("tegelpaneel.raster".equals(plek)) {
            if (tegels == null) {
                return false;
            }
            tegels.weerTonen();
            return true;
        }
        if ("zoekscherm.uitslag".equals(plek)) {
            if (zoek == null) {
                return false;
            }
            zoek.weerTonen();
            return true;
        }
        return false;
    }

    /** Opent het zoeken, stapel en zicht in gelijke tred. */
    private void openZoeken(int stand) {
        if (zoek == null) {
            return;
        }
        secties.weg();
        balkOnderLaag();
        terugstapel.open(stand);
        zoek.toon();
    }

    private int privacyronde;

    /**
     * Toont de privacytekst: eerst de bewaarde, daarna de verse van het dashboard als die anders is.
     */
    private void toonPrivacy() {
        final String taal = Taal.getoond(this).getLanguage();
        final String kop = getString(R.string.instel_over_privacy);
        final JSONObject bewaard = Dashboard.bewaardePrivacy(this, taal);
        // A later call raises privacyronde. An answer from an older round, or one arriving after
        // the screen closed, is dropped.
        final int ronde = ++privacyronde;
        bijwerkscherm.toonTekst(kop, Privacytekst.versies(this, bewaard, true), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject vers = new Dashboard(SpelerActivity.this).haalPrivacy(taal);
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ronde != privacyronde || !bijwerkscherm.staatOpen()) {
                            return;
                        }
                        if (vers != null) {
                            // The texts are compared by their JSON string. A fresh copy equal to
                            // the stored one leaves the screen untouched.
                            if (bewaard == null || !vers.toString().equals(bewaard.toString())) {
                                bijwerkscherm.toonTekst(kop, Privacytekst.versies(
                                        SpelerActivity.this, vers, false), true);
                            }
                        } else if (bewaard == null) {
                            bijwerkscherm.toonTekst(kop, Privacytekst.versies(
                                    SpelerActivity.this, null, false), true);
                        }
                    }
                });
            }
        }, "privacy").start();
    }

    /**
     * Van de secties terug naar het beeld; wat voor het overzicht stilgezet werd, speelt weer verder.
     */
    private void naarHetBeeldUitDeSecties() {
        secties.weg();
        // Playback resumes only when nothing else is open. Otherwise the flag stays set for a
        // later return.
        if (stilVoorOverzicht && !ietsStaatOpen()) {
            stilVoorOverzicht = false;
            stroom.zetSpelen(true);
        }
        if (koppelschermWeggedrukt) {
            // Removing first keeps at most one retry pending.
            hoofd.removeCallbacks(herkans);
            hoofd.post(herkans);
        }
    }

    /**
     * Wijst erop dat nog eens drukken sluit; dat geldt de komende vier seconden.
     */
    private void toonSluitpil() {
        melding.aanwijzing(getString(R.string.sluiten_nog_eens), R.drawable.actie_info);
        // A second press within 4000 ms of uptime closes. A finished touch resets the deadline to
        // 0.
        sluitTot = SystemClock.uptimeMillis() + 4000L;
    }

    /**
     * Opent het zendervenster, met wat de gids van nu en straks over de zender weet.
     */
    private void toonZendervenster(Zender zender) {
        Gids gids = gidsen.get(zender.bron);
        String gidsId = gidsIdVan(zender);
        String[] namen = naamEnMerkje(zender);
        zendervenster.toon(zender, namen[0], namen[1],
                profielVan(zender),
                gids == null ? null : gids.nu(gidsId),
                gids == null ? null : gids.straks(gidsId));
    }

    /** De zoekvormen van de zendernamen, bewaard zolang de lijst niet verandert. */
    private String[] zoeknamen;

    private List<Zender> zoeklijst;

    /**
     * De zoekvormen van de namen in de lijst.
     */
    private String[] zoeknamenVan(List<Zender> lijst) {
        // de namen worden alleen opnieuw opgebouwd als de lijst verandert
        if (lijst == zoeklijst && zoeknamen != null && zoeknamen.length == lijst.size()) {
            return zoeknamen;
        }
        long klok = System.currentTimeMillis();
        String[] namen = new String[lijst.size()];
        for (int i = 0; i < namen.length; i++) {
            namen[i] = Zoekvorm.vanZender(lijst.get(i).naam);
        }
        Log.i("player", "zoeken: " + namen.length + " zendernamen klaargezet in "
                + (System.currentTimeMillis() - klok) + " ms");
        zoeknamen = namen;
        zoeklijst = lijst;
        return namen;
    }

    private void zoekInDeLijst(String gezocht, List<Zender> zenderuitslag,
                               List<Zoekscherm.Programma> programmauitslag) {
        // The search term is normalised the same way as the names. If it is empty after that, both
        // result lists stay unchanged.
        gezocht = Zoekvorm.vanZender(gezocht);
        if (gezocht.isEmpty()) {
            return;
        }
        List<Zender> lijst = inDeLijst();
        String[] namen = zoeknamenVan(lijst);
        boolean verbergen = "verbergen".equals(Volwassen.stand(this));

        // hoogstens twaalf zenders en twaalf programma's
        for (int i = 0; i < lijst.size() && i < namen.length
                && (zenderuitslag.size() < 12 || programmauitslag.size() < 12); i++) {
            Zender zender = lijst.get(i);
            // A channel without a group is checked against the hiding rules as the rest group.
            String groep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            if (verbergen && Volwassen.groep(groep)) {
                continue;
            }
            if (Groepkeuze.staatIn(groep, verborgenGroepen)) {
                continue;
            }
            if (zenderuitslag.size() < 12 && namen[i].contains(gezocht)) {
                zenderuitslag.add(zender);
            }
            if (programmauitslag.size() < 12) {
                zoekInDeGids(zender, gezocht, programmauitslag);
            }
        }
    }

    /**
     * Zoekt in wat de gids van nu en straks bij de zender heeft.
     */
    private void zoekInDeGids(Zender zender, String gezocht,
                              List<Zoekscherm.Programma> programmauitslag) {
        Gids gids = gidsen.get(zender.bron);
        if (gids == null) {
            return;
        }
        // A guide error is logged and skipped. Programmes already added for this channel stay, and
        // the search moves on to the next channel.
        try {
            String gidsId = gidsIdVan(zender);
            neemProgramma(zender, gids.nu(gidsId), gezocht, programmauitslag);
            neemProgramma(zender, gids.straks(gidsId), gezocht, programmauitslag);
        } catch (RuntimeException e) {
            Log.w("player", "zoeken: de gids was even niet te lezen", e);
        }
    }

    /**
     * Neemt de uitzending op als haar titel het gezochte bevat.
     */
    private void neemProgramma(Zender zender, Gids.Uitzending uitzending, String gezocht,
                               List<Zoekscherm.Programma> programmauitslag) {
        // The cap is checked again here because "now" and "later" can each add one. With 11
        // results, "now" may fill the list and "later" is then skipped.
        if (uitzending == null || uitzending.titel == null
                || programmauitslag.size() >= 12) {
            return;
        }
        if (Zoekvorm.vanZender(uitzending.titel).contains(gezocht)) {
            programmauitslag.add(new Zoekscherm.Programma(zender, uitzending));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent gebeurtenis) {
        // Touches taken by the edge swipe never reach the views and do not reset the close
        // deadline.
        if (randsleep != null && randsleep.onderschep(gebeurtenis)) {
            return true;
        }
        if (gebeurtenis.getActionMasked() == MotionEvent.ACTION_UP) {
            sluitTot = 0L;
        }
        return super.dispatchTouchEvent(gebeurtenis);
    }

    /** Verbergt de systeembalken, als dit apparaat dat wil. */
    private void balkenWeg() {
        if (getResources().getBoolean(R.bool.balken_verbergen)) {
            Aanraken.balkenWeg(findViewById(R.id.speler_wortel));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) {
            balkenWeg();
        }
    }

    private void alsofToets(int toets) {
        // The synthetic press goes straight to onKeyDown, without an up event or normal key
        // dispatch.
        onKeyDown(toets, new KeyEvent(KeyEvent.ACTION_DOWN, toets));
    }

    /**
     * Raised on the main thread and compared in the background thread.
     */
    private volatile int bronRonde;
    /** Houdt twee bronwissels uit elkaar die tegelijk binnenvallen. */
    private final Object bronSlot = new Object();

    /**
     * Past de net gekozen bron toe en haalt de zenders daarvan op de achtergrond opnieuw op.
     */
    private void pasBronToe() {
        // Without channels, a source choice is neither read nor applied.
        if (zenders == null) {
            return;
        }
        stopVerlopenKlok();
        verlopenOnbevestigd.clear();
        terugvalKapot = "";
        terugvalNaar = "";
        terugvalVerlopen = false;
        // The previous choice must be read before leesKeuze loads the new one.
        vorigeKeuze = zenders.keuze();
        zenders.leesKeuze();
        weegBronstand();
        String naam = bronmenu.gekozenBronnaam(zenders);
        // een nieuwere wissel laat deze vallen
        final int ronde = ++bronRonde;
        // This is only overwritten when something is playing. Two switches in quick succession
        // therefore keep the channel from before the first one.
        if (spelend != null) {
            zenderVoorWissel = spelend;
        }
        spelend = null;
        ververGeelInHetMenu();
        // Playback and the bar are stopped before the fetch thread starts, so nothing of the old
        // source stays on screen during the switch.
        wisseltNu = true;
        stopBladeren();
        balkGevraagd = false;
        balk.weg();
        if (stroom != null) {
            stroom.stopEnLeeg();
        }
        if (laadscherm != null) {
            laadscherm.toonWissel(naam);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The round check sits inside the lock, so two switches never run wisselBron at
                // the same time. A thread that gets the lock after a newer pasBronToe has raised
                // bronRonde drops out, and it then also skips the guide and subscription fetches.
                synchronized (bronSlot) {
                    if (ronde != bronRonde) {
                        Log.i("player", "speler: bronwissel " + ronde + " laten vallen");
                        return;
                    }
                    wisselBron(naam);
                }
                haalGids(false);
                haalAbonnement(false);
            }
        }, "bron-wisselen").start();
    }

    /** Werkt het instelmenu bij, mits het op dit moment openstaat. */
    private void herbouwHetMenu() {
        if (menu == null || !menu.staatOpen()) {
            return;
        }
        // With the source screen open, the menu is rebuilt without taking focus, so focus stays on
        // the source screen.
        if (bronscherm != null && bronscherm.staatOpen()) {
            menu.herbouwZonderFocus();
        } else {
            menu.toon(menu.gekozenCategorie(), menu.gekozenRegel());
        }
    }

    /**
     * Werkt het openstaande bronscherm bij; de focus keert er alleen terug als er geen ander
     * venster bovenop ligt.
     */
    private void herbouwHetBronscherm() {
        if (bronscherm == null || !bronscherm.staatOpen()) {
            return;
        }
        bronscherm.vernieuw(bronmenu.schermregels(zenders, abonnementen, bekendVerlopen()));
        // Focus returns to the source screen only when no fallback, pairing or loading window lies
        // on top of it.
        if (terugvalvenster != null && terugvalvenster.staatOpen()) {
            return;
        }
        if (koppelscherm != null && koppelscherm.staatOpen()) {
            return;
        }
        if (laadscherm != null && laadscherm.staatOpen()) {
            return;
        }
        bronscherm.focusTerug();
    }

    /**
     * Opent het bronscherm met de afspeellijsten.
     */
    private void openAfspeellijsten(int stand, String waar) {
        terugstapel.open(stand);
        bronscherm.toon(bronmenu.schermregels(zenders, abonnementen, bekendVerlopen()), waar);
    }

    /**
     * De eerste bron die niet de laatst kapotte is en geen demo.
     */
    private String eersteNietKapot() {
        if (zenders == null) {
            return null;
        }
        for (String id : zenders.bronIds()) {
            // Both the last broken source and demo sources are skipped. The result is null when no
            // source is left.
            if (!id.equals(laatsteKapotteBron) && !zenders.isDemo(id)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Haalt de zenders op in de achtergrond en werkt dan op de hoofdthread het scherm bij.
     */
    private void wisselBron(final String naam) {
        final List<Zender> uit;
        try {
            uit = zenders.alle(false, vorderingNaarHetScherm(true));
        } finally {
            ophalenKlaar();
        }
        hoofd.post(new Runnable() {
            @Override
            public void run() {
                neemOver(uit);
                herbouwHetMenu();
                herbouwHetBronscherm();
                // With an empty list the menu and source screen are still rebuilt, but no message
                // or fallback window is shown.
                if (uit.isEmpty()) {
                    return;
                }
                if (!terugvalNaar.isEmpty()) {
                    // The fallback values are copied and cleared before the window opens, so it
                    // appears once. The next switch gets the normal message instead.
                    String kapot = terugvalKapot;
                    String naar = terugvalNaar;
                    boolean verlopen = terugvalVerlopen;
                    terugvalKapot = "";
                    terugvalNaar = "";
                    terugvalVerlopen = false;
                    terugvalvenster.toon(kapot, naar, verlopen);
                    return;
                }
                melding.kort(wisselmelding(naam, alle.size()), 1);
            }
        });
    }

    /**
     * De melding na het omschakelen: de naam van de bron en hoeveel zenders, films en series er
     * nu klaarstaan.
     */
    private String wisselmelding(String naam, int zenderaantal) {
        // This local name hides the field, so the field is reached through this.zenders below.
        String zenders = aantalMetWoord(R.plurals.sectie_aantal_zenders, zenderaantal);
        int films, series;
        if (this.zenders == null) {
            films = 0;
            series = 0;
        } else {
            films = this.zenders.films();
            series = this.zenders.series();
        }
        // Films and series are named only when there is at least one of each. For example, 0 films
        // and 3 series gives the series-only text.
        if (films > 0 && series > 0) {
            return getString(R.string.instel_afspeellijst_klaar_beide, naam, zenders,
                    aantalMetWoord(R.plurals.instel_aantal_films, films),
                    aantalMetWoord(R.plurals.instel_aantal_series, series));
        }
        if (films > 0) {
            return getString(R.string.instel_afspeellijst_klaar_films, naam, zenders,
                    aantalMetWoord(R.plurals.instel_aantal_films, films));
        }
        if (series > 0) {
            return getString(R.string.instel_afspeellijst_klaar_series, naam, zenders,
                    aantalMetWoord(R.plurals.instel_aantal_series, series));
        }
        return getString(R.string.instel_afspeellijst_klaar, naam, zenders);
    }

    /** Een aantal met het passende woord erbij, het getal opgemaakt zoals in de secties. */
    private String aantalMetWoord(int meervoud, int aantal) {
        // The quantity picks the plural form from the raw count, while the shown number uses the
        // section formatting.
        return getResources().getQuantityString(meervoud, aantal, Sectiemenu.opgemaakt(this, aantal));
    }
}
