package view;

/**
 * グラフビューア（学習誤差）のウィンドウを開く
 * <br>
 * Where there is no display, no window opens and getGraphViewer() gives null.
 */
public class GraphViewerLauncher {

    GraphViewer graphViewer;

    public GraphViewerLauncher(int epoch, String[] dataName) {
        GraphViewer viewer = new GraphViewer(epoch, dataName);
        if (PatternViewerLauncher.open("Error", viewer, 800, 500, 400)) graphViewer = viewer;
    }

    public GraphViewer getGraphViewer() {
        return graphViewer;
    }
}
