package com.synerex.libs.sys.utils.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for {@link ScheduledService}: daemon threads named "schedule-1", "schedule-2",
 * and so on, so a schedule left running does not keep the process alive.
 */
public class ScheduleThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "schedule-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
