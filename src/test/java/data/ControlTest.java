/*
 * Checks Control's plant model with the speed loop stopped, with and without friction, and then
 * its PI loop following the ramp.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlTest {

    @Test
    public void stoppedControlLetsTheForceDriveThePlant() {
        Control control = new Control();
        control.setParameter(1280, 0, 2.0, 0.0);
        control.stopSpeedControl();
        control.resetControl();
        Control damped = new Control();
        damped.setParameter(1280, 0, 2.0, 3.0);
        damped.stopSpeedControl();
        damped.resetControl();
        double speed = 0.0, position = 0.0;
        for (int j = 0; j < 100; j++) {
            control.setForce(204.8);    // 1.0 of the plant's force
            damped.setForce(204.8);
            control.execute();
            damped.execute();
            assertEquals(204.8, control.getForce(), 0.0);
            // With no friction the per-step increment is 1.0 / inertia 2.0 × 0.001 = 0.0005 on
            // every step.
            assertEquals(0.0005, control.getAcceleration(), 1e-15);
            speed += control.getAcceleration();
            position += speed * 0.001;
            assertEquals(speed, control.getSpeed(), 1e-12);
            assertEquals(position, control.getPosition(), 1e-12);
            // Friction acts on the speed before this step, recovered as the current speed minus
            // this step's increment, times 3.0.
            assertEquals((1.0 - 3.0 * (damped.getSpeed() - damped.getAcceleration())) / 2.0 * 0.001,
                    damped.getAcceleration(), 1e-15);
        }
        // After 100 steps, friction must leave the damped plant slower.
        assertTrue(damped.getSpeed() < control.getSpeed());
    }

    @Test
    public void runningControlFollowsTheRampUntilReset() {
        Control control = new Control();
        control.setParameter(1280, 0, 1.0, 0.0);
        control.resetControl();
        for (int j = 0; j < 1000; j++) control.execute();
        // The P controller's gain of 6.25 per second leaves the speed 0.16 behind a unit ramp.
        assertEquals(1.0 - 0.16, control.getSpeed(), 0.01);
        assertEquals(1280 * 0.16, control.getForce(), 2.0);

        control.resetControl();
        assertEquals(0.0, control.getForce() + control.getAcceleration() + control.getSpeed()
                + control.getPosition(), 0.0);
        // One step after reset, the error is ramp 0.001 minus speed 0; gain 1280 gives force 1.28,
        // and integral gain 0 adds nothing.
        control.execute();
        assertEquals(1280 * 0.001, control.getForce(), 1e-9);
        assertEquals(0.6, control.spd_ramp(0.6), 0.0);
        // The S curve (3 − 2t)t² passes 0.5 at mid-time and reaches 1 at t = 1.
        assertEquals(0.5, control.getS_Curve(0.5), 1e-12);
        assertEquals(1.0, control.getS_Curve(1.0), 1e-12);
    }
}
