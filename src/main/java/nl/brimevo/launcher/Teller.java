/*
 * Callbacks for receiving a count of titles and a start signal.
 */
package nl.brimevo.launcher;

public interface Teller {
    void titels(int aantal);

    void begonnen();
}
