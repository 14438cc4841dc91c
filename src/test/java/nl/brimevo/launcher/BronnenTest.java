/*
 * Scans the app's Java sources for every R.type.name reference and checks each against the
 * compiled resources. The first test resolves every reference to its id and asks the resource
 * table for its type. The second inflates every referenced layout.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** De bronnen in res/ die de code gebruikt, zoals R.java ze noemt. */
@RunWith(RobolectricTestRunner.class)
public class BronnenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Elke R.soort.naam in de code, zonder android.R en de R van andere pakketten. */
    private static Set<String> gebruikt(String soort) throws IOException {
        // The lookbehind rejects an R preceded by a word character or a dot, so android.R.x.y and
        // other packages' R are skipped; group 1 is the type and group 2 the name.
        Pattern r = Pattern.compile("(?<![\\w.])R\\.(" + soort + ")\\.(\\w+)");
        Set<String> namen = new TreeSet<>();
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        try (Stream<Path> bestanden = Files.walk(Paths.get("src/main/java/nl/brimevo/launcher"))) {
            for (Path p : (Iterable<Path>) bestanden::iterator) {
                // Path.endsWith compares whole name elements, so this skips only a file named
                // exactly R.java.
                if (!p.toString().endsWith(".java") || p.endsWith("R.java")) continue;
                Matcher m = r.matcher(Files.readString(p));
                while (m.find()) namen.add(m.group(1) + "." + m.group(2));
            }
        }
        return namen;
    }

    @Test
    public void elkeBronVanDeCodeBestaatInDeGoedeSoort() throws Exception {
        Set<String> namen = gebruikt("\\w+");
        // Guards against a scan that finds nothing, for example from a wrong directory, which
        // would let the loop pass vacuously.
        assertTrue(namen.size() > 1000);
        for (String naam : namen) {
            String soort = naam.substring(0, naam.indexOf('.'));
            // Each type is a nested class such as R$string, and the static field's value is the
            // resource id.
            int id = Class.forName("nl.brimevo.launcher.R$" + soort)
                    .getField(naam.substring(soort.length() + 1)).getInt(null);
            assertEquals(naam, soort, context.getResources().getResourceTypeName(id));
        }
    }

    @Test
    public void elkeLayoutVanDeCodeLaatZichOpblazen() throws Exception {
        Set<String> namen = gebruikt("layout");
        // Pins the number of distinct layouts the code names, so an added or removed layout shows
        // up here.
        assertEquals(18, namen.size());
        for (String naam : namen) {
            int id = R.layout.class.getField(naam.substring("layout.".length())).getInt(null);
            // A parent is passed with attachToRoot false so the root's layout parameters are
            // resolved without attaching.
            assertNotNull(naam, LayoutInflater.from(context).inflate(id, new FrameLayout(context), false));
        }
    }
}
