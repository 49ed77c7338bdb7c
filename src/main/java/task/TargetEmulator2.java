/*
 * Compares a force-driven Control object with a two-layer neural network whose saved weights
 * emulate it. runTask sets up two pattern viewers and then calls targetEmulator. That method
 * builds a 3-8-1 network (sigmoid hidden layer, identity output) and runs an epoch loop that only
 * times passes and handles pause and abort. It then drives the Control with a stepped force
 * profile, loads the weights and feeds the same forces through setForce, then repeats the
 * comparison with a cubic force curve, filling patternData0 and patternData1 for display. setForce
 * needs the layers built by targetEmulator, and initEmulator resets the shared state before a
 * fresh run.
 */
package task;

import data.Control;

import java.util.ArrayList;

import layer.ControlLayer;

import util.DJ;
import util.TimeStamp;

/**
 * 制御対象を学習したNNのエミュレータ
 */
public class TargetEmulator2 extends Task{
    
    /**
     * The loop runs i from 0 to epoch inclusive, so there are epoch+1 passes.
     */
    int   epoch = 1;  // エポックの回数
    int   interval = 1;  // 経過表示間隔
    double initialCoef = 0.1;  // 重みとバイアスの初期値係数
    double eta = 0.1;  // 学習係数
    /**
     * Also the number of time steps per trial; 1/dataNum is the clock step and the integration
     * step for speed and position.
     */
    int dataNum = 1000;  // 学習用データ数
    
    Control control;   // 制御系
    int speedGain = 1280;
    int integralGain = 0;
    
    double inertia = 1.0;
    double friction = 2.0;
    
    /**
     * The three inputs per step are scaled force, speed and position, in that order.
     */
    int   inNodeNum  = 3;  // 入力層のノード数
    int   midNodeNum = 8;  // 中間層のノード数
    int   outNodeNum = 1;  // 出力層のノード数
    
    private ControlLayer middleLayer0;   // 中間層
    private ControlLayer outputLayer;   // 出力層
    /**
     * Hidden-layer input array; setForce writes the three inputs here and then calls forward().
     */
    double mid0X[];
    double mid0U[];
    double mid0Y[];
    
    double outX[];
    double outU[];
    /**
     * After each forward pass outY[0] holds the predicted acceleration; setForce also reads it
     * before the pass as the previous step's value.
     */
    double outY[];
    
    /**
     * Emulator state shared by initEmulator, setForce and the getters; speed and position carry
     * over from one setForce call to the next.
     */
    double force;
    double acceleration;
    double  speed;
    double position;
    
    
    @Override
    public void runTask(){
        DJ._print("・タスク開始日時：", TimeStamp.getTimeFormated());
        
        beginTime = System.currentTimeMillis();  // タスク開始時刻
        
        // パターンビューア
        patternViewerFlag = true;
        int type0 = 6;  // パターンの種類
        // Ten rows per trace: row 0 is the clock, and rows 1 to 9 hold force and the Control and
        // network signals.
        patternData0 = new double[10][dataNum];
        patternData1 = new double[10][dataNum];
        
        patternViewerLauncher =
            DJ.pattern(
            type0, patternData0, "TargetEmulator2:Learnning  Result",
            type0, patternData1, "TargetEmulator2:Trial Result"
            );
        
        targetEmulator();
    }  // runTask()
    
