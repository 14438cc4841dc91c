/*
 * Collects statistics while a channel list is read. Each name passed to bekijk is counted under
 * one of three things: the prefix of a name with no country, the quality marker it carries, or a
 * candidate last word. keurLanden then counts the name shapes of channels that Landindeling leaves
 * without a country, and keeps its suspect codes and differing readings. rapport turns all counts
 * into one JSON object with the largest counts first, schrijf stores it per source in the storage
 * directory, and gelezen reads every stored report back. The counts live in the instance, so
 * bekijk and keurLanden must run before rapport or schrijf for the report to include them.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Telt bij het lezen van een zenderlijst welke kwaliteitsmerkjes, staarten,
 * voorvoegsels en naamvormen voorkomen, en schrijft dat als rapport weg.
 */
final class Zenderkeuring {

    /** Zoveel kandidaten komen in het rapport. */
    private static final int HOOGSTENS = 12;
    /** Zoveel onbekende voorvoegsels komen in het rapport. */
    private static final int VOORVOEGSELS = 5;
    /** Kortste staart die als kandidaat telt. */
    private static final int KORTSTE   = 2;
    /** Zoveel naamvormen komen in het rapport. */
    private static final int VORMEN    = 5;

    /** Waarde die als {@code landketen} in het rapport komt. */
    static final int LANDKETEN = 8;

    /**
     * zenders counts every name given to bekijk, and overgeslagen counts last words of at least
     * KORTSTE characters that isKandidaat rejects. zonderLand is reset and counted again on each
     * keurLanden call.
     */
    private int zenders, metMerkje, overgeslagen, zonderLand;
    /**
     * kandidaten, merkjes and onbekend keep growing across bekijk calls, while vormen is cleared
     * at the start of each keurLanden call.
     */
    private final Map<String, Integer> kandidaten = new HashMap<>();
    private final Map<String, Integer> merkjes    = new HashMap<>();
    private final Map<String, Integer> vormen     = new HashMap<>();
    private final Map<String, Integer> onbekend   = new HashMap<>();

    /**
     * These stay empty until keurLanden runs, so a report made before that has empty
     * verdachte_codes and anders_gelezen.
     */
    private List<Landindeling.Verdacht> verdacht = java.util.Collections.emptyList();
    private Map<String, String> anders = java.util.Collections.emptyMap();

    /** Telt één zendernaam mee. */
    void bekijk(String naam, Profiel profiel)
    {
        zenders++;
        // This prefix count runs whether or not the name has a marker, so a name can add to both
        // onbekend and merkjes.
        if (Landen.van(naam).isEmpty())
        {
            String voorvoegsel = Zenders.voorvoegsel(naam);
            if (!voorvoegsel.isEmpty())
            {
                Integer aantal = onbekend.get(voorvoegsel);
                onbekend.put(voorvoegsel, aantal == null ? 1 : aantal + 1);
            }
        }
        String merkje = Zenders.kwaliteit(naam, profiel);
        if (!merkje.isEmpty())
        {
            metMerkje++;
            Integer aantal = merkjes.get(merkje);
            merkjes.put(merkje, aantal == null ? 1 : aantal + 1);
            // Returning here means a name with a recognised marker is never also counted as a
            // candidate or as skipped.
            return;
        }

        String staart = staartVan(naam);
        // Names without a space, or whose last word has one character, count nowhere. For example
        // "Sport 4" gives "4", which is shorter than KORTSTE = 2.
        if (staart.isEmpty() || staart.length() < KORTSTE) return;
        // For example "Film FHD!" gives "FHD!". The '!' fails isKandidaat at once, so only
        // overgeslagen goes up.
        if (!isKandidaat(staart)) { overgeslagen++; return; }
        Integer aantal = kandidaten.get(staart);
        kandidaten.put(staart, aantal == null ? 1 : aantal + 1);
    }

    /** Telt de naamvormen van zenders zonder land en neemt de twijfelgevallen over. */
    void keurLanden(List<Zender> zenders)
    {
        // Landindeling.over gets the whole list, so the country of one channel may depend on the
        // others. Only channels whose land comes back empty are counted.
        Landindeling landen = Landindeling.over(zenders);
        // Resetting here makes repeated calls reflect only the latest list. verdacht and anders
        // are replaced as well, not merged.
        zonderLand         = 0;
        vormen.clear();
        for (Zender z : zenders)
        {
            if (!landen.land(z).isEmpty()) continue;
            zonderLand++;
            String vorm = Zenders.vorm(z.naam);
            Integer g   = vormen.get(vorm);
            vormen.put(vorm, g == null ? 1 : g + 1);
        }
        verdacht = landen.verdacht();
        anders = landen.anders();
    }

