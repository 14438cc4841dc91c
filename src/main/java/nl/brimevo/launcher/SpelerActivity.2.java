package nl.brimevo.launcher;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpelerActivity extends Activity {

    private Zenderbalk balk;
    private View paneel;
    private Actierij actierij;
    private Filmvenster filmvenster;
    private Zendervenster zendervenster;
    private Terugvalvenster terugvalvenster;
    private Gebarenvenster gebarenvenster;
    private Herinnervenster herinnervenster;
    private Afleveringpaneel afleveringen;
    private Tegelpaneel tegels;
    private Zoekscherm zoek;
    private Bronscherm bronscherm;
    private Sectiemenu secties;
    private Instelmenu menu;
    private Bronvenster bronvenster;
    private Opstartscherm opstartscherm;
    private Melding melding;
    private Pincode pin;
    private Bijwerkscherm bijwerkscherm;
    private Meldscherm meldscherm;
    private Berichtenlijst berichtencentrum;
    private volatile Zenders zenders;

    /** Handler op de hoofdthread. */
    private final Handler hoofd = new Handler(Looper.getMainLooper());

    /** De argumenten van een bronvenster dat wacht tot het bijwerk- of meldscherm weg is. */
    private int[] bronvensterWacht;

    /** De naam bij het wachtende bronvenster. */
    private String bronvensterWachtNaam = "";

    private final Uitwijkstand uitwijkstand =
            new Uitwijkstand();

    /** Een korte verbindingsproef. */
    private final Internetproef internetproef = new Internetproef();

    /** {@code true} als er nu internet is, {@code null} zolang dat nog niet antwoordde. */
    private Boolean internetNu;

    /** Wat de laatste internetproef vond. */
    private String internetLog = "";

    /** De opgehaalde gids per afspeellijst. */
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();

    /** De abonnementsstand per afspeellijst. */
    private final Map<String, Abonnement> abonnementen =
            new LinkedHashMap<>();

    /** Of de afloop al gemeld is, zodat het niet opnieuw verschijnt. */
    private boolean afloopGemeld;

    /** De zender die nu speelt. */
    private Zender spelend;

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
    private void toonBronvenster(int titel, int uitleg, int span) {
        toonBronvenster(titel, uitleg, span, "");
    }

    /**
     * @param wie de naam van de bron die in het venster genoemd wordt.
     */
    private void toonBronvenster(int titel, int uitleg, int span, String wie) {
        // Only one window waits. A later call overwrites the arguments and name of an earlier one.
        if (bijwerkscherm != null && bijwerkscherm.staatOpen()
                || meldscherm != null && meldscherm.toontBerichten()) {
            bronvensterWacht = new int[]{titel, uitleg, span};
            bronvensterWachtNaam = wie;
            return;
        }
        bronvenster.toon(titel, uitleg, span, wie);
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

}
