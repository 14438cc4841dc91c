/*
 * Runs the info overlay on top of the player, which shows details of the stream now playing and
 * refreshes them every second while the overlay is open. toon stores the stream, channel and
 * name/badge pair, fills every view through vul, then starts a tick on the main-thread Handler
 * that calls vul again each second. weg stops the tick and clears the stream, which also stops any
 * tick already queued. Key presses go through toets, which either toggles the second panel via
 * toonLaag or closes the overlay. processortekst keeps the previous CPU reading in fields, so each
 * reading depends on the one before it.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Format;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * De infolaag over de speler: gegevens over de stroom die nu speelt, elke seconde ververst
 * zolang de laag open is.
 */
final class Streaminfo {
	private final View wortel;
	private final Context context;
	private final TextView kop, kwaliteit, beeld, geluid, snelheid, vloeiend, volume, meer;
	private final TextView formaat, geluidsvorm, vooruit, verwerking, rechtstreeks, processor, geheugen, luidheid;
	private final View meerVlak, eersteVlak;
	static final long VASTHOUDEN_MS = Vasthouden.Gebaar.STREAMINFO_OMHOOG.drempelMs;
	private static final long TIK_MS = 1000;
	private final Handler hoofd = new Handler(Looper.getMainLooper());
	/**
	 * The tick ends itself once the overlay is hidden or weg has cleared stroom, so a post still
	 * queued after closing does nothing.
	 */
	private final Runnable tik = new Runnable() { public void run() {
		if (!staatOpen() || stroom == null) return;
		vul();
		hoofd.postDelayed(this, TIK_MS);
	}};
	// stand van de vorige meting, voor het processorverbruik tussen twee tikken
	private long vorigeTikken, vorigeTijdMs;
	private Stroom stroom;
	private Zender zender;
	private String[] naamEnMerkje;
	// uitgeklapt = de tweede laag met meer gegevens staat open
	private boolean uitgeklapt = false;

	Streaminfo(View wortel) {
		this.wortel = wortel;
		context = wortel.getContext();
		kop = wortel.findViewById(R.id.info_kop);
		kwaliteit = wortel.findViewById(R.id.info_kwaliteit);
		beeld = wortel.findViewById(R.id.info_beeld);
		geluid = wortel.findViewById(R.id.info_geluid);
		snelheid = wortel.findViewById(R.id.info_snelheid);
		vloeiend = wortel.findViewById(R.id.info_vloeiend);
		volume = wortel.findViewById(R.id.info_volume);
		meerVlak = wortel.findViewById(R.id.info_meer_vlak);
		eersteVlak = wortel.findViewById(R.id.info_eerste_vlak);
		meer = wortel.findViewById(R.id.info_meer);
		formaat = wortel.findViewById(R.id.info_formaat);
		geluidsvorm = wortel.findViewById(R.id.info_geluidsvorm);
		vooruit = wortel.findViewById(R.id.info_vooruit);
		verwerking = wortel.findViewById(R.id.info_verwerking);
		rechtstreeks = wortel.findViewById(R.id.info_rechtstreeks);
		processor = wortel.findViewById(R.id.info_processor);
		geheugen = wortel.findViewById(R.id.info_geheugen);
		luidheid = wortel.findViewById(R.id.info_luidheid);
	}

	boolean staatOpen() { return wortel.getVisibility() == View.VISIBLE; }

	void toon(Stroom stroom, Zender zender, String[] naamEnMerkje) {
		if (stroom == null) return;
		this.stroom = stroom;
		this.zender = zender;
		this.naamEnMerkje = naamEnMerkje;
		vul();
		toonLaag();
		wortel.setVisibility(View.VISIBLE);
		// Removing any pending tick first keeps repeated toon calls from starting parallel chains,
		// each of which would reschedule itself.
		hoofd.removeCallbacks(tik);
		hoofd.postDelayed(tik, TIK_MS);
	}

