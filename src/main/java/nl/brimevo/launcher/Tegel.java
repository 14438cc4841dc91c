package nl.brimevo.launcher;

import android.content.Context;

import java.util.List;

/**
 * Een tegel in de balk of rij.
 */
public interface Tegel {

    String naam();

    String groep();

    boolean nieuw();

    List<Kenmerken.Merkje> merkjes();

    /** De tekst onder de tegel. */
    String onder(Context context);

    String cover();
}
