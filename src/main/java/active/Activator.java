/*
 * Pairs an activation function with its derivative, both taken at u.
 */
package active;

/**
 * 活性化関数：関数とその導関数
 */
public interface Activator {

    double function(double u);

    double derivative(double u);
}