    /** Het laatste woord van de naam in hoofdletters, of {@code ""} als er geen spatie in staat. */
    private static String staartVan(String naam)
    {
        if (naam == null) return "";
        String t = naam.trim();
        // The search runs on the trimmed text, so "RTL 4 " yields "4". Locale.ROOT keeps the
        // upper-casing independent of the device language.
        int i = t.lastIndexOf(' ');
        if (i < 0) return "";
        return t.substring(i + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Of een staart op een merkje lijkt: alleen tekens, cijfers, '+' en '-',
     * met opmaaktekens, of kort met zowel cijfers als letters.
     */
    private static boolean isKandidaat(String tekst)
    {
        boolean opmaak = false, cijfer = false, letter = false;
        for (char tek : tekst.toCharArray())
        {
            // Any character other than a letter, a digit, a number sign, '+' or '-' rejects the
            // whole word at once.
            if (!isTeken(tek) && tek != '+' && tek != '-') return false;
            if (isOpmaak(tek)) opmaak = true;
            if (isCijfer(tek)) cijfer = true;
            if (Character.isLetter(tek)) letter = true;
        }
        // For example "H265" has four characters with both letters and digits, so it qualifies.
        // "HEVC1080" has eight characters and is only accepted if Zenders.lijktOpKwaliteit says
        // so.
        return opmaak || (cijfer && letter && tekst.length() <= 5)
                || Zenders.lijktOpKwaliteit(tekst);
    }

    /** Bijzondere getallen, modifierletters en letters uit de fonetische en Latijn-B-blokken. */
    private static boolean isOpmaak(char t)
    {
        int w = Character.getType(t);
        if (w == Character.OTHER_NUMBER || w == Character.LETTER_NUMBER)
            return true;
        if (w == Character.MODIFIER_LETTER)
            return true;
        // The ranges compare single char values, so a character outside the Basic Multilingual
        // Plane, which arrives as a surrogate, never matches.
        return t >= '\u1D00' && t <= '\u1D7F' || t >= '\u0180' && t <= '\u024F';
    }

    /** Gewone cijfers en andere getaltekens. */
    private static boolean isCijfer(char t)
    {
        if (Character.isDigit(t)) return true;
        int w = Character.getType(t);
        // Character.isDigit covers only decimal digits, so a sign such as '²' of type OTHER_NUMBER
        // counts here as a digit and in isOpmaak as formatting.
        return w == Character.OTHER_NUMBER || w == Character.LETTER_NUMBER;
    }

    /** Letters, cijfers en andere getaltekens. */
    private static boolean isTeken(char t)
    {
        // isLetterOrDigit does not include OTHER_NUMBER or LETTER_NUMBER, which is why isCijfer is
        // added.
        return Character.isLetterOrDigit(t) || isCijfer(t);
    }

    /** Het rapport van alle tellingen. */
    JSONObject rapport()
    {
        JSONObject rapport = new JSONObject();
        // An exception stops the filling but still returns the fields put so far, and the failure
        // is logged.
        try
        {
            rapport.put("zenders", zenders);
            rapport.put("met_merkje", metMerkje);
            rapport.put("kandidaat_totaal", kandidaten.size());
            rapport.put("overgeslagen", overgeslagen);
            rapport.put("kandidaten", grootsteEerst(kandidaten, HOOGSTENS));
            rapport.put("merkjes", grootsteEerst(merkjes, 0));
            rapport.put("zonder_land", zonderLand);
            rapport.put("vormen", alsVormen(grootsteEerst(vormen, VORMEN)));
            rapport.put("onbekende_voorvoegsels", grootsteEerst(onbekend, VOORVOEGSELS));
            rapport.put("landketen", LANDKETEN);
            rapport.put("verdachte_codes", alsVerdacht(verdacht));
            JSONArray fout = new JSONArray();
            for (Map.Entry<String, String> o : anders.entrySet())
                fout.put(new JSONObject().put("code", o.getKey()).put("land", o.getValue()));
            rapport.put("anders_gelezen", fout);
        }
        catch (Exception e)
        {
            Log.w("player", "zenderkeuring: rapport niet te maken", e);
        }
        return rapport;
    }

    /**
     * Builds one object per suspect code, with the per-country counts behind it under zeggen.
     */
    private static JSONArray alsVerdacht(List<Landindeling.Verdacht> verdachten) throws Exception
    {
        JSONArray uit = new JSONArray();
        for (Landindeling.Verdacht v : verdachten)
        {
            JSONArray zeggen = new JSONArray();
            for (Landen.Telling z : v.zeggen)
                zeggen.put(new JSONObject().put("land", z.sleutel).put("aantal", z.aantal));
            uit.put(new JSONObject().put("code", v.code).put("land", v.land)
                    .put("ids", v.ids).put("eens", v.eens).put("zeggen", zeggen));
        }
        return uit;
    }

    /** Zet de regels van {@link #grootsteEerst} om met {@code vorm} in plaats van {@code woord}. */
    private static JSONArray alsVormen(JSONArray oud) throws Exception
    {
        // Only the key is renamed. The order and the cap of VORMEN rows from grootsteEerst stay as
        // they were.
        JSONArray uit = new JSONArray();
        for (int i = 0; i < oud.length(); i++)
        {
            JSONObject o = oud.getJSONObject(i);
            uit.put(new JSONObject().put("vorm", o.getString("woord"))
                    .put("aantal", o.getInt("aantal")));
        }
        return uit;
    }

    /**
     * De tellingen, grootste eerst.
     *
     * @param tellingen  de tellingen per woord
     * @param hoogstens  hoeveel regels hoogstens, of 0 voor alle
     */
    private static JSONArray grootsteEerst(Map<String, Integer> tellingen, int hoogstens)
    {
        List<Map.Entry<String, Integer>> geordend = new ArrayList<>(tellingen.entrySet());
        Collections.sort(geordend, new Comparator<Map.Entry<String, Integer>>()
        {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b)
            {
                // Subtraction sorts by descending count and cannot overflow for positive counts.
                // The sort is stable, so equal counts keep the HashMap iteration order, which is
                // unspecified.
                return b.getValue() - a.getValue();
            }
        });

        JSONArray uit = new JSONArray();
        for (int i = 0; i < geordend.size(); i++)
        {
            // A value of 0 removes the cap, which is how merkjes is listed in full.
            if (hoogstens != 0 && i >= hoogstens) break;
            try
            {
                JSONObject een = new JSONObject();
                een.put("woord", geordend.get(i).getKey());
                een.put("aantal", geordend.get(i).getValue());
                uit.put(een);
            }
            catch (Exception e)
            {
                Log.w("player", "zenderkeuring: regel niet te maken", e);
            }
        }
        return uit;
    }

    /** Alle eerder weggeschreven rapporten. */
    static JSONArray gelezen(Context context)
    {
        JSONArray rapporten = new JSONArray();
        // A null directory, or a failed or non-directory listFiles, ends with an empty array.
        File map = Opslag.dir(context);
        File[] bestanden = map == null ? null : map.listFiles();
        if (bestanden == null) return rapporten;
        for (File bestand : bestanden)
        {
            if (!bestand.getName().startsWith("zenderkeuring-")) continue;
            try
            {
                // The array is sized to the file length and filled by one read call. Only the
                // bytes that call returns are parsed, and a file that does not parse is logged and
                // skipped without stopping the others.
                byte[] inhoud = new byte[(int) bestand.length()];
                try (FileInputStream in = new FileInputStream(bestand))
                {
                    int gelezen = in.read(inhoud);
                    if (gelezen > 0)
                        rapporten.put(new JSONObject(new String(inhoud, 0, gelezen, "UTF-8")));
                }
            }
            catch (Exception e)
            {
                Log.w("player", "zenderkeuring: " + bestand.getName() + " niet te lezen");
            }
        }
        return rapporten;
    }

    /** Schrijft het rapport voor deze bron weg in de opslagmap. */
    void schrijf(Context context, String bron)
    {
        try
        {
            File map = Opslag.dir(context);
            if (map == null) return;
            JSONObject rapport = rapport();
            rapport.put("bron", bron);
            // gemeten_op is wall-clock time in milliseconds.
            rapport.put("gemeten_op", System.currentTimeMillis());
            // The file name depends only on bron, so writing again for the same source replaces
            // the earlier report. gelezen finds these files by the shared "zenderkeuring-" prefix.
            File bestand = new File(map, "zenderkeuring-"
                    + bron + ".json");
            try (FileOutputStream uit = new FileOutputStream(bestand))
            {
                // The JSON is written indented by two spaces and encoded as UTF-8, the encoding
                // gelezen reads it back with.
                uit.write(rapport.toString(2).getBytes("UTF-8"));
            }
        }
        catch (Exception e)
        {
            Log.w("player", "zenderkeuring: niet weg te schrijven", e);
        }
    }
}
