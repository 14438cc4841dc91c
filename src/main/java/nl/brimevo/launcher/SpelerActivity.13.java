package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import org.json.JSONObject;

/** De tv-speler. */
public class SpelerActivity extends Activity {
    /** Bij terugkomen in beeld de lijst vergeten in plaats van de zender te hervatten. */
    private static volatile boolean ontkoppeldBuitenBeeld;
    /** De speler die nu in beeld staat (van onStart tot onStop). */
    private static volatile WeakReference<SpelerActivity> opHetScherm;
    /** De aflevering die met de kanaalknoppen is voorgesteld en nog niet is aangenomen. */
    private Serie.Aflevering afleveringVoorstel;
    private Afleveringpaneel afleveringen;
    private Zenderbalk balk;
    private volatile boolean berichtenGelezen;
    private boolean berichtenGepland;
    private boolean berichtenNaBijwerken;
    private Bijwerkscherm bijwerkscherm;
    private boolean bijwerkvensterGehad;
    private boolean bijwerkvensterGepland;
    private Bronscherm bronscherm;
    private Bronvenster bronvenster;
    private boolean demoGekozen;
    private Filmvenster filmvenster;
    private long hervatVanafMs;
    private Melding melding;
    private Object netwerkLuisteraar;
    private boolean overgedragenGezien;
    private boolean schermWeerAanhouden;
    private Schermstand schermstand;
    private boolean schermvlag;
    private boolean slaapGestopt;
    private long sluitTot;
    private Serie.Aflevering speeltAflevering;
    private Serie speeltSerie;
    private boolean stilNaTerugkomen;
    private boolean stilVoorOverzicht;
    private boolean stondStilBijWeggaan;
    private Stroom stroom;
    private Tegelpaneel tegels;
    private long uitBeeldOp;
    private int vanzelfAchterElkaar;
    private long verversOpMs;
    private boolean vlagBijUitBeeld;
    private long volgendeAangebodenMs;
    private boolean wachtOpNetwerk;
    private volatile Zenders zenders;
    private int zonderBeeldPogingen;
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Runnable herkans = new Runnable() { @Override public void run() { haalOp(); } };
    private final Runnable berichtenNaBeeldKlok = new Runnable() { @Override public void run() { biedBerichtenAan(false); } };
    /**
     * Read once at construction. onStart compares it with the current state to spot a handover
     * that happened during this activity's life.
     */
    private final boolean alOvergedragenBijOpbouw = Dashboard.overgedragenInDitProces();
    private final Runnable overstapZonderBeeldKlok = new Runnable() { @Override public void run() { biedOverstapAanZonderBeeld(); } };
    private final Uitwijkstand uitwijkstand = new Uitwijkstand();
    private final Runnable voorstelVervalt = new Runnable() { @Override public void run() {
        if (uitwijkstand.magVervallen(System.currentTimeMillis())) vervalVoorstel(true);
    } };
    private Zender spelend = null;
    private final Runnable verversKlok = new Runnable() { @Override public void run() { verversStil(); } };
    private final Runnable verlopenKlok = new Runnable() { @Override public void run() { tikVerlopenKlok(); } };
    private boolean vulNaTerugvalOpen = false;
    private final Runnable licentieKlok = new Runnable() { @Override public void run() {
        toetsLicentie(false);
        // Reschedules itself every hour (60 × 60 × 1000 = 3,600,000 ms), matching the first delay
        // set in onStart.
        hoofd.postDelayed(this, 60L * 60 * 1000);
    } };
    private final Runnable schermvlagWeg = new Runnable() { @Override public void run() {
        schermvlag(false);
    } };
    private final Runnable bijwerkNaBeeldKlok = new Runnable() { @Override public void run() { biedBijwerkenAan(); } };
    private final Runnable aftelKlok = new Runnable() { @Override public void run() {
        // Ticks once a second for as long as tel() returns true.
        if (bijwerkscherm != null && bijwerkscherm.tel()) hoofd.postDelayed(this, 1000);
    } };
    private final Runnable beeldmaatKlok = new Runnable() { @Override public void run() {
        onthoudBeeldmaat();
        onthoudLuidheid();
        hoofd.postDelayed(this, 15_000);
    } };
    private final Runnable terugkomen = new Runnable() { @Override public void run() {
        if (stroom != null) stroom.probeerEenKeer();
    } };
    private final Runnable slaapWaarschuwing = new Runnable() { @Override public void run() {
        waarschuwVoorSlaap();
    } };
    private final Runnable herinnerKlok = new Runnable() { @Override public void run() { herinner(); } };
    private long laatsteToetsMs = System.currentTimeMillis();
    /** Generatie van de melding die het afleveringvoorstel toont; -1 als er geen staat. */
    private int afleveringVoorstelGeneratie = -1;
    private final Runnable afleveringVoorstelVervalt = new Runnable() { @Override public void run() {
        vervalAfleveringVoorstel();
    } };

