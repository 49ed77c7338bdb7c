/*
 * Passes u through unchanged, so its derivative is the constant 1.
 */
package active;

/**
 * 恒等関数
 */
public class Identity implements Activator {

    @Override
    public double function(double u) {
        return u;
    }

    @Override
    public double derivative(double u) {
        return 1.0;
    }
}
