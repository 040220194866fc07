/*
 * Checks that ScheduledService.getSchedule runs a delayed task on a daemon thread whose name
 * starts with "schedule-"; the task returns its own thread for inspection.
 */
package com.synerex.libs.sys.utils.threads;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScheduledServiceTest {

    @After
    public void tearDown() {
        // Destroys the shared scheduler after each test.
        ScheduledService.destroy();
    }

    @Test
    public void scheduleRunsATaskOnADaemonScheduleThread() throws Exception {
        Thread thread = ScheduledService.getSchedule().schedule(Thread::currentThread, 10, TimeUnit.MILLISECONDS)
                .get(5, TimeUnit.SECONDS);

        assertTrue(thread.isDaemon());
        assertTrue(thread.getName().startsWith("schedule-"));
    }
}