	private void vul() {
		// Index 0 is shown as the heading and index 1 as the badge; both need a channel and the
		// pair, otherwise the generic heading and an empty, hidden badge are used.
		boolean zender_bekend = zender != null && naamEnMerkje != null;
		String merkje = zender_bekend ? naamEnMerkje[1] : "";
		kop.setText(zender_bekend ? naamEnMerkje[0] : context.getString(R.string.speler_info_kop));
		kwaliteit.setText(merkje);
		kwaliteit.setVisibility(merkje.isEmpty() ? View.GONE : View.VISIBLE);
		Format beeldformaat = stroom.beeldformaat();
		// With no player the audio format stays null, which the text helpers show as unknown.
		Format audioFormat = stroom.speler() == null ? null : stroom.speler().getAudioFormat();
		beeld.setText(beeldnaam(beeldformaat));
		geluid.setText(geluidnaam(audioFormat));
		snelheid.setText(snelheidtekst(stroom.doorvoer()));
		vloeiend.setText(vloeiendtekst(stroom.haperingen()));
		formaat.setText(formaattekst(beeldformaat));
		geluidsvorm.setText(geluidsvormtekst(audioFormat));
		vooruit.setText(vooruittekst(stroom));
		verwerking.setText(context.getString("software".equals(Decoderkeuze.stand(context))
				? R.string.speler_info_eigen : R.string.speler_info_toestel));
		rechtstreeks.setText(context.getString(Tunneling.aan(context)
				? R.string.speler_info_aan : R.string.speler_info_uit));
		processor.setText(processortekst());
		geheugen.setText(geheugentekst());
		vulVolume(stroom.geluidsniveau());
	}

	// De volumeregel en de gemeten luidheid, uit de stand van de luidheidsregeling.
private void vulVolume(Geluidsniveau g) {
	double db = g.nuDb();
	double lufs = g.gemetenLufs();
	boolean langs = g.langsDeSchakel();
	// Only the size of the step is shown, rounded: -3.6 dB gives "4", and the chosen string says
	// whether that is softer or louder.
	String sterkte = String.valueOf(Math.round(Math.abs(db)));
	int tekstId;
	// Only the first matching case applies: off, then not live, then passed through, then not yet
	// measured (NaN), then too small to notice, else softer or louder by the sign of db.
	if (!g.staatAan()) tekstId = R.string.speler_info_uit;
	else if (!g.isLive()) tekstId = R.string.speler_info_volume_film;
	else if (langs) tekstId = R.string.speler_info_volume_langs;
	else if (Double.isNaN(lufs)) tekstId = R.string.speler_info_volume_meet;
	else if (!Luidheid.merkbaar(db)) tekstId = R.string.speler_info_volume_gelijk;
	else tekstId = db < 0 ? R.string.speler_info_volume_zachter : R.string.speler_info_volume_harder;
	volume.setText(context.getString(tekstId, sterkte));
	Locale taal = Taal.getoond(context);
	// Formatting with the shown UI language sets the decimal mark, so -2.5 dB in Dutch becomes
	// "-2,5"; %+ forces a sign, e.g. "+1,0".
	String lufsTekst = String.format(taal, "%.1f", lufs);
	String dbTekst = String.format(taal, "%+.1f", db);
	String begrensd = String.valueOf(g.begrensd());
	String luidTekst;
	if (Double.isNaN(lufs)) luidTekst = context.getString(R.string.speler_info_onbekend);
	else {
		int begrensdPercent = g.begrensd();
		// A limited percentage above zero selects the longer string that also reports it.
		luidTekst = begrensdPercent > 0
				? context.getString(R.string.speler_info_luidheid_begrensd, lufsTekst, dbTekst, begrensd)
				: context.getString(R.string.speler_info_luidheid_waarde, lufsTekst, dbTekst);
	}
	luidheid.setText(luidTekst);
}

