package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Player screen that holds the playback state; the inner Kant classes take the callbacks from its
 * menus, windows and panels.
 */
public class SpelerActivity extends Activity {

    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private Schermstand schermstand;
    private Instelmenu menu;
    private Bronscherm bronscherm;
    private Bronregels bronmenu;
    private Opstartscherm opstartscherm;
    private Herinneringen herinneringen;
    private Herinnervenster herinnervenster;
    private Bijwerkscherm bijwerkscherm;
    private Film gezichtFilm;
    private int gezichtPlek;
    private Zoekscherm zoek;
    private Gebarenvenster gebarenvenster;
    private Stroom stroom;
    private Zenderkolom kolom;
    private Tegelpaneel tegels;
    private Afleveringpaneel afleveringen;

    /** Vanuit welk overzicht het huidige venster geopend werd. */
    private int overzichtWaarvandaan;

    /** Het overzicht dat open stond toen een persoon uit het filmvenster gekozen werd. */
    private int gezichtOverzicht = 0;

    /** Groepen die niet in de lijst staan: zelf verborgen, of achter de pincode. */
    private Set<String> verborgenGroepen = new java.util.LinkedHashSet<>();
    private Set<String> pincodeGroepen = new java.util.LinkedHashSet<>();
    private final Terugstapel terugstapel = new Terugstapel();
    private final List<Zender> alle = new ArrayList<>();
    private final List<String> groepen = new ArrayList<>();
    private Landindeling landindeling = Landindeling.LEEG;
    private final List<Zender> getoond = new ArrayList<>();

    /** Het voorvoegsel per zender, berekend over de zenders in de lijst. */
    private Map<String, String> voorvoegsels = new LinkedHashMap<>();
    private Zender spelend = null;
    private Zender zenderVoorHetVoorbeeld;
    /** Hoeveel ophaalrondes van de zenderlijst nu bezig zijn. */
    private final AtomicInteger rondesBezig = new AtomicInteger();

    /**
     * Starts at creation time, so the first offer is not counted as automatic before any key.
     */
    private long laatsteToetsMs = System.currentTimeMillis();
    private long volgendeAangebodenMs;
    private int vanzelfAchterElkaar;

    private Film speeltFilm;
    private Serie speeltSerie;
    private Serie.Aflevering speeltAflevering;

    private long hervatVanafMs;
    private int uitvoeringNu;

    private Melding melding;
    private volatile boolean castKoppelbaar;
    private boolean zoekWachtOnderHetBeeld;

    private volatile Zenders zenders;

    private long slaapStopOp;          // moment; 0 = geen slaaptimer
    private int slaapMinuten;
    /** Het afspelen is stilgezet om een overzicht te tonen. */
    private boolean stilVoorOverzicht;

    // Tijdens wachten voor de wijziging van de pincode
    private Pincode pin;
    private Runnable pinVervolg;
    private boolean pinNieuw;
    private boolean pinWijzigen;

    /**
     * Callbacks from the settings menu. Many settings take effect only through recreate.
     */
    private class Menukant implements Instelmenu.Kant {
        /**
         * Changing the PIN takes two steps: first the current PIN is asked, then pinVervolg opens
         * entry of the new one.
         */
        public void naPincodeWijzigen() {
            pinWijzigen = true;
            pinVervolg = () -> {
                pinNieuw = true;
                pin.nieuw();
            };
            pin.huidige(Volwassen.pincode(SpelerActivity.this));
        }

        public void bijwerken() {
            naarBijwerkscherm(3);
        }

