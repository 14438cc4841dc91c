package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

public class SpelerActivity extends Activity {

    /**
     * All retry and sleep runnables are posted here, so they run on the main thread.
     */
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private Stroom stroom;
    private Melding melding;
    private Opstartscherm opstartscherm;

    private Sectiemenu secties;
    private Bronscherm bronscherm;
    private Zenderbalk balk;
    private Instelmenu menu;
    private Streaminfo streaminfo;
    private Tegelpaneel tegels;
    private Bronvenster bronvenster;
    private Meldscherm meldscherm;
    private Terugvalvenster terugvalvenster;
    private Gebarenvenster gebarenvenster;
    private Herinnervenster herinnervenster;
    private Zoekscherm zoek;
    private Actierij actierij;
    private Afleveringpaneel afleveringen;
    private Berichtenlijst berichtencentrum;
    private Bijwerkscherm bijwerkscherm;
    private boolean bijwerkvensterGehad;
    private Filmvenster filmvenster;
    private ListView groepenLijst;
    private ListView zenderLijst;
    private Bijwerken.Klaar klaarstaandeVersie;
    private Zenderkolom kolom;
    private Koppelscherm koppelscherm;
    private Laadscherm laadscherm;
    private Pincode pin;
    private Zendervenster zendervenster;
    private boolean chVastgehouden;
    private long laatsteZapStap;
    private boolean langeTerugLoopt;
    private boolean rechtsUitDeSecties;
    private boolean stilVoorOverzicht;
    private boolean terugkomLangzaam;
    private int terugkomTik;

    // De rij die opent bij het loslaten van omhoog (1) of omlaag (2); 0 is geen.
    private int rijBijLoslaten = 0;

    private final Terugstapel terugstapel = new Terugstapel();
    private final Bladeren bladeren = new Bladeren();
    private final List<Zender> zichtbaar = new ArrayList<>();
    private boolean balkGevraagd = false;

    private int groep = 0;

    /** De zender die nu beeld levert. */
    private Zender spelend = null;

    /** Of er een CH-toets is ingedrukt. */
    private boolean chGezien = false;

    private boolean gidsklokNaOk = false;

    private final Runnable terugkomen = new Runnable() {
        @Override
        public void run() {
            // stroom can be null when the retry fires, so this guards against it.
            if (stroom != null) stroom.probeerEenKeer();
        }
    };

    private boolean slaapGestopt;
    private int slaapMinuten;
    private long slaapStopOp;
    /**
     * -1 means no sleep warning is shown.
     */
    private int slaapGeneratie = -1;

    private final Runnable slaapWaarschuwing = new Runnable() {
        @Override
        public void run() {
            waarschuwVoorSlaap();
        }
    };

    private final Runnable slaapStop = new Runnable() {
        @Override
        public void run() {
            stopVoorSlaap();
        }
    };

