/*
 * Tests a sigmoid middle layer chained to an identity output layer. The cases cover a known
 * forward value, backward gradients against central differences, and learning by repeated update.
 * They also check that clear keeps the weights and the same arrays, and an error taken from a
 * measured response.
 */
package layer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlLayerTest {

    ControlLayer middle = new ControlLayer(2, 3);
    ControlLayer output = new ControlLayer(3, 1);

    /** Two layers linked as the tasks link theirs. */
    void link(double eta) {
        middle.initialize(eta, 0.8, "active.Sigmoid", 1);
        output.initialize(eta, 0.8, "active.Identity", 1);
        // Linking shares arrays both ways: output's dEdX feeds middle's backward, and middle's Y
        // is output's X, with no copying.
        middle.setdEdY(output.getdEdX());
        output.setX(middle.getY());
        middle.getX()[0] = 0.3;
        middle.getX()[1] = -0.7;
    }

    double error(double c) {
        middle.forward();
        output.forward();
        // Half squared error, whose derivative in Y is Y − c, the same error backward(c) uses.
        return 0.5 * (output.getY()[0] - c) * (output.getY()[0] - c);
    }

    @Test
    public void forwardWithKnownWeights() {
        ControlLayer layer = new ControlLayer(2, 1);
        layer.initialize(0.1, 0.5, "active.Sigmoid", 0);
        layer.setW(new double[][] {{2.0, -1.0}});
        layer.setB(new double[] {0.5});
        layer.getX()[0] = 1.0;
        layer.getX()[1] = 3.0;
        layer.forward();
        // u = 2·1 − 1·3 + 0.5 = −0.5, so y = 1/(1 + e^0.5).
        assertEquals(1.0 / (1.0 + Math.exp(0.5)), layer.getY()[0], 1e-15);
    }

    @Test
    public void backwardGradientMatchesNumericalDifference() {
        link(0.1);
        double c = 0.4, h = 1e-6;
        error(c);
        output.backward(new double[] {c});
        middle.backward();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                double w = middle.W[i][j];
                middle.W[i][j] = w + h;
                double up = error(c);
                middle.W[i][j] = w - h;
                double down = error(c);
                middle.W[i][j] = w;
                // Each weight is moved by ±h and restored. (E(w+h) − E(w−h)) / 2h must then match
                // the gradient from the single backward pass.
                assertEquals((up - down) / (2 * h), middle.dW[i][j], 1e-8);
            }
            double v = output.W[0][i];
            output.W[0][i] = v + h;
            double up = error(c);
            output.W[0][i] = v - h;
            double down = error(c);
            output.W[0][i] = v;
            assertEquals((up - down) / (2 * h), output.dW[0][i], 1e-8);
        }
    }

    @Test
    public void updateLowersTheErrorAndClearKeepsWeightsAndArrays() {
        link(0.2);
        double first = error(1.5);
        for (int k = 0; k < 20; k++) {
            error(1.5);
            output.backward(new double[] {1.5});
            middle.backward();
            middle.update();
            output.update();
        }
        // Twenty steps at eta 0.2 must cut the error toward target 1.5 at least tenfold.
        assertTrue(error(1.5) < first / 10.0);

        double[] x = middle.getX(), y = output.getY();
        double[][] w = middle.getW();
        double w00 = w[0][0];
        middle.clear();
        output.clear();
        // clear must zero in place, so the shared arrays stay the same objects.
        assertSame(x, middle.getX());
        assertSame(y, output.getY());
        assertArrayEquals(new double[2], x, 0.0);
        assertArrayEquals(new double[1], y, 0.0);
        assertEquals(w00, middle.getW()[0][0], 0.0);
    }

    @Test
    public void errorTakenFromAMeasuredResponse() {
        link(0.1);
        error(0.0);
        output.backward(new double[] {0.5}, new double[] {0.8});
        assertEquals(0.8 - 0.5, output.getE()[0], 1e-15);
        for (int i = 0; i < 3; i++) {
            // With E = 0.3 and an identity derivative of 1, each dEdX entry is its weight times
            // 0.3.
            assertEquals(output.getW()[0][i] * 0.3, output.getdEdX()[i], 1e-15);
        }
    }
}
