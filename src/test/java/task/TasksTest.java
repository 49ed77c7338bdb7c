package task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import util.DJ;

/**
 * Each task run through its own runTask(), headless, in the working directory where the tasks
 * write and read their files.
 */
public class TasksTest {

    /** The largest difference between a response and the curve it should follow. */
    static double deviation(double[] response, double[] target) {
        double max = 0.0;
        for (int j = 0; j < target.length; j++) {
            max = Math.max(max, Math.abs(response[j] - target[j]));
        }
        return max;
    }

    /** TargetSampler saves the samples that TargetLearner2 learns and saves weights from. */
    static void learnPlant() {
        new TargetSampler().runTask();
        new TargetLearner2().runTask();
    }

    @Test
    public void targetSamplerSavesTheSteppedForceAndTheResponse() {
        TargetSampler sampler = new TargetSampler();
        sampler.runTask();
        // The rows are the saved samples: clock, force × 0.0048828125 × 0.2, speed, position × 2.
        double[][] sample = sampler.patternData0;
        double scale = 0.0048828125 * 0.2;
        assertEquals(1000, sample[0].length);
        assertEquals(0.999, sample[0][999], 1e-9);
        assertArrayEquals(new double[] {2.5 * scale, 500.0 * scale, -100.0 * scale,
                    200.0 * scale, -200.0 * scale, -50.0 * scale},
                new double[] {sample[1][0], sample[1][199], sample[1][399], sample[1][599],
                    sample[1][799], sample[1][999]}, 1e-9);
        // The speed rises under the first steps and friction brings it back near 0 at the end.
        assertTrue(sample[3][199] > 0.1 && sample[3][999] < 0.05 && sample[4][999] > 0.2);
    }

    @Test
    public void targetLearner2LearnsThePlantFromTheSamples() {
        new TargetSampler().runTask();
        TargetLearner2 firstEpoch = new TargetLearner2();
        firstEpoch.epoch = 0;
        firstEpoch.runTask();
        double[][] firstW = DJ.loadData("DaiJa-V3_Emulator2.dat").get(0);
        TargetLearner2 learner = new TargetLearner2();
        learner.runTask();
        assertTrue(learner.aveError < firstEpoch.aveError / 10.0);
        // The third input, the position, is trained too: its weights move on after the first epoch.
        double[][] w = DJ.loadData("DaiJa-V3_Emulator2.dat").get(0);
        assertTrue(Math.abs(w[0][2] - firstW[0][2]) > 1e-6);
    }

    @Test
    public void targetEmulator2FollowsThePlantSpeed() {
        learnPlant();
        TargetEmulator2 emulator = new TargetEmulator2();
        emulator.runTask();
        // Row 5 is the plant's speed, row 8 the emulated speed × 10, in both trials.
        assertTrue(deviation(emulator.patternData0[8], emulator.patternData0[5]) < 0.1);
        assertTrue(deviation(emulator.patternData1[8], emulator.patternData1[5]) < 0.2);
    }

    @Test
    public void targetController2DrivesThePlantAlongTheSampleSpeed() {
        learnPlant();
        TargetController2 controller = new TargetController2();
        controller.epoch = 5000;
        controller.runTask();
        // Row 5 is the plant's speed under the learned force, row 8 the sample speed.
        assertTrue(deviation(controller.patternData1[5], controller.patternData1[8]) < 0.3);
    }

    @Test
    public void inverser2FollowsTheRamp() {
        Inverser2 inverser = new Inverser2();
        inverser.epoch = 5000;
        inverser.runTask();
        // Row 6 is the plant's speed under the learned force, row 9 0.6 × the ramp.
        assertTrue(deviation(inverser.patternData1[6], inverser.patternData1[9]) < 0.01);
        assertEquals(0.6 * 0.999, inverser.patternData1[9][999], 1e-9);
    }

    @Test
    public void inverser3FollowsTheSCurve() {
        Inverser3 inverser = new Inverser3();
        inverser.epoch = 5000;
        inverser.runTask();
        // Row 5 is the plant's speed under the learned force, row 9 the S-curve.
        assertTrue(deviation(inverser.patternData1[5], inverser.patternData1[9]) < 0.02);
    }
}
