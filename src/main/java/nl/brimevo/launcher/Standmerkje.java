package nl.brimevo.launcher;

import android.view.View;
import android.widget.ImageView;

/**
 * Het merkje op een tegel: gezien, begonnen of op de kijklijst, elk met een omschrijving voor
 * schermlezers.
 */
final class Standmerkje {

    private Standmerkje() { }

    /** Zet het merkje voor deze film, of verbergt het zonder film of zonder stand. */
    static void zet(ImageView plaats, Film film) {
        // Every branch sets the visibility itself, because an earlier call may have hidden or
        // shown this view.
        if (film == null) {
            plaats.setVisibility(View.GONE);
            return;
        }
        // Order sets priority: watched beats started, and started beats the watchlist, so a
        // started film on the list shows only the started badge.
        if (film.uitgekeken) {
            plaats.setImageResource(R.drawable.actie_gezien);
            plaats.setContentDescription(plaats.getContext().getString(R.string.tegel_gezien_merkje));
            plaats.setVisibility(View.VISIBLE);
        } else if (film.deel > 0) {
            plaats.setImageResource(R.drawable.actie_begonnen);
            plaats.setContentDescription(plaats.getContext().getString(R.string.tegel_begonnen_merkje));
            plaats.setVisibility(View.VISIBLE);
        } else if (film.opDeLijst) {
            plaats.setImageResource(R.drawable.actie_kijklijst);
            plaats.setContentDescription(plaats.getContext().getString(R.string.tegel_kijklijst_merkje));
            plaats.setVisibility(View.VISIBLE);
        } else {
            plaats.setVisibility(View.GONE);
        }
    }

    /** Bij een serie alleen het kijklijstmerkje. */
    static void zetSerie(ImageView plaats, Serie serie) {
        // A series only ever gets the watchlist badge.
        if (serie == null || !serie.opDeLijst) {
            plaats.setVisibility(View.GONE);
            return;
        }
        plaats.setImageResource(R.drawable.actie_kijklijst);
        plaats.setContentDescription(plaats.getContext().getString(R.string.tegel_kijklijst_merkje));
        plaats.setVisibility(View.VISIBLE);
    }
}