    private boolean biedVolgendeAan() {
        if (!speeltEenAflevering() || zenders == null) return false;
        Catalogus catalogus = zenders.catalogus();
        Serie serie = speeltSerie;
        Serie.Aflevering volgende = serie.volgende(speeltAflevering);
        String bron = bronVan(serie.bron);
        if (volgende == null) {
            // The catalogue forgets the "continue" entry only when the series reports it is
            // complete. Otherwise the entry stays for episodes that may still appear.
            if (catalogus != null && serie.helemaalBinnen()) catalogus.vergeetVerder(bron, serie);
            return false;
        }
        // Whether to count down depends on the setting, the number of episodes already played
        // automatically in a row, and the time since the last key press.
        boolean telAf = VolgendeAflevering.telAf(VolgendeAflevering.aan(this), vanzelfAchterElkaar,
                System.currentTimeMillis() - laatsteToetsMs);
        Log.i("player", "volgende aflevering: " + Serie.aanduiding(volgende)
                + (telAf ? ", telt af" : ", alleen voorgesteld (" + vanzelfAchterElkaar + " vanzelf)"));
        balkOnderLaag();
        afleveringen.toon(serie, accountAdresVan(bronMet(bron)), volgende);
        Catalogus.Stand stand = catalogus == null ? null : catalogus.positieVan(bron, serie.sleutel(volgende));
        if (tegels != null) tegels.hintTonen(false);
        // Stays 0 when the next episode is only proposed without a countdown.
        volgendeAangebodenMs = telAf ? System.currentTimeMillis() : 0;
        filmvenster.toonVolgende(serie, volgende, stand, accountAdresVan(bronMet(bron)), telAf);
        return true;
    }

    /** Stelt de volgende (richting > 0) of vorige aflevering voor, vanaf het staande voorstel. */
    private void stelAfleveringVoor(int richting) {
        // Stepping starts from a proposal that is still showing, so repeated channel presses walk
        // further through the episodes instead of staying one step from the playing one.
        Serie.Aflevering vanaf = afleveringVoorstelStaat() ? afleveringVoorstel : speeltAflevering;
        Serie.Aflevering aflevering = richting > 0 ? speeltSerie.volgende(vanaf) : speeltSerie.vorige(vanaf);
        if (aflevering == null) {
            // The "no next/previous" notice appears only when no proposal stands. Pressing past
            // the end keeps the current proposal on screen.
            if (!afleveringVoorstelStaat())
                melding.kort(getString(richting > 0 ? R.string.aflevering_geen_volgende : R.string.aflevering_geen_vorige), 2);
            return;
        }
        // Stepping back onto the playing episode cancels the proposal instead of offering what
        // already plays.
        if (aflevering == speeltAflevering) { vervalAfleveringVoorstel(); return; }
        afleveringVoorstel = aflevering;
        melding.blijvend(getString(richting > 0 ? R.string.aflevering_voorstel_volgende : R.string.aflevering_voorstel_vorige,
                Serie.aanduiding(aflevering)), 2, R.drawable.actie_serie);
        // Taken right after posting, so later checks compare against this exact notice.
        afleveringVoorstelGeneratie = melding.generatie();
        melding.bijTik(new Runnable() { @Override public void run() { neemAfleveringVoorstelAan(); } });
        // Removing the pending callback first means every press restarts the full 6 s expiry.
        hoofd.removeCallbacks(afleveringVoorstelVervalt);
        hoofd.postDelayed(afleveringVoorstelVervalt, 6000);
    }

