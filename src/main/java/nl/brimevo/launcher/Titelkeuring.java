package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Meet hoe de titelkeuring uitpakt: hoeveel titels er langskwamen, hoeveel
 * kenmerken er werden gevonden, en welke woorden uit de ruwe naam niet in de
 * uiteindelijke titel terechtkwamen en ook niet als ruis bekend zijn.
 *
 * Het rapport wordt als bestand in de opslag weggeschreven en kan later weer
 * worden ingelezen.
 */
final class Titelkeuring {

	/** Kortere woorden tellen niet mee. */
	private static final int KORTSTE = 2;

	/** Hoeveel onbekende woorden het rapport hoogstens noemt. */
	private static final int HOOGSTENS = 10;

	private int                    titels;
	private int                    metKenmerk;
	private int                    overgeslagen;
	private final Map<String, Integer> onbekend = new HashMap<>();
	private final Map<String, Integer> merkjes  = new HashMap<>();

	/**
	 * @param titelDing nullable
	 */
	void bekijk(String ruweNaam, Titel titelDing, String kenmerkInput) {
		// These counts come before the null checks, so every call counts in titels and merkjes,
		// even without a name or raw name.
		titels++;
		java.util.List<Kenmerken.Merkje> ks = Kenmerken.uit(kenmerkInput);
		if (!ks.isEmpty()) metKenmerk++;
		for (Kenmerken.Merkje merkje : ks) {
			Integer hoeveel = merkjes.get(merkje.tekst);
			merkjes.put(merkje.tekst, hoeveel == null ? 1 : hoeveel + 1);
		}
		// From here on, only titles with a raw name and a name are searched for unknown words.
		if (ruweNaam == null || titelDing == null || titelDing.naam == null) return;
		// Titels in dubbele vorm worden alleen geteld, niet doorzocht.
		if (titelDing.dubbeleVorm) {
			overgeslagen++;
			return;
		}

		String naam = titelDing.naam;
		String[] woorden = ruweNaam.split("\\s+");
		StringBuilder naamSchoon = new StringBuilder(" ");
		for (String naamWoord : naam.split("\\s+")) naamSchoon.append(schoonWoord(naamWoord)).append(' ');
		String naamMet_omgeven = naamSchoon.toString(); // spaties eromheen, zodat alleen hele woorden passen
		for (String ruw : woorden) {
			String woord = schoonWoord(ruw);
			if (woord.length() < KORTSTE) continue;
			if (naamMet_omgeven.contains(" " + woord + " ")) continue;    // staat al in de naam
			if (jaartal(woord)) continue;                                 // jaartallen tellen niet mee
			if (Titel.kentRuis(woord)) continue;                          // bekende ruis
			Integer aantal = onbekend.get(woord);
			onbekend.put(woord, aantal == null ? 1 : aantal + 1);
		}
	}

	/**
	 * Strips characters that are not letters or digits from both ends only, so "(Heist)," becomes
	 * "HEIST" and "A.B." becomes "A.B". ROOT keeps the comparison with the upper-cased name
	 * independent of the device language.
	 */
	private static String schoonWoord(String woord) {
		int n = woord.length();
		int lo = 0;
		while (lo < n && !Character.isLetterOrDigit(woord.charAt(lo))) lo++;
		while (n > lo && !Character.isLetterOrDigit(woord.charAt(n - 1))) n--;
		return woord.substring(lo, n).toUpperCase(Locale.ROOT);
	}

	/**
	 * Only four digits from 1900 to 2100 inclusive count as a year. "1899" and "12345" are treated
	 * as ordinary words.
	 */
	private static boolean jaartal(String woord) {
		if (woord.length() != 4) return false;
		for (int i = 0; i < 4; i++) if (!Character.isDigit(woord.charAt(i))) return false;
		int jaar = Integer.parseInt(woord);
		return jaar >= 1900 && jaar <= 2100;
	}

