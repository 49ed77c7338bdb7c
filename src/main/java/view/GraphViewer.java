/*
 * Swing panel that plots recorded values against epoch, one coloured polyline per data name.
 * updateGraph may be called from the task thread while paintComponent runs on the event thread, so
 * both lock records. Each record holds the epoch number in slot 0 followed by the values.
 * Consecutive records are joined by lines, and x is the epoch as a fraction of the total epoch
 * count.
 */
package view;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * グラフビューア：学習誤差の推移
 * <br>
 * Each updateGraph records the values at that epoch; a line is drawn for each name in
 * dataName over 0 … epoch. After shiftGraphAxis(shift) the vertical axis is logarithmic, from 1
 * down to 10^−shift; before it, linear from 0 to 1.
 */
public class GraphViewer extends JPanel {

    int epoch;
    String[] dataName;
    int shift;
    final ArrayList<double[]> records = new ArrayList<double[]>();

    public GraphViewer(int epoch, String[] dataName) {
        this.epoch = epoch;
        this.dataName = dataName;
        setBackground(Color.WHITE);
    }

    public void shiftGraphAxis(int shift) {
        this.shift = shift;
        repaint();
    }

    /** その時点のエポックと値を記録する */
    public void updateGraph(int epochNo, double[] graphData) {
        // Copying means later changes to the caller's array leave this record as it was.
        double[] record = new double[graphData.length + 1];
        record[0] = epochNo;
        System.arraycopy(graphData, 0, record, 1, graphData.length);
        synchronized (records) {
            records.add(record);
        }
        repaint();
    }

    /** 0 at the top of the plot, 1 at its bottom */
    double scale(double value) {
        // Log mode with shift 3: the value 0.01 gives 2/3, two thirds of the way down. Linear
        // mode: 0.25 gives 0.75. Results beyond the frame are clamped to its top or bottom edge.
        double y = shift > 0 ? -Math.log10(value) / shift : 1.0 - value;
        return Math.min(1.0, Math.max(0.0, y));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int left = 50, top = 20;
        // Margins leave room for the axis labels: 50 pixels on the left, 20 on top, 20 on the
        // right and 30 below.
        int width = getWidth() - 70, height = getHeight() - 50;
        g.setColor(Color.BLACK);
        g.drawRect(left, top, width, height);
        g.drawString(shift > 0 ? "1" : "1.0", 5, top + 5);
        g.drawString(shift > 0 ? "1e-" + shift : "0.0", 5, top + height);
        g.drawString("0", left, top + height + 15);
        g.drawString(String.valueOf(epoch), left + width - 30, top + height + 15);
        synchronized (records) {
            for (int d = 0; d < dataName.length; d++) {
                g.setColor(PatternViewer.COLORS[d % PatternViewer.COLORS.length]);
                g.drawString(dataName[d], left + width - 100, top + 20 + 15 * d);
                for (int k = 1; k < records.size(); k++) {
                    double[] r0 = records.get(k - 1), r1 = records.get(k);
                    g.drawLine(left + (int) (r0[0] / epoch * width),
                            top + (int) (scale(r0[d + 1]) * height),
                            left + (int) (r1[0] / epoch * width),
                            top + (int) (scale(r1[d + 1]) * height));
                }
            }
        }
    }
}
