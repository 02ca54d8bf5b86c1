package app.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task's background part on a worker thread and its result part on the UI thread.
 */
public class AsyncTasks {

    /**
     * A cached pool reuses idle threads or starts new ones, so many tasks at once run on many
     * threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * cancellable: the result part is dropped when the activity is finishing by the time the
     * background part ends; when false it always runs.
     */
    public static class Options {
        public boolean cancellable = true;
    }

    /**
     * Handed to doInBackground; tells whether the task was cancelled with its activity.
     */
    public static class TaskContext {
        final Activity activity;
        final Options options;

        TaskContext(Activity activity, Options options) {
            this.activity = activity;
            this.options = options;
        }

        public boolean isCancelled() {
            // With cancellable set, a null activity counts as cancelled, so the result part never
            // runs for it.
            return options.cancellable && (activity == null || activity.isFinishing());
        }
    }

    public abstract static class Task {
        public abstract Object doInBackground(TaskContext context);

        public abstract void onPostExecute(Object result);
    }

    public static void execute(Activity activity, Options options, Task task) {
        // Null options mean default options, with cancellable set to true.
        TaskContext context = new TaskContext(activity, options == null ? new Options() : options);

        EXECUTOR.execute(() -> {
            Object result = task.doInBackground(context);

            new Handler(Looper.getMainLooper()).post(() -> {
                // This is checked on the UI thread after the background part ends, so the
                // background part always runs to the end. doInBackground can poll isCancelled to
                // stop early.
                if (!context.isCancelled()) {
                    task.onPostExecute(result);
                }
            });
        });
    }

    /**
     * Runs the action on the UI thread after the delay, unless the activity is gone or finishing
     * by then.
     */
    public static void runDelayed(Activity activity, long delayMillis, Runnable action) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity != null && !activity.isFinishing()) {
                action.run();
            }
        }, delayMillis);
    }
}
