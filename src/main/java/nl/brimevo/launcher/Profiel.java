package nl.brimevo.launcher;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Het profiel uit de status-JSON: per kwaliteitswoord het label dat erbij hoort. Woorden worden in
 * vergelijkvorm bewaard, zodat het opzoeken dezelfde regels volgt als bij de zenders.
 */
public final class Profiel {

    /**
     * Een leeg profiel, zonder kwaliteiten.
     */
    public static final Profiel LEEG = new Profiel(new LinkedHashMap<>());

    /** Woord in vergelijkvorm → het label. */
    private final Map<String, String> kwaliteiten;

    /**
     * The map is kept as given, not copied. Only uit() builds one and keeps no other reference to
     * it.
     */
    private Profiel(Map<String, String> kwaliteiten) {
        this.kwaliteiten = kwaliteiten;
    }

    /**
     * Leest het profiel uit de status-JSON. Zonder bruikbare kwaliteiten: {@link #LEEG}.
     */
    static Profiel uit(JSONObject status) {
        JSONObject profiel = status == null ? null : status.optJSONObject("profiel");
        if (profiel == null) return LEEG;
        JSONArray kwaliteiten = profiel.optJSONArray("kwaliteiten");
        if (kwaliteiten == null || kwaliteiten.length() == 0) return LEEG;
        Map<String, String> per = new LinkedHashMap<>();
        for (int i = 0; i < kwaliteiten.length(); i++) {
            JSONObject stuk = kwaliteiten.optJSONObject(i);
            if (stuk == null) continue;
            // Stored in vergelijkvorm, so merk() finds it with the same key.
            String woord = Zenders.vergelijkvorm(stuk.optString("woord", "").trim());
            String label = stuk.optString("label", "").trim();
            // Entries with an empty word or label are skipped. A later entry with the same word
            // overwrites the earlier label.
            if (!woord.isEmpty() && !label.isEmpty()) per.put(woord, label);
        }
        // Without usable entries the shared LEEG comes back, not a new empty profile.
        return per.isEmpty() ? LEEG : new Profiel(per);
    }

    /**
     * Het label van een woord, of leeg als het profiel het niet kent. We zoeken via
     * {@link Zenders#vergelijkvorm}, dus met dezelfde sleutel als bij het inlezen.
     */
    public String merk(String woord) {
        // Never null: a null word or an empty profile gives "".
        if (woord == null || kwaliteiten.isEmpty()) return "";
        String t = kwaliteiten.get(Zenders.vergelijkvorm(woord.trim()));
        return t == null ? "" : t;
    }

    /** Of het profiel een label voor dit woord heeft. */
    public boolean kent(String woord) {
        return !merk(woord).isEmpty();
    }

    /**
     * Het aantal kwaliteiten in het profiel.
     */
    public int aantal() {
        return kwaliteiten.size();
    }
}
