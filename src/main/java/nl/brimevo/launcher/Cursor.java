package nl.brimevo.launcher;

import android.view.KeyEvent;
import android.widget.ListView;

/** Zet de cursor in een lijst. */
final class Cursor {

    /** Geef de lijst focus en zet de cursor op het aangevinkte item. */
    static void naar(ListView lijst) {
        if (lijst == null) return;
        naar(lijst, lijst.getCheckedItemPosition());
    }

    /** Geef de lijst focus en zet de cursor op deze regel. */
    static void naar(final ListView lijst, int regel) {
        if (lijst == null) return;
        int aantal = lijst.getCount();
        // Zonder geldige regel begint de cursor bovenaan.
        if (regel == ListView.INVALID_POSITION || regel < 0 || regel >= aantal) regel = 0;
        lijst.requestFocus();
        if (aantal > 0) {
            final int doel = regel;
            // The selection is posted so it is applied after the current message, once
            // requestFocus has run.
            lijst.post(new Runnable() {
                @Override public void run() {
                    lijst.setSelection(doel);
                }
            });
        }
    }

    /**
     * Waar de cursor heen springt als hij de rand voorbij gaat: omhoog op regel
     * nul naar aantal, omlaag op regel aantal naar nul. Anders -1.
     */
    static int rondDoel(int toets, int regel, int aantal) {
        if (aantal < 1) return -1;
        // Positions run from 0 to aantal inclusive, so aantal is the last position, not a count.
        // With aantal 4, up on 0 gives 4 and down on 4 gives 0.
        if (toets == KeyEvent.KEYCODE_DPAD_UP && regel == 0) return aantal;
        if (toets == KeyEvent.KEYCODE_DPAD_DOWN && regel == aantal) return 0;
        return -1;
    }

    private Cursor() {}
}
