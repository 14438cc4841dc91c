package nl.brimevo.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wijst zenders een land toe aan de hand van de landcode in hun naam, groep of gids-id.
 * De ingebakken tabel gaat voor; landcodes.json mag alleen codes aanvullen die daar buiten vallen.
 */
public final class Landen {

	private Landen() {}

	/** Voorkeurssleutel voor de gekozen landen. */
	public static final String SLEUTEL = "zender_landen";

	/** Staat aan zodra "onbekend" eenmalig bij de keuze is gezet. */
	static final String MERKTEKEN = "zender_landen_onbekend";

	/** Sleutel voor zenders zonder herkend land. */
	static final String ONBEKEND = "onbekend";

	/** Bestand met de aanvulling op de ingebakken tabel. */
	static final String AANVULLING = "landcodes.json";

	/** Landcodes; WIJST geeft op dezelfde plek het land of de streek. */
	static final String[] CODES = {
			"AE","AF","AFG","AL","ALB","AR","AR-AE","AR-BH","AR-DZ","AR-EG","AR-IQ","AR-IR","AR-KD",
			"AR-KW","AR-MA","AR-MR","AR-PS","AR-QA","AR-SA","AR-SD","AR-SY","ARM","AT","AU","AW","AZ",
			"BA","BE","BELGIUM","BG","BH","BIH","BR","CA","CH","CRO","CY","CZ","DE","DE-RADIO","DK",
			"DO","DZ","EG","EGY","EM","ES","EX-YU","FI","FR","FR-FR","GE","GR","HR","HU","HUN","IE",
			"IL","IN","IND","IQ","IR","IRAN","IT","JO","JOR","KR","KU","KUR","KW","LA","LB","LIB",
			"LU","LY","MA","ME","MK","MKD","MON","MOR","MR","NETHERLANDS","NL","NO","OM","PAL","PK",
			"PL","POL","PS","PT","QA","RO","ROM","RS","RU","RUS","SA","SAU","SD","SE","SI","SK","SP",
			"SRB","SUD","SY","TM","TN","TR","TURKISH","UA","UK","US","USA","YE","YEMEN" };
	private static final Set<String> HERKEND = new LinkedHashSet<>(Arrays.asList(CODES));
	/**
	 * Parallel to CODES: same length, same order. tabel() reads WIJST at the index of each code. A
	 * shorter array fails when the class loads; a shifted one links codes to the wrong country.
	 */
	static final String[] WIJST = {
			"vae","afrika","afghanistan","albanie","albanie","arabisch","vae","bahrein","algerije",
			"egypte","irak","iran","koerdisch","koeweit","marokko","mauritanie","palestina","qatar",
			"saoedi_arabie","soedan","syrie","armenie","oostenrijk","australie","aruba","azerbeidzjan",
			"bosnie","belgie","belgie","bulgarije","bahrein","bosnie","brazilie","canada","zwitserland",
			"kroatie","cyprus","tsjechie","duitsland","duitsland","denemarken","dominicaanse_republiek",
			"algerije","egypte","egypte","vae","spanje","ex_joegoslavie","finland","frankrijk","frankrijk",
			"georgie","griekenland","kroatie","hongarije","hongarije","ierland","israel","india","india",
			"irak","iran","iran","italie","jordanie","jordanie","zuid_korea","koerdisch","koerdisch",
			"koeweit","latijns_amerika","libanon","libanon","luxemburg","libie","marokko","montenegro",
			"macedonie","macedonie","montenegro","marokko","mauritanie","nederland","nederland","noorwegen",
			"oman","palestina","pakistan","polen","polen","palestina","portugal","qatar","roemenie",
			"roemenie","servie","rusland","rusland","saoedi_arabie","saoedi_arabie","soedan","zweden",
			"slovenie","slowakije","spanje","servie","soedan","syrie","turkmenistan","tunesie","turkije",
			"turkije","oekraine","verenigd_koninkrijk","verenigde_staten","verenigde_staten","jemen","jemen" };

