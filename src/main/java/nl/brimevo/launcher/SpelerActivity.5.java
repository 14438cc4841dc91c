package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class SpelerActivity extends Activity {

    /**
     * This weak reference to the activity on screen is compared by identity in biedBerichtenAan.
     * Being weak, it does not keep a finished activity alive.
     */
    private static volatile WeakReference<SpelerActivity> opHetScherm;

    private final Handler hoofd = new Handler(Looper.getMainLooper());

    private Zenderbalk balk;
    private Tegelpaneel tegels;
    private Actierij actierij;
    private Opstartscherm opstartscherm;
    private Bijwerkscherm bijwerkscherm;
    private Meldscherm meldscherm;
    private Melding melding;
    private Berichtenlijst berichtencentrum;
    private Laadscherm laadscherm;
    private Koppelscherm koppelscherm;
    /**
     * These volatile fields are shared with background threads.
     */
    private volatile int berichtenlijst;
    private volatile int berichtenOngelezen;
    private volatile boolean berichtenGelezen;
    private boolean berichtenGepland;
    private boolean berichtenNaBijwerken;
    // De berichten zijn nog niet gelezen toen ze aangeboden konden worden
    private boolean berichtenWachten;
    private volatile String meldadresBug = "";
    private volatile String meldadresWens = "";
    private volatile List<Tvberichten.Bericht> berichten = new ArrayList<>();
    private volatile String berichtenadres = "";
    private final Runnable berichtenNaBeeldKlok = new Runnable() {
        @Override
        public void run() {
            SpelerActivity.this.biedBerichtenAan(false);
        }
    };
    private Bronvenster bronvenster;

    // De titel, de uitleg en de melding van het bronvenster dat dichtging om
    // plaats te maken voor berichten of de overstap, en de naam van de bron
    // die erachter zat
    private int[] bronvensterWacht;
    private String bronvensterWachtNaam = "";

    private boolean bijwerkvensterGepland;
    private boolean bijwerkvensterGehad;
    private volatile boolean opvolgerGevraagd;
    private boolean overgedragenGezien;

    private Zoekscherm zoek;
    private Instelmenu menu;
    private Pincode pin;
    private boolean pinOntgrendeld;
    // Na een goede pincode: wat er dan gebeurt
    private Runnable pinVervolg;
    private Set<String> pincodeGroepen = new LinkedHashSet<>();
    private Filmvenster filmvenster;
    private Film speeltFilm;
    private Serie.Aflevering speeltAflevering;
    private volatile Zenders zenders;

    private Sectiemenu secties;
    private Streaminfo streaminfo;

    private boolean schermWeerAanhouden;
    private boolean schermvlag;
    private final Terugstapel terugstapel = new Terugstapel();
    private final List<Zender> getoond = new ArrayList<>();
    private final Runnable schermvlagWeg = new Runnable() {
        @Override
        public void run() {
            SpelerActivity.this.schermvlag(false);
        }
    };
    private final Runnable bijwerkNaBeeldKlok = new Runnable() {
        @Override
        public void run() {
            SpelerActivity.this.biedBijwerkenAan();
        }
    };
    // Telt het bijwerkscherm elke seconde af zolang het nog verder telt
    private final Runnable aftelKlok = new Runnable() {
        @Override
        public void run() {
            // The chain stops when the screen is gone or tel() reports it is done.
            if (SpelerActivity.this.bijwerkscherm != null && SpelerActivity.this.bijwerkscherm.tel()) {
                SpelerActivity.this.hoofd.postDelayed(this, 1000L);
            }
        }
    };

    private List<String> zendermerken(List<Zender> lijst) {
        List<String> merken = new ArrayList<>(lijst.size());
        for (Zender zender : lijst) {
            // This builds a label such as "merk · 1080p50 · 8 Mb/s" for hoogte 1080, beelden 50
            // and megabits 8. When beelden is 0 it becomes "merk · 1080p", and without a
            // measurement the unmeasured text is used. An empty brand falls back to the channel
            // name.
            String merk = menumerk(zender);
            Beeldmaten.Maat maat = beeldmatenVan(zender.bron).van(zender.uitvoering());
            StringBuilder builder = new StringBuilder();
            if (merk.isEmpty()) {
                merk = zender.naam;
            }
            builder.append(merk);
            if (maat == null) {
                builder.append(" \u00b7 ").append(getString(R.string.video_menu_ongemeten));
            } else {
                builder.append(" \u00b7 ").append(maat.hoogte).append('p');
                if (maat.beelden > 0) {
                    builder.append(maat.beelden);
                }
                if (maat.megabits > 0) {
                    builder.append(" \u00b7 ").append(maat.megabits).append(" Mb/s");
                }
            }
            merken.add(builder.toString());
        }
        return merken;
    }

    private static List<String> namen(List<Stroom.Spoor> sporen) {
        List<String> namen = new ArrayList<>();
        for (int i = 0; i < sporen.size(); i++) {
            namen.add(sporen.get(i).naam);
        }
        return namen;
    }

    private List<String> uitvoeringnamen() {
        List<String> namen = new ArrayList<>();
        List<Film.Uitvoering> uitvoeringen = uitvoeringen();
        for (int i = 0; i < uitvoeringen.size(); i++) {
            // The names keep the index order of uitvoeringen(), and an empty brand gets the
            // plain-version text.
            String merk = uitvoeringen.get(i).merk;
            if (merk.isEmpty()) {
                merk = getString(R.string.film_uitvoering_kaal);
            }
            namen.add(merk);
        }
        return namen;
    }

    private List<Film.Uitvoering> uitvoeringen() {
        // A playing film wins over an episode. With neither, the list is empty, so the name list
        // is empty too.
        Film speeltFilm = this.speeltFilm;
        if (speeltFilm != null) {
            return speeltFilm.uitvoeringen;
        }
        Serie.Aflevering speeltAflevering = this.speeltAflevering;
        if (speeltAflevering != null) {
            return speeltAflevering.uitvoeringen;
        }
        return new ArrayList<>();
    }

    private boolean magZien(String groep) {
        // Viewing is allowed when the pincode mode is off, when the group is not an adult group,
        // or after unlocking.
        return !"pincode".equals(Volwassen.stand(this)) || !Volwassen.groep(groep) || pinOntgrendeld;
    }

    private boolean magZienZender(String groep) {
        if (pinOntgrendeld) {
            return true;
        }
        // Beyond the adult rule, groups chosen in pincodeGroepen also need the pincode, unless it
        // was already entered.
        return magZien(groep) && !Groepkeuze.staatIn(groep, pincodeGroepen);
    }

    private void vraagPincode(String waarvoor, Runnable pinVervolg) {
        // The follow-up is stored before asking, so a correct pincode can run it.
        this.pinVervolg = pinVervolg;
        pin.vraag(waarvoor, Volwassen.pincode(this));
    }

    private void naInstallatie(Installatieuitslag.Soort soort) {
        Bijwerken.Klaar klaar = Bijwerken.klaar(this);
        // An outcome is only handled here when the screen did not take it itself and the install
        // neither succeeded nor was cancelled.
        if (!this.bijwerkscherm.naUitslag(klaar, soort) && soort != Installatieuitslag.Soort.AFGEBROKEN
                && soort != Installatieuitslag.Soort.GELUKT) {
            if (klaar != null && nietsStaatOpen()) {
                // An install that asks for user action gets the normal update screen. Every other
                // failure gets the alternative route.
                if (soort == Installatieuitslag.Soort.VRAAGT_HANDELING) {
                    bijwerkscherm.toon(klaar, true, false, false);
                    return;
                }
                bijwerkscherm.toonUitwijk(klaar, soort, false);
                return;
            }
            Log.i("player",
                    "bijwerken: uitslag=" + Installatieuitslag.woord(soort) + ", er staat iets open; alleen een melding");
            // With a screen already open, the failure is only a short message, so that screen is
            // not covered.
            toon(getString(R.string.instel_bijwerken_mislukt), 2);
        }
    }

    private Berichtenlijst.Kant berichtenkant() {
        return new Berichtenlijst.Kant() {
            @Override
            public JSONArray bewaard() {
                return Dashboard.bewaardeBerichtenlijst(SpelerActivity.this);
            }

            @Override
            public JSONArray haal() {
                return new Dashboard(SpelerActivity.this).haalBerichtenlijst();
            }

            @Override
            public String adres() {
                return SpelerActivity.this.berichtenadres;
            }

            @Override
            public void naGetoond(Set<Integer> ids) {
                // The list is taken on the calling thread, so the background thread works on that
                // list even if berichten is replaced meanwhile.
                List<Tvberichten.Bericht> inDeStand = SpelerActivity.this.berichten;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<Tvberichten.Bericht> getoondeBerichten = new ArrayList<>();
                        for (Tvberichten.Bericht bericht : Tvberichten.nogTeTonen(SpelerActivity.this, inDeStand)) {
                            if (ids.contains(bericht.id)) {
                                getoondeBerichten.add(bericht);
                            }
                        }
                        if (!getoondeBerichten.isEmpty()) {
                            Tvberichten.getoond(SpelerActivity.this, getoondeBerichten);
                            Log.i("player",
                                    "berichten: " + getoondeBerichten.size() + " getoond in het berichtencentrum");
                        }
                        // The unread count is worked out again after marking, from the same list,
                        // and written from this thread; that is why the field is volatile.
                        SpelerActivity.this.berichtenOngelezen = Tvberichten.nogTeTonen(SpelerActivity.this, inDeStand)
                                .size();
                    }
                }, "berichten-getoond").start();
            }

            @Override
            public void naLeeg() {
                // After emptying, both counters go to zero without waiting for the background
                // thread.
                SpelerActivity.this.berichtenlijst = 0;
                SpelerActivity.this.berichtenOngelezen = 0;
            }
        };
    }

    private Meldscherm.Kant meldkant() {
        return new Meldscherm.Kant() {
            @Override
            public String meldadresVoor(String soort) {
                // Every kind other than "bug" uses the wish address.
                if ("bug".equals(soort)) {
                    return SpelerActivity.this.meldadresBug;
                }
                return SpelerActivity.this.meldadresWens;
            }

            @Override
            public void naSoort(String soort) {
                if (!"bug".equals(soort)) {
                    return;
                }
                // Only a bug report asks for a log.
                Logboek.vraagOmEenLog();
            }
        };
    }

    private void planBijwerkvenster() {
        // Only one delayed offer is scheduled, 20 s after the request, no matter how often this is
        // called.
        if (bijwerkvensterGepland) {
            return;
        }
        bijwerkvensterGepland = true;
        hoofd.postDelayed(bijwerkNaBeeldKlok, 20000L);
    }

    // Tijdens het spelen blijft het scherm aan; na het stoppen gaat de vlag na 10 s weg
    private void volgSpelen(boolean speelt) {
        if (speelt) {
            schermvlag(true);
            return;
        }
        // Without the flag there is nothing to remove.
        if (schermvlag) {
            // Removing before posting means repeated stops restart the 10 s wait instead of
            // stacking removals.
            hoofd.removeCallbacks(schermvlagWeg);
            hoofd.postDelayed(schermvlagWeg, 10000L);
        }
    }

    private void schermvlag(boolean schermvlag) {
        // A pending removal is always cancelled first, so turning the flag on keeps a stop timer
        // from clearing it later.
        hoofd.removeCallbacks(schermvlagWeg);
        // Nothing changes when the value is the same, so the window flags and the log are only
        // touched on a real change.
        if (schermvlag == this.schermvlag) {
            return;
        }
        this.schermvlag = schermvlag;
        if (schermvlag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Log.i("player", "scherm: vlag ".concat(schermvlag ? "aan" : "weg"));
    }

    // Zet de vlag opnieuw, zodat het systeem hem weer oppakt
    private void houdSchermWeerAan() {
        // This runs at most once per request, because schermWeerAanhouden is reset here.
        if (schermWeerAanhouden && schermvlag) {
            schermWeerAanhouden = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void biedBijwerkenAan() {
        // The order matters because each step short-circuits: first the transfer offer, then the
        // "updated" notice, and only then the update offer. Once bijwerkvensterGehad is set, none
        // of them come back.
        if (!bijwerkvensterGehad && !biedOverstapAan() && !toonBijgewerkt()) {
            Bijwerken.Klaar klaar = Bijwerken.klaar(this);
            boolean nietsStaatOpen = nietsStaatOpen();
            boolean aan = Voorkeur.aan(this, "auto_bijwerken", false);
            boolean magStil = Installatieweg.magStil(this);
            int geprobeerd;
            if (klaar == null) {
                // Without a ready update, it counts as zero automatic attempts.
                geprobeerd = 0;
            } else {
                geprobeerd = klaar.automatischGeprobeerd;
            }
            boolean stil = Autobijwerken.stil(aan, magStil, klaar, geprobeerd);
            if (Bijwerken.vanzelfTonen(klaar, bijwerkvensterGehad, nietsStaatOpen, stil)) {
                bijwerkvensterGehad = true;
                terugstapel.open(0);
                if (stil) {
                    bijwerkscherm.toonVoor(klaar, !Settings.canDrawOverlays(this));
                    startAftelling();
                    Log.i("player",
                            "bijwerken: automatisch: " + klaar.versienaam + " aangekondigd bij het openen, over 10 s");
                    return;
                }
                String reden = Autobijwerken.waaromNiet(aan, magStil, klaar, geprobeerd);
                if (reden != null) {
                    Log.i("player", "bijwerken: automatisch: niet stil, " + reden);
                }
                bijwerkscherm.toon(klaar, true, false, biedAutomatischAan());
                Log.i("player", "bijwerken: " + klaar.versienaam + " aangeboden bij het openen");
                return;
            }
            String reden = Bijwerken.waaromNiet(klaar, bijwerkvensterGehad, nietsStaatOpen, stil);
            if (reden != null) {
                Log.i("player",
                        new StringBuilder("bijwerken: ").append(klaar.versienaam).append(" niet aangeboden, ")
                        .append(reden).append(nietsStaatOpen ? "" : " (" + watStaatOpen() + ")").toString());
            }
        }
    }

    private boolean biedAutomatischAan() {
        return Installatieweg.magStil(this) && !Voorkeur.aan(this, "auto_bijwerken", false);
    }

    private boolean toonBijgewerkt() {
        Bijwerken.Bijgewerkt bijgewerkt = Bijwerken.bijgewerkt(this);
        if (bijgewerkt == null) {
            return false;
        }
        if (!Bijwerken.naVensterTonen(bijgewerkt, Bijwerken.eigenVersiecode(this))) {
            // Na tien minuten zonder nieuwe versie geldt de poging als mislukt
            if (System.currentTimeMillis() - bijgewerkt.tijdMs > 600000L) {
                Log.i("player", "bijwerken: automatisch: " + bijgewerkt.naarVersienaam + " kwam er niet op; vlag weg");
                Bijwerken.wisBijgewerkt(this);
            }
            return false;
        }
        if (!nietsStaatOpen()) {
            Log.i("player",
                    "bijwerken: automatisch: bijgewerkt-venster wacht, er staat iets open (" + watStaatOpen() + ")");
            return false;
        }
        // The notice is wiped before the screen opens, so it is shown at most once.
        Bijwerken.wisBijgewerkt(this);
        bijwerkvensterGehad = true;
        terugstapel.open(0);
        bijwerkscherm.toonTekst(getString(R.string.bijwerk_na_titel, bijgewerkt.naarVersienaam),
                Collections.singletonList(new Changelog.Versie("", bijgewerkt.changelog)));
        Log.i("player",
                "bijwerken: automatisch: bijgewerkt naar " + bijgewerkt.naarVersienaam + " gemeld (van "
                + bijgewerkt.vanVersiecode + ")");
        return true;
    }

    private void startAftelling() {
        // Removing first keeps a single countdown chain, so restarting does not speed up the
        // count.
        hoofd.removeCallbacks(aftelKlok);
        hoofd.postDelayed(aftelKlok, 1000L);
    }

    private boolean startStil(Bijwerken.Klaar klaar) {
        if (klaar != null && klaar.bestand != null) {
            // The two notes are made in this order and short-circuit, so the update notice is only
            // stored when the attempt could be counted. If either fails, nothing is installed
            // silently.
            if (Bijwerken.noteerAutomatisch(this, klaar.versiecode) && Bijwerken.noteerBijgewerkt(this,
                    new Bijwerken.Bijgewerkt(Bijwerken.eigenVersiecode(this), klaar.versiecode, klaar.versienaam,
                    klaar.changelog, System.currentTimeMillis(), true))) {
                Log.i("player",
                        new StringBuilder("bijwerken: automatisch: ").append(klaar.versienaam)
                        .append(" stil installeren")
                        .append(Settings.canDrawOverlays(this) ? "" : ", zonder over andere apps tonen").toString());
                // The playback position is saved before the installer starts.
                bewaarPositie();
                boolean gestart = Installatieweg.start(this, klaar.bestand, true, new Installatieweg.Uitslag() {
                    @Override
                    public void na(Installatieuitslag.Soort soort) {
                        SpelerActivity.this.naInstallatie(soort);
                    }
                });
                // If the installer did not start, the update notice is removed so toonBijgewerkt
                // does not report a version that never arrived. The noted attempt stays counted.
                if (!gestart) {
                    Bijwerken.wisBijgewerkt(this);
                }
                return gestart;
            }
            Log.w("player", "bijwerken: automatisch: de poging is niet te noteren; niet stil");
        }
        return false;
    }

    private boolean vraagOverlayRecht(int tekst) {
        // With the right already granted, nothing opens and the result is false.
        if (Settings.canDrawOverlays(this)) {
            return false;
        }
        melding.kort(getString(tekst), 2);
        return openOverlayscherm();
    }

    private boolean openOverlayscherm() {
        // Some devices have no screen for this intent, and then startActivity throws. That failure
        // is logged and reported as false.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w("player", "opstarten: geen scherm voor het overlay-recht", e);
            return false;
        }
    }

    private String watStaatOpen() {
        StringBuilder builder = new StringBuilder();
        if (secties.staatOpen()) {
            builder.append(" secties");
        }
        if (menu.staatOpen()) {
            builder.append(" menu");
        }
        if (zoek.staatOpen()) {
            builder.append(" zoeken");
        }
        if (tegels.staatOpen()) {
            builder.append(" tegels");
        }
        if (actierij.staatOpen()) {
            builder.append(" rij");
        }
        if (bijwerkscherm.staatOpen()) {
            builder.append(" bijwerken");
        }
        if (meldscherm.staatOpen()) {
            builder.append(" melden");
        }
        if (berichtencentrum.staatOpen()) {
            builder.append(" berichten");
        }
        if (laadscherm.staatOpen()) {
            builder.append(" laden");
        }
        if (koppelscherm.staatOpen()) {
            // An open koppelscherm is reported as "bronvenster" while the source window is
            // showing.
            builder.append(bronvenster.staatOpen() ? " bronvenster" : " koppelen");
        }
        if (bronvenster.licentie()) {
            builder.append(" licentie");
        }
        if (opstartscherm.staatOpen()) {
            builder.append(" opstarten");
        }
        if (paneelStaatOpen()) {
            builder.append(" paneel");
        }
        if (balk.staatAan()) {
            builder.append(" balk");
        }
        Filmvenster filmvenster = this.filmvenster;
        if (filmvenster != null && filmvenster.staatOpen()) {
            builder.append(" film");
        }
        Streaminfo streaminfo = this.streaminfo;
        if (streaminfo != null && streaminfo.staatOpen()) {
            builder.append(" details");
        }
        // This text is only for logging. When none of the known screens is flagged, it falls back
        // to a generic phrase.
        if (builder.length() == 0) {
            return "een ander venster";
        }
        return "open:" + builder;
    }

    private void planBerichten() {
        // Only one delayed message offer is scheduled, 20 s after the first call.
        if (berichtenGepland) {
            return;
        }
        berichtenGepland = true;
        hoofd.postDelayed(berichtenNaBeeldKlok, 20000L);
    }

    private boolean biedBerichtenAan(boolean zonderBeeld) {
        // Only the instance that opHetScherm points to may offer messages, so an activity that is
        // finishing, destroyed or replaced returns true and leaves the offer to the one on screen.
        // The result is true when nothing more needs doing and false when the offer was skipped or
        // has to wait.
        if (!isFinishing() && !isDestroyed() && opHetScherm != null && opHetScherm.get() == this && meldscherm != null) {
            if (!berichtenGelezen) {
                // The list is not read yet, so the offer is remembered in berichtenWachten and
                // false tells the caller that it did not happen.
                berichtenWachten = true;
                return false;
            }
            List<Tvberichten.Bericht> teTonen = Tvberichten.nogTeTonen(this, berichten);
            if (teTonen.isEmpty()) {
                return true;
            }
            boolean nietsStaatOpen = nietsStaatOpen(zonderBeeld);
            if (nietsStaatOpen && !bronvenster.licentie()) {
                boolean inPlaatsVanBronvenster = zonderBeeld && bronvenster.staatOpen();
                if (inPlaatsVanBronvenster) {
                    // The ids are stored in the order titel, uitleg, melding, and the name is read
                    // next, before weg() closes the window; after weg() they can no longer be
                    // taken from it.
                    bronvensterWacht = new int[]{bronvenster.titel(), bronvenster.uitleg(), bronvenster.melding()};
                    bronvensterWachtNaam = bronvenster.naam();
                    bronvenster.weg();
                }
                if (zonderBeeld) {
                    toon("");
                }
                terugstapel.open(0);
                meldscherm.toonBerichten(teTonen, berichtenadres);
                Tvberichten.getoond(this, teTonen);
                berichtenOngelezen = 0;
                Log.i("player",
                        new StringBuilder("berichten: ").append(teTonen.size())
                        .append(" van het dashboard getoond bij het openen").append(zonderBeeld ? ", zonder beeld" : "")
                        .append(inPlaatsVanBronvenster ? ", in de plaats van het bronvenster" : "").toString());
                return true;
            }
            Log.i("player",
                    new StringBuilder("berichten: ").append(teTonen.size()).append(" overgeslagen")
                    .append(zonderBeeld ? " zonder beeld" : "").append(", ").append(watStaatOpen()).toString());
            Bijwerkscherm bijwerkscherm = this.bijwerkscherm;
            // A skip caused by the update screen is remembered in berichtenNaBijwerken, so the
            // messages can follow once that screen closes.
            if (bijwerkscherm != null && bijwerkscherm.staatOpen()) {
                berichtenNaBijwerken = true;
            }
            return false;
        }
        return true;
    }

    private boolean biedOverstapAan() {
        return biedOverstapAan(false);
    }

    private void biedOverstapAanZonderBeeld() {
        Zenders zenders = this.zenders;
        if (Overstap.naEenMinuutZonderBeeld(bijwerkvensterGepland, bijwerkvensterGehad,
                zenders != null && zenders.heeftEigenBron())) {
            biedOverstapAan(true);
        }
    }

    private boolean biedOverstapAan(boolean zonderBeeld) {
        Dashboard dashboard = new Dashboard(this);
        boolean staatEr = Overstap.staatEr(this, Overstap.opvolger(getPackageName()));
        if (Overstap.teBieden(Uitgifte.zijlading(), dashboard.overstapAan(), dashboard.overgedragen(), staatEr,
                Overstap.klaar(this) != null) && nietsStaatOpen(zonderBeeld)) {
            // An open licence window blocks the offer, even when everything else allows it.
            if (bronvenster.licentie()) {
                return false;
            }
            boolean inPlaatsVanBronvenster = zonderBeeld && bronvenster.staatOpen();
            if (inPlaatsVanBronvenster) {
                bronvensterWacht = new int[]{bronvenster.titel(), bronvenster.uitleg(), bronvenster.melding()};
                bronvensterWachtNaam = bronvenster.naam();
                bronvenster.weg();
            }
            if (zonderBeeld) {
                toon("");
            }
            // Setting bijwerkvensterGehad keeps the update offer from following the transfer
            // offer.
            bijwerkvensterGehad = true;
            terugstapel.open(0);
            bijwerkscherm.toonOverstap(staatEr, dashboard.overgedragen());
            Log.i("player",
                    zonderBeeld
                    ? "overstap: aangeboden na een minuut zonder beeld"
                    .concat(inPlaatsVanBronvenster ? ", in de plaats van het bronvenster" : "")
                    : "overstap: aangeboden bij het openen");
            return true;
        }
        return false;
    }

    private void toonOverstapOverDeWachtstand(boolean overgedragen) {
        if (overgedragen) {
            // That this app was transferred is noted even when no window can be shown.
            overgedragenGezien = true;
        }
        Bijwerkscherm bijwerkscherm = this.bijwerkscherm;
        // The window is only shown when the update screen is closed and no update or transfer
        // window appeared before.
        if (bijwerkscherm != null && !bijwerkscherm.staatOpen() && !bijwerkvensterGehad) {
            bijwerkvensterGehad = true;
            terugstapel.open(0);
            toon("");
            this.bijwerkscherm.toonOverstap(Overstap.staatEr(this, Overstap.opvolger(getPackageName())), overgedragen);
            Log.i("player", "overstap: venster over de wachtstand".concat(overgedragen ? ", deze app is overgedragen" : ""));
        }
    }

    private boolean overstapZonderBeeld(boolean overgedragen) {
        Dashboard dashboard = new Dashboard(this);
        // Eén keer per proces naar een nieuwere app laten kijken
        if (!overgedragen && dashboard.overstapAan() && !opvolgerGevraagd) {
            opvolgerGevraagd = true;
            dashboard.kijkNaarEenNieuwereApp();
        }
        // Removal of the predecessor app is only asked for once this app is linked, and it is
        // posted to the main thread.
        if (Overstap.voorganger(getPackageName()) != null && dashboard.gekoppeld()) {
            hoofd.post(new Runnable() {
                @Override
                public void run() {
                    Overstap.vraagOmVerwijderen(SpelerActivity.this, true);
                }
            });
        }
        // This only reports whether a transfer offer is due and shows nothing itself.
        return Overstap.teBieden(Uitgifte.zijlading(), dashboard.overstapAan(), overgedragen,
                Overstap.staatEr(this, Overstap.opvolger(getPackageName())), Overstap.klaar(this) != null);
    }

    private boolean nietsStaatOpen() {
        return nietsStaatOpen(false);
    }
}