    public void targetEmulator(){
        DJ._print("DaiJa_V3, TargetEmulator2.targetEmulator() ==========================");
        
        DJ._print("・パラメータ");
        DJ.print_(" 重みとバイアスの初期値係数:initialCoef=", initialCoef);
        DJ.print_(", 学習係数:eta=", eta);
        DJ.print(", エポックの回数:epoch=", epoch);
        DJ.print_(", 経過表示間隔:interval=", interval);
        DJ.print(", 学習データ数：dataNum=", dataNum);
        DJ.print("・制御系と制御対象のパラメータ");
        DJ.print_(" 比例ゲイン:speedGain=", speedGain);
        DJ.print_(", 積分ゲイン:integralGain=", integralGain);
        DJ.print_(", 慣性質量:inertia=", inertia);
        DJ.print(", 粘性摩擦:friction=", friction);
        DJ._print("・各層のノード数");
        DJ.print_(" 入力層ノード数:inNodeNum=", inNodeNum);
        DJ.print_(", 中間層ノード数:midNodeNum=", midNodeNum);
        DJ.print(", 出力層ノード数:outNodeNum=", outNodeNum);
        DJ._print("・制御系と制御対象（負荷）を設定");
        control = new Control();
        
        // 学習データを設定
        double clockData[] = new double[dataNum];
        double inc = 1.0/dataNum;
        // Starting at -inc and adding before storing gives 0, 0.001, ..., 0.999 for dataNum =
        // 1000.
        double clock = -inc;
        for (int j = 0; j < dataNum; j++){
            clock += inc;
            clockData[j] = clock;
            patternData0[0][j] = clock;
            patternData1[0][j] = clock;
        }
        // ----------------------------------------------------------------
        DJ._print("・ニューラルネットの各層の初期化");
        middleLayer0 = new ControlLayer(inNodeNum, midNodeNum);
        middleLayer0.initialize(eta, initialCoef, "active.Sigmoid", 0);
        mid0X = middleLayer0.getX();
        mid0Y = middleLayer0.getY();
        
        outputLayer = new ControlLayer(midNodeNum, outNodeNum);
        outputLayer.initialize(eta, initialCoef, "active.Identity", 0);
        outY = outputLayer.getY();
        
        // Chains the layers: output error feeds back into the hidden layer, and hidden outputs are
        // the output layer's inputs. forward() must therefore run on the hidden layer first.
        double[] outdEdX = outputLayer.getdEdX();
        middleLayer0.setdEdY(outdEdX);  // 出力層から中間層0に誤差を設定
        outputLayer.setX(mid0Y);  // 中間層0の出力を，出力層の入力とする
        
        patternViewer = patternViewerLauncher.getPatternViewer();
        
        // The body only measures time and handles pacing, pause and abort; no weights change here.
        for (int i = 0; i <= epoch; i++){
            startTime = System.nanoTime();  // エポック開始時刻
            
            endTime = System.nanoTime();  // エポック終了時刻
            double lapTime_ = (endTime - startTime) / 1000000.0;  // 1エポックの実行時間をミリ秒に変換
            // A pass shorter than the timer resolution measures 0, so the previous lapTime is kept
            // and totalTime still grows.
            if (lapTime_ > 0){
                lapTime = lapTime_;
            }
            totalTime += lapTime;
            
            // 経過表示間隔毎の処理
            intervalFlag = (i % interval == interval-1) | (i == epoch);
            if (intervalFlag){
            synchronized (this){
                try {
                    // Waits 100 ms so the viewer can keep up; if paused, blocks until another
                    // thread notifies this object. An interrupt is only printed.
                    wait(100L);
                    if (pauseFlag){  // 一時停止した場合
                        this.wait();
                    }  // if pauseFlag
                }catch (InterruptedException e){
                    DJ.print("***** ERROR ***** " + getClass().getName() + "\n"
                        + " Exception occur in wait(sleepTime):" + e.toString());
                }
            }
            }  // if (display)
            
            if (abortFlag){
                DJ._print("##### Abort action requested");
                // Setting epoch to i ends the loop after this pass, and aveTime then divides by
                // the passes actually run.
                epoch = i;
            }
        }  // for i
        
        DJ._print("・制御対象を学習したNNの精度を検討する:");
        // Repeated before each trial so every trial starts from the Control's reset state with
        // speed control stopped.
        control.setParameter(0, 0, inertia, friction);
        control.stopSpeedControl();
        control.resetControl();
        
        DJ._print("１．制御対象に力操作量を与えた場合の応答速度");
        double[][] trialData = new double[4][dataNum];
        force = 0.0;
        for (int j = 0; j < dataNum; j++){
            clock = clockData[j];
            
            // With dataNum = 1000, cycle is 200. Force climbs by 2.5 to 500, falls by 3.0 to -100,
            // rises by 1.5 to 200, falls by 2.0 to -200, then rises by 0.75 to -50.
            int cycle = dataNum/5;
            if (j < cycle){
                force = force + 2.5;
            } else
            if (j < cycle*2){
                force = force - 3.0;
            } else
            if (j < cycle*3){
                force = force + 1.5;
            } else
            if (j < cycle*4){
                force = force - 2.0;
            } else{
                force = force + 0.75;
            }
            trialData[0][j] = force;
            control.setForce(trialData[0][j]);
            control.execute();
            trialData[1][j] = control.getAcceleration();
            trialData[2][j] = control.getSpeed();
            trialData[3][j] = control.getPosition();
        }
        
        // セーブデータを読み込み，中間層と出力層の重みとバイアス値を設定する．
        String fileName = "DaiJa-V3_Emulator2.dat";
        // The entries in order are hidden W, hidden B (row 0), output W and output B, so the file
        // must hold at least four matrices.
        ArrayList <double[][]> coeffList = DJ.loadData(fileName);
        double[][] coef = coeffList.get(0);
        middleLayer0.setW(coef);
        DJ.print("middleLayer0.w", coef);
        coef = coeffList.get(1);
        middleLayer0.setB(coef[0]);
        DJ.print("middleLayer0.b", coef[0]);
        coef = coeffList.get(2);
        outputLayer.setW(coef);
        DJ.print("outputLayer.w", coef);
        coef = coeffList.get(3);
        outputLayer.setB(coef[0]);
        DJ.print("outputLayer.b", coef[0]);
        
        DJ._print("２．制御対象に学習されているNNに力操作量を与えた場合の応答速度");
        // 制御系の動作を停止し，力操作量のみを与えて，NNから加速度，速度，位置を生成する．
        //
        control.setParameter(0, 0, inertia, friction);
        control.stopSpeedControl();
        control.resetControl();
        // Clears the layers and state so the network trace starts from zero, like the reset
        // Control.
        initEmulator();
        for (int j = 0; j < dataNum; j++){
            acceleration = setForce(trialData[0][j]);
            speed = getSpeed();
            position = getPosition();
            
            // Row 1 is force scaled by 0.001, and rows 2 and 3 are constants. Rows 4 to 6 are the
            // Control's acceleration, speed and position, and rows 7 to 9 the network's, scaled
            // pairwise for comparison.
            patternData0[1][j] = trialData[0][j] * 0.001;
            patternData0[2][j] = -10.0;
            patternData0[3][j] = -10.0;
            
            patternData0[4][j] = trialData[1][j] * 100.0;  // とりあえず×100にしておく
            patternData0[5][j] = trialData[2][j];
            patternData0[6][j] = trialData[3][j] * 2.0;
            
            patternData0[7][j] = acceleration * 1.0;
            patternData0[8][j] = speed * 10.0;
            patternData0[9][j] = position * 20.0;
        }  // for j
        
        DJ._print("３．学習されているNNに力操作量を与えた場合の応答");
        control.setParameter(0, 0, inertia, friction);
        control.stopSpeedControl();
        control.resetControl();
        // Repeats initEmulator's reset inline; mid0X and outY are still the arrays fetched
        // earlier.
        middleLayer0.clear();
        outputLayer.clear();
        acceleration = 0.0;
        speed = 0.0;
        position = 0.0;
        for (int j = 0; j < dataNum; j++){
            clock = clockData[j];
            // Smoothstep times 500: 0 at clock 0, 250 at 0.5 and close to 500 at the end, with
            // zero slope at both ends.
            force = (-2.0*clock + 3.0) * clock * clock;
            force *= 500.0;
            trialData[0][j] = force;
            control.setForce(trialData[0][j]);
            control.execute();
            trialData[1][j] = control.getAcceleration();
            trialData[2][j] = control.getSpeed();
            trialData[3][j] = control.getPosition();
            
            // Same step as setForce(double). The previous output predicts this step's speed and
            // position for the inputs, and the stored speed and position update only after
            // forward().
            double yAcc = outY[0];
            double ySpd = speed + yAcc/dataNum;
            double yPst = position + ySpd/dataNum;
            mid0X[0] = force * 0.002;
            mid0X[1] = ySpd * 10.0;
            mid0X[2] = yPst;
            
            middleLayer0.forward();
            outputLayer.forward();
            
            acceleration = outY[0];
            speed = speed + acceleration/dataNum;
            position = position + speed/dataNum;
            patternData1[1][j] = trialData[0][j] * 0.001;
            patternData1[2][j] = -10.0;
            patternData1[3][j] = -10.0;
            
            patternData1[4][j] = trialData[1][j] * 100.0;  // とりあえず×100にしておく
            patternData1[5][j] = trialData[2][j];
            patternData1[6][j] = trialData[3][j] * 2.0;
            
            patternData1[7][j] = acceleration;
            patternData1[8][j] = speed * 10.0;
            patternData1[9][j] = position * 20.0;
        }  // for j
        
        // Sends both filled pattern sets to the viewers.
        updatePattern();
        
        // 完了
        DJ._print_("・総実行時間：" + (totalTime/1000.0) + " [sec]");
        // Milliseconds per pass, averaged over epoch+1 passes.
        double aveTime = totalTime/(epoch + 1);
        DJ.print(", 平均実行時間：" + aveTime + " [msec/epoch]");
        finishTime = System.currentTimeMillis();
        DJ.print_("・タスク処理時間：" + ((finishTime - beginTime)/1000.0) + " [sec]");
        DJ.print(", タスク終了日時：", TimeStamp.getTimeFormated());
        DJ._print("##### TargetEmulator2 準備完了：待機中 #####");
    }  // targetEmulator;
    
    
    /**
     * Fetches the layer input and output arrays again, clears both layers and zeroes force,
     * acceleration, speed and position.
     */
    public void initEmulator(){
        mid0X = middleLayer0.getX();
        outY = outputLayer.getY();
        middleLayer0.clear();
        outputLayer.clear();
        force = 0.0;
        acceleration = 0.0;
        speed = 0.0;
        position = 0.0;
    }  // initEmulator()
    