        /**
         * Haalt de zenderlijst op een aparte draad opnieuw op en neemt hem
         * daarna op de hoofddraad over; daarna worden gids en abonnement ververst.
         */
        public void ververs() {
            // Only one refresh round at a time; a request while one is running only shows a
            // message.
            if (rondesBezig.get() > 0) {
                toon(getString(R.string.instel_ververs_al_bezig));
                return;
            }
            rondesBezig.incrementAndGet();
            toon(getString(R.string.instel_ververs_bezig));
            new Thread(() -> {
                if (neemVormRondeOp()) {
                    hoofd.post(() -> planVerversen());
                }
                List<Zender> vers;
                // The counter is lowered and ophalenKlaar runs even when alle throws, so the guard
                // above does not stay shut. After a throw, the guide and subscription are not
                // fetched.
                try {
                    // Without zenders the round yields an empty list and so ends as a failure.
                    vers = zenders == null ? new ArrayList<>()
                            : zenders.alle(true, vorderingNaarHetScherm(true));
                } finally {
                    rondesBezig.decrementAndGet();
                    ophalenKlaar();
                }
                hoofd.post(() -> {
                    // An empty list counts as a failed refresh: the current list is kept and only
                    // the cause, if known, is shown.
                    if (vers.isEmpty()) {
                        laadschermWeg();
                        var o = ophaalOorzaak();
                        toon(o == null ? getString(R.string.instel_ververs_mislukt)
                                : getString(R.string.instel_ververs_niet, getString(Ophaalfout.label(o))), 2);
                        return;
                    }
                    neemOver(vers);
                    var o = ophaalOorzaak();
                    if (o != null) {
                        melding.kort(getString(R.string.instel_ververs_niet, getString(Ophaalfout.label(o))), 2);
                    } else {
                        melding.kort(getResources().getQuantityString(R.plurals.instel_ververs_klaar,
                                alle.size(), alle.size()), 1);
                    }
                });
                // These run on the worker thread right after the post, without waiting for
                // neemOver on the main thread, and also when the list came back empty.
                haalGids(true);
                haalAbonnement(true);
            }, "zenders-verversen").start();
        }

        public void gebaren() {
            gebarenvenster.toon();
        }

        public void naBeeldLaden() {
            recreate();
        }

        public void naAchterstand() {
            recreate();
        }

        public void naAutostartAan() {
            vraagOverlayRecht(R.string.instel_start_bij_boot_recht);
        }

        public void naAutoBijwerkenAan() {
            // Op een tv is het recht om over andere apps te tekenen nodig.
            if (Opstarten.opEenTv(SpelerActivity.this) && !Settings.canDrawOverlays(SpelerActivity.this)) {
                bijwerkscherm.toonRecht(true);
            }
        }

        public void naDecoder() {
            recreate();
        }

        public int slaaptimerMinuten() {
            // Reports 0 once no timer runs, even if slaapMinuten still holds an older value.
            return slaapStopOp > 0 ? slaapMinuten : 0;
        }

        public long slaaptimerStopOp() {
            return slaapStopOp;
        }

        public void naSlaaptimer(int minuten) {
            zetSlaaptimer(minuten);
        }

        public void naBeeldtempo() {
            boolean aan = Schermstand.aan(SpelerActivity.this);
            if (stroom != null) {
                stroom.verversingVanDeApp(aan && schermstand.kanIets());
            }
            if (aan) {
                planTempo(0);
            } else {
                // Switching off stops pending measurements and restores the screen mode.
                hoofd.removeCallbacks(meetTempo);
                schermstand.terug();
            }
        }

        public void naStroomvorm() {
            recreate();
        }

        public void naTaal() {
            recreate();
        }

        public void naAccent() {
            Accent.meldWissel();
            recreate();
        }

        public void naSchaal() {
            recreate();
        }

        public void naBeeldverhouding(String waarde) {
            zetBeeldverhouding(waarde);
        }

        public void naOndertitel() {
            Ondertitelstijl.zet(ondertitelView(), SpelerActivity.this, "menu");
        }

        public Instelregel afspeellijstenInGebruik() {
            return bronmenu.inGebruik(zenders, () -> {
                toonAfspeellijsten();
            });
        }

        public void toonAfspeellijsten() {
            openAfspeellijsten(3, null);
        }

        public List<Instelregel> leesregels() {
            return overzicht();
        }

        public Instelregel landen() {
            var keuze = Landen.keuze(SpelerActivity.this);
            var landen = landindeling.telling(keuze);

            // Geen regel zonder landen, of met alleen "onbekend" en niets gekozen.
            if (landen.size() == 1 && "onbekend".equals(landen.get(0).sleutel)
                    && keuze.isEmpty()) return null;
            if (landen.isEmpty()) return null;
            var sleutels = new Object[landen.size()];
            var regels = new String[landen.size()];
            for (int i = 0; i < landen.size(); i++) {
                var t = landen.get(i);
                int naamId = Landen.naam(t.sleutel);
                sleutels[i] = t.sleutel;
                // Name id 0 means no known country name, so the raw key is shown.
                regels[i] = getString(R.string.instel_land_telling,
                        naamId == 0 ? t.sleutel : getString(naamId), t.aantal);
            }
            return Instelregel.vinkjes(getString(R.string.instel_landen), "zender_landen",
                    sleutels, regels, Landen.keuze(SpelerActivity.this)).metId("landen");
        }

