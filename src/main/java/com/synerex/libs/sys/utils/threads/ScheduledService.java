/*
 * Keeps one shared ScheduledExecutorService in static state. getSingltone always shuts down and
 * drops the current executor before it builds a new one. getSchedule reuses the current executor
 * and only builds a default two-thread pool when none exists.
 */
package com.synerex.libs.sys.utils.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Singltone for scheduled service
 *
 */
public class ScheduledService {

    public static final int POOL_SIZE_DEF = 2;

    private static ScheduleThreadFactory threadFactory;

    private static ScheduledExecutorService schedule;

    public static ScheduledExecutorService getSingltone(int countThreads) {
        // Earlier executors are shut down without interrupting running tasks. A count of zero or
        // less leaves schedule null, and null is returned.
        destroy();
        if (countThreads > 0) {
            if (threadFactory == null) threadFactory = new ScheduleThreadFactory();

            if (countThreads == 1) schedule = Executors.newSingleThreadScheduledExecutor(threadFactory);
            else schedule = Executors.newScheduledThreadPool(countThreads, threadFactory);
        }

        return schedule;
    }

    public static ScheduledExecutorService getSingltone() {
        return getSingltone(POOL_SIZE_DEF);
    }

    public static ScheduledExecutorService getSchedule() {
        if (schedule == null) {
            schedule = ScheduledService.getSingltone();
        }
        return schedule;
    }

    /**
     * stop thread's schedule and clear
     */
    public static void shutdown() {
        if (schedule != null) {
            schedule.shutdown();
        }

    }

    /**
     * stop and delete thread's schedule
     */
    public static void destroy() {
        shutdown();
        schedule = null;
    }

}
