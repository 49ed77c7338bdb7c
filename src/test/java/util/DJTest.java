/*
 * Checks that files written by DJ.saveData read back unchanged through DJ.loadData and
 * LogEditor.loadData, and that a missing file gives an empty result and an error line on standard
 * output. Each test writes its own file in the working directory.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Test;

public class DJTest {

    @Test
    public void sampleDataSavedIsLoadedBack() {
        // The small negative and large values mean the round trip must keep sign and magnitude
        // exactly.
        double[][] data = {{0.0, 0.001, 0.002}, {2.5, -1.0e-9, 500.0}};
        DJ.saveData(data, "DJTest_sample.dat");
        assertArrayEquals(data, LogEditor.loadData("DJTest_sample.dat"));
    }

    @Test
    public void weightsSavedAreLoadedBackInTheirOrderAndShapes() {
        ArrayList<double[][]> weights = new ArrayList<double[][]>();
        weights.add(new double[][] {{0.1, -0.2, 0.3}, {0.4, 0.5, -0.6}});
        weights.add(new double[][] {{1.5, -2.5}});
        weights.add(new double[][] {{7.0}});
        // Three matrices but only two names, yet three matrices in the same shapes come back.
        DJ.saveData(new String[] {"first", "second"}, weights, "DJTest_weights.dat");
        ArrayList<double[][]> loaded = DJ.loadData("DJTest_weights.dat");
        assertEquals(3, loaded.size());
        for (int k = 0; k < 3; k++) assertArrayEquals(weights.get(k), loaded.get(k));
    }

    @Test
    public void missingFileGivesAnErrorLineAndNoData() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured so the error line can be checked; the finally restores it even when
        // an assertion fails.
        System.setOut(new PrintStream(printed));
        try {
            assertTrue(DJ.loadData("DJTest_missing.dat").isEmpty());
            assertEquals(0, LogEditor.loadData("DJTest_missing.dat").length);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("***** ERROR *****"));
    }
}
