/*
 * Trains a small two-layer network to predict the scaled acceleration of a force-driven plant from
 * logged samples, then checks the trained network against a live Control simulation. runTask sets
 * up a pair of ten-row pattern views and a two-series error graph, then hands off to
 * targetLearner. targetLearner reads the sample file, trains for epoch+1 shuffled passes, saves
 * the weights and runs the trial. The pattern, graph and timing fields come from the inherited
 * Task state. The abort flag is checked after every epoch; the pause flag is checked only on
 * reported epochs.
 */
package task;

import data.Control;

import java.util.ArrayList;
import java.util.Collections;

import layer.ControlLayer;

import util.DJ;
import util.LogEditor;
import util.TimeStamp;

//# Task -- 計画型  --

public class TargetLearner2 extends Task {
	@Override
	public void runTask() {
		DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());
		beginTime = System.currentTimeMillis();

		// 画像表示系の準備
		patternViewerFlag = true;
		// Row 0 of each pattern gets the sample clock later; rows 1 to 9 get training curves
		// (patternData0) or trial curves (patternData1). dataNum is already 1000 here because
		// field initializers run before runTask.
		patternData0 = new double[10][dataNum];
		patternData1 = new double[10][dataNum];
		patternViewerLauncher = DJ.pattern(6,
					patternData0, "TargetLearn2:Learning", 6, patternData1, "TargetLearn2:Trial");

		graphShift = 6;
		// graphData[0] and [1] carry squareError and aveError to the graph on each reported epoch;
		// their last values are also printed as the final error.
		graphData = new double[2];
		dataName = new String[2];
		dataName[0] = "squareError";
		dataName[1] = "aveError";
		graphViewerLauncher = DJ.graph(
				epoch, interval, dataName, graphData);

