/*
 * Tests the statistics, list-string, case-ID and barycentric helpers with small worked inputs.
 * mainOutput, also used by SpectralisTest, captures what a main method prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 38-41 of shared/JOBS.md: CC_Statistics, ListIO, ParseCaseID, Barycentric. */
public class UtilitiesTest {

    /**
     * Swaps System.out for a buffer and restores it in finally even if main throws; anything
     * printed meanwhile by other threads is captured too.
     */
    static String mainOutput(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test public void ccStatisticsComputesOrderStatisticsAndMoments() {
        // Sorted as 1, 2, 3, 4, 10 with mean 4. Deviations 6, -2, 0, -3, -1 give squares summing
        // to 50, so 50 / 5 = 10. Cubes sum to 180 and 180 / 5 = 36, fourth powers sum to 1394 and
        // 1394 / 5 = 278.8, and 1.25 is 5 / 4.
        CC_Statistics s = new CC_Statistics(new double[] {10, 2, 4, 1, 3});
        assertEquals(1.0, s.min(), 0.0);
        assertEquals(10.0, s.max(), 0.0);
        assertEquals(3.0, s.median(), 0.0);
        // 0.25 of the last index 4 is index 1 in the sorted data, the value 2; the median is index
        // 2, the value 3.
        assertEquals(2.0, s.percentile(0.25), 0.0);
        assertEquals(4.0, s.mean(), 1e-12);
        assertEquals(10.0, s.variance(), 1e-12);
        assertEquals(1.25, s.toSampleStatistic(), 1e-12);
        assertEquals(36.0, s.skewness(), 1e-12);
        assertEquals(278.8, s.kurtosis(), 1e-9);
        assertTrue(mainOutput(() -> CC_Statistics.main(new String[0])).contains("Means are:"));
    }

    @Test public void ccStatisticsGivesNaNWithoutEnoughSamples() {
        // An empty sample gives NaN for every statistic.
        CC_Statistics empty = new CC_Statistics(new float[0]);
        assertTrue(Double.isNaN(empty.min()));
        assertTrue(Double.isNaN(empty.median()));
        assertTrue(Double.isNaN(empty.mean()));
        // One sample has a max but no variance or sample statistic.
        CC_Statistics one = new CC_Statistics(Arrays.asList(5.0f));
        assertEquals(5.0, one.max(), 0.0);
        assertTrue(Double.isNaN(one.variance()));
        assertTrue(Double.isNaN(one.toSampleStatistic()));
        CC_Statistics two = new CC_Statistics(new double[] {1, 2});
        // Fractions outside 0 to 1 give NaN rather than an exception.
        assertTrue(Double.isNaN(two.percentile(2.5)));
        assertTrue(Double.isNaN(two.percentile(-1.5)));
    }

    @Test public void listIORoundTripsNestedLists() {
        String inner = ListIO.toString(Arrays.asList("a", "b", "c"));
        // The outer list holds already-bracketed strings, so parsing must keep a nested bracket
        // group as one element.
        String outer = ListIO.toString(Arrays.asList(inner, "d", inner));
        List<String> parsed = ListIO.parseList(outer);
        assertEquals(Arrays.asList(inner, "d", inner), parsed);
        assertEquals(Arrays.asList("a", "b", "c"), ListIO.parseList(parsed.get(0)));
        // A bracketed element counts as one entry, giving two.
        assertEquals(2, ListIO.parseList("[[a],b]").size());
        assertTrue(mainOutput(() -> ListIO.main(new String[0])).contains("twoLevelParsed = [[a, b, c], [a, b, c]]"));
    }

    @Test public void listIORefusesMalformedStrings() {
        // Each malformed input paired with the part of the error message it must produce.
        String[][] cases = {
            {"a]", "does not start with '['"},
            {"[a", "does not end with ']'"},
            {"[a][b]", "extraneous characters"},
            {"[[a]", "reached end of string"},
        };
        for (String[] c : cases) {
            try {
                ListIO.parseList(c[0]);
                fail(c[0]);
            } catch (RuntimeException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test public void parseCaseIDWithAndWithoutAnOctPart() {
        String s = File.separator;
        // With an "_OCT" folder, the case number, the eye and the last path part are joined by the
        // separator; without one, the last part alone is the ID.
        assertEquals("23_OD_scan", new ParseCaseID(s + "data" + s + "23" + s + "OD_OCT" + s + "scan").getCaseID("_"));
        assertEquals("7-OS", new ParseCaseID("study" + s + "7" + s + "OS_OCT").getCaseID("-"));
        assertEquals("case12", new ParseCaseID(s + "data" + s + "case12").getCaseID("_"));
    }

    @Test public void barycentricWeightsRoundTrip() {
        // A right triangle with vertices (0,0), (4,0) and (0,2).
        Barycentric b = new Barycentric(0, 0, 4, 0, 0, 2);
        double[] a = b.toUVW(0, 0);
        assertEquals(1.0, a[0], 1e-12);
        assertEquals(0.0, a[1], 1e-12);
        // 0.5·(0,0) + 0.25·(4,0) + 0.25·(0,2) = (1, 0.5), so these weights must map back to the
        // same point.
        double[] uvw = b.toUVW(1, 0.5);
        assertEquals(0.5, uvw[0], 1e-12);
        assertEquals(0.25, uvw[1], 1e-12);
        assertEquals(0.25, uvw[2], 1e-12);
        double[] xy = b.toXY(uvw[0], uvw[1], uvw[2]);
        assertEquals(1.0, xy[0], 1e-12);
        assertEquals(0.5, xy[1], 1e-12);
    }
}
