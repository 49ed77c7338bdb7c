/*
 * Drives a Control model of inertia and viscous friction with a stepped force profile, records
 * clock, force, acceleration, speed and position at each step, and shows scaled copies in a
 * pattern viewer. runTask records the start time, allocates the five-row display array and starts
 * the viewer launcher before calling targetSampler, which needs both to be set already.
 * targetSampler then builds clock inputs and scaled acceleration targets, creates a sigmoid middle
 * layer and an identity output layer linked through their arrays, and runs an epoch loop that
 * honors pause and abort requests. It ends by redrawing the pattern, printing the raw samples,
 * saving them to a file and reporting the timings.
 */
package task;

import data.Control;

import layer.ControlLayer;

import util.DJ;
import util.TimeStamp;

//==============================================================================
/**
 * ターゲットとなる制御系と制御対象のパラメータを設定し、制御系と制御対象を実行して
 * 教師データを得るタスク<br>
 * 力操作量を一定のステップで変更しながら発生させて、加速度、速度、位置を同時に
 * サンプリングする<br>
 */
//------------------------------------------------------------------------------
public class TargetSampler extends Task
{
    //**************************************************************************
    // フィールド
    //**************************************************************************

    //-- 共通のパラメータ ----------------------------------------

    /** エポックの回数 */
    int epoch = 1;

    /**
     * パターンを１回提示するたびに更新するのか、バッチ１回分のパターン提示が終わって
     * から更新するのか（1:１回ごと, 2以上:バッチの回数）
     */
    int batchNum = 1;

    /** 表示するエポック回数の間合い */
    int interval = 1;

    /** 初期化乱数の係数 */
    double initialCoef = 0.01;

    /** 学習係数 */
    double eta = 0.01;

    /** 学習に使用するデータ数 */
    int dataNum = 1_000;

    //-- 制御系制御対象のオブジェクトのパラメータ ----------------

    /** 比例ゲイン */
    int speedGain = 1280;

    /** 積分ゲイン */
    int integralGain = 0;

    /** 慣性質量 */
    double inertia = 1.0;

    /** 粘性摩擦 */
    double friction = 2.0;

    //-- ニューラルネットワークのパラメータ ----------------

    /** 入力層のノード（ニューロン）の数 */
    int inNodeNum = 1;

    /** 中間層のノード（ニューロン）の数 */
    int midNodeNum = 1;

    /** 出力層のノード（ニューロン）の数 */
    int outNodeNum = 1;

    /** 中間層 */
    private ControlLayer middleLayer0; 

    /** 出力層 */
    private ControlLayer outputLayer;


    //**************************************************************************
    // クラスのメイン処理
    //**************************************************************************

    /**
     * タスクを実行する
     * ------------------------------------------------------------------------
     * タスクの初期化とパターンビューアの起動を行ったのち、メインメソッドを起動する<br>
     */
    @Override
    public void runTask()
    {
        DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());

        // タスクの初期化
        beginTime = System.currentTimeMillis();     // タスク開始時刻

        // パターンのデータ配列を設定:[5行][:列]
        // パターンの列：クロック, 力操作量, 応答加速度, 応答速度, 応答位置の５系列
        patternViewerFlag = true;
        // The rows hold clock, force, acceleration, speed and position, with one column per
        // sample; targetSampler writes into this array, so it must exist before that call.
        patternData0      = new double[5][dataNum];
        // Only the launcher is kept here; the viewer itself is fetched from it later, just before
        // the epoch loop.
        patternViewerLauncher = DJ.pattern(6,patternData0,"TargetSampler0");