		targetLearner();
	}

	/**
	 * ●ターゲットライナ
	 *
	 * パラメータ量、NNの規模
	 *
	 */

	// パラメータ量
    int     epoch       = 100;			// エポックの回数
    int     batchNum    = 1;			// バッチ計算の回数
    int     interval    = 1;			// 経過表示回数（epochの中での表示間隔）
    double  initialCoef = 0.01;			// 各層の重みとバイアスの初期値係数
    double  eta         = 0.01;			// 学習係数（学習速度）
    int    dataNum     = 1000;			// 学習データ数

    /**
     * Created in targetLearner. speedGain and integralGain are only printed, since both
     * setParameter calls pass 0 as the first two arguments.
     */
    Control control;
    int   speedGain     = 1280;
    int    integralGain = 0;
    double inertia      = 1.0;
    double friction     = 2.0;

 	// NNの規模
    int inNodeNum       = 3;				// 入力層のノード数
    int midNodeNum      = 8;				// 中間0層のノード数
    int outNodeNum      = 1;				// 出力層のノード数
    
	// NNのオブジェクト
    private ControlLayer middleLayer0, outputLayer;

	// データの作成と保存
    double squareError;
    double meanError;
    double aveError;
  
	// タスクの本体
    public void targetLearner() {
        DJ._print("DaiJa_V3, TargetLearn2.targetLearner()"
        		+ " =======================");

        DJ._print("・パラメータ");
        DJ.print_(" 重みとバイアスの初期値係数:initialCoef=",
        		initialCoef);
        DJ.print_(", 学習係数:eta=",
        		eta);
        DJ.print(", エポックの回数:epoch=",
        		epoch);
        DJ.print_(" バッチ数:batchNum=",
        		batchNum);
        DJ.print_(", 経過表示間隔:interval=",
        		interval);
        DJ.print(", 学習データ数：dataNum=",
        		dataNum);
        DJ.print("・制御系と制御対象のパラメータ");
        DJ.print_(" 比例ゲイン:speedGain=",
        		speedGain);
        DJ.print_(", 積分ゲイン:integralGain=",
        		integralGain);
        DJ.print_(", 慣性質量:inertia=",
        		inertia);
        DJ.print(", 粘性摩擦:friction=",
        		friction);
        DJ._print("・各層のノード数");
        DJ.print_(" 入力層ノード数:inNodeNum=",
        		inNodeNum);
        DJ.print_(", 中間層ノード数:midNodeNum=",
        		midNodeNum);
        DJ.print(", 出力層ノード数:outNodeNum=",
        		outNodeNum);

        DJ._print("・制御系と制御対象を設定");
        control = new Control();
        control.setParameter(0, 0, inertia, friction);
        control.stopSpeedControl();
        control.resetControl();
        
        //　入力データと正解データ
        double[] inputData      = new double[dataNum];
        double[] correctData    = new double[dataNum];

        DJ._print("・収集データををファイルから読込");
        DJ.print(" DaiJa/resorce/V3_SampleData.dat"
        			+ ", 5[種類]×1000[点]");
    	// Rows are used as 0 clock, 1 force, 2 acceleration, 3 speed and 4 position. Each row must
    	// have at least dataNum columns for the index loops below.
    	double[][] sampleDataArray = LogEditor.loadData("DaiJa-V3_SampleData.dat");
        DJ.print_(", 行数：" + sampleDataArray.length + "（時点,操作量,応答）");
        DJ.print(", 列数：", sampleDataArray[0].length
        		+ "（データ数）");
        DJ.print_(" クロック: ");
        DJ.print("clock", sampleDataArray[0]);
        DJ.print_(" 力操作量: ");
        DJ.print("fm", sampleDataArray[1]);
        DJ.print_(" 応答加速度: ");
        DJ.print("a", sampleDataArray[2]);
        DJ.print_(" 応答速度: ");
        DJ.print("v", sampleDataArray[3]);
        DJ.print_(" 応答位置: ");
        DJ.print("p", sampleDataArray[4]);

        DJ._print("・入力データと教師データを作成");
        // inc = 0.001 for dataNum = 1000. Starting clock at -inc makes the first increment in the
        // trial loop below yield exactly 0.
        double inc = 1.0 / dataNum;
        double clock = -inc;
        for (int i = 0; i < dataNum; i++) {
            //制御対象への入力データ１（0）
            inputData[i]    = sampleDataArray[0][i];
            //制御対象への正解データ１（0）＝　応答加速度 （m/s^2) × 100
            correctData[i] = 100.0 * sampleDataArray[2][i];

            //表示用Pattern
            //クロック
            	patternData0[0][i] = sampleDataArray[0][i];
            	patternData1[0][i] = sampleDataArray[0][i];
        }
        //　順番をランダムに入れ替える
        ArrayList<Integer> indexList = DJ.permutationRandom(dataNum);
        DJ._print("・ニューラルネットの各層の初期化");

        // Shape is 3→8→1: sigmoid hidden units and an identity output, whose range is not bounded
        // the way a sigmoid's is, for the ×100 acceleration targets.
        middleLayer0 = new ControlLayer(inNodeNum, midNodeNum);
        middleLayer0.initialize(eta, initialCoef, "active.Sigmoid", 1);
        double[] mid0X  = middleLayer0.getX();
        double[] mid0Y  = middleLayer0.getY();

        outputLayer = new ControlLayer(midNodeNum, outNodeNum);
        outputLayer.initialize(eta, initialCoef, "active.Identity", 1);
        // 出力層のインスタンス変数のArray参照を取得
        double[] outY   = outputLayer.getY();
        double[] outC   = outputLayer.getC();
        double[] outE   = outputLayer.getE();
        // The code writes inputs into mid0X and reads outY around forward calls. It also chains
        // the layers through outdEdX and mid0Y, so it relies on these being the layers' working
        // arrays.
        double[] outdEdX= outputLayer.getdEdX();        

        //中間0層の誤差を代入
        middleLayer0.setdEdY(outdEdX);
        // 層間のつながりを設定
        outputLayer.setX(mid0Y);
        
		patternViewer = patternViewerLauncher.getPatternViewer();
		graphViewer = graphViewerLauncher.getGraphViewer();
		if (graphViewer != null) graphViewer.shiftGraphAxis(graphShift);

        //----------------------------------------------------------------------------------------------
        DJ._print(" ##### ニューラルネットの学習開始 #####");
        // Runs epoch+1 passes, 0 through epoch inclusive; the average time at the end divides by
        // the same epoch+1.
        for (int epcNo = 0; epcNo <= epoch; epcNo++) {
        	startTime = System.nanoTime();

        	// With interval=1 every epoch reports. With interval=10, epochs 9, 19 and so on
        	// report, and the final epoch always does. Errors are summed only on reporting epochs.
        	intervalFlag = (epcNo % interval == interval - 1) | (epcNo == epoch);
        	
        	// 入力順番をランダムに入れ替え
        	Collections.shuffle(indexList);
        	squareError = 0.0;
        	meanError = 0.0;
        	double[] acceleration 	= new double[dataNum];
        	double[] speed 			= new double[dataNum];
        	double[] position 		= new double[dataNum];
            // 制御系をリセット
            control.resetControl();

            //----------------------------------------------------------------------------------------------
            for (int datNo = 0; datNo < dataNum; datNo++){
                // j is the original time index. Predictions and display values are stored at j, so
                // those arrays stay in time order despite the shuffled visit.
                int j = indexList.get(datNo);
                
                //入力層の計算
                mid0X[0] = sampleDataArray[1][j] * 0.002;			// 力操作量
                mid0X[1] = sampleDataArray[3][j];					// 応答速度
                mid0X[2] = sampleDataArray[4][j] * 0.1;				// 応答位置（試行の予測位置pと同じ尺度）
                middleLayer0.forward();

                //出力層の計算
                outputLayer.forward();

                outC[0] = correctData[j];
                // The target is 100 × measured acceleration; the resulting dEdX feeds the hidden
                // layer's backward step through the link set above.
                outputLayer.backward(outC);
                
                //中間0層の計算
                middleLayer0.backward();

                //----------------------------------------------------------------------------------------------
                if (datNo % batchNum == 0) {
                    //パラメータの更新
                    middleLayer0.update();
                    // Updates run when datNo is a multiple of batchNum; with batchNum=1 that is
                    // after every sample.
                    outputLayer.update();
                }  

                acceleration[j] = outY[0];

                if (intervalFlag){
                	//二乗誤差の計算
                    squareError = 0.5 * outE[0] * outE[0];
                    meanError += squareError;
                  
                    // 学習データ表示用 Pattern
                	patternData0[1][j] = sampleDataArray[1][j] * 0.001;	//力操作量
                	patternData0[2][j] = acceleration[j];	//予測加速度
                	patternData0[3][j] = 100.0 * sampleDataArray[2][j];		//応答加速度
                	patternData0[4][j] = sampleDataArray[3][j];		//応答速度
                	patternData0[5][j] = 2.0 * sampleDataArray[4][j]; //応答位置
                	// Rows 6 and 7 hold a constant -10.0 in the training view.
                	patternData0[6][j] = -10.0;
                	patternData0[7][j] = -10.0;
                }
            } //next datNo

            //平均誤差
            aveError = meanError / dataNum;

            //速度と位置の計算
            for (int i = 0; i < dataNum; i++) {
                // Euler integration with step 1/dataNum in time order, with index 0 left at 0. A
                // constant output of 100 gives speed[999] = 999 × 0.1 = 99.9. The output is the
                // ×100 acceleration, so speed and position carry that scale.
                if (i > 0) {
                	speed[i] = speed[i-1] + acceleration[i]/dataNum;
                }
                if (i > 0) {
                	position[i] = position[i-1] + speed[i]/dataNum;
                }	
            	patternData0[8][i] = speed[i] * 10.0;		//予測速度
            	patternData0[9][i] = 20.0 * position[i];	//予測位置
            } //next i

			endTime = System.nanoTime();
			double lapTime_ = (endTime - startTime) / 1000000.0;
			// A zero or negative reading keeps the previous lapTime, so totalTime adds the last
			// positive lap instead.
			if (lapTime_ > 0.0) lapTime = lapTime_;
			totalTime += lapTime;
            
            if (intervalFlag) {
                DJ.print_(" i=" + epcNo);
                DJ.print_(", squareError = ", squareError);
                DJ.print(", aveError = ", aveError);

                //グラフ出力
   				graphData[0] = squareError;
                graphData[1] = aveError;
                updateViewer(epcNo);

                DJ.print_(", lapTime = ", lapTime);
                DJ.print("[msec]");

				// wait(1L) pauses briefly on each reported epoch. When pauseFlag is set, wait()
				// blocks until this object is notified.
				synchronized (this){
					try{
						wait(1L);
						if (pauseFlag) wait(); //pauseシグナルでwaitに入る
					}catch (InterruptedException e){
						DJ.print("***** ERROR ***** "
							+ this.getClass().getName() + "\n" +
							" Exception occur in wait(sleepTime):" + e.toString());
					}
				}
            }//end if
            
			if (abortFlag){
				DJ._print("##### Abort action requested");
				// The loop condition then fails after this pass, and epoch becomes the printed
				// last epoch and the divisor base for the average time.
				epoch = epcNo;	// epoch loop terminate
			}
			
        } //next（エポック）
        //----------------------------------------------------------------------------------------------

        DJ._print(" End of all epoch --------------------------------------------");

        DJ._print("・エポック実行回数");
        DJ.print(" Last epoch = ", epoch);
        
        DJ.print_("・最終誤差: ");
        for (int i = 0; i < graphData.length; i++){
        	DJ.print_("  " + dataName[i]+ "="+graphData[i]);
        }
        DJ.print("");

        DJ._print("・学習した重みとバイアスをファイルに保存する");
        String[] element = new String[1];
        element[0] = "TargetLearner2:" + TimeStamp.getTimeFormated();

        //中間層の重みとバイアスを取得
        double[][] mid0W        = middleLayer0.getW();
        // Biases are wrapped as one-row matrices so all four entries fit the double[][] list. They
        // are saved as hidden W, hidden B, output W, output B.
        double[][] mid0B = new double[1][];
                   mid0B[0] = middleLayer0.getB();
        //出力層の重みとバイアスを取得
        double[][] outW        = outputLayer.getW();
        double[][] outB = new double[1][];
                   outB[0] = outputLayer.getB();

        ArrayList<double[][]> coeffList = new ArrayList<double[][]>();
        coeffList.add(mid0W);
        coeffList.add(mid0B);
        coeffList.add(outW);
        coeffList.add(outB);
        DJ.saveData(element, coeffList, "DaiJa-V3_Emulator2.dat");

        // 中間層の重みとバイアスを表示
        DJ._print("・中間０層の重み: ", mid0W);
        DJ.print("・中間０層のバイアス: ", mid0B);
        // 出力層の重みとバイアスを表示
        DJ.print("・出力層の重み: ", outW);
        DJ.print("・出力層のバイアス: ", outB);

        //----------------------------------------------------------------------------------------------
        DJ._print("・制御系と制御対象のパラメータ");
        DJ.print_(" 比例ゲイン:speedGain=",
        		speedGain);
        DJ.print_(", 積分ゲイン:integralGain=",
        		integralGain);
        DJ.print_(", 慣性質量:inertia=",
        		inertia);
        DJ.print(", 粘性摩擦:friction=",
        		friction);
        
        DJ._print("・制御対象を学習したNNを検証する");
        control.setParameter(0, 0, inertia, friction);

        //　制御対象を停止
        control.stopSpeedControl();

        // 制御系をリセット
        control.resetControl();

        // ニューラルネットをリセット
        middleLayer0.clear();
        outputLayer.clear();

        double[][] trialData = new double[4][dataNum];
        // a, v and p are the network's running predicted acceleration (×100 scale), speed and
        // position, integrated with the same 1/dataNum step as training.
        double a  = 0.0;
        double v  = 0.0;
        double p  = 0.0;
        clock = -inc;
        double force = 0.0;
        for (int i = 0; i < dataNum; i++){
            clock += inc;

            //制御系への入力力
            force = (-2.0 * clock + 3.0) * clock * clock;
            force *= 500.0;
            trialData[0][i] = force;
            //制御系へ力を印加
            control.setForce(trialData[0][i]);
            
            // 制御の実行
            control.execute();
            
            // 制御後の加速度・速度・位置を取得
            trialData[1][i] = control.getAcceleration();
            trialData[2][i] = control.getSpeed();
            trialData[3][i] = control.getPosition();

            // 入力層の計算
            mid0X[0] = trialData[0][i] * 0.002;		// 力操作量
            // The previous step's output is integrated one step ahead, so the network sees its own
            // predicted speed and position rather than measured ones. On the first step this is
            // whatever outY holds after clear(). The measured trialData values are only displayed.
            double predicted_a = outY[0];			// 前回の予測加速度

            // 速度と位置を予測する
            // 速度を積分する
            double predicted_v = v + predicted_a / dataNum;
           	// 位置を積分する
            double predicted_p = p + predicted_v / dataNum;

            //入力層のセット
           	mid0X[1] = predicted_v * 10.0;
            mid0X[2] = predicted_p;
				
            middleLayer0.forward();

            //出力層の計算
            outputLayer.forward();

            a = outY[0];

            // 速度を積分する
            v += a / dataNum;
           	// 位置を積分する
            p += v / dataNum;

            patternData1[1][i] = trialData[0][i] * 0.001;	//力操作量
            // Rows 2 and 3 hold a constant -10.0 in the trial view.
            patternData1[2][i] = -10.0;			//学習データ表示
            patternData1[3][i] = -10.0;			//学習データ表示
            patternData1[4][i] = trialData[1][i] * 100.0;			//応答加速度*100
            patternData1[5][i] = trialData[2][i];	//応答速度
            patternData1[6][i] = trialData[3][i] * 2.0;	//応答位置（規格化）
            patternData1[7][i] = a;	//予測加速度
            patternData1[8][i] = v * 10.0;		//予測速度
            patternData1[9][i] = p * 20.0;	//予測位置（規格化）
        } //next i
        // Called once after the whole trial, so the trial curves are pushed to the viewer only at
        // the end.
        updatePattern();
        
        //----------------------------------------------------------------------------------------------

        DJ._print_("・総実行時間：" + totalTime/1000.0 + " [sec]");
        // epoch+1 matches the number of passes actually run, including after an abort.
        double aveTime = totalTime / (epoch + 1);
        DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");

        finishTime = System.currentTimeMillis();
        DJ.print_("・タスク処理時間：" + (finishTime - beginTime)/1000.0 + " [sec]");
        DJ.print(", タスク終了日時：", TimeStamp.getTimeFormated());
        DJ._print("##### TargetLearner2 終了 #####");
    }

}
