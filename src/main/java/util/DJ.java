package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;

import view.GraphViewerLauncher;
import view.PatternViewerLauncher;

/**
 * Static helpers of the tasks: printing, viewers, random order and data files.
 * <br>
 * print ends the line, print_ does not, _print starts a new line first and ends the line,
 * _print_ starts a new line first and does not end it.
 */
public class DJ {

    public static void print(String label) {
        System.out.println(label);
    }

    public static void print(String label, Object value) {
        System.out.println(label + format(value));
    }

    public static void print_(String label) {
        System.out.print(label);
    }

    public static void print_(String label, Object value) {
        System.out.print(label + format(value));
    }

    public static void _print(String label) {
        System.out.println();
        print(label);
    }

    public static void _print(String label, Object value) {
        System.out.println();
        print(label, value);
    }

    public static void _print_(String label) {
        System.out.println();
        print_(label);
    }

    /** A double[] on one line separated by commas, a double[][] one row a line, else the value. */
    private static String format(Object value) {
        if (value instanceof double[]) {
            StringBuilder line = new StringBuilder();
            for (double v : (double[]) value) {
                line.append(line.length() == 0 ? "" : ", ").append(v);
            }
            return line.toString();
        }
        if (value instanceof double[][]) {
            StringBuilder rows = new StringBuilder();
            for (double[] row : (double[][]) value) {
                rows.append("\n").append(format(row));
            }
            return rows.toString();
        }
        return String.valueOf(value);
    }

    //-- ビューア ----------------------------------------

    public static PatternViewerLauncher pattern(int type, double[][] data, String title) {
        return new PatternViewerLauncher(new double[][][] {data}, new String[] {title});
    }

    /** The type numbers are 6, the line plot, in every call. */
    public static PatternViewerLauncher pattern(int type0, double[][] data0, String title0,
            int type1, double[][] data1, String title1) {
        return new PatternViewerLauncher(new double[][][] {data0, data1},
                new String[] {title0, title1});
    }

    public static GraphViewerLauncher graph(int epoch, int interval, String[] dataName,
            double[] graphData) {
        return new GraphViewerLauncher(epoch, dataName);
    }

    //-- 乱数 ----------------------------------------

    /** 0 … n−1 in random order. */
    public static ArrayList<Integer> permutationRandom(int n) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) list.add(i);
        Collections.shuffle(list);
        return list;
    }

    //-- データファイル ----------------------------------------

    public static void saveData(double[][] data, String fileName) {
        ArrayList<double[][]> list = new ArrayList<double[][]>();
        list.add(data);
        saveData(new String[0], list, fileName);
    }

    /**
     * Each element a line beginning with '#', each matrix one row a line with its values
     * separated by ',', and a blank line after each matrix.
     */
    public static void saveData(String[] element, ArrayList<double[][]> data, String fileName) {
        try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
            for (String e : element) out.println("#" + e);
            for (double[][] matrix : data) {
                for (double[] row : matrix) out.println(format(row).replace(" ", ""));
                out.println();
            }
        } catch (IOException e) {
            print("***** ERROR ***** DJ.saveData(): " + e);
        }
    }

    /** The matrices of a file written by saveData, in their order; empty when it can't be read. */
    public static ArrayList<double[][]> loadData(String fileName) {
        ArrayList<double[][]> data = new ArrayList<double[][]>();
        ArrayList<double[]> rows = new ArrayList<double[]>();
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("#")) continue;
                if (!line.isBlank()) {
                    String[] items = line.split(",");
                    double[] row = new double[items.length];
                    for (int i = 0; i < row.length; i++) row[i] = Double.parseDouble(items[i]);
                    rows.add(row);
                } else if (!rows.isEmpty()) {
                    data.add(rows.toArray(new double[0][]));
                    rows.clear();
                }
            }
            if (!rows.isEmpty()) data.add(rows.toArray(new double[0][]));
        } catch (IOException | NumberFormatException e) {
            print("***** ERROR ***** DJ.loadData(): " + e);
            data.clear();
        }
        return data;
    }
}
