package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpelerActivity extends Activity {

    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private Stroom stroom;
    private PlayerView beeld;
    private Zenderbalk balk;
    private Instelmenu menu;
    private Streaminfo streaminfo;
    private Licentiestand licentie;
    private Radiobeeld radiobeeld;
    private Zapbeeld zapbeeld;
    private Opstartscherm opstartscherm;
    /** De zender die echt in de stroom staat. */
    private Zender inDeStroom;
    private Bronscherm bronscherm;
    private Bronvenster bronvenster;
    private int[] bronvensterWacht;
    private Tegelpaneel tegels;
    private Schermstand schermstand;
    private int overzichtWaarvandaan;

    private volatile Zenders zenders;
    private final Terugstapel terugstapel = new Terugstapel();
    private Actierij actierij;
    private Gebarenvenster gebarenvenster;
    private Melding melding;
    private final List<Zender> alle = new ArrayList<>();
    private final Uitwijkstand uitwijkstand = new Uitwijkstand();
    /** Of het internet te zien is; null zolang dat niet is nagegaan. */
    private Boolean internetNu = null;
    /** Wat de internetproef zag, voor in het log. */
    private String internetLog = "";
    private final Runnable proefInternet = new Runnable() {
        @Override
        public void run() {
            startInternetproef();
        }
    };
    private final Runnable voorstelVervalt = new Runnable() {
        @Override
        public void run() {
            if (uitwijkstand.magVervallen(System.currentTimeMillis())) vervalVoorstel(true);
        }
    };
    private boolean balkGevraagd = false;
    private Zender spelend = null;
    private Zender terugkijkVan = null;
    private String naTerugkijken = null;
    private Zender naTerugkijkenVoor = null;
    private final Map<String, Archief> archieven = new ConcurrentHashMap<>();
    private long geopendOp = 0;
    private long gekozenOp = 0;
    private int terugkomTik = 0;
    private int toestandPil = -1;
    private int afloopPil = -1;
    private long hervatVanafMs = 0;
    private int vanzelfAchterElkaar = 0;
    private boolean wachtOpNetwerk = false;
    private long laatsteToetsMs = System.currentTimeMillis();
    private Film speeltFilm;
    private Serie speeltSerie;
    private Serie.Aflevering speeltAflevering;
    private int uitvoeringNu;

    /**
     * True only while the loaded item is the chosen one; maakStroom sets inDeStroom to null, so
     * this is false after a rebuild until something sets it again.
     */
    private boolean speeltWatSpelendIs() { return spelend != null && inDeStroom == spelend; }

    /** De gevraagde zender staat al in de stroom en speelt zonder haperen. */
    private boolean speeltAlGoed(Zender zender) {
        return Opzetten.zelfdeZender(zender, spelend) && speeltWatSpelendIs()
                && stroom != null && stroom.draagtIets() && stroom.speelt() && uitwijkstand.speeltGoed();
    }

    private void slaOver(Opzetten.Ingang ingang, Zender zender) {
        stopBladeren();
        // If the stream held the chosen item, it follows the new one so speeltWatSpelendIs stays
        // true; otherwise inDeStroom keeps its value.
        if (inDeStroom == spelend) inDeStroom = zender;
        spelend = zender;
        onthoudLive(zender);
        boolean bronschermOpen = bronscherm != null && bronscherm.staatOpen();
        // The back stack is cleared only when no panel or source screen is open, so Back still
        // closes those.
        if (!paneelStaatOpen() && !bronschermOpen) terugstapel.leeg();
        Log.i("player", "opzetten: " + ingang + " overgeslagen, " + zender.naam + " speelt al");
        balkGevraagd = false;
        toonBalk();
    }

    private void maakStroom() {
        // A fresh stream carries nothing yet.
        inDeStroom = null;
        stroom = new Stroom(this, new Stroom.Kijker() {

            private long ondertitelGelogd;

        @Override public void bezig() {
            uitwijkstand.bezig(System.currentTimeMillis());
            // Tijdens het laden kijken of het internet te zien is.
            if (uitwijkstand.staatStil() && internetNu == null) {
                hoofd.removeCallbacks(proefInternet);
                hoofd.postDelayed(proefInternet, 500);
            }
            if (opstartscherm != null) opstartscherm.fase(R.string.opstart_beeld);
            if (meldVerlopen()) return;
            // A shown proposal or a known missing internet keeps its own message.
            if (voorstelStaat() == true || Boolean.FALSE.equals(internetNu)) return;
            // This generation's pill is already shown.
            int generatie = melding.generatie(); if (generatie == toestandPil) return;
            toon("");
        }

        @Override public void speelt() {
            stopTerugkomen(); stopVerlopenKlok();
            if (bronvenster.staatOpen() && bronvenster.melding() != 0 && !alle.isEmpty() && !bronvenster.licentie()) {
                bronvenster.weg();
            }
            if (bronvenster.licentie() && stroom != null && stroom.speeltDemo()) {
                bronvenster.weg();
            }
            if (bronvensterWacht != null && bronvensterWacht[2] != 0 && !alle.isEmpty()) bronvensterWacht = null;
            // Clears the probe so the next stall probes again; the result is kept only for this
            // log line.
            hoofd.removeCallbacks(proefInternet); String uitslag = internetLog; internetNu = null; internetLog = "";
            long stil = uitwijkstand.speelt(System.currentTimeMillis());
            if (stil > 0) {
                // Stillness is in ms: 2345 gives "2.3 s stil"; Locale.ROOT keeps the decimal point
                // a dot.
                telOnderbreking(String.format(Locale.ROOT, "%.1f s stil", stil / 1000.0)
                        + (uitslag.isEmpty() ? "" : ", " + uitslag), true);
            }
            if (voorstelStaat()) {
                toonVoorstel(1);
                planVerval();
                return;
            }
            int generatie = melding.generatie(); if (generatie == afloopPil) return;
            if (spelend != null && "terug".equals(spelend.soort)) {
                // Een gelukt archief wordt buiten de hoofddraad weggeschreven.
                Zender zender = spelend;
                // zender is captured because spelend may change before the thread runs.
                new Thread(() -> {
                    Archief archief = archiefVan(zender.bron);
                    // Writes only if the map still holds this same Archief, so a replaced archive
                    // is never overwritten by a stale one.
                    if (archief.gelukt() && archieven.get(zender.bron) == archief) archief.schrijf(SpelerActivity.this);
                }, "archief-gelukt").start();
            }
            // The after-replay message is shown once, then cleared.
            if (naTerugkijken != null) { String weg = naTerugkijken; naTerugkijken = null; naTerugkijkenVoor = null; melding.kort(weg, 1); }
            else toon("");
        }

        @Override public void spelenGewisseld(boolean speelt) { volgSpelen(speelt); }

        @Override public void geenGeluid(String soort) {
            melding.kort(getString(R.string.speler_geen_geluid), 2);
            Log.i("player", "speler: geen bruikbaar geluidsspoor, " + soort);
        }

        /** Er is wel geluid, maar geen beeldspoor. */
        @Override public void geenBeeld() {
            houdSchermWeerAan();
            if (opstartscherm != null) opstartscherm.nuWeg();
            if (zapbeeld != null) zapbeeld.weg();
            if (radiobeeld != null && spelend != null) {
                radiobeeld.toon(spelend, profielVan(spelend), toonnaam(spelend), landnaam(spelend));
            Log.i("player", "speler: radio, geen beeldspoor bij " + spelend.naam);
            }
        }

        @Override public void afgelopen() {
            if (spelend != null && "terug".equals(spelend.soort) && terugkijkVan != null) {
                // Under 5 s played counts as a failed replay; a longer one ran to its end and
                // returns to live.
                if (stroom == null || stroom.positie() < 5_000) terugkijkenMislukt();
                else terugNaarLive(null);
                return;
            }
            bewaarPositie();
            // When a next item is offered, no end message is shown.
            if (biedVolgendeAan()) return;
            toon(getString(R.string.film_afgelopen, spelend == null ? "" : spelend.naam), 2);
            balk.weg();
            terugstapel.leeg();
            if (bronscherm != null && bronscherm.staatOpen()) {
                if (menu != null && menu.staatOpen()) { terugstapel.open(1); terugstapel.open(3); }
            } else if (speeltFilm != null && overzichtWaarvandaan == 1 && tegels != null) { tegels.weerTonenNaAfloop(speeltFilm); }
            else if (speeltFilm == null || !toonHetOverzichtWeer()) toonSecties();
        }

        @Override public void opgegeven(int fout) {
            if (zapbeeld != null) zapbeeld.weg();
            if (opstartscherm != null) opstartscherm.nuWeg();
            if (abonnementVerlopen()) { bevestigVerlopen(); return; }
            if (meldGeenNetwerk() || meldGeenInternet()) {
                // Offline errors wait and retry rather than giving up.
                wachtOpNetwerk = true; planTerugkomen(fout);
                return;
            }
            if (spelend != null && "terug".equals(spelend.soort) && terugkijkVan != null) { terugkijkenMislukt(); return; }
            // 2001 and 2002 are the media3 network connection failed and timeout codes.
            if (fout == 2001 || fout == 2002) {
                Log.i("player", "speler: de bron is niet bereikbaar, fout " + fout);
                // The message is shown only on the first retry.
                if (terugkomTik == 0) toon(getString(R.string.speler_bron_weg), 2);
                planTerugkomen(fout); return;
            }
            eindigTerugkomen(fout);
            if (voorstelStaat()) { hoofd.removeCallbacks(voorstelVervalt); toonVoorstel(2); }
            else toon(getString(R.string.speler_opgegeven, spelend == null ? "" : spelend.naam), 2);
        }

        @Override public void hapert(int poging, long wachtMs) {
            if (abonnementVerlopen()) { stroom.pauzeer(); bevestigVerlopen(); return; }
            // An unsupported container means the replay cannot work at all.
            if (spelend != null && "terug".equals(spelend.soort) && terugkijkVan != null && stroom.laatsteFout() == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) { stroom.pauzeer(); terugkijkenMislukt(); return; }
            // A 404 on a replay moves to the next uitvoering.
            if (spelend != null && "terug".equals(spelend.soort) && terugkijkVan != null && stroom.laatsteHttp() == 404) { stroom.pauzeer(); volgendeUitvoering(); return; }
            long nu = System.currentTimeMillis();
            // Offline stalls are recorded without a message, since the offline message covers
            // them.
            if (meldGeenNetwerk() || meldGeenInternet()) { uitwijkstand.hapert(poging, true, nu); return; }
            boolean tweede = uitwijkstand.hapert(poging, false, nu);
            // A second stall that counts as an interruption needs no stall message.
            if (tweede && telOnderbreking("opnieuw verbonden" + (internetLog.isEmpty() ? "" : ", " + internetLog), false)) return;
            if (voorstelStaat()) { hoofd.removeCallbacks(voorstelVervalt); toonVoorstel(2); return; }
            // At least 1 so the plural never says zero: 2500 ms gives 2, 800 ms gives 1.
            int sec = (int) Math.max(1, wachtMs / 1000);
            toon(getResources().getQuantityString(R.plurals.speler_hapert, sec, spelend != null ? spelend.naam : "", poging, sec), 2);
        }

        @Override public void herstelt() { if (zapbeeld != null) zapbeeld.toon(SpelerActivity.this); }

        @Override public void sporenGewisseld() {
            if (actierij != null && actierij.staatOpen()) actierij.bouwOpnieuw(inhoud());
            ondertitelOnderLagen();
        }

        @Override public void ondertitel(List<Cue> cues) {
            Ondertitelstijl.toon(ondertitelView(), cues);
            // Hoogstens eens per minuut in het log.
            long nu = SystemClock.uptimeMillis();
            // Logs at most once a minute; uptimeMillis ignores wall clock changes, and 0 means not
            // logged yet.
            if (!cues.isEmpty() && (ondertitelGelogd == 0 || nu - ondertitelGelogd >= 60_000)) {
                ondertitelGelogd = nu; ondertitelInHetLog(cues.size());
            }
        }

        @Override public void beeldmaatGewisseld() { zetBeeldverhouding(Beeld.stand(SpelerActivity.this)); }

        /** Laat de oude stroom los en bouwt een nieuwe, vanaf de bewaarde positie. */
        @Override public void bouwOpnieuwOp() {
            // Runs later on the main thread, outside this callback's own call.
            hoofd.post(() -> {
                if (stroom != null && !stroom.isLosgelaten() && stroom.spoelbaar()
                        && speeltWatSpelendIs()) {
                    // Position is kept only for a seekable stream of the chosen item; otherwise
                    // hervatVanafMs is left as it was.
                    bewaarPositie();
                    hervatVanafMs = stroom.positie();
                }
                // The old stream is released before the new one is built.
                if (stroom != null) stroom.laatLos();
                maakStroom();
                hervatNaTerugkomen();
            });
        }
        }).zetOpgevenNa(opgevenNaVoorkeur());
        stroom.koppel(beeld);
        stroom.verversingVanDeApp(Schermstand.aan(this) && schermstand.kanIets());

        stroom.bijEersteBeeld(() -> {
            if (zapbeeld != null) zapbeeld.weg();
            if (streaminfo != null && streaminfo.staatOpen()) { streaminfo.toon(stroom, spelend, spelend == null ? null : naamEnMerkje(spelend)); }
            if (opstartscherm != null) opstartscherm.weg();
            long beeld = System.currentTimeMillis();
            // Measured from opening the activity and from choosing the item.
            Spelerlog.i("speler: eerste beeld van " + (spelend == null ? "?" : spelend.naam) + ", " + (beeld - geopendOp) + " ms na openen, " + (beeld - gekozenOp) + " ms na kiezen");

            houdSchermWeerAan();
            planBijwerkvenster();
            planBerichten();
            meldLicentie();
            planTempo(3000);
            if (gebarenvenster != null && Gebarenvenster.hoortVanzelf(this) && !ietsStaatOpen()) { gebarenvenster.toon(); }
        });

    }

    /** Onthoudt in de catalogus hoe ver de film of aflevering die nu speelt gekomen is. */
    private void bewaarPositie() {
        // Never saves a position for something other than the chosen item.
        if (stroom == null || zenders == null || !speeltWatSpelendIs()) return;
        Catalogus cat = zenders.catalogus();
        if (cat == null || !stroom.spoelbaar()) return;
        String id;
        if (speeltFilm != null) id = speeltFilm.sleutel;
        else if (speeltSerie != null && speeltAflevering != null) id = speeltSerie.sleutel(speeltAflevering);
        else return;
        // The catalogue key must match the playing id, so a leftover speeltFilm or speeltSerie is
        // not updated.
        if (id == null || spelend == null || !id.equals(spelend.id)) return;
        if (speeltFilm != null) { cat.onthoudPositie(bronVan(speeltFilm.bron), speeltFilm, stroom.positie(), stroom.duur()); if (tegels != null) tegels.herteken(); }
        else if (speeltSerie != null && speeltAflevering != null) {
            cat.onthoudAflevering(bronVan(speeltSerie.bron), speeltSerie, speeltAflevering, stroom.positie(), stroom.duur());
        }
    }

    /**
     * Any user input resets the count of items played one after another on their own.
     */
    @Override public void onUserInteraction() { super.onUserInteraction(); laatsteToetsMs = System.currentTimeMillis(); vanzelfAchterElkaar = 0; }

    private boolean speeltEenAflevering() { return spelend != null && "serie".equals(spelend.soort) && speeltSerie != null && speeltAflevering != null; }

    /** Het merk van de uitvoering die nu speelt, of leeg. */
    private String merkVanWatSpeelt() {
        // Returns empty for an index out of range, including -1.
        if (speeltAflevering == null || uitvoeringNu < 0 || uitvoeringNu >= speeltAflevering.uitvoeringen.size()) return "";
        return speeltAflevering.uitvoeringen.get(uitvoeringNu).merk;
    }
}