    /** Geeft elke toets aan het scherm of venster dat nu open staat, anders aan de speler. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This runs before any window check, so chGezien is set even when an open window swallows
        // the CH key. A first press resets the hold state, so the 200 ms pacing in chVasthouden
        // starts from zero.
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            chGezien = true;
            // Een nieuwe druk: het vasthouden begint opnieuw.
            if (event.getRepeatCount() == 0) {
                chVastgehouden = false;
                laatsteZapStap = 0;
            }
        }
        // Back is consumed on the way down before any window is asked, so no window sees Back
        // here. The real step happens on release in onKeyUp. startTracking is what makes
        // onKeyLongPress fire and event.isTracking() true on release.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Terug wordt bij het loslaten afgehandeld; volgen maakt een lange druk herkenbaar.
            if (event.getRepeatCount() == 0) event.startTracking();
            return true;
        }
        // Net rechts uit de secties gestapt: herhalingen van die druk tellen niet.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && rechtsUitDeSecties) {
            if (event.getRepeatCount() > 0) return true;
            rechtsUitDeSecties = false;
        }
        // The order of these checks is the priority between windows. The first open one gets the
        // key, so moving a check changes which window wins when several are open.
        if (pin != null && pin.staatOpen()) {
            return pin.toets(keyCode);
        }
        if (bijwerkscherm != null && bijwerkscherm.staatOpen()) {
            return bijwerkscherm.toets(keyCode);
        }
        if (meldscherm != null && meldscherm.staatOpen()) {
            return meldscherm.toets(keyCode);
        }
        if (terugvalvenster != null && terugvalvenster.staatOpen()) {
            return terugvalvenster.toets(keyCode);
        }
        if (gebarenvenster != null && gebarenvenster.staatOpen()) {
            return gebarenvenster.toets(keyCode);
        }
        if (herinnervenster != null && herinnervenster.staatOpen()) {
            return herinnervenster.toets(keyCode, event);
        }
        // All repeats are swallowed while the streaminfo is open, including CH repeats. Only the
        // first CH press falls through to zapping.
        if (streaminfo != null && streaminfo.staatOpen()) {
            if (event.getRepeatCount() > 0) return true;
            // De CH-toetsen gaan langs de streaminfo door naar het zappen.
            if (keyCode != KeyEvent.KEYCODE_CHANNEL_UP && keyCode != KeyEvent.KEYCODE_CHANNEL_DOWN) {
                return streaminfo.toets(keyCode);
            }
        }
        if (berichtencentrum != null && berichtencentrum.staatOpen()) {
            return berichtencentrum.toets(keyCode) || super.onKeyDown(keyCode, event);
        }
        if (bronvenster != null && bronvenster.staatOpen()
                && koppelscherm != null && koppelscherm.staatOpen()
                && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (bronscherm != null && bronscherm.staatOpen() && keyCode != KeyEvent.KEYCODE_BACK) {
            // A blocking load screen explains itself with a short message. A non-blocking one
            // swallows the key silently.
            if (laadscherm != null && laadscherm.staatOpen() && laadscherm.blokkeert()) {
                melding.kort(getString(R.string.laden_toets), 2);
                return true;
            }
            if (laadscherm != null && laadscherm.staatOpen()) return true;
            if (koppelscherm != null && koppelscherm.staatOpen()) return true;
            return bronscherm.toets(keyCode);
        }
        if (menu != null && menu.staatOpen()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getRepeatCount() > 0) return true;
            return menu.toets(keyCode) || super.onKeyDown(keyCode, event);
        }
        // The start screen swallows every key except Back. Only OK with a ready version does
        // something.
        if (opstartscherm != null && opstartscherm.staatOpen() && keyCode != KeyEvent.KEYCODE_BACK) {
            // Met een klaarstaande versie opent OK het bijwerkscherm.
            Bijwerken.Klaar klaar = klaarstaandeVersie;
            if (klaar != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
                opstartscherm.nuWeg();
                bijwerkvensterGehad = true;
                terugstapel.open(0);
                bijwerkscherm.toon(klaar, false, false, biedAutomatischAan());
                Log.i("player", "bijwerken: " + klaar.versienaam + " geopend vanaf het opstartscherm");
            }
            return true;
        }
        if (laadscherm != null && laadscherm.staatOpen() && laadscherm.blokkeert()
                && keyCode != KeyEvent.KEYCODE_BACK) {
            melding.kort(getString(R.string.laden_toets), 2);
            return true;
        }
        if (koppelscherm != null && koppelscherm.staatOpen() && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if (zendervenster != null && zendervenster.staatOpen()) {
            return zendervenster.toets(keyCode);
        }
        if (filmvenster != null && filmvenster.staatOpen()) {
            return filmvenster.toets(keyCode);
        }
        // De kleurtoetsen gaan voor panelen en ander spelergedrag.
        if (Actieindeling.isKleurtoets(keyCode)) {
            return kleurtoets(keyCode, event);
        }
        if (actierij != null && actierij.staatOpen()) {
            return actierij.toets(keyCode, event.getRepeatCount()) || super.onKeyDown(keyCode, event);
        }
        if (afleveringen != null && afleveringen.staatOpen()) {
            return afleveringen.toets(keyCode) || super.onKeyDown(keyCode, event);
        }
        if (tegels != null && tegels.staatOpen()) {
            return tegels.toets(keyCode) || super.onKeyDown(keyCode, event);
        }
        if (zoek != null && zoek.staatOpen()) {
            return zoek.toets(keyCode) || super.onKeyDown(keyCode, event);
        }

        if (secties != null && secties.staatOpen()) {
            return secties.toets(keyCode) || super.onKeyDown(keyCode, event);
        }

        // Inside the panel the column gets the key first, then the focus moves between groups,
        // channels and column.
        if (paneelStaatOpen()) {
            // Een open kolom krijgt de toets eerst.
            if (kolom.staatOpen() && kolom.toets(keyCode, event)) return true;
            // Kolom open maar de focus nog in de zenderlijst: rechts gaat de kolom in, links sluit hem.
            if (kolom.staatOpen() && !kolom.metFocus() && zenderLijst.hasFocus()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    kolom.neemFocus();
                    zetPaneelHint(R.string.speler_paneel_hint_kolom);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    sluitKolom();
                    Cursor.naar(groepenLijst, groep);
                    return true;
                }
            }
            // Links vanuit de zenderlijst: terug naar de groepen.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && zenderLijst.hasFocus()) {
                Cursor.naar(groepenLijst, groep);
                return true;
            }
            if (zenderLijst.hasFocus() && rondInZenders(keyCode, event)) return true;
            // Rechts vanuit de groepen: naar de gekozen zender in de lijst.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && groepenLijst.hasFocus()
                    && zenderLijst.getCount() > 0) {
                Cursor.naar(zenderLijst, zenderLijst.getSelectedItemPosition());
                return true;
            }
            // Rechts vanuit de zenderlijst opent de kolom.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && zenderLijst.hasFocus()
                    && !kolom.staatOpen()) {
                openKolom();
                return true;
            }
            if (groepenLijst.hasFocus() && rondInGroepen(keyCode)) return true;
            // Links vanuit de groepen verlaat het paneel.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && groepenLijst.hasFocus()
                    && event.getRepeatCount() == 0) {
                verlaatPaneel();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        // Staat de slaapmelding, dan antwoordt OK daarop.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0 && slaapPilStaat()) {
            antwoordSlaap();
            return true;
        }
        // De herinneringsmelding: OK neemt hem aan.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0 && herinnerPilStaat()) {
            neemHerinneringAan();
            return true;
        }
        // Het voorstel: OK neemt het aan.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0 && voorstelStaat()) {
            neemVoorstelAan();
            return true;
        }
        // Het afleveringsvoorstel: OK neemt het aan.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0 && afleveringVoorstelStaat()) {
            neemAfleveringVoorstelAan();
            return true;
        }
        // Wat niet live is, heeft eigen afspeeltoetsen.
        Zender huidig = spelend;
        // Anything that is not live takes OK, play and pause as pause/resume and left/right as
        // seeking. CH keys and other keys fall through to the zap switch below.
        if (huidig != null && !"live".equals(huidig.soort)) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                stroom.pauzeerOfSpeel();
                // This is cleared before toonBalk so the bar shows as a plain bar and not as one
                // that was asked for.
                balkGevraagd = false;
                toonBalk();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                spoel(-10);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                spoel(10);
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    stroom.pauzeerOfSpeel();
                    balkGevraagd = false;
                    toonBalk();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    spoel(-10);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    spoel(10);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return omlaag(event);
                case KeyEvent.KEYCODE_DPAD_UP:
                    return omhoog(event);
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    stroom.pauzeerOfSpeel();
                    balkGevraagd = false;
                    toonBalk();
                    return true;
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Tijdens het bladeren kiest OK de zender; anders opent het paneel.
                if (bladeren.aan()) {
                    bevestigBladeren();
                    return true;
                }
                volgDeSpelendeWereld();
                terugstapel.open(0);
                toonPaneel();
                gidsklokNaOk = true;
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                blader(+1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                blader(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                return omhoog(event);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return omlaag(event);
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // A repeat means the key is held, so it steps at a fixed pace instead of jumping.
                // The first press jumps at once. While an episode plays, CH proposes the
                // neighbouring episode instead of zapping.
                if (event.getRepeatCount() > 0) return chVasthouden(+1, event);
                if (speeltEenAflevering()) {
                    stelAfleveringVoor(+1);
                    return true;
                }
                stopBladeren();
                springNaar(+1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (event.getRepeatCount() > 0) return chVasthouden(-1, event);
                if (speeltEenAflevering()) {
                    stelAfleveringVoor(-1);
                    return true;
                }
                stopBladeren();
                springNaar(-1);
                return true;
            case KeyEvent.KEYCODE_INFO:
                // After a hold of Streaminfo.VASTHOUDEN_MS the streaminfo opens. Once it is open,
                // the check near the top swallows further repeats, so it opens only once per hold.
                if (event.getRepeatCount() > 0) {
                    // Lang genoeg vastgehouden: de streaminfo in plaats van de balk.
                    if (event.getEventTime() - event.getDownTime()
                            >= Streaminfo.VASTHOUDEN_MS) openStreaminfo();
                    return true;
                }
                event.startTracking();
                stopBladeren();
                balkGevraagd = false;
                if (balk.staatAan()) {
                    balk.weg();
                } else {
                    toonBalk();
                }
                return true;
        }
        Log.i("player", "speler: onbekende toets " + keyCode + " ("
                + KeyEvent.keyCodeToString(keyCode) + ")");
        return super.onKeyDown(keyCode, event);
    }

    /** Opent de streaminfo van de spelende zender als er verder niets open staat. */
    private boolean openStreaminfo() {
        if (streaminfo == null || spelend == null || stroom == null
                || paneelStaatOpen() || ietsStaatOpen()) {
            return false;
        }
        sluitRij();
        balk.weg();
        streaminfo.toon(stroom, spelend, spelend == null ? null : naamEnMerkje(spelend));
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // After a handled long press the framework marks the release as cancelled. So release goes
        // to the langeTerugLoopt branch in onKeyUp and not to the short-press step.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            langeTerugLoopt = true;
            toonSluitpil();
            return true;
        }
        // Consuming these also marks their release as cancelled. A long press on up therefore
        // never opens the row on release.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_INFO) {
            // Een lange druk op omhoog of info krijgt geen standaardgedrag.
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every up/down release clears the pending row. The row opens only when the released key
        // is the one that asked for it (1 up, 2 down).
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                && rijBijLoslaten != 0) {
            // De rij opent pas bij het loslaten van de toets die hem vroeg.
            int rij = rijBijLoslaten;
            rijBijLoslaten = 0;
            if (rij == (keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : 2)
                    && !event.isCanceled() && !ietsStaatOpen()
                    && (streaminfo == null || !streaminfo.staatOpen())) {
                toonRij(rij, null);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // Een korte druk op Terug: een stap terug.
            langeTerugLoopt = false;
            onBackPressed();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isCanceled() && langeTerugLoopt) {
            langeTerugLoopt = false;
            toonSluitpil();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) rechtsUitDeSecties = false;
        // n and the name are read before bevestigBladeren because confirming ends the browsing. An
        // out-of-range cursor logs "?".
        if ((keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)
                && chVastgehouden) {
            chVastgehouden = false;
            laatsteZapStap = 0;
            if (bladeren.aan() && !event.isCanceled() && !ietsStaatOpen() && (streaminfo == null
                    || !streaminfo.staatOpen())) {
                // Na het vasthouden kiest het loslaten de zender onder de cursor.
                int n = bladeren.stappen();
                int cursor = bladeren.cursor();
                String naam = cursor >= 0 && cursor < zichtbaar.size()
                        ? zichtbaar.get(cursor).naam : "?";
                bevestigBladeren();
                Spelerlog.i("zappen: vastgehouden, " + n + " stappen, losgelaten op " + naam);
                return true;
            }
            stopBladeren();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Vastgehouden CH-toets: bladeren in een vast tempo; kiezen volgt bij het loslaten. */
    private boolean chVasthouden(int richting, KeyEvent event) {
        // This always returns true, so held CH repeats never reach the default handling, even when
        // zapping is not possible. magStap allows at most one step per 200 ms of event time.
        if (!kanZappen() || speeltEenAflevering()) return true;
        if (!Vasthouden.magStap(laatsteZapStap, event.getEventTime(), 200L)) return true;
        laatsteZapStap = event.getEventTime();
        chVastgehouden = true;
        blader(richting);
        return true;
    }

    // Tot dit moment sluit een tweede Terug de speler.
    private long sluitTot = 0;

    @Override
    public void onBackPressed() {
        // The deadline is read and cleared first, so each deadline can close the player at most
        // once. A Back after a closing Back no longer counts.
        long vorigeSluittik = sluitTot;
        sluitTot = 0;
        if (Vasthouden.sluitNu(SystemClock.uptimeMillis(), vorigeSluittik)) {
            finish();
            return;
        }

        terugAfhandelen();
        // Playback paused for the overview resumes only once nothing is open anymore.
        if (stilVoorOverzicht && !ietsStaatOpen()) {
            stilVoorOverzicht = false;
            stroom.zetSpelen(true);
        }
    }

    private void planTerugkomen(int http) {
        // Removing first keeps at most one retry queued.
        hoofd.removeCallbacks(terugkomen);
        // Films, series en terugkijken komen niet vanzelf terug.
        if (stroom == null || spelend == null || "film".equals(spelend.soort)
                || "serie".equals(spelend.soort) || "terug".equals(spelend.soort)) {
            terugkomTik = 0;
            return;
        }
        // De tijd sinds de stroom opgaf; 0 als hij niet opgaf.
        long opgegevenOp = stroom.opgegevenOp();
        long foutMs = opgegevenOp > 0
                ? SystemClock.elapsedRealtime() - opgegevenOp : 0;
        if (!Stroom.terugkomenGaatDoor(foutMs, http)) {
            // 10800000 ms is 180 min and 1800000 ms is 30 min. Past 180 min the log reports giving
            // up, otherwise it reports refusal by the provider.
            Spelerlog.i(foutMs >= 10800000L
                    ? "herstel: opgehouden na " + (foutMs / 60000) + " min, "
                            + terugkomTik + " pogingen"
                    : "herstel: gestopt, de aanbieder weigert (" + stroom.laatsteHttp() + ")");
            terugkomTik = 0;
            terugkomLangzaam = false;
            return;
        }
        // The flag makes the switch to slow retries log only once per failure.
        if (foutMs >= 1800000L && !terugkomLangzaam) {
            terugkomLangzaam = true;
            Spelerlog.i("herstel: na " + (foutMs / 60000) + " min langzaam verder, "
                    + "elke 5 min, "
                    + terugkomTik + " pogingen");
        }
        // The counter is raised before the pause is computed, so the first retry uses count 1.
        terugkomTik++;
        hoofd.postDelayed(terugkomen,
                Stroom.terugkomPauze(terugkomTik, foutMs));
    }

    private void eindigTerugkomen(int http) {
        // A zero count means no retry is running, so there is nothing to log or stop.
        if (terugkomTik == 0) return;
        Spelerlog.i(http == 2004
                ? "herstel: gestopt, de aanbieder weigert ("
                        + (stroom == null ? 0 : stroom.laatsteHttp()) + ")"
                : "herstel: gestopt, de bron antwoordt met fout " + http);
        stopTerugkomen();
    }

    private void stopTerugkomen() {
        hoofd.removeCallbacks(terugkomen);
        terugkomTik = 0;
        terugkomLangzaam = false;
    }

    /**
     * Slaaptimer.stopOp returns 0 to mean off. In that case the whole timer is cleared, including
     * a shown warning.
     */
    private void zetSlaaptimer(int minuten) {
        slaapGestopt = false;
        slaapMinuten = minuten;
        slaapStopOp = Slaaptimer.stopOp(minuten, System.currentTimeMillis());
        if (slaapStopOp == 0) {
            wisSlaaptimer();
            Log.i("player", "slaaptimer: uit");
            return;
        }
        Log.i("player", "slaaptimer: gezet op " + minuten + " min, stopt om "
                + klokVan(slaapStopOp));
        planSlaap();
    }

    private void planSlaap() {
        // Both callbacks are removed before posting, so rescheduling never leaves a second warning
        // or stop queued. The stop delay is clamped at 0 so a past stop time fires at once.
        hoofd.removeCallbacks(slaapWaarschuwing);
        hoofd.removeCallbacks(slaapStop);
        if (slaapStopOp == 0) return;
        long nu = System.currentTimeMillis();
        hoofd.postDelayed(slaapWaarschuwing,
                Slaaptimer.waarschuwOp(slaapStopOp, nu) - nu);
        hoofd.postDelayed(slaapStop, Math.max(0, slaapStopOp - nu));
    }

    private void wisSlaaptimer() {
        hoofd.removeCallbacks(slaapWaarschuwing);
        hoofd.removeCallbacks(slaapStop);
        // The notification is only removed while it still shows this sleep warning.
        if (slaapPilStaat()) melding.weg();
        slaapStopOp = 0;
        slaapMinuten = 0;
        slaapGestopt = false;
        slaapGeneratie = -1;
    }

    private void waarschuwVoorSlaap() {
        if (slaapStopOp == 0 || melding == null) return;
        long nu = System.currentTimeMillis();
        // The warning may run early. With 1000 ms slack it is rescheduled instead of shown too
        // soon.
        if (nu < Slaaptimer.waarschuwOp(slaapStopOp, nu) - 1000) {
            // Nog te vroeg voor de waarschuwing: opnieuw plannen.
            planSlaap();
            return;
        }
        melding.blijvend(getString(R.string.slaap_waarschuwing),
                2, R.drawable.actie_pauze);
        // The notification's generation is stored so slaapPilStaat can tell whether the
        // notification still shows this warning. Any later notification changes the generation.
        slaapGeneratie = melding.generatie();
        // Een tik op de melding telt als antwoord.
        melding.bijTik(new Runnable() {
            @Override
            public void run() {
                antwoordSlaap();
            }
        });
    }

    private boolean slaapPilStaat() {
        // A stopped timer with slaapStopOp 0 still counts, so OK can resume after the stop.
        return (slaapStopOp > 0 || slaapGestopt)
                && melding != null && melding.generatie() == slaapGeneratie;
    }

    private void antwoordSlaap() {
        if (slaapGestopt) {
            // After the timer stopped, the answer resumes instead of extending.
            verderNaSlaap();
            return;
        }
        if (slaapStopOp == 0) return;
        slaapStopOp = Slaaptimer.verleng(slaapStopOp, System.currentTimeMillis());
        Log.i("player", "slaaptimer: verlengd tot " + klokVan(slaapStopOp));
        melding.kort(getString(R.string.slaap_verlengd), 2, R.drawable.actie_pauze);
        // -1 keeps the short confirmation from being taken as the sleep pill, until the warning is
        // shown again.
        slaapGeneratie = -1;
        planSlaap();
    }

}
