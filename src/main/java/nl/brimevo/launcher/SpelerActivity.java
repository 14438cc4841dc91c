package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.text.Cue;
import androidx.media3.ui.PlayerView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpelerActivity extends Activity {
    private Actierij actierij;
    private Afleveringpaneel afleveringen;
    private Zenderbalk balk;
    private PlayerView beeld;
    private Berichtenlijst berichtencentrum;
    private Bijwerkscherm bijwerkscherm;
    private Bronregels bronmenu;
    private Bronscherm bronscherm;
    private Bronvenster bronvenster;
    private boolean demoGekozen;
    private Filmvenster filmvenster;
    private Gebarenvenster gebarenvenster;
    private TextView groepNaam;
    private TextView groepenKop;
    private ListView groepenLijst;
    private Herinnervenster herinnervenster;
    private Zenderkolom kolom;
    private Koppelscherm koppelscherm;
    private Laadscherm laadscherm;
    private Melding melding;
    private Meldscherm meldscherm;
    private Instelmenu menu;
    private Opstartscherm opstartscherm;
    private View paneel;
    private TextView paneelHint;
    // Tijdens wachten voor de wijziging van de pincode
    private Pincode pin;
    private Radiobeeld radiobeeld;
    private Randgloed randgloed;
    private Randsleep randsleep;
    private Schermstand schermstand;
    private Sectiemenu secties;
    private boolean sectiesNaDeLijst;
    private int spoelStappen;
    private Streaminfo streaminfo;
    private Stroom stroom;
    private Tegelpaneel tegels;
    private int tempoPogingen;
    private Terugvalvenster terugvalvenster;
    private Zapbeeld zapbeeld;
    private ListView zenderLijst;
    private Zender zenderVoorHetVoorbeeld;
    private Zendervenster zendervenster;
    private Zoekscherm zoek;
    /**
     * All posted runnables run on the main thread, so the fields they touch need no locking among
     * themselves.
     */
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Runnable herkans = new Runnable() {
        @Override public void run() {
            haalOp();
        }
    };

    private int laadpil = -1;
    private final Sectiekant sectiekant = new Sectiekant();
    private final Terugstapel terugstapel = new Terugstapel();
    /** De volledige lijst van alle zenders. */
    private final List<Zender> alle = new ArrayList<>();
    // ===== lijst =====
    private final List<String> groepen = new ArrayList<>();
    private Kolomwereld wereld = Kolomwereld.LIVE;
    // de zenders in de zichtbare lijst, op dezelfde volgorde als de rijen
    private final List<Zender> zichtbaar = new ArrayList<>();
    /** De opgehaalde gids per afspeellijst. */
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();

    private boolean balkGevraagd = false;

    private int groep = 0;
    /** De zender die nu beeld levert. */
    private Zender spelend = null;
    private boolean wisseltNu = false;
    private long geopendOp = 0L;

    /**
     * beeldVrij is true only when nothing is open over the video.
     */
    private final class Sleepkant implements Randsleep.Kant {
        @Override public void terug() {
            onBackPressed();
        }

        @Override public boolean beeldVrij() {
            return !ietsStaatOpen();
        }

        @Override public void keuzemenu() {
            toonRij(Actierij.ONDER, null);
        }
    }

    private class Bronvensterkant implements Bronvenster.Kant {
        @Override public void opstartschermWeg() {
            if (opstartscherm != null) opstartscherm.nuWeg();
        }

        /**
         * Both arguments are ignored. The view is made focusable first because requestFocus does
         * nothing on a non-focusable view, and the request is posted so it runs after the current
         * message.
         */
        @Override public void getoond(boolean waarde, String tekst) {
            // Boven het menu of het bronscherm krijgt het koppelvlak de focus.
            if (menu != null && menu.staatOpen() || bronscherm != null && bronscherm.staatOpen()) {
                View vlak = findViewById(R.id.koppelen_vlak);
                if (vlak != null) {
                    vlak.setFocusable(true);
                    vlak.post(new Runnable() { @Override public void run() {
                        vlak.requestFocus(); } });
                }
            }
        }
    }

    private final Runnable bijwerkNaBeeldKlok = new Runnable() {
        @Override public void run() {
            biedBijwerkenAan();
        }
    };
    /**
     * Reposts itself every 1000 ms while tel() returns true. It stops once tel() returns false or
     * there is no update screen.
     */
    private final Runnable aftelKlok = new Runnable() {
        @Override public void run() {
            if (bijwerkscherm != null && bijwerkscherm.tel()) hoofd.postDelayed(this, 1000L);
        }
    };
    /** Welke bron de laatste keer stuk liep, zodat we daar niet nog eens heen vallen. */
    private String laatsteKapotteBron = "";
    private final Runnable bronKlok = new Runnable() {
        @Override public void run() {
            pasBronToe();
        }
    };
    /** Houdt twee bronwissels uit elkaar die tegelijk binnenvallen. */
    private final Object bronSlot = new Object();
    /**
     * spoelStappen is reset only when the fade-out ends, so steps taken during the fade still
     * count.
     */
    private final Runnable spoelMerkWeg = new Runnable() {
        @Override public void run() {
            View merk = findViewById(R.id.spoel_merk);
            merk.animate().alpha(0f)
                    .setDuration(getResources().getInteger(R.integer.spoel_merk_af))
                    .withEndAction(new Runnable() { @Override public void run() {
                        merk.setVisibility(View.GONE);
                        spoelStappen = 0; } });
        }
    };
    /**
     * Reschedules itself every 15000 ms, so it keeps running until its callbacks are removed from
     * hoofd.
     */
    private final Runnable beeldmaatKlok = new Runnable() {
        @Override public void run() {
            onthoudBeeldmaat();
            onthoudLuidheid();
            hoofd.postDelayed(this, 15000L);
        }
    };
    private int groepenGeneratie = 0;
    private boolean groepenBouwen = false;
    // uitvoeringen die voor dit programma al geprobeerd zijn
    private final Set<Zender> terugkijkGeprobeerd = new HashSet<>();
    /**
     * Starts a preview only when the world allows previews, a channel is highlighted, the panel is
     * open and that channel is not already playing. An open column is refilled, with an empty list
     * when its source has no guide.
     */
    private final Runnable voorbeeldKlok = new Runnable() {
        @Override public void run() {
            Zender zender = gemarkeerdeZender();
            if (wereld.voorbeeld && zender != null && paneelStaatOpen() && !zender.equals(spelend)) {
                kijk(Opzetten.Ingang.VOORBEELD, zender);
                if (kolom != null && kolom.staatOpen()) {
                    Gids gids = gidsen.get(zender.bron);
                    kolom.toon(zender, gids == null ? new ArrayList() : gids.heleDag(gidsIdVan(zender)));
                    toonArchiefInKolom(zender);
                }
            }
        }
    };
    /**
     * Opens the guide column on its own only when Gidsklok.magOpenen agrees, the current group
     * needs no PIN, and the highlighted channel's guide has entries for the whole day.
     * groepen.get(groep) assumes groep is within range whenever groepen is non-empty.
     */
    private final Runnable gidsKlok = new Runnable() {
        @Override public void run() {
            if (kolom == null) return;
            Zender zender = gemarkeerdeZender();
            if (!Gidsklok.magOpenen(wereld.gidsVanzelf, paneelStaatOpen(), zenderLijst.hasFocus(), toetsNeer,
                    bovenHetPaneel() || streaminfo != null && streaminfo.staatOpen(),
                    kolom.staatOpen(), kolom.metFocus(), kolom.zender() == zender)) return;
            if (!groepen.isEmpty() && !magZienZender(groepen.get(groep))) return;
            Gids gids = zender == null ? null : gidsen.get(zender.bron);
            if (gids != null && !gids.heleDag(gidsIdVan(zender)).isEmpty())
                openKolom(zender, zenderLijst.getSelectedItemPosition(), false, wereld.gidsBegin,
                        Long.MIN_VALUE);
        }
    };
    private boolean toetsNeer = false;
    private int plekBijNeer = -1;
    private boolean groepenBijNeer = false;
    private boolean gidsklokNaOk = false;
    private final Runnable terugkomen = new Runnable() {
        @Override
        public void run() {
            // stroom can be null when the retry fires, so this guards against it.
            if (stroom != null) stroom.probeerEenKeer();
        }
    };
    /**
     * -1 means no sleep warning is shown.
     */
    private int slaapGeneratie = -1;
    private final Runnable slaapWaarschuwing = new Runnable() {
        @Override public void run() {
            waarschuwVoorSlaap();
        }
    };
    private final Runnable slaapStop = new Runnable() {
        @Override public void run() {
            stopVoorSlaap();
        }
    };
    private final Runnable herinnerKlok = new Runnable() {
        @Override public void run() {
            herinner();
        }
    };
    private final Runnable herinnerPilVervalt = new Runnable() {
        @Override public void run() {
            vervalHerinnering();
            herinner();
        }
    };
    /**
     * Starts at creation time, so the sleep timer counts idle time from the start of the activity.
     */
    private long laatsteToetsMs = System.currentTimeMillis();
    /** Generatie van de melding die het afleveringvoorstel toont; -1 als er geen staat. */
    private int afleveringVoorstelGeneratie = -1;
    private final Runnable afleveringVoorstelVervalt = new Runnable() {
        @Override public void run() {
            vervalAfleveringVoorstel();
        }
    };
    private String laatsteSleutel = "";
    private String laatsteNaam = "";
    private String laatsteAdres = "";
    private boolean laatsteAdresVerloopt = true;

    /**
     * Removing the pending meetTempo first keeps at most one measurement queued, and each new plan
     * starts counting attempts from zero.
     */
    private void planTempo(long wachtMs) {
        hoofd.removeCallbacks(meetTempo);
        tempoPogingen = 0;
        hoofd.postDelayed(meetTempo, wachtMs);
    }

    /**
     * Only live channels keep a tempo. Height 0 is used when no video format is known. The write
     * runs on a new thread, and only when onthoudTempo reports a change, so disk work stays off
     * the main thread.
     */
    private void onthoudTempo(final float tempo) {
        if (spelend == null || !"live".equals(spelend.soort)) return;
        Format beeld =
                stroom == null ? null : stroom.beeldformaat();
        final Beeldmaten maten = beeldmatenVan(spelend.bron);
        if (maten.onthoudTempo(spelend.uitvoering(), beeld == null ? 0 : beeld.height, tempo))
                new Thread(new Runnable() { @Override public void run() {
                    maten.schrijf(SpelerActivity.this); } }).start();
    }

    /**
     * A remembered tempo of 0 or less is not applied.
     */
    private void volgOnthoudenTempo(Zender zender) {
        if (schermstand == null || zender == null) return;
        Beeldmaten.Maat maat = beeldmatenVan(zender.bron).van(zender.uitvoering());
        if (maat != null && maat.tempo > 0f)
            schermstand.volg(maat.tempo, zender.naam, "onthouden");
    }

    /**
     * True only when nothing is paired, there is no own source, and bundled sources exist.
     */
    private static boolean demoAchterHetKoppelscherm(Zenders zenders) {
        return zenders != null && !zenders.gekoppeld() && !zenders.heeftEigenBron() && zenders.heeftBronnen();
    }

    /**
     * herkans is cancelled because haalOp is called directly here; a pending retry would otherwise
     * fetch a second time.
     */
    private void kiesDeDemo() {
        Log.i("player", "speler: koppelscherm weggedrukt, de demo");
        demoGekozen = true;
        hoofd.removeCallbacks(herkans);
        koppelscherm.weg();
        sectiesNaDeLijst = true;
        haalOp();
    }

    /**
     * True while switching, or when both the full and the visible list are empty.
     */
    private boolean geenLijst() {
        return wisseltNu || alle.isEmpty() && zichtbaar.isEmpty();
    }

    /**
     * Returns early when both lists are already empty, so nothing is logged or redrawn twice.
     */
    private void leegDeLijst() {
        if (alle.isEmpty() && zichtbaar.isEmpty()) return;
        Log.i("player", "speler: geen bron meer, de zenderlijst leeg");
        alle.clear();
        zichtbaar.clear();
        vulGetoond();
        ververSecties();
    }

    @Override
    protected void attachBaseContext(Context basis) {
        // Scaling wraps the base context first, and the language wrapper goes around the scaled
        // context.
        super.attachBaseContext(Taal.metTaal(Schaal.metSchaal(basis)));
    }

    @Override
    protected void onCreate(Bundle bewaard) {
        super.onCreate(bewaard);
        geopendOp = System.currentTimeMillis();
        // Once per process: the crash catcher, and the dashboard loop with this player as its side.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof Omvallen)) Omvallen.vang(this);
        Dashboard.zetKant(new Dashboardkant(this));
        Dashboard.zorgDatHijBelt(this);
        eigenStanden = dashboardStanden(this);

        IntentFilter schermfilter = new IntentFilter();
        schermfilter.addAction(Intent.ACTION_DREAMING_STARTED);
        schermfilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        schermfilter.addAction(Intent.ACTION_SCREEN_OFF);
        schermfilter.addAction(Intent.ACTION_SCREEN_ON);
        // Not exported, so other apps cannot send to this receiver; the system still delivers
        // these screen and dream actions.
        ContextCompat.registerReceiver(this, schermwacht, schermfilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        schermstand = new Schermstand(this);

        Landen.vulAan(this);
        Accent.legVast(this);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.speler);
        Vormen.kleurDeCursors(findViewById(android.R.id.content));
        beeld = findViewById(R.id.beeld);

        // Hides the player's built-in subtitle view; subtitles are styled through ondertitelView
        // instead.
        View ingebouwdeOndertitels = beeld.findViewById(androidx.media3.ui.R.id.exo_subtitles);
        if (ingebouwdeOndertitels != null) ingebouwdeOndertitels.setVisibility(View.GONE);
        Ondertitelstijl.zet(ondertitelView(), this, "opbouw");

        opstartscherm = new Opstartscherm(findViewById(R.id.opstart_vlak));
        // Staat er een nieuwe versie klaar, dan zegt het opstartscherm dat en opent OK hem.
        klaarstaandeVersie = Bijwerken.klaar(this);
        if (klaarstaandeVersie != null) opstartscherm.updateKlaar(klaarstaandeVersie.versienaam);
        radiobeeld = new Radiobeeld(findViewById(R.id.radio_vlak));
        zapbeeld = new Zapbeeld(findViewById(R.id.zap_vlak));
        streaminfo = new Streaminfo(findViewById(R.id.info_vlak));
        melding = new Melding(findViewById(R.id.speler_wortel));

        balk = new Zenderbalk(findViewById(R.id.speler_balk));
        balk.zetGeluid(new Zenderbalk.Geluidsbron() {
            @Override public boolean werkt() { return stroom != null && stroom.geluidWerkt(); }
            @Override public boolean langs() { return stroom != null && stroom.geluidLangs(); }
            @Override public double correctie() {
                return stroom == null ? Double.NaN : stroom.geluidscorrectieInBeeld();
            }
        });
        // The bar request is cleared before toonBalk so the bar is shown as a result of the seek.
        balk.sleepNaar(new Zenderbalk.Sleepkant() {
            @Override public void spoelNaar(long positieMs) {
                stroom.spoelNaar(positieMs);
                balkGevraagd = false;
                toonBalk();
            }
        });

        ruimVoorDeSleep(findViewById(R.id.balk_voortgang));
        menu = new Instelmenu(findViewById(R.id.instel_vlak), new Menukant());
        bronmenu = new Bronregels(this);
        secties = new Sectiemenu(findViewById(R.id.sectie_vlak), sectiekant);
        kolom = new Zenderkolom(findViewById(R.id.kolom_vlak), new Kolomkant());
        tegels = new Tegelpaneel(findViewById(R.id.tegel_vlak), new Tegelkant());
        zoek = new Zoekscherm(findViewById(R.id.zoek_vlak), new Zoekkant());
        zendervenster = new Zendervenster(findViewById(R.id.zender_vlak), new Zendervensterkant());
        terugvalvenster = new Terugvalvenster(findViewById(R.id.terugval_vlak),
                new Terugvalkant());
        herinnervenster = new Herinnervenster(findViewById(R.id.herinneren_vlak),
                new Herinnerkant());
        afleveringen = new Afleveringpaneel(findViewById(R.id.aflevering_vlak),
                new Afleveringkant());
        actierij = new Actierij(findViewById(R.id.actierij_vlak), new Actiekant());
        filmvenster = new Filmvenster(findViewById(R.id.film_vlak), new Filmvensterkant());
        pin = new Pincode(findViewById(R.id.pin_vlak), new Pinkant());
        laadscherm = new Laadscherm(findViewById(R.id.laden_vlak));
        koppelscherm = new Koppelscherm(findViewById(R.id.koppelen_vlak));
        // Bronvenster and Bronscherm each get their own Bronvensterkant but share the main-thread
        // handler.
        bronvenster = new Bronvenster(this, hoofd, koppelscherm, new Bronvensterkant());
        bronscherm = new Bronscherm(findViewById(R.id.bron_vlak), hoofd,
                new Bronvensterkant(), new Bronschermkant());
        meldscherm = new Meldscherm(findViewById(R.id.melden_vlak), meldkant());
        berichtencentrum = new Berichtenlijst(findViewById(R.id.berichten_vlak), berichtenkant());
        bijwerkscherm = new Bijwerkscherm(findViewById(R.id.bijwerk_vlak), new Bijwerkkant());

        // The menu is reopened in a post so it runs after the first layout. The back stack is
        // opened before menu.toon so Back closes the restored menu.
        boolean heeftMenu = bewaard != null && bewaard.containsKey("menu_regel");
        if (heeftMenu) {
            final int categorie = bewaard.getInt("menu_categorie");
            final int regel = bewaard.getInt("menu_regel");
            findViewById(R.id.speler_wortel).post(new Runnable() { @Override public void run() {
                    terugstapel.open(Terugstapel.SECTIES);
                    menu.toon(categorie, regel); } });
        }

        zetBeeldverhouding(Beeld.stand(this));
        groepNaam = findViewById(R.id.groep);
        paneelHint = findViewById(R.id.paneel_hint);
        Toetsen.zet(paneelHint, R.string.speler_paneel_hint);
        paneel = findViewById(R.id.lijst_vlak);
        groepenLijst = findViewById(R.id.groepen);
        groepenKop = findViewById(R.id.groepen_kop);
        groepenLijst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        zenderLijst = findViewById(R.id.lijst);
        zenderLijst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Runs after every layout pass of the window, not just once.
        getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(this::ondertitelOnderLagen);

        Aanraken.opBeeld(findViewById(R.id.speler_wortel), new Aanraakkant());
        balkenWeg();

        randsleep = Randsleep.opWortel(findViewById(R.id.speler_wortel), new Sleepkant());

        gebarenvenster = new Gebarenvenster(findViewById(R.id.gebaren_vlak),
                new Runnable() { @Override public void run() { sluitGebaren(); } });

        randgloed = Randgloed.opWortel(findViewById(R.id.speler_wortel));

        maakStroom();
        // Out-of-range positions and the current group are ignored, so vulZenders runs only on a
        // real change.
        groepenLijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> bron, View vak, int plek, long id) {
                if (plek < 0 || plek >= groepen.size() || plek == groep) return;
                groep = plek;
                groepenLijst.setItemChecked(plek, true);
                vulZenders();
            }

            @Override public void onNothingSelected(AdapterView<?> bron) {}
        });
        groepenLijst.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View vak, boolean hebFocus) {
                if (kolom.staatOpen()) return;
                zetPaneelHint(hebFocus ? R.string.speler_paneel_hint_groepen
                        : R.string.speler_paneel_hint);
            }
        });

        // A group that needs a PIN is opened only from the PIN callback, which sets the group and
        // moves focus to the channel list.
        groepenLijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> bron, View vak, final int plek,
                    long id) {
                final String naam = plek >= 0 && plek < groepen.size() ? groepen.get(plek) : "";
                if (magZienZender(naam)) {
                    if (plek >= 0 && plek < groepen.size() && plek != groep) {
                        groep = plek;
                        vulZenders();
                    }
                    zenderLijst.requestFocus();
                    wapenGidsklok();
                    return;
                }
                vraagPincode(naam, new Runnable() { @Override public void run() {
                    groep = plek;
                    vulZenders();
                    zenderLijst.requestFocus();
                    wapenGidsklok(); } });
            }
        });

        zenderLijst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> bron, View vak, int plek,
                    long id) {
                hervatVoorbeeldklok();
            }

            // With no selection there is nothing to preview, so the pending preview is cancelled.
            @Override public void onNothingSelected(AdapterView<?> bron) {
                hoofd.removeCallbacks(voorbeeldKlok);
            }
        });
        // Cancels any pending preview and hides the panel before playing. A channel that is
        // already playing well is skipped rather than restarted.
        zenderLijst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> bron, View vak, int plek, long id) {
                if (plek < 0 || plek >= zichtbaar.size()) return;
                Zender zender = zichtbaar.get(plek);
                if (wereld.gidsVanzelf && bron.isInTouchMode()) {
                    // Bij aanraken opent een tik eerst de gids van de zender.
                    openKolom(zender, plek);
                    return;
                }
                hoofd.removeCallbacks(voorbeeldKlok);
                zenderVoorHetVoorbeeld = null;
                verbergPaneel();
                if (speeltAlGoed(zender)) slaOver(Opzetten.Ingang.ZENDERLIJST_OK, zender);
                else kijk(Opzetten.Ingang.ZENDERLIJST_OK, zender);
            }
        });
        // Returning true consumes the long press, so no click follows it.
        zenderLijst.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> bron, View vak, int plek,
                    long id) {
                if (plek < 0 || plek >= zichtbaar.size()) return false;
                wisselFavoriet(zichtbaar.get(plek));
                return true;
            }
        });

        leesBewaard();
        // Restored from saved state, default false.
        demoGekozen = bewaard != null && bewaard.getBoolean("demo_gekozen", false);

        toetsLicentie(true);

        // The loading notice is shown only when playback does not start directly. Its generation
        // is kept in laadpil, and -1 means no notice.
        if (!startDirect()) {
            toon(getString(R.string.speler_laden));
            laadpil = melding.generatie();
        }
        // Starting with the menu clears the bar request. The sections open only when no menu was
        // restored from saved state.
        balkGevraagd = true;
        if (Start.beginMetMenu(this)) {
            if (!heeftMenu) toonSecties();
            balkGevraagd = false;
        }
        // Fetches only after all views, listeners and saved state are in place.
        haalOp();
    }

    /**
     * Volatile, so a Zenders reference assigned on one thread is visible to reads on any other
     * thread.
     */
    private volatile Zenders zenders;

    // De titel, de uitleg en de melding van het bronvenster dat dichtging om
    // plaats te maken voor berichten of de overstap, en de naam van de bron
    // die erachter zat
    private int[] bronvensterWacht;

    /** De naam bij het wachtende bronvenster. */
    private String bronvensterWachtNaam = "";

    private final Uitwijkstand uitwijkstand =
            new Uitwijkstand();

    /** Een korte verbindingsproef. */
    private final Internetproef internetproef = new Internetproef();

    /** {@code true} als er nu internet is, {@code null} zolang dat nog niet antwoordde. */
    private Boolean internetNu;

    /** Wat de internetproef zag, voor in het log. */
    private String internetLog = "";

    /** De abonnementsstand per afspeellijst. */
    private final Map<String, Abonnement> abonnementen =
            new LinkedHashMap<>();

    /** Of de afloop al gemeld is, zodat het niet opnieuw verschijnt. */
    private boolean afloopGemeld;

    /** Het gidsadres dat bij elke afspeellijst is opgehaald. */
    private final Map<String, String> gidsAdresGebruikt =
            new ConcurrentHashMap<>();

    /** Hoeveel zenders de gids van een afspeellijst vond. */
    private final Map<String, Integer> gidsZenders =
            new ConcurrentHashMap<>();

    /** De pil van de toestandsmelding, -1 als er geen is. */
    private int toestandPil = -1;

    /** De pil van de afloopmelding, -1 als er geen is. */
    private int afloopPil = -1;

    /** Bronnen waarvan het abonnement op de datum verlopen is, maar nog niet bevestigd. */
    private final Set<String> verlopenOnbevestigd = new HashSet<>();

    /** Somt de open lagen op, of "geen". */
    private String openLagen() {
        // This order is the order of the log line. With nothing open it returns "geen" rather than
        // an empty string.
        java.util.List<String> open = new java.util.ArrayList<>();
        if (paneel != null && paneelStaatOpen()) open.add("paneel");
        if (balk != null && balk.inBeeld()) open.add("balk");
        if (actierij != null && actierij.staatOpen()) open.add("actierij");
        if (secties != null && secties.staatOpen()) open.add("secties");
        if (menu != null && menu.staatOpen()) open.add("menu");
        if (bronscherm != null && bronscherm.staatOpen()) open.add("bronscherm");
        if (pin != null && pin.staatOpen()) open.add("pin");
        if (bijwerkscherm != null && bijwerkscherm.staatOpen()) open.add("bijwerkscherm");
        if (meldscherm != null && meldscherm.staatOpen()) open.add("meldscherm");
        if (berichtencentrum != null && berichtencentrum.staatOpen()) open.add("berichtencentrum");
        if (terugvalvenster != null && terugvalvenster.staatOpen()) open.add("terugvalvenster");
        if (gebarenvenster != null && gebarenvenster.staatOpen()) open.add("gebarenvenster");
        if (herinnervenster != null && herinnervenster.staatOpen()) open.add("herinnervenster");
        if (filmvenster != null && filmvenster.staatOpen()) open.add("filmvenster");
        if (tegels != null && tegels.staatOpen()) open.add("tegels");
        if (afleveringen != null && afleveringen.staatOpen()) open.add("afleveringen");
        if (zoek != null && zoek.staatOpen()) open.add("zoek");
        if (zendervenster != null && zendervenster.staatOpen()) open.add("zendervenster");
        return open.isEmpty() ? "geen" : String.join(",", open);
    }

    /**
     * Of er iets boven de speler open staat, het paneel meegerekend.
     */
    private boolean ietsStaatOpen() {
        // The panel only counts here. bovenHetPaneel leaves it out.
        return bovenHetPaneel() || paneelStaatOpen();
    }

    /**
     * Of er iets boven het paneel open staat, de actierij meegerekend.
     */
    private boolean bovenHetPaneel() {
        if (bovenHetPaneelBehalveDeActierij()) return true;
        return actierij != null && actierij.staatOpen();
    }

    /**
     * {@link #bovenHetPaneel()} zonder de actierij.
     */
    private boolean bovenHetPaneelBehalveDeActierij() {
        return (secties != null && secties.staatOpen())
                || (menu != null && menu.staatOpen())
                || (bronscherm != null && bronscherm.staatOpen())
                || (pin != null && pin.staatOpen())
                || (bijwerkscherm != null && bijwerkscherm.staatOpen())
                || (meldscherm != null && meldscherm.staatOpen())
                || (berichtencentrum != null && berichtencentrum.staatOpen())
                || (terugvalvenster != null && terugvalvenster.staatOpen())
                || (gebarenvenster != null && gebarenvenster.staatOpen())
                || (herinnervenster != null && herinnervenster.staatOpen())
                || (filmvenster != null && filmvenster.staatOpen())
                || (tegels != null && tegels.staatOpen())
                || (afleveringen != null && afleveringen.staatOpen())
                || (zoek != null && zoek.staatOpen())
                || (zendervenster != null && zendervenster.staatOpen());
    }

    /**
     * Vergroot het tikdoel van het balkje tot de minimale hoogte met een TouchDelegate op de ouder.
     */
    private void ruimVoorDeSleep(final View balkje) {
        final View ouder = (View) balkje.getParent();
        // This runs after layout, because before that the hit rect is still empty. The parent
        // holds only one TouchDelegate, so this replaces any earlier one on the same parent.
        ouder.post(() -> {
            Rect doel = new Rect();
            balkje.getHitRect(doel);
            int eisen = getResources().getDimensionPixelSize(R.dimen.tikdoel_minimaal);
            // Integer division halves the shortfall, so an odd difference leaves the target one
            // pixel short. For example, a minimum of 48 and a height of 21 give 13, and the target
            // becomes 47 high. A bar that is already tall enough gives 0 and keeps its own size.
            int tekort = Math.max(0, (eisen - doel.height()) / 2);
            doel.top -= tekort;
            doel.bottom += tekort;
            ouder.setTouchDelegate(new TouchDelegate(doel, balkje));
        });
    }

    private static String geheugen() {
        Runtime loper = Runtime.getRuntime();
        // This is heap in whole MB, rounded down, measured against the maximum the runtime allows.
        long gebruikt = (loper.totalMemory() - loper.freeMemory()) / (1024 * 1024);
        long plafond = loper.maxMemory() / (1024 * 1024);
        return "geheugen " + gebruikt + " van " + plafond + " MB";
    }

    /** Haalt de gids opnieuw op bij een bron waarvan het adres veranderd is of waarvan de gids nog geen zenders had. */
    private void haalGidsAlsHetAdresVeranderde() {
        if (zenders == null) return;
        for (Afspeellijst bron : zenders.bronnen()) {
            String nu = bron.gids();
            String vorigAdres = gidsAdresGebruikt.get(bron.id());
            Integer vorigAantal = gidsZenders.get(bron.id());
            boolean adresVeranderd = vorigAdres != null && !vorigAdres.isEmpty()
                    && !nu.equals(vorigAdres);
            boolean bronZonderZenders = vorigAantal == null || vorigAantal == 0;
            // Only an earlier non-empty address counts as a change. An address seen before is
            // skipped here even if its guide found no channels, so a failed fetch is not retried
            // for the same address.
            if (nu == null || nu.isEmpty()) continue;
            if (nu.equals(vorigAdres)) continue;
            if (!adresVeranderd && !bronZonderZenders) continue;
            Log.i("player", "gids: bron " + bron.id() + " noemt een ander gidsadres, opnieuw ophalen");
            // haalGids fetches every source, so one match is enough and the loop stops.
            haalGids(false);
            return;
        }
    }

    /**
     * Haalt de gids van elke afspeellijst op; {@code verplicht} gaat door naar het verversen.
     */
    private void haalGids(final boolean verplicht) {
        if (zenders == null) return;
        for (Afspeellijst bron : zenders.bronnen()) {
            try {
                // The address is recorded before the refresh, so it stays recorded even if the
                // refresh throws. gidsZenders is then left as it was.
                gidsAdresGebruikt.put(bron.id(), bron.gids());
                Gids klaar = new Gids(SpelerActivity.this, bron.id());
                klaar.ververs(bron.gids(), verplicht);
                gidsZenders.put(bron.id(), klaar.zenders());
                final String id = bron.id();
                // gidsen and abonnementen are plain LinkedHashMaps and are only written in posts
                // to the main thread. The maps this method fills directly are concurrent.
                hoofd.post(() -> {
                    gidsen.put(id, klaar);
                    naTerugGeteld();
                    if (paneel.getVisibility() == View.VISIBLE) vulZenders();
                    ververBalk();
                    toonStartbalk();
                });
            } catch (Exception e) {
                // Een mislukte gids slaat alleen deze lijst over.
                Log.w("player", "gids van " + bron.naam() + " overgeslagen: " + e);
            }
        }
    }

    /**
     * Zet de bewaarde abonnementsstanden van de bronnen in de speler.
     */
    private void zetBewaardeStanden() {
        if (zenders == null) return;
        // This uses all sources, while the fetches use only bronnen().
        for (Afspeellijst bron : zenders.alleBronnen()) {
            String id = bron.id();
            Abonnement stand = new Abonnement(SpelerActivity.this, id);
            if (!stand.bekend()) continue;
            hoofd.post(() -> {
                // Een verse stand die er al is, gaat voor.
                if (abonnementen.containsKey(id)) return;
                abonnementen.put(id, stand);
                meldVerlopen();
                weegBronstand();
                herbouwHetBronscherm();
            });
        }
        // The Handler runs posts in order, so this weighing comes after all the stored states
        // above. It also runs when no source had a known state.
        hoofd.post(this::weegBronstand);
    }

    /** Haalt per afspeellijst het abonnement op en zet het in de speler. */
    private void haalAbonnement(final boolean forceer) {
        if (zenders == null) return;
        for (Afspeellijst bron : zenders.bronnen()) {
            try {
                final Abonnement klaar = new Abonnement(SpelerActivity.this, bron.id());
                klaar.ververs(accountAdresVan(bron), forceer);
                final String id = bron.id();
                hoofd.post(() -> {
                    abonnementen.put(id, klaar);
                    Log.i("player", "abonnement " + id + ": verse stand in de speler");
                    haalVerlopenVensterWeg();
                    meldAfloop(false);
                    weegBronstand();
                    herbouwHetBronscherm();
                });
            } catch (Exception e) {
                // Een mislukt abonnement slaat alleen deze lijst over.
                Log.w("player", "abonnement van " + bron.naam() + " overgeslagen: " + e);
            }
        }
    }

    /**
     * Het player_api-adres bij het xmltv-gidsadres van de bron, of leeg als de gids geen xmltv.php noemt.
     */
    private String accountAdresVan(Afspeellijst bron) {
        if (bron == null) return "";
        String gids = bron.gids();
        if (!gids.contains("/xmltv.php?")) return "";
        // This replaces every occurrence. For example, "…/xmltv.php?x=1" becomes
        // "…/player_api.php?x=1".
        return gids.replace("/xmltv.php?", "/player_api.php?");
    }

    /**
     * Meldt eenmalig een abonnement dat binnen een week afloopt; met {@code vers} alleen als het vandaag afloopt.
     */
    private void meldAfloop(boolean vers) {
        // It is reported at most once per activity. Only the first matching entry in insertion
        // order is shown, and the rest are not reported.
        if (afloopGemeld) return;
        long nu = System.currentTimeMillis();
        for (Map.Entry<String, Abonnement> e : abonnementen.entrySet()) {
            Abonnement stand = e.getValue();
            if (!stand.bekend()) {
                Log.i("player", "abonnement: niets bekend, dus niets gemeld");
                continue;
            }
            // A subscription that never expires or has already expired is left to other messages.
            if (!stand.verlooptOoit() || stand.verlopen(nu)) continue;
            long dagen = stand.dagenTot(nu);
            // Fresh states are only reported on the last day (0 days or fewer). Otherwise anything
            // up to 7 days is reported, so 8 days stays silent.
            if (dagen > (vers ? 0 : 7)) continue;
            afloopGemeld = true;
            String welke = naamVanBron(e.getKey());
            Log.i("player", "abonnement: nog " + dagen + " dagen, gemeld");
            int rang = 2;
            if (welke.isEmpty()) {
                String zin = dagen <= 0 ? getString(R.string.speler_abonnement_vandaag)
                        : dagen == 1 ? getString(R.string.speler_abonnement_morgen)
                        : getString(R.string.speler_abonnement_dagen, dagen);
                melding.kort(zin, rang);
            } else {
                String zin = dagen <= 0 ? getString(R.string.speler_abonnement_vandaag_van, welke)
                        : dagen == 1 ? getString(R.string.speler_abonnement_morgen_van, welke)
                        : getResources().getQuantityString(R.plurals.speler_abonnement_dagen_van, (int) dagen, welke, (int) dagen);
                melding.kort(zin, rang);
            }
            // Both fields remember the generation of this message, so it can be told apart from
            // later messages.
            afloopPil = toestandPil = melding.generatie();
            return;
        }
    }

    /**
     * Meldt dat er geen netwerk is, in plaats van een zenderfout.
     */
    private boolean meldGeenNetwerk() {
        if (!Verbinding.geenNetwerk(this)) return false;
        Spelerlog.i("verbinding: geen netwerk, dus dat staat er in plaats van een zenderfout");
        if (opstartscherm != null && opstartscherm.staatOpen()) {
            opstartscherm.geenVerbinding();
        } else {
            toonGeenInternet();
        }
        return true;
    }

    /**
     * Toont de blijvende melding dat er geen internet is.
     */
    private void toonGeenInternet() {
        melding.blijvend(getString(R.string.speler_geen_net), 2, R.drawable.actie_geen_internet);
    }

    /**
     * Meldt geen internet als de laatste proef dat vond.
     */
    private boolean meldGeenInternet() {
        // Only an explicit false counts. Null means no probe has answered yet and is treated as
        // not missing.
        if (!Boolean.FALSE.equals(internetNu)) return false;
        if (opstartscherm != null && opstartscherm.staatOpen()) {
            opstartscherm.geenVerbinding();
        } else {
            toonGeenInternet();
        }
        return true;
    }

    /** Start de internetproef, of neemt een recente uitkomst over als er geen proef start. */
    private void startInternetproef() {
        // There is no probe while the fallback state is active. Once a result is stored, there is
        // no new probe either.
        if (!uitwijkstand.staatStil()) return;
        if (internetNu != null) return;
        if (internetproef.proef(this, (bereikbaar, ms, oorzaak) -> {
            Spelerlog.i(bereikbaar ? "internet: ok " + ms + " ms"
                    : "internet: weg, " + oorzaak + " na " + ms + " ms");
            verwerkInternet(bereikbaar, bereikbaar ? "internet ok " + ms + " ms"
                    : "internet weg (" + oorzaak + ")");
        })) return;
        Boolean eerder = internetproef.recent(System.currentTimeMillis());
        if (eerder != null) verwerkInternet(eerder, eerder ? "internet ok (eerder)" : "internet weg (eerder)");
    }

    private void verwerkInternet(boolean bereikbaar, String deel) {
        // Results that arrive while the fallback state is active are dropped, so internetNu stays
        // unset.
        if (!uitwijkstand.staatStil()) return;
        internetNu = bereikbaar;
        internetLog = deel;
        if (!bereikbaar) {
            // The fallback state is told the time of the loss before the message is shown.
            uitwijkstand.internetWeg(System.currentTimeMillis());
            meldGeenInternet();
        }
    }

    /**
     * Meldt een verlopen abonnement, tenzij dat voor de spelende bron nog niet bevestigd is of het
     * venster op de weigering van de stroom wacht.
     */
    private boolean meldVerlopen() {
        if (!abonnementVerlopen()) return false;
        // The date says expired, but for the playing source this is not yet confirmed, so the
        // stream is still tried.
        if (spelend != null && verlopenOnbevestigd.contains(spelend.bron)) {
            Log.i("player", "abonnement: verlopen op de datum, maar niet bevestigd - de stroom probeert");
            return false;
        }
        if (kanTerugvallenBijVerlopen()) {
            Log.i("player", "abonnement: verlopen op de datum, het venster wacht op de weigering");
            return true;
        }
        return toonVerlopen();
    }

    /**
     * Toont het verlopen abonnement: bij Alle met nog een geldige lijst een pil, anders het bronvenster.
     */
    private boolean toonVerlopen() {
        Log.i("player", "abonnement: verlopen, dus dat staat er in plaats van een zenderfout ("
                + (spelend == null ? "er speelt nog niets" : "lijst " + spelend.bron) + ")");
        String welke = verlopenNaam();
        // Under "alle", with at least one valid source and a known name, only a persistent pill
        // appears and zapping stays possible. Otherwise the source window blocks.
        if (zenders != null && "alle".equals(zenders.keuze()) && !alleAbonnementenVerlopen() && !welke.isEmpty()) {
            Log.i("player", "abonnement: verlopen bij Alle, een pil en vrij zappen");
            if (opstartscherm != null) opstartscherm.nuWeg();
            melding.blijvend(getString(R.string.speler_abonnement_verlopen_van, welke), 2);
            toestandPil = melding.generatie();
            startVerlopenKlok();
            return true;
        }
        // Without a name, the versions of the texts that do not name a source are used.
        if (welke.isEmpty()) {
            toonBronvenster(R.string.bron_verlopen_titel, R.string.bron_verlopen_uitleg, R.string.speler_abonnement_verlopen);
        } else {
            toonBronvenster(R.string.bron_verlopen_titel_van, R.string.bron_verlopen_uitleg,
                    R.string.speler_abonnement_verlopen_van, welke);
        }
        startVerlopenKlok();
        return true;
    }

    /**
     * De naam voor de melding van een verlopen abonnement.
     */
    private String verlopenNaam() {
        Abonnement stand = spelend == null ? null : abonnementen.get(spelend.bron);
        java.util.List<String> lijstnamen = new java.util.ArrayList<>();
        if (zenders != null) for (Afspeellijst lijst : zenders.alleBronnen()) lijstnamen.add(lijst.naam());
        // This passes whether the playing source has a known state, so naamBijVerlopen can choose
        // between its name and the list names.
        return Abonnement.naamBijVerlopen(stand != null && stand.bekend(),
                spelend == null ? "" : naamVanBron(spelend.bron), lijstnamen);
    }

    /** De naam van de bron met dit id, of leeg. */
    private String naamVanBron(String bron) {
        if (zenders == null || bron == null) return "";
        for (Afspeellijst lijst : zenders.alleBronnen()) {
            if (bron.equals(lijst.id())) {
                String naam = lijst.naam();
                // A name that is null becomes empty and surrounding spaces are removed, so callers
                // can use isEmpty() to choose the texts without a name.
                return naam == null ? "" : naam.trim();
            }
        }
        return "";
    }

    /**
     * Toont het bronvenster, of laat het wachten zolang het bijwerkscherm open is of het meldscherm
     * berichten toont.
     */
    private void toonBronvenster(int titel, int uitleg, int meldingTekst) {
        toonBronvenster(titel, uitleg, meldingTekst, "");
    }

    /**
     * @param wie de naam van de bron die in het venster genoemd wordt.
     */
    private void toonBronvenster(int titel, int uitleg, int meldingTekst, String wie) {
        // Only one window waits. A later call overwrites the arguments and name of an earlier one.
        if (bijwerkscherm != null && bijwerkscherm.staatOpen()
                || meldscherm != null && meldscherm.toontBerichten()) {
            bronvensterWacht = new int[]{titel, uitleg, meldingTekst};
            bronvensterWachtNaam = wie;
            return;
        }
        bronvenster.toon(titel, uitleg, meldingTekst, wie);
    }

    /** Toont een wachtend bronvenster nu er ruimte is. */
    private void zetBronvensterTerug() {
        int[] wacht = bronvensterWacht;
        // The pending window is cleared first, so it is dropped when the source window is already
        // open.
        bronvensterWacht = null;
        if (wacht == null || bronvenster.staatOpen()) return;
        bronvenster.toon(wacht[0], wacht[1], wacht[2], bronvensterWachtNaam);
    }

    /**
     * Of het abonnement van de spelende bron verlopen is; zonder bekende stand daarvan, of alle
     * abonnementen verlopen zijn.
     */
    private boolean abonnementVerlopen() {
        Abonnement stand = spelend == null ? null : abonnementen.get(spelend.bron);
        // A known state of the playing source decides on its own. Otherwise everything must have
        // expired.
        if (stand != null && stand.bekend()) return stand.verlopen(System.currentTimeMillis());
        return alleAbonnementenVerlopen();
    }

    /**
     * Of elke bron een bekend en verlopen abonnement heeft.
     */
    private boolean alleAbonnementenVerlopen() {
        if (zenders == null) return false;
        java.util.List<Afspeellijst> bronnen = zenders.alleBronnen();
        // Without sources, nothing counts as expired.
        if (bronnen.isEmpty()) return false;
        long nu = System.currentTimeMillis();
        for (Afspeellijst bron : bronnen) {
            Abonnement stand = abonnementen.get(bron.id());
            // An unknown or missing state counts as not expired.
            if (stand == null || !stand.bekend() || !stand.verlopen(nu)) return false;
        }
        return true;
    }

    private static final String TAG = "player";

    static volatile int landcodesToegepast = -1;
    /** Bij terugkomen in beeld de lijst vergeten in plaats van de zender te hervatten. */
    private static volatile boolean ontkoppeldBuitenBeeld;
    /**
     * This weak reference to the activity on screen is compared by identity in biedBerichtenAan.
     * Being weak, it does not keep a finished activity alive.
     */
    private static volatile WeakReference<SpelerActivity> opHetScherm;
    /** Decoder, buffer and stream form as the player was built with them; only the dashboard sets them. */
    private String eigenStanden;
    /**
     * Raised on the main thread and compared in the background thread.
     */
    private volatile int bronRonde;
    private boolean demoOnbereikbaar;
    private Herinneringen herinneringen;
    /** De zender waarvan het adres nu in de stroom zit. */
    private Zender inDeStroom;
    private Licentiestand licentie;
    private Film speeltFilm;
    private Serie speeltSerie;
    private final Runnable sectiesNaHetOvernemen = () -> {
        if (!alle.isEmpty() && !isFinishing()) {
            toonSecties();
        }
    };
    /** Groepen die niet in de lijst staan: zelf verborgen, of achter de pincode. */
    private Set<String> verborgenGroepen = new java.util.LinkedHashSet<>();
    private Set<String> pincodeGroepen = new java.util.LinkedHashSet<>();
    private Landindeling landindeling = Landindeling.LEEG;
    private final List<Zender> getoond = new ArrayList<>();
    /** Het voorvoegsel per zender, berekend over de zenders in de lijst. */
    private Map<String, String> voorvoegsels = new LinkedHashMap<>();
    private Zender zenderVoorWissel = null;
    private String vorigeKeuze = "";
    private boolean terugvalGedaan = false;
    private String terugvalKapot = "";
    private String terugvalNaar = "";
    private boolean terugvalVerlopen = false;
    private final Runnable verversKlok = () -> verversStil();
    private boolean vulNaTerugvalOpen = false;
    private boolean licentieGemeld = false;

    private void neemOver(List<Zender> nieuwe) {
        // The sections are posted rather than shown directly, so they open after this method has
        // finished. The posted runnable checks again that alle is not empty and the activity is
        // not finishing.
        if (sectiesNaDeLijst) {
            sectiesNaDeLijst = false;
            hoofd.post(sectiesNaHetOvernemen);
        }
        if (laadscherm != null) laadscherm.weg();
        wisseltNu = false;
        alle.clear();
        // Alleen de live-zenders komen in de lijst.
        alle.addAll(Zenders.alleen(nieuwe, "live"));
        vulGetoond();
        // Prefixes are recomputed after vulGetoond(), because it rebuilds the displayed list.
        voorvoegsels = Zenders.voorvoegsels(inDeLijst());
        ververBalk();
        toonStartbalk();
        ververSecties();
        if (alle.isEmpty()) {
            zenderVoorWissel = null;
            // een film of serie die speelt blijft doorspelen
            if (speeltFilm == null && speeltSerie == null) {
                if (stroom != null) stroom.stopEnLeeg();
                spelend = null;
                ververGeelInHetMenu();
                balkGevraagd = false;
                stopBladeren();
                balk.weg();
            }
            // zonder zenders is er niets meer te wachten.
            if (opstartscherm != null) opstartscherm.nuWeg();
            legOphaalstandVast(false);
            terugvalKapot = "";
            terugvalNaar = "";
            terugvalVerlopen = false;
            Zenders zenders = this.zenders;
            // de demo zonder eigen bron gaf niets: er is geen bronvenster om te tonen
            if (zenders != null && zenders.heeftDemo() && !zenders.heeftEigenBron()) {
                Log.i(TAG, "speler: de demo gaf geen zenders, geen bronvenster");
                // When the demo is not linked it is marked unreachable and fetched again. When it
                // is linked, the no-list screen is shown.
                if (!zenders.gekoppeld()) {
                    demoOnbereikbaar = true;
                    demoGekozen = false;
                    if (secties != null) secties.weg();
                    haalOp();
                } else {
                    toonGeenLijst();
                }
                return;
            }
            // The order matters: first a fallback to another source, then the expired-subscription
            // screen, and only then the bronvenster.
            if (valTerugOpEenAndereBron()) return;
            if (abonnementVerlopen() && toonVerlopen()) return;
            toonBronvenster(R.string.bron_leeg_titel, Ophaalfout.uitleg(ophaalOorzaak()),
                    R.string.speler_geen_zenders);
            return;
        }
        // A bronvenster that shows the licence stays open when channels arrive.
        if (!bronvenster.licentie()) bronvenster.weg();
        bronvensterWacht = null;
        legOphaalstandVast(true);
        // A working list makes a new fallback possible on the next empty list.
        terugvalGedaan = false;
        vulGroepen();
        // Tijdens een film of serie blijft de stroom zoals hij is.
        if (speeltFilm != null || speeltSerie != null) return;
        if (spelend != null && "live".equals(spelend.soort) && zenderVoorWissel == null) {
            Zender gelijk = Zenders.metDezelfdeSleutel(alle, spelend);
            if (gelijk != null) {
                // hetzelfde adres: stil overnemen, zonder opnieuw op te zetten
                if (gelijk.adres.equals(spelend.adres)) {
                    // inDeStroom is compared by reference elsewhere, so it has to follow the
                    // replacement object.
                    if (inDeStroom == spelend) inDeStroom = gelijk;
                    spelend = gelijk;
                    onthoudLive(gelijk);
                    return;
                }
                // een ander adres met dezelfde uitvoering wordt opnieuw opgezet
                if (Zender.uitvoeringUit(gelijk.adres).equals(Zender.uitvoeringUit(spelend.adres))) {
                    kijk(Opzetten.Ingang.NIEUWE_LIJST, gelijk);
                }
                return;
            }
        }
        Zender laatsteZender = laatste();
        if (laatsteZender != null) {
            if (spelend != null && laatsteZender.adres.equals(spelend.adres)) {
                if (inDeStroom == spelend) inDeStroom = laatsteZender;
                spelend = laatsteZender;
                onthoudLive(laatsteZender);
                return;
            }
            kijk(Opzetten.Ingang.NIEUWE_LIJST, laatsteZender);
            return;
        }
        // The playing channel takes precedence over the one saved before the switch. The saved one
        // is used once and then cleared.
        Zender begin = spelend != null ? spelend : zenderVoorWissel;
        zenderVoorWissel = null;
        if (begin == null) {
            kijk(Opzetten.Ingang.NIEUWE_LIJST, eersteUitDeLijst());
            return;
        }
        Zender zelfde = Zenders.metDezelfdeSleutel(alle, begin);
        if (zelfde == null) {
            // geen zender met dezelfde sleutel: zoek er een met dezelfde naam.
            Zender zelfdeNaam = zelfdeZenderInDeLijst(begin);
            kijk(Opzetten.Ingang.NIEUWE_LIJST, zelfdeNaam != null ? zelfdeNaam : eersteUitDeLijst());
            return;
        }
        // If a channel is already playing and its key is still in the list, it is left alone.
        if (spelend == null) {
            kijk(Opzetten.Ingang.NIEUWE_LIJST, zelfde);
        }
    }

    /**
     * De fout waarmee de laatste ronde eindigde, om aan de gebruiker te vertellen.
     */
    private Ophaalfout.Oorzaak ophaalOorzaak() {
        if (zenders == null) return null;
        for (Afspeellijst b : zenders.bronnen()) {
            Ophaalfout.Ronde r = b.laatsteRonde();
            if (r != null && r.oorzaak != null) return r.oorzaak;
        }
        return null;
    }

    /**
     * Legt per bron de uitkomst van het ophalen vast, op een eigen draad.
     *
     * @param rustig of de ronde zenders opleverde
     */
    private void legOphaalstandVast(boolean rustig) {
        if (zenders == null) return;
        java.util.List<Afspeellijst> bronnen = zenders.bronnen();
        final java.util.List<String> zonderRonde = new java.util.ArrayList<>(bronnen.size());
        final java.util.List<String> metRonde = new java.util.ArrayList<>(bronnen.size());
        final java.util.List<Ophaalfout.Ronde> rondes =
                new java.util.ArrayList<>(bronnen.size());
        for (Afspeellijst b : bronnen) {
            Ophaalfout.Ronde ronde = b.laatsteRonde();
            if (ronde != null) {
                metRonde.add(b.id());
                rondes.add(ronde);
            } else if (!rustig || bronnen.size() == 1) zonderRonde.add(b.id());
        }
        // Nothing to record, so no thread is started.
        if (zonderRonde.isEmpty() && rondes.isEmpty()) return;
        // metRonde and rondes are filled together in the loop above, so index e in one matches
        // index e in the other.
        new Thread(() -> {
            for (String naam : zonderRonde) Bronproef.legOphaalVast(this, naam, rustig);
            for (int e = 0; e < rondes.size(); e++)
                Bronproef.legRondeVast(this, metRonde.get(e), rondes.get(e));
        }, "bronstand").start();
    }

    /**
     * Valt één keer terug op een andere bron als de gekozen bron geen zenders gaf.
     * Geeft terug of de terugval gestart is.
     */
    private boolean valTerugOpEenAndereBron() {
        // Fallback happens at most once until a non-empty list resets terugvalGedaan.
        if (zenders == null || terugvalGedaan) return false;
        String bron = zenders.keuze();
        String doel = zenders.terugvalDoel(bron, vorigeKeuze);
        // An empty target means there is no other source to fall back on, so the caller continues
        // with the expired check or the bronvenster.
        if (doel.isEmpty()) return false;
        terugvalGedaan = true;
        valTerugOp(bron, doel, false);
        return true;
    }

    /**
     * Wisselt naar de bron {@code doel}, onthoudt van welke bron en naar welke werd
     * teruggevallen en haalt op een eigen draad de nieuwe bron, gids en het abonnement op.
     */
    private void valTerugOp(String kapot, String doel, boolean verlopen) {
        stopVerlopenKlok();
        // The old source name must be read before the preference changes, and the new name only
        // after leesKeuze() has reloaded the choice.
        String vanNaam = bronmenu.gekozenBronnaam(zenders);
        wisseltNu = true;
        vorigeKeuze = "";
        Voorkeur.zet(this, "zenderbron", doel);
        zenders.leesKeuze();
        String naarNaam = bronmenu.gekozenBronnaam(zenders);
        Log.i(TAG, "zenders: " + kapot + (verlopen ? " is verlopen" : " gaf niets")
                + ", teruggevallen op " + doel);
        laatsteKapotteBron = kapot;
        terugvalKapot = vanNaam;
        terugvalNaar = naarNaam;
        terugvalVerlopen = verlopen;
        // An expired source closes the bronvenster, unless it is showing the licence.
        if (verlopen && bronvenster.staatOpen() && !bronvenster.licentie()) bronvenster.weg();
        if (laadscherm != null) laadscherm.toonWissel(naarNaam);
        // Each fallback takes a new round number. The thread below compares it with bronRonde
        // while holding bronSlot, so only the most recent fallback switches source.
        final int ronde = ++bronRonde;
        new Thread(() -> {
            synchronized (bronSlot) {
                // een nieuwere terugval gaat voor
                if (ronde != bronRonde) return;
                wisselBron(naarNaam);
            }
            haalGids(false);
            haalAbonnement(false);
            vulDeCatalogusNaEenTerugval();
        }, "bron-terugval").start();
    }

    /**
     * Levert de bron na de terugval films of series die de catalogus nog niet kan
     * koppelen, dan wordt de catalogus even later stil opgehaald.
     */
    private void vulDeCatalogusNaEenTerugval() {
        Zenders zenders = this.zenders;
        if (zenders == null) return;
        if (!zenders.levertVod()) return;
        if (zenders.catalogus().kanKoppelen(zenders.vodBronnen())) return;
        Log.i(TAG, "catalogus: de lijst na de terugval heeft geen films of series, stil ophalen");
        hoofd.post(() -> {
            // The earlier pending run is removed first, so only one fill is queued, 2000 ms after
            // the last fallback.
            vulNaTerugvalOpen = true;
            hoofd.removeCallbacks(vulNaTerugval);
            hoofd.postDelayed(vulNaTerugval, 2000);
        });
    }

    private Zender eersteUitDeLijst() {
        // This assumes the list is not empty; get(0) throws on an empty list. Callers reach it
        // only after the empty branch has returned.
        return (zichtbaar.isEmpty() ? alle : zichtbaar).get(0);
    }

    /** Zoekt in de zichtbare lijst een zender met dezelfde zoeknaam. */
    private Zender zelfdeZenderInDeLijst(Zender lid) {
        String zoeknaam = Zenders.zoeknaam(lid.naam, profielVan(lid));
        // An empty search name would match every channel without a name, so it matches nothing.
        if (zoeknaam.isEmpty()) return null;
        for (Zender kanaal : zichtbaar) {
            if (zoeknaam.equals(Zenders.zoeknaam(kanaal.naam, profielVan(kanaal)))) {
                return kanaal;
            }
        }
        return null;
    }

    private void ververLanden() {
        vulGetoond();
        voorvoegsels = Zenders.voorvoegsels(inDeLijst());
        vulGroepen();
        ververSecties();
        ververBalk();
    }

    private void toetsLicentie(boolean opnieuw) {
        licentie = Licentiestand.lees(this);
        Licentiestand.Uitkomst uitkomst =
                Licentiestand.beslis(licentie, Serverklok.nu(), Dashboardcontact.contact(this)).uitkomst;
        boolean verlopen = uitkomst == Licentiestand.Uitkomst.VERLOPEN;
        // The previous gate state means action is taken only on a change of state, unless opnieuw
        // forces a new check.
        boolean vorige = Afspeelpoort.dicht();
        Afspeelpoort.zet(verlopen, verlopen ? licentieGeweigerd : null);
        if (verlopen && (!vorige || opnieuw)) {
            // de demo mag blijven spelen
            boolean demo = opnieuw ? Demobron.isDemo(this, laatsteAdres)
                    : stroom != null && stroom.speeltDemo();
            if (demo) {
                Log.i(TAG, "licentie: " + (licentie.proefperiode ? "proefperiode voorbij" : "verlopen") + ", de demo speelt door");
                return;
            }
            Log.i(TAG, "licentie: " + (licentie.proefperiode ? "proefperiode voorbij" : "verlopen") + ", er speelt niets");
            if (stroom != null) stroom.stopEnLeeg();
            hoofd.post(toonLicentievenster);
        } else if (!verlopen && vorige && !opnieuw) {
            Log.i(TAG, "licentie: weer geldig");
            if (bronvenster != null && bronvenster.licentie()) bronvenster.weg();
            if (stroom == null || !stroom.speeltDemo()) {
                if (!startDirect()) toonSecties();
            }
        }
    }

    private void meldLicentie() {
        // At most one licence notice per activity instance.
        if (licentieGemeld || licentie == null) return;
        Licentiestand.Oordeel oordeel = Licentiestand.beslis(licentie, Serverklok.nu(), Dashboardcontact.contact(this));
        if (oordeel.uitkomst != Licentiestand.Uitkomst.MELDING) return;
        licentieGemeld = true;
        Log.i(TAG, "licentie: nog " + oordeel.dagen + " dagen, gemeld");
        melding.kort(licentie.melding(this, oordeel.dagen), 2);
    }

    /** Of er een speler op het scherm staat. */
    static boolean staatOpHetScherm() {
        // A weak reference lets the static hooks reach the activity without keeping a destroyed
        // one alive.
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        return scherm != null && scherm.get() != null;
    }

    static void naDemoAntwoord() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.hoofd.post(a.demoAntwoord);
    }

    static void naNieuwMerk() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a == null) return;
        a.hoofd.post(() -> {
            if (a.secties != null) a.secties.zetMerk();
            if (a.zapbeeld != null) a.zapbeeld.zetMerk();
            if (a.radiobeeld != null) a.radiobeeld.zetMerk();
        });
    }

    static void naOntkoppeld() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        // onthoudt of het ontkoppelen gebeurde zonder speler in beeld
        ontkoppeldBuitenBeeld = a == null;
        if (a != null) a.hoofd.post(a::vergeetDeLijst);
    }

    private void vergeetDeLijst() {
        // The post can run after the activity has finished.
        if (isFinishing() || isDestroyed()) return;
        hoofd.removeCallbacks(verversKlok);
        boolean demo = false;
        if (spelend != null && zenders != null) {
            Afspeellijst bron = zenders.bronVan(spelend);
            demo = bron != null && zenders.isDemo(bron.id());
        }
        // een zender uit de demo speelt door, al het andere wordt losgelaten
        if (!demo) {
            if (stroom != null && !stroom.isLosgelaten()) stroom.laatLos();
            spelend = null;
            laatsteSleutel = "";
            laatsteNaam = "";
            laatsteAdres = "";
            bewaar();
        }
        herinneringen = null;
        Log.i(TAG, "speler: ontkoppeld, de lijst opnieuw"
                + (demo ? " (de demo speelt door)" : ""));
        // A pending retry is removed so the list is not fetched twice.
        hoofd.removeCallbacks(herkans);
        haalOp();
    }

    /**
     * Wist de laatst bekeken zender uit speler.json, tenzij die uit de demo kwam.
     * Geeft terug of er iets gewist is.
     */
    static boolean vergeetLaatsteAdres(Context context) {
        File b = new File(Opslag.dir(context), "speler.json");
        if (!b.exists()) return false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(b), "UTF-8"))) {
            StringBuilder tekst = new StringBuilder();
            // Lines are joined without separators, which leaves the JSON text parseable.
            for (String regel; (regel = r.readLine()) != null; ) tekst.append(regel);
            org.json.JSONObject m = new org.json.JSONObject(tekst.toString());
            String adres = m.optString("laatste_adres", "");
            // A missing address or a demo address leaves the file untouched and returns false.
            if (adres.isEmpty() || Demobron.isDemo(context, adres)) return false;
            m.put("laatste", "");
            m.put("laatste_naam", "");
            m.put("laatste_adres", "");
            Opslag.schrijfHeel(b, m.toString());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "speler.json niet leeg te maken (" + e.getClass().getSimpleName() + ")");
            return false;
        }
    }

    static void naNieuweLicentie() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.hoofd.post(() -> a.toetsLicentie(false));
    }

    static void naNieuweMeldstand() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.leesDeMeldstand();
    }

    /** A new decoder, buffer or stream form from the dashboard rebuilds the player, as Instelmenu.pasToe does for a row. */
    static void naNieuweStanden() {
        WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.hoofd.post(() -> {
            if (!a.isFinishing() && !dashboardStanden(a).equals(a.eigenStanden)) a.recreate();
        });
    }

    /** A stand that changed zenderbronnen.json reads the sources again, as after unpairing; the same sources change nothing. */
    static void naNieuweBronnen() {
        WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.hoofd.post(() -> {
            if (a.isFinishing() || a.zenders == null || a.zenders.gelezen.equals(Zenders.tekst(a))) return;
            Log.i(TAG, "speler: nieuwe bronnen van het dashboard, de lijst opnieuw");
            a.haalOp();
        });
    }

    private static String dashboardStanden(Context context) {
        return Decoderkeuze.stand(context) + "/" + Buffer.stand(context) + "/" + Adresvorm.gekozen(context);
    }

    static void naNieuweLandcodes() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.hoofd.post(a.landcodesOvernemen);
    }

    /**
     * De kant van de speler die op het dashboard reageert. De beluslus roept hem op zijn eigen
     * draad; hij houdt alleen de applicatiecontext vast en bereikt de speler via de haken hierboven.
     */
    private static final class Dashboardkant implements Dashboard.Kant {
        private final Context app;

        Dashboardkant(Context context) { app = context.getApplicationContext(); }

        /** Wat de bronproef van elke zenderbron vond, gaat mee naar het dashboard. */
        @Override public void vulEigenStand(Context context, JSONObject stand) throws Exception {
            stand.put("bronproef", Bronproef.gelezen(context));
        }

        // Camera's en gebeurtenissen van apparaten kent deze speler niet.
        @Override public void naGebeurtenis(Context context, String wie, String gebeurtenis, String bron) {}

        @Override public void naCameranamen(Context context, JSONArray namen) {}

        /**
         * Een stand komt alleen gekoppeld: wat de catalogus na het ontkoppelen vergat, telt weer.
         * Dan de nieuwe bronnen proeven, en de speler leest wat het dashboard zette.
         */
        @Override public void naNieuweStand() {
            Catalogus.van(app).weerGekoppeld();
            Bronproef.proefWatNieuwIs(app);
            naNieuweLicentie();
            naNieuweLandcodes();
            naNieuwMerk();
            naNieuweMeldstand();
            naNieuweStanden();
            if (Demobron.neemAntwoord()) naDemoAntwoord();
            else naNieuweBronnen();
        }

        @Override public void naOntkoppeld(Context context, String reden) {
            Ontkoppeld.vergeet(context, reden);
        }
    }

    /**
     * Vult de getoonde zenders volgens de gekozen landen en werkt de groepen,
     * categorieën en tellingen bij.
     */
    private void vulGetoond() {
        Set<String> landen = Landen.keuze(this);
        // Stores which version of the country codes was applied, so a newer version can be
        // detected.
        landcodesToegepast = Landen.aanvullingVersie();
        verborgenGroepen = Groepkeuze.verborgen(this);
        pincodeGroepen = Groepkeuze.metPincode(this);
        getoond.clear();
        long begin = System.nanoTime();
        landindeling = Landindeling.over(alle);
        // Nanoseconds to milliseconds, for example 12,500,000 ns gives 12 ms.
        long ms = (System.nanoTime() - begin) / 1000000L;
        for (Zender zender : alle) {
            if (landindeling.toont(zender, landen)) getoond.add(zender);
        }
        if (getoond.size() != alle.size()) {
            Log.i(TAG, "landen: " + getoond.size() + " van " + alle.size() + " zenders in de lijst, "
                    + landen.size() + " landen aan, " + landindeling.onbekend() + " land onbekend, indeling "
                    + ms + " ms");
        } else {
            Log.i(TAG, "landen: indeling van " + alle.size() + " zenders in " + ms + " ms, "
                    + landindeling.onbekend() + " land onbekend");
        }
        vulOntdubbeling();
        // verborgen groepen en groepen achter een pincode tellen niet mee
        Set<String> uit = new LinkedHashSet<>(verborgenGroepen);
        uit.addAll(pincodeGroepen);
        List<String> namen = new ArrayList<>();
        for (Iterator iterator = Groepkeuze.inLijst(inDeLijst(), uit).iterator(); iterator.hasNext(); ) {
            Groepkeuze.Telling telling = (Groepkeuze.Telling) iterator.next();
            namen.add(telling.naam);
        }
        Categoriestand.zet(namen);
        String stand = Volwassen.stand(this);
        hertelRadio(stand);
        hertelTerug(stand);
        hertelVastgezetteGroepen();
    }

    private volatile int berichtenOngelezen;
    /**
     * These volatile fields are shared with background threads.
     */
    private volatile int berichtenlijst;
    private Ontdubbeling groepenVoorTerugkijken;
    private volatile boolean magMelden;
    private volatile boolean ophaalBezig;
    private int radioTelling;
    private Serie.Aflevering speeltAflevering;
    private int terugTelling;
    private final Bladeren bladeren = new Bladeren();
    // Per groep in de lijst: landsleutel (radio), "*" (alle terugkijkzenders), "-" (radio overig) of "".
    private final List<String> landPerBak = new ArrayList<>();
    private final Set<Zender> terugZenders = new HashSet<>();
    // De ontdubbeling die de lijst nu toont; regelVoor geeft de rij waaronder een uitvoering valt.
    private Ontdubbeling ontdubbeling = Ontdubbeling.GEEN;
    // Per bron eenmaal gelezen en daarna uit het geheugen.
    private final Map<String, Beeldmaten> beeldmaten = new LinkedHashMap<>();
    private final Map<String, Keuzes> keuzes = new LinkedHashMap<>();
    private Map<String, String> groepnamen = new LinkedHashMap<>();
    private String laatstGevuldeGroep = null;

    /**
     * Rebuilds the deduplication from getoond. Every call bumps groepenGeneratie and clears the
     * pending group state, even when deduplication stays off.
     */
    private void vulOntdubbeling() {
        groepenVoorTerugkijken = null;
        groepenGeneratie++;
        groepenBouwen = false;
        if (Ontdubbeling.aan(this) && zenders != null) {
            // Beeldmaten en keuzes per bron vooraf laden, het ontdubbelen gebruikt ze.
            for (Zender zender : getoond) {
                beeldmatenVan(zender.bron);
                keuzesVan(zender.bron);
            }
            // Ontdubbeling.van reads the beeldmaten and keuzes maps loaded above, so the loop must
            // run first.
            ontdubbeling = Ontdubbeling.van(getoond, zenders, this.beeldmaten, this.keuzes);
            Log.i("player",
                    "ontdubbelen: " + ontdubbeling.regels().size() + " van " + getoond.size() + " regels, "
                    + ontdubbeling.samengevallen(getoond.size()) + " samengevallen");
            return;
        }
        ontdubbeling = Ontdubbeling.GEEN;
    }

    private List<Zender> inDeLijst() {
        // Every group fill, count and channel list reads through here, so with deduplication on
        // the merged rows fully replace getoond.
        return ontdubbeling.aan() ? ontdubbeling.regels() : getoond;
    }

    /**
     * The live and catch-up worlds use this to leave out radio. deeltIn() decides how
     * Zenders.radio classifies a channel.
     */
    private List<Zender> zonderRadio() {
        boolean radioDeelt = deeltIn();
        List<Zender> lijst = new ArrayList<>();
        for (Zender z : inDeLijst()) {
            if (!Zenders.radio(z, radioDeelt)) lijst.add(z);
        }
        return lijst;
    }

    private void vulRadiogroepen() {
        boolean radioDeelt = deeltIn();
        List<Zender> radiozenders = new ArrayList<>();
        for (Zender zender : inDeLijst()) {
            if (Zenders.radio(zender, radioDeelt)) {
                radiozenders.add(zender);
            }
        }
        // The first group always has the empty key; vulZenders reads an empty key in the radio
        // world as "all radio".
        groepen.add(getString(R.string.speler_radio_alles));
        landPerBak.add("");
        int ingedeeld = 0;
        for (Landen.Telling telling : Landen.inLijstPerZender(radiozenders)) {
            int naam = Landen.naam(telling.sleutel);
            // A country with no name resource gets no group, and its count stays out of ingedeeld.
            // Its channels fall into the "-" group, which vulZenders fills by the same
            // Landen.naam(...) == 0 test.
            if (naam == 0) {
                continue;
            }
            groepen.add(getString(naam));
            landPerBak.add(telling.sleutel);
            ingedeeld += telling.aantal;
        }
        // Zenders zonder bekend land komen in een eigen groep.
        if (ingedeeld < radiozenders.size()) {
            groepen.add(getString(R.string.speler_radio_overig));
            landPerBak.add("-");
        }
    }

    /**
     * groepen and landPerBak must stay the same length, index for index. Every fill method adds to
     * both together.
     */
    private void vulGroepen() {
        String volwassenStand = Volwassen.stand(this);
        hertelRadio(volwassenStand);
        hertelTerug(volwassenStand);
        hertelVastgezetteGroepen();
        int vorigeGroep = this.groep;
        // The old name is taken before the clear, so Groepkeuze can find the same group again
        // after the rebuild even if its index moved.
        String vorigeNaam = vorigeGroep >= 0 && vorigeGroep < groepen.size() ? groepen.get(this.groep) : null;
        groepen.clear();
        landPerBak.clear();
        switch (wereld) {
            case RADIO:
                vulRadiogroepen();
                break;
            case TERUG:
                vulTeruggroepen(volwassenStand);
                break;
            default:
                vulLivegroepen(volwassenStand);
                break;
        }
        groepenKop.setText(wereld.kop());
        // This must run after the fill, because it maps the names just built.
        groepnamen = Zenders.groepnamen(groepen);
        this.groep = Groepkeuze.terugNaOpbouw(vorigeNaam, this.groep, groepen);
        groepenLijst.setAdapter(regels(groepen));
        groepenLijst.setItemChecked(this.groep, true);
        groepenLijst.setSelection(this.groep);
        // The group index is final here, so the channel list is filled for the restored group.
        vulZenders();
    }

    private void vulLivegroepen(String volwassenStand) {
        // Favorites only appears when something is pinned, which shifts every later group down by
        // one.
        if (heeftFavorieten()) {
            groepen.add(getString(R.string.speler_favorieten));
            landPerBak.add("");
        }
        groepen.add(getString(R.string.speler_alle));
        landPerBak.add("");
        for (String naam : Zenders.groepen(zonderRadio(), restgroep(), volwassenStand)) {
            if (!Groepkeuze.staatIn(naam, verborgenGroepen)) {
                groepen.add(naam);
                landPerBak.add("");
            }
        }
    }

    private void vulTeruggroepen(String volwassenStand) {
        List<Zender> terug = new ArrayList<>();
        for (Zender zender : inDeLijst()) {
            if (terugZenders.contains(zender)) {
                terug.add(zender);
            }
        }
        groepen.add(getString(R.string.speler_terug_alle));
        // "*" marks the group that shows all catch-up channels regardless of their own group.
        landPerBak.add("*");
        for (String naam : Zenders.groepen(terug, restgroep(), volwassenStand)) {
            if (!Groepkeuze.staatIn(naam, verborgenGroepen)) {
                groepen.add(naam);
                landPerBak.add("");
            }
        }
    }

    private boolean heeftTerug() {
        return terugTelling > 0;
    }

    /**
     * Rebuilds only when the world actually changes, then starts on the first group. Returns
     * whether the current world has any groups at all.
     */
    private boolean zetWereld(Kolomwereld wereld) {
        if (this.wereld != wereld) {
            this.wereld = wereld;
            vulGroepen();
            Log.i("player", "wereld: " + wereld.name().toLowerCase(Locale.ROOT) + ", " + groepen.size() + " groepen");
            if (!groepen.isEmpty()) {
                kiesGroep(groepen.get(0));
            }
        }
        return !groepen.isEmpty();
    }

    private void volgDeSpelendeWereld() {
        Zender spelend = this.spelend;
        if (spelend != null) {
            Kolomwereld nieuweWereld = Kolomwereld.volgens(wereld, Zenders.radio(spelend, deeltIn()),
                    "terug".equals(this.spelend.soort));
            // zetWereld has already picked group 0. For live this then jumps to the playing
            // channel's group, and stays on group 0 if that group is hidden or absent.
            if (wereld != nieuweWereld && zetWereld(nieuweWereld) && nieuweWereld == Kolomwereld.LIVE
                    && !this.spelend.groep.isEmpty()) {
                kiesGroep(this.spelend.groep);
            }
        }
    }

    /**
     * Returns false and leaves the selection and channel list untouched when the name is not in
     * the list.
     */
    private boolean kiesGroep(String naam) {
        int index = groepen.indexOf(naam);
        if (index < 0) {
            return false;
        }
        groep = index;
        groepenLijst.setItemChecked(index, true);
        groepenLijst.setSelection(index);
        vulZenders();
        return true;
    }

    private void vulZenders() {
        bladeren.lijstVeranderde();
        // The guide clock is stopped before every rebuild, so no pending tick acts on the old
        // list.
        hoofd.removeCallbacks(gidsKlok);
        String land = "";
        String groepnaam = groepen.isEmpty() ? "" : groepen.get(groep);
        // Bij dezelfde groep blijft de gemarkeerde zender gemarkeerd.
        Zender vorige = groepnaam.equals(laatstGevuldeGroep) ? gemarkeerdeZender() : null;
        laatstGevuldeGroep = groepnaam;
        zichtbaar.clear();
        // The guard keeps a group index past landPerBak from throwing. The key then stays "".
        if (groep < landPerBak.size()) {
            land = landPerBak.get(groep);
        }
        boolean isRadio = this.wereld == Kolomwereld.RADIO;
        boolean isTerug = this.wereld == Kolomwereld.TERUG;
        boolean inFavorieten = this.wereld == Kolomwereld.LIVE
                && groepnaam.equals(getString(R.string.speler_favorieten));
        boolean inAlle = this.wereld == Kolomwereld.LIVE && groepnaam.equals(getString(R.string.speler_alle));
        boolean alleTerug = isTerug && "*".equals(land);
        boolean radioAlles = isRadio && land.isEmpty();
        boolean radioOverig = "-".equals(land);
        boolean radioDeelt = deeltIn();
        // zichtbaar was just cleared, so a locked group shows an empty list with the pin hint.
        if (!magZienZender(groepnaam)) {
            groepNaam.setText(Zenders.groepnaam(groepnaam, groepnamen));
            zetPaneelHint(R.string.speler_paneel_pincode);
            zenderLijst.setAdapter(zenderRegels());
            return;
        }
        zetPaneelHint(groepenLijst.hasFocus() ? R.string.speler_paneel_hint_groepen : R.string.speler_paneel_hint);
        Set<String> gezien = new LinkedHashSet<>();
        // Favorites walks all channels instead of the shown rows and skips the radio test, so
        // pinned radio channels also appear there.
        for (Zender zender : inFavorieten ? alle : inDeLijst()) {
            String zendergroep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            if (!inFavorieten && Zenders.radio(zender, radioDeelt) != isRadio) {
                continue;
            }
            if (isTerug && !terugZenders.contains(zender)) {
                continue;
            }
            // Verzamelgroepen slaan volwassen, verborgen en afgeschermde groepen over.
            if (!(!inAlle && !isRadio && !alleTerug)
                    && !(!Volwassen.groep(zendergroep) && !Groepkeuze.staatIn(zendergroep, verborgenGroepen)
                    && !Groepkeuze.staatIn(zendergroep, pincodeGroepen))) {
                continue;
            }
            boolean hoortErbij;
            if (inFavorieten) {
                hoortErbij = isVastgezet(zender);
            } else if (isRadio) {
                hoortErbij = radioAlles || (radioOverig
                        ? Landen.naam(Landen.vanZender(zender)) == 0
                        : land.equals(Landen.vanZender(zender)));
            } else {
                hoortErbij = inAlle || alleTerug || zendergroep.equals(groepnaam);
            }
            if (!hoortErbij) {
                continue;
            }
            // With deduplication, favorites shows one merged row per group. The first pinned
            // channel of a group wins.
            if (inFavorieten && ontdubbeling.aan()) {
                if (gezien.add(groepVan(zender))) {
                    zichtbaar.add(ontdubbeling.regelVoor(zender));
                }
            } else {
                zichtbaar.add(zender);
            }
        }
        zetGroepTitel();
        zenderLijst.setAdapter(zenderRegels());
        int positie = vorige == null ? -1 : zichtbaar.indexOf(vorige);
        // Index 0 is the list's default position, and -1 means the channel is gone, so only later
        // positions are restored.
        if (positie > 0) {
            zenderLijst.setSelection(positie);
        }
        Zenderkolom kolom = this.kolom;
        // An open column keeps its channel checked when it is still visible. Otherwise it closes,
        // unless it holds the focus.
        if (kolom != null && kolom.staatOpen()) {
            int index = zichtbaar.indexOf(this.kolom.zender());
            if (index >= 0) {
                zenderLijst.setItemChecked(index, true);
                return;
            }
            if (!this.kolom.metFocus()) {
                sluitKolom();
            }
        }
    }

    private void zetGroepTitel() {
        String naam = groepen.isEmpty() ? "" : groepen.get(groep);
        String telling = getString(R.string.speler_groep_telling, Zenders.groepnaam(naam, groepnamen),
                Integer.valueOf(zichtbaar.size()));
        Zenderkolom kolom = this.kolom;
        // The world prefix appears only while the column is open and the world has a name
        // resource, and it uses the smaller, softer text.
        boolean metWereld = wereld.naam != 0 && kolom != null && kolom.staatOpen();
        groepNaam.setText(metWereld ? getString(R.string.speler_wereld_kop, getString(wereld.naam), telling) : telling);
        groepNaam.setTextColor(getColor(metWereld ? R.color.tekst_zacht : R.color.tekst));
        groepNaam.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(metWereld ? R.dimen.speler_hint_tekst : R.dimen.speler_groep_tekst));
        // Hoogte altijd op de grote groepstekst, zodat de kop niet verspringt.
        TextPaint paint = new TextPaint(groepNaam.getPaint());
        paint.setTextSize(getResources().getDimension(R.dimen.speler_groep_tekst));
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        groepNaam.setMinHeight(fontMetricsInt.bottom - fontMetricsInt.top + groepNaam.getPaddingTop()
                + groepNaam.getPaddingBottom());
        groepNaam.setGravity(Gravity.START | Gravity.BOTTOM);
    }

    private ArrayAdapter<Zender> zenderRegels() {
        int logoMaat = getResources().getDimensionPixelSize(R.dimen.speler_logo_maat);
        // The adapter wraps zichtbaar itself rather than a copy, so zichtbaar must not change
        // while this adapter is shown without a new fill.
        return new ArrayAdapter<Zender>(this, R.layout.speler_zender_regel, R.id.naam, zichtbaar) {
            @Override
            public View getView(int position, View view, ViewGroup group) {
                if (view == null) {
                    // Inflates only when there is no recycled view; a recycled row is overwritten
                    // field by field below.
                    view = Vormen.alsGroepregel(LayoutInflater.from(getContext())
                            .inflate(R.layout.speler_zender_regel, group, false));
                }
                Zender item = getItem(position);
                if (item == null) {
                    return view;
                }
                Profiel profiel = SpelerActivity.this.profielVan(item);
                String[] naamEnMerkje = SpelerActivity.this.naamEnMerkje(item);
                String naam = naamEnMerkje[0];
                String merkje = naamEnMerkje[1];
                ((TextView) view.findViewById(R.id.naam))
                        .setText(SpelerActivity.this.isVastgezet(item)
                        ? SpelerActivity.this.getString(R.string.speler_favoriet_regel, naam) : naam);
                TextView kwaliteit = view.findViewById(R.id.kwaliteit);
                kwaliteit.setText(merkje);
                kwaliteit.setVisibility(merkje.isEmpty() ? View.GONE : View.VISIBLE);
                TextView nu = view.findViewById(R.id.nu);
                Gids.Uitzending uitzending = SpelerActivity.this.nuOp(item);
                nu.setText(uitzending == null ? "" : uitzending.titel);
                nu.setVisibility(uitzending == null ? View.GONE : View.VISIBLE);
                TextView initialen = view.findViewById(R.id.initialen);
                initialen.setText(Zender.initialen(item.naam, profiel));
                Logos.toonZender(view.findViewById(R.id.logo), initialen, item.logo,
                        Logos.terugval(SpelerActivity.this, Zenders.logosleutel(item.naam, profiel)), logoMaat);
                return view;
            }
        };
    }

    private void toonStartbalk() {
        // balkGevraagd is only cleared once the bar is really shown, so each later call retries
        // until every condition holds.
        if (this.balkGevraagd && spelend != null && !alle.isEmpty() && !paneelStaatOpen()) {
            if (!gidsKlaarVoor(spelend)) {
                Log.i("player", "balk: wacht op de gids van bron " + spelend.bron);
                return;
            }
            Log.i("player", "balk: alles binnen, balk komt");
            this.balkGevraagd = false;
            toonBalk();
            return;
        }
        Log.i("player",
                new StringBuilder("balk: nog niet, gevraagd=").append(this.balkGevraagd).append(" zender=")
                .append(spelend != null).append(" lijst=").append(alle.size()).append(" paneel=")
                .append(paneelStaatOpen()).toString());
    }

    private Profiel profielVan(Zender z) {
        Zenders zenders = this.zenders;
        return zenders == null ? Profiel.LEEG : zenders.profielVan(z);
    }

    private boolean gidsKlaarVoor(Zender z) {
        if (gidsen.containsKey(z.bron)) return true;            // klaar, al dan niet mét gids-id
        Afspeellijst l = zenders == null ? null : zenders.bronVan(z);
        return l == null || l.gids().isEmpty();                 // geen gids in deze lijst: geen wachten
    }

    private void ververBalk() {
        Zenderbalk balk = this.balk;
        if (balk != null && balk.staatAan() && !bladeren.aan()) {
            toonBalk();
        }
    }

    private void toonBalk() {
        if (this.spelend != null && stroom != null && !paneelStaatOpen()) {
            Instelmenu menu = this.menu;
            if (menu == null || !menu.staatOpen()) {
                Gids gids = gidsen.get(this.spelend.bron);
                boolean live = "live".equals(this.spelend.soort);
                // Een gepauzeerde video houdt de balk in beeld.
                int seconden = !live && !stroom.speelt() ? 0 : Voorkeur.getal(this, "balk_seconden", 4);
                Zenderbalk balk = this.balk;
                Zender spelend = this.spelend;
                balk.toon(spelend, toonnaam(spelend), profielVan(this.spelend),
                        gids == null ? null : gids.nu(gidsIdVan(this.spelend)),
                        gids == null ? null : gids.straks(gidsIdVan(this.spelend)), stroom.beeldformaat(),
                        stroom.doorvoer(), Voorkeur.aan(this, "balk_techniek", true), seconden,
                        !live
                        ? new Zenderbalk.Video(stroom.positie(), stroom.duur(), stroom.speelt(),
                        speeltAflevering != null, "terug".equals(this.spelend.soort)) : null,
                        !live ? videostand : null);
            }
        }
    }

    private void ververSecties() {
        Sectiemenu secties = this.secties;
        if (secties != null && secties.staatOpen()) {
            toonSecties();
        }
    }

    private boolean geelInHetMenu() {
        Zender spelend = this.spelend;
        // The yellow key only applies to a live channel, and only while a list is loaded.
        return spelend != null && "live".equals(spelend.soort) && !geenLijst();
    }

    private void ververGeelInHetMenu() {
        Sectiemenu secties = this.secties;
        if (secties != null && secties.staatOpen()) {
            this.secties.zetGids(geelInHetMenu());
        }
    }

    private int bereikbareZenders() {
        boolean volwassenVerbergen = "verbergen".equals(Volwassen.stand(this));
        // Fast path: with nothing hidden, every row counts.
        if (!volwassenVerbergen && verborgenGroepen.isEmpty()) {
            return inDeLijst().size();
        }
        int aantal = 0;
        for (Zender zender : inDeLijst()) {
            String zendergroep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            // && binds before ||, so adult groups count only when hidden by the setting, while
            // hidden groups always drop out. Example: 100 rows with 5 in a hidden group gives 95.
            if (volwassenVerbergen && Volwassen.groep(zendergroep) || Groepkeuze.staatIn(zendergroep, verborgenGroepen)) {
                continue;
            }
            aantal++;
        }
        return aantal;
    }

    private void toonSecties() {
        if (secties == null) {
            return;
        }
        // Niet over een ander open scherm heen.
        Berichtenlijst berichtencentrum = this.berichtencentrum;
        if (berichtencentrum != null && berichtencentrum.staatOpen()) {
            return;
        }
        Instelmenu menu = this.menu;
        if (menu != null && menu.staatOpen()) {
            return;
        }
        Meldscherm meldscherm = this.meldscherm;
        if (meldscherm != null && meldscherm.staatOpen()) {
            return;
        }
        Bijwerkscherm bijwerkscherm = this.bijwerkscherm;
        if (bijwerkscherm != null && bijwerkscherm.staatOpen()) {
            return;
        }
        Bronscherm bronscherm = this.bronscherm;
        if (bronscherm != null && bronscherm.staatOpen()) {
            return;
        }
        // The bar, panel and browsing are cleared before the menu is filled and shown.
        balkOnderLaag();
        verbergPaneel();
        stopBladeren();
        balk.weg();
        secties.zetMelden(magMelden);
        secties.zetBerichten(berichtenlijst, berichtenOngelezen);
        secties.zetKleurtoetsen(kentKleurtoetsen(), geelInHetMenu());
        int bereikbaar = bereikbareZenders();
        // Without a loaded list every film and series count is 0; the channel, radio and catch-up
        // counts come from fields.
        secties.toon(bereikbaar, radioTelling, zenders == null ? 0 : zenders.films(),
                zenders == null ? 0 : zenders.series(),
                terugTelling, zenders == null ? 0 : zenders.afleveringen(),
                zenders == null ? 0 : zenders.nieuweFilms(),
                zenders == null ? 0 : zenders.nieuweSeries(), ophaalBezig);
        Log.i("player",
                new StringBuilder("sectiemenu: open met ").append(bereikbaar)
                .append(" zenders, ").append(zenders == null ? 0 : zenders.films())
                .append(" films, ").append(zenders != null ? zenders.series() : 0)
                .append(" series").toString());
    }

    private void openFilms() {
        open(true, -1);
    }

    private void openSeries() {
        open(false, -1);
    }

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

    private boolean bijwerkvensterGepland;
    private boolean bijwerkvensterGehad;
    private volatile boolean opvolgerGevraagd;
    private boolean overgedragenGezien;

    private boolean pinOntgrendeld;
    // Na een goede pincode: wat er dan gebeurt
    private Runnable pinVervolg;

    private boolean schermWeerAanhouden;
    private boolean schermvlag;
    private final Runnable schermvlagWeg = new Runnable() {
        @Override
        public void run() {
            SpelerActivity.this.schermvlag(false);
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
                terugstapel.open(Terugstapel.BEELD);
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
            if (System.currentTimeMillis() - bijgewerkt.tijdMs > Bijwerken.TERUG_OPENEN_MS) {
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
        terugstapel.open(Terugstapel.BEELD);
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
                terugstapel.open(Terugstapel.BEELD);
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
            terugstapel.open(Terugstapel.BEELD);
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
            terugstapel.open(Terugstapel.BEELD);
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

    private boolean koppelschermWeggedrukt;
    /** Van welk overzicht een laag erboven kwam: 1 het raster, 2 het zoeken. */
    private int overzichtWaarvandaan;
    private Actieindeling.Actie rijTerugOp;
    // Tot dit moment sluit een tweede Terug de speler.
    private long sluitTot = 0;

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
        if (stand == Terugstapel.INSTELMENU && menu != null && menu.staatOpen()) {
            bijwerkscherm.toon(klaar, false, true, biedAutomatischAan());
            return;
        }
        // With stand 3 and a closed menu, the sections are left alone. Every other stand closes
        // them first.
        if (stand != Terugstapel.INSTELMENU) {
            secties.weg();
        }
        terugstapel.open(stand);
        bijwerkscherm.toon(klaar, false, false, biedAutomatischAan());
    }

    /** Of er nu al naar een nieuwere app gezocht wordt. */
    private boolean zoektNaarEenUpdate;
    /** Het afspelen is stilgezet om een overzicht te tonen. */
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
            case Bijwerken.BIJ:
                melding.kort(getString(R.string.bijwerk_al_bij, appVersie()), 1);
                break;
            case Bijwerken.NIEUWER:
                melding.weg();
                naarBijwerkscherm(Terugstapel.INSTELMENU);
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
            case Terugstapel.RASTER_BLAUW: stapel = "blauw-raster"; break;
            case Terugstapel.PANEEL: stapel = "zenderlijst"; break;
            case Terugstapel.GEZICHT: stapel = "gezicht"; break;
            case Terugstapel.RIJ_BOVEN:
            case Terugstapel.RIJ_ONDER: stapel = "rij"; break;
            case Terugstapel.KIJKEN: stapel = "kijken"; break;
            case Terugstapel.SECTIES_GIDS: stapel = "secties-gids"; break;
            case Terugstapel.INSTELMENU: stapel = "instelmenu"; break;
            case Terugstapel.RASTER: stapel = "strook"; break;
            case Terugstapel.BEELD: stapel = "ok"; break;
            default: stapel = "terug"; break;
        }
        String speelt = (spelend != null && "terug".equals(spelend.soort)) ? "terug"
                : speeltFilm != null ? "film" : "niets";
        String lijst = geenLijst() ? "leeg" : "gevuld";
        return new Overgangen.Wereld(scherm, stapel, speelt, lijst);
    }

    /**
     * Zet het scherm terug op de bewaarde plek; geeft false als dat niet lukte.
     */
    private boolean herstelStandplaats(String plek) {
        if ("actierij.rij".equals(plek)) {
            // terugstapel.terug() pops the top stand. A popped 5 reopens the row as 2, anything
            // else as 1.
            heropenRij(terugstapel.terug() == Terugstapel.RIJ_ONDER ? Actierij.ONDER : Actierij.BOVEN);
            return true;
        }
        if ("beeld".equals(plek)) {
            if (terugstapel.bovenste() == Terugstapel.KIJKEN) {
                terugstapel.terug();
            }
            rijTerugOp = null;
            return true;
        }
        if ("paneel".equals(plek)) {
            // The channel list stand is popped first so that toonPaneel does not leave it on the
            // stack twice.
            if (terugstapel.bovenste() == Terugstapel.PANEEL) {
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

    private final Map<String, Luidheidgeheugen> luidheid = new LinkedHashMap<>();
    private final Map<String, Uitwijken> uitwijken = new LinkedHashMap<>();
    private final Runnable proefInternet = new Runnable() {
        @Override public void run() { startInternetproef(); }
    };
    /** De zender waarvan de luidheidscorrectie nu geleerd wordt. */
    private Zender geluidVan;
    private Film gezichtFilm;
    private long hervatVanafMs;
    private boolean slaapGestopt;
    private boolean spoelRechts;
    private boolean stilNaTerugkomen;
    private int uitvoeringNu;
    private boolean wachtOpNetwerk;
    private boolean zoekWachtOnderHetBeeld;
    // --- terugkijken ---
    private Zender terugkijkVan = null;      // de zender waarvan teruggekeken wordt
    private Gids.Uitzending terugkijkt = null;  // het programma dat nu teruggekeken wordt
    private Zender terugkijkUit = null;      // de uitvoering waarvan we nu spelen
    private String naTerugkijken = null;     // boodschap na de terugkeer, bv. "mislukt"
    private Zender naTerugkijkenVoor = null; // de zender waarbij naTerugkijken hoort
    private long gekozenOp = 0;

    private List<Instelregel> overzicht() {
        List<Instelregel> regels = new ArrayList<>();
        final Dashboard dashboard = new Dashboard(this);
        regels.add(Instelregel.infoActie(getString(R.string.instel_over_uitvoering),
                getString(R.string.instel_over_versie_merk, appVersie()), new Runnable() {
            @Override public void run() { zoekZelfNaarEenUpdate(); }
        }).metId("versie"));
        final List<Changelog.Versie> watNieuw = Changelog.lees(this, Bijwerken.eigenVersiecode(this));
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
            boolean uitHetOverzicht = overzichtWaarvandaan != 0 && !"live".equals(zender.soort)
                    && !"terug".equals(zender.soort);
            boolean gezichtBovenDeZenderlijst = terugstapel.gezichtBovenDeZenderlijst()
                    && gezichtFilm != null;
            // When coming from a row to a non-live item, the back stack is left as it is if screen
            // 2 is on top or a film view sits above the channel list.
            if (uitHetOverzicht
                    && (terugstapel.bovenste() == Terugstapel.PANEEL || gezichtBovenDeZenderlijst)) {
                // de terugstapel blijft zoals hij is
            } else {
                // The stack is rebuilt from scratch. Only entries 4, 5 or 6 are reopened, and 10
                // is reopened only when a film was showing. With vanaf 0 the stack simply stays
                // empty.
                int vanaf = uitHetOverzicht ? terugstapel.ingangVanDeKeten() : Terugstapel.BEELD;
                boolean naarFilm = uitHetOverzicht && terugstapel.bovenste() == Terugstapel.GEZICHT
                        && gezichtFilm != null;
                // De stapel opnieuw opbouwen vanaf de ingang van de keten.
                terugstapel.leeg();
                if (vanaf == Terugstapel.RIJ_BOVEN || vanaf == Terugstapel.RIJ_ONDER || vanaf == Terugstapel.KIJKEN) {
                    terugstapel.open(vanaf);
                }
                if (naarFilm) {
                    terugstapel.open(Terugstapel.GEZICHT);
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
                spoelMerk(seconden > 0);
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
        TextView merk = findViewById(R.id.spoel_merk);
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

    private Zender voorstelNaar;
    private String voorstelBron = "";
    private String voorstelGroep = "";
    private int voorstelGeneratie = -1;
    private final Runnable voorstelVervalt = new Runnable() {
        @Override public void run() {
            if (uitwijkstand.magVervallen(System.currentTimeMillis())) vervalVoorstel(true);
        }
    };

    /**
     * Counts an interruption of a live stream and returns true only when a proposal is shown.
     * Needs at least two interruptions, proposals switched on, a deduplicated list, a group with
     * two or more versions, no rest for that group and an alternative.
     */
    private boolean telOnderbreking(String wat, boolean vastgelopen) {
        Zender gestopt = spelend;
        if (gestopt == null || !"live".equals(gestopt.soort)) return false;
        long nu = System.currentTimeMillis();
        Uitwijken geheugen = uitwijkenVan(gestopt.bron);
        int aantal = geheugen.onderbreking(gestopt.uitvoering(), nu);
        // Written on its own thread; the count above is already updated in memory.
        new Thread(new Runnable() { @Override public void run() { geheugen.schrijf(SpelerActivity.this); } }).start();
        Spelerlog.i("uitwijken: onderbreking " + aantal + " in 10 min op "
                + gestopt.naam + " (" + gestopt.uitvoering() + "), " + wat);
        if (aantal < 2) return false;
        if (!Uitwijken.aan(this)) { Spelerlog.i(Uitwijken.geenVoorstel(gestopt.naam, "kwaliteit voorstellen uit")); return false; }
        if (!ontdubbeling.aan()) {
            boolean ontdubbelenAan = Ontdubbeling.aan(this);
            Spelerlog.i(Uitwijken.geenVoorstel(gestopt.naam, ontdubbelenAan ? "lijst niet ontdubbeld" : "ontdubbelen uit"));
            return false;
        }
        List<Zender> groep = ontdubbeling.uitvoeringen(gestopt);
        if (groep.size() < 2) { Spelerlog.i(Uitwijken.geenVoorstel(gestopt.naam, "een uitvoering in de groep")); return false; }
        String sleutel = ontdubbeling.groepsleutelVan(gestopt);
        if (geheugen.inRust(sleutel, nu)) { Spelerlog.i(Uitwijken.geenVoorstel(gestopt.naam, "in rust na een genegeerd voorstel")); return false; }
        Zender ander = Uitwijken.alternatief(groep, gestopt, geheugen, beeldmatenVan(gestopt.bron), profielVan(spelend), nu);
        if (ander == null) { Spelerlog.i("uitwijken: geen alternatief voor " + gestopt.naam + ", "
                + (groep.size() - 1) + " andere vielen vandaag ook weg"); return false; }
        voorstelNaar = ander; voorstelBron = gestopt.bron; voorstelGroep = sleutel;
        uitwijkstand.voorstelGezet(vastgelopen, nu);
        toonVoorstel(vastgelopen ? 1 : 2);
        planVerval();
        Spelerlog.i("uitwijken: voorstel " + gestopt.naam + " -> " + ander.naam);
        return true;
    }

    /**
     * Keeps at most one pending expiry. An expiry time already passed clamps to 0 and runs at
     * once; a time of 0 or less schedules nothing.
     */
    private void planVerval() {
        hoofd.removeCallbacks(voorstelVervalt);
        long rest = uitwijkstand.vervaltOp() - System.currentTimeMillis();
        if (uitwijkstand.voorstelStaat() && uitwijkstand.vervaltOp() > 0) hoofd.postDelayed(voorstelVervalt, Math.max(0, rest));
    }

    private void toonVoorstel(int soort) {
        if (spelend == null || voorstelNaar == null) return;
        String extra = Uitwijken.merkInDeZin(menumerk(voorstelNaar), menumerk(spelend));
        if (extra.isEmpty()) extra = getString(R.string.uitwijken_ander);
        melding.blijvend(getString(R.string.uitwijken_voorstel, menunaam(spelend), extra),
                soort, R.drawable.actie_uitwijken);
        voorstelGeneratie = melding.generatie();
        melding.bijTik(new Runnable() { @Override public void run() { neemVoorstelAan(); } });
    }

    /**
     * The generation check makes the proposal lapse as soon as another notice replaces it, even if
     * the fields are still set.
     */
    private boolean voorstelStaat() {
        return voorstelNaar != null && uitwijkstand.voorstelStaat()
                && melding != null && melding.generatie() == voorstelGeneratie;
    }

    /**
     * voorstelNaar is taken before vervalVoorstel, which sets it to null. If the notice was
     * replaced in the meantime, the state is only cleared and nothing switches.
     */
    private void neemVoorstelAan() {
        if (!voorstelStaat()) { vervalVoorstel(false); return; }
        Zender naar = voorstelNaar;
        Spelerlog.i("uitwijken: aangenomen, " + (spelend == null ? "" : spelend.naam) + " -> " + naar.naam);
        vervalVoorstel(false);
        melding.weg();
        wisselNaarUitvoering(Opzetten.Ingang.UITWIJKEN, naar);
    }

    /**
     * Always removes the pending expiry first. stond must be read before the fields are cleared,
     * because voorstelStaat reads voorstelNaar. Only an ignored proposal puts the group in rest
     * and removes the notice; on acceptance the caller removes it.
     */
    private void vervalVoorstel(boolean genegeerd) {
        hoofd.removeCallbacks(voorstelVervalt);
        if (voorstelNaar == null) return;
        boolean stond = voorstelStaat();
        if (genegeerd) {
            uitwijkenVan(voorstelBron).rust(voorstelGroep, System.currentTimeMillis());
            Spelerlog.i("uitwijken: genegeerd, " + voorstelNaar.naam);
        }
        voorstelNaar = null; voorstelBron = ""; voorstelGroep = ""; voorstelGeneratie = -1;
        uitwijkstand.voorstelWeg();
        if (stond) {
            // Only when the notice still belongs to this proposal, so a newer notice keeps its own
            // tap action.
            melding.bijTik(null);
            if (genegeerd) melding.weg();
        }
    }

    /**
     * Row indices whose version stalled, looked up in the memory of the playing source. Empty when
     * nothing plays or there are no rows.
     */
    private Set<Integer> weggevallen(List<Zender> rijen) {
        Set<Integer> uit = new HashSet<>();
        if (spelend == null || rijen.isEmpty()) return uit;
        long nu = System.currentTimeMillis();
        Uitwijken u = uitwijkenVan(spelend.bron);
        for (int i = 0; i < rijen.size(); i++) {
            if (u.vastgelopen(rijen.get(i).uitvoering(), nu)) uit.add(i);
        }
        return uit;
    }

    /**
     * Read once per source on the calling thread, then kept.
     */
    private Keuzes keuzesVan(String bron) {
        Keuzes k = keuzes.get(bron);
        if (k == null) { k = Keuzes.lees(this, bron); keuzes.put(bron, k); }
        return k;
    }

    private void onthoudLive(Zender zender) {
        if (zender != null && "live".equals(zender.soort)) laatsteLive = zender;
    }

    private long opgevenNaVoorkeur() {
        // The default of 60 s gives 60000 ms; the 1000L keeps the product in long.
        return Voorkeur.getal(this, "speler_opgeven_seconden", 60) * 1000L;
    }

    // de laatste live zender die speelde
    private Zender laatsteLive = null;

    // ===== Archief bij het terugkijken =====
    // Het archief per bron; ook op andere draden gelezen en gevuld.
    private final Map<String, Archief> archieven = new ConcurrentHashMap<>();

    /**
     * The get and put are not one step, so two threads can both read the same source and the later
     * put wins. Null or empty sources get Archief.LEEG and are never stored.
     */
    private Archief archiefVan(String bron) {
        if (bron == null || bron.isEmpty()) return Archief.LEEG;
        Archief a = archieven.get(bron);
        if (a == null) { a = Archief.lees(this, bron); archieven.put(bron, a); }
        return a;
    }

    // De uitvoeringen in de groep van deze zender: uit de ontdubbeling van de lijst als die aan
    // staat, anders uit de groepen die apart voor het terugkijken gebouwd zijn.
    private List<Zender> uitvoeringenVan(Zender zender) {
        // Without either grouping, the result is a list holding only this zender.
        Ontdubbeling groepering = ontdubbeling != null && ontdubbeling.aan() ? ontdubbeling : groepenVoorTerugkijken;
        if (groepering != null && groepering.aan()) return groepering.uitvoeringen(zender);
        List<Zender> alleen = new ArrayList<>(1);
        alleen.add(zender);
        return alleen;
    }

    // Bouwt de groepen zonder ontdubbelen op de achtergrond, als de lijst niet ontdubbeld is.
    private void bouwGroepenVoorTerugkijken() {
        if (ontdubbeling != null && ontdubbeling.aan()) return;
        if (groepenVoorTerugkijken != null || groepenBouwen) return;
        if (zenders == null || getoond.isEmpty()) return;
        groepenBouwen = true;
        final int generatie = groepenGeneratie;
        final List<Zender> zonder = new ArrayList<>(getoond);
        final Zenders ontleend = zenders;
        new Thread(() -> {
            long begin = SystemClock.uptimeMillis();
            Map<String, Beeldmaten> bm = new HashMap<>();
            Map<String, Keuzes> kz = new HashMap<>();
            for (Zender z : zonder) {
                if (!bm.containsKey(z.bron)) {
                    bm.put(z.bron, Beeldmaten.lees(this, z.bron));
                    kz.put(z.bron, Keuzes.lees(this, z.bron));
                }
            }
            Ontdubbeling uitslag = Ontdubbeling.van(zonder, ontleend, bm, kz);
            long duur = SystemClock.uptimeMillis() - begin;
            hoofd.post(() -> {
                if (generatie != groepenGeneratie) return;
                groepenBouwen = false;
                groepenVoorTerugkijken = uitslag;
                Log.i("player", "terugkijken: uitvoeringen gegroepeerd zonder ontdubbelen in " + duur + " ms, op de achtergrond");
            });
        }, "groepen-terugkijken").start();
    }

    // De groepen nu meteen; zijn ze er nog niet, dan worden ze op de hoofddraad gebouwd.
    private Ontdubbeling groepenVoorTerugkijkenNu() {
        if (ontdubbeling != null && ontdubbeling.aan()) return ontdubbeling;
        if (groepenVoorTerugkijken == null && zenders != null && !getoond.isEmpty()) {
            long begin = SystemClock.uptimeMillis();
            for (Zender z : getoond) { beeldmatenVan(z.bron); keuzesVan(z.bron); }
            groepenVoorTerugkijken = Ontdubbeling.van(getoond, zenders, beeldmaten, keuzes);
            Log.i("player", "terugkijken: uitvoeringen gegroepeerd zonder ontdubbelen in "
                    + (SystemClock.uptimeMillis() - begin) + " ms, op de hoofddraad (de draad was niet klaar)");
        }
        return groepenVoorTerugkijken;
    }

    // De uitvoering om van terug te halen: de gevraagde als het archief hem heeft, anders de
    // beste uitvoering in de groep die wel archief heeft.
    private Zender archiefUitvoering(Archief archief, Zender gevraagd) {
        if (gevraagd == null || !archief.levert()) return null;
        if (archief.heeft(gevraagd)) return gevraagd;
        List<Zender> voorhanden = archief.metArchief(uitvoeringenVan(gevraagd));
        if (voorhanden.isEmpty()) return null;
        return Ontdubbeling.beste(voorhanden, beeldmatenVan(gevraagd.bron), profielVan(gevraagd));
    }

    private int archiefDagenVoor(Archief archief, Zender gevraagd) {
        return archief.dagen(archiefUitvoering(archief, gevraagd));
    }

    // Een archief dat nog niet gelezen is, wordt op een eigen draad gelezen.
    private void toonArchiefInKolom(Zender zender) {
        if (kolom == null || zender == null) return;
        Archief gecached = archieven.get(zender.bron);
        if (gecached != null) {
            kolom.zetArchief(zender, archiefDagenVoor(gecached, zender));
            haalZendergids(zender, gecached);
            return;
        }
        new Thread(() -> {
            Archief gelezen = archiefVan(zender.bron);
            hoofd.post(() -> {
                if (kolom != null) {
                    kolom.zetArchief(zender, archiefDagenVoor(gelezen, zender));
                    haalZendergids(zender, gelezen);
                }
            });
        }, "archief-lezen").start();
    }

    // Vult de kolom aan met de uitzendingen uit het archiefvenster.
    private void haalZendergids(Zender zender, Archief archief) {
        Zender uitvoering = archiefUitvoering(archief, zender);
        int dagen = archief.dagen(uitvoering);
        if (uitvoering == null || dagen <= 0) return;
        Zendergids.haal(accountAdresVan(bronMet(zender.bron)), zender, uitvoering, (gevraagd, uitzendingen) -> {
            if (kolom == null || !kolom.staatOpen() || kolom.zender() != gevraagd) return;
            if (uitzendingen.isEmpty()) return;
            long nu = Gids.moment();
            Gids gids = gidsen.get(gevraagd.bron);
            List<Gids.Uitzending> eigen = gids == null ? new ArrayList<>() : gids.heleDag(gidsIdVan(gevraagd));
            // Window in ms; the long cast comes before the multiplication so large day counts do
            // not overflow int. For example, 7 days is 604800000 ms.
            kolom.vulAan(gevraagd, Zendergids.samen(eigen, uitzendingen,
                    nu - (long) dagen * 86400L * 1000L, nu));
        });
    }

    // Het archief wordt op een draad gelezen; daarna gaat het verder op de hoofddraad.
    private void terugkijken(Zender z, Gids.Uitzending u) {
        if (wisseltNu || z == null || u == null) return;
        long nu = Gids.moment();
        new Thread(() -> {
            Archief archief = zenders.bronVan(z) == null ? Archief.LEEG : archiefVan(z.bron);
            hoofd.post(() -> {
                if (stroom == null) return;
                Zender uitvoering = archiefUitvoering(archief, z);
                if (uitvoering == null) {
                    Log.i("player", "terugkijken: " + z.naam + " heeft geen archief"
                            + (archief.levert() ? "" : " dat levert"));
                    melding.kort(getString(R.string.terugkijken_geen_archief), 0);
                    return;
                }
                int dagen = archief.dagen(uitvoering);
                if (!Archief.terugTeHalen(dagen, u, nu)) {
                    melding.kort(archief.binnenVenster(uitvoering, u.start, nu)
                            ? getString(R.string.terugkijken_niet_dit_programma)
                            : getResources().getQuantityString(R.plurals.terugkijken_buiten_venster, dagen, dagen),
                            0);
                    return;
                }
                // The preview clock and panel are cleared, and the tried set emptied, before
                // speelTerug adds the first version.
                hoofd.removeCallbacks(voorbeeldKlok);
                zenderVoorHetVoorbeeld = null;
                verbergPaneel();
                terugkijkGeprobeerd.clear();
                bouwGroepenVoorTerugkijken();
                speelTerug(z, u, uitvoering, nu);
            });
        }, "terugkijken").start();
    }

    // Bewaart de stand en begint te spelen.
    private void speelTerug(Zender z, Gids.Uitzending u, Zender uitvoering, long nu) {
        terugkijkVan = z;
        terugkijkt = u;
        terugkijkUit = uitvoering;
        terugkijkGeprobeerd.add(uitvoering);
        hervatVanafMs = 0L;
        stilNaTerugkomen = false;
        Log.i("player", "terugkijken: " + z.naam
                + (uitvoering != z ? " via " + uitvoering.naam : "") + ", "
                + Terugkijken.minuten(u.start, u.stop) + " min, "
                + ((nu - u.start) / 60000L) + " min geleden begonnen");
        kijk(Opzetten.Ingang.TERUGKIJKEN, new Zender(
                z.bron, z.id,
                getString(R.string.terugkijken_naam, Zenders.zonderKwaliteit(z.naam, profielVan(z)), u.titel),
                z.groep, z.logo, uitvoering.adres, "terug"));
        if (paneelStaatOpen()) zenderVoorHetVoorbeeld = spelend;
    }

    // Na een 404 de beste andere uitvoering die het programma nog heeft, anders terug naar live.
    private void volgendeUitvoering() {
        Zender van = terugkijkVan;
        Gids.Uitzending u = terugkijkt;
        // Only an archive already in memory is used; without one, playback goes back to live.
        Archief archief = van == null ? null : archieven.get(van.bron);
        long nu = Gids.moment();
        // Groups must exist before uitvoeringenVan, or it returns only the requested zender and no
        // other version can be tried.
        groepenVoorTerugkijkenNu();
        List<Zender> nog = archief == null || u == null
                ? new ArrayList<Zender>()
                : archief.overgebleven(uitvoeringenVan(van), terugkijkGeprobeerd, u, nu);
        Zender mislukt = terugkijkUit;
        String naam = mislukt == null ? "?" : mislukt.naam;
        if (nog.isEmpty()) {
            Log.i("player", "terugkijken: HTTP 404 op " + naam + ", geen andere uitvoering heeft dit programma");
            terugNaarLive(getString(R.string.terugkijken_mislukt));
            return;
        }
        Zender volgende = Ontdubbeling.beste(nog, beeldmatenVan(van.bron), profielVan(van));
        Log.i("player", "terugkijken: HTTP 404 op " + naam + ", nu " + volgende.naam);
        speelTerug(van, u, volgende, nu);
    }

    // Toont de gids bij het programma dat teruggekeken wordt.
    // Geeft true als het lukte.
    private boolean gidsBijHetProgramma() {
        Zender z = terugkijkVan;
        Gids.Uitzending u = terugkijkt;
        Gids gids = z == null ? null : gidsen.get(z.bron);
        if (u == null || geenLijst() || gids == null || gids.heleDag(gidsIdVan(z)).isEmpty()) return false;

        // Every failure path below undoes this with terugstapel.terug().
        terugstapel.open(Terugstapel.SECTIES);
        toonPaneel();
        if (!paneelStaatOpen()) { terugstapel.terug(); return false; }

        // Tries the visible rows, then the zender's own group, then the first group.
        int pos = zichtbaar.indexOf(ontdubbeling.regelVoor(z));
        if (pos < 0 && !z.groep.isEmpty() && kiesGroep(z.groep)) {
            pos = zichtbaar.indexOf(ontdubbeling.regelVoor(z));
        }
        if (pos < 0 && !groepen.isEmpty()) {
            kiesGroep(groepen.get(0));
            pos = zichtbaar.indexOf(ontdubbeling.regelVoor(z));
        }
        if (pos < 0) { verbergPaneel(); terugstapel.terug(); return false; }

        zenderLijst.setSelection(pos);
        openKolom(zichtbaar.get(pos), pos, true, Zenderkolom.Begin.OP_PROGRAMMA, u.start);
        if (!kolom.staatOpen()) { verbergPaneel(); terugstapel.terug(); return false; }
        return true;
    }

    // Terug naar de live zender; de melding wordt bewaard voor na het wisselen.
    // Werd er niet teruggekeken, dan komt de melding meteen.
    private void terugNaarLive(String melding) {
        Zender van = terugkijkVan;
        terugkijkVan = null;
        terugkijkt = null;
        terugkijkUit = null;
        if (van == null) {
            if (melding != null) this.melding.kort(melding, 2);
            return;
        }
        naTerugkijken = melding;
        naTerugkijkenVoor = melding != null ? van : null;
        kijk(Opzetten.Ingang.TERUG_NAAR_LIVE, van);
        if (paneelStaatOpen()) zenderVoorHetVoorbeeld = spelend;
    }

    private void terugkijkenMislukt() {
        // The version that played is preferred over the requested zender.
        Zender d = terugkijkUit != null ? terugkijkUit : terugkijkVan;
        // De mislukking wordt op een draad in het archief geteld en weggeschreven, maar alleen
        // zolang dat archief nog het actuele voor de bron is.
        if (d != null) {
            Log.w("player", "terugkijken: mislukt op " + d.naam);
            Zender bedoeld = d;
            new Thread(() -> {
                Archief archief = archiefVan(bedoeld.bron);
                // Counts only if mislukt accepts it and the archive is still the one in the map; a
                // newer read of this source has replaced it otherwise, and writing the old one
                // would overwrite it.
                if (!archief.mislukt(bedoeld) || archieven.get(bedoeld.bron) != archief) return;
                archief.schrijf(this);
                if (!archief.levert()) {
                    Log.i("player", "terugkijken: bron " + d.bron + " levert niet, tot de volgende ophaalronde");
                    hoofd.post(this::naTerugGeteld);
                }
            }, "archief-mislukt").start();
        }
        // Runs at once, without waiting for the count above.
        terugNaarLive(getString(R.string.terugkijken_mislukt));
    }

    // De rij van wat nu speelt; bij terugkijken de rij van de zender waarvan teruggekeken wordt.
    private int plekVanSpelend() {
        // If terugkijkVan is missing during replay, the playing stream itself is used. Gives -1
        // when nothing plays or its row is not visible.
        Zender z = spelend == null || !"terug".equals(spelend.soort) ? spelend : terugkijkVan;
        if (z == null) z = spelend;
        return z == null ? -1 : zichtbaar.indexOf(ontdubbeling.regelVoor(z));
    }

    private boolean kanZappen() {
        if (geenLijst()) return false;
        // No zapping during replay.
        return spelend == null || "live".equals(spelend.soort);
    }

    /**
     * Per paar: de paneel-tip voor live kijken en die voor terugkijken. Welke getoond wordt,
     * hangt af van of de gids in de huidige wereld vanzelf meeloopt.
     */
    private static final int[][] HINT_IN_TERUGKIJKEN = {
            { R.string.speler_paneel_hint,       R.string.speler_paneel_hint_terug },
            { R.string.speler_paneel_hint_kolom, R.string.speler_paneel_hint_kolom_terug },
    };

    private final Runnable bladerenWeg = () -> bladeren.stop();
    private int paneelHintTekst = R.string.speler_paneel_hint;

    private final Set<String> favorieten = new LinkedHashSet<>();

    /** Welke groep bij elke vastgezette favorietsleutel hoort (sleutel → groep). */
    private final Map<String, String> groepPerVastgezetteSleutel = new LinkedHashMap<>();

    /** De groepen waarin een vastgezette zender zit. */
    private final Set<String> vastgezetteGroepen = new LinkedHashSet<>();

    private void springNaar(int sprong) {
        if (!kanZappen()) {
            return;
        }
        if (!paneelStaatOpen()) {
            volgDeSpelendeWereld();
        }
        if (zichtbaar.isEmpty()) {
            return;
        }
        int doel = plekVanSpelend() + sprong;
        // Wraps in both directions, because Java's % keeps the sign of the left operand. With 10
        // entries, -1 becomes 9 and 10 becomes 0. zichtbaar must not be empty here, or the modulo
        // throws ArithmeticException.
        doel = ((doel % zichtbaar.size()) + zichtbaar.size()) % zichtbaar.size();

        Zender z = zichtbaar.get(doel);
        if (speeltAlGoed(z)) {
            slaOver(Opzetten.Ingang.ZAPPEN, z);
            return;
        }
        kijk(Opzetten.Ingang.ZAPPEN, z);
    }

    private void blader(int richting) {
        if (geenLijst()) {
            return;
        }
        if (!paneelStaatOpen() && !bladeren.aan()) {
            volgDeSpelendeWereld();
        }

        if (uitwijkstand.voorstelStaat()) {
            // Read before vervalVoorstel, which may change what voorstelStaat reports.
            boolean stond = voorstelStaat();
            Spelerlog.i("uitwijken: vervallen door bladeren");
            vervalVoorstel(false);
            if (stond) {
                melding.weg();
            }
        }

        int volgende = bladeren.stap(richting, plekVanSpelend(), zichtbaar.size());
        if (volgende == -1) {
            return;
        }

        Zender gekozen = zichtbaar.get(volgende);
        // Identity compare: browsing back onto the playing zender shows the normal bar, not the
        // browse bar.
        if (gekozen == spelend) {
            // bladeren naar de zender die al speelt: gewone balk
            balkGevraagd = false;
            toonBalk();
        } else {
            toonBladerbalk(gekozen);
        }

        // na zes seconden zonder toets stopt het bladeren
        hoofd.removeCallbacks(bladerenWeg);
        hoofd.postDelayed(bladerenWeg, 6000);
    }

    private void toonBladerbalk(Zender z) {
        if (paneelStaatOpen()) {
            return;
        }
        Gids gids = gidsen.get(z.bron);
        balk.toonBladeren(
                z, toonnaam(z), profielVan(z), gids == null ? null
                        : gids.nu(gidsIdVan(z)),
                gids == null ? null : gids.straks(gidsIdVan(z)), 6);
    }

    /** Zapt naar de zender waarop het bladeren staat. */
    private void bevestigBladeren() {
        int i = bladeren.cursor();
        // The cursor can lie outside the list if the list changed while browsing. In that case
        // browsing just ends without zapping.
        if (i < 0 || i >= zichtbaar.size()) {
            stopBladeren();
            return;
        }
        Zender z = zichtbaar.get(i);
        // The zender is taken from the list before browsing stops and before the zap.
        stopBladeren();
        if (speeltAlGoed(z)) {
            slaOver(Opzetten.Ingang.BALK_OK, z);
            return;
        }
        kijk(Opzetten.Ingang.BALK_OK, z);
    }

    private void stopBladeren() {
        hoofd.removeCallbacks(bladerenWeg);
        bladeren.stop();
    }

    /**
     * Zet de schaalstand van het beeld en past de ondertitels aan het vak aan dat
     * werkelijk zichtbaar is.
     */
    private void zetBeeldverhouding(String stand) {
        float broninfo = stroom == null ? 0f : stroom.beeldmaat();
        int mode = Beeld.modus(stand, broninfo);
        beeld.setResizeMode(mode);

        View ondertitels = ondertitelView();
        // Width 0 means the view has not been laid out yet, so no visible area can be computed.
        if (ondertitels == null || beeld.getWidth() == 0) {
            return;
        }
        int[] vak = Beeld.zichtbaarVak(beeld.getWidth(), beeld.getHeight(), broninfo, mode);
        ViewGroup.LayoutParams lp = ondertitels.getLayoutParams();
        // Layout params are only reassigned on an actual change, which avoids a needless relayout.
        if (lp.width != vak[0] || lp.height != vak[1]) {
            lp.width = vak[0];
            lp.height = vak[1];
            ondertitels.setLayoutParams(lp);
        }
    }

    private void toonPaneel() {
        if (geenLijst()) {
            return;
        }
        balkGevraagd = false;
        stopBladeren();
        sluitRij(); // geopende rij sluiten
        balk.weg();
        paneel.setVisibility(View.VISIBLE);
        // onthoud waar het voorbeeld naar terug moet
        if (zenderVoorHetVoorbeeld == null) {
            zenderVoorHetVoorbeeld = spelend;
        }
        int plek = plekVanSpelend();
        if (plek < 0 && laatsteLive != null) {
            // spelende zender staat niet in de lijst: val terug op de laatste live-zender
            plek = zichtbaar.indexOf(ontdubbeling.regelVoor(laatsteLive));
        }
        // indexOf and plekVanSpelend can give -1, so the selection falls back to the top.
        zenderLijst.setSelection(Math.max(0, plek));
        zenderLijst.requestFocus();
        zetPaneelHint(paneelHintTekst);
    }

    /**
     * Zet de paneel-tip, omgezet naar de variant voor terugkijken of live al naar
     * gelang de huidige wereld, met de kleurtoetsen erbij als die er zijn.
     */
    private void zetPaneelHint(int tekst) {
        // Checks both pairs and converts in either direction. With gidsVanzelf on, hint_kolom
        // becomes hint_kolom_terug, and when it is off the _terug variant goes back. The converted
        // id is stored, so a later call with it converts back after a world change.
        for (int[] paar : HINT_IN_TERUGKIJKEN) {
            if (tekst == paar[0] && wereld.gidsVanzelf) {
                tekst = paar[1];
            } else if (tekst == paar[1] && !wereld.gidsVanzelf) {
                tekst = paar[0];
            }
        }
        paneelHintTekst = tekst;
        if (!kentKleurtoetsen()) {
            Toetsen.zet(paneelHint, tekst);
            return;
        }
        Toetsen.zet(paneelHint,
                getString(tekst) + "\n" + getString(R.string.speler_paneel_hint_kleur));
    }

    private void verbergPaneel() {
        hoofd.removeCallbacks(voorbeeldKlok);
        hoofd.removeCallbacks(gidsKlok);
        if (kolom != null && kolom.staatOpen()) {
            kolom.weg();
            findViewById(R.id.groepen_vlak).setVisibility(View.VISIBLE);
            zetPaneelHint(R.string.speler_paneel_hint);
            zetGroepTitel();
        }
        zetBeeldklein(false);
        zenderLijst.clearChoices();
        paneel.setVisibility(View.GONE);
    }

    private boolean paneelStaatOpen() {
        return paneel.getVisibility() == View.VISIBLE;
    }

    private void toon(String bericht) {
        toon(bericht, 0);
    }

    private Vordering vorderingNaarHetScherm(boolean eersteKeer) {
        return new Vordering() {
            @Override
            public void verwacht(int titels) {
                // Set on the calling thread, not in the posted runnable, so the flag is already
                // true before the main thread gets to the post. It is volatile for that reason.
                ophaalBezig = true;
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opstartscherm != null && opstartscherm.staatOpen()) {
                            opstartscherm.haaltLijst(titels);
                            return;
                        }
                        // alleen de demo: op de achtergrond laden, zonder laadscherm
                        Zenders nu = zenders;
                        boolean wachtVoorNiets = nu != null && nu.heeftDemo() && !nu.heeftEigenBron();
                        // A reload while a channel plays, or a load of only the demo, shows a
                        // message instead of the full loading screen.
                        if ((spelend != null && !eersteKeer) || wachtVoorNiets) {
                            melding.bezig(getString(R.string.speler_laden), 0);
                            return;
                        }
                        // Clears any standing message before the loading screen appears.
                        toon("");
                        laadscherm.toon(titels);
                    }
                });
            }

            @Override
            public void titels(int gelezen) {
                hoofd.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opstartscherm != null && opstartscherm.staatOpen()) {
                            opstartscherm.vordering(gelezen);
                            return;
                        }
                        laadscherm.vordering(gelezen);
                    }
                });
            }
        };
    }

    /** Een blijvende melding; leeg of null haalt de melding weg. */
    private void toon(String bericht, int ms) {
        if (bericht == null || bericht.isEmpty()) {
            melding.weg();
            return;
        }
        melding.blijvend(bericht, ms);
    }

    /**
     * Leest de favorieten uit de voorkeuren. Staan ze daar nog niet, dan worden ze uit het
     * meegegeven JSON-object overgenomen en in de voorkeuren bewaard.
     */
    private void leesFavorieten(JSONObject tekst) {
        favorieten.clear();
        // Once the preference key exists the JSON is ignored, even if the stored list is empty.
        if (Voorkeur.heeft(this, "zender_favorieten")) {
            favorieten.addAll(Voorkeur.lijst(this, "zender_favorieten"));
            return;
        }
        JSONArray oud = tekst == null ? null : tekst.optJSONArray("favorieten");
        for (int i = 0; oud != null && i < oud.length(); i++) {
            String s = oud.optString(i, "");
            if (!s.isEmpty()) {
                favorieten.add(s);
            }
        }
        // With nothing found nothing is written, so the migration is tried again next time.
        if (!favorieten.isEmpty()) {
            Log.i("player", "speler: " + favorieten.size()
                    + " favorieten verhuisd naar de voorkeuren");
            bewaarFavorieten();
        }
    }

    private void verlaatPaneel() {
        verbergPaneel();
        herstelZenderNaVoorbeeld();
        // Any value not listed here opens the sections.
        switch (terugstapel.terug()) {
            case Terugstapel.BEELD:
            case Terugstapel.KIJKEN:
                // nergens naar terug
                break;
            case Terugstapel.INSTELMENU:
                menu.toon();
                break;
            case Terugstapel.RIJ_BOVEN:
            case Terugstapel.RIJ_ONDER:
                heropenRij(Actierij.BOVEN);
                break;
            default:
                toonSecties();
        }
    }

    private void hervatVoorbeeldklok() {
        hoofd.removeCallbacks(voorbeeldKlok);
        if (wereld.voorbeeld && paneelStaatOpen() && kolom != null && kolom.staatOpen()) {
            hoofd.postDelayed(voorbeeldKlok, 2000);
        }
    }

    private void wapenGidsklok() {
        hoofd.removeCallbacks(gidsKlok);
        if (wereld.gidsVanzelf) {
            hoofd.postDelayed(gidsKlok, 400);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            toetsNeer = true;
            hoofd.removeCallbacks(gidsKlok); // geen gidsklok zolang er een toets neer is
            if (ev.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                sluitTot = 0;
            }
            // Recorded only on the first press, so a held key compares against the position from
            // before the whole hold.
            if (ev.getRepeatCount() == 0) {
                plekBijNeer = zenderLijst.getSelectedItemPosition();
                groepenBijNeer = groepenLijst.hasFocus();
            }
        }
        // toetsNeer is already true while the views handle the key.
        boolean handled = super.dispatchKeyEvent(ev);
        if (ev.getAction() == KeyEvent.ACTION_UP) {
            toetsNeer = false;
            // gidsklokNaOk holds for exactly one key-up and is reset whether or not the clock is
            // armed.
            boolean okToegestaan = gidsklokNaOk;
            gidsklokNaOk = false;
            // A cancelled key-up never arms the guide clock.
            if (!ev.isCanceled() && paneelStaatOpen() && Gidsklok.wapentBijLoslaten(
                    ev.getKeyCode(), plekBijNeer, zenderLijst.getSelectedItemPosition(),
                    groepenBijNeer, zenderLijst.hasFocus(), okToegestaan)) {
                wapenGidsklok();
            }
        }
        return handled;
    }

    private void herstelZenderNaVoorbeeld() {
        hoofd.removeCallbacks(voorbeeldKlok);
        hoofd.removeCallbacks(gidsKlok);
        Zender orig = zenderVoorHetVoorbeeld;
        zenderVoorHetVoorbeeld = null;
        // Only switches back when the recorded channel differs from the one now playing.
        if (orig != null && !orig.equals(spelend)) {
            kijk(Opzetten.Ingang.VOORBEELD_TERUG, orig);
        }
    }

    private void openKolom() {
        openKolom(gemarkeerdeZender(), zenderLijst.getSelectedItemPosition());
    }

    private void openKolom(Zender geopend, int plek) {
        openKolom(geopend, plek, true, wereld.gidsBegin, Long.MIN_VALUE);
    }

    private void openKolom(Zender geopend, int plek, boolean metkolom, Zenderkolom.Begin begin,
            long bekekenTot) {
        if (geopend == null) {
            return;
        }
        // kolom staat al open voor deze zender: hooguit de focus erheen
        if (kolom.staatOpen() && kolom.zender() == geopend) {
            if (metkolom && !kolom.metFocus()) {
                kolom.neemFocus();
                zetPaneelHint(R.string.speler_paneel_hint_kolom);
            }
            return;
        }
        Gids g = gidsen.get(geopend.bron);
        List gids = g == null ? new ArrayList<>()
                : g.heleDag(gidsIdVan(geopend));
        // Without guide data the column stays closed and only a short message is shown.
        if (gids.isEmpty()) {
            String eigen = Demobron.vermelding(this, geopend.adres);
            melding.kort(eigen.isEmpty()
                    ? getString(R.string.kolom_geen_gids)
                    : eigen, 0);
            return;
        }
        zenderLijst.setItemChecked(plek, true);
        findViewById(R.id.groepen_vlak).setVisibility(View.GONE);
        kolom.zetChToetsen(kentChToetsen());
        Archief archief = archieven.get(geopend.bron);
        kolom.toon(geopend, gids, archief == null ? 0 : archiefDagenVoor(archief, geopend),
                begin, bekekenTot, metkolom);
        toonArchiefInKolom(geopend);
        zetBeeldklein(true);
        zetPaneelHint(metkolom ? R.string.speler_paneel_hint_kolom
                : R.string.speler_paneel_hint_naast);
        zetGroepTitel();
        hervatVoorbeeldklok();
    }

    private void sluitKolom() {
        if (!kolom.staatOpen()) {
            return;
        }
        kolom.weg();
        hoofd.removeCallbacks(gidsKlok);
        zetBeeldklein(false);
        zenderLijst.clearChoices();
        zenderLijst.requestLayout();
        // The restore comes first and clears zenderVoorHetVoorbeeld. It is then set to the channel
        // playing at this point, so the panel, which stays open, has a fresh return target.
        herstelZenderNaVoorbeeld();
        zenderVoorHetVoorbeeld = spelend;
        findViewById(R.id.groepen_vlak).setVisibility(View.VISIBLE);
        zetPaneelHint(R.string.speler_paneel_hint);
        zetGroepTitel();
        zenderLijst.requestFocus();
    }

    /** Zet het beeld schermvullend, of klein in 16:9 rechts naast het paneel. */
    private void zetBeeldklein(boolean klein) {
        View beeld = findViewById(R.id.beeld);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) beeld.getLayoutParams();
        if (!klein) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = 0;
            lp.setMarginEnd(0);
            beeld.setLayoutParams(lp);
            return;
        }
        final View wortel = findViewById(R.id.speler_wortel);
        // Posted so the widths are read after layout, once the panel has a measured width. With a
        // root of 1920x1080, a panel of 800 and edges of 48/27: vrij = 1072, and the height limit
        // gives (1080-54)*16/9 = 1824. breedte is 1072, height 603, end margin 0+48.
        paneel.post(() -> {
            int vrij = wortel.getWidth() - paneel.getWidth()
                    - getResources().getDimensionPixelSize(R.dimen.veilige_rand_x);
            // With no room the layout params are left as they are.
            if (vrij <= 0) {
                return; // geen ruimte naast het paneel
            }
            int breedte = Math.min(vrij,
                    (wortel.getHeight() - getResources().getDimensionPixelSize(R.dimen.veilige_rand_y) * 2)
                            * 16 / 9);
            lp.width = breedte;
            lp.height = breedte * 9 / 16;
            lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp.setMarginEnd((vrij - breedte) / 2
                    + getResources().getDimensionPixelSize(R.dimen.veilige_rand_x));
            beeld.setLayoutParams(lp);
        });
    }

    /** De zender waarop de selectie in de lijst staat, of null. */
    private Zender gemarkeerdeZender() {
        int pos = zenderLijst.getSelectedItemPosition();
        // A selection outside the list, including -1 for no selection, yields null.
        return pos < 0 || pos >= zichtbaar.size() ? null : zichtbaar.get(pos);
    }

    private void zapNaarProgramma(Opzetten.Ingang ingang, Zender opGeklikt) {
        hoofd.removeCallbacks(voorbeeldKlok);
        // Cleared before hiding, so the chosen programme is not replaced by the channel from
        // before the preview.
        zenderVoorHetVoorbeeld = null;
        verbergPaneel();
        if (speeltAlGoed(opGeklikt)) {
            slaOver(ingang, opGeklikt);
            return;
        }
        kijk(ingang, opGeklikt);
    }

    /**
     * Vastgezet: zelf een favoriet, of in een groep waarin een vastgezette zender zit.
     */
    private boolean isVastgezet(Zender z) {
        if (z == null) {
            return false;
        }
        // A zender counts under either its favorite key or its plain key.
        if (favorieten.contains(z.favorietsleutel()) || favorieten.contains(z.sleutel())) {
            return true;
        }
        return !vastgezetteGroepen.isEmpty()
                && vastgezetteGroepen.contains(groepVan(z));
    }

    /** De groepsleutel van deze zender. */
    private String groepVan(Zender z) {
        return Zenders.groepsleutel(z.bron, z.naam, profielVan(z));
    }

    /**
     * Bouwt opnieuw op welke groepen vastgezet zijn; alleen nodig als ontdubbeling aan staat.
     */
    private void hertelVastgezetteGroepen() {
        groepPerVastgezetteSleutel.clear();
        vastgezetteGroepen.clear();
        if (favorieten.isEmpty()) {
            return;
        }
        if (!ontdubbeling.aan()) {
            return;
        }

        // favorietsleutels zonder het deel na '#'
        Set<String> sleutels = new LinkedHashSet<>();
        for (String s : favorieten) {
            // Drops everything from the first '#', so "abc#2" and "abc" both match zender key
            // "abc".
            int hekje = s.indexOf('#');
            sleutels.add(hekje < 0 ? s : s.substring(0, hekje));
        }
        for (Zender z : alle) {
            if (!sleutels.contains(z.sleutel())) {
                continue;
            }
            String sleutel = z.favorietsleutel();
            // Prefers the favorite key and falls back to the plain key. A zender listed under
            // neither form is skipped.
            if (!favorieten.contains(sleutel)) {
                sleutel = favorieten.contains(z.sleutel()) ? z.sleutel() : null;
            }
            if (sleutel == null) {
                continue;
            }
            String groep = groepVan(z);
            groepPerVastgezetteSleutel.put(sleutel, groep);
            vastgezetteGroepen.add(groep);
        }
    }

    /** Zet de zender in of uit de favorieten, met zijn hele groep. */
    private void wisselFavoriet(Zender z) {
        // Decided before anything is removed, so a zender pinned only through its group gets
        // unpinned and nothing is added back.
        boolean vastgezet = isVastgezet(z);
        favorieten.remove(z.favorietsleutel());
        favorieten.remove(z.sleutel());
        // ook favorieten die de zender via zijn groep vastzetten vervallen
        String groep = groepVan(z);
        // Uses the map from the last hertelVastgezetteGroepen. It is empty when ontdubbeling is
        // off, and then only the zender's own keys are removed.
        for (Map.Entry<String, String> paar : groepPerVastgezetteSleutel.entrySet()) {
            if (groep.equals(paar.getValue())) {
                favorieten.remove(paar.getKey());
            }
        }
        if (!vastgezet) {
            favorieten.add(z.favorietsleutel());
        }
        bewaarFavorieten();
        vulGroepen();
    }

    private void bewaarFavorieten() {
        // The LinkedHashSet keeps insertion order, so the stored array keeps the order favorites
        // were added.
        Voorkeur.zet(this, "zender_favorieten", new JSONArray(favorieten));
    }

    private boolean heeftFavorieten() {
        for (Zender z : alle) {
            if (isVastgezet(z)) {
                return true;
            }
        }
        return false;
    }

    private Bijwerken.Klaar klaarstaandeVersie;
    private boolean chVastgehouden;
    private long laatsteZapStap;
    private boolean langeTerugLoopt;
    private boolean rechtsUitDeSecties;
    private boolean terugkomLangzaam;
    private int terugkomTik;

    // De rij die opent bij het loslaten van omhoog (1) of omlaag (2); 0 is geen.
    private int rijBijLoslaten = Actierij.GEEN;

    /** Of er een CH-toets is ingedrukt. */
    private boolean chGezien = false;

    private int slaapMinuten;
    private long slaapStopOp;          // moment; 0 = geen slaaptimer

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
                terugstapel.open(Terugstapel.BEELD);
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
                terugstapel.open(Terugstapel.BEELD);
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
                && rijBijLoslaten != Actierij.GEEN) {
            // De rij opent pas bij het loslaten van de toets die hem vroeg.
            int rij = rijBijLoslaten;
            rijBijLoslaten = Actierij.GEEN;
            if (rij == (keyCode == KeyEvent.KEYCODE_DPAD_UP ? Actierij.BOVEN : Actierij.ONDER)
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
        if (!Vasthouden.magStap(laatsteZapStap, event.getEventTime(), Vasthouden.ZAP_STAP_MS)) return true;
        laatsteZapStap = event.getEventTime();
        chVastgehouden = true;
        blader(richting);
        return true;
    }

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

    private void planTerugkomen(int fout) {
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
        if (!Stroom.terugkomenGaatDoor(foutMs, fout)) {
            // 10800000 ms is 180 min and 1800000 ms is 30 min. Past 180 min the log reports giving
            // up, otherwise it reports refusal by the provider.
            Spelerlog.i(foutMs >= Stroom.TERUGKOMEN_GRENS_MS
                    ? "herstel: opgehouden na " + (foutMs / 60000) + " min, "
                            + terugkomTik + " pogingen"
                    : "herstel: gestopt, de aanbieder weigert (" + stroom.laatsteHttp() + ")");
            terugkomTik = 0;
            terugkomLangzaam = false;
            return;
        }
        // The flag makes the switch to slow retries log only once per failure.
        if (foutMs >= Stroom.TERUGKOMEN_MS && !terugkomLangzaam) {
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

    private void eindigTerugkomen(int fout) {
        // A zero count means no retry is running, so there is nothing to log or stop.
        if (terugkomTik == 0) return;
        Spelerlog.i(fout == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                ? "herstel: gestopt, de aanbieder weigert ("
                        + (stroom == null ? 0 : stroom.laatsteHttp()) + ")"
                : "herstel: gestopt, de bron antwoordt met fout " + fout);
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

    private Herinneringen.Herinnering herinnerPil;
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
    /**
     * Holds -1 while no reminder pill is shown.
     */
    private int herinnerGeneratie = -1;
    private Zender herinnerPilBijZender;

    private boolean demoBeschikbaar;

    private int gezichtPlek;
    /** Het overzicht dat open stond toen een persoon uit het filmvenster gekozen werd. */
    private int gezichtOverzicht = 0;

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
            hoofd.postDelayed(herinnerKlok, Herinneringen.WACHT_MS);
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
                        hoofd.postDelayed(herinnerKlok, Herinneringen.WACHT_MS);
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
                hoofd.postDelayed(herinnerKlok, Herinneringen.WACHT_MS);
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
        hoofd.postDelayed(herinnerPilVervalt, Herinneringen.PIL_MS);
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
        String doel = Overgangen.naar("gebarenvenster", wereldNu());
        // When the target is the picture, nothing needs restoring.
        if (!"beeld".equals(doel)) herstelStandplaats(doel);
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
            String doel = Overgangen.naar("herinnervenster", wereldNu());
            if ("zenderkolom".equals(doel) && kolom != null && kolom.staatOpen()) {
                kolom.neemFocus();
                return;
            }
            if (doel != null) {
                herstelStandplaats(doel);
                return;
            }
            return;
        } else if (streaminfo != null && streaminfo.staatOpen()) {
            streaminfo.weg();
            String doel = Overgangen.naar("streaminfo", wereldNu());
            if (!"beeld".equals(doel))
                herstelStandplaats(doel);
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
            String doel = Overgangen.naar("berichtenlijst", wereldNu());
            if ("sectiemenu".equals(doel)) {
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
            String doel = Overgangen.naar("zenderkolom", wereldNu());
            // Only the kolom is closed when the transition leads to the panel; otherwise the panel
            // is left as well.
            if ("paneel".equals(doel))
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
            String doel = Overgangen.naar("zenderbalk", wereldNu());
            if (!"beeld".equals(doel))
                herstelStandplaats(doel);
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
            terugstapel.open(Terugstapel.SECTIES);
            zoek.weerTonen();
        }
        else if (geenLijst()) {
            toonSecties();
            return;

        }
        else {
            volgDeSpelendeWereld();
            terugstapel.open(Terugstapel.SECTIES);
            toonPaneel();
            return;

        }
    }

    /** Opent de laag die bovenop de terugstapel lag. */
    private void herstelVorigeLaag() {
        // Codes that are not listed leave everything as it is. Code 2 falls back to the sections
        // when the panel cannot be restored.
        switch (terugstapel.terug()) {
        case Terugstapel.SECTIES:
        case Terugstapel.SECTIES_GIDS:
            toonSecties();
            break;
        case Terugstapel.PANEEL:
            if (!herstelStandplaats("paneel")) {
                toonSecties();
                break;
            }
            break;
        case Terugstapel.INSTELMENU:
            menu.toon();
            break;
        case Terugstapel.RIJ_BOVEN:
            heropenRij(Actierij.BOVEN);
            break;
        case Terugstapel.RIJ_ONDER:
            heropenRij(Actierij.ONDER);
            break;
        case Terugstapel.RASTER:
            tegels.weerTonenOpZoeken();
            break;
        case Terugstapel.RASTER_BLAUW:
            tegels.weerTonenWaarJeWas();
            break;
        case Terugstapel.GEZICHT:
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
        int overzicht = gezichtOverzicht;
        overzichtWaarvandaan = overzicht;
        // Overview 1 is the tiles and 2 is search. That overview is shown first, so the film
        // window opens on top of it.
        if (overzicht == 1 && tegels != null)
            tegels.weerTonen();
        else if (overzicht == 2 && zoek != null)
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

    private int vanzelfAchterElkaar = 0;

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
                if (menu != null && menu.staatOpen()) { terugstapel.open(Terugstapel.SECTIES); terugstapel.open(Terugstapel.INSTELMENU); }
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
            if (fout == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || fout == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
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
        });
        stroom.zetOpgevenNa(opgevenNaVoorkeur());
        stroom.koppel(beeld);
        stroom.verversingVanDeApp(Schermstand.aan(this) && schermstand.kanIets());

        stroom.bijEersteBeeld(() -> {
            if (zapbeeld != null) zapbeeld.weg();
            if (streaminfo != null && streaminfo.staatOpen()) { streaminfo.toon(stroom, spelend, spelend == null ? null : naamEnMerkje(spelend)); }
            if (opstartscherm != null) opstartscherm.weg();
            long eersteBeeldOp = System.currentTimeMillis();
            // Measured from opening the activity and from choosing the item.
            Spelerlog.i("speler: eerste beeld van " + (spelend == null ? "?" : spelend.naam) + ", " + (eersteBeeldOp - geopendOp) + " ms na openen, " + (eersteBeeldOp - gekozenOp) + " ms na kiezen");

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

    /** De aflevering die met de kanaalknoppen is voorgesteld en nog niet is aangenomen. */
    private Serie.Aflevering afleveringVoorstel;
    private Object netwerkLuisteraar;
    private long uitBeeldOp;
    private long verversOpMs;
    private boolean vlagBijUitBeeld;
    private long volgendeAangebodenMs;
    private int zonderBeeldPogingen;
    /**
     * Read once at construction. onStart compares it with the current state to spot a handover
     * that happened during this activity's life.
     */
    private final boolean alOvergedragenBijOpbouw = Dashboard.overgedragenInDitProces();
    private final Runnable overstapZonderBeeldKlok = new Runnable() { @Override public void run() { biedOverstapAanZonderBeeld(); } };
    private final Runnable verlopenKlok = new Runnable() { @Override public void run() { tikVerlopenKlok(); } };
    private final Runnable licentieKlok = new Runnable() { @Override public void run() {
        toetsLicentie(false);
        // Reschedules itself every hour (60 × 60 × 1000 = 3,600,000 ms), matching the first delay
        // set in onStart.
        hoofd.postDelayed(this, 60L * 60 * 1000);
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
        hoofd.postDelayed(afleveringVoorstelVervalt, VolgendeAflevering.VOORSTEL_MS);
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
        if (Overstap.opvolger(getPackageName()) != null) hoofd.postDelayed(overstapZonderBeeldKlok, Overstap.ZONDER_BEELD_NA_MS);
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
            laatsteAdresVerloopt = adresVanNuVerloopt();
        }
    }

    private boolean adresVanNuVerloopt() {
        // Falls back to the stored flag when nothing plays or the channel's list is unknown.
        if (spelend == null || zenders == null) return laatsteAdresVerloopt;
        Afspeellijst lijst = zenders.bronVan(spelend);
        return lijst == null ? laatsteAdresVerloopt : lijst.adresVerloopt();
    }

    private boolean pinNieuw;
    private boolean pinWijzigen;

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing SpelerActivity.
     */
    private final class Sectiekant implements Sectiemenu.Kant {
        /**
         * Each section lays SECTIES on the back stack, so Back comes back to the menu; Films and
         * Series have no entry in the sections (Actieindeling.ingang) and close to the menu
         * themselves.
         */
        @Override public void naSectie(int sectie) {
            switch (sectie) {
                case Sectiemenu.FILMS:
                    openFilms();
                    return;
                case Sectiemenu.SERIES:
                    openSeries();
                    return;
                case Sectiemenu.ZOEKEN:
                    openZoeken(Terugstapel.SECTIES);
                    return;
                case Sectiemenu.INSTELLINGEN:
                    secties.weg();
                    terugstapel.open(Terugstapel.SECTIES);
                    menu.toon();
                    return;
                case Sectiemenu.BIJWERKEN:
                    naarBijwerkscherm(Terugstapel.SECTIES);
                    return;
                case Sectiemenu.MELDEN:
                    secties.weg();
                    terugstapel.open(Terugstapel.SECTIES);
                    meldscherm.toon();
                    return;
                case Sectiemenu.BERICHTEN:
                    secties.weg();
                    terugstapel.open(Terugstapel.SECTIES);
                    berichtencentrum.toon();
                    return;
                case Sectiemenu.AFSPEELLIJST:
                    secties.weg();
                    openAfspeellijsten(Terugstapel.SECTIES, null);
                    return;
                default:
                    break;
            }
            // Live, Radio en Terugkijken zijn de werelden van de zenderlijst.
            for (Kolomwereld w : Kolomwereld.values()) {
                if (w.sectie != sectie) continue;
                // Zonder zenders gaat het paneel niet open; dan blijft het menu staan.
                if (geenLijst()) return;
                // Radio staat er altijd, ook zonder radio in de lijst: dan zegt OK dat.
                if (w == Kolomwereld.RADIO && radioTelling == 0) {
                    melding.kort(getString(R.string.speler_geen_radio), 2);
                    return;
                }
                zetWereld(w);
                secties.weg();
                terugstapel.open(Terugstapel.SECTIES);
                toonPaneel();
                gidsklokNaOk = true;
                return;
            }
        }

        /** Rechts uit de lijst: naar het beeld; herhalingen van die druk bladeren niet. */
        @Override public void naarHetBeeld() {
            rechtsUitDeSecties = true;
            naarHetBeeldUitDeSecties();
        }
    }

    /** Hoeveel ophaalrondes van de zenderlijst nu bezig zijn. */
    private final AtomicInteger rondesBezig = new AtomicInteger();

    private volatile boolean castKoppelbaar;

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
            naarBijwerkscherm(Terugstapel.INSTELMENU);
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
                if (neemRondeAlsGeplandeOp()) {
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
            openAfspeellijsten(Terugstapel.INSTELMENU, null);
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
            var uitvoeringPlek = serie == speeltSerie
                    ? VolgendeAflevering.uitvoeringZoals(aflevering, merkVanWatSpeelt()) : 0;
            // uitvoeringPlek is 0 for a different series. An index past the last version falls back to
            // the first version.
            var uitvoering = uitvoeringPlek < aflevering.uitvoeringen.size()
                    ? aflevering.uitvoeringen.get(uitvoeringPlek) : aflevering.eerste();
            speeltFilm = null;
            speeltSerie = serie;
            speeltAflevering = aflevering;
            uitvoeringNu = uitvoeringPlek;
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
            terugstapel.open(Terugstapel.GEZICHT);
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

    // ===== opstarten, laden en bronnen =====

    /** Het dashboard heeft de demokeuze ontvangen: de bronnen opnieuw lezen en ophalen. */
    private final Runnable demoAntwoord = new Runnable() {
        @Override public void run() {
            Log.i(TAG, "speler: het dashboard nam de demokeuze aan, de lijst opnieuw");
            haalOp();
        }
    };
    /**
     * Leest de landcodes van het dashboard opnieuw in. Alleen een andere versie dan die de lijst
     * nu indeelt, deelt de zenders opnieuw in.
     */
    private final Runnable landcodesOvernemen = new Runnable() {
        @Override public void run() {
            Landen.laad(SpelerActivity.this);
            if (Landen.aanvullingVersie() == landcodesToegepast) return;
            Log.i(TAG, "landen: nieuwe landcodes, de lijst opnieuw ingedeeld");
            ververLanden();
        }
    };
    /**
     * Tijdens de gekozen demo: staat er een eigen bron in zenderbronnen.json, dan de lijst
     * opnieuw; anders over drie seconden weer kijken.
     */
    private final Runnable eigenBronWacht = new Runnable() {
        @Override public void run() {
            if (Zenders.eigenBronIngesteld(SpelerActivity.this)) {
                Log.i(TAG, "speler: een eigen bron naast de demo, de lijst opnieuw");
                haalOp();
                return;
            }
            hoofd.postDelayed(this, 3000);
        }
    };
    /**
     * Vult na een terugval de catalogus stil: de lijst van de nieuwe bron wordt vers opgehaald,
     * zodat zijn films en series erin komen. Loopt er nog een ronde, dan twee seconden later.
     */
    private final Runnable vulNaTerugval = new Runnable() {
        @Override public void run() {
            final Zenders zenders = SpelerActivity.this.zenders;
            if (zenders == null) {
                vulNaTerugvalOpen = false;
                return;
            }
            if (rondesBezig.get() > 0) {
                hoofd.postDelayed(this, 2000);
                return;
            }
            vulNaTerugvalOpen = false;
            rondesBezig.incrementAndGet();
            new Thread(() -> {
                try {
                    // Intussen al te koppelen: dan is er niets meer te vullen.
                    if (zenders.catalogus().kanKoppelen(zenders.vodBronnen())) return;
                    // Not at the same time as a source switch on the same sources.
                    synchronized (bronSlot) {
                        zenders.alle(true, Vordering.NIETS);
                    }
                    Log.i(TAG, "catalogus: na de terugval stil gevuld, " + zenders.films() + " films, "
                            + zenders.series() + " series");
                } finally {
                    rondesBezig.decrementAndGet();
                    ophalenKlaar();
                }
            }, "catalogus-na-terugval").start();
        }
    };

    /**
     * Leest de bronnen uit zenderbronnen.json opnieuw in en haalt hun zenders op een eigen draad
     * op; op de hoofddraad neemt de speler de lijst over, daarna komen de gidsen en abonnementen.
     * Zonder eigen lijst (of met de demo die nog achter de koppelkaart wacht) komt de koppelkaart
     * of het bronvenster, en kijkt herkans over drie seconden opnieuw.
     */
    private void haalOp() {
        // A pending retry is dropped, so at most one fetch follows.
        hoofd.removeCallbacks(herkans);
        hoofd.removeCallbacks(eigenBronWacht);
        final Zenders nieuw = new Zenders(this);
        zenders = nieuw;
        boolean demoErachter = demoAchterHetKoppelscherm(nieuw);
        if (!nieuw.heeftBronnen() || demoErachter && (!demoGekozen || demoOnbereikbaar)) {
            Log.i(TAG, "speler: geen eigen lijst" + (demoErachter ? ", de demo wacht achter de koppelkaart" : "")
                    + (nieuw.gekoppeld() ? ", gekoppeld" : ", niet gekoppeld"));
            // A demo channel that plays keeps playing (vergeetDeLijst), but the old list goes.
            leegDeLijst();
            laadschermWeg();
            herbouwHetMenu();
            herbouwHetBronscherm();
            toonGeenLijst();
            hoofd.postDelayed(herkans, 3000);
            return;
        }
        // Each fetch takes a new round; a newer fetch or source switch makes this one drop out.
        final int ronde = ++bronRonde;
        rondesBezig.incrementAndGet();
        new Thread(() -> {
            Landen.laad(SpelerActivity.this);
            zetBewaardeStanden();
            List<Zender> uit = null;
            try {
                synchronized (bronSlot) {
                    if (ronde == bronRonde) uit = nieuw.alle(false, vorderingNaarHetScherm(true));
                }
            } finally {
                rondesBezig.decrementAndGet();
                ophalenKlaar();
            }
            if (uit == null) {
                Log.i(TAG, "speler: ophaalronde " + ronde + " laten vallen");
                return;
            }
            final List<Zender> lijst = uit;
            hoofd.post(() -> {
                if (ronde != bronRonde || isFinishing() || isDestroyed()) return;
                laadschermWeg();
                // A list ends the pairing card; a source window is closed by neemOver itself.
                if (!lijst.isEmpty() && !bronvenster.staatOpen()) koppelscherm.weg();
                neemOver(lijst);
                herbouwHetMenu();
                herbouwHetBronscherm();
                if (lijst.isEmpty()) return;
                planVerversen();
                // Met de gekozen demo wacht de speler op een eigen bron.
                if (demoAchterHetKoppelscherm(nieuw)) hoofd.postDelayed(eigenBronWacht, 3000);
            });
            haalGidsAlsHetAdresVeranderde();
            haalAbonnement(false);
        }, "zenders-ophalen").start();
    }

    /**
     * Zet bij het openen de laatst bekeken live-zender uit speler.json meteen op, nog voor de
     * lijst er is (Opzetten.Ingang.START, buiten kijk() om). Een adres dat verloopt, kan pas met
     * de bron erbij; en achter een dichte afspeelpoort begint alleen de demo. Geeft terug of er
     * iets opgezet is.
     */
    private boolean startDirect() {
        if (stroom == null || laatsteAdres.isEmpty() || laatsteAdresVerloopt) return false;
        if (Afspeelpoort.dicht() && !Demobron.isDemo(this, laatsteAdres)) return false;
        // laatsteSleutel is "bron:id", as Zender.sleutel() makes it; neemOver later takes over
        // the copy from the list with the same key and address without setting it up again.
        int scheiding = laatsteSleutel.indexOf(':');
        Zender zender = new Zender(scheiding < 0 ? "" : laatsteSleutel.substring(0, scheiding),
                laatsteSleutel.substring(scheiding + 1), laatsteNaam, "", "", laatsteAdres, Zender.LIVE);
        Log.i(TAG, "opzetten: " + Opzetten.Ingang.START + ", " + zender.naam);
        spelend = zender;
        onthoudLive(zender);
        stroom.naamVoorHetLog(zender.naam);
        stroom.zet(zender.adres);
        inDeStroom = zender;
        return true;
    }

    /**
     * Een ophaalronde is klaar (ook als hij mislukte). Draait op de draad van de ronde: de secties
     * tonen weer hun tellingen, tenzij er nog een ronde loopt.
     */
    private void ophalenKlaar() {
        ophaalBezig = rondesBezig.get() > 0;
        // Faces lead to titles only when every layer's titles carry a search name to link on.
        Zenders zenders = this.zenders;
        castKoppelbaar = zenders != null && zenders.levertVod() && zenders.catalogus().kanKoppelen(zenders.vodBronnen());
        hoofd.post(this::ververSecties);
    }

    /** Haalt het laadscherm weg, en de laadpil van het openen als die nog staat. */
    private void laadschermWeg() {
        if (laadscherm != null) laadscherm.weg();
        // Only the opening's own pill; a newer message stays.
        if (laadpil >= 0 && melding.generatie() == laadpil) melding.weg();
        laadpil = -1;
    }

    /**
     * Er is geen eigen lijst. Gekoppeld: het bronvenster met de code om op het dashboard een
     * afspeellijst toe te voegen. Niet gekoppeld: de koppelkaart, met de aanwijzing dat Terug de
     * demo opent als die er is, en anders het menu.
     */
    private void toonGeenLijst() {
        Zenders zenders = this.zenders;
        if (zenders != null && zenders.gekoppeld()) {
            // A window that already stands refreshes its code itself.
            if (bronvenster.titel() != R.string.bron_geen_titel) {
                toonBronvenster(R.string.bron_geen_titel, R.string.bron_geen_uitleg, R.string.speler_geen_zenders);
            }
            return;
        }
        demoBeschikbaar = zenders != null && zenders.heeftDemo() && !demoOnbereikbaar;
        koppelscherm.metAanwijzing(demoBeschikbaar ? R.string.koppelen_hint_demo : R.string.koppelen_hint_menu);
        // The code is read from dashboard.json off the main thread, as Bronvenster does.
        new Thread(() -> {
            Dashboard dashboard = new Dashboard(SpelerActivity.this);
            final String code = dashboard.koppelcode();
            final String adres = dashboard.koppeladres();
            final String controle = dashboard.controlecode();
            // Zonder beeld: de overstap over de wachtstand heen, als die te bieden is.
            final boolean overgedragen = dashboard.overgedragen();
            final boolean overstap = overstapZonderBeeld(overgedragen);
            hoofd.post(() -> {
                // Niet over een lijst of een open scherm heen.
                if (isFinishing() || !geenLijst() || bovenHetPaneel() || bronvenster.staatOpen()) return;
                if (opstartscherm != null) opstartscherm.nuWeg();
                koppelscherm.toon(code, adres, controle);
                if (overstap) toonOverstapOverDeWachtstand(overgedragen);
            });
        }, "koppelcode").start();
    }

    /** Het stille verversen (verversKlok): de lijsten vers, zonder laadscherm, en de volgende keer gepland. */
    private void verversStil() {
        planVerversen();
        final Zenders zenders = this.zenders;
        // Without a list, or while another round runs, it waits for the next time.
        if (zenders == null || geenLijst() || rondesBezig.get() > 0) return;
        Log.i(TAG, "speler: de lijsten stil verversen");
        final int ronde = bronRonde;
        rondesBezig.incrementAndGet();
        new Thread(() -> {
            List<Zender> vers;
            try {
                synchronized (bronSlot) {
                    vers = zenders.alle(true, Vordering.NIETS);
                }
            } finally {
                rondesBezig.decrementAndGet();
                ophalenKlaar();
            }
            hoofd.post(() -> {
                // An empty round keeps the list that is there; a switch meanwhile goes first.
                if (vers.isEmpty() || ronde != bronRonde || zenders != SpelerActivity.this.zenders
                        || isDestroyed()) return;
                neemOver(vers);
            });
            haalGids(true);
            haalAbonnement(true);
        }, "zenders-stil-verversen").start();
    }

    /** Plant het stille verversen over het ingestelde aantal uren (ververs_uren). */
    private void planVerversen() {
        long wacht = Voorkeur.versheidMs(this);
        // verversOpMs is the moment itself, so onStart can plan the rest after a stop.
        verversOpMs = System.currentTimeMillis() + wacht;
        hoofd.removeCallbacks(verversKlok);
        hoofd.postDelayed(verversKlok, wacht);
    }

    /**
     * Neemt een ronde met de hand op als de geplande: staat het stille verversen gepland, dan telt
     * deze ronde ervoor en begint de wachttijd opnieuw. Draait op de draad van het verversen.
     */
    private boolean neemRondeAlsGeplandeOp() {
        // Read once; the field is only written on the main thread.
        long gepland = verversOpMs;
        if (gepland <= 0) return false;
        Log.i(TAG, "speler: met de hand ververst, het stille verversen schuift op (gepland over "
                + Math.max(0, gepland - System.currentTimeMillis()) / 60_000 + " minuten)");
        return true;
    }

    /**
     * Weegt of er een werkende bron is: zonder eigen bron, of als elk abonnement van de gekozen
     * bronnen bekend en verlopen is, niet. Dan stuurt het dashboard minder vaak een log mee.
     */
    private void weegBronstand() {
        Zenders zenders = this.zenders;
        boolean zonder = true;
        if (zenders != null) {
            long nu = System.currentTimeMillis();
            for (Afspeellijst bron : zenders.bronnen()) {
                if (zenders.isDemo(bron.id())) continue;
                Abonnement stand = abonnementen.get(bron.id());
                // An unknown state counts as working, as in alleAbonnementenVerlopen.
                if (stand == null || !stand.bekend() || !stand.verlopen(nu)) {
                    zonder = false;
                    break;
                }
            }
        }
        if (zonder != Bronstand.zonderWerkendeBron()) {
            Log.i(TAG, "bronstand: " + (zonder ? "geen werkende bron" : "een werkende bron"));
        }
        Bronstand.zet(Bronstand.AAN && zonder);
    }

    /**
     * De bron van een film of serie zoals de catalogus hem kent; een titel zonder bekende laag
     * hoort bij de eerste bron die films of series levert.
     */
    private String bronVan(String bron) {
        if (bron != null && !bron.isEmpty()) return bron;
        Zenders zenders = this.zenders;
        List<String> vod = zenders == null ? new ArrayList<>() : zenders.vodBronnen();
        return vod.isEmpty() ? "" : vod.get(0);
    }

    /** De gekoppelde afspeellijst met dit id, of {@code null}. */
    private Afspeellijst bronMet(String bron) {
        Zenders zenders = this.zenders;
        if (zenders == null || bron == null) return null;
        for (Afspeellijst lijst : zenders.alleBronnen()) {
            if (bron.equals(lijst.id())) return lijst;
        }
        return null;
    }

    /**
     * Leest uit de stand van het dashboard of er gemeld mag worden, de meldadressen en de
     * berichten. Draait buiten de hoofddraad; een aanbod van berichten dat op het lezen wachtte,
     * komt daarna alsnog.
     */
    private void leesDeMeldstand() {
        Dashboard dashboard = new Dashboard(this);
        magMelden = dashboard.magMelden();
        meldadresBug = dashboard.meldadres("bug");
        meldadresWens = dashboard.meldadres("wens");
        List<Tvberichten.Bericht> binnen = dashboard.berichten();
        berichten = binnen;
        berichtenadres = dashboard.berichtenadres();
        berichtenlijst = dashboard.berichtenlijst();
        berichtenOngelezen = Tvberichten.nogTeTonen(this, binnen).size();
        berichtenGelezen = true;
        Log.i(TAG, "berichten: " + binnen.size() + " van het dashboard, " + berichtenOngelezen
                + " nog te tonen" + (magMelden ? ", melden mag" : ""));
        hoofd.post(() -> {
            ververSecties();
            if (berichtenWachten) {
                berichtenWachten = false;
                biedBerichtenAan(false);
            }
        });
    }

    /** Het scherm Afspeellijsten: sluiten, een andere bron kiezen, de demo aan of uit. */
    private final class Bronschermkant implements Bronscherm.Kant {
        /** Aanraken naast de kaart sluit het scherm, en de speler gaat waar Terug heen zou gaan. */
        @Override public void sluiten() {
            String doel = Overgangen.naar(Overgangen.BRONSCHERM, wereldNu());
            bronscherm.weg();
            if (Overgangen.INSTELLINGEN.equals(doel) && menu != null && menu.staatOpen()) {
                terugstapel.terug();
                menu.focusTerug();
                return;
            }
            toonSecties();
        }

        /** Overschakelen naar de bron {@code id} (of "alle"); bronKlok past de keuze toe. */
        @Override public void kies(String id) {
            Log.i(TAG, "speler: afspeellijst " + id + " gekozen");
            Voorkeur.zet(SpelerActivity.this, Zenders.KEUZE, id);
            hoofd.removeCallbacks(bronKlok);
            hoofd.post(bronKlok);
        }

        /**
         * Bewaart de keuze voor het dashboard en of de ingebouwde demo weg is, en haalt de lijst
         * opnieuw op.
         */
        @Override public void demo(boolean aan) {
            Log.i(TAG, "speler: de demo " + (aan ? "aan" : "uit") + " gevraagd");
            Demobron.vraag(SpelerActivity.this, aan ? Demobron.AAN : Demobron.UIT);
            Demobron.zetWeggehaald(SpelerActivity.this, !aan);
            melding.kort(getString(aan ? R.string.demo_gaat_aan : R.string.demo_gaat_uit), 1);
            haalOp();
        }
    }

    /** De keuzes van het terugvalvenster, nadat een bron geen zenders gaf. */
    private final class Terugvalkant implements Terugvalvenster.Kant {
        /** Verder kijken op de bron waarop teruggevallen is. */
        @Override public void naBegrepen() {
            // Stond het bronscherm eronder, dan krijgt dat de focus terug; anders de balk van wat speelt.
            if (bronscherm != null && bronscherm.staatOpen()) {
                bronscherm.focusTerug();
                return;
            }
            toonBalk();
        }

        /** Nog eens de bron die niets gaf; geeft hij weer niets, dan valt de speler opnieuw terug. */
        @Override public void naOpnieuw() {
            if (laatsteKapotteBron.isEmpty()) return;
            Log.i(TAG, "zenders: " + laatsteKapotteBron + " opnieuw proberen");
            Voorkeur.zet(SpelerActivity.this, Zenders.KEUZE, laatsteKapotteBron);
            hoofd.removeCallbacks(bronKlok);
            hoofd.post(bronKlok);
        }

        /** Het scherm Afspeellijsten, met de cursor op de eerste bron die niet kapot is (SECTIES eronder). */
        @Override public void naAndereBron() {
            if (secties != null) secties.weg();
            if (bronscherm.staatOpen()) {
                bronscherm.focusTerug();
                return;
            }
            openAfspeellijsten(Terugstapel.SECTIES, eersteNietKapot());
        }
    }

    // ===== verlopen, licentie, scherm en bijwerken =====

    /** Toont het licentievenster van de licentie die toetsLicentie las. */
    private final Runnable toonLicentievenster = new Runnable() { @Override public void run() {
        if (licentie == null) return;
        bronvenster.toonLicentie(licentie.venstertitel(), licentie.vensteruitleg(), licentie.pil());
    } };

    /**
     * Wat de afspeelpoort doet als hij een stroom weigert: het licentievenster weer tonen. Eén
     * vaste instantie, want Afspeelpoort.laatLos vergelijkt hem bij referentie.
     */
    private final Runnable licentieGeweigerd = new Runnable() { @Override public void run() {
        Log.i(TAG, "licentie: afspelen geweigerd, het licentievenster");
        hoofd.post(toonLicentievenster);
    } };

    /**
     * De berichten na een minuut zonder beeld. Kwam er beeld, dan biedt berichtenNaBeeldKlok ze
     * aan; lukt het aanbieden nog niet, dan elke minuut opnieuw zolang er pogingen over zijn.
     */
    private final Runnable berichtenZonderBeeldKlok = new Runnable() { @Override public void run() {
        if (berichtenGepland) return;
        if (!biedBerichtenAan(true) && --zonderBeeldPogingen > 0) hoofd.postDelayed(this, 60_000);
    } };

    /**
     * Meet het beeldtempo van wat speelt en zet het scherm erop. Zonder uitslag nog eens na
     * TELLEN_MS, want het tellen in de tunnelmodus heeft zo lang nodig; hoogstens vijf keer.
     */
    private final Runnable meetTempo = new Runnable() { @Override public void run() {
        if (stroom == null || !Schermstand.aan(SpelerActivity.this)) return;
        float tempo = stroom.beeldtempo();
        if (tempo > 0f) {
            schermstand.volg(tempo, spelend == null ? "" : spelend.naam, "gemeten");
            onthoudTempo(tempo);
            return;
        }
        if (++tempoPogingen < 5) hoofd.postDelayed(this, Beeldtempo.TELLEN_MS);
    } };

    /** Of de schermwacht het beeld stilzette, zodat hij het weer laat spelen. */
    private boolean stilDoorHetScherm;

    /**
     * Scherm uit of een dagdroom: wat speelt gaat stil, met de plek onthouden. Scherm weer aan of
     * de droom voorbij: de vlag die het scherm aanhoudt opnieuw zetten, en verder spelen wat hier
     * stilgezet werd; een film op zijn plek, een doorlopende stroom opnieuw.
     */
    private final android.content.BroadcastReceiver schermwacht = new android.content.BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String actie = intent.getAction();
            boolean vast = stroom != null && !stroom.isLosgelaten();
            if (Intent.ACTION_SCREEN_ON.equals(actie) || Intent.ACTION_DREAMING_STOPPED.equals(actie)) {
                Spelerlog.i("scherm: weer aan (" + actie + ")");
                schermWeerAanhouden = true;
                houdSchermWeerAan();
                boolean verder = stilDoorHetScherm && vast && !stroom.speelt();
                stilDoorHetScherm = false;
                if (verder && stroom.spoelbaar()) stroom.zetSpelen(true);
                else if (verder) stroom.probeerOpnieuw();
                return;
            }
            boolean speelt = vast && stroom.speelt();
            Spelerlog.i("scherm: uit (" + actie + ")" + (speelt ? ", het beeld gaat stil" : ""));
            if (speelt) {
                bewaarPositie();
                stroom.pauzeer();
                stilDoorHetScherm = true;
            }
        }
    };

    /** Hoe vaak de verlopenklok het abonnement al opnieuw vroeg. */
    private int verlopenPogingen;
    /** Sinds wanneer de verlopenklok loopt; 0 als hij stilstaat. */
    private long verlopenSinds;

    /**
     * De stroom weigert een bron die op de datum verlopen is: nu is het zeker. Kan er naar een
     * geldige bron teruggevallen worden, dan gebeurt dat; anders staat het verlopen in beeld.
     */
    private void bevestigVerlopen() {
        // A switch is already under way; a second fallback would skip past its target.
        if (wisseltNu) return;
        if (spelend != null && verlopenOnbevestigd.remove(spelend.bron)) {
            Log.i(TAG, "abonnement: " + spelend.bron + " verlopen, bevestigd door de stroom");
        }
        Zenders zenders = this.zenders;
        if (zenders != null && kanTerugvallenBijVerlopen()) {
            Set<String> geldig = new HashSet<>(zenders.bronIds());
            geldig.removeAll(bekendVerlopen());
            String doel = Zenders.terugvalDoelBijVerlopen(zenders.bronIds(), geldig, zenders.keuze(),
                    vorigeKeuze);
            if (!doel.isEmpty()) {
                valTerugOp(zenders.keuze(), doel, true);
                return;
            }
        }
        toonVerlopen();
    }

    /** Of er een andere bron dan de gekozen is waarvan het abonnement niet verlopen is. */
    private boolean kanTerugvallenBijVerlopen() {
        Zenders zenders = this.zenders;
        return zenders != null
                && Zenders.kanTerugvallenBijVerlopen(zenders.bronIds(), bekendVerlopen(), zenders.keuze());
    }

    /** De bronnen met een bekend abonnement dat nu verlopen is. */
    private Set<String> bekendVerlopen() {
        Set<String> verlopen = new HashSet<>();
        long nu = System.currentTimeMillis();
        for (Map.Entry<String, Abonnement> e : abonnementen.entrySet()) {
            if (e.getValue().bekend() && e.getValue().verlopen(nu)) verlopen.add(e.getKey());
        }
        return verlopen;
    }

    /**
     * Vraagt het abonnement opnieuw zolang het verlopen in beeld staat, met de pauzes van
     * Abonnement.herkansPauze. Een klok die al loopt, loopt door.
     */
    private void startVerlopenKlok() {
        if (verlopenSinds > 0) return;
        verlopenSinds = System.currentTimeMillis();
        verlopenPogingen = 0;
        hoofd.removeCallbacks(verlopenKlok);
        hoofd.postDelayed(verlopenKlok, Abonnement.herkansPauze(1, 0));
    }

    private void stopVerlopenKlok() {
        hoofd.removeCallbacks(verlopenKlok);
        verlopenSinds = 0;
        verlopenPogingen = 0;
    }

    /**
     * Eén tik: het abonnement vers ophalen op een eigen draad (haalAbonnement haalt het venster
     * weg als het weer geldig is) en de volgende tik plannen, tot herkansenGaatDoor stopt.
     */
    private void tikVerlopenKlok() {
        long nah = System.currentTimeMillis() - verlopenSinds;
        if (verlopenSinds == 0 || !Abonnement.herkansenGaatDoor(nah)) {
            Log.i(TAG, "abonnement: de verlopenklok stopt na " + verlopenPogingen + " pogingen");
            stopVerlopenKlok();
            return;
        }
        verlopenPogingen++;
        new Thread(() -> haalAbonnement(true), "abonnement-herkans").start();
        hoofd.postDelayed(verlopenKlok, Abonnement.herkansPauze(verlopenPogingen + 1, nah));
    }

    /**
     * Haalt het venster of de pil van het verlopen abonnement weg zodra de spelende bron weer
     * geldig is, en zet de stroom die erom stopte opnieuw op.
     */
    private void haalVerlopenVensterWeg() {
        boolean venster = bronvenster.staatOpen() && !bronvenster.licentie()
                && isVerlopentitel(bronvenster.titel());
        boolean wacht = bronvensterWacht != null && isVerlopentitel(bronvensterWacht[0]);
        // The expiry pill is the state pill that is not the expiry-warning pill.
        boolean pil = toestandPil >= 0 && toestandPil != afloopPil
                && melding.generatie() == toestandPil;
        if (!venster && !wacht && !pil || abonnementVerlopen()) return;
        Log.i(TAG, "abonnement: weer geldig, het verlopen gaat uit beeld");
        stopVerlopenKlok();
        if (venster) bronvenster.weg();
        if (wacht) bronvensterWacht = null;
        if (pil) {
            melding.weg();
            toestandPil = -1;
        }
        if (stroom != null) stroom.probeerOpnieuw();
    }

    /** Of het een titel van het venster bij een verlopen abonnement is. */
    private static boolean isVerlopentitel(int titel) {
        return titel == R.string.bron_verlopen_titel || titel == R.string.bron_verlopen_titel_van;
    }

    private final class Bijwerkkant implements Bijwerkscherm.Kant {
        /** Het aftelvenster is om, of de kijker koos er Nu bijwerken: stil installeren. */
        @Override public boolean naAutomatisch(Bijwerken.Klaar klaar) {
            return startStil(klaar);
        }

        /** Installeren met bevestiging; de uitslag komt in naInstallatie. */
        @Override public boolean naBijwerken(Bijwerken.Klaar klaar) {
            if (klaar.bestand == null) return false;
            Log.i(TAG, "bijwerken: " + klaar.versienaam + " installeren");
            bewaarPositie();
            return Installatieweg.start(SpelerActivity.this, klaar.bestand, false,
                    soort -> naInstallatie(soort));
        }

        @Override public boolean naAndereWeg(Bijwerken.Klaar klaar) {
            return Bijwerkweg.open(SpelerActivity.this, klaar);
        }

        @Override public void naNietMeerTonen() {
            Bijwerken.nietMeerTonen(SpelerActivity.this);
        }

        /** Naar de lijst waar de app over andere apps mag tekenen. */
        @Override public void naRechtscherm() {
            openOverlayscherm();
        }

        /** Voortaan automatisch: de voorkeur aan, en deze versie meteen stil. */
        @Override public int naVoortaanAutomatisch(Bijwerken.Klaar klaar) {
            Voorkeur.zet(SpelerActivity.this, Voorkeur.AUTO_BIJWERKEN, true);
            // Op een tv is het recht om over andere apps te tekenen nodig, net als in het menu.
            if (Opstarten.opEenTv(SpelerActivity.this) && !Settings.canDrawOverlays(SpelerActivity.this)) {
                return Bijwerkscherm.RECHTSCHERM;
            }
            return startStil(klaar) ? Bijwerkscherm.BEGONNEN : Bijwerkscherm.NIET_BEGONNEN;
        }

        /**
         * Staat de opvolger er, dan gaat hij open. Anders langs Downloader of de browser naar zijn
         * downloadadres: de eigen installateur neemt alleen deze app aan. Zonder die twee toont het
         * bijwerkvenster het adres. onResume opent hem zodra hij er staat.
         */
        @Override public void naOverstap(boolean opvolgerStaatEr) {
            if (opvolgerStaatEr) {
                Overstap.openOpvolger(SpelerActivity.this);
                return;
            }
            Overstap.wachtOpOpvolger();
            final String opvolger = Overstap.opvolger(getPackageName());
            new Thread(() -> {
                final String adres = new Dashboard(SpelerActivity.this).korteLinkVoor(opvolger);
                final Bijwerken.Klaar klaar = new Bijwerken.Klaar(0, "", "", null, false, adres);
                hoofd.post(() -> {
                    if (!Bijwerkweg.open(SpelerActivity.this, klaar)) {
                        bijwerkscherm.toonUitwijk(klaar, Installatieuitslag.Soort.FOUT, false);
                    }
                });
            }, "overstap-installeren").start();
        }

        /**
         * Met het menu eronder krijgt de regel de cursor terug. Berichten die voor dit venster
         * wachtten komen nu, en daarna een bronvenster dat wachtte.
         */
        @Override public void naSluiten() {
            if (bijwerkscherm.laatDeLaagEronderStaan() && menu.staatOpen()
                    && Overgangen.INSTELLINGEN.equals(
                            Overgangen.naar(Overgangen.BIJWERKSCHERM_BOVEN_MENU, wereldNu()))) {
                menu.focusTerug();
            }
            final boolean berichten = berichtenNaBijwerken;
            berichtenNaBijwerken = false;
            // Posted, so Back finishes restoring the layer below before the next window opens.
            hoofd.post(() -> {
                if (berichten) biedBerichtenAan(false);
                if (!meldscherm.toontBerichten()) zetBronvensterTerug();
            });
        }
    }

    private final class Pinkant implements Pincode.Kant {
        /**
         * Bij Pincode wijzigen eerst de huidige code, dan de nieuwe, die bewaard wordt. Anders is
         * de groep ontgrendeld en gaat het verder waar de vraag voor was.
         */
        @Override public void naPincode(String code) {
            if (pinNieuw) {
                pinNieuw = false;
                pinWijzigen = false;
                Voorkeur.zet(SpelerActivity.this, Volwassen.PIN_SLEUTEL, code);
                Log.i(TAG, "pincode: gewijzigd");
                if (menu.staatOpen()) menu.focusTerug();
                return;
            }
            Runnable vervolg = pinVervolg;
            pinVervolg = null;
            if (!pinWijzigen) pinOntgrendeld = true;
            if (vervolg != null) vervolg.run();
        }

        /** Terug: bij het wijzigen naar de regel in het menu, anders naar het paneel. */
        @Override public void naAfbreken() {
            pinVervolg = null;
            if (pinWijzigen || pinNieuw) {
                pinWijzigen = false;
                pinNieuw = false;
                if (Overgangen.INSTELLINGEN.equals(Overgangen.naar(Overgangen.PINCODE_WIJZIGEN, wereldNu()))
                        && menu.staatOpen()) {
                    menu.focusTerug();
                }
                return;
            }
            if (tegels.inBeeld()) {
                tegels.weerTonen();
                return;
            }
            herstelStandplaats(Overgangen.naar("pincode", wereldNu()));
        }
    }

    // ===== de rij, de toetsen en aanraken =====

    /** De speelstand van een video voor de balk; die leest hem elke seconde opnieuw. */
    private final Zenderbalk.Stand videostand = new Zenderbalk.Stand() {
        @Override public boolean speelt() {
            return stroom != null && stroom.speelt();
        }

        @Override public long positie() {
            return stroom == null ? 0 : stroom.positie();
        }

        @Override public long duur() {
            return stroom == null ? 0 : stroom.duur();
        }
    };

    /** Of er een kleurtoets is ingedrukt. */
    private boolean kleurtoetsGezien = false;

    /**
     * Omhoog op het beeld: de bovenste rij, die pas opent bij het loslaten. Twee seconden
     * vastgehouden wordt het de streaminfo (Vasthouden.Gebaar.STREAMINFO_OMHOOG).
     */
    private boolean omhoog(KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            // Once the streaminfo is open, the check near the top of onKeyDown swallows the
            // remaining repeats, so it opens only once per hold.
            if (event.getEventTime() - event.getDownTime() >= Streaminfo.VASTHOUDEN_MS) {
                openStreaminfo();
            }
            return true;
        }
        // Tracking makes onKeyLongPress fire; it cancels the release, so a held key never opens
        // the row.
        event.startTracking();
        rijBijLoslaten = Actierij.BOVEN;
        balk.beweeg(true);
        return true;
    }

    /** Omlaag op het beeld: de onderste rij, die pas opent bij het loslaten. */
    private boolean omlaag(KeyEvent event) {
        // Holding down has no gesture of its own; its repeats are swallowed.
        if (event.getRepeatCount() == 0) {
            rijBijLoslaten = Actierij.ONDER;
            balk.beweeg(false);
        }
        return true;
    }

    /**
     * Opent de bovenste (1) of de onderste rij (2), met de cursor op {@code bestemming} als die
     * gegeven is. De rij komt over de balk; Terug zet die weer terug (rijDicht).
     */
    private void toonRij(int rij, Actieindeling.Actie bestemming) {
        // The lower row is about what plays, so with nothing playing it stays shut.
        if (rij == Actierij.ONDER && spelend == null) {
            return;
        }
        stopBladeren();
        balk.weg();
        actierij.toon(rij == Actierij.ONDER ? Actierij.ONDER : Actierij.BOVEN, inhoud(), bestemming);
    }

    /** Opent de rij weer met de cursor op de knop waarmee hij verlaten werd. */
    private void heropenRij(int rij) {
        Actieindeling.Actie knop = rijTerugOp;
        rijTerugOp = null;
        toonRij(rij, knop);
    }

    /** De rij ging dicht met Terug of met de pijl van zijn rand af: de balk komt terug. */
    private void rijDicht() {
        balkGevraagd = false;
        toonBalk();
    }

    /** Sluit een open rij zonder de balk terug te zetten; er komt iets anders in beeld. */
    private void sluitRij() {
        if (actierij != null && actierij.staatOpen()) {
            actierij.weg();
        }
    }

    /** Wat de rij toont en kiest: naam en merk, sporen, uitvoeringen en de weergave. */
    private Actierij.Inhoud inhoud() {
        Actierij.Inhoud inhoud = new Actierij.Inhoud();
        Zender z = spelend;
        boolean live = z != null && "live".equals(z.soort);
        inhoud.zender = live;
        if (z != null) {
            // The badge from the picture goes before the one from the name, as on the bar.
            String merk = stroom == null ? "" : Beeldmerk.van(this, stroom.beeldformaat());
            inhoud.naam = live ? naamEnMerkje(z)[0] : z.naam;
            inhoud.merk = !merk.isEmpty() ? merk : live ? naamEnMerkje(z)[1] : merkVanWatSpeelt();
            inhoud.favoriet = live && isVastgezet(z);
        }
        if (stroom != null) {
            inhoud.geluid = namen(stroom.sporen(androidx.media3.common.C.TRACK_TYPE_AUDIO));
            inhoud.geluidNu = stroom.spoorNu(androidx.media3.common.C.TRACK_TYPE_AUDIO);
            inhoud.ondertitels = namen(stroom.sporen(androidx.media3.common.C.TRACK_TYPE_TEXT));
            inhoud.ondertitelNu = stroom.spoorNu(androidx.media3.common.C.TRACK_TYPE_TEXT);
            inhoud.correctie = stroom.geluidscorrectieInBeeld();
            inhoud.langs = stroom.geluidLangs();
        }
        if (live) {
            // The versions of a channel are the rows of its group; the playing one is chosen.
            List<Zender> rijen = uitvoeringenVan(z);
            inhoud.uitvoeringen = zendermerken(rijen);
            inhoud.uitvoeringNu = Math.max(0, plekVanUitvoering(rijen, z));
            inhoud.weggevallen = weggevallen(rijen);
        } else {
            inhoud.uitvoeringen = uitvoeringnamen();
            inhoud.uitvoeringNu = uitvoeringNu;
        }
        inhoud.verhouding = Beeld.stand(this);
        inhoud.geluidGelijk = Geluidgelijk.aan(this);
        inhoud.kleurtoetsen = kentKleurtoetsen();
        return inhoud;
    }

    /** De plek van de uitvoering van z in zijn groep, of -1: de regel van een ontdubbelde lijst is een kopie. */
    private static int plekVanUitvoering(List<Zender> rijen, Zender z) {
        for (int i = 0; i < rijen.size(); i++) if (rijen.get(i).uitvoering().equals(z.uitvoering())) return i;
        return -1;
    }

    /**
     * Rood, groen, geel en blauw: Films, Series, de gids en Zoeken, vanaf de laag waar de toets
     * viel. Actieindeling.ingang zegt per laag wat er op de terugstapel komt.
     */
    private boolean kleurtoets(int keyCode, KeyEvent event) {
        kleurtoetsGezien = true;
        if (event.getRepeatCount() > 0) {
            return true;
        }
        // Yellow gives no action without a live channel and a list: there is no guide to open.
        Actieindeling.Actie actie = Actieindeling.vanToets(keyCode, geelInHetMenu());
        if (actie == null) {
            return true;
        }
        // Same order as in onKeyDown, so the layer that would get the key is the one it fell on.
        Actieindeling.Kleurlaag laag;
        if (actierij != null && actierij.staatOpen()) {
            laag = Actieindeling.Kleurlaag.RIJ;
            actierij.weg();
            rijTerugOp = actie;
        } else if (afleveringen != null && afleveringen.staatOpen()) {
            // De afleveringen en het zoeken hebben geen kleurlaag.
            return true;
        } else if (tegels != null && tegels.inBeeld()) {
            laag = Actieindeling.Kleurlaag.POSTERS;
        } else if (zoek != null && zoek.staatOpen()) {
            return true;
        } else if (secties != null && secties.staatOpen()) {
            laag = Actieindeling.Kleurlaag.SECTIEMENU;
            secties.weg();
        } else if (paneelStaatOpen()) {
            laag = Actieindeling.Kleurlaag.ZENDERLIJST;
        } else {
            laag = Actieindeling.Kleurlaag.KIJKEN;
        }
        int ingang = Actieindeling.ingang(laag, actie);
        Log.i("player", "kleurtoets: " + actie + " vanaf " + laag + ", ingang " + ingang);
        if (laag == Actieindeling.Kleurlaag.ZENDERLIJST && actie == Actieindeling.Actie.GIDS) {
            // In de zenderlijst is de gids de kolom van de zender onder de cursor.
            if (!kolom.staatOpen()) openKolom();
            return true;
        }
        if (laag == Actieindeling.Kleurlaag.ZENDERLIJST) {
            // Het paneel verlaten: een voorbeeld maakt plaats voor de zender van daarvoor.
            verbergPaneel();
            herstelZenderNaVoorbeeld();
        }
        if (laag == Actieindeling.Kleurlaag.POSTERS && actie == Actieindeling.Actie.ZOEKEN) {
            // Blauw in Films of Series zoekt alleen in die soort; Terug zet de cursor terug.
            int rubriek = tegels.soort() == Catalogus.SERIE ? Zoekscherm.SERIES : Zoekscherm.FILMS;
            tegels.onthoudCursor();
            tegels.weg();
            balkOnderLaag();
            terugstapel.open(ingang);
            zoek.toonAlleen(rubriek);
            return true;
        }
        if (laag == Actieindeling.Kleurlaag.POSTERS && actie == Actieindeling.Actie.GIDS) tegels.weg();
        naarBestemming(actie, ingang);
        return true;
    }

    /**
     * Opent een bestemming van de rij of van een kleurtoets. De ingang gaat op de terugstapel,
     * zodat Terug weer uitkomt waar er gedrukt werd; GEEN_INGANG legt niets neer.
     */
    private void naarBestemming(Actieindeling.Actie bestemming, int ingang) {
        balkOnderLaag();
        switch (bestemming) {
            case FILMS:
            case SERIES:
                if (ingang != Actieindeling.GEEN_INGANG) terugstapel.open(ingang);
                if (bestemming == Actieindeling.Actie.FILMS) openFilms();
                else openSeries();
                break;
            case ZOEKEN:
                // Zonder eigen ingang ligt het sectiemenu eronder.
                openZoeken(ingang != Actieindeling.GEEN_INGANG ? ingang : Terugstapel.SECTIES);
                break;
            case GIDS:
                // De gidskolom van de zender die speelt, in de zenderlijst.
                volgDeSpelendeWereld();
                toonPaneel();
                if (!paneelStaatOpen()) break;
                if (ingang != Actieindeling.GEEN_INGANG) terugstapel.open(ingang);
                int plek = plekVanSpelend();
                if (plek >= 0) openKolom(zichtbaar.get(plek), plek);
                break;
            default:
                // Details: de streaminfo van wat er speelt.
                if (openStreaminfo() && ingang != Actieindeling.GEEN_INGANG) terugstapel.open(ingang);
                break;
        }
    }

    /**
     * Of de afstandsbediening kleurtoetsen heeft: volgens het toestel, of omdat er al een
     * ingedrukt is. Alleen dan tonen de lagen hun kleurstrepen en -hints.
     */
    private boolean kentKleurtoetsen() {
        return kleurtoetsGezien || getResources().getBoolean(R.bool.actierij_kleurtoetsen);
    }

    /** Of de afstandsbediening CH-toetsen heeft: pas bekend na de eerste druk op een ervan. */
    private boolean kentChToetsen() {
        return chGezien;
    }

    /** Er komt een laag over het beeld: de balk en het bladeren gaan eronder weg. */
    private void balkOnderLaag() {
        stopBladeren();
        // A pending start bar would otherwise come up over the layer once the list is in.
        balkGevraagd = false;
        balk.weg();
    }

    /** De antwoorden van de actierij. */
    private final class Actiekant implements Actierij.Kant {
        @Override public void naBestemming(Actieindeling.Actie bestemming, int plek) {
            // De rij is al dicht; Terug opent hem weer met de cursor op deze knop.
            rijTerugOp = bestemming;
            naarBestemming(bestemming, plek == Actierij.ONDER ? Terugstapel.RIJ_ONDER
                    : Actieindeling.ingang(Actieindeling.Kleurlaag.RIJ, bestemming));
        }

        @Override public void naGeluid(int gekozen) {
            if (stroom != null) stroom.kiesSpoor(androidx.media3.common.C.TRACK_TYPE_AUDIO, gekozen);
        }

        @Override public void naOndertiteling(int gekozen) {
            // -1 is "uit", and kiesSpoor switches the subtitles off for a negative choice.
            if (stroom != null) stroom.kiesSpoor(androidx.media3.common.C.TRACK_TYPE_TEXT, gekozen);
        }

        @Override public void naUitvoering(int gekozen) {
            Zender z = spelend;
            if (z == null) return;
            if ("live".equals(z.soort)) {
                List<Zender> rijen = uitvoeringenVan(z);
                if (gekozen < 0 || gekozen >= rijen.size() || gekozen == plekVanUitvoering(rijen, z)) return;
                wisselNaarUitvoering(Opzetten.Ingang.UITVOERING_ZENDER, rijen.get(gekozen));
                return;
            }
            // Film of aflevering: dezelfde uitvoering doet niets, een andere speelt verder waar
            // deze was.
            List<Film.Uitvoering> uitvoeringen = uitvoeringen();
            if (gekozen < 0 || gekozen >= uitvoeringen.size() || gekozen == uitvoeringNu) return;
            Film.Uitvoering doel = uitvoeringen.get(gekozen);
            Zender naar;
            if (speeltFilm != null) {
                naar = speeltFilm.alsZender(bronVan(speeltFilm.bron), doel);
            } else {
                naar = speeltSerie.alsZender(bronVan(speeltSerie.bron), speeltAflevering, doel);
            }
            hervatVanafMs = stroom == null ? 0 : stroom.positie();
            uitvoeringNu = gekozen;
            kijk(Opzetten.Ingang.UITVOERING_FILM, naar);
        }

        @Override public void naFavoriet(boolean aan) {
            Zender z = spelend;
            if (z != null && isVastgezet(z) != aan) wisselFavoriet(z);
        }

        @Override public void naVoorkeur(String sleutel, Object waarde) {
            Voorkeur.zet(SpelerActivity.this, sleutel, waarde);
            if (Beeld.SLEUTEL.equals(sleutel)) {
                zetBeeldverhouding(String.valueOf(waarde));
            } else if (Geluidgelijk.SLEUTEL.equals(sleutel)) {
                if (stroom != null) stroom.zetGeluidAan(Boolean.TRUE.equals(waarde));
            } else if (Ondertitelstijl.SLEUTEL_GROOTTE.equals(sleutel)
                    || Ondertitelstijl.SLEUTEL_STIJL.equals(sleutel)) {
                Ondertitelstijl.zet(ondertitelView(), SpelerActivity.this, "actierij");
            }
        }

        @Override public void naBovenrand(int bovenrand) {
            // Meldingen schuiven onder de bovenste rij; 0 zet ze terug op de veilige rand.
            melding.boven(bovenrand);
        }

        @Override public void naDicht() {
            rijDicht();
        }
    }

    /** Gebaren op het beeld, als toetsen van de afstandsbediening. */
    private final class Aanraakkant implements Aanraken.Kant {
        @Override public boolean vrij() {
            return !ietsStaatOpen();
        }

        @Override public void tik(float x, float y) {
            // Een tik op de balk is OK op de balk; elders haalt hij de balk op of weg, als INFO.
            alsofToets(balk.raakt(x, y) ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_INFO);
        }

        @Override public boolean dubbelTik(boolean rechterHelft) {
            // Only what is not live seeks; on live the double tap counts as a tap.
            Zender z = spelend;
            if (z == null || "live".equals(z.soort)) return false;
            alsofToets(rechterHelft ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
            return true;
        }

        @Override public void langDrukken() {
            openStreaminfo();
        }

        @Override public void veegVerticaal(int richting) {
            // Omhoog of omlaag vegen zapt, zoals CH+ en CH-. It is not fed in as a CH key, so
            // chGezien keeps saying only whether the remote has such keys.
            randgloed.toon(richting > 0);
            if (speeltEenAflevering()) {
                stelAfleveringVoor(richting);
                return;
            }
            stopBladeren();
            springNaar(richting);
        }

        @Override public void veegHorizontaal(int richting) {
            // Naar links vegen is rechts: de volgende zender op de balk, of tien seconden verder.
            alsofToets(richting > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        }
    }

    // ===== vensters, lijsten en ondertitels =====

    /**
     * Opent het raster met de films of de series uit de catalogus. {@code ingang} is wat er
     * op de terugstapel komt (Actieindeling.ingang), of GEEN_INGANG als er niets neer hoeft.
     */
    private void open(boolean films, int ingang) {
        if (tegels == null) {
            return;
        }
        final Zenders zenders = this.zenders;
        final Catalogus catalogus = zenders == null ? null : zenders.catalogus();
        final List<String> bronnen = zenders == null ? new ArrayList<>() : zenders.vodBronnen();
        final int soort = films ? Catalogus.FILM : Catalogus.SERIE;
        // Without a catalogue the panel shows only Alle, over an empty grid.
        Tegelpaneel.Inhoud inhoud = catalogus == null ? null : new Tegelpaneel.Inhoud() {
            @Override public List<String> groepen() {
                return catalogus.groepen(bronnen, soort);
            }

            @Override public List<? extends Tegel> tegels(String groep, Tegelpaneel.Welke welke,
                    Catalogus.Volgorde volgorde) {
                Catalogus.Keuze keuze;
                switch (welke) {
                    case NIEUW: keuze = Catalogus.Keuze.nieuw(); break;
                    case KIJKLIJST:
                        keuze = Catalogus.Keuze.kijklijst(catalogus.kijklijstSleutels(bronnen, soort));
                        break;
                    case VERDER:
                        keuze = Catalogus.Keuze.verder(catalogus.verderSleutels(bronnen, soort));
                        break;
                    case ALLES: keuze = Catalogus.Keuze.alles(); break;
                    default: keuze = Catalogus.Keuze.groep(groep); break;
                }
                return catalogus.tegels(bronnen, soort, keuze.op(volgorde));
            }

            @Override public List<Catalogus.Volgorde> volgordes(String groep, Tegelpaneel.Welke welke) {
                // Nieuw, Kijklijst en Verder houden hun eigen volgorde; een groep of Alle alleen
                // de volgordes waar de lagen op te sorteren zijn.
                boolean sorteert = welke == Tegelpaneel.Welke.GROEP || welke == Tegelpaneel.Welke.ALLES;
                List<Catalogus.Volgorde> gangen = new ArrayList<>();
                for (Catalogus.Volgorde gang : Catalogus.Volgorde.values()) {
                    if (gang == Catalogus.Volgorde.AANBIEDER
                            || sorteert && catalogus.sorteerbaar(bronnen, soort, gang)) {
                        gangen.add(gang);
                    }
                }
                return gangen;
            }

            @Override public int soort() {
                return soort;
            }

            @Override public int nieuwe() {
                return catalogus.nieuwe(bronnen, soort);
            }

            @Override public int opDeLijst() {
                return catalogus.opDeLijst(bronnen, soort);
            }

            @Override public int verder() {
                return catalogus.verder(bronnen, soort);
            }
        };
        // Stapel en zicht in gelijke tred, zoals bij het zoeken.
        secties.weg();
        balkOnderLaag();
        if (ingang != Actieindeling.GEEN_INGANG) {
            terugstapel.open(ingang);
        }
        tegels.zetKleurtoetsen(kentKleurtoetsen());
        tegels.toon(inhoud, films ? R.string.film_hint : R.string.serie_hint);
        Log.i("player", "raster: " + (films ? "films" : "series") + " open"
                + (catalogus == null ? ", zonder catalogus" : ""));
    }

    /** Opent het filmvenster, met de plek waar de film stond als die bewaard is. */
    private void toonFilmvenster(Film film, Catalogus catalogus) {
        String bron = bronVan(film.bron);
        Catalogus.Stand stand = catalogus == null ? null : catalogus.positieVan(bron, film.sleutel);
        // De hint van het raster maakt plaats voor die van het venster.
        if (tegels != null) tegels.hintTonen(false);
        filmvenster.toon(film, film.naam, stand, accountAdresVan(bronMet(bron)), film.eerste().adres);
    }

    /** Opent het venster van een aflevering, met de plek waar ze stond als die bewaard is. */
    private void toonAfleveringvenster(Serie serie, Serie.Aflevering aflevering, Catalogus catalogus) {
        String bron = bronVan(serie.bron);
        Catalogus.Stand stand = catalogus == null ? null
                : catalogus.positieVan(bron, serie.sleutel(aflevering));
        if (tegels != null) tegels.hintTonen(false);
        filmvenster.toonAflevering(serie, aflevering, stand, accountAdresVan(bronMet(bron)));
    }

    /**
     * Zet wat speelt stil zolang het overzicht erboven staat. Wat de kijker zelf al stilzette,
     * krijgt het merk niet, zodat het bij de terugkeer naar het beeld niet vanzelf gaat spelen.
     */
    private void stilVoorOverzicht() {
        // The window on top then offers to go on from where it stands now.
        bewaarPositie();
        if (stroom == null || stroom.isLosgelaten() || !stroom.speelt()) {
            return;
        }
        stroom.zetSpelen(false);
        stilVoorOverzicht = true;
    }

    /** De naam van de groep voor zenders zonder eigen groep. */
    private String restgroep() {
        return getString(R.string.speler_overig);
    }

    /** Of de lijst zijn zenders in groepen deelt; alleen dan zijn er radiozenders te herkennen. */
    private boolean deeltIn() {
        return Zenders.deeltIn(alle);
    }

    /**
     * Telt de radiozenders voor het sectiemenu. Zoals bij de bereikbare zenders tellen verborgen
     * groepen niet mee, en volwassenengroepen niet als ze verborgen worden.
     */
    private void hertelRadio(String volwassenStand) {
        boolean radioDeelt = deeltIn();
        boolean volwassenVerbergen = Volwassen.VERBERGEN.equals(volwassenStand);
        int aantal = 0;
        for (Zender zender : inDeLijst()) {
            if (!Zenders.radio(zender, radioDeelt)) {
                continue;
            }
            String zendergroep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            if (volwassenVerbergen && Volwassen.groep(zendergroep)
                    || Groepkeuze.staatIn(zendergroep, verborgenGroepen)) {
                continue;
            }
            aantal++;
        }
        radioTelling = aantal;
    }

    /**
     * Zoekt de zenders waarvan terug te kijken is: geen radio, met een gids en met een archief
     * dat levert, bij de zender zelf of bij een andere uitvoering in zijn groep. Een archief dat
     * nog niet gelezen is, wordt op een eigen draad gelezen; daarna telt naTerugGeteld opnieuw.
     */
    private void hertelTerug(String volwassenStand) {
        boolean radioDeelt = deeltIn();
        boolean volwassenVerbergen = Volwassen.VERBERGEN.equals(volwassenStand);
        final Set<String> ongelezen = new LinkedHashSet<>();
        terugZenders.clear();
        for (Zender zender : inDeLijst()) {
            if (Zenders.radio(zender, radioDeelt) || zender.bron.isEmpty()) {
                continue;
            }
            String zendergroep = zender.groep.isEmpty() ? restgroep() : zender.groep;
            if (volwassenVerbergen && Volwassen.groep(zendergroep)
                    || Groepkeuze.staatIn(zendergroep, verborgenGroepen)) {
                continue;
            }
            Archief archief = archieven.get(zender.bron);
            if (archief == null) {
                ongelezen.add(zender.bron);
                continue;
            }
            // Without guide entries the catch-up column has nothing to open on.
            Gids gids = gidsen.get(zender.bron);
            if (gids != null && gids.kent(gidsIdVan(zender)) && archiefUitvoering(archief, zender) != null) {
                terugZenders.add(zender);
            }
        }
        terugTelling = terugZenders.size();
        if (!ongelezen.isEmpty()) {
            new Thread(() -> {
                for (String bron : ongelezen) archiefVan(bron);
                hoofd.post(this::naTerugGeteld);
            }, "archief-tellen").start();
        }
    }

    /** Het merk van een uitvoering in een menu: de kwaliteit uit de naam, of leeg. */
    private String menumerk(Zender z) {
        return naamEnMerkje(z)[1];
    }

    /** De naam van een zender in een menu of een melding, zonder de kwaliteit. */
    private String menunaam(Zender z) {
        return naamEnMerkje(z)[0];
    }

    /**
     * Een gids of een archief veranderde: de terugkijkzenders opnieuw tellen, en alleen bij een
     * andere uitkomst de groepen van Terugkijken en het sectiemenu bijwerken.
     */
    private void naTerugGeteld() {
        Set<Zender> eerder = new HashSet<>(terugZenders);
        hertelTerug(Volwassen.stand(this));
        if (eerder.equals(terugZenders)) {
            return;
        }
        Log.i("player", "terugkijken: " + terugTelling + " zenders met archief");
        if (wereld == Kolomwereld.TERUG) {
            vulGroepen();
        }
        ververSecties();
    }

    /** De laag met de ondertitels, zo groot als het zichtbare deel van het beeld. */
    private View ondertitelView() {
        return findViewById(R.id.ondertitel_vlak);
    }

    /**
     * Houdt de ondertitels onder de lagen: boven de balk en de onderste rij als die er staan, en
     * weg zolang een laag het beeld bedekt.
     */
    private void ondertitelOnderLagen() {
        View ondertitels = ondertitelView();
        if (ondertitels == null) {
            return;
        }
        ondertitels.setVisibility(Ondertitelstijl.zichtbaarheid(stroom != null && !stroom.isLosgelaten(),
                bovenHetPaneelBehalveDeActierij()));
        int hoogte = ondertitels.getHeight();
        // Not laid out yet, so there is no edge to measure against.
        if (hoogte == 0) {
            return;
        }
        int[] plek = new int[2];
        ondertitels.getLocationInWindow(plek);
        int onderkant = plek[1] + hoogte;
        int bovenrand = onderkant;
        for (View laag : new View[] {findViewById(R.id.speler_balk), findViewById(R.id.actierij_onder)}) {
            if (laag == null || !laag.isShown()) {
                continue;
            }
            laag.getLocationInWindow(plek);
            bovenrand = Math.min(bovenrand, plek[1]);
        }
        // The part of the subtitle area that the layers cover, never less than the usual edge.
        float bedekt = (float) (onderkant - bovenrand) / hoogte;
        Ondertitelstijl.onderrand(ondertitels, Math.max(Ondertitelstijl.ONDERRAND, Math.min(1f, bedekt)));
    }

    /** Legt vast dat er ondertitels in beeld komen, en in welke grootte en stijl. */
    private void ondertitelInHetLog(int aantal) {
        String grootte = Ondertitelstijl.grootte(this);
        String stijl = Ondertitelstijl.stijl(this);
        Spelerlog.i("ondertitel: " + aantal + (aantal == 1 ? " regel" : " regels") + " bij "
                + (spelend == null ? "?" : spelend.naam) + ", grootte "
                + (grootte.isEmpty() ? "normaal" : grootte) + ", stijl "
                + (stijl.isEmpty() ? "standaard" : stijl));
    }

    /** Het tegelraster: een tegel opent zijn venster, Terug volgt de tabel van Overgangen. */
    private final class Tegelkant implements Tegelpaneel.Kant {
        @Override public void naTegel(Tegel tegel) {
            overzichtWaarvandaan = 1;
            opendeTegel(tegel);
        }

        /** Lang OK: op de kijklijst of eraf, zonder het venster (Vasthouden.Gebaar.KIJKLIJST). */
        @Override public void naTegelLang(Tegel tegel) {
            Catalogus catalogus = zenders == null ? null : zenders.catalogus();
            if (catalogus == null) {
                return;
            }
            boolean erop;
            if (tegel instanceof Film) {
                Film film = (Film) tegel;
                film.opDeLijst = !film.opDeLijst;
                erop = film.opDeLijst;
                catalogus.zetKijklijst(bronVan(film.bron), film.sleutel, erop);
            } else if (tegel instanceof Serie) {
                Serie serie = (Serie) tegel;
                serie.opDeLijst = !serie.opDeLijst;
                erop = serie.opDeLijst;
                catalogus.zetKijklijst(bronVan(serie.bron), Catalogus.kijklijstSleutel(serie), erop);
            } else {
                return;
            }
            melding.kort(getString(erop ? R.string.kijklijst_erop : R.string.kijklijst_eraf), 2);
        }

        @Override public void naUitVerder(Tegel tegel) {
            Catalogus catalogus = zenders == null ? null : zenders.catalogus();
            String bron = tegel instanceof Film ? ((Film) tegel).bron
                    : tegel instanceof Serie ? ((Serie) tegel).bron : null;
            if (catalogus == null || bron == null) {
                return;
            }
            catalogus.vergeetVerder(bronVan(bron), tegel);
            melding.kort(getString(R.string.verder_eruit), 2);
        }

        @Override public void naNieuwGezien() {
            if (zenders != null) zenders.onthoudGezien(tegels.soort());
        }

        /** Wat de kijker zelf sluit, blijft gesloten: er ligt daarna geen overzicht meer. */
        @Override public void naSluiten() {
            tegels.weg();
            overzichtWaarvandaan = 0;
            if (!herstelStandplaats(Overgangen.naar("tegelpaneel.groepen", wereldNu()))) {
                toonSecties();
            }
        }

        /** Zoeken uit de filterstrook: alleen in deze soort, en Terug zet de cursor weer op Zoeken. */
        @Override public void naZoeken() {
            if (zoek == null) {
                return;
            }
            int soort = tegels.soort();
            tegels.weg();
            balkOnderLaag();
            terugstapel.open(Terugstapel.RASTER);
            zoek.toonAlleen(soort == Catalogus.FILM ? Zoekscherm.FILMS : Zoekscherm.SERIES);
        }

        @Override public void vraagPincode(String groep, Runnable naDeVraag) {
            SpelerActivity.this.vraagPincode(groep, naDeVraag);
        }

        @Override public boolean magZien(String groep) {
            return SpelerActivity.this.magZien(groep);
        }

        @Override public Overgangen.Wereld wereld() {
            return wereldNu();
        }
    }

    /** Het zoekscherm: zoekt in de lijst, de gids, de catalogus en bij het dashboard. */
    private final class Zoekkant implements Zoekscherm.Kant {
        /** Loopt op een eigen draad van het zoekscherm. */
        @Override public Zoekscherm.Uitslag zoek(String wat, int alleen) {
            List<Zender> zenderuitslag = new ArrayList<>();
            List<Zoekscherm.Programma> programmauitslag = new ArrayList<>();
            List<Tegel> films = new ArrayList<>();
            List<Tegel> series = new ArrayList<>();
            // Limited to films or series, the list and the guide are left out.
            if (alleen < 0) {
                // The list and the guides belong to the main thread, so that part runs there.
                FutureTask<Void> inDeLijst = new FutureTask<>(
                        () -> zoekInDeLijst(wat, zenderuitslag, programmauitslag), null);
                hoofd.post(inDeLijst);
                try {
                    inDeLijst.get();
                } catch (Exception e) {
                    inDeLijst.cancel(false);
                    Log.w("player", "zoeken: de lijst niet doorzocht", e);
                }
            }
            Zenders zenders = SpelerActivity.this.zenders;
            if (zenders != null && zenders.levertVod()) {
                Catalogus catalogus = zenders.catalogus();
                List<String> bronnen = zenders.vodBronnen();
                if (alleen != Zoekscherm.SERIES) {
                    films = catalogus.zoek(bronnen, Catalogus.FILM, wat, Zoekscherm.PER_RIJ);
                }
                if (alleen != Zoekscherm.FILMS) {
                    series = catalogus.zoek(bronnen, Catalogus.SERIE, wat, Zoekscherm.PER_RIJ);
                }
            }
            return new Zoekscherm.Uitslag(zenderuitslag, films, series, programmauitslag);
        }

        /** Null zonder films of series: dan leidt geen persoon ergens heen. */
        @Override public List<Personen.Persoon> personen(String wat) {
            Zenders zenders = SpelerActivity.this.zenders;
            return zenders == null || !zenders.levertVod() ? null : Personen.zoek(SpelerActivity.this, wat);
        }

        @Override public Zoekscherm.Uitslag vanPersoon(Personen.Persoon wie, boolean uitVenster) {
            Zenders zenders = SpelerActivity.this.zenders;
            Personen.Titels titels = zenders == null ? null : Personen.titels(SpelerActivity.this, wie.id);
            if (titels == null) {
                return null;
            }
            Catalogus catalogus = zenders.catalogus();
            List<String> bronnen = zenders.vodBronnen();
            String ingang = uitVenster ? Catalogus.INGANG_FILMVENSTER : Catalogus.INGANG_ZOEKSCHERM;
            return new Zoekscherm.Uitslag(new ArrayList<>(),
                    catalogus.vanPersoon(bronnen, Catalogus.FILM, titels.films, Zoekscherm.PER_PERSOON, ingang),
                    catalogus.vanPersoon(bronnen, Catalogus.SERIE, titels.series, Zoekscherm.PER_PERSOON, ingang),
                    new ArrayList<>());
        }

        @Override public Overgangen.Wereld wereld() {
            return wereldNu();
        }

        @Override public void naTegel(Tegel tegel) {
            overzichtWaarvandaan = 2;
            opendeTegel(tegel);
        }

        @Override public void naZender(Zender zender) {
            toonZendervenster(zender);
        }

        /** Naar de zender van het programma; Terug vanaf het beeld geeft de uitslag weer. */
        @Override public void naProgramma(Zender zender, Gids.Uitzending programma) {
            zoek.schuil();
            zapNaarProgramma(Opzetten.Ingang.GIDS_PROGRAMMA, zender);
            zoekWachtOnderHetBeeld = true;
        }

        @Override public String[] naamEnMerkje(Zender zender) {
            return SpelerActivity.this.naamEnMerkje(zender);
        }

        /** Met een lege stapel zou Terug niets doen; dan de secties (de terugval). */
        @Override public void naSluiten() {
            zoek.weg();
            if (overzichtWaarvandaan == 2) overzichtWaarvandaan = 0;
            if (terugstapel.diepte() == 0) {
                toonSecties();
                return;
            }
            herstelVorigeLaag();
        }
    }

    /** Het zendervenster uit Zoeken: kijken of de favoriet wisselen; de uitslag blijft eronder. */
    private final class Zendervensterkant implements Zendervenster.Kant {
        @Override public void naKijken(Zender zender) {
            zendervenster.weg();
            zoek.schuil();
            if (speeltAlGoed(zender)) slaOver(Opzetten.Ingang.ZENDERVENSTER_KIJKEN, zender);
            else kijk(Opzetten.Ingang.ZENDERVENSTER_KIJKEN, zender);
            // Terug vanaf het beeld geeft de uitslag weer; kijk() wist de vorige wacht.
            zoekWachtOnderHetBeeld = true;
        }

        @Override public void naFavoriet(Zender zender) {
            wisselFavoriet(zender);
        }

        @Override public boolean isFavoriet(Zender zender) {
            return isVastgezet(zender);
        }

        @Override public void naSluiten() {
            zendervenster.weg();
            if (!herstelStandplaats(Overgangen.naar("zendervenster", wereldNu()))) {
                toonSecties();
            }
        }
    }

    /** Het afleveringpaneel: standen en verder kijken uit de catalogus. */
    private final class Afleveringkant implements Afleveringpaneel.Kant {
        /** Waar de kijker bleef; helemaal gezien, dan de aflevering erna als die er is. */
        @Override public Serie.Aflevering waarWasIk(Serie welke) {
            Catalogus catalogus = zenders == null ? null : zenders.catalogus();
            Catalogus.Verder verder = catalogus == null ? null
                    : catalogus.verderVan(bronVan(welke.bron), welke.sleutel);
            if (verder == null) {
                return null;
            }
            Serie.Aflevering daar = welke.aflevering(verder.seizoen, verder.nummer);
            Serie.Aflevering erna = verder.uit ? welke.volgende(daar) : null;
            return erna != null ? erna : daar;
        }

        @Override public Map<String, Integer> standen(Serie welke) {
            Catalogus catalogus = zenders == null ? null : zenders.catalogus();
            return catalogus == null ? new HashMap<>() : catalogus.standenVan(bronVan(welke.bron), welke);
        }

        @Override public void naAflevering(Serie welke, Serie.Aflevering aflevering) {
            toonAfleveringvenster(welke, aflevering, zenders == null ? null : zenders.catalogus());
        }

        /** Terug naar het overzicht waar de serie uit kwam, anders de secties. */
        @Override public void naSluiten() {
            afleveringen.weg();
            if (!herstelStandplaats(Overgangen.naar("afleveringpaneel.seizoenen", wereldNu()))) {
                toonSecties();
            }
        }
    }
}
