package nl.brimevo.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * De catalogus: alle films en series van de bronnen in een SQLite-database.
 *
 * Per bron staat er een laag met alle uitvoeringen; daaruit worden de titels
 * afgeleid waar het raster en de zoeker op lezen. Een laag is in opbouw (0),
 * actief (1) of afgedankt (2); afgedankte lagen ruimt een eigen draad op.
 */
final class Catalogus {

    /** De stand van een laag: in opbouw, actief of afgedankt. */
    private static final int ACTIEF = 1;
    private static final int BEZIG = 0;
    private static final int AFGEDANKT = 2;

    /** De soorten inhoud. */
    static final int FILM = 0;
    static final int SERIE = 1;
    /** Het seizoen van de rij die de serie zelf beschrijft, niet een aflevering. */
    static final int SERIEKOP = -1;
    /** Vanwaar een zoekopdracht op een persoon kwam, voor het logboek. */
    static final String INGANG_ZOEKSCHERM = "zoekscherm";
    static final String INGANG_FILMVENSTER = "filmvenster";

    /** De standen van een film of aflevering: begonnen of helemaal gezien. */
    static final int BEGONNEN = 1;
    static final int GEZIEN = 2;

    /** Credit van een persoon bij TMDB: id, titels en jaar. */
    static final class Credit {
        final String tmdb;
        final String titel;
        final String origineel;
        final int jaar;
        Credit(String tmdb, String titel, String origineel, int jaar) {
            this.tmdb = tmdb == null ? "" : tmdb;
            this.titel = titel == null ? "" : titel;
            this.origineel = origineel == null ? "" : origineel;
            this.jaar = jaar;
        }
    }

    /** Twee jaren passen als een van beide onbekend is of ze hooguit een jaar verschillen. */
    static boolean jaarPast(int jaar, int anderJaar) {
        return jaar == 0 || anderJaar == 0 || Math.abs(jaar - anderJaar) <= 1;
    }

    /** Hoeveel titels een venster van het raster ophaalt. */
    static final int VENSTER = 60;

    /** Hoeveel waarden er hoogstens in een IN-lijst gaan. */
    private static final int HAPJE = 500;

    /** Hoeveel rijen de Schrijver per transactie schrijft. */
    private static final int PER_TRANSACTIE = 20000;
    /** Hoeveel regels vordering en verder hoogstens bewaard blijven. */
    private static final int HOOGSTENS = 200;
    /** Hoeveel uitgekeken titels hoogstens bewaard blijven. */
    private static final int GEZIEN_HOOGSTENS = 1000;

    /** De versie van de databasevorm. */
    private static final int VORM = 3;

    /** Er loopt al een opruimronde. */
    private static final AtomicBoolean ruimtOp = new AtomicBoolean();

    /** De tabellen zijn bij een nieuwe vorm leeggemaakt: dan moet alles opnieuw opgehaald. */
    private static boolean leeggemaakt;

    /** Zo dicht bij het einde telt een film als uitgekeken. */
    private static final long EINDE_MARGE_MS = 120_000L;

    /** De hoogste marge aan het einde van een aflevering. */
    static final long EINDE_MARGE_AFLEVERING_MS = 180_000L;

    /** Bij een aflevering schaalt de marge mee met de lengte. */
    static long eindeMargeAflevering(long duurMs) {
        return duurMs <= 0 ? EINDE_MARGE_AFLEVERING_MS
                : Math.min(EINDE_MARGE_AFLEVERING_MS, duurMs / 10);
    }

    /** Pas na zoveel kijken wordt een positie bewaard. */
    private static final long AANKLIK_MS = 10_000L;

    /** Zo lang blijven vordering en verder kijken bewaard: negentig dagen. */
    private static final long BEWAARTERMIJN_MS = 90L * 24 * 3600 * 1000;

    /** Het voorvoegsel van een serie op de kijklijst. */
    static final String SERIE_OP_DE_LIJST = "serie:";

    private final Hulp hulp;
    private final Context context;

    /** Per laag: of de titels een zoeknaam dragen. */
    private final Map<Long, Boolean> zoeknaamPerLaag = new ConcurrentHashMap<>();
    /** Per laag, soort en volgorde: of er op gesorteerd kan worden. */
    private final Map<String, Boolean> sorteerbaarPerLaag = new ConcurrentHashMap<>();

    /** Of de lagen van de bronnen op deze volgorde te sorteren zijn. */
    boolean sorteerbaar(List<String> bronnen, int soort, Volgorde volgorde) {
        if (volgorde == Volgorde.AANBIEDER) return true;
        if (volgorde == Volgorde.JAAR && soort != FILM) return false;
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return false;
        // De index moet er zijn, en de laag moet zoeknamen of jaren dragen.
        String indexnaam = volgorde == Volgorde.NAAM ? "i_titel_alles_naam" : "i_titel_alles_jaar";
        for (Long laag : lagen) {
            String sleutel = laag + "/" + soort + "/" + volgorde;
            Boolean oud = sorteerbaarPerLaag.get(sleutel);
            if (oud == null) {
                boolean b = tel(db(), "SELECT EXISTS (SELECT 1 FROM sqlite_master WHERE type = 'index'"
                        + " AND name = '" + indexnaam + "')", null) == 1
                    && (volgorde == Volgorde.NAAM ? draagtZoeknaam(laag)
                        : tel(db(), "SELECT EXISTS (SELECT 1 FROM titel WHERE laag = " + laag
                            + " AND soort = " + soort + " AND jaar > 0)", null) == 1);
                sorteerbaarPerLaag.put(sleutel, oud = b);
            }
            if (!oud) return false;
        }
        return true;
    }

    /** Posities die nog niet geschreven zijn, op positiesleutel. */
    private final Map<String, Stand> versePosities = new ConcurrentHashMap<>();
    /** Standen die nog niet geschreven zijn: 1 begonnen, 2 gezien. */
    private final Map<String, Integer> verseStanden = new ConcurrentHashMap<>();
    /** Kijklijst: positiesleutel erop of eraf, nog niet geschreven. */
    private final Map<String, Boolean> verseLijst = new ConcurrentHashMap<>();
    /** Vergeten verder-kijken: sleutel en het moment van vergeten. */
    private final Map<String, Long> vergetenVerder = new ConcurrentHashMap<>();
    private final Map<Long, String> bronPerLaag = new ConcurrentHashMap<>();

    private static String positiesleutel(String bron, String sleutel) {
        return bron + '\u0000' + sleutel;
    }
    private final BlockingQueue<Runnable> schrijfrij = new LinkedBlockingQueue<>();
    private Thread schrijver;

    /** Een positie en de duur, in milliseconden. */
    static final class Stand {
        final long positieMs;
        final long duurMs;

        Stand(long positieMs, long duurMs) {
            this.positieMs = positieMs;
            this.duurMs = duurMs;
        }
    }

    /** Markeert dat er vers geen positie meer is. */
    private static final Stand GEEN_POSITIE = new Stand(0, 0);

    /** Waar je bij een serie verder kijkt. */
    static final class Verder {
        final int seizoen;
        final int nummer;
        final boolean uit;
        Verder(int seizoen, int nummer, boolean uit) {
            this.seizoen = seizoen;
            this.nummer = nummer;
            this.uit = uit;
        }
    }

    /** Haalt een titel uit verder kijken. */
    void vergeetVerder(String bron, Tegel titel) {
        if (bron == null || titel == null) return;
        boolean isFilm = titel instanceof Film;
        final String sleutel =
                isFilm ? ((Film) titel).sleutel :
                titel instanceof Serie ? ((Serie) titel).sleutel : null;
        if (sleutel == null) return;
        if (isFilm) {
            ((Film) titel).deel = 0;
            versePosities.put(positiesleutel(bron, sleutel), GEEN_POSITIE);
        }
        // Wat al gelezen is en ouder is dan dit moment, telt niet meer mee.
        vergetenVerder.put(verderSleutel(isFilm ? FILM : SERIE, bron, sleutel), System.currentTimeMillis());
        schrijfLater(new Runnable() {
            @Override
            public void run() {
                hulp.getWritableDatabase().execSQL(
                        isFilm
                                ? "DELETE FROM vordering WHERE bron = ? AND sleutel = ?"
                                : "DELETE FROM verder WHERE bron = ? AND serie = ?",
                        new Object[]{bron, sleutel});
            }
        }, "verder kijken niet te vergeten");
    }

