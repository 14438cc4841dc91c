package nl.brimevo.launcher;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Vraagt het venster om een schermstand met dezelfde resolutie waarvan de
 * verversing een veelvoud is van het beeldtempo. Het blijft een voorkeur:
 * het toestel beslist.
 */
final class Schermstand
{
	static final String SLEUTEL	= "beeldtempo";
	static final String UIT		= "uit";

	/** Toegestane relatieve afwijking van een veelvoud van het beeldtempo. */
	private static final float MARGE = 0.0003F;

	private final Activity	scherm;

	private int				gevraagd;
	private float			voorTempo;
	private boolean			eenKeerGemeld;
	private boolean			voorkeurGemeld;

	Schermstand(Activity scherm)
	{
		this.scherm = scherm;
	}

	static boolean aan(Context ctx)
	{
		// A missing key reads as the empty string, so only the value "uit" switches this off.
		return !UIT.equals(Voorkeur.tekst(ctx, SLEUTEL, ""));
	}

	/** Kent het scherm van deze activity een andere verversing bij dezelfde resolutie? */
	boolean kanIets()
	{
		Display scherm = display();

		return scherm != null && kanIets(standen(scherm), stand(scherm.getMode()));
	}

	/** Hetzelfde voor het standaardscherm, zonder activity. */
	static boolean kanIets(Context ctx)
	{
		try {
			DisplayManager disman = ctx.getSystemService(DisplayManager.class);
			Display scherm = disman == null ? null : disman.getDisplay(Display.DEFAULT_DISPLAY);

			return scherm != null && kanIets(standen(scherm), stand(scherm.getMode()));
		}
		catch (Throwable vastgelopen) {
			return false;
		}
	}

	static boolean kanIets(List<Stand> standen, Stand nu)
	{
		if (nu == null)
			return false;

		for (Stand stand : standen)
			if (stand.breed == nu.breed && stand.hoog == nu.hoog && Math.abs(stand.hz - nu.hz) >= 0.01F)
				return true;

		return false;
	}

	/**
	 * Zet het scherm op een stand die bij het beeldtempo past, als die er is.
	 */
	void volg(float tempo, String zendernaam, String uitleg)
	{
		// The negated comparison also rejects NaN, not just zero and negative rates.
		if (!(tempo > 0) || !aan(scherm))
			return;

		Display monitor = display();

		if (monitor == null)
			return;

		List<Stand> standen	= standen(monitor);
		Stand	   toestel	= stand(monitor.getMode());

		if (!kanIets(standen, toestel)) {
			// Logged once per instance so every call does not repeat it.
			if (!eenKeerGemeld) {
				eenKeerGemeld = true;

				float nu = toestel != null ? toestel.hz : 0;
				Log.i("player", "hz: dit scherm kent alleen " + Beeldtempo.tekst(nu) + " Hz, niets te wisselen");
			}

			return;
		}

		meldVoorkeurVanHetToestel();

		Stand gekozen = kies(standen, toestel, tempo);

		/* Al gevraagd: niets opnieuw zetten. */
		if (gekozen == null || gekozen.id == gevraagd)
			return;

		// toestel is non-null here, because kanIets returns false when it is null.
		Log.i("player", "hz: " + zendernaam + " " + Beeldtempo.tekst(tempo) + " beelden/s (" + uitleg + "), scherm " + Beeldtempo.tekst(toestel.hz) + " > " + Beeldtempo.tekst(gekozen.hz) + " Hz");

		zet(gekozen.id);
		voorTempo = tempo;
	}

	/** Laat de keuze van de schermstand weer aan het toestel. */
	void terug()
	{
		// 0 means nothing was requested, so there is nothing to undo.
		if (gevraagd == 0)
			return;

		Log.i("player", "hz: terug naar de stand van het toestel (was voor " + Beeldtempo.tekst(voorTempo) + " beelden/s)");

		zet(0);
	}

	/**
	 * @param id 0 laat de keuze aan het toestel
	 */
	private void zet(int id)
	{
		Window				venster	= scherm.getWindow();
		WindowManager.LayoutParams	attributen	= venster.getAttributes();

		// Attributes are written back only on a change.
		if (attributen.preferredDisplayModeId != id) {
			attributen.preferredDisplayModeId = id;
			venster.setAttributes(attributen);
		}

		gevraagd = id;
	}

	/**
	 * De snelste stand met dezelfde resolutie waarvan de verversing een veelvoud
	 * is van het tempo; null als er geen is of als het toestel er al op staat.
	 */
	static Stand kies(List<Stand> standen, Stand toestel, float tempo)
	{
		if (toestel == null || !(tempo > 0))
			return null;

		Stand beste	= null;

		for (Stand stand : standen) {
			if (stand.breed != toestel.breed || stand.hoog != toestel.hoog)
				continue;

			float	verhouding	= stand.hz / tempo;
			float	veelvoud	= Math.round(verhouding);

			// The rate must be a whole multiple of at least 1 within MARGE. 120 / 24 = 5 passes.
			// 60 / 24 = 2.5 rounds to 3 and is off by 0.17, so it is skipped.
			if (veelvoud < 1 || Math.abs(verhouding - veelvoud) / veelvoud > MARGE)
				continue;

			// Among all matches the highest refresh rate wins.
			if (beste == null || stand.hz > beste.hz)
				beste = stand;
		}

		// Returns null when the device is already at the best rate, so nothing is requested.
		if (beste == null || Math.abs(beste.hz - toestel.hz) < 0.01F)
			return null;

		return beste;
	}

	/**
	 * Meldt eenmalig hoe het toestel is ingesteld voor het aanpassen van de
	 * beeldsnelheid aan de content.
	 */
	private void meldVoorkeurVanHetToestel()
	{
		// The user preference is read only on API level 31 and later.
		if (voorkeurGemeld || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
			return;

		voorkeurGemeld = true;

		try {
			DisplayManager disman = scherm.getSystemService(DisplayManager.class);
			int wens = disman.getMatchContentFrameRateUserPreference();

			String tekst = wens == DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS	? "altijd"
						 : wens == DisplayManager.MATCH_CONTENT_FRAMERATE_NEVER		? "nooit"
					     : wens == DisplayManager.MATCH_CONTENT_FRAMERATE_SEAMLESSS_ONLY ? "alleen naadloos"
						 : "onbekend";

			Log.i("player", "hz: het toestel staat op " + tekst + " (Beeldsnelheid aanpassen aan content)");
		}
		catch (Throwable vastgelopen) {
			Log.w("player", "hz: de stand van het toestel is niet te lezen", vastgelopen);
		}
	}

	private Display display()
	{
		// Any failure yields null, which callers treat as no display.
		try {
			return scherm.getWindowManager().getDefaultDisplay();
		}
		catch (Throwable vastgelopen) {
			return null;
		}
	}

	private static List<Stand> standen(Display scherm)
	{
		List<Stand> lijst = new ArrayList<>();

		for (Display.Mode stand : scherm.getSupportedModes())
			lijst.add(stand(stand));

		return lijst;
	}

	private static Stand stand(Display.Mode stand)
	{
		if (stand == null)
			return null;

		return new Stand(stand.getModeId(), stand.getPhysicalWidth(), stand.getPhysicalHeight(), stand.getRefreshRate());
	}

	static final class Stand
	{
		final int	id;
		final int	breed;
		final int	hoog;
		final float	hz;

		Stand(int id, int breed, int hoog, float hz)
		{
			this.id		= id;
			this.breed	= breed;
			this.hoog	= hoog;
			this.hz		= hz;
		}
	}
}
