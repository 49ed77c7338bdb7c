/*
 * Trains a two-layer network (three inputs, eight sigmoid hidden nodes, one identity output) to
 * output a force whose speed response matches the speed recorded from a control object driven by a
 * cubic force profile. runTask sets up the pattern and error-graph viewers and then calls
 * targetController. targetController first records sample data with speed control stopped. In each
 * epoch every sample is run forward, the output force drives both TargetEmulator2 and the Control,
 * and backpropagation compares the teacher speed with the emulator's scaled speed. At the end the
 * trained net alone drives the raw Control, taking that Control's live speed and position as
 * inputs.
 */
package task;

import data.Control;

import layer.ControlLayer;

import util.DJ;
import util.TimeStamp;

public class TargetController2 extends Task {
	/**
	 * The epoch loop runs ep from 0 to epoch inclusive, so there are 20001 passes; an abort lowers
	 * this value to end the loop early.
	 */
	int epoch = 20000; // エポックの回数　
	/**
	 * Weights are updated when the sample index modulo batchNum is 0, so a value of 1 updates
	 * after every sample.
	 */
	int batchNum = 1; // パターン提示数（バッチ学習数）
	/**
	 * intervalFlag is true at ep 499, 999, 1499 and so on, and also on the last epoch.
	 */
	int interval = 500; // 経過表示の間隔 intervalごと
	double lastForce;
	double initialCoef = 0.2; // 重みとバイアスの初期値の範囲
	double eta = 0.2; // 学習係数
	int dataNum = 1000; // 学習データ数
	Control control; // 制御系に制御対象（積分系）を設定する。
	
	// ＜制御系と制御対象のパラメータ＞
	int speedGain = 1280; // 比例ゲイン
	int integralGain = 0; // 積分ゲイン
	double inertia = 1.0; // 慣性モーメント
	double friction = 2.0; // 粘性摩擦
	
	int inNodeNum = 3; 	//入力層のノード数 時間、速度、位置
	int midNodeNum = 8; //中間層のノード数
	int outNodeNum = 1; //出力層のノード数　操作力

	/**
	 * outputLayer reads middleLayer0's output array directly through setX, so the two layers share
	 * that array.
	 */
	private ControlLayer middleLayer0, outputLayer;

	/**
	 * 制御対象に合う操作量で制御対象から反応を求める。
	 * ニューラルネットからの操作量で制御対象を駆動し、結果を観察して誤差を計算して
	 * バックプロバケーションで重みとバイアスを調整する。その後、再び操作量を入力して
	 * 同様の学習を行い、重みとバイアスを修正する。
	 * 一連の処理を繰り返し、誤差を少なくしていく。
	 */
	@Override
	public void runTask() {
		DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());
		beginTime = System.currentTimeMillis();
		patternViewerFlag = true; // パターンビューアを使う
		// There are ten rows, each dataNum long; row 0 of both arrays is filled with time during
		// sampling.
		patternData0 = new double[10][dataNum]; // 表示データ行数
		patternData1 = new double[10][dataNum]; // 表示データ行数
		// データ行　0=時間 1=操作量 2=応答速度 3=教師値 4=加速度
		// 5=速度 6=位置 7=見本加速度 8=見本速度 9=見本位置
		patternViewerLauncher =
			DJ.pattern(6, patternData0,
			           "TargetControlle2r:Learning", 6, patternData1,
			           "TargetController2:Trial");
		graphShift = 9;
		graphData = new double[2];
		dataName = new String[2];
		dataName[0] = "squareError";
		dataName[1] = "aveError";
		graphViewerLauncher = DJ.graph(epoch, interval, dataName, graphData);
		
