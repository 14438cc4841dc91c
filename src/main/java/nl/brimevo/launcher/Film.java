package nl.brimevo.launcher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Een film uit de lijst, met zijn uitvoeringen. */
public final class Film implements Tegel {

    public final String sleutel;
    public final String naam;
    public String cover;
    public final String groep;

    /** {@code 0} betekent geen jaar. */
    public final int jaar;

    public String bron = "";

    public final List<Uitvoering> uitvoeringen = new ArrayList<>();

    public List<Kenmerken.Merkje> merkjes = new ArrayList<>();
    public long rij;

    public long laag;

    public float deel;
    public boolean uitgekeken;
    public boolean nieuw;
    public boolean opDeLijst;

    Film(String sleutel, String naam, int jaar, String groepIn, String icoon) {
        // Null texts become empty strings, so these fields are never null.
        this.sleutel = sleutel == null ? "" : sleutel;
        this.naam = naam == null ? "" : naam;
        this.jaar = jaar;
        this.groep = groepIn == null ? "" : groepIn;
        this.cover = icoon == null ? "" : icoon;
    }

    @Override
    public List<Kenmerken.Merkje> merkjes() {
        return merkjes;
    }

    @Override
    public String naam() {
        return naam;
    }

    @Override
    public String onder(Context context) {
        // The year is shown only when above 0, since 0 means no year.
        return jaar > 0 ? context.getString(R.string.film_naam_jaar, naam, jaar) : naam;
    }

    @Override
    public String cover() {
        return cover;
    }

    @Override
    public String groep() {
        return groep;
    }

    @Override
    public boolean nieuw() {
        return nieuw;
    }

    /** Deze film als zender, met het adres van de gegeven uitvoering. */
    public Zender alsZender(String id, Uitvoering doel) {
        // Uses the film's key, name and cover together with the version's group and address; doel
        // must not be null.
        return new Zender(id, sleutel, naam, doel.groep, cover, doel.adres, "film");
    }

    /** De eerste uitvoering, of een lege met de groep van de film als er geen is. */
    public Uitvoering eerste() {
        // Never null: without versions, an empty one carrying the film's group is returned.
        return uitvoeringen.isEmpty() ? new Uitvoering("", groep, "") : uitvoeringen.get(0);
    }

    /** Eén uitvoering van de film: merk, groep en adres. */
    public static final class Uitvoering {
        public final String merk;
        public final String groep;
        public final String adres;

        Uitvoering(String merk, String groepIn, String adres) {
            // Null becomes an empty string, as in Film.
            this.merk = merk == null ? "" : merk;
            this.groep = groepIn == null ? "" : groepIn;
            this.adres = adres == null ? "" : adres;
        }
    }
}
