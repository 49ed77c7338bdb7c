package task;

import view.GraphViewer;
import view.GraphViewerLauncher;
import view.PatternViewer;
import view.PatternViewerLauncher;

/**
 * タスクの基底クラス
 * <br>
 * Holds what the tasks share: their times, flags, viewer data and viewers. The tasks' loops
 * wait() while pauseFlag is set and end after the epoch in which abortFlag is set.
 */
public abstract class Task {

    /** タスク開始・終了時刻 [msec] (currentTimeMillis) */
    long beginTime, finishTime;

    /** エポック開始・終了時刻 [nsec] (nanoTime) */
    long startTime, endTime;

    /** エポックの実行時間と累計 [msec] */
    double lapTime, totalTime;

    boolean patternViewerFlag;
    boolean intervalFlag;
    volatile boolean pauseFlag;
    volatile boolean abortFlag;

    double[][] patternData0, patternData1;
    PatternViewerLauncher patternViewerLauncher;
    PatternViewer patternViewer;

    int graphShift;
    double[] graphData;
    String[] dataName;
    GraphViewerLauncher graphViewerLauncher;
    GraphViewer graphViewer;

    /** タスクを実行する */
    public abstract void runTask();

    /** グラフビューアにこのエポックのgraphDataを渡し、パターンビューアを更新する */
    public void updateViewer(int epoch) {
        if (graphViewer != null) graphViewer.updateGraph(epoch, graphData);
        if (patternViewerFlag) updatePattern();
    }

    /** パターンビューアを更新する */
    public void updatePattern() {
        if (patternViewer != null) patternViewer.updatePattern();
    }

    /** 一時停止を要求する */
    public void pauseTask() {
        pauseFlag = true;
    }

    /** 一時停止を解除する */
    public synchronized void resumeTask() {
        pauseFlag = false;
        notifyAll();
    }

    /** 中断を要求する（一時停止中なら起こす） */
    public synchronized void abortTask() {
        abortFlag = true;
        notifyAll();
    }
}
