/*
 * Fully connected layer: for each output node, forward takes the weighted sum of X plus the bias
 * and applies the activator, keeping that sum in U for the backward pass. Gradients build up in dW
 * and dB over backward calls until update applies them with step eta and sets them to zero. Layers
 * are chained by sharing arrays: the next layer's X is this layer's Y, and this layer's dEdY is
 * the next layer's dEdX. So forward runs front to back and backward runs back to front. initialize
 * must run before forward, since it supplies the activator.
 */
package layer;

import java.util.Random;

import active.Activator;

/**
 * 全結合層：U = W·X + B, Y = f(U)
 * <br>
 * The arrays are the layer's own and handed out by reference: forward, backward and clear
 * write into them and never replace them. setX and setdEdY link the layer to its neighbours.
 */
public class ControlLayer {

    int inNodeNum;
    int outNodeNum;
    double eta;
    Activator activator;

    double[] X;
    double[] U;
    double[] Y;
    double[] C;
    double[] E;
    double[] dEdX;
    double[] dEdY;
    double[][] W;
    double[] B;
    double[][] dW;
    double[] dB;

    public ControlLayer(int inNodeNum, int outNodeNum) {
        this.inNodeNum = inNodeNum;
        this.outNodeNum = outNodeNum;
        X = new double[inNodeNum];
        U = new double[outNodeNum];
        Y = new double[outNodeNum];
        C = new double[outNodeNum];
        E = new double[outNodeNum];
        dEdX = new double[inNodeNum];
        dEdY = new double[outNodeNum];
        W = new double[outNodeNum][inNodeNum];
        B = new double[outNodeNum];
        dW = new double[outNodeNum][inNodeNum];
        dB = new double[outNodeNum];
    }

    /**
     * 学習係数、重みとバイアスの初期値係数、活性化関数のクラス名、乱数の種を設定する
     * <br>
     * W and B are drawn uniformly from [−initialCoef, initialCoef].
     */
    public void initialize(double eta, double initialCoef, String activatorName, int seed) {
        this.eta = eta;
        try {
            // Loads the activator from its fully qualified class name, such as active.Sigmoid,
            // which needs a no-argument constructor; any reflective failure becomes an
            // IllegalArgumentException carrying the name.
            activator = (Activator) Class.forName(activatorName)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(activatorName, e);
        }
        // A fixed seed repeats the same starting values: all of W row by row, then B.
        Random random = new Random(seed);
        for (int i = 0; i < outNodeNum; i++) {
            for (int j = 0; j < inNodeNum; j++) {
                W[i][j] = initialCoef * (2.0 * random.nextDouble() - 1.0);
            }
        }
        for (int i = 0; i < outNodeNum; i++) {
            B[i] = initialCoef * (2.0 * random.nextDouble() - 1.0);
        }
    }

    /** 順伝播 */
    public void forward() {
        for (int i = 0; i < outNodeNum; i++) {
            double u = B[i];
            for (int j = 0; j < inNodeNum; j++) u += W[i][j] * X[j];
            U[i] = u;
            Y[i] = activator.function(u);
        }
    }

    /** 中間層の逆伝播：dEdYから勾配を加え、dEdXを求める */
    public void backward() {
        // dEdX is summed over the output nodes, so it restarts from zero on each call; dW and dB
        // are not cleared here and keep adding up.
        for (int j = 0; j < inNodeNum; j++) dEdX[j] = 0.0;
        for (int i = 0; i < outNodeNum; i++) {
            // delta is dE/dU by the chain rule through the activator at the stored U, so forward
            // must have run on the same X first.
            double delta = dEdY[i] * activator.derivative(U[i]);
            for (int j = 0; j < inNodeNum; j++) {
                dW[i][j] += delta * X[j];
                dEdX[j] += W[i][j] * delta;
            }
            dB[i] += delta;
        }
    }

    /** 出力層の逆伝播：誤差 E = Y − c */
    public void backward(double[] c) {
        backward(c, Y);
    }

    /** 出力層の逆伝播：誤差を実測の応答sから取る E = s − c */
    public void backward(double[] c, double[] s) {
        for (int i = 0; i < outNodeNum; i++) {
            // E = s − c is the gradient of ½(s − c)²; e.g. s 0.8 and c 0.5 give 0.3.
            E[i] = s[i] - c[i];
            dEdY[i] = E[i];
        }
        backward();
    }

    /** 重みとバイアスを更新し、勾配を0に戻す */
    public void update() {
        for (int i = 0; i < outNodeNum; i++) {
            for (int j = 0; j < inNodeNum; j++) {
                // Plain gradient descent; zeroing afterwards lets the next round of backward calls
                // start fresh.
                W[i][j] -= eta * dW[i][j];
                dW[i][j] = 0.0;
            }
            B[i] -= eta * dB[i];
            dB[i] = 0.0;
        }
    }

    /** X, U, Yを0に戻す（W, Bはそのまま） */
    public void clear() {
        for (int j = 0; j < inNodeNum; j++) X[j] = 0.0;
        for (int i = 0; i < outNodeNum; i++) {
            U[i] = 0.0;
            Y[i] = 0.0;
        }
    }

    public double[] getX() {
        return X;
    }

    public double[] getY() {
        return Y;
    }

    public double[] getC() {
        return C;
    }

    public double[] getE() {
        return E;
    }

    public double[] getdEdX() {
        return dEdX;
    }

    public void setX(double[] X) {
        this.X = X;
    }

    public void setdEdY(double[] dEdY) {
        this.dEdY = dEdY;
    }

    public double[][] getW() {
        return W;
    }

    public void setW(double[][] W) {
        this.W = W;
    }

    public double[] getB() {
        return B;
    }

    public void setB(double[] B) {
        this.B = B;
    }
}
