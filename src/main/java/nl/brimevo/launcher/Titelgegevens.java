package nl.brimevo.launcher;

/**
 * Wat de bibliotheek van een titel weet behalve naam en plot: het genre, het
 * jaar, het TMDB-nummer en het tijdstip van toevoeging.
 *
 * Waar iets ontbreekt of niet klopt, is het leeg of nul.
 */
final class Titelgegevens {

	/** Het langste genre dat bewaard wordt; de rest wordt afgekapt. */
	static final int GENRE_HOOGSTENS = 200;

	/** 1 januari 2000 en 1 januari 2100, in seconden. */
	private static final long VROEGST = 946_684_800L;
	/**
	 * The range check in tijdstip includes VROEGST and excludes LAATST, so exactly 4_102_444_800
	 * gives 0.
	 */
	private static final long LAATST  = 4_102_444_800L;

	/** Het lege exemplaar. */
	static final Titelgegevens GEEN = new Titelgegevens("", 0, "", 0L);

	final String genre;
	final int    jaar;
	final String tmdb;
	final long   toegevoegd;

	Titelgegevens(String genre, int jaar, String tmdb, long toegevoegd) {
		this.genre      = genre == null ? "" : genre;
		this.jaar       = jaar;
		this.tmdb       = tmdb == null ? "" : tmdb;
		this.toegevoegd = toegevoegd;
	}

	/**
	 * Bouwt het uit vijf ruwe waarden: het genre, twee kandidaten voor het jaar,
	 * de TMDB-sleutel en het tijdstip van toevoeging.
	 *
	 * Het jaar komt uit de eerste kandidaat, en alleen als die niets oplevert
	 * uit de tweede.
	 */
	static Titelgegevens uit(String genre, String titelJaar, String opnameJaar,
	                         String tmdb, String toegevoegd) {
		String g = genre == null ? "" : genre.trim();
		// Trimming comes before the cut, so leading spaces never use up the 200 characters.
		if (g.length() > GENRE_HOOGSTENS) g = g.substring(0, GENRE_HOOGSTENS);

		int jaar = Infotekst.jaarUit(titelJaar == null ? null : titelJaar.trim());
		// The second candidate is consulted only when the first gives 0, so a usable title year
		// always wins.
		if (jaar == 0) jaar = Infotekst.jaarUit(opnameJaar == null ? null : opnameJaar.trim());

		return new Titelgegevens(g, jaar, id(tmdb), tijdstip(toegevoegd));
	}

	/**
	 * Alleen iets dat op een TMDB-nummer lijkt: hoogstens tien cijfers en niet
	 * nul. Al het andere wordt leeg.
	 */
	static String id(String waarde) {
		if (waarde == null) return "";
		String w = waarde.trim();
		if (w.isEmpty() || w.length() > 10) return "";
		for (int i = 0; i < w.length(); i++) if (w.charAt(i) < '0' || w.charAt(i) > '9') return "";
		// Only digits reach this point and there are at most ten, so parseLong cannot throw. "000"
		// becomes empty, but "0123" is kept as written, leading zero included.
		if (Long.parseLong(w) == 0L) return "";
		return w;
	}

	/** Ruw naar schoon: een tijdstip in seconden tussen 2000 en 2100, anders 0. */
	static long tijdstip(String waarde) {
		if (waarde == null) return 0L;
		try {
			long t = Long.parseLong(waarde.trim());
			if (t >= VROEGST && t < LAATST) return t;
		} catch (NumberFormatException ignored) {}
		return 0L;
	}
}