		targetController();
	}
	
	/**
	 * タスク本体
	 */
	public void targetController() {
		DJ._print("DaiJa_V3, TargetController2.targetController() ==========================");
		DJ._print("・パラメータ");
		DJ.print_(" 重みとバイアスの初期値係数:initialCoef=", initialCoef);
		DJ.print_(", 学習係数:eta=", eta);
		DJ.print(", エポックの回数:epoch=", epoch);
		DJ.print_(" バッチ数:batchNum=", batchNum);
		DJ.print_(", 経過表示間隔:interval=", interval);
		DJ.print(", 学習データ数：dataNum=", dataNum);
		
		DJ.print("・制御系のパラメータ");
		DJ.print_(" 比例ゲイン:speedGain=", speedGain);
		DJ.print_(", 積分ゲイン:integralGain=", integralGain);
		DJ.print_(", 慣性質量:inertia=", inertia);
		DJ.print(", 粘性摩擦:friction=", friction);
		
		DJ._print("・各層のノード数");
		DJ.print_(" 入力層ノード数:inNodeNum=", inNodeNum);
		DJ.print_(", 中間層ノード数:midNodeNum=", midNodeNum);
		DJ.print(", 出力層ノード数:outNodeNum=", outNodeNum);
		
		DJ._print("・制御系と制御対象を設定");
		// 制御系に制御対象（積分系）を設定する。
		control = new Control();
		// With both gains at 0 and speed control stopped, the set force goes straight to the
		// controlled object.
		control.setParameter(0, 0, inertia, friction);
		control.stopSpeedControl();
		control.resetControl();
		
		DJ._print("・制御対象からサンプルデータ（力操作量と応答速度）を収集する");
		DJ._print("・入力データと教師データを作成");
		double[] inputData = new double[dataNum]; // 入力値＝時間
		double[] correctData = new double[dataNum]; // 教師値＝制御対象の応答
		double[][] sampleData = new double[5][dataNum]; // 見本値用
		double force = 0.0;
		// With dataNum 1000, inc is 0.001; starting at -inc makes the first sample time 0 and the
		// last 0.999.
		double inc = 1.0 / dataNum;
		double time = -inc;
		for (int i = 0; i < dataNum; i++) {
			time = time + inc;
			sampleData[0][i] = time;
			inputData[i] = time;
			patternData0[0][i] = time;
			patternData1[0][i] = time;
			// force = 750*(3t^2 - 2t^3); for example t = 0.5 gives 750*(0.75 - 0.25) = 375, and t
			// = 0 gives 0.
			force = (-2.0 * time + 3.0) * time * time; // 3次式
			force *= 750.0;
			sampleData[1][i] = force;
			control.setForce(force);
			control.execute();
			sampleData[2][i] = control.getAcceleration();
			sampleData[3][i] = control.getSpeed();
			sampleData[4][i] = control.getPosition();
			
			correctData[i] = sampleData[3][i]; // 教師値＝制御対象の応答＝制御出力の速度
		}
		DJ._print(" 学習用見本データ：sampleData");
		DJ.print_(", 行数：" + sampleData.length + "クロック,操作量、加速度、速度、位置");
		DJ.print(", 列数：", sampleData[0].length + "選点数");
		
		// 制御系のゲインを設定する
		control.setParameter(10, 10, inertia, friction);
		control.resetControl();
		DJ._print("・制御対象（仮想制御対象）を設定");
		TargetEmulator2 emulator = new TargetEmulator2(); // ワークを実体化=インスタンス
		// initEmulator is called again at the start of every epoch, so each pass starts the
		// emulator from the same state.
		emulator.runTask(); // インスタンスを起動し、制御対象の模写（エミュレータ）を開始する。
		emulator.initEmulator();
		double speed = 0.0;
		double position = 0.0;
		
		// ニューラルネットの各層を初期化
		DJ._print("・ニューラルネットの各層の初期化");
		middleLayer0 = new ControlLayer(inNodeNum, midNodeNum);
		middleLayer0.initialize(eta, initialCoef, "active.Sigmoid", 1);
		// 中間層の各ノードの入力値、出力値
		double[] mid0X = middleLayer0.getX();
		double[] mid0Y = middleLayer0.getY();
		
		outputLayer = new ControlLayer(midNodeNum, outNodeNum);
		outputLayer.initialize(eta, initialCoef, "active.Identity", 1);
		// 出力層の各ノードの出力値、教師値、誤差
		double[] outY = outputLayer.getY();
		double[] outC = outputLayer.getC();
		double[] outE = outputLayer.getE();
		double[] outdEdX = outputLayer.getdEdX(); // 中間層の誤差を計算するため
		// This is a separate array for the emulator response, passed to backward alongside the
		// teacher values.
		double[] outS = new double[outC.length]; // 仮想制御対象の応答速度

		// The hidden layer takes its output-side gradient from the output layer's dEdX array, so
		// the output layer's backward must run before the hidden layer's.
		middleLayer0.setdEdY(outdEdX); // 中間層の誤差計算前に、dEdXを設定する。
		outputLayer.setX(mid0Y);
		
		patternViewer = patternViewerLauncher.getPatternViewer();
		graphViewer = graphViewerLauncher.getGraphViewer();
		if (graphViewer != null) {
			graphViewer.shiftGraphAxis(graphShift);
		}
		
		// 制御系の中のスピードフィードバックシステムを停止し、操作量の設定値がそのまま制御対象に渡るようにする。
		control.stopSpeedControl();
		DJ._print(" ##### ニューラルネットの学習開始 #####");
		for (int ep = 0; ep <= epoch; ep++) {
			startTime = System.nanoTime();
			// Both sides of the non-short-circuit | are always evaluated; the result decides
			// whether this epoch records display data and refreshes the viewers.
			intervalFlag = (ep % interval == interval - 1) | (ep == epoch);
			
			// Resetting the control and the emulator each epoch makes every pass replay the same
			// trajectory from rest.
			control.setParameter(10, 10, inertia, friction);
			control.resetControl();
			emulator.initEmulator();
			double squareError = 0.0;
			double errorSum = 0;
			for (int i = 0; i < dataNum; i++) {
			
				// ニューラルネットからの操作量を制御対象や仮想制御対象に渡す。
				int index = i;
				// Training inputs are the recorded time, speed and position, not the live response
				// of the emulator or the control.
				mid0X[0] = inputData[index]; // 入力値＝時間
				mid0X[1] = correctData[index]; // 教師値＝制御対象の出力
				mid0X[2] = sampleData[4][index]; //位置
				
				middleLayer0.forward();
				// ここで各中間素子の出力値が更新される。
				
				outputLayer.forward();
				// ここで出力層に渡された中間層のデータから結果の計算を行い、出力層の各ノードの出力値が更新される。

				
				// 仮想制御対象と制御対象の両者に同じ操作量を設定
				double acc = emulator.setForce(outY[0] / Control.FORCE_UNIT);
				speed = emulator.getSpeed();
				// The response given to backward is ten times the emulator speed, not the raw
				// speed.
				outS[0] = 10.0 * speed; // 応答速度を10倍してグラフにあわせる
				position = emulator.getPosition();
				// The control receives the same force as the emulator, so the lower panel shows
				// the real object under the network's force.
				control.setForce(outY[0] / Control.FORCE_UNIT);
				control.execute();
				
				outC[0] = correctData[index]; // 教師値
				
				// Backward runs output first and hidden second, because of the shared dEdX link
				// set up before the loop.
				outputLayer.backward(outC, outS); // 教師値と応答速度から誤差を逆伝播
				middleLayer0.backward();
				
				if (index % batchNum == 0) {
					middleLayer0.update();
					outputLayer.update();
				}
				
				if (intervalFlag) {
					// squareError is overwritten each sample, so the printed value is the last
					// sample's; errorSum grows only on interval epochs, so aveError is 0 on the
					// others.
					squareError = outE[0] * outE[0] * 0.5;
					errorSum += squareError;
					
					// 上段に学習の場合を表示
					patternData0[1][i] = outY[0] * Control.FORCE_UNIT * 20.0; // 操作量
					patternData0[2][i] = outS[0]; // 仮想制御対象の応答速度
					patternData0[3][i] = correctData[i]; // 教師値
					patternData0[4][i] = acc; // 加速度
					patternData0[5][i] = speed * 10.0 + 0.01; // 速度→見本速度と重なるので見えやすくするため
					patternData0[6][i] = position * 10.0; // 位置
					patternData0[7][i] = sampleData[2][i] * 100.0; // 見本加速度
					patternData0[8][i] = sampleData[3][i]; // 見本速度
					patternData0[9][i] = sampleData[4][i]; // 見本位置
					
					// 下段に制御対象の場合を表示
					patternData1[1][i] = outY[0] * Control.FORCE_UNIT * 20.0; // 操作量
					patternData1[2][i] = -10.0; // 応答なし
					patternData1[3][i] = -10.0; // 目標なし
					patternData1[4][i] = control.getAcceleration() * 100.0; // 加速度
					patternData1[5][i] = control.getSpeed(); // 速度
					patternData1[6][i] = control.getPosition(); // 位置
					patternData1[7][i] = sampleData[2][i] * 100.0; // 見本加速度
					patternData1[8][i] = sampleData[3][i]; // 見本速度
					patternData1[9][i] = sampleData[4][i]; // 見本位置
				}
			}
			
			double aveError = errorSum / dataNum;
			endTime = System.nanoTime();
			double lapTime_ = (endTime - startTime) / 1e6;
			// A zero or negative measurement keeps the previous lapTime, and that value is still
			// added to totalTime.
			if (lapTime_ > 0) {
				lapTime = lapTime_;
			}
			totalTime += lapTime;
			
			if (intervalFlag) {
				DJ.print_(" i=" + ep);
				DJ.print_(", squareError = ", squareError);
				DJ.print(", aveError = ", aveError);

				// グラフに表示するデータを用意する。
				graphData[0] = squareError;
				graphData[1] = aveError;
				
				// データの更新表示
				updateViewer(ep);

				DJ.print_(", lapTime = ", lapTime);
				DJ.print("[msec]");
				// The 1 ms wait gives other threads a turn; when pauseFlag is set, the loop blocks
				// in wait() until it is notified.
				synchronized (this) {
					try {
						wait(1L);
						if(pauseFlag) wait();
					} catch (InterruptedException e) {
						DJ.print("***** ERROR ***** " + this.getClass().getName() + "\n" + " Exception occur in wait(sleepTime):" + e.toString());
					}
				}
			}
			if (abortFlag) {
				DJ._print("##### Abort action requested");
				// Setting epoch to ep makes the loop condition fail after this pass, and the final
				// report and average time then use this count.
				epoch = ep;
			}
		}
		
		DJ._print(" End of all epoch --------------------------------------------");
		DJ._print("・エポック実行回数");
		DJ.print(" Last epoch = ", epoch);
		
		DJ.print_("・最終誤差: ");
		// These are the values from the last interval epoch, because graphData is written only
		// when intervalFlag is set.
		for (int i = 0; i < graphData.length; i++) {
			DJ.print_("  " + dataName[i] + "=" + graphData[i]);
		}
		DJ.print("");
		
		DJ._print("・制御系と制御対象のパラメータ");
		DJ.print_(" 比例ゲイン:speedGain=", speedGain);
		DJ.print_(", 積分ゲイン:integralGain=", integralGain);
		DJ.print_(", 慣性質量:inertia=", inertia);
		DJ.print(", 粘性摩擦:friction=", friction);
		
		DJ._print("・収集データ数: ", dataNum);
		DJ.print("力操作量の推定値: f~", patternData0[1]);
		DJ.print("応答速度: v", patternData0[2]);
		
		DJ._print("・学習した逆関数で制御対象を駆動し、応答を得る");
		control.setParameter(0, 0, inertia, friction); // 生の積分系
		control.stopSpeedControl();
		control.resetControl();
		for (int i = 0; i < dataNum; i++) {
			mid0X[0] = inputData[i];
			// Unlike training, the inputs here are the control's own current speed and position,
			// so the network runs in closed loop.
			mid0X[1] = control.getSpeed();
			mid0X[2] = control.getPosition();
			middleLayer0.forward();
			outputLayer.forward();

			// 制御対象に対し、生成した逆関数だけで駆動し、応答を得る。
			control.setForce(outY[0] / Control.FORCE_UNIT); // 逆関数による操作量を制御対象に渡す。
			control.execute();
			
			// 全てのデータを観察するための手配。
			patternData1[1][i] = outY[0] * Control.FORCE_UNIT * 20.0; // 操作量
			patternData1[2][i] = -10.0;
			patternData1[3][i] = -10.0;
			patternData1[4][i] = control.getAcceleration() * 100.0; // 加速度
			patternData1[5][i] = control.getSpeed(); // 速度
			patternData1[6][i] = control.getPosition(); // 位置
			patternData1[7][i] = sampleData[2][i] * 100.0; // 見本加速度
			patternData1[8][i] = sampleData[3][i]; // 見本速度
			patternData1[9][i] = sampleData[4][i]; // 見本位置
		}
		
		// データの更新表示
		updatePattern();
		
		DJ._print_("・総実行時間：" + totalTime / 1000.0 + " [sec]");
		// The average is taken over epoch + 1 passes, matching the inclusive loop bound.
		double aveTime = totalTime / (epoch + 1);
		DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");
		finishTime = System.currentTimeMillis();
		DJ.print_("・タスク処理時間：" + (finishTime - beginTime) / 1000.0 + " [sec]");
		DJ.print(", タスク終了日時：", TimeStamp.getTimeFormated());
		DJ._print("##### TargetController2 終了 #####");
	}
}
