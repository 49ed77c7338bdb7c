package util;

import java.util.ArrayList;

/**
 * Reads back the data files that the tasks write.
 */
public class LogEditor {

    /** The matrix of a file written by DJ.saveData(double[][], String); double[0][] when it holds none. */
    public static double[][] loadData(String fileName) {
        ArrayList<double[][]> data = DJ.loadData(fileName);
        return data.isEmpty() ? new double[0][] : data.get(0);
    }
}