	// Het processorverbruik van dit proces sinds de vorige meting, in procenten van één kern.
	// Bij de eerste meting of een onleesbare stand: 'onbekend'.
	private String processortekst() {
		long nu = System.currentTimeMillis();
		long tikken = eigenTikken();
		if (tikken < 0) return context.getString(R.string.speler_info_onbekend);
		long vorige = vorigeTikken, vorigAt = vorigeTijdMs;
		// The new reading is stored before the checks, so the first call only seeds the state and
		// the next tick can compute a difference.
		vorigeTikken = tikken;
		vorigeTijdMs = nu;
		// A zero previous time means no earlier reading; a clock that did not move forward would
		// make the divisor zero or negative.
		if (vorigAt == 0 || nu <= vorigAt) return context.getString(R.string.speler_info_onbekend);
		// Example: 50 ticks in 1000 ms at 100 ticks per second gives 50*1000/(100*1000) = 0.5,
		// shown as "50"; ticks from all threads add up, so the value can pass 100.
		double procent = (tikken - vorige) * 1000.0 / (tikkenPerSeconde() * (nu - vorigAt));
		return context.getString(R.string.speler_info_procent, String.valueOf(Math.round(procent * 100)));
	}

	// De eigen CPU-tikken uit /proc/self/stat (utime+stime, velden 14 en 15) - -1 als dat
	// niet te lezen is.
	private long eigenTikken() {
		try (BufferedReader lezer = new BufferedReader(new FileReader("/proc/self/stat"))) {
			String ruw = lezer.readLine();
			if (ruw == null) return -1;
			// The process name in parentheses may contain spaces, so splitting starts after the
			// last ')'; +2 skips ") ".
			int sluithaak = ruw.lastIndexOf(')');
			if (sluithaak < 0) return -1;
			String[] velden = ruw.substring(sluithaak + 2).split(" ");
			if (velden.length < 13) return -1;
			// After that cut the state field (field 3) is index 0, so fields 14 and 15 sit at
			// indexes 11 and 12.
			return Long.parseLong(velden[11]) + Long.parseLong(velden[12]);
		} catch (Exception | LinkageError e) {
			return -1;
		}
	}

	// Tikken per seconde van de klok; 100 als het toestel het niet zegt.
	private long tikkenPerSeconde() {
		try {
			// The clock rate is asked from the OS; a non-positive answer or any throwable falls
			// through to 100.
			long waarde = Os.sysconf(OsConstants._SC_CLK_TCK);
			if (waarde > 0) return waarde;
		} catch (Throwable e) { }
		return 100;
	}

	// Het geheugen: gebruikt tegen het maximum van de runtime, in MB.
	private String geheugentekst() {
		Runtime rt = Runtime.getRuntime();
		// Used heap is total minus free; integer division by 1 MiB truncates, so 1.9 MB shows as
		// 1.
		long gebruikt = (rt.totalMemory() - rt.freeMemory()) / 1_048_576;
		long maximum = rt.maxMemory() / 1_048_576;
		return context.getString(R.string.speler_info_geheugen_waarde,
				String.valueOf(gebruikt), String.valueOf(maximum));
	}

	// OK/Enter klapt de tweede laag open of dicht; iedere andere toets sluit de infolaag.
	boolean toets(int wat) {
		// Returning true marks every key as handled, including the ones that close the overlay.
		if (wat != KeyEvent.KEYCODE_DPAD_CENTER && wat != KeyEvent.KEYCODE_ENTER) {
			weg();
			return true;
		}
		return wisselMeer();
	}

	boolean wisselMeer() {
		uitgeklapt = !uitgeklapt;
		toonLaag();
		return true;
	}

	void weg() {
		hoofd.removeCallbacks(tik);
		stroom = null;
		zender = null;
		wortel.setVisibility(View.GONE);
	}

