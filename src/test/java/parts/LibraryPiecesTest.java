/*
 * Drives each plain-Java library piece through its public calls, with one expected result per
 * check, no Android runtime and no state shared between tests.
 */
package parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.geometry.Point;
import executor.ExecutorProvider;
import io.handle.EmptyHandle;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import player.metrics.WeightedPercentileEstimator;
import text.TextSplitter;
import text.util.CharSequenceUtils;
import text.util.PropertiesFormatter;
import util.clock.SystemClock;

/** The plain-Java library pieces, each through its public calls. */
public class LibraryPiecesTest {

    @Test
    public void splitsTextOnACharKeepingEmptyPieces() {
        // The two adjacent commas leave an empty piece between them, which is kept, giving four
        // pieces.
        assertEquals(Arrays.asList("a", "b", "", "c"), TextSplitter.onChar(',').split("a,b,,c"));
    }

    @Test
    public void formatsPropertiesPaddedUnderATitle() {
        Properties props = new Properties();
        props.setProperty("host", "local");
        String text = PropertiesFormatter.formatProperties(props, "Conn");
        assertTrue(text.contains("============== Conn =============="));
        // The expected line is built with padRight itself, padding the key to 28 columns, so the
        // test does not hard-code the spaces.
        assertTrue(text.contains(PropertiesFormatter.padRight("host", 28, ' ') + ":  local"));
    }

    @Test
    public void countsAndFindsCharacters() {
        // Matches do not overlap: after "aa" at index 0 the search resumes at index 2, so only one
        // is counted.
        assertEquals(1, CharSequenceUtils.countOccurrences("aaa", "aa"));
        assertTrue(CharSequenceUtils.contains("abc", "zc"));
    }

    @Test
    public void weightedMedianOfASlidingWindow() {
        WeightedPercentileEstimator estimator = new WeightedPercentileEstimator(10);
        estimator.addSample(2, 1f);
        estimator.addSample(3, 2f);
        estimator.addSample(5, 3f);
        // Weights 2, 3 and 5 hold the values 1, 2 and 3. Half the total weight, 5, is first
        // reached at value 2.
        assertEquals(2f, estimator.getPercentile(0.5f), 0f);
        estimator.addSample(10, 7f); // pushes the older samples out of the window
        assertEquals(7f, estimator.getPercentile(0.5f), 0f);
    }

    @Test
    public void executorRunsTasksAndClockAndHandleWork() throws Exception {
        ExecutorService executor = ExecutorProvider.getFactory().newExecutorService(Executors.defaultThreadFactory(), null);
        // The timeout makes a stuck executor fail the test instead of hanging it.
        assertEquals("done", executor.submit(() -> "done").get(5, TimeUnit.SECONDS));
        executor.shutdown();
        long before = System.currentTimeMillis();
        assertTrue(SystemClock.getInstance().now() >= before);
        assertSame(EmptyHandle.obtain(true, null), EmptyHandle.obtain(false, null));
        // Both coordinates print as doubles, so the 2 shows as 2.0.
        assertEquals("[1.5/2.0]", new Point(1.5, 2).toString());
    }
}