        public void naLanden() {
            ververLanden();
        }

        public List<Groepkeuze.Telling> groepen() {
            // A copy, so adding the PIN groups does not change verborgenGroepen.
            var dicht = new java.util.LinkedHashSet<>(verborgenGroepen);
            dicht.addAll(pincodeGroepen);
            return Groepkeuze.inLijst(inDeLijst(), dicht);
        }

        public void naGroepen() {
            vulGetoond();
            // Prefixes depend on which channels are in the list, so they are recomputed after
            // every group change.
            voorvoegsels = Zenders.voorvoegsels(inDeLijst());
            vulGroepen();
            ververSecties();
            ververBalk();
        }

    }

    private class Kolomkant implements Zenderkolom.Kant {
        public void naVerlaten() {
            sluitKolom();
        }

        public void naProgramma(Zender zender, Gids.Uitzending u) {
            if (zender == null || u == null) return;
            // Afgelopen: terugkijken; nog niet begonnen: herinnervenster; anders erheen zappen.
            if (u.stop <= Gids.moment()) {
                terugkijken(zender, u);
                return;
            }
            // Without a reminder window an upcoming programme falls through to zapping.
            if (u.start > Gids.moment() && herinnervenster != null) {
                // "nu" holds only when this channel is playing and no preview of another channel
                // is in front of it.
                boolean nu = spelend != null
                        && zender.sleutel().equals(spelend.sleutel())
                        && (zenderVoorHetVoorbeeld == null
                        || zenderVoorHetVoorbeeld.sleutel().equals(spelend.sleutel()));
                herinnervenster.toon(zender, u, naamEnMerkje(zender)[0],
                        herinneringen().heeft(zender.sleutel(), u.start), nu);
                return;
            }
            zapNaarProgramma(Opzetten.Ingang.GIDS_PROGRAMMA, zender);
        }

        public boolean herinnerd(Zender zender, Gids.Uitzending u) {
            return zender != null && u != null
                    && herinneringen().heeft(zender.sleutel(), u.start);
        }
    }

    private class Herinnerkant implements Herinnervenster.Kant {
        public void naHerinneren(Zender zender, Gids.Uitzending u) {
            // Een bestaande herinnering gaat weg, anders komt er een bij.
            if (herinneringen == null) herinneringen = new Herinneringen();
            // Reminders are keyed by channel key and start time; setting one that exists removes
            // it instead.
            boolean weg = herinneringen.weg(zender.sleutel(), u.start);
            if (weg) {
                Log.i("player", "herinnering: weg, " + u.titel);
                melding.kort(getString(R.string.herinner_weggehaald), 2, R.drawable.actie_herinnering);
            } else {
                herinneringen.zet(new Herinneringen.Herinnering(zender.bron, zender.sleutel(), zender.adres,
                        naamEnMerkje(zender)[0], u.titel, u.start, u.stop));
                Log.i("player", "herinnering: gezet, " + u.titel + " om " + klokVan(u.start));
                melding.kort(getString(R.string.herinner_gezet, klokVan(u.start)), 2, R.drawable.actie_herinnering);
            }
            // Stored after every change, both when adding and when removing.
            herinneringen.bewaar(SpelerActivity.this);
            herinner();
            if (kolom != null) {
                kolom.ververs();
                kolom.neemFocus();
            }
        }

        public void naKijken(Zender zender, Gids.Uitzending u) {
            zapNaarProgramma(Opzetten.Ingang.HERINNERVENSTER_KIJKEN, zender);
        }
    }

    private class Filmvensterkant implements Filmvenster.Kant {
        public void naAfspelen(Film film, long vanaf) {
            tegels.hintTonen(true);
            // Dezelfde film die voor het overzicht stil stond: gewoon verder spelen.
            if (film == speeltFilm && stilVoorOverzicht && stroom != null
                    && !stroom.isLosgelaten()) {
                sluitHetOverzicht();
                stilVoorOverzicht = false;
                if (vanaf == 0) stroom.spoelNaar(0);
                stroom.zetSpelen(true);
                return;
            }
            sluitHetOverzicht();
            var uitvoering = film.eerste();
            speeltFilm = film;
            speeltSerie = null;
            speeltAflevering = null;
            uitvoeringNu = 0;
            hervatVanafMs = vanaf;
            var zender = film.alsZender(bronVan(film.bron), uitvoering);
            kijk(Opzetten.Ingang.FILM, zender);
        }