        // ここに実行するメソッドを記述する
        targetSampler();
    }

    /**
     * ターゲットとなる制御系と制御対象のパラメータを設定し、制御系と制御対象を実行して
     * 教師データを得る
     */
    public void targetSampler()
    {
        DJ._print("DaiJa_V3, TargetSampler.targetSampler() ======================");
        DJ._print("・パラメータ");
        DJ.print(", エポックの回数:epoch=", epoch);
        DJ.print(", 学習データ数：dataNum=", dataNum);

        DJ.print("・制御系と制御対象のパラメータ");
        DJ.print_(" 比例ゲイン:speedGain=", speedGain);
        DJ.print_(", 積分ゲイン:integralGain=", integralGain);
        DJ.print_(", 慣性質量:inertia=", inertia);
        DJ.print(", 粘性摩擦:friction=", friction);

        DJ._print("・制御系と制御対象（負荷）を設定");
        Control control = new Control();
        // The first two arguments are zero for the sampling run, unlike the 10, 10 set again
        // before the learning stage.
        control.setParameter(0, 0, inertia, friction);
        control.stopSpeedControl();     // 停止状態から始める
        control.resetControl();

        DJ._print("・制御対象の実行データを収集");
        // Raw, unscaled samples; the rows follow the same order as patternData0.
        double sampleData[][] = new double[5][dataNum];// サンプリングデータ
        double f = 0.0;     // 力操作量
        double inc = 1.0 / dataNum;
        // Starting one step below zero makes the first clock value 0.0; with dataNum = 1000, inc =
        // 0.001 and the last clock is 0.999.
        double clock = -inc;
        for (int j = 0; j < dataNum; j++) {
            // クロック
            clock += inc;
            sampleData[0][j] = clock;

            // 力操作量（５区間ごとに増減のステップを変える）
            int cycle = dataNum / 5;
            // The force is changed before it is stored, so the first sample is 2.5, not 0. With
            // dataNum = 1000 and cycle = 200, f climbs to 500, falls to -100, rises to 200, falls
            // to -200 and ends at -50. If dataNum is not a multiple of five, the leftover steps
            // fall into the last segment; if dataNum is below five, cycle is 0 and every step adds
            // 0.75.
            if (j < cycle)          f += 2.5;
            else if (j < cycle * 2) f -= 3.0;
            else if (j < cycle * 3) f += 1.5;
            else if (j < cycle * 4) f -= 2.0;
            else        f += 0.75;
            sampleData[1][j] = f;

            // The force is set before execute, so the acceleration, speed and position read below
            // are the response to this step's force.
            control.setForce(f);

            control.execute();

            // 加速度
            sampleData[2][j] = control.getAcceleration();
            // 速度
            sampleData[3][j] = control.getSpeed();
            // 位置
            sampleData[4][j] = control.getPosition();
        }

        // sampleDataのチェック
        int dataNum_ = sampleData[0].length;
        if (dataNum_ != dataNum) {
            DJ.print("***** ERROR ***** TargetSampler.targetSampler()\n"
                    + " Size of sampleData(" + dataNum_
                    + ") is not equal to " + dataNum + ".");
            return;
        }

        // サンプルデータをスケール変更してpatternDataへコピーし、パターンビューアに表示
        for (int j = 0; j < dataNum; j++) {
            //── クロック ──
            patternData0[0][j] = sampleData[0][j];
            //── 力操作量 ──
            patternData0[1][j] = sampleData[1][j]
                    * Control.FORCE_UNIT
                    * 0.20;
            //── 加速度 ──
            patternData0[2][j] = sampleData[2][j] * 100.0;
            //── 速度 ──
            patternData0[3][j] = sampleData[3][j];
            //── 位置 ──
            patternData0[4][j] = sampleData[4][j] * 2.0;

}

        DJ._print("・学習対象（制御系と制御対象）の実行準備");
        // The model is reconfigured only after sampling, so the values already stored in
        // sampleData are unaffected.
        control.setParameter(10, 10, inertia, friction);
        control.stopSpeedControl();     // 停止状態から始める

        DJ._print(" 学習用見本データ：sampleData");
        DJ.print_(", 行数：" + sampleData.length + "（時点,操作量,応答）");
        DJ.print(", 列数：", sampleData[0].length + "（選点）");

        DJ._print("・入力データと教師データを作成");
        double[] inputData    = new double[dataNum]; // クロック
        double[] correctData  = new double[dataNum]; // 加速度応答
        clock = -inc;
        for (int j = 0; j < dataNum; j++) {
            // クロック
            clock += inc;
            inputData[j]    = clock;
            // 教師データ＝加速度*10のスケール変更
            correctData[j]  = sampleData[2][j] * 10.0;
        }

        // 各層の初期化
        DJ._print("・ニューラルネットワークの各層の初期化");
        middleLayer0 = new ControlLayer(inNodeNum, midNodeNum);
        middleLayer0.initialize(eta, initialCoef, "active.Sigmoid", 0);
        double[] mid0Y = middleLayer0.getY();

        outputLayer = new ControlLayer(midNodeNum, outNodeNum);
        outputLayer.initialize(eta, initialCoef, "active.Identity", 0);
        double[] outC = outputLayer.getC();
        // outC, outdEdX and outS are taken once here; outS is sized to match outC.
        double[] outdEdX = outputLayer.getdEdX();
        double[] outS = new double[outC.length];
        
        
        // 各層の結合
        middleLayer0.setdEdY(outdEdX);
        outputLayer.setX(mid0Y);

        patternViewer = patternViewerLauncher.getPatternViewer();

        //--- ここから学習ループ（epochの回数分だけループする）

        for (int i = 0; i <= epoch; i++) {
            // epochの始めの時刻を計測
            startTime = System.nanoTime(); // <<<<<<<<<<

            // 画面表示をするのかしないのかのフラグを設定
            // 最後とinterval回数ごとに
            intervalFlag = (i % interval == (interval - 1)) | (i == epoch);

            //-- epochの終わりの時刻を計測して情報を更新
            endTime     = System.nanoTime(); // <<<<<<<<<<
            // Nanoseconds are divided by 1e6 to give milliseconds; for example, 2,500,000 ns
            // becomes 2.5 ms. The start and end stamps are taken back to back, so the lap covers
            // only the flag computation.
            double lapTime_ = (endTime - startTime) / 1.0e6; // 単位変換
            // When the measured lap is zero, lapTime keeps its earlier value, and that value is
            // still added to totalTime.
            if (lapTime_ > 0.0)  lapTime = lapTime_; // ハイレゾ時刻の場合
            totalTime += lapTime; // 単位:"msec"

            //-- 画面表示
            // 次の１エポックを開始するに先立って、指定時間だけwaitする。
            // 待機要求のときはwait状態にする
            if (intervalFlag) {
            synchronized(this) {
                try {
                    // Each displayed epoch waits 100 ms on this object. When pauseFlag is set, the
                    // thread then waits with no timeout until another thread notifies it.
                    wait(100); // 100msec
                    if (pauseFlag) wait(); // 待機要求のときはスレッドをwait状態へ
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop carries on with the next epoch.
                    DJ.print("***** ERROR ***** " + getClass().getName()
                            + "\n" + " Exception occur in wait(sleepTime):"
                            + e.toString());
                }
            } // synchronizedの終了
            } // if (intervalFlag)の終わり

            //-- 中断要求の確認
            if (abortFlag) {
                DJ._print("##### Abort action requested");
                // Setting epoch to the current index ends the loop after this pass. The average
                // time below then divides by the passes run, this index + 1.
                epoch = i;
            }
        } //----- for (int i)の終わり

        // すべてのエポックの処理が終了

        DJ._print(" End of all epoch --------------------------------------------");

        // 最終結果を画面表示する
        updatePattern(); // <<<<<<<<<< implements Task

        DJ._print("・制御系と制御対象のパラメータ");
        DJ.print_(" 比例ゲイン:speedGain=", speedGain);
        DJ.print_(", 積分ゲイン:integralGain=", integralGain);
        DJ.print_(", 慣性質量:inertia=", inertia);
        DJ.print(", 粘性摩擦:friction=", friction);
        DJ._print("・収集データ");
        DJ.print(" 収集データ数: ", dataNum);
        DJ.print_(" クロック: ");        DJ.print("clock", sampleData[0]);
        DJ.print_(" 力操作量: ");        DJ.print("fm", sampleData[1]);
        DJ.print_(" 応答加速度: ");      DJ.print("a", sampleData[2]);
        DJ.print_(" 応答速度: ");        DJ.print("v", sampleData[3]);
        DJ.print_(" 応答位置: ");        DJ.print("p", sampleData[4]);

        DJ._print_("・収集データをファイルに保存する");
        // The raw sampleData is saved, not the display-scaled patternData0.
        DJ.saveData(sampleData, "DaiJa-V3_SampleData.dat");

        // totalTime is kept in milliseconds, so dividing by 1000 gives seconds.
        DJ._print_("・総実行時間：" + totalTime / 1000.0 + " [sec]");
        // The loop runs from 0 through epoch inclusive, so there are epoch + 1 passes; with the
        // default epoch = 1, the total is split over 2 passes.
        double aveTime = totalTime / (epoch + 1);
        DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");

        finishTime = System.currentTimeMillis();
        DJ.print_("・タスク処理時間："
                + (finishTime - beginTime) / 1000.0
                + " [sec]");
        DJ.print(", タスク終了日時：", TimeStamp.getTimeFormated());
        DJ._print("##### TargetSampler 終了 #####");

    } // targetSampler()の終わり

}
//------------------------------------------------------------------------------
//==============================================================================
