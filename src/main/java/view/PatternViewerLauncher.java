package view;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import util.DJ;

/**
 * パターンビューアのウィンドウを開く
 * <br>
 * Where there is no display, no window opens and getPatternViewer() gives null.
 */
public class PatternViewerLauncher {

    PatternViewer patternViewer;

    public PatternViewerLauncher(double[][][] data, String[] title) {
        PatternViewer viewer = new PatternViewer(data, title);
        if (open(String.join(" / ", title), viewer, 0, 800, 700)) patternViewer = viewer;
    }

    public PatternViewer getPatternViewer() {
        return patternViewer;
    }

    /**
     * Shows the panel in a window of its own, on the event thread; false where there is no
     * display. Closing the window disposes of it.
     */
    static boolean open(String title, JComponent panel, int x, int width, int height) {
        if (GraphicsEnvironment.isHeadless()) return false;
        try {
            SwingUtilities.invokeAndWait(() -> {
                JFrame frame = new JFrame(title);
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(panel);
                frame.setBounds(x, 0, width, height);
                frame.setVisible(true);
            });
            return true;
        } catch (InterruptedException | InvocationTargetException e) {
            DJ.print("***** ERROR ***** PatternViewerLauncher.open(): " + e);
            return false;
        }
    }
}
