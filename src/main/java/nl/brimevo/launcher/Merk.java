/*
 * Holds the single log tag constant for the app's log calls.
 */
package nl.brimevo.launcher;

/**
 * De logtag van de app, zodat adb logcat -s player alles toont.
 */
final class Merk {
    private Merk() {}

    static final String TAG = "player";
}