	/** Sleutels die een streek zijn in plaats van een land. */
	static final Set<String> STREKEN = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"afrika", "arabisch", "ex_joegoslavie", "koerdisch", "latijns_amerika")));

	/** De aanvulling uit landcodes.json; zie laad(). */
	private static volatile Aanvulling aanvulling = Aanvulling.LEEG;

	/** De ingebakken tabel van code naar sleutel. */
	private static final Map<String, String> TABEL = tabel();

	/** Codes die ook een ander land kunnen bedoelen; DUBBELZINNIG_ANDERS geeft dat land. */
	static final String[] DUBBELZINNIG = {"MR", "BH"};
	static final String[] DUBBELZINNIG_ANDERS = {"marokko", "bosnie"};

	/** Of de code in de ingebakken tabel staat. */
	static boolean kent(String code) {
		return HERKEND.contains(code);
	}

	/** Het land van het voorvoegsel van een naam, of "". */
	public static String van(String naam) {
		return wijst(Zenders.voorvoegsel(naam));
	}

	/** Zoekt de code eerst in de ingebakken tabel, dan in de aanvulling; "" als geen van beide hem kent. */
	static String wijst(String code) {
		if (code == null || code.isEmpty()) return "";
		String uit = TABEL.get(code);
		// The built-in table always wins. The aanvulling is consulted only for codes TABEL does
		// not know, and uit() already drops those that TABEL knows.
		if (uit == null) {
			uit = aanvulling.codes.get(code);
		}
		return uit == null ? "" : uit;
	}

	private static Map<String, String> tabel() {
		Map<String, String> tabel = new HashMap<>();
		for (int i = 0; i < CODES.length; i++) tabel.put(CODES[i], WIJST[i]);
		return Collections.unmodifiableMap(tabel);
	}

	static boolean isDubbelzinnig(String code) {
		return !andersDan(code).isEmpty();
	}

	/** Het andere land dat deze dubbelzinnige code kan bedoelen, of "" als hij gewoon is. */
	static String andersDan(String code) {
		// The null check sits in the loop condition, so null returns "".
		for (int i = 0; code != null && i < DUBBELZINNIG.length; i++) {
			if (DUBBELZINNIG[i].equals(code)) return DUBBELZINNIG_ANDERS[i];
		}
		return "";
	}

	/**
	 * Leest landcodes.json opnieuw in. Is het bestand onleesbaar, dan blijft de vorige stand.
	 * @return of de aanvulling veranderd is.
	 */
	static synchronized boolean laad(Context context) {
		File bestand = new File(Opslag.dir(context), AANVULLING);
		// A missing file keeps the current aanvulling; it is not cleared.
		if (!bestand.exists()) return false;
		Aanvulling nieuw;
		try {
			nieuw = uit(new String(Files.readAllBytes(bestand.toPath()), StandardCharsets.UTF_8));
		} catch (Exception onleesbaar) {
			nieuw = null;
		}
		if (nieuw == null) {
			Log.w("player", "landen: landcodes.json onleesbaar, de vorige stand blijft");
			return false;
		}
		Aanvulling vroeger = aanvulling;
		// The whole object is replaced at once, so readers of the volatile field see either the
		// old aanvulling or the new one, never a mix.
		aanvulling = nieuw;
		// Map equals compares content, not order. Rereading the same file with the same version
		// returns false.
		boolean anders = nieuw.versie != vroeger.versie || !nieuw.codes.equals(vroeger.codes);
		if (anders) Log.i("player", "landen: aanvulling versie " + nieuw.versie + ", "
				+ nieuw.codes.size() + " codes");
		return anders;
	}

	/**
	 * Leest de aanvulling; null als de tekst geen geldige JSON is. Alleen geldige codes buiten de
	 * ingebakken tabel die naar een bekende sleutel wijzen tellen mee.
	 */
	static Aanvulling uit(String ruw) {
		try {
			JSONObject doc = new JSONObject(ruw);
			JSONArray lijst = doc.optJSONArray("codes");
			Map<String, String> codes = new LinkedHashMap<>();
			Set<String> aangebodenLanden = new HashSet<>(Arrays.asList(SLEUTELS));
			for (int i = 0; lijst != null && i < lijst.length(); i++) {
				JSONObject rij = lijst.optJSONObject(i);
				if (rij == null) continue;
				// Locale.ROOT keeps upper-casing independent of the device language, e.g. 'i'
				// always becomes 'I'.
				String code = rij.optString("code", "").trim().toUpperCase(Locale.ROOT);
				String land = rij.optString("land", "").trim();
				// A land must be one of SLEUTELS, so ONBEKEND or a misspelled key cannot be
				// supplied. Rows that are not objects are skipped as well.
				if (!geldigeCode(code) || TABEL.containsKey(code) || !aangebodenLanden.contains(land)) continue;
				// For a duplicate code, the later row's land wins, and the code keeps the position
				// of its first row.
				codes.put(code, land);
			}
			// Without a "codes" array the result is an empty aanvulling, not null. A missing
			// "versie" gives -1.
			return new Aanvulling(doc.optInt("versie", -1), Collections.unmodifiableMap(codes));
		} catch (Exception fout) {
			return null;
		}
	}

	/** De versie van de geladen aanvulling, -1 als er geen is. */
	static int aanvullingVersie() {
		return aanvulling.versie;
	}

	/** Zet de aanvulling; null wordt de lege aanvulling. */
	static void zetAanvulling(Aanvulling nieuw) {
		aanvulling = nieuw == null ? Aanvulling.LEEG : nieuw;
	}

	/** Een code van 1 tot 6 tekens, alleen letters, cijfers, '&' en '-'. */
	private static boolean geldigeCode(String code) {
		// For example, "AR-KD" passes and "DE-RADIO" (8 characters) does not, so such codes can
		// only come from the built-in table.
		if (code.isEmpty() || code.length() > 6) return false;
		for (int i = 0; i < code.length(); i++) {
			char teken = code.charAt(i);
			if (!Character.isLetterOrDigit(teken) && teken != '&' && teken != '-') return false;
		}
		return true;
	}

	/** Het land van een zender: eerst uit de naam, anders uit de groep. */
	static String vanZender(Zender zender) {
		if (zender == null) return "";
		String land = vanNaam(zender.naam);
		return land.isEmpty() ? vanNaam(zender.groep) : land;
	}

	/** Eerst via het voorvoegsel, daarna via het eerste woord. */
	static String vanNaam(String naam) {
		String land = van(naam);
		return land.isEmpty() ? viaEersteWoord(naam) : land;
	}

	private static String viaEersteWoord(String naam) {
		return wijst(eersteWoord(naam));
	}

	/** Het eerste woord van het ruwe voorvoegsel, of "" als er geen spatie na minstens één teken staat. */
	static String eersteWoord(String naam) {
		String code = Zenders.ruwVoorvoegsel(naam);
		int spatie = code.indexOf(' ');
		// spatie < 1 covers both no space (-1) and a leading space (0). For example, "AR KD" gives
		// "AR".
		return spatie < 1 ? "" : code.substring(0, spatie);
	}

	/** Het land uit een gids-id die eindigt op een punt en twee letters; ".tv" telt niet. */
	static String vanGidsId(String gidsId) {
		int punt = gidsId == null ? -1 : gidsId.lastIndexOf('.');
		// "rtl4.nl" has its dot at 4 with length 7, so 7 - 4 = 3 and "NL" is looked up. "x.com"
		// and "x.t1" give "".
		if (punt < 0 || gidsId.length() - punt != 3) return "";
		char codeA = gidsId.charAt(punt + 1), codeB = gidsId.charAt(punt + 2);
		if (!Character.isLetter(codeA) || !Character.isLetter(codeB)) return "";
		String code = gidsId.substring(punt + 1).toUpperCase(Locale.ROOT);
		return code.equals("TV") ? "" : wijst(code);
	}

	/**
	 * Voegt "onbekend" eenmalig toe aan een niet-lege keuze. Een lege keuze blijft leeg.
	 * @return of de keuze veranderd is.
	 */
	static boolean vulAan(Context context) {
		if (Voorkeur.heeft(context, MERKTEKEN)) return false;
		Set<String> landen = keuze(context);
		boolean veranderd = !landen.isEmpty() && !landen.contains(ONBEKEND);
		if (veranderd) {
			landen.add(ONBEKEND);
			Voorkeur.zet(context, SLEUTEL, new JSONArray(new ArrayList<>(landen)));
			// The count excludes the "onbekend" that was just added.
			Log.i("player", "landen: " + ONBEKEND + " eenmalig bij de keuze van " + (landen.size() - 1) + " landen");
		}
		/** Ook een lege keuze krijgt het merkteken. */
		Voorkeur.zet(context, MERKTEKEN, true);
		return veranderd;
	}

	/** Telt per land de zenders in deze lijst, meest voorkomend voorop. */
	static List<Telling> inLijstPerZender(List<Zender> zenders) {
		Map<String, Integer> telling = new LinkedHashMap<>();
		for (Zender zender : zenders) {
			String land = vanZender(zender);
			// Zenders without a recognised country are left out, so no "onbekend" entry is
			// counted.
			if (land.isEmpty()) continue;
			Integer aantal = telling.get(land);
			telling.put(land, aantal == null ? 1 : aantal + 1);
		}
		return opGrootte(telling);
	}

	/** De tellingen, meest voorkomend eerst. */
	static List<Telling> opGrootte(Map<String, Integer> telling) {
		List<Telling> volgorde = new ArrayList<>(telling.size());
		for (Map.Entry<String, Integer> paar : telling.entrySet()) {
			volgorde.add(new Telling(paar.getKey(), paar.getValue()));
		}
		// Collections.sort is stable, so equal counts keep the order in which the countries were
		// first met.
		Collections.sort(volgorde, new Comparator<Telling>() {
			@Override
			public int compare(Telling een, Telling twee) {
				return twee.aantal - een.aantal;
			}
		});
		return volgorde;
	}

	/** De weergavenaam van een sleutel, of 0 als de sleutel onbekend is. */
	public static int naam(String sleutel) {
		// Checked first because ONBEKEND is not one of SLEUTELS.
		if (ONBEKEND.equals(sleutel)) return R.string.speler_land_onbekend;
		// A WIJST value that is missing from SLEUTELS gets 0 here.
		for (int i = 0; i < SLEUTELS.length; i++) if (SLEUTELS[i].equals(sleutel)) return NAMEN[i];
		return 0;
	}

	public static final class Telling {
		public final String sleutel;
		public final int aantal;

		Telling(String sleutel, int aantal) {
			this.sleutel = sleutel;
			this.aantal = aantal;
		}
	}

	/** Alle sleutels; NAMEN geeft op dezelfde plek de weergavenaam. */
	static final String[] SLEUTELS = {
			"afghanistan", "afrika", "albanie", "algerije", "arabisch", "armenie", "aruba", "australie", "azerbeidzjan", "bahrein", "belgie", "bosnie", "brazilie", "bulgarije", "canada",
			"cyprus", "denemarken", "dominicaanse_republiek", "duitsland", "egypte", "ex_joegoslavie", "finland", "frankrijk", "georgie", "griekenland", "hongarije", "ierland", "india", "irak",
			"iran", "israel", "italie", "jemen", "jordanie", "koerdisch", "koeweit", "kroatie", "latijns_amerika", "libanon", "libie", "luxemburg", "macedonie", "marokko", "mauritanie",
			"montenegro", "nederland", "noorwegen", "oekraine", "oman", "oostenrijk", "pakistan", "palestina", "polen", "portugal", "qatar", "roemenie", "rusland", "saoedi_arabie",
			"servie", "slovenie", "slowakije", "soedan", "spanje", "syrie", "tsjechie", "tunesie", "turkije", "turkmenistan", "vae", "verenigd_koninkrijk", "verenigde_staten", "zuid_korea",
			"zweden", "zwitserland" };
	/**
	 * Parallel to SLEUTELS: same length, same order.
	 */
	static final int[] NAMEN = {
			R.string.speler_land_afghanistan, R.string.speler_land_afrika, R.string.speler_land_albanie, R.string.speler_land_algerije, R.string.speler_land_arabisch,
			R.string.speler_land_armenie, R.string.speler_land_aruba, R.string.speler_land_australie, R.string.speler_land_azerbeidzjan, R.string.speler_land_bahrein, R.string.speler_land_belgie,
			R.string.speler_land_bosnie, R.string.speler_land_brazilie, R.string.speler_land_bulgarije, R.string.speler_land_canada, R.string.speler_land_cyprus, R.string.speler_land_denemarken,
			R.string.speler_land_dominicaanse_republiek, R.string.speler_land_duitsland, R.string.speler_land_egypte, R.string.speler_land_ex_joegoslavie, R.string.speler_land_finland,
			R.string.speler_land_frankrijk, R.string.speler_land_georgie, R.string.speler_land_griekenland, R.string.speler_land_hongarije, R.string.speler_land_ierland, R.string.speler_land_india,
			R.string.speler_land_irak, R.string.speler_land_iran, R.string.speler_land_israel, R.string.speler_land_italie, R.string.speler_land_jemen, R.string.speler_land_jordanie,
			R.string.speler_land_koerdisch, R.string.speler_land_koeweit, R.string.speler_land_kroatie, R.string.speler_land_latijns_amerika, R.string.speler_land_libanon, R.string.speler_land_libie,
			R.string.speler_land_luxemburg, R.string.speler_land_macedonie, R.string.speler_land_marokko, R.string.speler_land_mauritanie, R.string.speler_land_montenegro,
			R.string.speler_land_nederland, R.string.speler_land_noorwegen, R.string.speler_land_oekraine, R.string.speler_land_oman, R.string.speler_land_oostenrijk, R.string.speler_land_pakistan,
			R.string.speler_land_palestina, R.string.speler_land_polen, R.string.speler_land_portugal, R.string.speler_land_qatar, R.string.speler_land_roemenie, R.string.speler_land_rusland,
			R.string.speler_land_saoedi_arabie, R.string.speler_land_servie, R.string.speler_land_slovenie, R.string.speler_land_slowakije, R.string.speler_land_soedan, R.string.speler_land_spanje,
			R.string.speler_land_syrie, R.string.speler_land_tsjechie, R.string.speler_land_tunesie, R.string.speler_land_turkije, R.string.speler_land_turkmenistan, R.string.speler_land_vae,
			R.string.speler_land_verenigd_koninkrijk, R.string.speler_land_verenigde_staten, R.string.speler_land_zuid_korea, R.string.speler_land_zweden, R.string.speler_land_zwitserland };

	/** De gekozen landen, in de opgeslagen volgorde. */
	public static Set<String> keuze(Context context) {
		// Returns a fresh set each time. vulAan adds to it before storing it.
		return new LinkedHashSet<>(Voorkeur.lijst(context, SLEUTEL));
	}

	static final class Aanvulling {

		/**
		 * Version -1 matches what aanvullingVersie() reports when nothing has been loaded.
		 */
		static final Aanvulling LEEG = new Aanvulling(-1, Collections.<String, String>emptyMap());

		final int versie;
		final Map<String, String> codes;

		Aanvulling(int versie, Map<String, String> codes) {
			this.versie = versie;
			this.codes = codes;
		}
	}
}
