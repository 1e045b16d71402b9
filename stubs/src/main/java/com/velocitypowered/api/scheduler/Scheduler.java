// Stand-in for the Velocity API.
package com.velocitypowered.api.scheduler;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        void schedule();
    }
}
