/*
 * Command-line entry that checks args[0] against the known task names, creates that task by
 * reflection from package task, and runs it on its own thread. A daemon thread reads standard
 * input and turns pause, resume and abort lines into calls on the task. Because it is a daemon, it
 * does not keep the program alive once the task thread ends.
 */
package task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * タスクの起動
 * <br>
 * args[0] names the task. It runs on a thread of its own while the typed lines pause, resume
 * and abort control it.
 */
public class TaskLauncher {

    static final String[] TASKS = {
        "TargetSampler", "TargetLearner2", "TargetEmulator2",
        "TargetController2", "Inverser2", "Inverser3"
    };

    public static void main(String[] args) throws ReflectiveOperationException {
        // A missing or unknown name prints the accepted names and exits with status 1.
        if (args.length == 0 || !Arrays.asList(TASKS).contains(args[0])) {
            System.out.println("usage: java -jar <jar> " + String.join("|", TASKS));
            System.exit(1);
        }
        Task task = (Task) Class.forName("task." + args[0]).getDeclaredConstructor().newInstance();
        new Thread(task::runTask, args[0]).start();
        Thread reader = new Thread(() -> readCommands(task, System.in), "commands");
        reader.setDaemon(true);
        reader.start();
    }

    /** 入力行 pause, resume, abort をタスクに伝える */
    static void readCommands(Task task, InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Lines are trimmed first; any other text is ignored.
                switch (line.trim()) {
                    case "pause": task.pauseTask(); break;
                    case "resume": task.resumeTask(); break;
                    case "abort": task.abortTask(); break;
                }
            }
        } catch (IOException e) {
            System.out.println("***** ERROR ***** TaskLauncher: " + e);
        }
    }
}
