package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * De stand van de licentie zoals die op dit toestel in {@code licentie.json} staat.
 */
final class Licentiestand {

    static final String BESTAND = "licentie.json";
    static final String STANDAARD = "standaard";
    static final String FAMILY = "family";

    /** Zolang de server het einde nog niet zag, speelt het toestel nog zoveel dagen door. */
    static final long FAALSTAND_DAGEN = 7;
    /**
     * The grace period is measured in elapsed milliseconds, not calendar days.
     */
    static final long DAG = 86400000L;

    final String  soort;        // standaard | family
    final boolean proefperiode;
    final long    tot;          // einde in ms na de epoch; 0 = onbeperkt

    Licentiestand(String soort, boolean proefperiode, long tot) {
        this.soort = soort != null ? soort : "";
        this.proefperiode = proefperiode;
        this.tot = tot;
    }

    /** Wat de speler met de licentie doet. */
    enum Uitkomst { SPEELT, MELDING, VERLOPEN }

    /** Vanaf zoveel kalenderdagen voor het einde verschijnt een melding. */
    static final long MELDEN_VANAF_DAGEN = 7;

    /**
     * Het oordeel met het aantal kalenderdagen tot het einde; -1 na het einde,
     * {@link Long#MAX_VALUE} zonder einde.
     */
    static final class Oordeel {
        final Uitkomst uitkomst;
        final long dagen;
        Oordeel(Uitkomst uitkomst, long dagen) { this.uitkomst = uitkomst; this.dagen = dagen; }
    }

    /** Oordeelt in de tijdzone van het toestel; zie {@link #beslis(Licentiestand,long,long,java.time.ZoneId)}. */
    static Oordeel beslis(Licentiestand ls, long nu, long laatsteServerTijd) {
        return beslis(ls, nu, laatsteServerTijd, java.time.ZoneId.systemDefault());
    }

    /**
     * Oordeelt over de licentie op tijdstip {@code nu}, met {@code laatsteServerTijd} als
     * laatst bekende tijd van de server.
     */
    static Oordeel beslis(Licentiestand ls, long nu, long laatsteServerTijd, java.time.ZoneId zone) {
        // No licence, or tot of 0 or less, plays without an end.
        if (ls == null || ls.tot <= 0) return new Oordeel(Uitkomst.SPEELT, Long.MAX_VALUE);
        if (nu < ls.tot) {
            // Melden pas in de laatste dagen voor het einde.
            long dagen = kalenderdagen(nu, ls.tot, zone);
            return new Oordeel(dagen <= MELDEN_VANAF_DAGEN ? Uitkomst.MELDING : Uitkomst.SPEELT, dagen);
        }
        // Voorbij volgens de eigen klok, maar de server zag het einde nog niet: nog even doorspelen.
        if (laatsteServerTijd < ls.tot && nu < ls.tot + FAALSTAND_DAGEN * DAG) {
            return new Oordeel(Uitkomst.SPEELT, -1);
        }
        return new Oordeel(Uitkomst.VERLOPEN, -1);
    }

    /** Hoeveel kalenderdagen er liggen tussen {@code van} en {@code tot} in {@code zone}. */
    static long kalenderdagen(long van, long tot, java.time.ZoneId zone) {
        java.time.LocalDate dag1 = java.time.Instant.ofEpochMilli(van).atZone(zone).toLocalDate();
        java.time.LocalDate dag2 = java.time.Instant.ofEpochMilli(tot).atZone(zone).toLocalDate();
        return java.time.temporal.ChronoUnit.DAYS.between(dag1, dag2);
    }

    /** Leest een licentie uit JSON. {@code null} als het onbruikbaar is. */
    static Licentiestand uit(JSONObject licentie) {
        if (licentie == null) return null;
        try {
            // isNull is checked first, so a JSON null gives "" instead of the text "null" that
            // optString would return.
            String tot = licentie.isNull("tot") ? "" : licentie.optString("tot", "");
            return new Licentiestand(
                    licentie.isNull("soort") ? "" : licentie.optString("soort", ""),
                    licentie.optBoolean("proefperiode", false),
                    tot.isEmpty() ? 0 : java.time.OffsetDateTime.parse(tot).toInstant().toEpochMilli());
        } catch (Exception e) {
            Log.w("player", "licentie: onleesbaar (" + e.getClass().getSimpleName() + "), dus onbekend");
            return null;
        }
    }

