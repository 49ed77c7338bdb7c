/*
 * Trains a two-layer network as an inverse model of a plant: from a normalized time it outputs a
 * force, and the speed that force produces should follow a ramp target. runTask sets up the
 * pattern and error-graph viewers, then calls inverser. inverser first runs the Control object
 * under speed control to build the time inputs and the ramp targets. It then switches the plant to
 * open-loop force drive and links a sigmoid middle layer to an identity output layer through
 * shared arrays. Each epoch replays the whole series through the plant and updates the weights; a
 * final pass drives the plant with the trained net for display.
 */
package task;

import data.Control;

import layer.ControlLayer;

import util.DJ;
import util.TimeStamp;

public class Inverser2 extends Task{

	// learning rate, number of epoch and hidden node
	int epoch = 50000;					// エポックの回数
	/**
	 * With batchNum 1, j % batchNum is always 0, so both layers update after every sample.
	 */
	int batchNum = 1;					// バッチ数
	/**
	 * intervalFlag is set on epochs 499, 999, … and on the final epoch.
	 */
	int interval = 500;					// 経過表示間隔
	double initialCoef = 0.8;
	double eta = 0.5;						// 学習係数

	int dataNum = 1000;					// 学習データ数
	int speedGain = 1280;				// 制御系パラメータ：比例ゲイン
	int integralGain = 0;				// 制御系パラメータ：積分ゲイン
	double inertia = 1.0;				// 制御対象パラメータ：慣性質量
	double friction = 2.0;			// 制御対象パラメータ：粘性摩擦係数

	int inNodeNum = 1;					// 入力層ノード数
	int midNodeNum = 4;					// 中間層ノード数
	int outNodeNum = 1;					// 出力層ノード数

	private ControlLayer middleLayer0;
	private ControlLayer outputLayer;

	double squareError;
	double meanError;
	double aveError;

	@Override
	public void runTask() {

		DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());
		beginTime = System.currentTimeMillis();

		patternViewerFlag = true;
		// Each viewer gets ten rows: row 0 holds the time axis, and rows not used for a trace are
		// filled with 10.0.
		patternData0 = new double[10][dataNum];
		patternData1 = new double[10][dataNum];
		patternViewerLauncher =
			DJ.pattern(6, patternData0, "Inverser2:Speed Ramp Response",
				6, patternData1, "Inverser2:Acceleration, Force");

		graphShift = 8;
		graphData = new double[2];
		dataName = new String[2];
		dataName[0] = "squareError";
		dataName[1] = "aveError";
		graphViewerLauncher = DJ.graph(epoch, interval, dataName, graphData);

