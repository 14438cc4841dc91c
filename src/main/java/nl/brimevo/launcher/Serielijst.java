package nl.brimevo.launcher;

/**
 * De infobalk van een serie uit {@code get_series_info}, voor het afleveringpaneel en het
 * filmvenster. Het ophalen en onthouden doet {@link Serieinfo}; wat de serie al weet, komt meteen
 * terug.
 */
final class Serielijst {

    private Serielijst() {}

    /**
     * Geeft {@code klaar} de info van de serie, op de hoofdthread als er gehaald moest worden, en
     * {@link Filminfo#LEEG} als er niets te halen viel.
     */
    static void haal(String host, Serie serie, Filminfo.Klaar klaar) {
        if (serie.info != null && serie.info.iets()) {
            klaar.filminfo(serie.info);
            return;
        }
        Serieinfo.haal(host, serie.reeksen, serie.groep, new Serieinfo.Klaar() {
            @Override
            public void serieinfo(Serieinfo.Uitkomst u) {
                // Only the info is taken over; the episodes are merged by whoever fetched them.
                if (u.info.iets()) serie.info = u.info;
                klaar.filminfo(u.info);
            }
        });
    }
}
