package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * De privacytekst als lijst van blokken, in dezelfde vorm als de versies van de changelog.
 */
final class Privacytekst {

    private Privacytekst() {}

    /**
     * Eerst de titel met de datum van bijwerken, dan per blok de kop met zijn regels. Zonder blokken
     * één melding: de tekst wordt opgehaald, of hij staat op het privacyadres.
     */
    static List<Changelog.Versie> versies(Context a, JSONObject privacy, boolean online) {
        List<Changelog.Versie> versies = new ArrayList<>();
        JSONArray blokken = privacy == null ? null : privacy.optJSONArray("blokken");
        // A null object, or missing or empty blokken, gives exactly one entry with an empty
        // heading.
        if (blokken == null || blokken.length() == 0) {
            // Geen tekst bekend: online wordt hij nog opgehaald, anders verwijzen we naar het adres.
            versies.add(new Changelog.Versie("", online ? a.getString(R.string.privacy_ophalen)
                    : a.getString(R.string.privacy_zonder_net, a.getString(R.string.privacy_adres))));
            return versies;
        }
        // The first entry carries the title as heading and "bijgewerkt" as body.
        versies.add(new Changelog.Versie(privacy.optString("titel"), privacy.optString("bijgewerkt")));
        for (int i = 0; i < blokken.length(); i++) {
            JSONObject blok = blokken.optJSONObject(i);
            // Array elements that are not objects are skipped.
            if (blok == null) continue;
            StringBuilder tekst = new StringBuilder();
            JSONArray regels = blok.optJSONArray("regels");
            for (int j = 0; regels != null && j < regels.length(); j++) {
                // Every line ends with a newline, including the last. '|' is replaced by '/'.
                tekst.append(regels.optString(j).replace('|', '/')).append('\n');
            }
            versies.add(new Changelog.Versie(blok.optString("kop"), tekst.toString()));
        }
        return versies;
    }
}