    /**
     * A proposal only counts while the notice still shows the generation recorded when it was
     * posted. Once another notice replaces it, the stored episode is stale and is ignored.
     */
    private boolean afleveringVoorstelStaat() {
        return afleveringVoorstel != null && melding != null
                && melding.generatie() == afleveringVoorstelGeneratie && speeltEenAflevering();
    }

    private void neemAfleveringVoorstelAan() {
        if (!afleveringVoorstelStaat()) { vervalAfleveringVoorstel(); return; }
        Serie serie = speeltSerie;
        Serie.Aflevering aflevering = afleveringVoorstel;
        String bron = bronVan(serie.bron);
        Catalogus catalogus = zenders == null ? null : zenders.catalogus();
        Catalogus.Stand stand = catalogus == null ? null : catalogus.positieVan(bron, serie.sleutel(aflevering));
        Log.i("player", "volgende aflevering: CH-voorstel aangenomen, " + Serie.aanduiding(aflevering));
        // The position of the current episode is saved before switching, so it can be resumed
        // later.
        bewaarPositie();
        vervalAfleveringVoorstel();
        melding.weg();
        new Filmvensterkant().naAfleveringAfspelen(serie, aflevering, stand == null ? 0 : stand.positieMs);
    }

    private void vervalAfleveringVoorstel() {
        hoofd.removeCallbacks(afleveringVoorstelVervalt);
        if (afleveringVoorstel == null) return;
        // Read before the fields are cleared. The notice is removed only if it is still the
        // proposal's own, so a newer notice is left alone.
        boolean staatNog = melding != null && melding.generatie() == afleveringVoorstelGeneratie;
        afleveringVoorstel = null;
        afleveringVoorstelGeneratie = -1;
        if (staatNog) { melding.bijTik(null); melding.weg(); }
    }

    @Override protected void onResume() {
        super.onResume();
        if (Overstap.opvolgerKwamBinnen(this)) Overstap.openOpvolger(this);
    }

    @Override protected void onStart() {
        super.onStart();
        // Cleared in onStop only if it still points to this instance, so a newer player's
        // reference survives.
        opHetScherm = new WeakReference<>(this);
        Bijwerken.weerVoorop(this);
        if (Demobron.neemAntwoord()) hoofd.post(demoAntwoord);
        hoofd.removeCallbacks(licentieKlok); hoofd.postDelayed(licentieKlok, 3_600_000);
        laadHerinneringen();
        // Pas tijdens dit leven overgedragen: het scherm opnieuw opbouwen.
        if (!alOvergedragenBijOpbouw && !overgedragenGezien && Dashboard.overgedragenInDitProces()) {
            // The flag is set before recreate so this instance rebuilds only once. The new
            // instance reads the handover at construction and will not recreate again.
            overgedragenGezien = true; recreate(); return;
        }
        if (Overstap.voorganger(getPackageName()) != null)
            Overstap.vraagOmVerwijderen(this, new Dashboard(this).gekoppeld());
        hoofd.removeCallbacks(overstapZonderBeeldKlok);
        if (Overstap.opvolger(getPackageName()) != null) hoofd.postDelayed(overstapZonderBeeldKlok, 60_000);
        berichtenGepland = false;
        schermWeerAanhouden = true;
        zonderBeeldPogingen = 9;
        hoofd.removeCallbacks(berichtenNaBeeldKlok);
        hoofd.removeCallbacks(berichtenZonderBeeldKlok);
        hoofd.postDelayed(berichtenZonderBeeldKlok, 60_000);
        berichtenGelezen = false;
        new Thread(this::leesDeMeldstand, "meldstand").start();
        // Registered only once per visible period. onStop unregisters it and sets it to null.
        if (netwerkLuisteraar == null) netwerkLuisteraar = Verbinding.luister(this, () -> {
                    uitwijkstand.netwerkWeg(System.currentTimeMillis());
                    Log.i("player", "verbinding: netwerk weg");
                },
                () -> {
                    // Acts only when playback is waiting for the network. Otherwise a returning
                    // connection changes nothing.
                    if (wachtOpNetwerk && stroom != null) {
                        wachtOpNetwerk = false; stopTerugkomen();
                        Spelerlog.i("herstel: netwerk terug"); stroom.probeerOpnieuw();
                    }
                });
        if (zenders != null && !overgedragenGezien
                && (!zenders.heeftBronnen() || demoAchterHetKoppelscherm(zenders)))
            hoofd.postDelayed(demoGekozen && zenders.heeftBronnen() ? eigenBronWacht : herkans, 3000);
        hoofd.removeCallbacks(beeldmaatKlok); hoofd.postDelayed(beeldmaatKlok, 15_000);
        if (vulNaTerugvalOpen) { hoofd.removeCallbacks(vulNaTerugval); hoofd.postDelayed(vulNaTerugval, 2000); }
        if (verversOpMs > 0) {
            // Logged in whole minutes with integer division, so 90,000 ms shows as 1.
            long naarVers = Voorkeur.wachtTotVerversen(verversOpMs, System.currentTimeMillis(), 60_000L);
            hoofd.removeCallbacks(verversKlok); hoofd.postDelayed(verversKlok, naarVers);
            Log.i("player", "speler: verversen over " + naarVers / 60_000 + " minuten");
        }
        // De stroom is bij onStop losgelaten: opnieuw maken en verder kijken.
        if (stroom != null && stroom.isLosgelaten()) {
            maakStroom();
            if (ontkoppeldBuitenBeeld) { ontkoppeldBuitenBeeld = false; vergeetDeLijst(); return; }
            if (zenders != null && zenders.keuzeVeranderd()) {
                Spelerlog.i("speler: terug in beeld, de afspeellijst is intussen veranderd, wisselen");
                pasBronToe();
                return;
            }
            hervatNaTerugkomen();
        }
    }

