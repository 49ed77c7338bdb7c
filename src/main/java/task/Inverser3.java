/*
 * Trains a two-layer network as an inverse model of a simulated load: from time and a target speed
 * it outputs a force, the plant is driven by that force, and the plant's resulting speed is
 * compared with an S-curve target to backpropagate the error. runTask prepares the pattern and
 * graph viewers and then calls inverser, which builds the data, links the layers, runs the epochs
 * and finally checks the network in closed loop. The patternData and graphData arrays are shared
 * with the viewers, filled during the loops and shown through updateViewer and updatePattern.
 */
package task;

import data.Control;

import layer.ControlLayer;

import util.DJ;
import util.TimeStamp;

public class Inverser3 extends Task{
	// メンバ変数
    int  epoch = 20000;          		// 学習回
    /**
     * With batchNum=1, j%batchNum is always 0, so weights are updated after every sample.
     */
    int  batchNum = 1;           		// バッチ数
		                      			// batchNum=1ならオンライン学習
    int  interval = 200;         		// 誤差評価を実行する間隔回数
    double initialCoef = 0.8;           // 重みとバイアスの初期値係数
    double eta = 0.3;           		// 学習係数
 
    int dataNum = 1000;         		// 学習データ数
    
    	// S-Curve応答をさせる制御系と制御対象を設定

    int speedGain = 1280;            	// オーダー1024
    int integralGain = 0;              	// オーダー0
    double inertia = 1.0;              	// 負荷の慣性モーメント
    double friction = 2.0;            	// 負荷の粘性摩擦
    
    /**
     * Two inputs: the time value and a speed (the target during training, the measured speed
     * during checking).
     */
    int inNodeNum = 2;
    int midNodeNum = 6;
    int outNodeNum = 1;
    
    private ControlLayer middleLayer0, outputLayer;
    double squareError, meanError, aveError;
    
	@Override
	public void runTask(){
		DJ._print("・タスク開始日時：",TimeStamp.getTimeFormated());
		beginTime = System.currentTimeMillis();
		// 表示準備
		patternViewerFlag = true;
		// Each array has 10 rows of dataNum columns; the row meanings are listed in the comment
		// below inverser().
		patternData0 = new double[10][dataNum];
		patternData1 = new double[10][dataNum];
		patternViewerLauncher = 
			DJ.pattern( 6, patternData0, "Inverser3:Speed S-Curve Response",
						6, patternData1,"Inverser3:Acceleration, Force");
		graphShift = 9;
		graphData = new double[2];
		dataName = new String[2];
		dataName[0] = "squareError";
		dataName[1] = "aveError";
		// The graph viewer is sized by epoch and interval, so it receives one point per reporting
		// epoch.
		graphViewerLauncher = DJ.graph(epoch,interval,dataName,graphData);
		inverser();
		/*
		 * patternData0 row#
		 * 		0)inputData, 1)force x0.1, 2)speed, 3)correctData
		 * 		4)acceleration x100, 6)position
		 * patternData1 row# (検証後)
		 * 		0)inputData, 1)force x0.1
		 * 		4)acceleration x100, 5)speed, 6)position, 9)correctData
		 */
	}
	
