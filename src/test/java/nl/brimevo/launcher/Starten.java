package nl.brimevo.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * De start: SpelerActivity zoals de launcher van een tv hem opent, op het {@link Toestel} met de
 * stubs als servers; de bestanden van de app houden wat het dashboard geschreven zou hebben: het
 * adres van het dashboard en, tenzij {@code -Dkoppelen=ja}, de zenderbronnen bij de IPTV-stub.
 * Daarna gaan de toetsen van {@code -Dtoetsen} (namen van KeyEvent.KEYCODE_ zonder voorvoegsel)
 * één voor één in, met de hoofdlus en de antwoorden van het netwerk ertussen afgewacht, en komen
 * de teksten op het scherm en een PNG ervan ({@code -Dbeeld}) eruit.
 *
 * <pre>mvn -B -q test -Dtest=Starten -Dtoetsen=DPAD_DOWN,DPAD_CENTER,BACK -Dbeeld=target/scherm.png</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Starten {

    @Test
    public void start() throws Exception {
        try (Toestel toestel = new Toestel()) {
            if (!"ja".equals(System.getProperty("koppelen"))) toestel.metBron();
            toestel.start();
            System.out.println("== gestart ==");
            for (String tekst : toestel.teksten()) System.out.println("  " + tekst);
            for (String toets : System.getProperty("toetsen", "").split(",")) {
                if (toets.trim().isEmpty()) continue;
                toestel.druk(toets);
                System.out.println("== na " + toets.trim() + " ==");
                for (String tekst : toestel.teksten()) System.out.println("  " + tekst);
            }
            View scherm = toestel.speler.getWindow().getDecorView();
            File beeld = new File(System.getProperty("beeld", "target/scherm.png"));
            Bitmap pixels = Bitmap.createBitmap(scherm.getWidth(), scherm.getHeight(), Bitmap.Config.ARGB_8888);
            scherm.draw(new Canvas(pixels));
            try (FileOutputStream uit = new FileOutputStream(beeld)) {
                pixels.compress(Bitmap.CompressFormat.PNG, 100, uit);
            }
            System.out.println("== beeld: " + beeld.getAbsolutePath() + " ==");
        }
    }
}
