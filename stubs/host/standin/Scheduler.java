/*
 * Without real time no task runs by itself; each Task.run call runs one period.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * The stand-in host's scheduler: in real time it runs tasks at their real delay and period;
 * otherwise it only keeps them, and a test runs a task's periods with {@link Task#run()}.
 */
public class Scheduler implements TaskScheduler {

    private final ScheduledExecutorService timer;
    public final List<Task> tasks = new CopyOnWriteArrayList<>();

    Scheduler(boolean realTime) {
        timer = realTime ? Executors.newSingleThreadScheduledExecutor() : null;
    }

    public class Task implements ScheduledTask, Runnable {
        private final Plugin owner;
        private final Runnable task;
        private ScheduledFuture<?> future;

        Task(Plugin owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        /**
         * Tasks get no id: getId and cancel(int) throw, while BungeeCord numbers every task.
         */
        @Override public int getId() { throw new UnsupportedOperationException(); }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }
        @Override public void run() { task.run(); }

        @Override
        public void cancel() {
            tasks.remove(this);
            if (future != null) future.cancel(false);
        }
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        final Task scheduled = new Task(owner, task);
        tasks.add(scheduled);
        if (timer != null)
            scheduled.future = period > 0 ? timer.scheduleAtFixedRate(scheduled, delay, period, unit) : timer.schedule(scheduled, delay, unit);
        return scheduled;
    }

    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return schedule(owner, task, delay, 0, unit); }
    @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return schedule(owner, task, 0, 0, TimeUnit.MILLISECONDS); }
    @Override public void cancel(int id) { throw new UnsupportedOperationException(); }
    @Override public void cancel(ScheduledTask task) { task.cancel(); }

    @Override
    public int cancel(Plugin owner) {
        int cancelled = 0;
        for (Task task : tasks)
            if (task.owner == owner) {
                task.cancel();
                cancelled++;
            }
        return cancelled;
    }

    void shutdown() {
        if (timer != null) timer.shutdownNow();
    }

    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