    private void hervatNaTerugkomen() {
        if (spelend != null) {
            Spelerlog.i("speler: terug in beeld, " + spelend.naam + " weer opzetten"
                    + (hervatVanafMs > 0 ? " vanaf " + hervatVanafMs / 1000 + " s" : ""));
            // Carries over whether playback was paused when leaving, then resets it so it applies
            // to one return only.
            stilNaTerugkomen = stondStilBijWeggaan;
            stondStilBijWeggaan = false;
            kijk(Opzetten.Ingang.HERVATTEN, spelend);
        }
        else Spelerlog.i("speler: terug in beeld, er speelde nog niets");
    }

    @Override
    protected void onStop() {
        super.onStop();
        sluitTot = 0;
        stopTerugkomen();
        stopVerlopenKlok();
        // Copied before wisSlaaptimer, so the resume check below uses the state from before the
        // timer was cleared.
        boolean slaapGestopt = this.slaapGestopt;
        wisSlaaptimer();
        sluitRij();
        Verbinding.stop(this, netwerkLuisteraar);
        netwerkLuisteraar = null;
        hoofd.removeCallbacks(landcodesOvernemen);
        hoofd.removeCallbacks(licentieKlok);
        hoofd.removeCallbacks(herinnerKlok);
        vervalHerinnering();
        hoofd.removeCallbacks(berichtenNaBeeldKlok);
        hoofd.removeCallbacks(berichtenZonderBeeldKlok);
        hoofd.removeCallbacks(bijwerkNaBeeldKlok);
        bijwerkvensterGepland = false; hoofd.removeCallbacks(aftelKlok);
        // Leaving during the countdown means no update. The previous layer is restored unless the
        // window keeps it.
        if (bijwerkscherm != null && bijwerkscherm.staatVoorOpen()) {
            Log.i("player", "bijwerken: automatisch: uit beeld tijdens de aftelling; niet bijgewerkt");
            if (bijwerkscherm.terug() && !bijwerkscherm.laatDeLaagEronderStaan()) herstelVorigeLaag();
        }
        Bijwerken.nietMeerVoorop(this);
        bijwerkvensterGehad = bijwerkscherm != null && bijwerkscherm.staatOpen();
        berichtenNaBijwerken = false;
        hoofd.removeCallbacks(meetTempo);
        if (schermstand != null) schermstand.terug();
        // Compared with this instance so a newer player's reference is not wiped.
        if (opHetScherm != null && opHetScherm.get() == this) opHetScherm = null;
        uitBeeldOp = System.currentTimeMillis();
        vlagBijUitBeeld = schermvlag;
        schermvlag(false);

        hoofd.removeCallbacks(herkans); hoofd.removeCallbacks(eigenBronWacht);
        hoofd.removeCallbacks(verversKlok);
        hoofd.removeCallbacks(overstapZonderBeeldKlok);
        onthoudLuidheid();
        hoofd.removeCallbacks(beeldmaatKlok);
        if (filmvenster != null) filmvenster.stopAftellen();
        bewaarPositie();
        // Computed before laatLos, while the stream can still be queried. It is true only for
        // seekable streams that were paused, or stopped for the overview.
        stondStilBijWeggaan = stroom != null && !stroom.isLosgelaten() && stroom.spoelbaar()
                && (!stroom.speelt() || stilVoorOverzicht);
        if (stroom != null && !stroom.isLosgelaten()) {
            // Positie onthouden om bij terugkomen vanaf daar te hervatten.
            if (!slaapGestopt && speeltWatSpelendIs()) hervatVanafMs = stroom.spoelbaar() ? stroom.positie() : 0;
            stroom.laatLos();
        }
    }