	/** Alle weggeschreven rapporten uit de opslag, ingelezen. */
	static JSONArray gelezen(Context ctx) {
		JSONArray alle = new JSONArray();
		java.io.File mapDir = Opslag.dir(ctx);
		if (mapDir == null) return alle;
		java.io.File[] bestanden = mapDir.listFiles();
		if (bestanden == null) return alle;
		for (java.io.File bestand : bestanden) {
			if (!bestand.getName().startsWith("titelkeuring-")) continue;
			try {
				// The buffer is sized to the file. Only the n bytes that read reports are decoded,
				// and an empty file adds nothing.
				byte[] buffer = new byte[(int) bestand.length()];
				try (java.io.FileInputStream fis = new java.io.FileInputStream(bestand)) {
					int n = fis.read(buffer);
					if (n > 0) alle.put(new JSONObject(new String(buffer, 0, n, "UTF-8")));
				}
			} catch (Exception e) {
				Log.w("player", "titelkeuring: " + bestand.getName() + " niet te lezen");
			}
		}
		return alle;
	}

	JSONObject rapport() {
		JSONObject rapport = new JSONObject();
		try {
			rapport.put("titels", titels);
			rapport.put("met_kenmerk", metKenmerk);

			// De onbekende woorden, gesorteerd op hoe vaak ze voorkwamen.
			java.util.List<java.util.Map.Entry<String, Integer>> volgorde =
					new java.util.ArrayList<>(onbekend.entrySet());
			java.util.Collections.sort(volgorde, new java.util.Comparator<java.util.Map.Entry<String, Integer>>() {
				@Override
				public int compare(java.util.Map.Entry<String, Integer> a, java.util.Map.Entry<String, Integer> b) {
					// Descending by count. Ties keep the HashMap's iteration order, because the
					// sort is stable.
					return b.getValue() - a.getValue();   // meest voorkomend eerst
				}
			});
			JSONArray woorden = new JSONArray();
			// Only the ten most frequent are listed. onbekend_totaal below still counts every
			// distinct unknown word.
			for (int i = 0; i < volgorde.size() && i < HOOGSTENS; i++) {
				JSONObject woord = new JSONObject();
				woord.put("woord", volgorde.get(i).getKey());
				woord.put("aantal", volgorde.get(i).getValue());
				woorden.put(woord);
			}
			rapport.put("onbekend", woorden);
			rapport.put("onbekend_totaal", onbekend.size());
			rapport.put("overgeslagen", overgeslagen);

			java.util.List<java.util.Map.Entry<String, Integer>> merkenOp =
					new java.util.ArrayList<>(merkjes.entrySet());
			java.util.Collections.sort(merkenOp, new java.util.Comparator<java.util.Map.Entry<String, Integer>>() {
				@Override
				public int compare(java.util.Map.Entry<String, Integer> a, java.util.Map.Entry<String, Integer> b) {
					return b.getValue() - a.getValue();
				}
			});
			JSONArray lijst = new JSONArray();
			// Unlike the unknown words, every tag is written here, with no limit.
			for (java.util.Map.Entry<String, Integer> merk : merkenOp) {
				JSONObject stuk = new JSONObject();
				stuk.put("merk", merk.getKey());
				stuk.put("aantal", merk.getValue());
				lijst.put(stuk);
			}
			rapport.put("merkjes", lijst);
		} catch (Exception e) {
			Log.w("player", "titelkeuring: rapport niet te maken", e);
		}
		return rapport;
	}

	/** Schrijft het rapport als bestand naar de opslag; mislukt dat, dan alleen een logregel. */
	void schrijf(Context ctx, String dagSleutel) {
		try {
			java.io.File mapDir = Opslag.dir(ctx);
			if (mapDir == null) return;              // geen opslagmap
			JSONObject rapport = rapport();
			// dagSleutel also names the file, so a second write with the same key overwrites the
			// first. gelezen finds files only by their "titelkeuring-" prefix.
			rapport.put("bron", dagSleutel);
			rapport.put("gemeten_op", System.currentTimeMillis());
			try (java.io.FileOutputStream fos = new java.io.FileOutputStream(
					new java.io.File(mapDir, "titelkeuring-" + dagSleutel + ".json"))) {
				fos.write(rapport.toString(2).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			Log.w("player", "titelkeuring: niet weg te schrijven", e);
		}
	}
}
