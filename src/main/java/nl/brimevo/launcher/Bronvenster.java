package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;

/**
 * Het bronvenster met koppelcode, of met de licentie. Elk verzoek krijgt een
 * ronde: een antwoord van een verouderd verzoek doet niets meer.
 */
final class Bronvenster {

    /** Na hoeveel milliseconden het scherm zijn koppelcode ververst. */
    static final long HERKANS_MS = 3000;

    /** Ververst het scherm dat nu staat. */
    private final Runnable bronHerkans = new Runnable() {
        @Override public void run() { ververs(); }
    };

    private int bronTitel = 0, bronUitleg = 0, bronMelding = 0;
    private String bronNaam = "";
    private int bronvensterRonde = 0;

    private final Context context;
    private final Handler hoofd;
    private final Koppelscherm koppelscherm;
    private final Kant kant;

    Bronvenster(Context context, Handler hoofd, Koppelscherm koppelscherm, Kant kant) {
        this.context = context;
        this.hoofd = hoofd;
        this.koppelscherm = koppelscherm;
        this.kant = kant;
    }

    /** Of er een bronvenster staat. */
    boolean staatOpen() { return bronTitel != 0; }

    int melding() { return bronMelding; }


    int titel() { return bronTitel; }

    int uitleg() { return bronUitleg; }

    String naam() { return bronNaam; }

    /** Of het scherm nu de licentie toont. */
    private boolean licentie = false;

    /** De titel die het laatst gevraagd is, of 0 na weg. */
    private int gevraagd = 0;
    boolean licentie() { return licentie; }

    void toonLicentie(int titel, int uitleg, int melding) {
        // The licence screen is redrawn only if the title differs or the koppelscherm has been
        // closed. Otherwise a repeat call leaves it as it is.
        if (licentie && bronTitel == titel && koppelscherm.staatOpen()) return;
        // Bumping the round makes any toon() answer still in flight fail teLaat, so a late pairing
        // code cannot draw over the licence.
        bronvensterRonde++;
        hoofd.removeCallbacks(bronHerkans);
        kant.opstartschermWeg();
        licentie = true;
        bronTitel = titel;
        bronUitleg = uitleg;
        bronMelding = melding;
        bronNaam = "";
        if (Uitgifte.koopwegAlsTekst()) {
            koppelscherm.toonLicentie(titel, uitleg, context.getString(R.string.licentie_site));
        } else {
            koppelscherm.toonBron(titel, uitleg, "", "", "");
            koppelscherm.zetLet(isStoring(titel));
        }
        kant.getoond(false, "");
    }

    /** Toon het bronvenster zonder naam. */
    void toon(final int titelTekst, final int uitlegTekst, final int meldingTekst) {
        toon(titelTekst, uitlegTekst, meldingTekst, "");
    }

    /**
     * Toon het bronvenster met een naam. De koppelgegevens worden buiten de
     * hoofdlus opgehaald; het scherm verschijnt daarna op de hoofdlus.
     */
    void toon(final int titelTekst, final int uitlegTekst, final int meldingTekst, final String naam) {
        // While the licence shows, pairing requests are ignored; only weg() clears licentie.
        if (licentie) return;
        gevraagd = titelTekst;
        // Each request takes its own round number, and only the answer of the last one started may
        // touch the screen.
        final int mijnRonde = ++bronvensterRonde;
        new Thread(new Runnable() {
            @Override public void run() {
                Dashboard d = new Dashboard(context);
                final String code = d.koppelcode();
                final String adres = d.koppeladres();
                final String controlecode = d.controlecode();
                hoofd.post(new Runnable() {
                    @Override public void run() {
                        // This drops answers from a superseded request, and answers that arrive
                        // after weg() or toonLicentie.
                        if (teLaat(mijnRonde, bronvensterRonde)) return;
                        // An empty code over a screen that already stands leaves that screen
                        // unchanged. No new refresh is posted here, so the refresh chain stops
                        // until the next toon().
                        if (alleenVerversen(!code.isEmpty(), bronTitel != 0)) return;
                        kant.opstartschermWeg();
                        bronTitel = titelTekst;
                        bronUitleg = uitlegTekst;
                        bronMelding = meldingTekst;
                        bronNaam = naam == null ? "" : naam;
                        koppelscherm.toonBron(titelTekst, uitlegTekst, code, adres, controlecode, bronNaam);
                        koppelscherm.zetLet(isStoring(titelTekst));
                        kant.getoond(!code.isEmpty(), adres);
                        // Refreshing forms a loop: bronHerkans calls ververs, which calls toon,
                        // which posts bronHerkans again every HERKANS_MS (3000 ms). The loop stops
                        // when the code turns empty, or on weg() or the licence.
                        hoofd.removeCallbacks(bronHerkans);
                        if (moetHerkansen(!code.isEmpty()))
                            hoofd.postDelayed(bronHerkans, HERKANS_MS);
                    }
                });
            }
        }).start();
    }

    /** Haal opnieuw een verse koppelcode op voor het scherm dat net staat. */
    void ververs() {
        // A refresh only repeats a pairing screen that is still showing and still open on the
        // koppelscherm.
        if (licentie || bronTitel == 0 || !koppelscherm.staatOpen()) return;
        toon(bronTitel, bronUitleg, bronMelding, bronNaam);
    }

    /** De titel die het laatst gevraagd is, of 0. */
    int gevraagd() { return gevraagd; }

    /** Haal het scherm weg. */
    void weg() {
        gevraagd = 0;
        bronvensterRonde++;                          // een reeds vertrokken verzoek telt niet meer
        hoofd.removeCallbacks(bronHerkans);          // het scherm is weg, een herkans haalt het weer terug
        // The round bump and callback removal above run even when nothing shows, so a request
        // already under way is cancelled too.
        if (bronTitel == 0) return;
        bronTitel = 0; bronUitleg = 0; bronMelding = 0; bronNaam = "";
        licentie = false;
        koppelscherm.weg();
    }

    /** Of de titel een storing meldt. */
    static boolean isStoring(int titelTekst) {
        return titelTekst == R.string.bron_verlopen_titel
                || titelTekst == R.string.bron_verlopen_titel_van
                || titelTekst == R.string.bron_leeg_titel;
    }

    /** Zonder verse code blijft een scherm dat al staat zoals het is. */
    static boolean alleenVerversen(boolean codeVers, boolean schermStaat) {
        return !codeVers && schermStaat;
    }

    /** Of het scherm zijn code over een poos ververst: alleen als er een code is. */
    static boolean moetHerkansen(boolean codeVers) {
        return codeVers;
    }

    /** Of het antwoord van een verzoek dat weer vervangen is geen venster meer raakt. */
    static boolean teLaat(int mijnRonde, int huidigeRonde) {
        return mijnRonde != huidigeRonde;
    }

    /** Wat de omgeving doet als het scherm verschijnt. */
    interface Kant {
        void opstartschermWeg();
        /**
         * Empty by default, so implementers only need opstartschermWeg.
         */
        default void getoond(boolean vers, String adres) {}
    }
}
