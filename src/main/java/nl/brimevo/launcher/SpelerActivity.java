package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Format;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
    private final List<Zender> alle = new ArrayList<>();
    private final List<String> groepen = new ArrayList<>();
    private Kolomwereld wereld = Kolomwereld.LIVE;
    private final List<Zender> zichtbaar = new ArrayList<>();
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();

    private boolean balkGevraagd = false;

    private int groep = 0;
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
            toonRij(2, null);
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
    private String laatsteKapotteBron = "";
    private final Runnable bronKlok = new Runnable() {
        @Override public void run() {
            pasBronToe();
        }
    };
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
        @Override public void run() {
            if (stroom != null) stroom.probeerEenKeer();
        }
    };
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
     * Starts at creation time, so idle time counts from when the activity opens.
     */
    private long laatsteToetsMs = System.currentTimeMillis();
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
    private void planTempo(long tijdstip) {
        hoofd.removeCallbacks(meetTempo);
        tempoPogingen = 0;
        hoofd.postDelayed(meetTempo, tijdstip);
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
    protected void attachBaseContext(Context schild) {
        // Scaling wraps the base context first, and the language wrapper goes around the scaled
        // context.
        super.attachBaseContext(Taal.metTaal(Schaal.metSchaal(schild)));
    }

    @Override
    protected void onCreate(Bundle bewaard) {
        super.onCreate(bewaard);
        geopendOp = System.currentTimeMillis();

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
        View ondertiteltabel = beeld.findViewById(androidx.media3.ui.R.id.exo_subtitles);
        if (ondertiteltabel != null) ondertiteltabel.setVisibility(View.GONE);
        Ondertitelstijl.zet(ondertitelView(), this, "opbouw");

        opstartscherm = new Opstartscherm(findViewById(R.id.opstart_vlak));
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
                    terugstapel.open(1);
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

}