    /**
     * Leest {@code licentie.json} van de schijf. Geeft {@code null} als het bestand er niet is
     * of niet te lezen valt.
     */
    static Licentiestand lees(Context context) {
        File bestand = new File(Opslag.dir(context), BESTAND);
        if (!bestand.exists()) return null;
        try (FileInputStream s = new FileInputStream(bestand)) {
            // Only the first 4096 bytes are read, in a single read. A longer file is cut off and
            // will usually fail as JSON.
            byte[] b = new byte[(int) Math.min(bestand.length(), 4096)];
            int n = s.read(b);
            // read returns -1 on an empty file. Math.max keeps the length at 0, and the empty text
            // then fails as JSON, giving null.
            return uit(new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8")));
        } catch (Exception e) {
            Log.w("player", "licentie: " + BESTAND + " onleesbaar (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    int venstertitel()   { return proefperiode ? R.string.licentie_proef_voorbij_titel : R.string.licentie_verlopen_titel; }
    int vensteruitleg()  { return proefperiode ? R.string.licentie_proef_voorbij_uitleg : R.string.licentie_verlopen_uitleg; }
    int pil() { return proefperiode ? R.string.licentie_proef_voorbij_pil : R.string.licentie_verlopen_pil; }

    /** De melding als er nog dagen overblijven. */
    String melding(Context c, long dagen) {
        if (proefperiode) {
            if (dagen <= 0) return c.getString(R.string.licentie_proef_vandaag);
            if (dagen == 1) return c.getString(R.string.licentie_proef_morgen);
            return c.getResources().getQuantityString(R.plurals.licentie_proef_dagen, (int) dagen, dagen);
        }
        if (dagen <= 0) return c.getString(R.string.licentie_vandaag);
        if (dagen == 1) return c.getString(R.string.licentie_morgen);
        return c.getResources().getQuantityString(R.plurals.licentie_dagen, (int) dagen, dagen);
    }

    /** Wat dit toestel nu heeft, en tot wanneer, als zin voor het instellingenscherm. */
    String waarde(Context c, long nu) {
        String soort = proefperiode ? c.getString(R.string.licentie_proefperiode)
                : FAMILY.equals(this.soort) ? c.getString(R.string.licentie_soort_family)
                : c.getString(R.string.licentie_soort_standaard);
        if (tot <= 0) return c.getString(R.string.licentie_regel, soort, c.getString(R.string.licentie_onbeperkt));
        // Formatted in the shown language and the device's default time zone.
        String tijd = new java.text.SimpleDateFormat(c.getString(R.string.vorm_datum_kort), Taal.getoond(c))
                .format(new java.util.Date(tot));
        // Voorbij het einde: een voorbije proefperiode, of de datum waarop het verliep.
        if (nu >= tot) {
            if (proefperiode) return c.getString(R.string.licentie_regel, soort, c.getString(R.string.licentie_voorbij));
            return c.getString(R.string.licentie_verlopen_waarde, tijd);
        }
        // Proefperiode: het aantal resterende kalenderdagen in plaats van de datum.
        if (proefperiode) {
            int dagen = (int) Math.max(0, kalenderdagen(nu, tot, java.time.ZoneId.systemDefault()));
            return c.getResources().getQuantityString(R.plurals.licentie_nog_dagen, dagen, soort, dagen);
        }
        String loopttot = c.getString(R.string.instel_over_loopt_tot, tijd);
        // Of de soort voor de datum komt, hangt af van de resources.
        return c.getResources().getBoolean(R.bool.licentie_soort_bij_lopend)
                ? c.getString(R.string.licentie_regel, soort, loopttot) : loopttot;
    }

    /** De regel voor het instellingenscherm, of {@code null} zonder licentie. */
    static Instelregel regel(Context c, Licentiestand ls, long nu) {
        if (ls == null) return null;
        return Instelregel.info(c.getString(R.string.instel_over_licentie), ls.waarde(c, nu))
                .metId("licentie");
    }
}
