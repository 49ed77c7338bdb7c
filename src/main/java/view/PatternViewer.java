/*
 * Swing panel that splits its height evenly among the patterns and draws each one as a framed plot
 * with a grey centre line at zero. Row 0 of a pattern gives x as a fraction of the width, and each
 * further row is a polyline coloured in turn from COLORS. Each repaint reads the arrays afresh, so
 * updatePattern only needs to request one.
 */
package view;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * パターンビューア：パターンごとに１つのプロット、上から順に
 * <br>
 * Rows 1 and up are drawn as lines against row 0 (the clock, 0 … 1) over −1.5 … 1.5; values
 * outside that range, such as the tasks' −10 and 10 for a row with no data, are not drawn. The
 * tasks' arrays are read by reference.
 */
public class PatternViewer extends JPanel {

    static final double RANGE = 1.5;

    static final Color[] COLORS = {
        Color.RED, Color.BLUE, Color.GREEN.darker(), Color.MAGENTA, Color.ORANGE,
        Color.CYAN.darker(), Color.PINK, Color.GRAY, Color.BLACK
    };

    double[][][] data;
    String[] title;

    public PatternViewer(double[][][] data, String[] title) {
        this.data = data;
        this.title = title;
        setBackground(Color.WHITE);
    }

    /** タスクの配列の今の値で描き直す */
    public void updatePattern() {
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int plotHeight = getHeight() / data.length;
        for (int p = 0; p < data.length; p++) {
            int left = 40, top = p * plotHeight + 25;
            int width = getWidth() - 60, height = plotHeight - 45;
            g.setColor(Color.BLACK);
            g.drawString(title[p], left, top - 8);
            g.drawRect(left, top, width, height);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(left, top + height / 2, left + width, top + height / 2);
            double[][] pattern = data[p];
            for (int r = 1; r < pattern.length; r++) {
                g.setColor(COLORS[(r - 1) % COLORS.length]);
                for (int j = 1; j < pattern[r].length; j++) {
                    double v0 = pattern[r][j - 1], v1 = pattern[r][j];
                    // A segment is skipped when either end lies beyond ±1.5, leaving a gap instead
                    // of a line outside the frame.
                    if (Math.abs(v0) > RANGE || Math.abs(v1) > RANGE) continue;
                    // The value 1.5 maps to the top, −1.5 to the bottom, and 0 to height/2.
                    g.drawLine(left + (int) (pattern[0][j - 1] * width),
                            top + (int) ((RANGE - v0) / (2 * RANGE) * height),
                            left + (int) (pattern[0][j] * width),
                            top + (int) ((RANGE - v1) / (2 * RANGE) * height));
                }
            }
        }
    }
}
