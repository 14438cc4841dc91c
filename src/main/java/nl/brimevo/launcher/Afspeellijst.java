/*
 * Describes a source of channels, films and series: names, fetched and stored channel lists, play
 * addresses and title counts.
 */
package nl.brimevo.launcher;

import java.util.List;
import java.util.TimeZone;

// Een bron van zenders, films en series.
public interface Afspeellijst {

    String id();
    String naam();
    String soortnaam();
    List<Zender> zenders(boolean ververs, Teller teller) throws Exception;
    List<Zender> bewaarde();
    String gids();
    String speeladres(Zender zender) throws Exception;

    default String host() {
        return "";
    }

    /**
     * Unless overridden, gives an empty address for any channel and time span, as host() gives an
     * empty host.
     */
    default String terugkijkadres(Zender zender, long begin, long einde, TimeZone zone) throws Exception {
        return "";
    }

    boolean levertVod();

    boolean adresVerloopt();

    void tijdensKijken();

    int films();
    int series();
    int afleveringen();
    int verwachteTitels();

    default Ophaalfout.Ronde laatsteRonde() {
        return null;
    }
}