		// ニューロン学習メソッド
		inverser();

	}

	// 逆関数をニューロンで学習し、逆関数計算するテスト
	public void inverser() {

		DJ._print("DaiJa_V3, Inverser2.inverser() ==========================");

		DJ._print("・パラメータ");
		DJ.print_(" 重みとバイアスの初期値係数:initialCoef=", initialCoef);
		DJ.print_(", 学習係数:eta=", eta);
		DJ.print(", エポックの回数:epoch=", epoch);
		DJ.print_(" バッチ数:batchNum=", batchNum);
		DJ.print_(", 経過表示間隔:interval=", interval);
		DJ.print(", 学習データ数：dataNum=", dataNum);

		DJ.print("・制御系と制御対象のパラメータ");
		DJ.print_(" 比例ゲイン:speedGain=", speedGain);
		DJ.print_(", 積分ゲイン:integralGain=", integralGain);		// 制御系
		DJ.print_(", 慣性質量:inertia=", inertia);
		DJ.print(", 粘性摩擦:friction=", friction);				// 制御対象

		DJ._print("・各層のノード数");
		DJ.print_(" 入力層ノード数:inNodeNum=", inNodeNum);
		DJ.print_(", 中間層ノード数:midNodeNum=", midNodeNum);
		DJ.print(", 出力層ノード数:outNodeNum=", outNodeNum);

		DJ._print("・制御系と制御対象（負荷）を設定");
		Control control = new Control();
		control.setParameter(speedGain, integralGain, 1.0, 0.0);
		control.resetControl();

		DJ._print("　入力データと正解データを作成");
		double[] inputData = new double[dataNum];
		double[] correctData = new double[dataNum];
		double[] forceData = new double[dataNum];
		double[] acceleration = new double[dataNum];
		// clock starts at -inc so its first value is 0; with dataNum 1000 the inputs run 0.000,
		// 0.001, …, 0.999.
		double inc = 1.0/dataNum;
		double clock = -inc;
		for(int j = 0; j < dataNum; j++) {
			clock += inc;
			control.execute();
			forceData[j] = control.getForce();
			acceleration[j] = control.getAcceleration() * 100.0;
			inputData[j] = clock;
			// The target speed is the ramp reference at this time, scaled by 0.6.
			correctData[j] = control.spd_ramp(clock) * 0.6;
			patternData0[0][j] = clock;
			patternData1[0][j] = clock;
		}

		DJ._print("・学習対象（制御系と制御対象）の実行準備");
		// Gains are zeroed and speed control is stopped, so the plant moves only under the force
		// the network sets, using the given inertia and friction.
		control.setParameter(0, 0, inertia, friction);
		control.stopSpeedControl();

		// ニューラルネットの各層の初期化
		DJ._print("・ニューラルネットの各層の初期化");
		middleLayer0 = new ControlLayer(inNodeNum, midNodeNum);
		middleLayer0.initialize(eta, initialCoef, "active.Sigmoid", 0);
		// Each sample is fed to the net by writing mid0X[0] before forward().
		double[] mid0X = middleLayer0.getX();		// link to preceding layer
		double[] mid0Y = middleLayer0.getY();
		outputLayer = new ControlLayer(midNodeNum, outNodeNum);
		outputLayer.initialize(eta, initialCoef, "active.Identity", 0);
		double[] outY = outputLayer.getY();
		double[] outC = outputLayer.getC();
		double[] outE = outputLayer.getE();
		double[] outdEdX = outputLayer.getdEdX();
		// outS carries the measured plant speed into backward, where it is compared with the
		// target instead of the output layer's Y.
		double[] outS = new double[outC.length];	// 制御系からの速度出力

		// 出力層から中間層のdEdYへのリンクの設定（ただし１つのノードのみ）
		middleLayer0.setdEdY(outdEdX);
		outputLayer.setX(mid0Y);			// 出力層へはmiddleLayerのY値をセット

		// 可視化表示のための初期化処理
		patternViewer = patternViewerLauncher.getPatternViewer();
		graphViewer = graphViewerLauncher.getGraphViewer();
		if(graphViewer != null) graphViewer.shiftGraphAxis(graphShift);

		// ニューラルネットの学習
		DJ._print(" ##### ニューラルネットの学習開始 #####");
		for(int i = 0; i <= epoch; i++) {

			startTime = System.nanoTime();
			// True when i % 500 == 499 or i == epoch.
			intervalFlag = (i % interval == interval - 1) | (i == epoch);

			squareError = 0.0;
			meanError = 0.0;
			// The plant restarts from the same state every epoch, because each sample's speed
			// depends on all earlier forces in the epoch.
			control.resetControl();
			for(int j = 0; j < dataNum; j++) {
				int k = j;
				mid0X[0] = inputData[k];	// linked with inputLayer
				middleLayer0.forward();
				outputLayer.forward();
				// The network output divided by Control.FORCE_UNIT becomes the force setting.
				control.setForce(outY[0] / Control.FORCE_UNIT);	// 出力値を力操作量へ変換
				control.execute();				// 制御系（負荷）を実行
				outS[0] = control.getSpeed();	// 制御系からの応答速度を取り出す
				outC[0] = correctData[k];			// 正解データを出力層へセット
				outputLayer.backward(outC, outS);	// ★outputLayerは正解データと実測対比
				middleLayer0.backward();
				if(j % batchNum == 0){
					middleLayer0.update();
					outputLayer.update();
				}
				if(intervalFlag){
					// squareError is overwritten on each sample, so after the loop it holds only
					// the last sample's value. meanError sums over all samples and only on
					// interval epochs, so aveError is 0 on other epochs.
					squareError = outE[0]*outE[0]/2.0;
					meanError += squareError;
					// The force is scaled by 0.1 and the acceleration by 100 before plotting.
					patternData0[1][k] = outY[0] * 0.1;
					patternData0[2][k] = outS[0];
					patternData0[3][k] = correctData[k];
					patternData0[4][k] = control.getAcceleration() * 100.0;
					patternData0[5][k] = 10.0;
					patternData0[6][k] = 10.0;
					patternData0[7][k] = 10.0;
					patternData0[8][k] = 10.0;
					patternData0[9][k] = 10.0;
					patternData1[1][k] = 10.0;
					patternData1[2][k] = 10.0;
					patternData1[3][k] = 10.0;
					patternData1[4][k] = patternData0[1][k];
					patternData1[5][k] = patternData0[4][k];
					patternData1[6][k] = patternData0[2][k];
					patternData1[7][k] = 10.0;
					patternData1[8][k] = 10.0;
					patternData1[9][k] = patternData0[3][k];
				}
			}

			aveError = meanError/dataNum;
			endTime = System.nanoTime();
			double lapTime_ = (endTime-startTime)/1000000.;
			// lapTime keeps its previous value if the measured time is not positive; totalTime
			// sums milliseconds.
			if(lapTime_ > 0) lapTime = lapTime_;
			totalTime += lapTime;

			if(intervalFlag){
				DJ.print_(" i=" + i);
				DJ.print_(", squareError = ", squareError);
				DJ.print(", aveError = ", aveError);
				// 途中経過を可視化表示
				graphData[0] = squareError;
				graphData[1] = aveError;
				updateViewer(i);
				DJ.print_(", lapTime = ", lapTime);
				DJ.print("[msec]");
				// 途中で一時停止
				synchronized(this){
				try{
					wait(1);
					if(pauseFlag) wait();
				} catch(InterruptedException e) {
					DJ.print("***** ERROR ***** " +
					this.getClass().getName() + "\n Exception occur in wait(sleepTime):"
					+ e.toString());
				}
				}
			}

			// 本エポック実行での処理が完了した後、中断メッセージを受け取った時点で中断処理
			if(abortFlag){
				DJ._print("##### Abort action requested");
				// Setting epoch to i makes the loop end after this epoch, and the report and
				// average time below use i.
				epoch = i;
			}

		}
		DJ._print(" End of all epoch --------------------------------------------");

		DJ._print("・エポック実行回数");
		DJ.print(" Last epoch = ", epoch);

		DJ.print_("・最終誤差: ");
		for(int i = 0; i < graphData.length; i++){
			DJ.print_("  " + dataName[i] + "=" + graphData[i]);
		}
		DJ.print("");

		DJ._print("・制御系と制御対象のパラメータ");
		DJ.print_(" 比例ゲイン:speedGain=", speedGain);
		DJ.print_(", 積分ゲイン:integralGain=", integralGain);		// 制御系
		DJ.print_(", 慣性質量:inertia=", inertia);
		DJ.print(", 粘性摩擦:friction=", friction);				// 制御対象

		DJ._print("・学習した逆関数で制御対象を駆動し、応答を得る");
		// Same open-loop setup and reset as in training, then one pass with forward only and no
		// weight updates.
		control.setParameter(0, 0, inertia, friction);
		control.stopSpeedControl();
		control.resetControl();
		for(int j = 0; j < dataNum; j++) {
			int k = j;
			mid0X[0] = inputData[k];	// linked with inputLayer
			middleLayer0.forward();
			outputLayer.forward();
			control.setForce(outY[0] / Control.FORCE_UNIT);	// 出力値を力操作量へ変換
			control.execute();				// 制御系（負荷）を実行
			patternData1[1][k] = 10.0;
			patternData1[2][k] = 10.0;
			patternData1[3][k] = 10.0;
			patternData1[4][k] = outY[0] * 0.1;
			patternData1[5][k] = control.getAcceleration() * 100.0;
			patternData1[6][k] = control.getSpeed();
			patternData1[7][k] = 10.0;
			patternData1[8][k] = 10.0;
			patternData1[9][k] = correctData[k];
		}
		updatePattern();

		DJ._print_("・検証結果  ");
		DJ.print("収集データ数: ", dataNum);
		DJ.print("力操作量の推定値: f~", patternData1[4]);
		DJ.print("応答速度: v", patternData1[6]);

		DJ._print_("・総実行時間：" + totalTime/1000. + " [sec]");
		// Divides by epoch + 1 because the loop runs from 0 through epoch inclusive.
		double aveTime = totalTime/(epoch + 1);
		DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");

		finishTime = System.currentTimeMillis();
		DJ.print_("・タスク処理時間：" + ((finishTime-beginTime)/1000.) + " [sec]");
		DJ.print(", タスク終了日時：", TimeStamp.getTimeFormated());
		DJ._print("##### Inverser2 終了 #####");

	} // End of inverser()

} // End of Class task.Inverser2.java
