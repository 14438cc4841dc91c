package nl.brimevo.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Berichten om op TV te tonen.
 *
 * Houdt bij welke berichten op dit toestel al getoond zijn en welke daarvan
 * nog gemeld moeten worden.
 */
final class Tvberichten {

    /** De tekens op een TV-scherm; langer wordt afgekapt. */
    static final int TEKENS_OP_TV = 280;

    /** Zoveel id's worden per lijst bewaard. */
    private static final int ONTHOUDEN = 50;

    /**
     * Preference file and its two keys; ids are stored as decimal strings in string sets, so every
     * lookup compares String.valueOf(id).
     */
    private static final String BESTAND = "tvberichten";
    private static final String GETOOND = "getoond";
    private static final String TE_MELDEN = "te_melden";

    private Tvberichten() {
    }

    /** Een bericht zoals de server het meegeeft. */
    static final class Bericht {
        final int id;
        final String tekst;
        /** Een korte aanleiding. */
        final String over;
        /** Of dit een testbericht is. */
        final boolean test;

        Bericht(int id, String tekst, String over, boolean test) {
            this.id = id;
            this.tekst = tekst;
            this.over = over;
            this.test = test;
        }
    }

    /** Wat de server meegeeft; berichten zonder id of tekst vallen weg. */
    static List<Bericht> ontleed(JSONArray gegevens) {
        List<Bericht> berichten = new ArrayList<>();
        if (gegevens == null) return berichten;
        for (int i = 0; i < gegevens.length(); i++) {
            JSONObject b = gegevens.optJSONObject(i);
            // A non-object entry gives null here and counts as id 0, so the check below drops it.
            int id = b == null ? 0 : b.optInt("id", 0);
            String tekst = b == null ? "" : b.optString("tekst", "").trim();
            // Ids of zero or less and text that is empty after trimming are skipped; "over" may
            // stay empty.
            if (id <= 0 || tekst.isEmpty()) continue;
            berichten.add(new Bericht(id, tekst,
                    b.optString("over", "").trim(), b.optBoolean("test", false)));
        }
        return berichten;
    }

    /** De berichten die dit toestel nog niet heeft getoond. */
    static List<Bericht> nogTeTonen(Context context, List<Bericht> binnengekomen) {
        // Only the shown set is checked; an id that occurs twice in the incoming list is returned
        // twice.
        Set<String> getoond = lees(context, GETOOND);
        List<Bericht> nieuw = new ArrayList<>();
        for (Bericht b : binnengekomen) {
            if (!getoond.contains(String.valueOf(b.id))) nieuw.add(b);
        }
        return nieuw;
    }

    /** Zet de berichten in een keer bij de getoonde en bij de nog te melden. */
    static synchronized void getoond(Context context, List<Bericht> getoondeBerichten) {
        Set<String> getoond = lees(context, GETOOND);
        Set<String> teMelden = lees(context, TE_MELDEN);
        for (Bericht bericht : getoondeBerichten) {
            getoond.add(String.valueOf(bericht.id));
            teMelden.add(String.valueOf(bericht.id));
        }
        // apply() updates the in-memory values at once and writes to disk later; each set is
        // trimmed to the ONTHOUDEN highest ids.
        voorkeuren(context).edit()
                .putStringSet(GETOOND, inkorten(getoond))
                .putStringSet(TE_MELDEN, inkorten(teMelden))
                .apply();
    }

    /** De id's die nog gemeld moeten worden. */
    static synchronized JSONArray teMelden(Context context) {
        JSONArray teMelden = new JSONArray();
        // Entries that do not parse as an int are left out of the report but stay stored.
        for (String id : lees(context, TE_MELDEN)) {
            try {
                teMelden.put(Integer.parseInt(id));
            } catch (NumberFormatException ignoreren) {
            }
        }
        return teMelden;
    }

    /** Haalt de geleverde id's uit wat nog gemeld moet worden. */
    static synchronized void geleverd(Context context, JSONArray gemeld) {
        if (gemeld == null || gemeld.length() == 0) return;
        Set<String> teMelden = lees(context, TE_MELDEN);
        for (int i = 0; i < gemeld.length(); i++) {
            teMelden.remove(String.valueOf(gemeld.optInt(i)));
        }
        voorkeuren(context).edit().putStringSet(TE_MELDEN, teMelden).apply();
    }