    /** De standen van de afleveringen van een serie, op de afleveringssleutel. */
    Map<String, Integer> standenVan(String bron, Serie serie) {
        Map<String, Integer> uitslag = new HashMap<>();
        if (bron == null || serie == null || serie.sleutel == null || serie.sleutel.isEmpty()) return uitslag;
        final String voorvoegsel = serie.sleutel + " ";
        final String[] wat = {bron, String.valueOf(voorvoegsel.length()), voorvoegsel};
        try {
            for (String[] soort : new String[][]{{"vordering", "1"}, {"uitgekeken", "2"}}) {
                android.database.Cursor c = db().rawQuery(
                        "SELECT sleutel FROM " + soort[0]
                                + " WHERE bron = ? AND substr(sleutel, 1, ?) = ?", wat);
                try {
                    while (c.moveToNext()) uitslag.put(
                            c.getString(0).substring(voorvoegsel.length()), Integer.valueOf(soort[1]));
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: standen van een serie niet te lezen", e);
        }
        // Verse standen gaan voor wat al geschreven is.
        String prefix = positiesleutel(bron, voorvoegsel);
        for (Map.Entry<String, Integer> e : verseStanden.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                uitslag.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return uitslag;
    }

    void weerGekoppeld() {
        if (vergetenBehalve != null) {
            vergetenBehalve = null;
            Log.i("player", "catalogus: weer gekoppeld, niets meer vergeten");
        }
    }

    /** Als dit gezet is, zijn alle bronnen buiten deze set vergeten. */
    private volatile Set<String> vergetenBehalve = null;

    Set<String> vergetenBehalve() {
        return vergetenBehalve;
    }

    /** Vergeet alle bronnen behalve deze en wist hun lagen; geeft het aantal gewiste lagen, of -1. */
    int vergeetBronnen(Set<String> blijven) {
        Set<String> blijft = zetVergeten(blijven);
        int aantal;
        try {
            aantal = wisBehalve(hulp.getWritableDatabase(), blijft);
        } catch (Exception e) {
            Log.w("player", "catalogus: vergeten bronnen niet te wissen", e);
            aantal = -1;
        }
        schrijfLater(new Runnable() {
            @Override
            public void run() {
                wisKijkersBehalve(hulp.getWritableDatabase(), blijft);
            }
        }, "kijkersgegevens van vergeten bronnen niet te wissen");
        return aantal;
    }

    /** Zet de bronnen die blijven en gooit wat vers onthouden is weg. */
    Set<String> zetVergeten(Set<String> blijven) {
        Set<String> vergeten = vergetenBehalve = Collections.unmodifiableSet(new HashSet<>(blijven));
        versePosities.clear();
        verseStanden.clear();
        verseLijst.clear();
        vergetenVerder.clear();
        return vergeten;
    }

    private static String nietIn(Set<String> bronnen) {
        if (bronnen.isEmpty()) return "1 = 1";
        StringBuilder stukken = new StringBuilder("bron NOT IN (");
        for (int i = 0; i < bronnen.size(); i++) stukken.append(i == 0 ? "?" : ", ?");
        return stukken.append(')').toString();
    }

    /** Wist in een transactie de lagen en kijkersgegevens van alle andere bronnen. */
    private static int wisBehalve(SQLiteDatabase db, Set<String> blijven) {
        String[] stukken = blijven.toArray(new String[0]);
        List<String> lagen = new ArrayList<>();
        db.beginTransaction();
        try {
            android.database.Cursor c = db.rawQuery(
                    "SELECT id FROM laag WHERE " + nietIn(blijven), blijven.toArray(new String[0]));
            try {
                while (c.moveToNext()) lagen.add(String.valueOf(c.getLong(0)));
            } finally {
                c.close();
            }
            for (String laag : lagen) {
                db.execSQL("DELETE FROM uitvoering WHERE laag = " + laag);
                db.execSQL("DELETE FROM titel WHERE laag = " + laag);
                db.execSQL("DELETE FROM laag WHERE id = " + laag);
            }
            try {
                db.execSQL("DELETE FROM gegevens WHERE laag NOT IN (SELECT id FROM laag)");
            } catch (Exception e) {
                Log.w("player", "catalogus: gegevens niet op te ruimen", e);
            }
            wisKijkersBehalve(db, blijven, stukken);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return lagen.size();
    }

    private static void wisKijkersBehalve(SQLiteDatabase db, Set<String> blijven) {
        wisKijkersBehalve(db, blijven, blijven.toArray());
    }

    private static void wisKijkersBehalve(SQLiteDatabase db, Set<String> blijven, Object[] stukken) {
        for (String tabel : new String[]{"bekend", "uitgekeken", "kijklijst", "verder", "vordering"}) {
            db.execSQL("DELETE FROM " + tabel + " WHERE " + nietIn(blijven), stukken);
        }
    }

    /** Haalt van de kijklijst wat daarna is uitgekeken. */
    static void ruimKijklijstOp(SQLiteDatabase db) {
        if (db.isReadOnly()) return;
        try {
            db.execSQL("DELETE FROM kijklijst WHERE EXISTS (SELECT 1 FROM uitgekeken u WHERE u.bron = kijklijst.bron"
                    + " AND u.sleutel = kijklijst.sleutel AND u.moment > kijklijst.moment)");
        } catch (Exception e) {
            Log.w("player", "catalogus: kijklijst niet op te ruimen", e);
        }
    }

    /** Wacht tot al het werk dat nu in de schrijfrij staat gedaan is, of tot de tijd om is. */
    boolean wachtTotGeschreven(long wachtMs) {
        final CountDownLatch klaar = new CountDownLatch(1);
        schrijfLater(new Runnable() {
            @Override
            public void run() {
                klaar.countDown();
            }
        }, "wachten");
        try {
            return klaar.await(wachtMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    Schrijver schrijver(String bron) {
        return new Schrijver(this, bron);
    }

    private void geefRuimteTerug(SQLiteDatabase db) {
        android.database.Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA incremental_vacuum", null);
            c.moveToFirst();
        } catch (Exception e) {
            Log.w("player", "catalogus: ruimte niet teruggegeven", e);
        } finally {
            if (c != null) c.close();
        }
    }

    /** Leidt uit de uitvoeringen van een laag de titels af, met merken en indexen. */
    private void leidAf(SQLiteDatabase db, long laag, String bron) {
        long tijd = System.currentTimeMillis();
        db.execSQL("CREATE INDEX IF NOT EXISTS i_uitvoering ON uitvoering (laag, soort, sleutel, volgorde)");
        db.execSQL("INSERT INTO titel (laag, soort, sleutel, naam, jaar, groep, cover, volwassen, nieuw, volgorde, aantal, seizoenen)"
                + " SELECT laag, soort, sleutel, naam, jaar, groep, cover, 0, 0, MIN(volgorde), COUNT(*), COUNT(DISTINCT seizoen)"
                + " FROM uitvoering WHERE laag = " + laag + " GROUP BY soort, sleutel");
        db.execSQL("UPDATE titel SET cover = COALESCE((SELECT u.cover FROM uitvoering u WHERE u.laag = titel.laag"
                + " AND u.soort = titel.soort AND u.sleutel = titel.sleutel AND u.cover <> '' ORDER BY u.volgorde LIMIT 1), '')"
                + " WHERE laag = " + laag + " AND cover = ''");
        merkVolwassen(db, laag);
        merkNieuw(db, laag, bron);
        zetZoeknamen(db, laag);
        db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_groep ON titel (laag, soort, groep, volgorde)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_alles ON titel (laag, soort, volwassen, volgorde)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_nieuw ON titel (laag, soort, nieuw, volgorde)");
        db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_sleutel ON titel (laag, soort, sleutel)");
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_groep_naam ON titel (laag, soort, groep, zoeknaam, volgorde)");
            db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_alles_naam ON titel (laag, soort, volwassen, zoeknaam, volgorde)");
            db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_groep_jaar ON titel (laag, soort, groep, jaar DESC, volgorde)");
            db.execSQL("CREATE INDEX IF NOT EXISTS i_titel_alles_jaar ON titel (laag, soort, volwassen, jaar DESC, volgorde)");
        } catch (Exception e) {
            Log.w("player", "catalogus: indexen voor sorteren niet te maken", e);
        }
        Log.i("player", "catalogus: titels afgeleid in " + (System.currentTimeMillis() - tijd) + " ms");
    }

    private void zetZoeknamen(SQLiteDatabase db, long laag) {
        try {
            db.execSQL("UPDATE titel SET zoeknaam = COALESCE((SELECT g.zoeknaam FROM gegevens g WHERE g.laag = titel.laag"
                    + " AND g.soort = titel.soort AND g.sleutel = titel.sleutel), '') WHERE laag = " + laag);
        } catch (Exception e) {
            Log.w("player", "catalogus: zoeknamen niet te zetten", e);
        }
    }

    private void merkVolwassen(SQLiteDatabase db, long laag) {
        List<String> groepen = new ArrayList<>();
        android.database.Cursor c = db.rawQuery("SELECT DISTINCT groep FROM titel WHERE laag = ?",
                new String[]{String.valueOf(laag)});
        try {
            while (c.moveToNext()) {
                String groep = c.getString(0);
                if (Volwassen.groep(groep)) groepen.add(groep);
            }
        } finally {
            c.close();
        }
        for (String groep : groepen) {
            db.execSQL("UPDATE titel SET volwassen = 1 WHERE laag = ? AND groep = ?", new Object[]{laag, groep});
        }
    }

    /** Markeert titels die de bron nog niet kende; de eerste keer wordt alles bekend. */
    private void merkNieuw(SQLiteDatabase db, long laag, String bron) {
        for (int soort = FILM; soort <= SERIE; soort++) {
            if (tel(db, "SELECT COUNT(*) FROM bekend WHERE bron = ? AND soort = ?",
                    new String[]{bron, String.valueOf(soort)}) > 0) {
                db.execSQL("UPDATE titel SET nieuw = 1 WHERE laag = ? AND soort = ? AND NOT EXISTS"
                        + " (SELECT 1 FROM bekend b WHERE b.bron = ? AND b.soort = titel.soort AND b.sleutel = titel.sleutel)",
                        new Object[]{laag, soort, bron});
            } else {
                db.execSQL("INSERT OR IGNORE INTO bekend (bron, soort, sleutel)"
                        + " SELECT ?, soort, sleutel FROM titel WHERE laag = ? AND soort = ?",
                        new Object[]{bron, laag, soort});
            }
        }
    }

    /** Schrijft een laag van een bron: eerst de uitvoeringen, daarna worden de titels afgeleid. */
    static final class Schrijver {
        private final Catalogus bibliotheek;
        private final String bron;
        private final SQLiteDatabase db;
        private SQLiteStatement zet;
        private SQLiteStatement regelZet;
        private long laag = -1;
        private int rijen;
        private boolean stuk;
        private int films;
        private int series;
        private boolean zonderGegevens;
        /** De laag is actief geworden en mag niet meer weg. */
        private boolean live;
        // Soort en sleutel van de vorige gegevensregel, om dubbele te overslaan.
        private int vorigSoort = -1;
        private String vorigSleutel = "";

        private Schrijver(Catalogus bibliotheek, String bron) {
            this.bibliotheek = bibliotheek;
            this.bron = bron;
            if (bibliotheek.isVergeten(bron)) {
                db = null;
                stuk = true;
                Log.i("player", "catalogus: bron " + bron + " is vergeten, geen nieuwe laag");
                return;
            }
            SQLiteDatabase d = null;
            try {
                d = bibliotheek.hulp.getWritableDatabase();
                ContentValues nieuwe = new ContentValues();
                nieuwe.put("bron", bron);
                nieuwe.put("stand", BEZIG);
                laag = d.insert("laag", null, nieuwe);
                zet = d.compileStatement(
                        "INSERT INTO uitvoering (laag, soort, sleutel, naam, jaar, seizoen, aflevering, groep, cover, adres, merk, volgorde)"
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                try {
                    regelZet = d.compileStatement(
                            "INSERT OR IGNORE INTO gegevens (laag, soort, sleutel, zoeknaam, jaar, genre, tmdb, toegevoegd)"
                                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
                } catch (Exception e) {
                    Log.w("player", "catalogus: gegevens niet te schrijven", e);
                    zonderGegevens = true;
                }
                d.beginTransaction();
            } catch (Exception e) {
                stuk = true;
                Log.w("player", "catalogus: niet te openen", e);
            }
            db = d;
        }

        void film(Titel titel, String groep, String cover, String adres, String merk) {
            film(titel, groep, cover, adres, merk, Titelgegevens.GEEN);
        }

        void film(Titel titel, String groep, String cover, String adres, String merk, Titelgegevens over) {
            schrijf(FILM, titel.sleutel(), titel.naam, titel.jaar, 0, 0, groep, cover, adres,
                    Titel.merk(merk, titel.naam), over);
        }

        void aflevering(Titel titel, String groep, String cover, String adres, String merk) {
            schrijf(SERIE, titel.sleutel(), titel.naam, 0, titel.seizoen, titel.aflevering, groep, cover,
                    adres, Titel.merk(merk, titel.naam), Titelgegevens.GEEN);
        }

        void serie(Titel titel, String groep, String cover, String adres, String merk) {
            serie(titel, groep, cover, adres, merk, Titelgegevens.GEEN);
        }

        void serie(Titel titel, String groep, String cover, String adres, String merk,
                Titelgegevens over) {
            schrijf(SERIE, Titel.serieSleutel(titel.naam), titel.naam, 0, SERIEKOP, 0, groep, cover,
                    adres, Titel.merk(merk, titel.naam), over);
        }

        private void schrijf(int soort, String sleutel, String naam, int jaar, int seizoen,
                int aflevering, String groep, String cover, String adres, String merk, Titelgegevens over) {
            if (stuk) return;
            try {
                zet.bindLong(1, laag);
                zet.bindLong(2, soort);
                zet.bindString(3, leeg(sleutel));
                zet.bindString(4, leeg(naam));
                zet.bindLong(5, jaar);
                zet.bindLong(6, seizoen);
                zet.bindLong(7, aflevering);
                zet.bindString(8, leeg(groep));
                zet.bindString(9, Cover.passend(leeg(cover)));
                zet.bindString(10, leeg(adres));
                zet.bindString(11, leeg(merk));
                zet.bindLong(12, rijen);
                zet.executeInsert();

                schrijfGegevens(soort, leeg(sleutel), leeg(naam), over);

                rijen++;
                if (rijen % PER_TRANSACTIE == 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.beginTransaction();
                }
            } catch (Exception e) {
                Log.w("player", "catalogus: rij " + rijen + " niet te schrijven", e);
                stuk = true;
            }
        }

        /** Schrijft de gegevens van een titel één keer, bij de eerste uitvoering ervan. */
        private void schrijfGegevens(int soort, String sleutel, String naam, Titelgegevens over) {
            if (zonderGegevens) return;
            if (soort == vorigSoort && sleutel.equals(vorigSleutel)) return;
            vorigSoort = soort;
            vorigSleutel = sleutel;
            if (over == null) over = Titelgegevens.GEEN;
            try {
                regelZet.bindLong(1, laag);
                regelZet.bindLong(2, soort);
                regelZet.bindString(3, sleutel);
                regelZet.bindString(4, Zoekvorm.van(naam));
                regelZet.bindLong(5, over.jaar);
                regelZet.bindString(6, over.genre);
                regelZet.bindString(7, over.tmdb);
                regelZet.bindLong(8, over.toegevoegd);
                regelZet.executeInsert();
            } catch (Exception e) {
                zonderGegevens = true;
                Log.w("player", "catalogus: gegevens bij rij " + rijen + " niet te schrijven", e);
            }
        }

        /** Logt hoeveel titels van de laag welke gegevens dragen. */
        private void meldGegevens() {
            if (zonderGegevens) {
                Log.i("player", "catalogus: gegevens bron " + bron + " niet geschreven");
                return;
            }
            StringBuilder b = new StringBuilder("catalogus: gegevens bron ").append(bron);
            android.database.Cursor c = null;
            try {
                c = db.rawQuery(
                        "SELECT t.soort, COUNT(*), SUM(t.jaar > 0), SUM(g.jaar > 0), SUM(g.genre <> ''),"
                                + " COUNT(DISTINCT NULLIF(g.genre, '')), SUM(g.tmdb <> ''), SUM(g.toegevoegd > 0)"
                                + " FROM titel t LEFT JOIN gegevens g"
                                + " ON g.laag = t.laag AND g.soort = t.soort AND g.sleutel = t.sleutel"
                                + " WHERE t.laag = " + laag + " GROUP BY t.soort ORDER BY t.soort", null);
                String scheiding = " ";
                while (c.moveToNext()) {
                    int aantal = c.getInt(1);
                    b.append(scheiding).append(c.getInt(0) == FILM ? "films " : "series ").append(aantal)
                            .append(": naamjaar ").append(procent(c.getInt(2), aantal))
                            .append(", jaar ").append(procent(c.getInt(3), aantal))
                            .append(", genre ").append(procent(c.getInt(4), aantal))
                            .append(" (").append(c.getInt(5)).append(" soorten)")
                            .append(", tmdb ").append(procent(c.getInt(6), aantal))
                            .append(", toegevoegd ").append(procent(c.getInt(7), aantal));
                    scheiding = " | ";
                }
                Log.i("player", b.toString());
            } catch (Exception e) {
                Log.w("player", "catalogus: gegevens niet te tellen", e);
            } finally {
                if (c != null) c.close();
            }
        }

        private static String procent(int deel, int totaal) {
            return (totaal <= 0 ? 0 : Math.round(deel * 100f / totaal)) + "%";
        }

        /** Wist de laag die deze Schrijver maakte, tenzij die al actief is. */
        void weg() {
            if (db == null) return;
            sluit();
            if (live) {
                Log.w("player", "catalogus: laag " + laag + " staat live en blijft staan");
                return;
            }
            try {
                if (db.inTransaction()) db.endTransaction();
                if (laag > 0) {
                    db.execSQL("DELETE FROM uitvoering WHERE laag = " + laag);
                    db.execSQL("DELETE FROM titel WHERE laag = " + laag);
                    db.execSQL("DELETE FROM laag WHERE id = " + laag);
                    bibliotheek.ruimGegevensOp(db, String.valueOf(laag));
                }
            } catch (Exception e) {
                Log.w("player", "catalogus: halve laag niet op te ruimen", e);
            }
        }

        /** Rondt de laag af: titels afleiden, de laag actief maken en de oude afdanken. */
        void klaar() {
            if (stuk || rijen == 0) {
                weg();
                return;
            }
            long tijd = System.currentTimeMillis();
            try {
                db.setTransactionSuccessful();
                db.endTransaction();
                bibliotheek.leidAf(db, laag, bron);

                long zettijd = System.currentTimeMillis();
                boolean verwijderd;
                db.beginTransaction();
                try {
                    if (bibliotheek.isVergeten(bron)) {
                        verwijderd = true;
                    } else {
                        db.execSQL("UPDATE laag SET stand = " + AFGEDANKT + " WHERE bron = ? AND id <> ? AND stand = " + ACTIEF,
                                new Object[]{bron, laag});
                        db.execSQL("UPDATE laag SET stand = " + ACTIEF + " WHERE id = " + laag);
                        db.setTransactionSuccessful();
                        live = true;
                        verwijderd = false;
                    }
                } finally {
                    db.endTransaction();
                }
                if (verwijderd) {
                    Log.i("player", "catalogus: bron " + bron + " is vergeten tijdens het ophalen, de laag gaat weg");
                    weg();
                    return;
                }
                long naWisselen = System.currentTimeMillis();
                films = tel(db, "SELECT COUNT(*) FROM titel WHERE laag = " + laag + " AND soort = " + FILM, null);
                series = tel(db, "SELECT COUNT(*) FROM titel WHERE laag = " + laag + " AND soort = " + SERIE, null);
                long naTellen = System.currentTimeMillis();
                bibliotheek.ruimLater();
                Log.i("player", "catalogus: bron " + bron + " klaar met " + rijen
                        + " uitvoeringen, " + films + " films en " + series
                        + " series; afleiden " + (zettijd - tijd) + " ms, wisselen " + (naWisselen - zettijd)
                        + " ms, tellen " + (naTellen - naWisselen) + " ms; opruimen loopt op een eigen draad");
                meldGegevens();
                sluit();
            } catch (Exception e) {
                Log.w("player", "catalogus: niet af te ronden", e);
                weg();
            }
        }

        private void sluit() {
            if (zet != null) zet.close();
            if (regelZet != null) regelZet.close();
            zet = null;
            regelZet = null;
        }

        int films() {
            return films;
        }

        int series() {
            return series;
        }

        private static String leeg(String tekst) {
            return tekst == null ? "" : tekst;
        }
    }

    private static Catalogus enige;

    static synchronized Catalogus van(Context context) {
        if (enige == null) enige = new Catalogus(context);
        return enige;
    }

    /** Sluit de database en laat de enige catalogus los. */
    static synchronized void vergeet() {
        if (enige != null) {
            enige.hulp.close();
            enige = null;
        }
    }

    private Catalogus(Context context) {
        this.context = context.getApplicationContext();
        hulp = new Hulp(this.context);
    }

    boolean isVergeten(String bron) {
        Set<String> blijven = vergetenBehalve;
        return blijven != null && !blijven.contains(bron);
    }

    /** Maakt alle titels van de actieve lagen van deze bronnen bekend, zodat ze niet meer nieuw zijn. */
    void onthoudGezien(List<String> bronnen, int soort) {
        try {
            SQLiteDatabase db = hulp.getWritableDatabase();
            for (String bron : bronnen) {
                long laag = -1;
                android.database.Cursor c = db.rawQuery(
                        "SELECT id FROM laag WHERE bron = ? AND stand = " + ACTIEF + " ORDER BY id DESC LIMIT 1",
                        new String[]{bron});
                try {
                    if (c.moveToNext()) laag = c.getLong(0);
                } finally {
                    c.close();
                }
                if (laag < 0) continue;
                db.execSQL("DELETE FROM bekend WHERE bron = ? AND soort = ?", new Object[]{bron, soort});
                db.execSQL("INSERT OR IGNORE INTO bekend (bron, soort, sleutel)"
                        + " SELECT ?, soort, sleutel FROM titel WHERE laag = ? AND soort = ?",
                        new Object[]{bron, laag, soort});
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: gezien niet vast te leggen", e);
        }
    }

    /** Of de tabellen bij het openen zijn leeggemaakt; zegt dat maar één keer. */
    boolean moetOpnieuwOphalen() {
        db();
        boolean antwoord = leeggemaakt;
        leeggemaakt = false;
        return antwoord;
    }

    static boolean vormVerouderd(boolean nu, boolean eerder, long merkjesNu, long merkjesEerder) {
        return nu && !eerder && merkjesEerder > 0 && merkjesNu != merkjesEerder;
    }

    /** Zoekt de rij van een titel terug, zo nodig in de nieuwste actieve laag van de bron. */
    private long[] rijNu(long rij, String bron, int soort, String sleutel) {
        SQLiteDatabase db = db();
        android.database.Cursor c = db.rawQuery(
                "SELECT id, laag FROM titel WHERE id = ?", new String[]{String.valueOf(rij)});
        try {
            if (c.moveToNext()) return new long[]{c.getLong(0), c.getLong(1)};
        } finally {
            c.close();
        }
        List<Long> lagen = lagen(Collections.singletonList(bron));
        if (lagen.isEmpty()) return null;
        c = db.rawQuery("SELECT id, laag FROM titel"
                        + " WHERE laag = ? AND soort = ? AND sleutel = ? LIMIT 1",
                new String[]{String.valueOf(lagen.get(0)), String.valueOf(soort), sleutel});
        try {
            return c.moveToNext() ? new long[]{c.getLong(0), c.getLong(1)} : null;
        } finally {
            c.close();
        }
    }

    /** Legt de uitvoeringen aan een film. */
    void vulAan(Film film) {
        if (film == null || film.rij <= 0 || !film.uitvoeringen.isEmpty()) return;
        long[] rijEnLaag = rijNu(film.rij, film.bron, FILM, film.sleutel);
        if (rijEnLaag == null) return;
        film.rij = rijEnLaag[0];
        film.laag = rijEnLaag[1];
        android.database.Cursor c = db().rawQuery(
                "SELECT u.merk, u.groep, u.adres FROM uitvoering u"
                        + " JOIN titel t ON t.laag = u.laag AND t.soort = u.soort AND t.sleutel = u.sleutel"
                        + " WHERE t.id = ? ORDER BY u.volgorde",
                new String[]{String.valueOf(film.rij)});
        try {
            while (c.moveToNext()) {
                film.uitvoeringen.add(new Film.Uitvoering(
                        c.getString(0), c.getString(1), c.getString(2)));
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: uitvoeringen niet te lezen", e);
        } finally {
            c.close();
        }
    }

    /** Legt de seizoenen en afleveringen aan een serie. */
    void vulAan(Serie serie) {
        if (serie == null || serie.rij <= 0 || !serie.seizoenen.isEmpty()) return;
        long[] rijEnLaag = rijNu(serie.rij, serie.bron, SERIE, serie.sleutel);
        if (rijEnLaag == null) return;
        serie.rij = rijEnLaag[0];
        serie.laag = rijEnLaag[1];
        serie.reeksen.clear();
        android.database.Cursor c = db().rawQuery(
                "SELECT u.seizoen, u.aflevering, u.merk, u.groep, u.adres FROM uitvoering u"
                        + " JOIN titel t ON t.laag = u.laag AND t.soort = u.soort AND t.sleutel = u.sleutel"
                        + " WHERE t.id = ? ORDER BY u.seizoen, u.aflevering, u.volgorde",
                new String[]{String.valueOf(serie.rij)});
        try {
            Serie.Aflevering aflevering = null;
            while (c.moveToNext()) {
                int seizoen = c.getInt(0);
                int nummer = c.getInt(1);
                if (seizoen == SERIEKOP) {
                    serie.reeksen.add(c.getString(4));
                    continue;
                }
                if (aflevering == null || aflevering.seizoen != seizoen || aflevering.nummer != nummer) {
                    aflevering = new Serie.Aflevering(seizoen, nummer);
                    List<Serie.Aflevering> reeks = serie.seizoenen.get(seizoen);
                    if (reeks == null) {
                        reeks = new ArrayList<>();
                        serie.seizoenen.put(seizoen, reeks);
                    }
                    reeks.add(aflevering);
                }
                aflevering.uitvoeringen.add(
                        new Film.Uitvoering(c.getString(2), c.getString(3), c.getString(4)));
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: afleveringen niet te lezen", e);
        } finally {
            c.close();
        }
    }

    /** De groepen van de bronnen, in de volgorde van de bron. */
    List<String> groepen(List<String> bronnen, int soort) {
        List<String> uitslag = new ArrayList<>();
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return uitslag;
        android.database.Cursor c = db().rawQuery(
                "SELECT groep FROM titel WHERE " + inLagen(lagen) + " AND soort = " + soort
                        + " AND groep <> '' GROUP BY groep ORDER BY MIN(laag), MIN(volgorde)", null);
        try {
            while (c.moveToNext()) uitslag.add(c.getString(0));
        } finally {
            c.close();
        }
        return uitslag;
    }

    /** Per bron de nieuwste actieve laag. */
    private List<Long> lagen(List<String> bronnen) {
        List<Long> uitslag = new ArrayList<>();
        try {
            SQLiteDatabase db = hulp.getReadableDatabase();
            for (String bron : bronnen) {
                android.database.Cursor c = db.rawQuery(
                        "SELECT id FROM laag WHERE bron = ? AND stand = " + ACTIEF + " ORDER BY id DESC LIMIT 1",
                        new String[]{bron});
                try {
                    if (c.moveToNext()) uitslag.add(c.getLong(0));
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: lagen niet te lezen", e);
        }
        return uitslag;
    }

    /** Het TMDB-id van een titel uit de catalogus, of leeg. */
    String tmdbVan(long laag, int soort, String sleutel) {
        if (sleutel == null || sleutel.isEmpty()) return "";
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT tmdb FROM gegevens WHERE laag = ? AND soort = ? AND sleutel = ?",
                    new String[]{String.valueOf(laag), String.valueOf(soort), sleutel});
            try {
                return c.moveToNext() ? c.getString(0) : "";
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: tmdb-id niet te lezen", e);
            return "";
        }
    }

    boolean bestaat(List<String> bronnen, int soort) {
        return aantal(bronnen, soort) > 0;
    }

    int aantal(List<String> bronnen, int soort) {
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return 0;
        return tel(db(), "SELECT COUNT(*) FROM titel"
                        + " WHERE " + inLagen(lagen) + " AND soort = " + soort, null);
    }

    /** Hoeveel nieuwe titels er zijn, zonder de volwassen groepen. */
    int nieuwe(List<String> bronnen, int soort) {
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return 0;
        return tel(db(), "SELECT COUNT(*) FROM titel"
                        + " WHERE " + inLagen(lagen) + " AND soort = " + soort
                        + " AND nieuw = 1 AND volwassen = 0",
                null);
    }

    int tel(List<String> bronnen, int soort, Keuze keuze) {
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return 0;
        return tel(db(), "SELECT COUNT(*) FROM titel"
                        + " WHERE " + inLagen(lagen) + " AND soort = " + soort
                        + keuze.waar(),
                keuze.waarden());
    }

    /** Zoekt titels waarin alle woorden van de zoekvraag voorkomen. */
    List<Tegel> zoek(List<String> bronnen, int soort, String zoekvraag, int limiet) {
        List<String> woorden = woordenUit(Zoekvorm.van(zoekvraag));
        List<Long> lagen = lagen(bronnen);
        if (woorden.isEmpty() || lagen.isEmpty()) return new ArrayList<>();
        Keuze keuze = Keuze.zoek(woorden);
        long tijd = System.currentTimeMillis();
        List<Tegel> uitslag = venster(soort,
                inLagen(lagen) + " AND soort = " + soort + keuze.waar(),
                samen(keuze.waarden(), keuze.ordenWaarden()), keuze.ordening(), 0, limiet);
        Log.i("player", "catalogus: zoeken met " + woorden.size() + " woord(en) van "
                + zoekvraag.trim().length() + " tekens gaf " + uitslag.size()
                + (soort == FILM ? " films" : " series") + " in "
                + (System.currentTimeMillis() - tijd) + " ms");
        return uitslag;
    }

    List<Tegel> vanPersoon(List<String> bronnen, int soort, List<Credit> credits, int hoeveel) {
        return vanPersoon(bronnen, soort, credits, hoeveel, INGANG_ZOEKSCHERM);
    }

    /**
     * De titels in de catalogus bij de credits van een persoon: eerst op het
     * TMDB-id, daarna op de zoeknaam met een passend jaar. De volgorde is die
     * van de credits.
     */
    List<Tegel> vanPersoon(List<String> bronnen, int soort, List<Credit> credits, int hoeveel, String ingang) {
        List<Tegel> uitslag = new ArrayList<>();
        final List<Long> lagen = lagen(bronnen);
        if (credits == null || credits.isEmpty() || lagen.isEmpty() || hoeveel <= 0) return uitslag;
        long tijd = System.currentTimeMillis();
        Map<String, Integer> opId = new HashMap<>();
        Map<String, List<Integer>> opNaam = new HashMap<>();
        for (int i = 0; i < credits.size(); i++) {
            Credit credit = credits.get(i);
            if (!credit.tmdb.isEmpty() && !opId.containsKey(credit.tmdb)) opId.put(credit.tmdb, i);
            plekErbij(opNaam, Zoekvorm.van(credit.titel).trim(), i);
            plekErbij(opNaam, Zoekvorm.van(credit.origineel).trim(), i);
        }
        final Map<Long, Integer> volgorde = new HashMap<>();
        final Map<Long, Tegel> tegels = new HashMap<>();
        Set<Integer> opIdGevonden = new HashSet<>();
        Set<Integer> opNaamGevonden = new HashSet<>();
        try {
            for (List<String> hap : happen(new ArrayList<>(opId.keySet()))) {
                android.database.Cursor c = db().rawQuery(
                        "SELECT t.id, t.sleutel, t.naam, t.jaar, t.groep, t.cover, t.nieuw, t.aantal, t.seizoenen, t.laag, g.tmdb"
                                + " FROM gegevens g JOIN titel t ON t.laag = g.laag AND t.soort = g.soort AND t.sleutel = g.sleutel"
                                + " WHERE g." + inLagen(lagen) + " AND g.soort = " + soort
                                + " AND t.volwassen = 0 AND g.tmdb IN (" + vraagtekens(hap.size()) + ")",
                        hap.toArray(new String[0]));
                try {
                    while (c.moveToNext()) {
                        Integer plek = opId.get(c.getString(10));
                        if (plek != null && neem(volgorde, tegels, c, soort, plek)) opIdGevonden.add(plek);
                    }
                } finally {
                    c.close();
                }
            }
            for (List<String> hap : happen(new ArrayList<>(opNaam.keySet()))) {
                android.database.Cursor c = db().rawQuery(
                        "SELECT t.id, t.sleutel, t.naam, t.jaar, t.groep, t.cover, t.nieuw, t.aantal, t.seizoenen, t.laag, t.zoeknaam, g.jaar"
                                + " FROM titel t LEFT JOIN gegevens g ON g.laag = t.laag AND g.soort = t.soort AND g.sleutel = t.sleutel"
                                + " WHERE t." + inLagen(lagen) + " AND t.soort = " + soort
                                + " AND t.volwassen = 0 AND t.zoeknaam IN (" + vraagtekens(hap.size()) + ")",
                        hap.toArray(new String[0]));
                try {
                    while (c.moveToNext()) {
                        // Het jaar uit de naam, anders dat uit de gegevens.
                        int jaar = c.getInt(3) != 0 ? c.getInt(3) : c.isNull(11) ? 0 : c.getInt(11);
                        List<Integer> plekken = opNaam.get(c.getString(10));
                        if (plekken == null) continue;
                        for (int plek : plekken) {
                            if (!jaarPast(jaar, credits.get(plek).jaar)) continue;
                            if (neem(volgorde, tegels, c, soort, plek)) opNaamGevonden.add(plek);
                            break;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: titels van een persoon niet te lezen", e);
            return uitslag;
        }
        List<Long> ids = new ArrayList<>(volgorde.keySet());
        Collections.sort(ids, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                int verschil = volgorde.get(a) - volgorde.get(b);
                if (verschil == 0) {
                    verschil = lagen.indexOf(laagVan(a)) - lagen.indexOf(laagVan(b));
                }
                if (verschil != 0) return verschil;
                return Long.compare(a, b);
            }

            private long laagVan(Long id) {
                Tegel tegel = tegels.get(id);
                if (tegel instanceof Film) return ((Film) tegel).laag;
                return ((Serie) tegel).laag;
            }
        });
        for (int i = 0; i < ids.size() && i < hoeveel; i++) {
            uitslag.add(tegels.get(ids.get(i)));
        }
        if (soort == FILM) vulVoortgang(uitslag);
        else if (soort == SERIE) vulKijklijstSeries(uitslag);
        vulKenmerken(uitslag);
        opNaamGevonden.removeAll(opIdGevonden);
        Log.i("player", "catalogus: een persoon gaf " + (opIdGevonden.size() + opNaamGevonden.size())
                + (soort == FILM ? " films" : " series") + " van de " + credits.size() + " bij TMDB ("
                + opIdGevonden.size() + " op het id, " + opNaamGevonden.size() + " op de naam) in "
                + (System.currentTimeMillis() - tijd) + " ms, " + volgorde.size()
                + " tegels, uit het " + ingang);
        return uitslag;
    }

    /** Neemt een titel op bij de eerste vondst; onthoudt anders de vroegste plek. */
    private boolean neem(Map<Long, Integer> volgorde, Map<Long, Tegel> tegels, android.database.Cursor c,
            int soort, int plek) {
        long id = c.getLong(0);
        Integer eerder = volgorde.get(id);
        if (eerder == null) {
            volgorde.put(id, plek);
            tegels.put(id, tegelUit(c, soort));
            return true;
        }
        if (plek < eerder) volgorde.put(id, plek);
        return false;
    }

    private static void plekErbij(Map<String, List<Integer>> plekken, String naam, int plek) {
        if (naam.isEmpty()) return;
        List<Integer> lijst = plekken.get(naam);
        if (lijst == null) {
            lijst = new ArrayList<>();
            plekken.put(naam, lijst);
        }
        if (!lijst.contains(plek)) lijst.add(plek);
    }

    /** Deelt een lijst op in stukken van hoogstens HAPJE. */
    private static List<List<String>> happen(List<String> lijst) {
        List<List<String>> uitslag = new ArrayList<>();
        for (int i = 0; i < lijst.size(); i += HAPJE) {
            uitslag.add(lijst.subList(i, Math.min(lijst.size(), i + HAPJE)));
        }
        return uitslag;
    }

    /** Of de titels van een laag een zoeknaam dragen, bekeken aan de eerste twintig. */
    boolean draagtZoeknaam(long laag) {
        Boolean draagt = zoeknaamPerLaag.get(laag);
        if (draagt == null) {
            try {
                draagt = tel(db(), "SELECT COUNT(*) FROM (SELECT zoeknaam FROM titel WHERE laag = " + laag
                        + " LIMIT 20) WHERE zoeknaam <> ''", null) > 0;
            } catch (Exception e) {
                Log.w("player", "catalogus: zoeknaam niet te lezen", e);
                draagt = false;
            }
            zoeknaamPerLaag.put(laag, draagt);
        }
        return draagt;
    }

    boolean kanKoppelen(List<String> bronnen) {
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return false;
        for (Long laag : lagen) {
            if (!draagtZoeknaam(laag)) return false;
        }
        return true;
    }

    private static String[] samen(String[] waarden, String[] ordenWaarden) {
        if (ordenWaarden == null || ordenWaarden.length == 0) return waarden;
        if (waarden == null || waarden.length == 0) return ordenWaarden;
        String[] antwoord = new String[waarden.length + ordenWaarden.length];
        System.arraycopy(waarden, 0, antwoord, 0, waarden.length);
        System.arraycopy(ordenWaarden, 0, antwoord, waarden.length, ordenWaarden.length);
        return antwoord;
    }

    private static List<String> woordenUit(String vorm) {
        List<String> uitslag = new ArrayList<>();
        if (vorm == null) return uitslag;
        for (String woord : vorm.trim().split("\\s+")) {
            if (!woord.isEmpty()) uitslag.add(woord);
        }
        return uitslag;
    }

    /** De titels voor het raster: geteld, en daarna per venster te lezen. */
    List<Tegel> tegels(List<String> bronnen, int soort, Keuze keuze) {
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return new ArrayList<>();
        String voorwaarde = inLagen(lagen) + " AND soort = " + soort + keuze.waar();
        long tijd = System.nanoTime();
        int aantal = tel(db(), "SELECT COUNT(*) FROM titel WHERE " + voorwaarde, keuze.waarden());
        long ms = (System.nanoTime() - tijd) / 1_000_000;
        return new Vensterlijst(this, soort, voorwaarde, samen(keuze.waarden(), keuze.ordenWaarden()),
                keuze.ordening(), aantal, ms);
    }

    /** Logt de tijd van het tellen en van trage vensters. */
    static void meldVenster(int soort, int opTellen, long telMs, long eersteMs, int vanuit) {
        boolean opDraad = Looper.myLooper() == Looper.getMainLooper();
        String hier = opDraad ? " op de tekendraad" : "";
        String wat = soort == FILM ? "films" : "series";
        if (telMs >= 0) {
            Log.i("player", "catalogus: raster " + wat + " " + opTellen + " geteld in " + telMs
                    + " ms, eerste venster in " + eersteMs + " ms" + hier);
        } else if (eersteMs >= 16) {
            Log.i("player", "catalogus: raster " + wat + " venster op plek " + vanuit
                    + " in " + eersteMs + " ms" + hier);
        }
    }

    private static String vensterVraag(String voorwaarde, String ordening, int vanuit, int hoeveel) {
        return "SELECT id, sleutel, naam, jaar, groep, cover, nieuw, aantal, seizoenen, laag FROM titel"
                + " WHERE " + voorwaarde + ordening + " LIMIT " + hoeveel + " OFFSET " + vanuit;
    }

    /** Het queryplan van het eerste venster, om te zien welke index gebruikt wordt. */
    List<String> plan(List<String> bronnen, int soort, Keuze keuze) {
        List<String> uitslag = new ArrayList<>();
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return uitslag;
        String sql = vensterVraag(inLagen(lagen) + " AND soort = " + soort + keuze.waar(), keuze.ordening(), 0, VENSTER);
        try (android.database.Cursor c = db().rawQuery("EXPLAIN QUERY PLAN " + sql,
                samen(keuze.waarden(), keuze.ordenWaarden()))) {
            int kolom = c.getColumnIndex("detail");
            while (c.moveToNext()) uitslag.add(c.getString(kolom));
        }
        return uitslag;
    }

    List<Tegel> venster(int soort, String voorwaarde, String[] waarden, String ordening, int vanuit, int hoeveel) {
        List<Tegel> uitslag = new ArrayList<>();
        android.database.Cursor c = null;
        try {
            c = db().rawQuery(vensterVraag(voorwaarde, ordening, vanuit, hoeveel), waarden);
            while (c.moveToNext()) uitslag.add(tegelUit(c, soort));
        } catch (Exception e) {
            Log.w("player", "catalogus: venster niet te lezen", e);
        } finally {
            if (c != null) c.close();
        }
        if (soort == FILM) vulVoortgang(uitslag);
        else if (soort == SERIE) vulKijklijstSeries(uitslag);
        vulKenmerken(uitslag);
        return uitslag;
    }

    /** Zet de merkjes van de uitvoeringen op de tegels. */
    private void vulKenmerken(List<Tegel> tegels) {
        Map<String, Tegel> gezocht = new HashMap<>();
        List<String> sleutels = new ArrayList<>();
        Set<Long> lagen = new LinkedHashSet<>();
        int soort = FILM;
        for (Tegel t : tegels) {
            boolean b = t instanceof Film;
            String sleutel = b ? ((Film) t).sleutel
                    : t instanceof Serie ? ((Serie) t).sleutel : "";
            if (sleutel.isEmpty()) continue;
            long laag = b ? ((Film) t).laag : ((Serie) t).laag;
            soort = b ? FILM : SERIE;
            lagen.add(laag);
            sleutels.add(sleutel);
            gezocht.put(laag + "\n" + sleutel, t);
        }
        if (sleutels.isEmpty()) return;
        String[] waarden = sleutels.toArray(new String[0]);
        long tijd = System.currentTimeMillis();
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT laag, sleutel, GROUP_CONCAT(merk, ' ') FROM uitvoering"
                            + " WHERE laag IN (" + inLijst(lagen) + ") AND soort = " + soort
                            + " AND sleutel IN (" + vraagtekens(waarden.length) + ")"
                            + " GROUP BY laag, sleutel",
                    waarden);
            try {
                while (c.moveToNext()) {
                    Tegel t = gezocht.get(c.getLong(0) + "\n" + c.getString(1));
                    if (t instanceof Film) ((Film) t).merkjes = Kenmerken.uit(c.getString(2));
                    else if (t instanceof Serie) ((Serie) t).merkjes = Kenmerken.uit(c.getString(2));
                }
            } finally {
                c.close();
            }
            Log.i("player", "catalogus: merkjes voor " + waarden.length + " titels in "
                    + (System.currentTimeMillis() - tijd) + " ms");
        } catch (Exception e) {
            Log.w("player", "catalogus: kenmerken niet te lezen", e);
        }
    }

    /** Zet voortgang, uitgekeken en kijklijst op de films. */
    private void vulVoortgang(List<Tegel> tegels) {
        List<Film> films = new ArrayList<>();
        List<String> sleutels = new ArrayList<>();
        for (Tegel t : tegels) {
            if (t instanceof Film) {
                Film f = (Film) t;
                films.add(f);
                sleutels.add(f.sleutel);
            }
        }
        if (films.isEmpty()) return;
        String vragen = vraagtekens(sleutels.size());
        String[] gevraagd = sleutels.toArray(new String[0]);
        try {
            SQLiteDatabase db = db();
            Map<String, float[]> standen = new HashMap<>();
            android.database.Cursor c = db.rawQuery(
                    "SELECT bron, sleutel, positie, duur FROM vordering WHERE sleutel IN (" + vragen + ")",
                    gevraagd);
            try {
                while (c.moveToNext()) {
                    long positie = c.getLong(2);
                    long duur = c.getLong(3);
                    if (duur > 0) standen.put(c.getString(0) + "\n" + c.getString(1),
                            new float[]{(float) positie / duur});
                }
            } finally {
                c.close();
            }
            Set<String> klaar = new HashSet<>();
            c = db.rawQuery("SELECT bron, sleutel FROM uitgekeken WHERE sleutel IN (" + vragen + ")", gevraagd);
            try {
                while (c.moveToNext()) klaar.add(c.getString(0) + "\n" + c.getString(1));
            } finally {
                c.close();
            }
            Set<String> opDeLijst = new HashSet<>();
            c = db.rawQuery("SELECT bron, sleutel FROM kijklijst WHERE sleutel IN (" + vragen + ")", gevraagd);
            try {
                while (c.moveToNext()) opDeLijst.add(c.getString(0) + "\n" + c.getString(1));
            } finally {
                c.close();
            }
            for (Film f : films) {
                String sleutel = f.bron + "\n" + f.sleutel;
                float[] s = standen.get(sleutel);
                f.deel = s == null ? 0 : s[0];
                f.uitgekeken = klaar.contains(sleutel);
                f.opDeLijst = opDeLijst.contains(sleutel);
                // Wat nog niet geschreven is, gaat voor.
                String vers = positiesleutel(f.bron, f.sleutel);
                Stand st = versePosities.get(vers);
                if (st != null) f.deel = st == GEEN_POSITIE || st.duurMs <= 0 ? 0 : (float) st.positieMs / st.duurMs;
                if (Integer.valueOf(GEZIEN).equals(verseStanden.get(vers))) f.uitgekeken = true;
                Boolean erop = verseLijst.get(vers);
                if (erop != null) f.opDeLijst = erop;
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: voortgang niet te lezen", e);
        }
    }

    boolean uitgekeken(String bron, String sleutel) {
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT 1 FROM uitgekeken WHERE bron = ? AND sleutel = ?", new String[]{bron, sleutel});
            try {
                return c.moveToNext();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: uitgekeken niet te lezen", e);
            return false;
        }
    }

    private static String inLijst(Collection<Long> lagen) {
        StringBuilder in = new StringBuilder();
        for (Long laag : lagen) in.append(in.length() == 0 ? "" : ",").append(laag);
        return in.toString();
    }

    private static String vraagtekens(int aantal) {
        StringBuilder stukken = new StringBuilder();
        for (int i = 0; i < aantal; i++) stukken.append(i == 0 ? "?" : ",?");
        return stukken.toString();
    }

    private Tegel tegelUit(android.database.Cursor c, int soort) {
        long rij = c.getLong(0);
        String sleutel = c.getString(1);
        String naam = c.getString(2);
        String groep = c.getString(4);
        String cover = c.getString(5);
        boolean nieuw = c.getInt(6) == 1;
        String bron = bronVan(c.getLong(9));
        long laag = c.getLong(9);
        if (soort == FILM) {
            Film film = new Film(sleutel, naam, c.getInt(3), groep, cover);
            film.nieuw = nieuw;
            film.rij = rij;
            film.laag = laag;
            film.bron = bron;
            return film;
        }
        Serie serie = new Serie(sleutel, naam, groep, cover);
        serie.nieuw = nieuw;
        serie.rij = rij;
        serie.laag = laag;
        serie.bron = bron;
        return serie;
    }

    /** Zet op de series of ze op de kijklijst staan. */
    private void vulKijklijstSeries(List<Tegel> tegels) {
        List<Serie> series = new ArrayList<>();
        List<String> sleutels = new ArrayList<>();
        for (Tegel t : tegels) {
            if (t instanceof Serie) {
                Serie s = (Serie) t;
                series.add(s);
                sleutels.add(kijklijstSleutel(s));
            }
        }
        if (series.isEmpty()) return;
        Set<String> opDeLijst = new HashSet<>();
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT bron, sleutel FROM kijklijst WHERE sleutel IN ("
                            + vraagtekens(sleutels.size()) + ")",
                    sleutels.toArray(new String[0]));
            try {
                while (c.moveToNext()) opDeLijst.add(c.getString(0) + "\n" + c.getString(1));
            } finally {
                c.close();
            }
            for (Serie s : series) {
                s.opDeLijst = opDeLijst.contains(s.bron + "\n" + kijklijstSleutel(s));
                // Wat nog niet geschreven is, gaat voor.
                Boolean erop = verseLijst.get(positiesleutel(s.bron, kijklijstSleutel(s)));
                if (erop != null) s.opDeLijst = erop;
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: kijklijst van series niet te lezen", e);
        }
    }

    /** De sleutel van een serie op de kijklijst. */
    static String kijklijstSleutel(Serie serie) {
        return SERIE_OP_DE_LIJST + serie.sleutel;
    }

    /** De bewaarde positie van een titel, of null. */
    Stand positieVan(String bron, String sleutel) {
        if (bron == null || sleutel == null || sleutel.isEmpty()) return null;
        Stand vers = versePosities.get(positiesleutel(bron, sleutel));
        if (vers != null) return vers == GEEN_POSITIE ? null : vers;
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT positie, duur FROM vordering WHERE bron = ? AND sleutel = ?",
                    new String[]{bron, sleutel});
            try {
                return c.moveToNext() ? new Stand(c.getLong(0), c.getLong(1)) : null;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: positie niet te lezen", e);
        }
        return null;
    }

    boolean opDeKijklijst(String bron, String sleutel) {
        if (bron == null || sleutel == null || sleutel.isEmpty()) return false;
        Boolean vers = verseLijst.get(positiesleutel(bron, sleutel));
        if (vers != null) return vers;
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT 1 FROM kijklijst WHERE bron = ? AND sleutel = ?", new String[]{bron, sleutel});
            try {
                return c.moveToNext();
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: kijklijst niet te lezen", e);
        }
        return false;
    }

    void zetKijklijst(String bron, String sleutel, boolean erop) {
        if (bron == null || sleutel == null || sleutel.isEmpty()) return;
        verseLijst.put(positiesleutel(bron, sleutel), erop);
        schrijfLater(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = hulp.getWritableDatabase();
                if (erop) {
                    db.execSQL("INSERT OR REPLACE INTO kijklijst (bron, sleutel, moment) VALUES (?, ?, ?)",
                            new Object[]{bron, sleutel, System.currentTimeMillis()});
                    return;
                }
                db.execSQL("DELETE FROM kijklijst WHERE bron = ? AND sleutel = ?", new Object[]{bron, sleutel});
            }
        }, "kijklijst niet te bewaren");
    }

    /** De sleutels op de kijklijst van deze bronnen, nieuwste eerst. */
    List<String> kijklijstSleutels(List<String> bronnen, int soort) {
        List<String> uitslag = new ArrayList<>();
        if (bronnen == null || bronnen.isEmpty()) return uitslag;
        StringBuilder in = new StringBuilder("bron IN (");
        for (int i = 0; i < bronnen.size(); i++) in.append(i > 0 ? ",?" : "?");
        in.append(')');
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT sleutel FROM kijklijst WHERE " + in + " ORDER BY moment DESC",
                    bronnen.toArray(new String[0]));
            try {
                while (c.moveToNext()) {
                    String sleutel = c.getString(0);
                    boolean serie = sleutel.startsWith(SERIE_OP_DE_LIJST);
                    if (soort == SERIE && serie) {
                        uitslag.add(sleutel.substring(SERIE_OP_DE_LIJST.length()));
                    } else if (soort != SERIE && !serie) {
                        uitslag.add(sleutel);
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: kijklijst niet te lezen", e);
        }
        return uitslag;
    }

    int opDeLijst(List<String> bronnen, int soort) {
        List<String> sleutels = kijklijstSleutels(bronnen, soort);
        if (sleutels.isEmpty()) return 0;
        return tel(bronnen, soort, Keuze.kijklijst(sleutels));
    }

    /** Zet schrijfwerk in de rij van de schrijfdraad; fouten worden gelogd. */
    private synchronized void schrijfLater(final Runnable werk, final String waarover) {
        if (schrijver == null) {
            schrijver = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Runnable volgende;
                        try {
                            volgende = schrijfrij.take();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        try {
                            volgende.run();
                        } catch (Exception e) {
                            Log.w("player", "catalogus: schrijven ging mis", e);
                        }
                    }
                }
            }, "catalogus-schrijver");
            schrijver.setDaemon(true);
            schrijver.start();
        }
        schrijfrij.add(new Runnable() {
            @Override
            public void run() {
                try {
                    werk.run();
                } catch (Exception e) {
                    Log.w("player", "catalogus: " + waarover, e);
                }
            }
        });
    }

    /** Onthoudt de positie van een film en werkt de film zelf meteen bij. */
    void onthoudPositie(String bron, Film film, long positieMs, long duurMs) {
        if (bron == null || film == null || film.sleutel == null || film.sleutel.isEmpty()) return;
        boolean uit = duurMs > 0 && positieMs >= duurMs - EINDE_MARGE_MS;
        film.uitgekeken = film.uitgekeken || uit;
        film.opDeLijst = film.opDeLijst && !uit;
        film.deel = !uit && duurMs > 0 && positieMs >= AANKLIK_MS ? (float) positieMs / duurMs : 0f;
        onthoudPositie(bron, film.sleutel, positieMs, duurMs);
    }

    void onthoudPositie(String bron, String sleutel, long positieMs, long duurMs) {
        onthoudPositie(bron, sleutel, positieMs, duurMs, EINDE_MARGE_MS);
    }

    /** Bewaart een positie, of markeert de titel als uitgekeken binnen de marge van het einde. */
    private void onthoudPositie(String bron, String sleutel, long positieMs, long duurMs, long margeMs) {
        if (bron == null || sleutel == null || sleutel.isEmpty()) return;
        final boolean uitgekeken = duurMs > 0 && positieMs >= duurMs - margeMs;
        final boolean bewaren = positieMs >= AANKLIK_MS && duurMs > 0 && !uitgekeken;
        String vers = positiesleutel(bron, sleutel);
        versePosities.put(vers, bewaren ? new Stand(positieMs, duurMs) : GEEN_POSITIE);
        if (uitgekeken) {
            verseStanden.put(vers, GEZIEN);
            verseLijst.put(vers, false);
        } else if (bewaren && !Integer.valueOf(GEZIEN).equals(verseStanden.get(vers))) {
            verseStanden.put(vers, BEGONNEN);
        }
        schrijfLater(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = hulp.getWritableDatabase();
                if (bewaren) {
                    long nu = System.currentTimeMillis();
                    db.execSQL("INSERT OR REPLACE INTO vordering (bron, sleutel, positie, duur, moment) VALUES (?, ?, ?, ?, ?)",
                            new Object[]{bron, sleutel, positieMs, duurMs, nu});
                    db.execSQL("DELETE FROM vordering WHERE moment < ?", new Object[]{nu - BEWAARTERMIJN_MS});
                    db.execSQL("DELETE FROM vordering WHERE rowid NOT IN"
                            + " (SELECT rowid FROM vordering ORDER BY moment DESC LIMIT " + HOOGSTENS + ")");
                    return;
                }
                db.execSQL("DELETE FROM vordering WHERE bron = ? AND sleutel = ?", new Object[]{bron, sleutel});
                if (uitgekeken) {
                    db.execSQL("INSERT OR REPLACE INTO uitgekeken (bron, sleutel, moment) VALUES (?, ?, ?)",
                            new Object[]{bron, sleutel, System.currentTimeMillis()});
                    db.execSQL("DELETE FROM kijklijst WHERE bron = ? AND sleutel = ?", new Object[]{bron, sleutel});
                    db.execSQL("DELETE FROM uitgekeken WHERE rowid NOT IN"
                            + " (SELECT rowid FROM uitgekeken ORDER BY moment DESC LIMIT " + GEZIEN_HOOGSTENS + ")");
                }
            }
        }, "positie niet te bewaren");
    }

    /** Onthoudt de positie van een aflevering en waar je bij de serie verder kijkt. */
    void onthoudAflevering(String bron, Serie serie, Serie.Aflevering aflevering, long positieMs, long duurMs) {
        if (bron == null || serie == null || aflevering == null || serie.sleutel == null || serie.sleutel.isEmpty()) return;
        onthoudPositie(bron, serie.sleutel(aflevering), positieMs, duurMs, eindeMargeAflevering(duurMs));
        boolean uit = duurMs > 0 && positieMs >= duurMs - eindeMargeAflevering(duurMs);
        if (positieMs < AANKLIK_MS && !uit) return;
        schrijfLater(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = hulp.getWritableDatabase();
                long nu = System.currentTimeMillis();
                db.execSQL("INSERT OR REPLACE INTO verder (bron, serie, seizoen, nummer, moment, uit) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[]{bron, serie.sleutel, aflevering.seizoen, aflevering.nummer,
                                nu, uit ? 1 : 0});
                db.execSQL("DELETE FROM verder WHERE moment < ?",
                        new Object[]{nu - BEWAARTERMIJN_MS});
                db.execSQL("DELETE FROM verder WHERE rowid NOT IN"
                        + " (SELECT rowid FROM verder ORDER BY moment DESC LIMIT " + HOOGSTENS + ")");
            }
        }, "verder kijken niet te bewaren");
    }

    private static String verderSleutel(int soort, String bron, String sleutel) {
        return soort + "\t" + positiesleutel(bron, sleutel);
    }

    /** Of verder kijken van dit moment al vergeten is. */
    private boolean vergeten(int soort, String bron, String sleutel, long moment) {
        Long vergetenOp = vergetenVerder.get(verderSleutel(soort, bron, sleutel));
        return vergetenOp != null && moment <= vergetenOp;
    }

    Verder verderVan(String bron, String serie) {
        if (bron == null || serie == null) return null;
        try {
            android.database.Cursor c = db().rawQuery(
                    "SELECT seizoen, nummer, uit, moment FROM verder WHERE bron = ? AND serie = ?",
                    new String[]{bron, serie});
            try {
                return c.moveToNext() && !vergeten(SERIE, bron, serie, c.getLong(3))
                        ? new Verder(c.getInt(0), c.getInt(1), c.getInt(2) == 1) : null;
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: verder kijken niet te lezen", e);
        }
        return null;
    }

    /** De sleutels om verder te kijken, nieuwste eerst. */
    List<String> verderSleutels(List<String> bronnen, int soort) {
        List<String> uitslag = new ArrayList<>();
        if (bronnen == null || bronnen.isEmpty()) return uitslag;
        String vraag = soort == SERIE ? "SELECT serie, bron, moment FROM verder"
                : "SELECT sleutel, bron, moment FROM vordering";
        try {
            android.database.Cursor c = db().rawQuery(
                    vraag + " WHERE bron IN (" + vraagtekens(bronnen.size()) + ") ORDER BY moment DESC LIMIT " + HOOGSTENS,
                    bronnen.toArray(new String[0]));
            try {
                while (c.moveToNext()) {
                    if (!vergeten(soort, c.getString(1), c.getString(0), c.getLong(2))) {
                        uitslag.add(c.getString(0));
                    }
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            Log.w("player", "catalogus: verder kijken niet te lezen", e);
        }
        return uitslag;
    }

    int verder(List<String> bronnen, int soort) {
        List<String> sleutels = verderSleutels(bronnen, soort);
        if (sleutels.isEmpty()) return 0;
        return tel(bronnen, soort, Keuze.verder(sleutels));
    }

    /** Haalt het merkje nieuw van alle titels van de bronnen. */
    void vergeetNieuw(List<String> bronnen) {
        List<Long> lagen = lagen(bronnen);
        if (lagen.isEmpty()) return;
        try {
            hulp.getWritableDatabase().execSQL("UPDATE titel SET nieuw = 0 WHERE " + inLagen(lagen) + " AND nieuw = 1");
        } catch (Exception e) {
            Log.w("player", "catalogus: merkjes niet te wissen", e);
        }
    }

    /** Ruimt afgedankte lagen op een eigen draad op en geeft daarna ruimte terug. */
    void ruimLater() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                long tijd = System.currentTimeMillis();
                try {
                    if (!ruimOp(false)) return;
                    geefRuimteTerug(db());
                    Log.i("player", "catalogus: opgeruimd in " + (System.currentTimeMillis() - tijd) + " ms, "
                            + maat());
                } catch (Exception e) {
                    Log.w("player", "catalogus: opruimen op de achtergrond ging mis", e);
                }
            }
        }, "catalogus-opruimen").start();
    }

    /** Wist de gegevens van een laag, of zonder laag alle gegevens zonder laag. */
    private void ruimGegevensOp(SQLiteDatabase db, String laag) {
        try {
            if (laag == null) {
                db.execSQL("DELETE FROM gegevens WHERE laag NOT IN (SELECT id FROM laag)");
                return;
            }
            db.execSQL("DELETE FROM gegevens WHERE laag = " + laag);
        } catch (Exception e) {
            Log.w("player", "catalogus: gegevens niet op te ruimen", e);
        }
    }

    /**
     * Wist de afgedankte lagen, en met alles ook de lagen in opbouw. Geeft false
     * als er al een opruimronde loopt.
     */
    boolean ruimOp(boolean alles) {
        if (!ruimtOp.compareAndSet(false, true)) return false;
        try {
            SQLiteDatabase db = hulp.getWritableDatabase();
            android.database.Cursor c = db.rawQuery("SELECT id FROM laag WHERE stand = " + AFGEDANKT
                    + (alles ? " OR stand = " + BEZIG : ""), null);
            List<String> lagen = new ArrayList<>();
            try {
                while (c.moveToNext()) lagen.add(String.valueOf(c.getLong(0)));
            } finally {
                c.close();
            }
            for (String laag : lagen) {
                db.execSQL("DELETE FROM uitvoering WHERE laag = " + laag);
                db.execSQL("DELETE FROM titel WHERE laag = " + laag);
                db.execSQL("DELETE FROM laag WHERE id = " + laag);
                ruimGegevensOp(db, laag);
            }
            if (alles) ruimGegevensOp(db, null);
            if (!lagen.isEmpty()) Log.i("player", "catalogus: " + lagen.size() + " oude laag opgeruimd");
        } catch (Exception e) {
            Log.w("player", "catalogus: niet op te ruimen", e);
        } finally {
            ruimtOp.set(false);
        }
        return true;
    }

    private String bronVan(long laag) {
        String bekend = bronPerLaag.get(laag);
        if (bekend != null) return bekend;
        String bron = "";
        android.database.Cursor c = null;
        try {
            c = db().rawQuery("SELECT bron FROM laag WHERE id = ?", new String[]{String.valueOf(laag)});
            if (c.moveToNext()) bron = c.getString(0);
        } catch (Exception e) {
            Log.w("player", "catalogus: bron van laag niet te lezen", e);
        } finally {
            if (c != null) c.close();
        }
        bronPerLaag.put(laag, bron);
        return bron;
    }

    private SQLiteDatabase db() {
        return hulp.getReadableDatabase();
    }

    private static String inLagen(List<Long> lagen) {
        StringBuilder in = new StringBuilder("laag IN (");
        for (int i = 0; i < lagen.size(); i++) {
            if (i > 0) in.append(',');
            in.append(lagen.get(i).longValue());
        }
        return in.append(')').toString();
    }

    /** Het getal in de eerste kolom, of 0 als de vraag mislukt. */
    private static int tel(SQLiteDatabase db, String vraag, String[] waarden) {
        int aantal = 0;
        android.database.Cursor c = null;
        try {
            c = db.rawQuery(vraag, waarden);
            if (c.moveToNext()) aantal = c.getInt(0);
        } catch (Exception e) {
            Log.w("player", "catalogus: tellen mislukt", e);
            return 0;
        } finally {
            if (c != null) c.close();
        }
        return aantal;
    }

    /** De grootte van het databasebestand. */
    String maat() {
        File bestand = context.getDatabasePath("catalogus.db");
        return String.format(Locale.ROOT, "%.1f MB", bestand.length() / 1048576.0);
    }

    private static final class Hulp extends SQLiteOpenHelper {
        Hulp(Context context) {
            super(context, "catalogus.db", null, VORM);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE laag (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " bron TEXT NOT NULL, stand INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE uitvoering (laag INTEGER NOT NULL, soort INTEGER NOT NULL,"
                    + " sleutel TEXT NOT NULL, naam TEXT NOT NULL, jaar INTEGER NOT NULL,"
                    + " seizoen INTEGER NOT NULL, aflevering INTEGER NOT NULL, groep TEXT NOT NULL,"
                    + " cover TEXT NOT NULL, adres TEXT NOT NULL, merk TEXT NOT NULL,"
                    + " volgorde INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE titel (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " laag INTEGER NOT NULL, soort INTEGER NOT NULL, sleutel TEXT NOT NULL,"
                    + " naam TEXT NOT NULL, jaar INTEGER NOT NULL, groep TEXT NOT NULL,"
                    + " cover TEXT NOT NULL, volwassen INTEGER NOT NULL, nieuw INTEGER NOT NULL,"
                    + " volgorde INTEGER NOT NULL, aantal INTEGER NOT NULL,"
                    + " seizoenen INTEGER NOT NULL, zoeknaam TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE bekend (bron TEXT NOT NULL, soort INTEGER NOT NULL,"
                    + " sleutel TEXT NOT NULL, PRIMARY KEY (bron, soort, sleutel))");
            vordering(db);
            uitgekeken(db);
            kijklijst(db);
            verder(db);
            gegevens(db);
        }

        static void gegevens(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS gegevens (laag INTEGER NOT NULL,"
                    + " soort INTEGER NOT NULL, sleutel TEXT NOT NULL, zoeknaam TEXT NOT NULL,"
                    + " jaar INTEGER NOT NULL, genre TEXT NOT NULL, tmdb TEXT NOT NULL,"
                    + " toegevoegd INTEGER NOT NULL, PRIMARY KEY (laag, soort, sleutel)) WITHOUT ROWID");
        }

        static void uitgekeken(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS uitgekeken (bron TEXT NOT NULL,"
                    + " sleutel TEXT NOT NULL, moment INTEGER NOT NULL,"
                    + " PRIMARY KEY (bron, sleutel))");
        }

        static void kijklijst(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS kijklijst (bron TEXT NOT NULL,"
                    + " sleutel TEXT NOT NULL, moment INTEGER NOT NULL,"
                    + " PRIMARY KEY (bron, sleutel))");
        }

        static void verder(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS verder (bron TEXT NOT NULL,"
                    + " serie TEXT NOT NULL, seizoen INTEGER NOT NULL, nummer INTEGER NOT NULL,"
                    + " moment INTEGER NOT NULL, uit INTEGER NOT NULL,"
                    + " PRIMARY KEY (bron, serie))");
        }

        static void vordering(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS vordering (bron TEXT NOT NULL,"
                    + " sleutel TEXT NOT NULL, positie INTEGER NOT NULL, duur INTEGER NOT NULL,"
                    + " moment INTEGER NOT NULL, PRIMARY KEY (bron, sleutel))");
        }

        /** Bij een nieuwe vorm blijven de kijkersgegevens staan; de catalogus zelf wordt leeggemaakt. */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oud, int nieuw) {
            leeggemaakt = true;
            vordering(db);
            uitgekeken(db);
            kijklijst(db);
            verder(db);
            db.execSQL("DROP TABLE IF EXISTS titel");
            db.execSQL("DROP TABLE IF EXISTS uitvoering");
            db.execSQL("DROP TABLE IF EXISTS laag");
            db.execSQL("DROP TABLE IF EXISTS gegevens");
            gegevens(db);
            db.execSQL("CREATE TABLE laag (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " bron TEXT NOT NULL, stand INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE uitvoering (laag INTEGER NOT NULL, soort INTEGER NOT NULL,"
                    + " sleutel TEXT NOT NULL, naam TEXT NOT NULL, jaar INTEGER NOT NULL,"
                    + " seizoen INTEGER NOT NULL, aflevering INTEGER NOT NULL, groep TEXT NOT NULL,"
                    + " cover TEXT NOT NULL, adres TEXT NOT NULL, merk TEXT NOT NULL,"
                    + " volgorde INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE titel (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " laag INTEGER NOT NULL, soort INTEGER NOT NULL, sleutel TEXT NOT NULL,"
                    + " naam TEXT NOT NULL, jaar INTEGER NOT NULL, groep TEXT NOT NULL,"
                    + " cover TEXT NOT NULL, volwassen INTEGER NOT NULL, nieuw INTEGER NOT NULL,"
                    + " volgorde INTEGER NOT NULL, aantal INTEGER NOT NULL,"
                    + " seizoenen INTEGER NOT NULL, zoeknaam TEXT NOT NULL DEFAULT '')");
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.execSQL("PRAGMA auto_vacuum = INCREMENTAL");
            db.enableWriteAheadLogging();
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            kijklijst(db);
            verder(db);
            ruimKijklijstOp(db);
            if (db.isReadOnly()) return;
            try {
                gegevens(db);
            } catch (Exception e) {
                Log.w("player", "catalogus: tabel gegevens niet aan te maken", e);
            }
            zoeknaamErbij(db);
        }

        /** Voegt de kolom zoeknaam toe aan een oudere tabel titel. */
        static void zoeknaamErbij(SQLiteDatabase db) {
            boolean h = false;
            try (android.database.Cursor k = db.rawQuery("PRAGMA table_info(titel)", null)) {
                int naam = k.getColumnIndex("name");
                while (k.moveToNext()) {
                    if ("zoeknaam".equals(k.getString(naam))) h = true;
                }
            } catch (Exception e) {
                Log.w("player", "catalogus: kolommen van titel niet te lezen", e);
                return;
            }
            if (h) return;
            try {
                db.execSQL("ALTER TABLE titel ADD COLUMN zoeknaam TEXT NOT NULL DEFAULT ''");
                Log.i("player", "catalogus: kolom zoeknaam toegevoegd aan titel");
            } catch (Exception e) {
                Log.w("player", "catalogus: kolom zoeknaam niet toe te voegen", e);
            }
        }
    }

    /** De volgorde van het raster. */
    enum Volgorde {
        /** Zoals de bron ze geeft. */
        AANBIEDER,
        /** Op de zoeknaam. */
        NAAM,
        /** Op het jaar, jongste eerst. */
        JAAR
    }

    /** Welke titels een vraag kiest en in welke volgorde. */
    static final class Keuze {
        private final String groep;
        private final boolean alles;
        private final boolean nieuw;
        /** Sleutels waartoe de keuze beperkt is. */
        private final List<String> lijst;
        /** Zoekwoorden die allemaal in de naam moeten staan. */
        private final List<String> woorden;
        /** Sorteren op de volgorde van de lijst. */
        private final boolean opVolgorde;
        private final Volgorde volgorde;

        private Keuze(String groep, boolean alles, boolean nieuw, List<String> lijst,
                List<String> woorden) {
            this(groep, alles, nieuw, lijst, woorden, false, Volgorde.AANBIEDER);
        }

        private Keuze(String groep, boolean alles, boolean nieuw, List<String> lijst,
                List<String> woorden, boolean opVolgorde) {
            this(groep, alles, nieuw, lijst, woorden, opVolgorde, Volgorde.AANBIEDER);
        }

        private Keuze(String groep, boolean alles, boolean nieuw, List<String> lijst,
                List<String> woorden, boolean opVolgorde, Volgorde volgorde) {
            this.groep = groep;
            this.alles = alles;
            this.nieuw = nieuw;
            this.lijst = lijst;
            this.woorden = woorden;
            this.opVolgorde = opVolgorde;
            this.volgorde = volgorde == null ? Volgorde.AANBIEDER : volgorde;
        }

        /** Dezelfde keuze in een andere volgorde. */
        Keuze op(Volgorde volgorde) {
            return new Keuze(groep, alles, nieuw, lijst, woorden, opVolgorde, volgorde);
        }

        /** Of deze keuze op een Volgorde gesorteerd kan worden. */
        boolean sorteert() {
            return !nieuw && lijst == null && woorden == null;
        }

        static Keuze groep(String groep) {
            return new Keuze(groep, false, false, null, null);
        }

        static Keuze verder(List<String> sleutels) {
            return new Keuze("", false, false, sleutels, null, true);
        }

        static Keuze zoek(List<String> woorden) {
            return new Keuze("", false, false, null, woorden);
        }

        static Keuze alles() {
            return new Keuze("", true, false, null, null);
        }

        static Keuze nieuw() {
            return new Keuze("", false, true, null, null);
        }

        static Keuze kijklijst(List<String> sleutels) {
            return new Keuze("", false, false, sleutels, null, opDeVolgordeVan(sleutels));
        }

        /** Alleen een korte lijst wordt op zijn eigen volgorde gesorteerd. */
        static boolean opDeVolgordeVan(List<String> sleutels) {
            return sleutels != null && sleutels.size() <= HOOGSTENS;
        }

        private String waar() {
            if (woorden != null) {
                if (woorden.isEmpty()) return " AND 0";
                StringBuilder clausule = new StringBuilder(" AND volwassen = 0");
                for (int i = 0; i < woorden.size(); i++) {
                    clausule.append(" AND (CASE zoeknaam WHEN '' THEN naam ELSE zoeknaam END)"
                            + " LIKE ? ESCAPE '\\'");
                }
                return clausule.toString();
            }
            if (lijst != null) {
                if (lijst.isEmpty()) return " AND 0";
                return " AND volwassen = 0 AND sleutel IN ("
                        + vraagtekens(lijst.size()) + ")";
            }
            if (nieuw) return " AND nieuw = 1 AND volwassen = 0";
            if (alles) return " AND volwassen = 0";
            return " AND groep = ?";
        }

        private String[] waarden() {
            if (woorden != null) {
                if (woorden.isEmpty()) return null;
                String[] vragen = new String[woorden.size()];
                for (int i = 0; i < woorden.size(); i++) {
                    vragen[i] = "%" + letterlijk(woorden.get(i)) + "%";
                }
                return vragen;
            }
            if (lijst != null) {
                if (lijst.isEmpty()) return null;
                return lijst.toArray(new String[0]);
            }
            return alles || nieuw ? null : new String[]{groep};
        }

        /** Bij zoeken eerst namen die met het eerste woord beginnen, dan met een woord dat ermee begint. */
        String ordening() {
            if (woorden != null && !woorden.isEmpty()) {
                return " ORDER BY ((CASE zoeknaam WHEN '' THEN naam ELSE zoeknaam END)"
                        + " LIKE ? ESCAPE '\\') DESC,"
                        + " ((CASE zoeknaam WHEN '' THEN naam ELSE zoeknaam END)"
                        + " LIKE ? ESCAPE '\\') DESC, laag, volgorde";
            }
            if (opVolgorde && lijst != null && !lijst.isEmpty()) {
                StringBuilder reeks = new StringBuilder(" ORDER BY CASE sleutel");
                for (int i = 0; i < lijst.size(); i++) {
                    reeks.append(" WHEN ? THEN ").append(i);
                }
                return reeks.append(" ELSE ").append(lijst.size()).append(" END,")
                        .append(" laag, volgorde").toString();
            }
            if (nieuw || lijst != null) {
                return " ORDER BY laag, volgorde";
            }
            switch (volgorde) {
                case NAAM:
                    return " ORDER BY laag, zoeknaam, volgorde";
                case JAAR:
                    return " ORDER BY laag, jaar DESC, volgorde";
                case AANBIEDER:
                default:
                    return " ORDER BY laag, volgorde";
            }
        }

        String[] ordenWaarden() {
            if (opVolgorde && lijst != null && !lijst.isEmpty()) {
                return lijst.toArray(new String[0]);
            }
            if (woorden != null && !woorden.isEmpty()) {
                String eerste = letterlijk(woorden.get(0));
                return new String[]{eerste + "%", "% " + eerste + "%"};
            }
            return null;
        }

        /** Ontsnapt de jokertekens van LIKE. */
        static String letterlijk(String woord) {
            return woord.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }
    }
}
