package nl.brimevo.launcher;

/**
 * De tijd zoals de server van het dashboard die het laatst opgaf: de klok van het toestel,
 * bijgesteld met het verschil dat de {@code Date}-kop van het laatste antwoord liet zien. Een
 * toestel zonder netwerktijd kan ver naast de echte tijd staan; de licentie, het dashboardcontact
 * en de voorkeuren oordelen daarom op deze klok.
 */
final class Serverklok {

    /** Servertijd min toesteltijd bij de laatst gehoorde kop; 0 zolang er niets gehoord is. */
    private static volatile long verschil;

    private Serverklok() {}

    /** De {@code Date}-kop van een antwoord van het dashboard, in ms; 0 als die ontbrak. */
    static void hoorde(long datum) {
        // An absent header keeps the last offset that was heard.
        if (datum <= 0) return;
        verschil = datum - System.currentTimeMillis();
    }

    /** Nu volgens de server; zonder gehoorde kop de klok van het toestel. */
    static long nu() {
        return System.currentTimeMillis() + verschil;
    }
}
