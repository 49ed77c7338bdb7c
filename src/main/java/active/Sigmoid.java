/*
 * Logistic curve that maps any u into (0, 1).
 */
package active;

/**
 * シグモイド関数 1 / (1 + e^−u)
 */
public class Sigmoid implements Activator {

    @Override
    public double function(double u) {
        return 1.0 / (1.0 + Math.exp(-u));
    }

    @Override
    public double derivative(double u) {
        // Derivative from the value itself: u = 0 gives y = 0.5, so 0.5 × 0.5 = 0.25.
        double y = function(u);
        return y * (1.0 - y);
    }
}
