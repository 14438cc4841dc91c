package nl.brimevo.launcher;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Het laadvenster: een titel, een uitleg, een tellerregel, een hint en een voortgangsbalk.
 * Bij het wisselen staan alleen titel, uitleg en hint erop.
 */
public class Laadscherm {

	private final View wortel;
	private final Context context;

	private final TextView titel;
	private final TextView uitleg;
	private final TextView aantal;
	private final TextView hint;
	private final Voortgang balk;

	/** Verwacht aantal (zie "gedaan"); onbekend wanneer 0. */
	private int verwacht;

	private boolean blokkeert = true;

	public Laadscherm(View wortel) {
		this.wortel = wortel;
		context = wortel.getContext();
		titel = wortel.findViewById(R.id.laden_titel);
		uitleg = wortel.findViewById(R.id.laden_uitleg);
		aantal = wortel.findViewById(R.id.laden_aantal);
		hint = wortel.findViewById(R.id.laden_hint);
		balk = wortel.findViewById(R.id.laden_balk);
		wortel.setBackground(Vormen.venster(context));
	}

	public boolean staatOpen() {
		return wortel.getVisibility() == View.VISIBLE;
	}

	/** Onwaar tijdens het wisselen, waar in de gewone laadstand. */
	public boolean blokkeert() {
		return blokkeert;
	}

	/** Toont het wisselen naar een streek, zonder teller en balk. */
	public void toonWissel(String streek) {
		blokkeert = false;
		// Resetting verwacht means a vordering during the switch leaves the hidden bar alone.
		verwacht = 0;
		titel.setText(context.getString(R.string.laden_wissel_titel, streek));
		uitleg.setText(R.string.laden_wissel_uitleg);
		Toetsen.zet(hint, R.string.laden_wissel_hint);
		aantal.setVisibility(View.GONE);
		balk.setVisibility(View.GONE);
		wortel.setVisibility(View.VISIBLE);
	}

	/**
	 * @param kanalen het verwachte aantal; bepaalt of de balk zichtbaar is.
	 */
	public void toon(int kanalen) {
		verwacht = Math.max(0, kanalen);
		blokkeert = true;
		titel.setText(R.string.laden_titel);
		// Negative counts are clamped to 0, so they count as unknown: no bar, and the count-only
		// wording.
		uitleg.setText(verwacht > 0 ? R.string.laden_uitleg_bekend : R.string.laden_uitleg);
		Toetsen.zet(hint, R.string.laden_hint);
		aantal.setVisibility(View.VISIBLE);
		aantal.setText(R.string.laden_begin);
		balk.setVisibility(verwacht > 0 ? View.VISIBLE : View.GONE);
		// Each toon starts the bar from empty, even when the window was already open.
		balk.zet(0);
		wortel.setVisibility(View.VISIBLE);
	}

	/**
	 * Met een bekend verwacht aantal toont de regel "gedaan van verwacht" en loopt de balk mee,
	 * anders telt hij alleen oplopend.
	 */
	public void vordering(int gedaan) {
		// Progress that arrives after weg() is dropped, so a late update cannot change the text of
		// a hidden window.
		if (!staatOpen()) return;
		if (verwacht > 0) {
			// With verwacht 200 and gedaan 50, the bar is set to 0.25.
			balk.zet((float) gedaan / verwacht);
			aantal.setText(context.getResources().getQuantityString(R.plurals.laden_aantal_van,
					verwacht, Sectiemenu.opgemaakt(context, gedaan), Sectiemenu.opgemaakt(context, verwacht)));
		} else aantal.setText(context.getResources().getQuantityString(R.plurals.laden_aantal,
				gedaan, Sectiemenu.opgemaakt(context, gedaan)));
	}

	public void weg() {
		wortel.setVisibility(View.GONE);
	}
}
