/*
 * Drives a two-button reminder dialog for one broadcast. toon fills the title and a line with the
 * channel name and start time, builds the choice list, shows the root view and focuses it. The
 * owner forwards keys to toets, which moves a cursor left or right and redraws the buttons so the
 * highlight follows it. Enter, centre or a click calls doen, which hides the dialog and passes the
 * chosen action to Kant. knoppen, cursor and staatAl are shared by all these steps and are reset
 * on each toon.
 */
package nl.brimevo.launcher;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Herinnervenster {

    /**
     * doen calls exactly one of these after hiding the dialog, and only when a channel and
     * broadcast were set by toon.
     */
    public interface Kant {
        void naHerinneren(Zender zender, Gids.Uitzending uitzending);
        void naKijken(Zender zender, Gids.Uitzending uitzending);
    }

    private static final int HERINNEREN = 0;
    private static final int KIJKEN = 1;

    private final View wortel;
    private final Context context;
    private final Kant kant;

    private final TextView titel;
    private final TextView regel;
    private final TextView hint;
    private final LinearLayout keuzes;
    private final SimpleDateFormat klok;

    /**
     * Choice codes in display order; cursor is an index into this list, not a code.
     */
    private final List<Integer> knoppen = new ArrayList<>();
    private int cursor;
    /**
     * When true, the line and the first button use the texts for a reminder that is already set.
     */
    private boolean staatAl;

    private Zender zender;
    private Gids.Uitzending uitzending;

    public Herinnervenster(View wortel, Kant kant) {
        this.wortel = wortel;
        this.context = wortel.getContext();
        this.kant = kant;
        this.titel = wortel.findViewById(R.id.herinneren_titel);
        this.regel = wortel.findViewById(R.id.herinneren_regel);
        this.hint = wortel.findViewById(R.id.herinneren_hint);
        this.keuzes = wortel.findViewById(R.id.herinneren_keuzes);
        this.klok = new SimpleDateFormat("HH:mm", Taal.getoond(context));
        wortel.setBackground(Vormen.venster(context));
    }

    public boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    public void toon(Zender zender, Gids.Uitzending uitzending, String zendernaam,
                     boolean staatAl, boolean spelerIsOffline) {
        this.zender = zender;
        this.uitzending = uitzending;
        this.staatAl = staatAl;

        // A start time of 20:30 shows as "20:30" (24-hour clock).
        String uur = klok.format(uitzending.start);
        titel.setText(uitzending.titel);
        regel.setText(context.getString(
                staatAl ? R.string.herinner_regel_gezet : R.string.herinner_regel, zendernaam, uur));

        knoppen.clear();
        // The remind button is always first, so cursor 0 selects it on every opening; watch is
        // added only when the player is online.
        knoppen.add(HERINNEREN);
        if (!spelerIsOffline) {
            knoppen.add(KIJKEN);
        }
        cursor = 0;

        Toetsen.zet(hint, knoppen.size() > 1
                ? R.string.herinner_hint : R.string.herinner_hint_een);
        vulKeuzes();

        wortel.setVisibility(View.VISIBLE);
        // Focus is requested in a posted task, so it runs after the change to visible.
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

    /**
     * Every button is rebuilt rather than updated, which is how the activated highlight follows a
     * cursor change.
     */
    private void vulKeuzes() {
        keuzes.removeAllViews();
        for (int i = 0; i < knoppen.size(); i++) {
            int keuze = knoppen.get(i);
            String naam;
            if (keuze == KIJKEN) {
                naam = context.getString(R.string.herinner_kijken);
            } else {
                naam = context.getString(staatAl ? R.string.herinner_weg : R.string.herinner_herinneren);
            }
            // Each button except the last gets an end margin, which puts the gap only between the
            // buttons.
            keuzes.addView(keuze(i, naam, i < knoppen.size() - 1));
        }
    }

    private View keuze(final int plek, String naam, boolean opZij) {
        View knop = LayoutInflater.from(context).inflate(R.layout.instel_regel, keuzes, false);
        ((TextView) knop.findViewById(R.id.instel_naam)).setText(naam);
        ((TextView) knop.findViewById(R.id.instel_waarde)).setText("");

        LinearLayout.LayoutParams plaats = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (opZij) {
            plaats.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.speler_regel_ruimte));
        }
        knop.setLayoutParams(plaats);
        knop.setActivated(cursor == plek);
        knop.setForeground(Vormen.knop(context));
        knop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is set before doen so a click acts on the clicked button, not on the
                // highlighted one.
                cursor = plek;
                doen();
            }
        });
        return knop;
    }

    /**
     * Returns false only while the dialog is closed; while open it takes every key, even unhandled
     * ones, so none reaches the screen behind it.
     */
    public boolean toets(int toets, KeyEvent toetsopdracht) {
        if (!staatOpen()) {
            return false;
        }
        // Repeats from a held key are swallowed, so holding a key neither moves the cursor
        // repeatedly nor confirms twice.
        if (toetsopdracht != null && toetsopdracht.getRepeatCount() > 0) {
            return true;
        }
        if (toets == KeyEvent.KEYCODE_DPAD_CENTER || toets == KeyEvent.KEYCODE_ENTER) {
            doen();
            return true;
        }
        if (toets == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The cursor stops at the ends: with two buttons, right on index 1 leaves it at 1 and
            // redraws nothing.
            if (cursor < knoppen.size() - 1) {
                cursor++;
                vulKeuzes();
            }
            return true;
        }
        if (toets == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (cursor > 0) {
                cursor--;
                vulKeuzes();
            }
        }
        return true;
    }

    private void doen() {
        Zender z = zender;
        Gids.Uitzending u = uitzending;
        // The choice is read before hiding; an empty list, as before the first toon, falls back to
        // remind.
        int gekozen = knoppen.isEmpty() ? HERINNEREN : knoppen.get(cursor);
        weg();
        // Without a channel or broadcast the dialog still closes but no callback is made.
        if (z == null || u == null) {
            return;
        }
        if (gekozen == KIJKEN) {
            kant.naKijken(z, u);
        } else {
            kant.naHerinneren(z, u);
        }
    }
}
