/*
 * Runs the launcher as a separate headless JVM to check its exit status and output, first for an
 * unknown name and then for a typed abort. It also calls readCommands directly to check that pause
 * holds a task thread until resume.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskLauncherTest {

    /** Starts the launcher as the jar does, headless, with these arguments. */
    static Process launch(String... args) throws Exception {
        // Uses the same java binary and class path as the test run, so the child finds the
        // compiled classes.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 5];
        command[0] = java;
        // Headless, so the viewer launchers open no window.
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = "task.TaskLauncher";
        System.arraycopy(args, 0, command, 5, args.length);
        // Merging the error stream into the output lets a single read collect everything the child
        // prints.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    public void unknownTaskPrintsUsageAndFails() throws Exception {
        Process process = launch("Inverser9");
        // readAllBytes returns only once the child closes its output, so this also waits for the
        // program to end.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // Status 1 comes from the launcher's own System.exit for a bad name.
        assertEquals(1, process.exitValue());
        assertTrue(output, output.startsWith("usage:") && output.contains("TargetController2"));
    }

    @Test
    public void typedAbortEndsTheTaskAfterThatEpoch() throws Exception {
        Process process = launch("Inverser2");
        OutputStream typed = process.getOutputStream();
        typed.write("abort\n".getBytes());
        typed.flush();
        // Standard input stays open: the reading thread must not keep the program alive.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        assertTrue(output, output.contains("##### Abort action requested"));
        assertTrue(output, output.contains("##### Inverser2"));
        typed.close();
    }

    @Test
    public void typedPauseHoldsTheTaskUntilResume() throws Exception {
        Inverser2 task = new Inverser2();
        task.epoch = 2000;
        // readCommands runs on this thread and returns at the end of input, so pauseFlag is set
        // before the task starts.
        TaskLauncher.readCommands(task, new ByteArrayInputStream("pause\n".getBytes()));
        Thread thread = new Thread(task::runTask);
        thread.start();
        // Paused at its first displayed epoch, the task waits without a time limit.
        for (int i = 0; i < 300 && thread.getState() != Thread.State.WAITING; i++) Thread.sleep(100);
        Thread.sleep(300);
        // A second look after a short sleep rules out a thread that was only briefly waiting.
        assertEquals(Thread.State.WAITING, thread.getState());

        // resume clears the flag and wakes the waiting task through notifyAll.
        TaskLauncher.readCommands(task, new ByteArrayInputStream("resume\n".getBytes()));
        thread.join(60_000);
        assertFalse(thread.isAlive());
        // The task must have run through its epochs rather than ending by abort.
        assertFalse(task.abortFlag);
    }
}