	// Toont de tweede laag als hij uitgeklapt is; waar de lagen wisselen verdwijnt de eerste dan.
	private void toonLaag() {
		meerVlak.setVisibility(uitgeklapt ? View.VISIBLE : View.GONE);
		// A resource boolean decides per configuration whether the second panel replaces the first
		// or appears next to it.
		boolean lagenWisselen = context.getResources().getBoolean(R.bool.streaminfo_lagen_wisselen);
		eersteVlak.setVisibility(uitgeklapt && lagenWisselen ? View.GONE : View.VISIBLE);
		Toetsen.zet(meer, uitgeklapt ? R.string.speler_info_minder : R.string.speler_info_meer);
	}

	private String beeldnaam(Format f) {
		// The height picks the label: 2160 gives 4K, 1080 Full HD, 720 HD, and 576 falls through
		// to the width-by-height text.
		if (f == null || f.height <= 0) return context.getString(R.string.speler_info_onbekend);
		if (f.height >= 2000) return "4K";
		if (f.height >= 1000) return "Full HD";
		if (f.height >= 700) return "HD";
		return context.getString(R.string.speler_info_punten, String.valueOf(f.width), String.valueOf(f.height));
	}

	private String geluidnaam(Format f) {
		if (f == null || f.channelCount <= 0) return context.getString(R.string.speler_info_onbekend);
		switch (f.channelCount) {
			case 1: return "Mono";
			case 2: return "Stereo";
			case 6: return "5.1";
			case 8: return "7.1";
			// Channel counts without a name are shown as the bare number.
			default: return String.valueOf(f.channelCount);
		}
	}

	private String snelheidtekst(long bitsPerSecond) {
		if (bitsPerSecond <= 0) return context.getString(R.string.speler_info_onbekend);
		// Dividing as long first truncates: 4,567,890 bit/s gives 45, then 4.5.
		double mbit = bitsPerSecond / 100_000 / 10.0; // op 0,1 mbit afgekapt
		return context.getString(R.string.speler_info_mbit, String.valueOf(mbit));
	}

	private String vloeiendtekst(int haperingen) {
		return haperingen == 0 ? context.getString(R.string.speler_info_ja)
			: context.getString(R.string.speler_info_onderbroken, String.valueOf(haperingen));
	}

	private String formaattekst(Format f) {
		if (f == null) return context.getString(R.string.speler_info_onbekend);
		String grootte = f.width > 0 && f.height > 0
			? context.getString(R.string.speler_info_punten, f.width, f.height) : "";
		String soort = soortnaam(f.sampleMimeType);
		if (grootte.isEmpty()) return soort;
		return soort.isEmpty() ? grootte : grootte + ", " + soort;
	}

	private String geluidsvormtekst(Format f) {
		if (f == null) return context.getString(R.string.speler_info_onbekend);
		String soort = soortnaam(f.sampleMimeType);
		// Only a null MIME type gives unknown; an unlisted type is shown as its raw MIME string.
		return soort.isEmpty() ? context.getString(R.string.speler_info_onbekend) : soort;
	}

	// De voorraad in de speler in seconden, en wat er vastgehouden wordt in MB.
	private String vooruittekst(Stroom s) {
		// The buffered duration in ms is cut to whole seconds by integer division.
		long voorraad = s.speler() == null ? 0 : s.speler().getTotalBufferedDuration();
		return context.getString(R.string.speler_info_vooruit_waarde,
			String.valueOf(voorraad / 1000), String.valueOf(s.vastgehoudenMb()));
	}

	private String soortnaam(String mime) {
		if (mime == null) return "";
		switch (mime) {
			case "audio/eac3": return "Dolby Digital Plus";
			case "audio/ac3": return "Dolby Digital";
			case "audio/mp4a-latm": return "AAC";
			case "audio/mpeg": return "MP3";
			case "audio/mpeg-L2": return "MP2";
			case "audio/opus": return "Opus";
			case "video/avc": return "H.264";
			case "video/hevc": return "H.265";
			case "video/av01": return "AV1";
			case "video/x-vnd.on2.vp9": return "VP9";
			case "video/mp4v-es": return "MPEG-4";
			case "video/mpeg2": return "MPEG-2";
			default: return mime;
		}
	}
}
