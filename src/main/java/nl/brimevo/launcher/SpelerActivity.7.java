package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.common.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpelerActivity extends Activity {

    private final Handler hoofd = new Handler(Looper.getMainLooper());

    private Stroom stroom;
    private Melding melding;
    private Zapbeeld zapbeeld;
    private Zenderbalk balk;
    private Laadscherm laadscherm;
    private Filmvenster filmvenster;
    private Afleveringpaneel afleveringen;
    private Radiobeeld radiobeeld;
    private Bronscherm bronscherm;
    private Bijwerkscherm bijwerkscherm;
    private volatile Zenders zenders;
    private final Terugstapel terugstapel = new Terugstapel();
    private ListView groepenLijst;
    private ListView zenderLijst;
    private final List<String> groepen = new ArrayList<>();
    private final List<Zender> getoond = new ArrayList<>();
    private Ontdubbeling ontdubbeling = Ontdubbeling.GEEN;
    private final Map<String, Beeldmaten> beeldmaten = new LinkedHashMap<>();
    private final Map<String, Luidheidgeheugen> luidheid = new LinkedHashMap<>();
    private final Map<String, Uitwijken> uitwijken = new LinkedHashMap<>();
    private final Uitwijkstand uitwijkstand = new Uitwijkstand();
    private Boolean internetNu = null; // null: wordt nog getoetst
    private String internetLog = "";
    private final Runnable proefInternet = new Runnable() {
        @Override public void run() { startInternetproef(); }
    };
    private Map<String, String> groepnamen = new LinkedHashMap<>();
    private Map<String, String> voorvoegsels = new LinkedHashMap<>();
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();
    private boolean balkGevraagd = false;
    /** De zender waarvan het adres nu in de stroom zit. */
    private Zender inDeStroom;
    /** De laatst gekozen zender. */
    private Zender spelend = null;
    /** De zender waarvan de luidheidscorrectie nu geleerd wordt. */
    private Zender geluidVan;
    private Film gezichtFilm;
    private long hervatVanafMs;
    private int overzichtWaarvandaan;
    private boolean slaapGestopt;
    private Serie.Aflevering speeltAflevering;
    private Film speeltFilm;
    private Serie speeltSerie;
    private boolean spoelRechts;
    private int spoelStappen;
    private boolean stilNaTerugkomen;
    private int uitvoeringNu;
    private boolean wachtOpNetwerk;
    private boolean zoekWachtOnderHetBeeld;
    private Zender terugkijkVan = null;
    private Gids.Uitzending terugkijkt = null;
    private Zender terugkijkUit = null;
    private String naTerugkijken = null;
    private Zender naTerugkijkenVoor = null;
    private boolean wisseltNu = false;
    private long gekozenOp = 0;
    /**
     * This reposts itself every 15000 ms. kijk restarts it, so the first save comes 15 s after a
     * zap.
     */
    private final Runnable beeldmaatKlok = new Runnable() {
        @Override public void run() {
            onthoudBeeldmaat();
            onthoudLuidheid();
            hoofd.postDelayed(this, 15000);
        }
    };

    private List<Instelregel> overzicht() {
        List<Instelregel> regels = new ArrayList<>();
        final Dashboard dashboard = new Dashboard(this);
        regels.add(Instelregel.infoActie(getString(R.string.instel_over_uitvoering),
                getString(R.string.instel_over_versie_merk, appVersie()), new Runnable() {
            @Override public void run() { zoekZelfNaarEenUpdate(); }
        }).metId("versie"));
        final List<String> watNieuw = Changelog.lees(this, Bijwerken.eigenVersiecode(this));
        if (!watNieuw.isEmpty()) {
            regels.add(Instelregel.actie(getString(R.string.instel_over_nieuw), new Runnable() {
                @Override public void run() {
                    bijwerkscherm.toonTekst(getString(R.string.instel_over_nieuw), watNieuw, true);
                }
            }).metId("wat-nieuw"));
        }
        Instelregel licentie = Licentiestand.regel(this, Licentiestand.lees(this), Serverklok.nu());
        if (licentie != null) {
            regels.add(licentie);
        }
        Instelregel partner = Partnermerk.regel(this);
        if (partner != null) {
            regels.add(partner);
        }
        // Gekoppeld: de code komt pas op verzoek in beeld; anders staat hij er gewoon.
        final String koppelcode = dashboard.koppelcode();
        // When linked, the code is shown only on request. Otherwise it is listed directly, even
        // when empty.
        if (dashboard.gekoppeld() && !koppelcode.isEmpty()) {
            regels.add(Instelregel.infoActie(getString(R.string.instel_over_koppelcode),
                    getString(R.string.instel_over_gekoppeld), new Runnable() {
                @Override public void run() {
                    melding.kort(getString(R.string.koppelen_code, koppelcode), 1);
                }
            }).metId("koppelcode"));
        } else {
            regels.add(Instelregel.info(getString(R.string.instel_over_koppelcode),
                    koppelcode).metId("koppelcode"));
        }
        long gedeeld = Logboek.verstuurdOp(this);
        // The log line is shown only once a send time above 0 is stored.
        if (gedeeld > 0) {
            regels.add(Instelregel.info(getString(R.string.instel_over_log),
                    new SimpleDateFormat(getString(R.string.vorm_datum_log), Taal.getoond(this))
                    .format(new Date(gedeeld))).metId("log-gedeeld"));
        }
        regels.add(Privacyregel.regel(this, new Runnable() {
            @Override public void run() { toonPrivacy(); }
        }));
        regels.add(Instelregel.info(getString(R.string.instel_over_zenders),
                Sectiemenu.opgemaakt(this, bereikbareZenders())).metId("aantal-zenders"));
        // Het aantal gidszenders telt alleen de gidsen van de ingestelde bronnen.
        List<String> ingestelde = new ArrayList<>();
        // Without loaded zenders no source is counted, so the guide total comes out as 0.
        if (zenders != null) {
            for (Afspeellijst bron : zenders.bronnen()) {
                ingestelde.add(bron.id());
            }
        }
        int inGids = 0;
        for (Gids g : Zenders.vanDeKeuze(gidsen, ingestelde)) {
            inGids += g.zenders();
        }
        regels.add(Instelregel.info(getString(R.string.instel_over_gids),
                Sectiemenu.opgemaakt(this, inGids)).metId("aantal-gids"));
        return regels;
    }

    private String appVersie() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return getString(R.string.instel_over_onbekend);
        }
    }

    private boolean rondInGroepen(int stap) {
        int nieuw = Cursor.rondDoel(stap, groepenLijst.getSelectedItemPosition(),
                groepen.size() - 1);
        // A negative target from Cursor.rondDoel means no move. Returning false leaves the key
        // unhandled here.
        if (nieuw < 0) {
            return false;
        }
        groepenLijst.setSelection(nieuw);
        return true;
    }

    private boolean rondInZenders(int stap, KeyEvent event) {
        int nieuw = Cursor.rondDoel(stap, zenderLijst.getSelectedItemPosition(),
                zenderLijst.getCount() - 1);
        if (nieuw < 0) {
            return false;
        }
        // The key is still reported as handled on a repeat, so holding it down stops at the end
        // instead of passing the key on.
        if (event.getRepeatCount() == 0) { // bij ingedrukt houden niet rondspringen
            zenderLijst.setSelection(nieuw);
        }
        return true;
    }

    private Gids.Uitzending nuOp(Zender zender) {
        Gids gids = gidsen.get(zender.bron);
        // This gives null when the zender's source has no guide.
        return gids == null ? null : gids.nu(gidsIdVan(zender));
    }

    private ArrayAdapter<String> regels(List<String> namen) {
        return new ArrayAdapter<String>(this, R.layout.speler_zender, R.id.naam, namen) {
            @Override public View getView(int positie, View hergebruik, ViewGroup parent) {
                // A row view is inflated only when there is none to reuse. The text is set on
                // every call because recycled rows keep old text.
                if (hergebruik == null) {
                    hergebruik = Vormen.alsGroepregel(LayoutInflater.from(getContext())
                            .inflate(R.layout.speler_zender, parent, false));
                }
                ((TextView) hergebruik.findViewById(R.id.naam))
                        .setText(Zenders.groepnaam(getItem(positie), groepnamen));
                return hergebruik;
            }
        };
    }

    private void kijk(final Opzetten.Ingang ingang, final Zender zender) {
        // While wisseltNu is set, every request to play is dropped.
        if (wisseltNu) {
            return;
        }
        Log.i("player", "opzetten: " + ingang + ", " + (zender == null ? "-" : zender.naam));
        if (slaapGestopt) {
            wisSlaaptimer();
        }
        sluitRij();
        vervalVoorstel(false);
        uitwijkstand.zap();
        hoofd.removeCallbacks(proefInternet);
        internetNu = null; // niet de oude stand gebruiken terwijl de nieuwe nog loopt
        internetLog = "";
        bewaarPositie(); // de positie van de vorige zender, voordat de nieuwe komt
        spelend = zender;
        ververGeelInHetMenu();
        onthoudLive(zender);
        if (!paneelStaatOpen() && !"terug".equals(zender.soort)) {
            volgDeSpelendeWereld();
        }
        if (radiobeeld != null) {
            radiobeeld.weg();
        }
        // Een lopende zoekwacht hoort bij de vorige opzet.
        zoekWachtOnderHetBeeld = false;
        boolean paneelOp = paneelStaatOpen()
                || (bronscherm != null && bronscherm.staatOpen());
        if (!paneelOp) {
            boolean uitLandsportRij = overzichtWaarvandaan != 0 && !"live".equals(zender.soort)
                    && !"terug".equals(zender.soort);
            boolean uitTerugkijkenNaarGids = terugstapel.gezichtBovenDeZenderlijst()
                    && gezichtFilm != null;
            // When coming from a row to a non-live item, the back stack is left as it is if screen
            // 2 is on top or a film view sits above the channel list.
            if (uitLandsportRij
                    && (terugstapel.bovenste() == 2 || uitTerugkijkenNaarGids)) {
                // de terugstapel blijft zoals hij is
            } else {
                // The stack is rebuilt from scratch. Only entries 4, 5 or 6 are reopened, and 10
                // is reopened only when a film was showing. With vanaf 0 the stack simply stays
                // empty.
                int vanaf = uitLandsportRij ? terugstapel.ingangVanDeKeten() : 0;
                boolean naarFilm = uitLandsportRij && terugstapel.bovenste() == 10
                        && gezichtFilm != null;
                // De stapel opnieuw opbouwen vanaf de ingang van de keten.
                terugstapel.leeg();
                if (vanaf == 4 || vanaf == 5 || vanaf == 6) {
                    terugstapel.open(vanaf);
                }
                if (naarFilm) {
                    terugstapel.open(10);
                }
            }
        }
        // Live and catch-up clear the film, series and episode state. Other kinds keep it.
        if ("live".equals(zender.soort) || "terug".equals(zender.soort)) {
            speeltFilm = null;
            speeltSerie = null;
            speeltAflevering = null;
            uitvoeringNu = 0;
        }
        // Catch-up state is kept only while a catch-up item is playing.
        if (!"terug".equals(zender.soort)) {
            terugkijkVan = null;
            terugkijkt = null;
            terugkijkUit = null;
        }
        // This compares object identity. The pending after-catch-up action survives only when this
        // exact Zender instance is chosen again.
        if (zender != naTerugkijkenVoor) {
            naTerugkijken = null;
            naTerugkijkenVoor = null;
        }
        // Removing before posting restarts the 15 s clock at each zap, so there is never more than
        // one pending run.
        hoofd.removeCallbacks(beeldmaatKlok);
        hoofd.postDelayed(beeldmaatKlok, 15000);
        meldAfloop(true);
        stopBladeren();
        balkGevraagd = false; // vers zappen, vers balkje
        toonBalk();
        gekozenOp = System.currentTimeMillis();
        wachtOpNetwerk = false;
        stopTerugkomen();
        stopVerlopenKlok();
        if (zapbeeld != null) {
            zapbeeld.toon(this);
        }
        melding.bezig(zender.naam, 0);
        // Bij een terugkijk-zender zoeken we het adres van het programma uit de gids;
        // zo niet, dan speelt de live-stream.
        final Gids.Uitzending programma = "terug".equals(zender.soort) ? terugkijkt : null;
        // Het adres opzoeken kan duren, dus buiten de hoofdthread.
        new Thread(new Runnable() {
            @Override public void run() {
                // Stays empty on failure. The main-thread step checks for that instead of
                // receiving the exception.
                String adres = "";
                try {
                    // This runs off the main thread and reads the volatile zenders field. If
                    // zenders is null or a lookup throws, the catch logs it and adres stays empty,
                    // which the posted step below treats as a failure.
                    Afspeellijst lijst = zenders.bronVan(zender);
                    if (programma != null) {
                        if (lijst != null) {
                            Archief archief = archiefVan(zender.bron);
                            adres = lijst.terugkijkadres(zender, programma.start, programma.stop,
                                    archief.klok());
                        }
                    } else {
                        // Without a known playlist source, the address stored on the Zender itself
                        // is used.
                        adres = lijst == null ? zender.adres : lijst.speeladres(zender);
                    }
                } catch (Exception e) {
                    Log.w("player", "speler: geen adres voor " + zender.naam, e);
                }
                final String uiteindelijk = adres;
                hoofd.post(new Runnable() {
                    @Override public void run() {
                        // If the stream is gone by the time this posted step runs, nothing is
                        // played or changed.
                        if (stroom == null) {
                            return;
                        }
                        if (laadscherm != null) {
                            laadscherm.weg();
                        }
                        // An empty address for a catch-up programme falls back to live with a
                        // message. An empty address for anything else only shows the error.
                        if (uiteindelijk.isEmpty() && programma != null) {
                            terugNaarLive(getString(R.string.terugkijken_geen_archief));
                            return;
                        }
                        if (uiteindelijk.isEmpty()) {
                            toon(getString(R.string.speler_fout, zender.naam));
                            return;
                        }
                        Log.i("player", "speler: adres klaar na "
                                + (System.currentTimeMillis() - gekozenOp) + " ms");
                        // Catch-up always gives up after a fixed 12000 ms and gets no second try
                        // on a 404. Other streams use the user's preference.
                        stroom.zetOpgevenNa(programma != null ? 12000 : opgevenNaVoorkeur());
                        stroom.zetGeenHerkansOp404(programma != null);
                        if ("live".equals(zender.soort)) {
                            hervatVanafMs = 0; // een live-stroom hervat niet
                            stilNaTerugkomen = false;
                            geluidVoor(zender);
                            volgOnthoudenTempo(zender);
                            stroom.naamVoorHetLog(zender.naam);
                            stroom.zet(uiteindelijk);
                            inDeStroom = zender;
                        } else {
                            // De geleerde correctie van de live-zender bewaren en loslaten.
                            onthoudLuidheid();
                            // Clearing geluidVan stops later calls to onthoudLuidheid from storing
                            // a correction for a stream that is no longer live.
                            geluidVan = null;
                            stroom.naamVoorHetLog(zender.naam);
                            // hervatVanafMs is used for this one start and then reset, so the next
                            // video does not resume at the same point.
                            stroom.zetVideo(uiteindelijk, hervatVanafMs);
                            inDeStroom = zender;
                            hervatVanafMs = 0; // eenmalig
                            // Na terugkomen eerst gepauzeerd blijven staan.
                            if (stilNaTerugkomen) {
                                stilNaTerugkomen = false;
                                stroom.zetSpelen(false);
                                if ((filmvenster != null && filmvenster.staatOpen())
                                        || (afleveringen != null && afleveringen.staatOpen())) {
                                    balk.weg();
                                }
                            }
                        }
                        if ("live".equals(zender.soort)) {
                            bewaar();
                        }
                    }
                });
            }
        }, "zender-openen").start();
    }

    private void spoel(int seconden) {
        spoel(seconden, true);
    }

    private void spoel(int seconden, boolean merk) {
        if (stroom.spoelbaar()) {
            // Seconds are multiplied as a long, so 30 becomes 30000L ms. Nothing happens when the
            // stream cannot be seeked.
            stroom.spoel(seconden * 1000L);
            if (merk) {
                balkGevraagd = false;
                toonBalk();
            }
        }
    }

    /**
     * Each press adds 10 s to the label. Three presses to the right show 30, and a change of
     * direction or a hidden label starts again at 10.
     */
    private void spoelMerk(boolean fwd) {
        TextView merk = (TextView) findViewById(R.id.spoel_merk);
        // Stappen tellen op zolang het merk zichtbaar is en de richting gelijk blijft.
        if (merk.getVisibility() != View.VISIBLE || fwd != spoelRechts) {
            spoelStappen = 0;
        }
        spoelRechts = fwd;
        spoelStappen++;
        merk.setText(getString(fwd ? R.string.spoel_vooruit : R.string.spoel_terug,
                spoelStappen * 10));
        merk.setBackground(Vormen.venster(this));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) merk.getLayoutParams();
        lp.gravity = (fwd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        merk.setLayoutParams(lp);
        // Cancelling the running fade and resetting alpha makes a half-faded label fully visible
        // again.
        merk.animate().cancel();
        merk.setAlpha(1f);
        merk.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the hide delay with each press.
        hoofd.removeCallbacks(spoelMerkWeg);
        hoofd.postDelayed(spoelMerkWeg, getResources().getInteger(R.integer.spoel_merk_blijft));
    }

    /** De landnaam van de zender, of leeg als het land onbekend is. */
    private String landnaam(Zender zender) {
        int id = Landen.naam(Landen.vanZender(zender));
        // Resource id 0 means the country is unknown, which gives an empty name.
        return id == 0 ? "" : getString(id);
    }

    /** Naam en kwaliteitsmerkje voor het zapbeeld. */
    String[] naamEnMerkje(Zender zender) {
        Profiel profiel = profielVan(zender);
        String naam = toonnaam(zender);
        return new String[] {
                Zenders.zonderKwaliteit(naam, profiel),
                Zenders.kwaliteit(naam, profiel) };
    }

    /** De naam zoals de kiezer hem toont; bij radio zonder landvoorvoegsel. */
    private String toonnaam(Zender zender) {
        String naam = Zenders.toonnaam(ontdubbeling.metGroep(zender), voorvoegsels);
        // Radio names lose their country prefix. Other names are kept as toonnaam builds them.
        return Zenders.radio(zender, deeltIn()) ? Zenders.zonderLandvoorvoegsel(naam) : naam;
    }

    private void onthoudBeeldmaat() {
        // Alleen live-zenders krijgen een onthouden beeldmaat.
        if (spelend == null || stroom == null || !"live".equals(spelend.soort)) {
            return;
        }
        Format beeld = stroom.beeldformaat();
        if (beeld == null || beeld.height <= 0) {
            return;
        }
        final Beeldmaten maten = beeldmatenVan(spelend.bron);
        // The frame rate is rounded, so 29.97 gives 30. A missing or zero rate is stored as 0.
        int framesPerSec = beeld.frameRate > 0 ? Math.round(beeld.frameRate) : 0;
        // This is integer division with truncation: 8,500,000 gives 8, and anything under
        // 1,000,000 gives 0.
        int doorvoerMbps = (int) (stroom.doorvoer() / 1000000L);
        // The file is written on a separate thread, and only when onthoud reports a change.
        if (maten.onthoud(spelend.uitvoering(), beeld.height, framesPerSec, doorvoerMbps)) {
            new Thread(new Runnable() {
                @Override public void run() {
                    maten.schrijf(SpelerActivity.this);
                }
            }).start();
        }
    }

    /**
     * De id waaronder deze zender in de gids staat. Kent de gids de zender zelf
     * niet, dan wordt bij ontdubbeling een andere uitvoering gezocht die hij wel kent.
     */
    private String gidsIdVan(Zender zender) {
        // A null zender gives an empty id rather than an exception.
        if (zender == null) {
            return "";
        }
        Gids gids = gidsen.get(zender.bron);
        // The zender's own id is used when there is no guide for its source, deduplication is off,
        // or the guide knows the id. Otherwise the first known variant is taken, and if none is
        // known the own id is used.
        if (gids == null || !ontdubbeling.aan() || gids.kent(zender.id)) {
            return zender.id;
        }
        for (Zender lid : ontdubbeling.uitvoeringen(zender)) {
            if (gids.kent(lid.id)) {
                return lid.id;
            }
        }
        return zender.id;
    }

    /**
     * The memory for each source is read once on first use and then kept in the map for the life
     * of the activity.
     */
    private Luidheidgeheugen luidheidVan(String bron) {
        Luidheidgeheugen geheugen = luidheid.get(bron);
        if (geheugen == null) {
            geheugen = Luidheidgeheugen.lees(this, bron);
            luidheid.put(bron, geheugen);
        }
        return geheugen;
    }

    private void geluidVoor(Zender zender) {
        // Eerst de geleerde correctie van de vorige zender bewaren.
        onthoudLuidheid();
        // geluidVan is set even when there is no stream yet, so a later onthoudLuidheid knows
        // which zender to save for.
        geluidVan = zender;
        if (stroom == null || zender == null) {
            return;
        }
        stroom.geluidVoor(zender.naam,
                luidheidVan(zender.bron).correctie(zender.uitvoering()));
    }

    private void onthoudLuidheid() {
        if (geluidVan == null || stroom == null || !"live".equals(geluidVan.soort)) {
            return; // geen live-geluid van geweest, niets te bewaren
        }
        final Luidheidgeheugen geheugen = luidheidVan(geluidVan.bron);
        if (geheugen.onthoud(geluidVan.uitvoering(), stroom.geleerdeGeluidscorrectie())) {
            new Thread(new Runnable() {
                @Override public void run() {
                    geheugen.schrijf(SpelerActivity.this);
                }
            }).start();
        }
    }

    /**
     * This is read once per source and cached, like the loudness memory.
     */
    private Beeldmaten beeldmatenVan(String bron) {
        Beeldmaten maten = beeldmaten.get(bron);
        if (maten == null) {
            maten = Beeldmaten.lees(this, bron);
            beeldmaten.put(bron, maten);
        }
        return maten;
    }

    private void onthoudKeuze(Zender zender) {
        // Nothing is stored when deduplication is off. The write happens on a separate thread, and
        // only when kies reports a change.
        if (zender == null || !ontdubbeling.aan()) {
            return;
        }
        final Keuzes keuzes = keuzesVan(zender.bron);
        if (keuzes.kies(ontdubbeling.groepsleutelVan(zender), zender.uitvoering())) {
            new Thread(new Runnable() {
                @Override public void run() {
                    keuzes.schrijf(SpelerActivity.this);
                }
            }).start();
        }
    }

    private void wisselNaarUitvoering(Opzetten.Ingang ingang, Zender zender) {
        // The choice is stored before kijk, and the dedup and group lists are refilled after it,
        // so they reflect the new choice.
        onthoudKeuze(zender);
        sluitRij();
        kijk(ingang, zender);
        vulOntdubbeling();
        vulGroepen();
    }

    /**
     * This is read once per source and cached, like the loudness memory.
     */
    private Uitwijken uitwijkenVan(String bron) {
        Uitwijken uitwijken = this.uitwijken.get(bron);
        if (uitwijken == null) {
            uitwijken = Uitwijken.lees(this, bron);
            this.uitwijken.put(bron, uitwijken);
        }
        return uitwijken;
    }

}