        public void naAfleveringAfspelen(Serie serie, Serie.Aflevering aflevering, long vanaf) {
            // Dezelfde aflevering die voor het overzicht stil stond: gewoon verder spelen.
            if (aflevering == speeltAflevering && serie == speeltSerie
                    && stilVoorOverzicht && stroom != null && !stroom.isLosgelaten()) {
                afleveringen.weg();
                sluitHetOverzicht();
                stilVoorOverzicht = false;
                if (vanaf == 0) stroom.spoelNaar(0);
                stroom.zetSpelen(true);
                return;
            }
            afleveringen.weg();
            sluitHetOverzicht();
            vervalAfleveringVoorstel();
            // Geen toets sinds de volgende aflevering werd aangeboden: telt als vanzelf achter elkaar.
            if (volgendeAangebodenMs > 0 && laatsteToetsMs < volgendeAangebodenMs)
                vanzelfAchterElkaar++;
            volgendeAangebodenMs = 0;
            var serieState = serie == speeltSerie
                    ? VolgendeAflevering.uitvoeringZoals(aflevering, merkVanWatSpeelt()) : 0;
            // serieState is 0 for a different series. An index past the last version falls back to
            // the first version.
            var uitvoering = serieState < aflevering.uitvoeringen.size()
                    ? aflevering.uitvoeringen.get(serieState) : aflevering.eerste();
            speeltFilm = null;
            speeltSerie = serie;
            speeltAflevering = aflevering;
            uitvoeringNu = serieState;
            hervatVanafMs = vanaf;
            var zender = serie.alsZender(
                    bronVan(serie.bron), aflevering, uitvoering);
            kijk(Opzetten.Ingang.AFLEVERING, zender);
        }

        public boolean gezichtenAanwijsbaar() {
            if (zoek == null || zenders == null || !zenders.levertVod()) return false;
            // The face links are hidden when the search is already in person mode from this
            // window, or when a face was already chosen in this chain.
            if (overzichtWaarvandaan == 2 && zoek.inPersoonstand()) return false;
            if (terugstapel.gezichtInDezeKeten()) return false;
            return castKoppelbaar;
        }

        public void naPersoon(Film film, Personen.Persoon persoon,
                              int hoofdPlek) {
            if (zoek == null) {
                naSluiten();
                return;
            }
            gezichtFilm = film;
            gezichtPlek = hoofdPlek;
            // The origin must be saved before overzichtWaarvandaan becomes 2, or the overview to
            // return to is lost.
            gezichtOverzicht = overzichtWaarvandaan;
            if (overzichtWaarvandaan == 1 && tegels != null) tegels.weg();
            zoekWachtOnderHetBeeld = false;
            balkOnderLaag();
            terugstapel.open(10);
            overzichtWaarvandaan = 2;
            zoek.toonPersoonUitVenster(persoon);
        }

        public void naSluiten() {
            var naar = afleveringen != null && afleveringen.staatOpen()
                    ? Overgangen.naar("afleveringvenster", wereldNu())
                    : Overgangen.naar("filmvenster", wereldNu());
            // When the earlier position cannot be restored, the section overview is shown instead.
            if (!herstelStandplaats(naar)) {
                toonSecties();
                return;
            }
            if (tegels != null) tegels.hintTonen(true);
        }

        public void naKijklijst(Film film, boolean erop) {
            if (zenders == null || film == null) return;
            var catalogus = zenders.catalogus();
            // Without a catalogue nothing changes and no message is shown.
            if (catalogus != null) {
                catalogus.zetKijklijst(bronVan(film.bron), film.sleutel, erop);
                melding.kort(getString(erop ? R.string.kijklijst_erop : R.string.kijklijst_eraf), 2);
            }
        }
    }

    private class Bronvensterkant implements Bronvenster.Kant {
        public void opstartschermWeg() {
            if (opstartscherm != null) opstartscherm.nuWeg();
        }

        public void getoond(boolean vanuitKnop, String ondertitel) {
            // Alleen als het menu of het bronscherm open staat krijgt het koppelvlak de focus.
            if ((menu == null || !menu.staatOpen())
                    && (bronscherm == null || !bronscherm.staatOpen())) return;
            var vlak = findViewById(R.id.koppelen_vlak);
            if (vlak != null) {
                vlak.setFocusable(true);
                // Posted, so the focus request runs after the current work on the view's thread.
                vlak.post(vlak::requestFocus);
            }
        }
    }

}
