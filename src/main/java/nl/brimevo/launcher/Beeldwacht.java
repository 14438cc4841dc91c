package nl.brimevo.launcher;

/**
 * Merkt of het getoonde beeld stilstaat terwijl de positie doorloopt, en
 * begrenst hoe vaak er per zender ingegrepen mag worden.
 */
final class Beeldwacht {

	/** Zoveel beelden moeten binnen TEMPO_VENSTER_MS getoond zijn voordat stilstand telt. */
	static final int TEMPO_BEELDEN = 20;
	/** Venster waarin TEMPO_BEELDEN geteld wordt. */
	static final long TEMPO_VENSTER_MS = 3000L;

	/** Zo lang moet het aantal getoonde beelden gelijk blijven. */
	static final long STIL_MS = 3000L;
	/** Zoveel moet de positie in die tijd minstens verder zijn. */
	static final long POSITIE_MIN_MS = 2400L;

	/** Hoogstens zoveel ingrepen per zender binnen INGRIJPEN_VENSTER_MS. */
	static final int INGRIJPEN_MAX = 3;
	static final long INGRIJPEN_VENSTER_MS = 600_000L;

	private static final int RING = 6;

	private long[] ingegrepen = new long[INGRIJPEN_MAX];
	private int ingrepen;
	private String zender = "";
	/** Of het remmen voor deze zender al gemeld is. */
	private boolean geremdGemeld;

	/** Ring van recente monsters: tijd en aantal getoonde beelden. */
	private long[] tijden = new long[RING];
	private long[] getoonden = new long[RING];
	private int monsters;
	private long laatsteGetoond = -1;
	private long sindsMs;
	private long positieSinds;
	private long ingevoerdSinds;
	/** Of er in het laatste venster genoeg beelden getoond zijn. */
	private boolean tempoGehaald;

	/**
	 * Frame tracking starts over; the per-zender ingrepen are kept.
	 */
	void reset() {
		monsters = 0;
		laatsteGetoond = -1;
		tempoGehaald = false;
	}

	/**
	 * True als er geen nieuw beeld meer getoond wordt, terwijl het tempo eerder gehaald werd,
	 * STIL_MS verstreken is en de positie minstens POSITIE_MIN_MS verder is.
	 */
	boolean stil(long nu, long getoond, long ingevoerd, long positie) {
		bewaar(nu, getoond);
		if (laatsteGetoond < 0 || getoond < laatsteGetoond) {       // eerste monster of teller liep terug: opnieuw beginnen
			onthoud(nu, getoond, ingevoerd, positie);
			tempoGehaald = false;
			return false;
		}
		if (getoond > laatsteGetoond) {                             // nieuw beeld getoond
			// onthoud must run before erbijInVenster, which counts from laatsteGetoond.
			onthoud(nu, getoond, ingevoerd, positie);
			tempoGehaald = erbijInVenster(nu) >= TEMPO_BEELDEN;
			return false;
		}
		// geen nieuw beeld: tijd en positie beslissen
		return tempoGehaald && (nu - sindsMs) >= STIL_MS && (positie - positieSinds) >= POSITIE_MIN_MS;
	}

	/**
	 * Of er ingegrepen mag worden, met hoogstens INGRIJPEN_MAX ingrepen per zender
	 * binnen INGRIJPEN_VENSTER_MS; het remmen wordt eenmaal gemeld.
	 */
	Besluit besluit(String zender, long nu) {
		// `zender` must not be null. A new zender starts with no ingrepen and an unannounced
		// brake.
		if (!zender.equals(this.zender)) {
			this.zender = zender;
			ingrepen = 0;
			geremdGemeld = false;
		}
		int teller = 0;
		// Only slots written so far are read. After a zender change the old times stay in the
		// array, but `ingrepen` is 0, so none of them count.
		for (int i = 0; i < Math.min(ingrepen, INGRIJPEN_MAX); i++)
			if (nu - ingegrepen[i] <= INGRIJPEN_VENSTER_MS)
				teller++;
		if (teller < INGRIJPEN_MAX) {
			// The array is a ring of the last INGRIJPEN_MAX times. The fourth ingreep overwrites
			// slot 0, which holds the oldest.
			ingegrepen[ingrepen % INGRIJPEN_MAX] = nu;
			ingrepen++;
			// After an allowed ingreep, the next brake is announced again.
			geremdGemeld = false;
			return Besluit.INGRIJPEN;
		}
		if (geremdGemeld)
			return Besluit.GEREMD;
		geremdGemeld = true;
		return Besluit.GEREMD_MELDEN;
	}

	enum Besluit { INGRIJPEN, GEREMD_MELDEN, GEREMD }

	/** Tijd sinds het laatste nieuwe beeld, 0 zonder monster. */
	long stilSinds(long nu) {
		if (laatsteGetoond < 0)
			return 0;
		return nu - sindsMs;
	}

	/** Toename van `ingevoerd` sinds het laatste nieuwe beeld, 0 zonder monster. */
	long ingevoerdErbij(long ingevoerd) {
		return laatsteGetoond < 0 ? 0 : ingevoerd - ingevoerdSinds;
	}

	/** Onthoudt de stand bij het laatst getoonde beeld. */
	private void onthoud(long tijd, long getoond, long ingevoerd, long positie) {
		laatsteGetoond = getoond;
		sindsMs = tijd;
		positieSinds = positie;
		ingevoerdSinds = ingevoerd;
	}

	/** Schrijft een monster (tijd en getoonde beelden) in de ring. */
	private void bewaar(long tijd, long getoond) {
		int plek = monsters % RING;
		tijden[plek] = tijd;
		getoonden[plek] = getoond;
		monsters++;
	}

	/** Beelden getoond sinds het oudste monster binnen TEMPO_VENSTER_MS. */
	private long erbijInVenster(long nu) {
		int aantal = Math.min(monsters, RING);
		long oudste = -1;
		long oudsteTijd = Long.MAX_VALUE;
		for (int i = 0; i < aantal; i++) {
			long tijd = tijden[i];
			// The ring is not in time order, so the smallest time inside the window is searched
			// for.
			if (nu - tijd <= TEMPO_VENSTER_MS && tijd < oudsteTijd) {
				oudsteTijd = tijd;
				oudste = getoonden[i];
			}
		}
		return oudste < 0 ? 0 : laatsteGetoond - oudste;
	}
}
