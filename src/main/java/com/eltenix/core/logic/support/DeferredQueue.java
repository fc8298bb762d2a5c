/*
 * Holds tasks until SDKClient reports that it is initialized; after that, enqueue runs tasks at
 * once, and runPending runs the queued ones in order and drops them. Null tasks are ignored.
 */
package com.eltenix.core.logic.support;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;

public class DeferredQueue {

    private ArrayList<Runnable> pendingTasks;

    public DeferredQueue() {
        pendingTasks = new ArrayList<Runnable>();
    }

    public void runPending() {
        CoreLog.d("ElteNix", "Run deferred events");

        Iterator<Runnable> tasks = pendingTasks.iterator();
        while (tasks.hasNext()) {
            tasks.next().run();
            // A task is removed only after run returns, so one that throws stays queued.
            tasks.remove();
        }
    }

    public void enqueue(Runnable task) {
        if (task != null) {
            if (SDKClient.getInstance().isInitialized()) {
                task.run();
            } else {
                pendingTasks.add(task);
            }
        }
    }
}
