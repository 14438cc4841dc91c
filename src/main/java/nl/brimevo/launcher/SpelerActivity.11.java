package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SpelerActivity extends Activity {

    private static final String TAG = "player";

    private Stroom stroom;
    private Terugvalvenster terugvalvenster;
    private Zenderbalk balk;
    private Zendervenster zendervenster;
    private Filmvenster filmvenster;
    private boolean zoekWachtOnderHetBeeld;
    private Afleveringpaneel afleveringen;
    private Zoekscherm zoek;
    private Zenderkolom kolom;
    private Instelmenu menu;
    private Opstartscherm opstartscherm;
    private Melding melding;
    /**
     * Volatile, so a value written on another thread is seen by the main thread.
     */
    private volatile Zenders zenders;

    private Berichtenlijst berichtencentrum;
    private long sluitTot;

    private Herinneringen herinneringen;
    private Herinneringen.Herinnering herinnerPil;
    private boolean wachtOpNetwerk;
    private String klokVan(long ms) {
        // Locale.ROOT gives 24-hour digits independent of the device language. A new formatter is
        // made on every call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(ms));
    }
    /** De ingelezen herinneringen, of een lege lijst zolang die nog niet gelezen zijn. */
    private Herinneringen herinneringen() {
        // Each call before loading returns a new empty list that is not stored, so changes made to
        // it are lost.
        return herinneringen == null ? new Herinneringen() : herinneringen;
    }
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Runnable slaapWaarschuwing = new Runnable() {
        @Override
        public void run() { waarschuwVoorSlaap(); }
    };
    private final Runnable slaapStop = new Runnable() {
        @Override
        public void run() { stopVoorSlaap(); }
    };
    private final Runnable herinnerKlok = new Runnable() {
        @Override
        public void run() { herinner(); }
    };
    private final Runnable herinnerPilVervalt = new Runnable() {
        @Override
        public void run() {
            vervalHerinnering();
            herinner();
        }
    };
    /**
     * Holds -1 while no reminder pill is shown.
     */
    private int herinnerGeneratie = -1;
    private Zender herinnerPilBijZender;

    /**
     * Starts at creation time, so the sleep timer counts idle time from the start of the activity.
     */
    private long laatsteToetsMs = System.currentTimeMillis();

    private Pincode pin;

    private Koppelscherm koppelscherm;

    private Sectiemenu secties;

    private Meldscherm meldscherm;

    private Tegelpaneel tegels;

    private Bijwerkscherm bijwerkscherm;

    private Bronscherm bronscherm;

    private Actierij actierij;
    private Bronvenster bronvenster;
    private boolean koppelschermWeggedrukt;
    private boolean demoBeschikbaar;
    private boolean demoGekozen;

    private Gebarenvenster gebarenvenster;

    private Herinnervenster herinnervenster;

    private Streaminfo streaminfo;

    private Laadscherm laadscherm;

    private final List<Zender> alle = new ArrayList<>();
    private Zender spelend = null;
    private boolean wisseltNu = false;

    private int slaapGeneratie = -1;
    private long slaapStopOp;
    private boolean slaapGestopt;

    private Zender terugkijkVan = null;

    private final Terugstapel terugstapel = new Terugstapel();

    private Film gezichtFilm;
    private int gezichtPlek;
    private int gezichtOverzicht = 0;
    private int overzichtWaarvandaan;

    private final Bladeren bladeren = new Bladeren();

    private long hervatVanafMs;
    private Serie speeltSerie;
    private Serie.Aflevering speeltAflevering;

    private Film speeltFilm;

    private boolean stilVoorOverzicht;

    /** Of dat vlak nog op zijn plek stond, toen het verlaten werd. */
    private boolean stondStilBijWeggaan;

    private void stopVoorSlaap() {
        if (slaapStopOp == 0L) {
            return;
        }
        long nu = System.currentTimeMillis();
        // te vroeg afgegaan: opnieuw plannen
        if (nu < slaapStopOp - 1000L) {
            planSlaap();
            return;
        }
        // While Slaaptimer.moetWachten holds, the stop is tried again every 60 s rather than cut
        // off mid-use.
        if (Slaaptimer.moetWachten(ietsStaatOpen(), laatsteToetsMs, nu)) {
            hoofd.postDelayed(slaapStop, 60000L);
            return;
        }
        if (stroom != null && !stroom.isLosgelaten()) {
            bewaarPositie();
            // The resume point is only kept for a seekable stream; for anything else playback
            // resumes from 0.
            hervatVanafMs = stroom.spoelbaar() ? stroom.positie() : 0L;
            stondStilBijWeggaan = false;
            stopTerugkomen();
            stopVerlopenKlok();
            wachtOpNetwerk = false;
            stroom.stopEnLeeg();
            hoofd.removeCallbacks(slaapWaarschuwing);
            slaapStopOp = 0L;
            slaapGestopt = true;
            Log.i(TAG, "slaaptimer: beeld gestopt");
            melding.blijvend(getString(R.string.slaap_gestopt), 2, R.drawable.actie_pauze);
            // The generation identifies this sleep pill, so a tap is only answered while it is
            // still the current melding.
            slaapGeneratie = melding.generatie();
            melding.bijTik(new Runnable() {
                @Override
                public void run() { antwoordSlaap(); }
            });
            return;
        }
        // There is no live stream to stop, so the timer is only cleared.
        wisSlaaptimer();
    }

    private void verderNaSlaap() {
        wisSlaaptimer();
        Log.i(TAG, "slaaptimer: verder kijken");
        hervatNaTerugkomen();
    }

    private void laadHerinneringen() {
        hoofd.removeCallbacks(herinnerKlok);
        if (herinneringen != null) {
            hoofd.postDelayed(herinnerKlok, 5000L);
            return;
        }
        final Context app = getApplicationContext();
        // het bestand wordt buiten de hoofdthread gelezen
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Herinneringen gelezen = Herinneringen.lees(app);
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        // A list that was set on the main thread while the file was being read is
                        // not overwritten.
                        if (herinneringen == null) {
                            herinneringen = gelezen;
                        }
                        if (kolom != null) {
                            kolom.ververs();
                        }
                        // Any pending check is removed before posting, so at most one herinnerKlok
                        // stays queued.
                        hoofd.removeCallbacks(herinnerKlok);
                        hoofd.postDelayed(herinnerKlok, 5000L);
                    }
                });
            }
        }, "herinneringen-lezen").start();
    }

    private void herinner() {
        hoofd.removeCallbacks(herinnerKlok);
        Herinneringen lijst = herinneringen;
        if (lijst == null) {
            return;
        }
        long moment = Gids.moment();
        boolean ruimOp = lijst.ruimOp(moment);
        Herinneringen.Herinnering herinnering = lijst.nuAf(moment);
        if (herinnering != null) {
            // er staat iets anders in beeld: later nog eens proberen
            if (!kanHerinneringTonen()) {
                // Cleanup is saved even when the pill cannot be shown yet, and the check is
                // retried in 5 s.
                if (ruimOp) {
                    lijst.bewaar(this);
                }
                hoofd.postDelayed(herinnerKlok, 5000L);
                return;
            }
            // The reminder is removed from the list before it is shown, so the same entry cannot
            // come back on the next check.
            lijst.weg(herinnering.sleutel, herinnering.start);
            toonHerinnering(herinnering, moment);
            ruimOp = true;
        }
        if (ruimOp) {
            lijst.bewaar(this);
        }
        if (lijst.nuAf(moment) != null) {
            // Another reminder is already due. 15500 ms retries just after the 15000 ms expiry of
            // the pill now showing.
            hoofd.postDelayed(herinnerKlok, 15500L);
            return;
        }
        long volgende = lijst.volgende(moment);
        if (volgende > 0L) {
            // Math.max keeps the delay at zero or more when the next reminder is already past. A
            // value of 0 or less means nothing is planned, and the clock stops.
            hoofd.postDelayed(herinnerKlok, Math.max(0L, volgende - moment));
        }
    }

    private boolean kanHerinneringTonen() {
        return melding != null && !ietsStaatOpen()
                && (opstartscherm == null || !opstartscherm.staatOpen())
                && !slaapPilStaat() && !voorstelStaat()
                && !afleveringVoorstelStaat() && !herinnerPilStaat();
    }

    private void toonHerinnering(Herinneringen.Herinnering pil, long moment) {
        // Up to 60 s after the start the text says the programme begins, later that it has begun.
        // With a start of 20:00:00, a check at 20:00:45 says begins and 20:01:30 says begun.
        String tekst = getString(moment - pil.start < 60000L ? R.string.herinner_begint
                : R.string.herinner_begonnen, pil.titel, pil.zender);
        melding.blijvend(tekst, 2, R.drawable.actie_herinnering);
        // The melding generation and the playing channel are recorded, so herinnerPilStaat turns
        // false once another melding replaces the pill or the channel changes.
        herinnerGeneratie = melding.generatie();
        herinnerPil = pil;
        herinnerPilBijZender = spelend;
        melding.bijTik(new Runnable() {
            @Override
            public void run() { neemHerinneringAan(); }
        });
        hoofd.removeCallbacks(herinnerPilVervalt);
        hoofd.postDelayed(herinnerPilVervalt, 15000L);
        Log.i(TAG, "herinnering: pil voor " + pil.titel + " op " + pil.zender);
    }

    private boolean herinnerPilStaat() {
        return herinnerPil != null && melding != null
                && melding.generatie() == herinnerGeneratie && spelend == herinnerPilBijZender;
    }

    private void vervalHerinnering() {
        hoofd.removeCallbacks(herinnerPilVervalt);
        if (herinnerPil != null) {
            boolean staat = herinnerPilStaat();
            herinnerPil = null;
            herinnerGeneratie = -1;
            herinnerPilBijZender = null;
            // The melding is only removed while it is still the reminder pill; otherwise some
            // later message would be taken away.
            if (staat) {
                melding.bijTik(null);
                melding.weg();
            }
        }
    }

    private void neemHerinneringAan() {
        // The pill is copied first because vervalHerinnering clears the field.
        Herinneringen.Herinnering pil = herinnerPil;
        vervalHerinnering();
        if (pil == null) {
            return;
        }
        // During a zap no channel is looked up, so the reminder is reported as missing rather than
        // fighting the running switch.
        Zender zender = wisseltNu ? null : Zenders.laatsteUit(alle, pil.sleutel, pil.adres);
        if (zender == null) {
            Log.i(TAG, "herinnering: zender niet in de lijst, " + pil.zender);
            melding.kort(getString(R.string.herinner_zender_weg, pil.zender), 2);
            return;
        }
        Log.i(TAG, "herinnering: aangenomen, naar " + pil.zender);
        zapNaarProgramma(Opzetten.Ingang.HERINNERING, zender);
    }

    private void sluitGebaren() {
        gebarenvenster.weg();
        String naarA = Overgangen.naar("gebarenvenster", wereldNu());
        // When the target is the picture, nothing needs restoring.
        if (!"beeld".equals(naarA)) herstelStandplaats(naarA);
    }

    private void terugAfhandelen() {
        // Every back press cancels a pending close confirmation before any layer is handled.
        sluitTot = 0L;
        // The branches run from the topmost layer down; the first open layer consumes the press,
        // so moving a branch changes which layer closes first.
        if (gebarenvenster != null && gebarenvenster.staatOpen()) {
            sluitGebaren();
            return;
        }
        if (herinnervenster != null && herinnervenster.staatOpen()) {
            herinnervenster.weg();
            String naarA = Overgangen.naar("herinnervenster", wereldNu());
            if ("zenderkolom".equals(naarA) && kolom != null && kolom.staatOpen()) {
                kolom.neemFocus();
                return;
            }
            if (naarA != null) {
                herstelStandplaats(naarA);
                return;
            }
            return;
        } else if (streaminfo != null && streaminfo.staatOpen()) {
            streaminfo.weg();
            String info = Overgangen.naar("streaminfo", wereldNu());
            if (!"beeld".equals(info))
                herstelStandplaats(info);
            return;
        } else if (opstartscherm != null && opstartscherm.houdtVast()) {
            opstartscherm.nuWeg();
            return;
        } else if (opstartscherm != null && opstartscherm.staatOpen()) {
            opstartscherm.nuWeg();
            toonSecties();
            return;
        } else if (laadscherm != null && laadscherm.staatOpen() && laadscherm.blokkeert()) {
            melding.kort(getString(R.string.laden_toets), 2);
            return;
        } else if (bronvenster.staatOpen() && koppelscherm != null && koppelscherm.staatOpen()) {
            // meldID 0 means no message. The name is only formatted into the text when it is not
            // empty.
            int meldID = bronvenster.melding();
            String naam = bronvenster.naam();
            bronvenster.weg();
            if (meldID != 0)
                toon(naam.isEmpty() ? getString(meldID) : getString(meldID, naam), 2);
            if (bronscherm != null && bronscherm.staatOpen()) {
                View vlak = findViewById(R.id.koppelen_vlak);
                // The koppelen vlak is made unfocusable so focus goes back to the screen
                // underneath and not to the pairing area.
                if (vlak != null) vlak.setFocusable(false);
                bronscherm.focusTerug();
            }
            else if (menu != null && menu.staatOpen()) {
                View vlak = findViewById(R.id.koppelen_vlak);
                if (vlak != null) vlak.setFocusable(false);
                menu.focusTerug();
            }
            else toonSecties();
            return;
        }
        else if (demoBeschikbaar && !demoGekozen &&
                koppelscherm != null && koppelscherm.staatOpen()) {
            kiesDeDemo();
            return;
        }
        else if (koppelscherm != null && koppelscherm.staatOpen() && !ietsStaatOpen()) {
            Log.i(TAG, "speler: koppelscherm weggedrukt, het menu");
            koppelschermWeggedrukt = true;
            koppelscherm.weg();
            toonSecties();
            return;
        }
        else if (pin != null && pin.terug()) {
            return;
        }
        else if (bijwerkscherm != null && bijwerkscherm.terug()) {
            if (!bijwerkscherm.laatDeLaagEronderStaan()) herstelVorigeLaag();
            return;
        }
        else if (terugvalvenster != null && terugvalvenster.terug()) {
            if (bronscherm != null && bronscherm.staatOpen()) bronscherm.focusTerug();
            return;
        }
        else if (bronscherm != null && bronscherm.staatOpen()) {
            // eerst een open venster binnen het bronscherm sluiten
            if (bronscherm.vensterOpen() &&
                    "bronscherm".equals(Overgangen.naar("bronscherm.venster", wereldNu())))
            {
                bronscherm.terug();
                return;
            }
            String doel = Overgangen.naar("bronscherm", wereldNu());
            bronscherm.weg();
            if ("instelmenu.instellingen".equals(doel)
                    && menu != null && menu.staatOpen()) {
                terugstapel.terug();
                menu.focusTerug();
                return;
            }
            toonSecties();
            return;
        }
        else if (meldscherm != null && meldscherm.staatOpen()) {
            boolean bronInBeeld = meldscherm.toontBerichten();
            meldscherm.weg();
            if (bronInBeeld) zetBronvensterTerug();
            if ("sectiemenu".equals(Overgangen.naar("meldscherm", wereldNu()))) {
                toonSecties();
                return;
            }
            herstelVorigeLaag();
            return;
        }
        else if (berichtencentrum != null && berichtencentrum.staatOpen()) {
            berichtencentrum.weg();
            String samen = Overgangen.naar("berichtenlijst", wereldNu());
            if ("sectiemenu".equals(samen)) {
                toonSecties();
                secties.cursorOpBerichten();
                return;
            }
            herstelVorigeLaag();
            return;
        }
        else if (menu != null && menu.staatOpen()) {

            if (! menu.terug()) {
                menu.weg();
                herstelVorigeLaag();
                return;
            }
            return;
        }
        else if (actierij != null && actierij.staatOpen()) {
            if (! actierij.terug()) {
                actierij.weg();
                if ("zenderbalk".equals(Overgangen.naar("actierij.rij", wereldNu()))) rijDicht();
                return;
            }
            return;
        }
        else if (zendervenster != null && zendervenster.terug()) {
            return;

        }
        else if (filmvenster != null && filmvenster.terug()) {
            return;

        }
        else if (afleveringen != null && afleveringen.staatOpen()) {
            afleveringen.terug();
            return;

        }
        else if (tegels != null && tegels.staatOpen()) {
            tegels.terug();
            return;


        }
        else if (zoek != null && zoek.terug()) {
            return;
        }
        else if (secties != null && secties.staatOpen()) {
            toonSluitpil();
            return;
        }
        else if (kolom != null && kolom.staatOpen() && ! kolom.metFocus()) {
            // No return here: after a kolom without focus is closed, the checks below still run.
            sluitKolom();
        }
        if (kolom != null && kolom.staatOpen()) {
            String hier = Overgangen.naar("zenderkolom", wereldNu());
            // Only the kolom is closed when the transition leads to the panel; otherwise the panel
            // is left as well.
            if ("paneel".equals(hier))
                sluitKolom();
            else {
                sluitKolom();
                verlaatPaneel();
            }
            return;

        }
        if (paneelStaatOpen()) {
            verlaatPaneel();
            return;

        }
        else if (bladeren.aan()) {
            stopBladeren();
            balk.weg();
            return;

        }
        else if (balk != null && balk.staatAan()) {
            balk.weg();
            String naarBeeld = Overgangen.naar("zenderbalk", wereldNu());
            if (!"beeld".equals(naarBeeld))
                herstelStandplaats(naarBeeld);
            return;
        }
        else if (spelend != null && "terug".equals(spelend.soort)
                && terugkijkVan != null) {
            if ("zenderkolom".equals(Overgangen.naar("beeld", wereldNu()))
                    && gidsBijHetProgramma()) {
                return;
            }
            terugNaarLive(null);
            return;
        }
        else if (speeltAflevering != null && afleveringen != null) {
            stilVoorOverzicht();
            balkOnderLaag();
            toonHetOverzichtWeer();
            afleveringen.weerTonen(speeltAflevering);
            schuilHetOverzicht();
            if (speeltSerie != null) toonAfleveringvenster(speeltSerie, speeltAflevering,
                    zenders != null ? zenders.catalogus() : null);
        }
        else if (overzichtWaarvandaan == 0 && speeltFilm != null) {
            terugstapel.leeg();
            toonSecties();
        }
        else if (speeltFilm != null && tegels != null) {
            stilVoorOverzicht();
            balkOnderLaag();
            toonHetOverzichtWeer();
            toonFilmvenster(speeltFilm, zenders != null ? zenders.catalogus() : null);
        }
        else if (zoekWachtOnderHetBeeld && zoek != null) {
            zoekWachtOnderHetBeeld = false;
            balkOnderLaag();
            terugstapel.open(1);
            zoek.weerTonen();
        }
        else if (geenLijst()) {
            toonSecties();
            return;

        }
        else {
            volgDeSpelendeWereld();
            terugstapel.open(1);
            toonPaneel();
            return;

        }
    }

    /** Opent de laag die bovenop de terugstapel lag. */
    private void herstelVorigeLaag() {
        // Codes that are not listed leave everything as it is. Code 2 falls back to the sections
        // when the panel cannot be restored.
        switch (terugstapel.terug()) {
        case 1:
        case 7:
            toonSecties();
            break;
        case 2:
            if (!herstelStandplaats("paneel")) {
                toonSecties();
                break;
            }
            break;
        case 3:
            menu.toon();
            break;
        case 4:
            heropenRij(1);
            break;
        case 5:
            heropenRij(2);
            break;
        case 8:
            tegels.weerTonenOpZoeken();
            break;
        case 9:
            tegels.weerTonenWaarJeWas();
            break;
        case 10:
            terugNaarHetGezicht();
            break;
        default:
            break;
        }
    }

    /** Terug naar de film waar de gast vandaan kwam, met het overzicht eronder. */
    private void terugNaarHetGezicht() {
        Film film = gezichtFilm;
        // The field is cleared before use, so a second return does not reopen the same film.
        gezichtFilm = null;
        if (film == null) {
            toonSecties();
            return;

        }
        int bron = gezichtOverzicht;
        overzichtWaarvandaan = bron;
        // Overview 1 is the tiles and 2 is search. That overview is shown first, so the film
        // window opens on top of it.
        if (bron == 1 && tegels != null)
            tegels.weerTonen();
        else if (bron == 2 && zoek != null)
            zoek.weerTonen();
        filmvenster.beginOpGezicht(film, gezichtPlek);
        toonFilmvenster(film, zenders != null ? zenders.catalogus() : null);
    }

    @Override
    protected void onSaveInstanceState(Bundle uit) {
        super.onSaveInstanceState(uit);
        // The menu position is only stored while the menu is open; the demo choice is always
        // stored.
        if (menu != null && menu.staatOpen()) {
            uit.putInt("menu_categorie", menu.gekozenCategorie());
            uit.putInt("menu_regel", menu.gekozenRegel());
        }
        uit.putBoolean("demo_gekozen", demoGekozen);
    }
}
