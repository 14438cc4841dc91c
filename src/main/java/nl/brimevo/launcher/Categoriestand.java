package nl.brimevo.launcher;

import java.util.List;

import org.json.JSONArray;

/** Onthoudt de namen van de categorieen. */
final class Categoriestand {

    private Categoriestand() {}

    private static volatile JSONArray namen;

    /** Bewaar de namen zonder lege; null laat de oude staan. */
    static void zet(List<String> namen) {
        if (namen == null) return;
        JSONArray arr = new JSONArray();
        for (String n : namen) {
            if (n != null && !n.isEmpty()) arr.put(n);
        }
        // A new array is built first and then published in one volatile write, so readers see the
        // old or the new list whole. nu() hands out this same instance.
        Categoriestand.namen = arr;
    }

    /** De onthouden namen, of null als er nog geen zijn gezet. */
    static JSONArray nu() {
        return namen;
    }
}