    @Override protected void onDestroy() {
        hoofd.removeCallbacks(voorstelVervalt);
        hoofd.removeCallbacks(terugkomen);
        hoofd.removeCallbacks(verlopenKlok);
        hoofd.removeCallbacks(slaapWaarschuwing); hoofd.removeCallbacks(slaapStop);
        hoofd.removeCallbacks(schermvlagWeg);
        unregisterReceiver(schermwacht);
        super.onDestroy();
        hoofd.removeCallbacks(herkans); hoofd.removeCallbacks(eigenBronWacht);
        hoofd.removeCallbacks(overstapZonderBeeldKlok);
        hoofd.removeCallbacks(verversKlok);
        if (bronvenster != null) bronvenster.weg();
        hoofd.removeCallbacks(licentieKlok);
        Afspeelpoort.laatLos(licentieGeweigerd);
        if (bronscherm != null) bronscherm.weg();
        if (balk != null) balk.weg();
        if (stroom != null) { stroom.laatLos(); stroom = null; }
    }

    private void leesBewaard() {
        File f = new File(Opslag.dir(this), "speler.json");
        if (!f.exists()) return;
        // Any read or parse error only logs. Fields keep the values they had before.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            StringBuilder hele = new StringBuilder();
            // readLine drops line breaks. JSON does not need them between tokens.
            for (String l; (l = r.readLine()) != null;) hele.append(l);
            JSONObject d = new JSONObject(hele.toString());
            laatsteSleutel = d.optString("laatste", "");
            laatsteNaam = d.optString("laatste_naam", "");
            laatsteAdres = d.optString("laatste_adres", "");
            // A missing flag is treated as an expiring address.
            laatsteAdresVerloopt = d.optBoolean("laatste_adres_verloopt", true);
            leesFavorieten(d);
        } catch (Exception e) { Log.w("player", "speler.json onleesbaar (" + e.getClass().getSimpleName() + ")"); }
    }

    private Zender laatste() {
        return Zenders.laatsteUit(alle, laatsteSleutel, laatsteAdres);
    }

    private void bewaar() {
        try {
            JSONObject d = new JSONObject();
            // When nothing plays, the previous values are written back, so the file keeps the last
            // channel.
            d.put("laatste", spelend == null ? laatsteSleutel : spelend.sleutel());
            d.put("laatste_naam", spelend == null ? laatsteNaam : spelend.naam);
            d.put("laatste_adres", spelend == null ? laatsteAdres : spelend.adres);
            d.put("laatste_adres_verloopt", adresVanNuVerloopt());
            Opslag.schrijfHeel(new File(Opslag.dir(this), "speler.json"), d.toString());
        } catch (Exception e) { Log.w("player", "speler.json niet te bewaren", e); }
        // The in-memory "last" values follow live channels only, while the file above takes
        // whatever plays.
        if (spelend != null && "live".equals(spelend.soort)) {
            laatsteSleutel = spelend.sleutel();
            laatsteNaam = spelend.naam;
            laatsteAdres = spelend.adres;
        }
    }

    private boolean adresVanNuVerloopt() {
        // Falls back to the stored flag when nothing plays or the channel's list is unknown.
        if (spelend == null || zenders == null) return laatsteAdresVerloopt;
        Afspeellijst lijst = zenders.bronVan(spelend);
        return lijst == null ? laatsteAdresVerloopt : lijst.adresVerloopt();
    }
}
