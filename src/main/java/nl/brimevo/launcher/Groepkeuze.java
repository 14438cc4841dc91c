package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * De keuze welke zendergroepen verborgen zijn en voor welke groepen een pincode gevraagd wordt.
 * Beide worden als lijst van groepsnamen in de voorkeuren bewaard; de zenderlijst zelf blijft
 * onaangeraakt.
 */
public final class Groepkeuze {

    /** Voorkeursleutel voor de lijst met verborgen groepen. */
    public static final String SLEUTEL_VERBORGEN = "zender_groep_verborgen";

    /** Voorkeursleutel voor de lijst met groepen waarvoor een pincode gevraagd wordt. */
    public static final String SLEUTEL_PINCODE = "zender_groep_pincode";

    /** Een groep met het aantal zenders erin (nul als hij alleen als bekende groep meetelt). */
    public static final class Telling {
        public final String naam;
        public final int aantal;

        Telling(String naam, int aantal) {
            this.naam = naam;
            this.aantal = aantal;
        }
    }

    private Groepkeuze() {
    }

    /** Verborgen groepen. */
    public static Set<String> verborgen(Context context) {
        // Copying into a LinkedHashSet keeps the stored order, drops duplicates and gives the
        // caller a set of its own to change.
        return new LinkedHashSet<>(Voorkeur.lijst(context, SLEUTEL_VERBORGEN));
    }

    /** Groepen die eerst een pincode vragen. */
    public static Set<String> metPincode(Context context) {
        return new LinkedHashSet<>(Voorkeur.lijst(context, SLEUTEL_PINCODE));
    }

    /** Staat deze groep in de lijst? Een lege lijst wil zeggen, <u>niets</u> staat in de lijst. */
    public static boolean staatIn(String groep, Set<String> lijst) {
        // A null or empty list and a null group all give false.
        return lijst != null && !lijst.isEmpty() && groep != null && lijst.contains(groep);
    }

    /**
     * Telt per groep de zenders in de lijst, in volgorde van eerste voorkomen. Groepen uit
     * {@code bekend} zonder zenders komen er met nul achteraan bij.
     */
    public static List<Telling> inLijst(List<Zender> zenders, Set<String> bekend) {
        LinkedHashMap<String, Integer> tellingen = new LinkedHashMap<>();
        for (Zender z : zenders) {
            // Channels without a group are not counted and get no row.
            if (z.groep.isEmpty()) continue;
            Integer aantal = tellingen.get(z.groep);
            // Example: channels in groups A, B, A give A=2 and then B=1; a known but empty group C
            // then follows with 0.
            tellingen.put(z.groep, aantal == null ? 1 : aantal + 1);
        }
        if (bekend != null) {
            for (String naam : bekend) {
                if (naam != null && !naam.isEmpty() && !tellingen.containsKey(naam)) {
                    tellingen.put(naam, 0);
                }
            }
        }
        List<Telling> lijst = new ArrayList<>(tellingen.size());
        for (Map.Entry<String, Integer> e : tellingen.entrySet()) {
            lijst.add(new Telling(e.getKey(), e.getValue()));
        }
        return lijst;
    }

    /**
     * Welke rij moet na het opbouwen van het paneel gekozen worden?
     *
     * De rij van de groep als die nog bestaat, anders de vorige positie, begrensd tot de
     * laatste rij.
     */
    public static int terugNaOpbouw(String groep, int vorigePagina, List<String> groepen) {
        int index = groep == null ? -1 : groepen.indexOf(groep);
        // Example: if the group is gone, vorigePagina is 5 and there are three groups, the result
        // is row 2. With no groups the result is -1, and a negative vorigePagina is returned as
        // is.
        return index >= 0 ? index : Math.min(vorigePagina, groepen.size() - 1);
    }
}
