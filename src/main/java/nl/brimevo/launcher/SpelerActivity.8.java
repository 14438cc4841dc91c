package nl.brimevo.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpelerActivity extends Activity {

    private final Handler hoofd = new Handler(Looper.getMainLooper());
    private final Terugstapel terugstapel = new Terugstapel();

    // ===== lijst =====
    private final List<String> groepen = new ArrayList<>();
    // de zenders in de zichtbare lijst, op dezelfde volgorde als de rijen
    private final List<Zender> zichtbaar = new ArrayList<>();
    // De ontdubbeling die de lijst nu toont; regelVoor geeft de rij waaronder een uitvoering valt.
    private Ontdubbeling ontdubbeling = Ontdubbeling.GEEN;

    private Ontdubbeling groepenVoorTerugkijken;
    private ListView zenderLijst;

    private Zenderkolom kolom;

    private Melding melding;

    private Zender zenderVoorHetVoorbeeld;

    private boolean stilNaTerugkomen;
    private long hervatVanafMs;
    private Stroom stroom;

    private Zender voorstelNaar;
    private String voorstelBron = "";
    private String voorstelGroep = "";
    private int voorstelGeneratie = -1;
    private final Uitwijkstand uitwijkstand = new Uitwijkstand();
    private final Runnable voorstelVervalt = new Runnable() {
        @Override public void run() {
            if (uitwijkstand.magVervallen(System.currentTimeMillis())) vervalVoorstel(true);
        }
    };
    private final Map<String, Uitwijken> uitwijken = new LinkedHashMap<>();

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
        final Uitwijken opslaan = geheugen;
        int aantal = geheugen.onderbreking(gestopt.uitvoering(), nu);
        // Written on its own thread; the count above is already updated in memory.
        new Thread(new Runnable() { @Override public void run() { opslaan.schrijf(SpelerActivity.this); } }).start();
        Spelerlog.i("uitwijken: onderbreking " + aantal + " in 10 min op "
                + gestopt.naam + " (" + gestopt.uitvoering() + "), " + wat);
        if (aantal < 2) return false;
        if (!Uitwijken.aan(this)) { Spelerlog.i(Uitwijken.geenVoorstel(gestopt.naam, "kwaliteit voorstellen uit")); return false; }
        if (!ontdubbeling.aan()) {
            boolean door = Ontdubbeling.aan(this);
            Spelerlog.i(Uitwijken.geenVoorstel(gestopt.naam, door ? "lijst niet ontdubbeld" : "ontdubbelen uit"));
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

    private void toonVoorstel(int tellen) {
        if (spelend == null || voorstelNaar == null) return;
        String extra = Uitwijken.merkInDeZin(menumerk(voorstelNaar), menumerk(spelend));
        if (extra.isEmpty()) extra = getString(R.string.uitwijken_ander);
        melding.blijvend(getString(R.string.uitwijken_voorstel, menunaam(spelend), extra),
                tellen, R.drawable.actie_uitwijken);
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

    // Per bron eenmaal gelezen en daarna uit het geheugen.
    private final Map<String, Beeldmaten> beeldmaten = new LinkedHashMap<>();
    private final Map<String, Keuzes> keuzes = new LinkedHashMap<>();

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

    // --- zenders & gidsen ---
    private volatile Zenders zenders;

    private final List<Zender> getoond = new ArrayList<>();

    // --- gids ---
    private final Map<String, Gids> gidsen = new LinkedHashMap<>();

    // --- afspelen ---
    private Zender spelend = null;
    // de laatste live zender die speelde
    private Zender laatsteLive = null;
    private boolean wisseltNu = false;

    // --- terugkijken ---
    private Zender terugkijkVan = null;      // de zender waarvan teruggekeken wordt
    private Gids.Uitzending terugkijkt = null;  // het programma dat nu teruggekeken wordt
    private Zender terugkijkUit = null;      // de uitvoering waarvan we nu spelen
    private String naTerugkijken = null;     // boodschap na de terugkeer, bv. "mislukt"
    private Zender naTerugkijkenVoor = null; // de zender waarbij naTerugkijken hoort
    // uitvoeringen die voor dit programma al geprobeerd zijn
    private final Set<Zender> terugkijkGeprobeerd = new HashSet<>();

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
        Ontdubbeling bron = ontdubbeling != null && ontdubbeling.aan() ? ontdubbeling : groepenVoorTerugkijken;
        if (bron != null && bron.aan()) return bron.uitvoeringen(zender);
        List<Zender> alleen = new ArrayList<>(1);
        alleen.add(zender);
        return alleen;
    }

    private boolean groepenBouwen = false;
    private int groepenGeneratie = 0;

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
        Zender op = archiefUitvoering(archief, zender);
        int dagen = archief.dagen(op);
        if (op == null || dagen <= 0) return;
        Zendergids.haal(accountAdresVan(bronMet(zender.bron)), zender, op, (klaar, uitzendingen) -> {
            if (kolom == null || !kolom.staatOpen() || kolom.zender() != klaar) return;
            if (uitzendingen.isEmpty()) return;
            long nu = Gids.moment();
            Gids halen = gidsen.get(klaar.bron);
            List<Gids.Uitzending> eigen = halen == null ? new ArrayList<>() : halen.heleDag(gidsIdVan(klaar));
            // Window in ms; the long cast comes before the multiplication so large day counts do
            // not overflow int. For example, 7 days is 604800000 ms.
            kolom.vulAan(klaar, Zendergids.samen(eigen, uitzendingen,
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
        terugstapel.open(1);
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
                Archief zoals = archiefVan(bedoeld.bron);
                // Counts only if mislukt accepts it and the archive is still the one in the map; a
                // newer read of this source has replaced it otherwise, and writing the old one
                // would overwrite it.
                if (!zoals.mislukt(bedoeld) || archieven.get(bedoeld.bron) != zoals) return;
                zoals.schrijf(this);
                if (!zoals.levert()) {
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
}
