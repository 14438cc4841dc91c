/*
 * Checks two build outputs under Robolectric: the XMLTV reader turns a guide into callback rows,
 * and the network security config resource is linked under the xml type.
 */
package nl.brimevo.launcher;

import static org.junit.Assert.assertEquals;

import android.content.res.XmlResourceParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build: compiled classes run under Robolectric and the linked resources answer to R.java's ids. */
@RunWith(RobolectricTestRunner.class)
public class BouwTest {

    @Test
    public void eenGidsWordtGelezen() throws Exception {
        // The second programme has no stop and an empty title, and the test expects only the first
        // to reach the callback.
        String gids = "<tv><programme start=\"20260101120000 +0100\" stop=\"20260101130000 +0100\" channel=\"een.nl\">"
                + "<title lang=\"nl\">Journaal &amp; weer</title></programme>"
                + "<programme start=\"20260101130000 +0000\" channel=\"twee.nl\"><title/></programme></tv>";
        List<String> gelezen = new ArrayList<>();
        int aantal = Xmltv.lees(new StringReader(gids),
                (zender, start, stop, titel) -> gelezen.add(zender + "|" + start + "|" + stop + "|" + titel));
        assertEquals(1, aantal);
        // Times come out as epoch milliseconds, with the +0100 offset applied, and stop minus
        // start is 3,600,000, one hour; the &amp; entity arrives decoded as "&".
        assertEquals("een.nl|1767265200000|1767268800000|Journaal & weer", gelezen.get(0));
    }

    @Test
    public void hetNetwerkbeleidIsGelinkt() throws Exception {
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.netwerk);
        // The parser starts before the document's first tag, so this advances until the root
        // element is current.
        while (xml.getEventType() != XmlResourceParser.START_TAG) {
            xml.next();
        }
        assertEquals("network-security-config", xml.getName());
        assertEquals("xml", RuntimeEnvironment.getApplication().getResources().getResourceTypeName(R.xml.netwerk));
    }
}
