/*
 * Drives a dialog view that reports a channel not playing and offers two or three choices, moved
 * through with D-pad up and down and confirmed with center or Enter. toon fills the title,
 * explanation and choice rows and makes the view visible; toets and the row click listeners move
 * or act on the cursor; doen and terug hide the view and then pass the choice to one of the Kant
 * callbacks. The choice rows are rebuilt from knoppen whenever the cursor moves, so the activated
 * row always follows the cursor.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Venster dat meldt dat een zender niet speelt, met de keuzes begrepen,
 * opnieuw proberen en een andere bron.
 */
public class Terugvalvenster {
    private static final int BEGREPEN = 0;
    private static final int OPNIEUW = 1;
    private static final int ANDERE = 2;

    private final View wortel;
    private final Context context;
    private final Kant kant;
    private final TextView titel;
    private final TextView uitleg;
    private final LinearLayout keuzes;

    /**
     * Order of the choices as shown; toon replaces it, so it holds either two or three entries.
     */
    private int[] knoppen = {BEGREPEN, OPNIEUW, ANDERE};
    /**
     * Holds a choice value such as ANDERE, not a row position; plekVan maps it back to an index in
     * knoppen.
     */
    private int cursor;

    public interface Kant {
        void naBegrepen();
        void naOpnieuw();
        void naAndereBron();
    }

    public Terugvalvenster(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        titel = wortel.findViewById(R.id.terugval_titel);
        uitleg = wortel.findViewById(R.id.terugval_uitleg);
        keuzes = wortel.findViewById(R.id.terugval_keuzes);
        wortel.setBackground(Vormen.venster(context));
        Toetsen.zet(wortel.findViewById(R.id.terugval_hint), R.string.terugval_hint);
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /** Met {@code andereBron} vervalt de keuze opnieuw en krijgt het
     *  venster een andere titel. */
    public void toon(String zender, String reden, boolean andereBron) {
        // Reset before the rows are built, so each showing starts on the first choice.
        cursor = BEGREPEN;
        knoppen = andereBron ? new int[]{BEGREPEN, ANDERE} : new int[]{BEGREPEN, OPNIEUW, ANDERE};
        titel.setText(context.getString(andereBron ? R.string.bron_verlopen_titel_van : R.string.terugval_titel, zender));
        uitleg.setText(context.getString(R.string.terugval_uitleg, reden));
        vulKeuzes();
        wortel.setVisibility(View.VISIBLE);
        // Posted so focus is requested on a later pass of the UI thread, after the visibility
        // change has been applied.
        wortel.post(new Runnable() {
            @Override
            public void run() {
                wortel.requestFocus();
            }
        });
    }

    public void weg() {
        wortel.setVisibility(View.GONE);
    }

    private void vulKeuzes() {
        keuzes.removeAllViews();
        for (int knop : knoppen) {
            String tekst;
            if (knop == OPNIEUW) tekst = context.getString(R.string.terugval_opnieuw);
            else if (knop == ANDERE) tekst = context.getString(R.string.terugval_andere);
            else tekst = context.getString(R.string.terugval_begrepen);
            keuzes.addView(keuze(knop, tekst));
        }
    }

    private View keuze(final int welke, String tekst) {
        View rij = LayoutInflater.from(context).inflate(R.layout.instel_regel, keuzes, false);
        ((TextView) rij.findViewById(R.id.instel_naam)).setText(tekst);
        ((TextView) rij.findViewById(R.id.instel_waarde)).setText("");
        // Only set when the row is created; moving the cursor rebuilds all rows instead of
        // updating this flag.
        rij.setActivated(cursor == welke);
        rij.setForeground(Vormen.knop(context));
        rij.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is set first because doen acts on the cursor, not on the clicked row.
                cursor = welke;
                doen();
            }
        });
        return rij;
    }

    public boolean toets(int code) {
        // Returns false while hidden so the key can be handled elsewhere; while shown every key is
        // consumed, even keys that move nothing.
        if (!staatOpen()) return false;
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            doen();
            return true;
        }
        int p = plekVan(cursor);
        // Movement stays within bounds: with knoppen {BEGREPEN, ANDERE} and cursor ANDERE, p is 1,
        // so down does nothing and up moves to BEGREPEN.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN && p < knoppen.length - 1) cursor = knoppen[p + 1];
        else if (code == KeyEvent.KEYCODE_DPAD_UP && p > 0) cursor = knoppen[p - 1];
        else return true;
        vulKeuzes();
        return true;
    }

    private int plekVan(int waarde) {
        for (int i = 0; i < knoppen.length; i++) {
            if (knoppen[i] == waarde) return i;
        }
        // A value not in knoppen falls back to the first position.
        return 0;
    }

    /** Terug sluit het venster als "begrepen". */
    public boolean terug() {
        if (!staatOpen()) return false;
        // The view is hidden before the callback runs, so a callback that calls toon again leaves
        // the window visible.
        weg();
        kant.naBegrepen();
        return true;
    }

    private void doen() {
        // The cursor is copied before hiding; any value other than OPNIEUW or ANDERE is handled as
        // begrepen.
        int gekozen = cursor;
        weg();
        if (gekozen == OPNIEUW) kant.naOpnieuw();
        else if (gekozen == ANDERE) kant.naAndereBron();
        else kant.naBegrepen();
    }
}
