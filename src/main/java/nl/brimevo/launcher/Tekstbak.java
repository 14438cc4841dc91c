package nl.brimevo.launcher;

import java.util.HashMap;
import java.util.Map;

/** Geeft voor gelijke teksten steeds hetzelfde exemplaar terug, zodat ze maar één keer in het geheugen staan. */
final class Tekstbak {
  private final Map<String, String> bak = new HashMap<>();

  /** Het bewaarde exemplaar van deze tekst. */
  String zelfde(String woord) {
    // Empty text is returned but never stored.
    if (woord.isEmpty()) return "";
    String was = bak.get(woord);
    if (was != null) return was;
    // Key and value are the same object, so the first copy is the one kept.
    bak.put(woord, woord);
    return woord;
  }

}