    /**
     * Advances the emulator one step of 1/dataNum. The previous acceleration gives a provisional
     * speed and position, which form the inputs together with force*0.002. After forward(), the
     * new acceleration is integrated into speed and then position. Example with dataNum 1000,
     * speed 0.1, outY[0] 5 and force 500: ySpd is 0.105, so the inputs are 1.0, 1.05 and position
     * + 0.000105.
     */
    public double setForce(double force_){
        double yAcc = outY[0];
        double ySpd = speed + yAcc / dataNum;
        double yPst = position + ySpd / dataNum;
        
        mid0X[0] = force_ * 0.002;
        mid0X[1] = ySpd * 10.0;
        mid0X[2] = yPst;
        middleLayer0.forward();
        outputLayer.forward();
        acceleration = outY[0];
        speed = speed + acceleration/dataNum;
        position = position + speed/dataNum;
        return acceleration;
        
    }  // setForce()
    
    /**
     * Takes speed and position from the caller and feeds them unscaled, while the other overload
     * multiplies speed by 10. The stored speed and position are still integrated from the new
     * acceleration, so the getters return the emulator's own estimate, not the supplied values.
     */
    public double setForce(double force_, double speed_, double position_){
        
        mid0X[0] = force_ * 0.002;
        mid0X[1] = speed_;
        mid0X[2] = position_;
        middleLayer0.forward();
        outputLayer.forward();
        acceleration = outY[0];
        speed = speed + acceleration/dataNum;
        position = position + speed/dataNum;
        return acceleration;
        
    }  // setForce()
    
    /**
     * The getters return the values from the last setForce call, or zero after initEmulator.
     */
    public double getAcceleration(){
        return acceleration;
    }
    
    public double getSpeed(){
        return speed;
    }
    
    public double getPosition(){
        return position;
    }
    
}  // TargetEmulator2