    /** Tekst voor de TV; wat langer is, wordt netjes afgekapt. */
    static String alsTekst(Context context, List<Bericht> berichten) {
        // One message gets the full text; an empty list falls through and yields only the count
        // line for zero.
        if (berichten.size() == 1) {
            Bericht bericht = berichten.get(0);
            StringBuilder uit = new StringBuilder();
            if (!bericht.over.isEmpty()) {
                uit.append(context.getString(R.string.melden_bericht_gemeld, bericht.over))
                        .append("\n\n");
            }
            uit.append(afgekapt(bericht.tekst, TEKENS_OP_TV));
            if (bericht.test) uit.append("\n\n").append(context.getString(R.string.melden_bericht_test));
            return uit.toString();
        }
        StringBuilder uit = new StringBuilder(context.getResources().getQuantityString(
                R.plurals.melden_berichten_aantal, berichten.size(), berichten.size()));
        // At most three lines; with five messages, three lines follow and the rest line counts
        // two.
        int tonen = Math.min(3, berichten.size());
        // Een aanleiding wordt maar een keer getoond; daarna komt de tekst zelf.
        Set<String> vanAanleiding = new HashSet<>();
        for (int i = 0; i < tonen; i++) {
            Bericht bericht = berichten.get(i);
            // add() is false for a repeated "over", so a second message with the same reason shows
            // its own text.
            String kort = !bericht.over.isEmpty() && vanAanleiding.add(bericht.over)
                    ? bericht.over : bericht.tekst;
            uit.append("\n\u00b7 ").append(afgekapt(kort, 70));
        }
        if (berichten.size() > tonen) {
            uit.append("\n").append(context.getResources().getQuantityString(
                    R.plurals.melden_berichten_rest, berichten.size() - tonen,
                    berichten.size() - tonen));
        }
        if (vraagtTest(berichten)) uit.append("\n\n").append(context.getString(R.string.melden_bericht_test));
        return uit.toString();
    }

    /** Of een lijst berichten een testbericht bevat. */
    static boolean vraagtTest(List<Bericht> berichten) {
        for (Bericht bericht : berichten) {
            if (bericht.test) return true;
        }
        return false;
    }

    /** Knipt op een woordgrens en zet er "..." achter. */
    static String afgekapt(String tekst, int max) {
        if (tekst.length() <= max) return tekst;
        String kort = tekst.substring(0, max - 1);
        int spatie = kort.lastIndexOf(' ');
        // A space at or before max / 2 is ignored and the cut is hard; with max 70, the space must
        // lie past index 35.
        if (spatie > max / 2) kort = kort.substring(0, spatie);
        return kort.replaceAll("[ ,.;:]+$", "") + "...";
    }

    /**
     * Always the application context, so every caller reads the same preference file.
     */
    private static SharedPreferences voorkeuren(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(BESTAND, Context.MODE_PRIVATE);
    }

    /** Een kopie: de set uit getStringSet mag niet gewijzigd worden. */
    private static Set<String> lees(Context context, String sleutel) {
        return new HashSet<>(voorkeuren(context).getStringSet(sleutel, Collections.emptySet()));
    }

    /** Bewaart de hoogste ONTHOUDEN id's. */
    private static Set<String> inkorten(Set<String> ids) {
        // Up to ONTHOUDEN the same set comes back untouched. When trimming, non-numeric ids are
        // dropped and ids are compared as numbers, so "100" beats "99".
        if (ids.size() <= ONTHOUDEN) return ids;
        List<Integer> gesorteerd = new ArrayList<>();
        for (String id : ids) {
            try {
                gesorteerd.add(Integer.parseInt(id));
            } catch (NumberFormatException ignoreren) {
            }
        }
        Collections.sort(gesorteerd, Collections.reverseOrder());
        Set<String> bewaard = new HashSet<>();
        for (int i = 0; i < Math.min(ONTHOUDEN, gesorteerd.size()); i++) {
            bewaard.add(String.valueOf(gesorteerd.get(i)));
        }
        return bewaard;
    }
}