    public void inverser(){
    	int i,j,k;
    	DJ._print("DaiJa_V3, Inverser3.inverser() ==========================");
    	// パラメータ設定
    	DJ._print("・パラメータ");
    	DJ.print_(" 重みとバイアスの初期値係数:initialCoef=",initialCoef);
    	DJ.print_(", 学習係数:eta=",eta);
    	DJ.print( ", エポックの回数:epoch=",epoch);
    	DJ.print_(" バッチ数:batchNum=",batchNum);
    	DJ.print_(", 経過表示間隔:interval=",interval);   	
    	DJ.print( ", 学習データ数：dataNum=",dataNum);
    	DJ.print("・制御系と制御対象のパラメータ");
    	DJ.print_(" 比例ゲイン:speedGain=",speedGain);
    	DJ.print_(", 積分ゲイン:integralGain=",integralGain);	
    	DJ.print_(", 慣性質量:inertia=",inertia);    	
    	DJ.print( ", 粘性摩擦:friction=",friction);    	
    	DJ._print("・各層のノード数");
    	DJ.print_(" 入力層ノード数:inNodeNum=",inNodeNum); 	
    	DJ.print_(", 中間層ノード数:midNodeNum=",midNodeNum); 	
    	DJ.print( ", 出力層ノード数:outNodeNum=",outNodeNum); 

    	// 制御系と制御対象（負荷）を設定
    	DJ._print("・制御系と制御対象（負荷）を設定");
    	Control control = new Control();
    	// The plant is configured, its speed control stopped and its state reset before the
    	// S-curve targets are generated.
    	control.setParameter(0, 0, inertia, friction);
    	control.stopSpeedControl();
    	control.resetControl();

    	// 入力データと正解データを作成
    	DJ._print("　入力データと正解データを作成");
    	double[] inputData = new double[dataNum];
    	double[] correctData = new double[dataNum];
    	double[] forceData = new double[dataNum];
    	double[] accelerationData = new double[dataNum];
    	// With dataNum=1000, h=0.001; clock starts at -h so the first sample is 0.0 and the last
    	// is 0.999.
    	double h = 1.0/dataNum;
    	double clock = -h;
    	for(j=0; j<dataNum; j++){
    		clock += h;
    		inputData[j] = clock;
     		correctData[j] = control.getS_Curve(clock);
    		patternData0[0][j] = clock;
    		patternData1[0][j] = clock;
    	}

    	//ニューラルネットの各層の初期化
    	DJ._print("・ニューラルネットの各層の初期化");
    	
    	// 中間層第1段階の「隠れ層」を作成
    	middleLayer0 = new ControlLayer(inNodeNum,midNodeNum);
    	// Hidden layer is sigmoid, output layer identity, so the force output is not bounded by
    	// the activation.
    	middleLayer0.initialize(eta,initialCoef,"active.Sigmoid",1);
    	double[] mid0X = middleLayer0.getX();
    	double[] mid0Y = middleLayer0.getY();

    	// 中間層第2段階の「出力層」を作成
    	outputLayer = new ControlLayer(midNodeNum,outNodeNum);
    	outputLayer.initialize(eta,initialCoef,"active.Identity",1);
    	double[] outY = outputLayer.getY();
    	// outC, outE and outdEdX are the output layer's own arrays, so writing outC feeds backward
    	// directly and outE holds the error from the latest backward call.
    	double[] outC = outputLayer.getC();
    	double[] outE = outputLayer.getE();
    	double[] outdEdX = outputLayer.getdEdX();
    	// outS receives the plant speed and is passed as the actual output to backward, so the
    	// error is measured at the plant, not at outY.
    	double[] outS = new double[outC.length];

    	// 中間誤差の設定
    	middleLayer0.setdEdY(outdEdX);

    	// ノード間リンクの設定
    	outputLayer.setX(mid0Y);

    	patternViewer = patternViewerLauncher.getPatternViewer();
    	graphViewer = graphViewerLauncher.getGraphViewer();
    	// The viewer may be null, so the axis shift is skipped then.
    	if(graphViewer != null)graphViewer.shiftGraphAxis(graphShift);
    	
    	//----------  メインループ --------------
    	DJ._print(" ##### ニューラルネットの学習開始 #####");
    	// i<=epoch gives epoch+1 passes, which is why the average time divides by epoch+1.
    	for(i=0; i<=epoch; i++){

    		startTime = System.nanoTime();

    		// True at i=199, 399, … with interval=200, and at the final epoch.
    		intervalFlag = ((i%interval==interval-1)|(i==epoch));
    		// The plant is reset each epoch so every epoch replays the same sequence from the
    		// initial state.
    		squareError=0; meanError=0;
    		// 毎エポック、制御対象を初期状態から同じ系列で学習する
    		control.resetControl();
        	// 以下は疑似オンライン学習のループ
    		for(j=0; j<dataNum; j++){
    			k=j;
    			// ニューラルネットの中間層の入力値を設定
    			mid0X[0] = inputData[k];
    			// During training the target speed, not the measured one, is the second input.
    			mid0X[1] = correctData[k];

    			// ニューラルネットの順伝播
    			middleLayer0.forward();
    			outputLayer.forward();

    			// ニューラルネットの出力を力として制御対象を駆動
    			control.setForce(outY[0]/Control.FORCE_UNIT);
    			// Force is scaled by FORCE_UNIT, and execute advances the plant one step, so
    			// getSpeed below is the response to this sample's force.
    			control.execute();

    			// ニューラルネットの誤差計算
    			outS[0] = control.getSpeed();
    			outC[0] = correctData[k];
    			
    			// ニューラルネットの逆伝播
    			outputLayer.backward(outC,outS);
    			// Order matters: the output layer fills dEdX, which the hidden layer reads.
    			middleLayer0.backward();

    			// 重みとバイアスの更新
    			if(j%batchNum==0){
    				middleLayer0.update();
        			outputLayer.update();
    			}

                if(intervalFlag){
                	// 誤差計算
                	squareError = ((outE[0])*(outE[0]))/2.0;
                	// squareError is overwritten per sample, so the printed value is the last
                	// sample's; meanError accumulates all of them.
                	meanError += squareError;

                	// データ変換：パターンビューア出力データ
                	patternData0[1][j] = outY[0]*0.1;
                	patternData0[2][j] = outS[0];
                	patternData0[3][j] = correctData[j];
                	patternData0[4][j] = control.getAcceleration()*100.0;
                	// Rows set to 10.0 carry no signal.
                	patternData0[5][j] = 10.0;
                	patternData0[6][j] = control.getPosition();
                	patternData0[7][j] = 10.0;
                	patternData0[8][j] = 10.0;
                	patternData0[9][j] = 10.0;
                    
                	// 力・加速度表示用データ
                	patternData1[1][j] = 10.0;
                	patternData1[2][j] = 10.0;
                	patternData1[3][j] = 10.0;
                	// Rows 4–6 copy the training force, acceleration and speed into the second
                	// panel until checking overwrites them.
                	patternData1[4][j] = patternData0[1][j];
                	patternData1[5][j] = patternData0[4][j];
                	patternData1[6][j] = patternData0[2][j];
                	patternData1[7][j] = 10.0;
                	patternData1[8][j] = 10.0;
                	patternData1[9][j] = patternData0[3][j];
                }
           }
           // Outside reporting epochs meanError stays 0, so aveError is 0 there.
           aveError = meanError/dataNum;

           // 計算所要時間の取得と累計
           endTime = System.nanoTime();
           double lapTime_ = (endTime - startTime)/1000000.0;
           // A non-positive lap keeps the previous lapTime.
           if(lapTime_>0) lapTime = lapTime_;
           totalTime += lapTime;          

           if(intervalFlag){
        	   DJ.print_(" i="+i);
        	   DJ.print_(", squareError = ",squareError);
        	   DJ.print(", aveError = ",aveError);
               graphData[0] = squareError;
               graphData[1] = aveError;
        	   updateViewer(i);
        	   DJ.print_(", lapTime = ",lapTime);
        	   DJ.print("[msec]");
               
        	      /* 停止・一時停止制御ルーチン
        	       * 間隔に応じて一時停止フラグ(pause)と
        	       * 強制停止フラグ(abort)を確認する
        	       */
        	      synchronized(this){
        	         try{
        	            // The 1 ms wait gives other threads a chance to set flags; if pauseFlag is
        	            // set, wait() blocks until notified.
        	            wait(1L);
        	            if(pauseFlag) wait();
        	         }catch(InterruptedException e){
        	           DJ.print("***** ERROR ***** "+this.getClass().getName()
        	        		   +"\n Exception occur in wait(sleepTime):"+ e.toString());
        	         }
        	      }
         }
         // 停止要求フラグにより処理を打ち切る
         if(abortFlag){
        	  DJ._print("##### Abort action requested");
               // Setting epoch to i makes i<=epoch fail after the increment, ending the loop; the
               // final epoch count and average time then use this value.
               epoch = i;
         }
	}
 	
 	// 検証のため学習したニューラルネットの逆関数で制御対象を駆動し、
 	// 応答速度が正解データに追従するか否かを確認する
	//-------------------------------------------------  	
 	DJ._print(" End of all epoch --------------------------------------------");
 	DJ._print("・エポック実行回数");
 	DJ.print(" Last epoch = ", epoch);
 	DJ.print_("・最終誤差: ");
 		// graphData holds the values from the last reporting epoch.
 		for(k=0; k<graphData.length; k++){
 			DJ.print_("  "+dataName[k]+"="+graphData[k]);
 		}
 		DJ.print("");
	DJ._print("・制御系と制御対象のパラメータ");
	DJ.print_(" 比例ゲイン:speedGain=",speedGain);
	DJ.print_(", 積分ゲイン:integralGain=",integralGain);	
	DJ.print_(", 慣性質量:inertia=",inertia);    	
	DJ.print( ", 粘性摩擦:friction=",friction);    	
 	DJ._print("・検証：学習した逆関数で制御対象を駆動し、応答速度を比較する");
 	// The plant is reset and the second input is now the measured speed from the previous step, so
 	// the network runs in closed loop without seeing the target.
 	control.resetControl();
 	for(j=0; j<dataNum; j++){
 		mid0X[0] = inputData[j];
 		mid0X[1] = control.getSpeed();

 		middleLayer0.forward();
 		outputLayer.forward();

 		// 制御対象の制御入力は力にする
 		double force = outY[0]/Control.FORCE_UNIT;
 		control.setForce(force);
 		control.execute();

 		// データ変換：パターンビューア出力データ
        	patternData1[1][j] = outY[0]*0.1;
        	patternData1[2][j] = 10.0;
        	patternData1[3][j] = 10.0;
        	patternData1[4][j] = control.getAcceleration()*100.0;
        	patternData1[5][j] = control.getSpeed();
        	patternData1[6][j] = control.getPosition();
        	patternData1[7][j] = 10.0;
        	patternData1[8][j] = 10.0;
        	// Row 9 keeps the target for comparison with the response in row 5.
        	patternData1[9][j] = correctData[j];
 	}
 	// Pushes the checking results in patternData1 to the pattern viewer.
 	updatePattern();
	DJ._print_("・検証結果  ");
	DJ.print("収集データ数: ",dataNum);
	DJ.print("力操作量の推定値: f~", patternData1[1]);
	DJ.print("応答速度: v", patternData1[5]);

 	DJ._print_("・総実行時間："+totalTime/1000.0+" [sec]");
 	double aveTime = totalTime/(epoch + 1);
 	DJ.print(", 平均実行時間："+aveTime+" [msec/epoch]");
 	finishTime = System.currentTimeMillis();
 	DJ.print_("・タスク処理時間：" + (finishTime - beginTime)/1000.0+" [sec]");
	DJ.print(", タスク終了日時：",TimeStamp.getTimeFormated());
 	DJ._print("##### Inverser3 終了 #####");
	}
}
