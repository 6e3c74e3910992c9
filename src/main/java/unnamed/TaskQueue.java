/*
 * Runs queued Runnables one at a time on a thread the constructor starts; add appends, addFirst
 * goes ahead of all waiting tasks, and notify wakes the worker.
 */
package unnamed;

import java.util.Vector;

/**
 * Runs the queued tasks one after another on one background thread.
 */
public final class TaskQueue implements Runnable {
    private final Vector tasks = new Vector();

    public TaskQueue() {
        new Thread(this).start();
    }

    public final synchronized void add(Runnable task) {
        tasks.addElement(task);
        notify();
    }

    public final synchronized void addFirst(Runnable task) {
        tasks.insertElementAt(task, 0);
        notify();
    }

    private synchronized Runnable next() throws InterruptedException {
        // Rechecks after each wakeup, since wait can return with the queue still empty.
        while (tasks.isEmpty()) {
            wait();
        }
        Runnable task = (Runnable) tasks.elementAt(0);
        tasks.removeElementAt(0);
        return task;
    }

    public final void run() {
        while (true) {
            try {
                // The task runs after next has released the lock, so adding is not blocked by a
                // running task.
                next().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                // one failing task does not stop the queue
            }
        }
    }
}
