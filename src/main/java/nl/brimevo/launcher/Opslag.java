package nl.brimevo.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Opslag {
    public static final String TAG = "player";

    private Opslag() {}

    /**
     * De map van de speler.
     *
     * @return de map, of <strong>null</strong> als het externe geheugen er niet is.
     */
    public static File dir(Context context) {
        // Callers must handle null when external storage is not available.
        return context.getExternalFilesDir(null);
    }

    /** De externe cachemap, of de interne als die er niet is. */
    public static File cache(Context context) {
        File dir = context.getExternalCacheDir();
        // The internal cache dir is the fallback, so this never returns the external null.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * Schrijft eerst naar een tijdelijk bestand ernaast en zet dat daarna in één keer op zijn plek, zodat een
     * lezer nooit een half bestand ziet.
     */
    public static synchronized void schrijfHeel(File bestand, String inhoud) throws IOException {
        // The ".bezig" name is fixed per target. Class-level synchronized keeps two writers in
        // this process from sharing it.
        File tijdelijk = new File(bestand.getAbsolutePath() + ".bezig");
        try (FileOutputStream uit = new FileOutputStream(tijdelijk)) {
            // The text is always written as UTF-8, whatever the device default.
            uit.write(inhoud.getBytes(StandardCharsets.UTF_8));
        }
        // The temp file sits in the same directory, so the rename stays on one filesystem. On
        // failure the temp file is removed and the old file is left untouched.
        if (!tijdelijk.renameTo(bestand)) {
            tijdelijk.delete();
            throw new IOException(bestand.getName() + " niet op zijn plek te zetten");
        }
    }
}
