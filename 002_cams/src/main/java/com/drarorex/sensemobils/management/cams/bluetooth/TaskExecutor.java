/*
 * Runs all Bluetooth work on one shared thread pool and keeps lists of started connectors
 * (workers) and client loops (controllers) so they can be reprioritised or stopped together. The
 * pool keeps one to three core threads and hands tasks over through a SynchronousQueue, so a task
 * that finds no idle thread gets a new one. Both lists are guarded by synchronizing on the single
 * instance; disconnect jobs run on the pool without being listed.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private static final List<FrameSender> controllers = new ArrayList<>();
    private static final List<CameraTask> workers = new ArrayList<>();
    private final ThreadPoolExecutor executor;

    private TaskExecutor() {
        // For example, 4 cores give min(3, 3) = 3 threads, and 1 core gives max(1, 0) = 1.
        int numThreads = Math.max(1, Math.min(Runtime.getRuntime().
                availableProcessors() - 1, 3));

        // Threads above the core count end after 12 idle seconds.
        executor = new ThreadPoolExecutor(numThreads, Integer.MAX_VALUE,
                12L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    public static void lowerAllPriorities() {
        synchronized (INSTANCE) {
            for (CameraTask worker : workers) {
                    worker.lowerPriority();
            }
        }
    }

    public static void restoreAllPriorities() {
        synchronized (INSTANCE) {
            for (CameraTask worker : workers) {
                worker.restorePriority();
            }
        }
    }

    static void executeWorker(CameraTask worker) {
        INSTANCE.submitWorker(worker);
    }

    static void executeController(FrameSender controller) {
        INSTANCE.submitController(controller);
    }

    static void executeTask(Job task) {
        INSTANCE.submitTask(task);
    }

    /**
     * Flushes every controller whether connected or not, then finishes its connector and every
     * connector still connecting, and forgets all tasks.
     */
    public static void stopAll() {
        synchronized (INSTANCE) {
            for (FrameSender controller : controllers) {
                    CameraTask worker = controller.getTask();
                    controller.flush();
                    worker.finish();
            }
            for (CameraTask worker : workers) {
                worker.finish();
            }
            controllers.clear();
            workers.clear();
        }
    }

    /**
     * Unlike stopAll, it flushes only a connected controller, then finishes its connector and
     * drops one entry of each from the lists.
     */
    public static void stopController(FrameSender controller) {
        synchronized (INSTANCE) {
            CameraTask worker = controller.getTask();
            if(controller.isReady()) {
                controller.flush();
            }
            worker.finish();
            controllers.remove(controller);
            workers.remove(worker);
        }
    }

    /**
     * close only stops each client's current recording; the connections stay open.
     */
    public static void stopAllViews() {
        synchronized (INSTANCE) {
            for (FrameSender controller: controllers) {
                    controller.close();
                }
        }
    }

    /**
     * Each submission adds one entry, so a connector that resumeOrReset restarts is listed once
     * per start; List.remove drops only the first match.
     */
    public void submitWorker(CameraTask worker) {
        executor.execute(worker);
        synchronized (INSTANCE) {
            workers.add(worker);
        }
    }

    public void submitController(FrameSender controller) {
        executor.execute(controller);
        synchronized (INSTANCE) {
            controllers.add(controller);
        }
    }

    public void submitTask(Job task) {
        executor.execute(task);
    }
}
