package nl.brimevo.launcher;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Het beeld bij een radiozender: het logo, de naam en eventueel het land van de zender.
 */
final class Radiobeeld {

    private final View wortel;
    private final Context context;
    private final ImageView logo;
    private final TextView land;
    private final TextView naam;
    private final Laadstreepjes streepjes;

    /**
     * Welke zender dit beeld al toont; dezelfde zender opnieuw tonen doet niets.
     */
    private String van = "";

    /**
     * The view must contain all radio_ ids used below; findViewById results are not checked.
     */
    Radiobeeld(View beeld) {
        wortel = beeld;
        context = beeld.getContext();
        logo = wortel.findViewById(R.id.radio_logo);
        land = wortel.findViewById(R.id.radio_land);
        naam = wortel.findViewById(R.id.radio_naam);
        streepjes = wortel.findViewById(R.id.radio_streepjes);
        Merknaam.zet(wortel.findViewById(R.id.radio_merk));
        zetMerk();
    }

    /**
     * Het partnermerk op het radiobeeld.
     */
    void zetMerk() {
        Partnermerk.toon(wortel.findViewById(R.id.radio_merk),
                wortel.findViewById(R.id.radio_logo_in_plaats), null, 0);
    }

    /**
     * Staat dit beeld al open?
     */
    boolean staatOpen() {
        return wortel.getVisibility() == View.VISIBLE;
    }

    /**
     * Toont deze zender, met zijn naam en, als dat er is, het land.
     */
    void toon(Zender zender, Profiel profielen, String naamtekst, String landtekst) {
        if (zender == null) return;
        // Dezelfde zender staat al open: niets te doen.
        if (staatOpen() && zender.sleutel().equals(van)) return;
        van = zender.sleutel();

        // null and "" both count as no country. The view then becomes GONE and takes no space.
        boolean metLand = landtekst != null && !landtekst.isEmpty();
        land.setText(metLand ? landtekst : "");
        land.setVisibility(metLand ? View.VISIBLE : View.GONE);

        naam.setText(naamtekst);

        // Hidden before the new station's logo is set.
        logo.setVisibility(View.GONE);
        // Pixel size from the dimen, passed as the last argument.
        int maat = context.getResources().getDimensionPixelSize(R.dimen.speler_radio_logo);
        Logos.toonZender(logo, null, zender.logo,
                Logos.terugval(context, Zenders.logosleutel(zender.naam, profielen)), maat);

        wortel.setVisibility(View.VISIBLE);
    }

    void weg() {
        // Clearing van makes the next toon always redraw, even for the same station.
        van = "";
        wortel.setVisibility(View.GONE);
    }
}
