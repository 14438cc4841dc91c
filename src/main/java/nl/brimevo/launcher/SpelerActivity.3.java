package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpelerActivity extends Activity {
    private static final String TAG = "player";

    static volatile int landcodesToegepast = -1;
    private static volatile boolean ontkoppeldBuitenBeeld;
    private static volatile java.lang.ref.WeakReference<SpelerActivity> opHetScherm;
    private Zenderbalk balk;
    private volatile int bronRonde;
    private Bronregels bronmenu;
    private Bronvenster bronvenster;
    private int[] bronvensterWacht;
    private boolean demoGekozen;
    private boolean demoOnbereikbaar;
    private Herinneringen herinneringen;
    private Zender inDeStroom;
    private Laadscherm laadscherm;
    private Licentiestand licentie;
    private Melding melding;
    private Opstartscherm opstartscherm;
    private Radiobeeld radiobeeld;
    private Sectiemenu secties;
    private boolean sectiesNaDeLijst;
    private Film speeltFilm;
    private Serie speeltSerie;
    private Stroom stroom;
    private Zapbeeld zapbeeld;
    private volatile Zenders zenders;
    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final List<Zender> alle = new ArrayList<>();
    private final Runnable herkans = () -> haalOp();
    private final Runnable sectiesNaHetOvernemen = () -> {
        if (!alle.isEmpty() && !isFinishing()) {
            toonSecties();
        }
    };
    private Set<String> verborgenGroepen = new java.util.LinkedHashSet<>();
    private Set<String> pincodeGroepen = new java.util.LinkedHashSet<>();
    private Landindeling landindeling = Landindeling.LEEG;
    private final List<Zender> getoond = new ArrayList<>();
    private final List<Zender> zichtbaar = new ArrayList<>();
    private Map<String, String> voorvoegsels = new LinkedHashMap<>();
    private boolean balkGevraagd = false;
    private Zender spelend = null;
    private Zender zenderVoorWissel = null;
    private String vorigeKeuze = "";
    private boolean terugvalGedaan = false;
    private String terugvalKapot = "";
    private String terugvalNaar = "";
    private boolean terugvalVerlopen = false;
    private boolean wisseltNu = false;
    private final Runnable verversKlok = () -> verversStil();
    private boolean vulNaTerugvalOpen = false;
    private boolean licentieGemeld = false;
    private String laatsteKapotteBron = "";
    private final Object bronSlot = new Object();
    private String laatsteSleutel = "";
    private String laatsteNaam = "";
    private String laatsteAdres = "";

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
        Zender leest = laatste();
        if (leest != null) {
            if (spelend != null && leest.adres.equals(spelend.adres)) {
                if (inDeStroom == spelend) inDeStroom = leest;
                spelend = leest;
                onthoudLive(leest);
                return;
            }
            kijk(Opzetten.Ingang.NIEUWE_LIJST, leest);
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
            Zender tweelink = zelfdeZenderInDeLijst(begin);
            kijk(Opzetten.Ingang.NIEUWE_LIJST, tweelink != null ? tweelink : eersteUitDeLijst());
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
        final java.util.List<String> stil = new java.util.ArrayList<>(bronnen.size());
        final java.util.List<String> stilRow = new java.util.ArrayList<>(bronnen.size());
        final java.util.List<Ophaalfout.Ronde> rondes =
                new java.util.ArrayList<>(bronnen.size());
        for (Afspeellijst b : bronnen) {
            Ophaalfout.Ronde ronde = b.laatsteRonde();
            if (ronde != null) {
                stilRow.add(b.id());
                rondes.add(ronde);
            } else if (!rustig || bronnen.size() == 1) stil.add(b.id());
        }
        // Nothing to record, so no thread is started.
        if (stil.isEmpty() && rondes.isEmpty()) return;
        // stilRow and rondes are filled together in the loop above, so index e in one matches
        // index e in the other.
        new Thread(() -> {
            for (String naam : stil) Bronproef.legOphaalVast(this, naam, rustig);
            for (int e = 0; e < rondes.size(); e++)
                Bronproef.legRondeVast(this, stilRow.get(e), rondes.get(e));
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
        String hetzelfde = Zenders.zoeknaam(lid.naam, profielVan(lid));
        // An empty search name would match every channel without a name, so it matches nothing.
        if (hetzelfde.isEmpty()) return null;
        for (Zender kanaal : zichtbaar) {
            if (hetzelfde.equals(Zenders.zoeknaam(kanaal.naam, profielVan(kanaal)))) {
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

    static void naNieuweLandcodes() {
        java.lang.ref.WeakReference<SpelerActivity> scherm = opHetScherm;
        SpelerActivity a = scherm == null ? null : scherm.get();
        if (a != null) a.hoofd.post(a.landcodesOvernemen);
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
}
