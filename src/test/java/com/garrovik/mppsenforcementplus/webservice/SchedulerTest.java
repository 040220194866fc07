/*
 * Exercises Scheduler with updaters whose run only releases a semaphore permit, so the permit
 * count equals the number of runs. The tests cover the timing of periodic runs, setting the same
 * list twice, and stopping one updater or the whole scheduler.
 */
package com.garrovik.mppsenforcementplus.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    /**
     * Stub updater: the constructor sets periodSchedule so each test picks the period, and
     * parseJson is empty because no server answer is involved.
     */
    private static class CountingUpdater extends Updater {
        final Semaphore runs = new Semaphore(0);

        CountingUpdater(long periodSeconds) {
            super(RuntimeEnvironment.getApplication());
            periodSchedule = periodSeconds;
        }

        @Override
        public void run() {
            runs.release();
        }

        @Override
        protected void parseJson(String json) {
        }

        /**
         * Waits up to five seconds until count runs have happened, consuming their permits, and
         * returns false on a timeout.
         */
        boolean awaitRuns(int count) throws InterruptedException {
            return runs.tryAcquire(count, 5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void startRunsEachUpdaterAtItsOwnPeriod() throws InterruptedException {
        CountingUpdater everySecond = new CountingUpdater(1);
        CountingUpdater everyHour = new CountingUpdater(3600);
        Scheduler scheduler = new Scheduler();
        scheduler.setUpdaters(new ArrayList<Updater>(Arrays.asList(everySecond, everyHour)));

        long start = System.nanoTime();
        scheduler.start();
        // Three runs of the one-second updater at about 0, 1000 and 2000 ms span roughly two
        // seconds, which the 1900 ms lower bound below checks with some slack.
        assertTrue(everySecond.awaitRuns(3));
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        scheduler.stop();

        assertTrue("three runs took " + elapsedMs + " ms", elapsedMs >= 1900);
        // The hourly updater has one permit, so it ran once right at start, and its next run is an
        // hour away.
        assertEquals(1, everyHour.runs.availablePermits());
    }

    @Test
    public void theSameListSetAgainKeepsItsUpdaters() {
        CountingUpdater updater = new CountingUpdater(1);
        List<Updater> updaters = new ArrayList<Updater>(Arrays.asList(updater));
        Scheduler scheduler = new Scheduler();
        scheduler.setUpdaters(updaters);
        // The caller's list still holds one entry, so passing the same list a second time does not
        // append its updaters to it again.
        scheduler.setUpdaters(updaters);

        assertEquals(1, updaters.size());
    }

    @Test
    public void stoppingOneUpdaterOrTheSchedulerEndsTheirRuns() throws InterruptedException {
        CountingUpdater stoppedAlone = new CountingUpdater(1);
        CountingUpdater stoppedWithScheduler = new CountingUpdater(1);
        Scheduler scheduler = new Scheduler();
        scheduler.setUpdaters(new ArrayList<Updater>(Arrays.asList(stoppedAlone, stoppedWithScheduler)));
        scheduler.start();
        assertTrue(stoppedAlone.awaitRuns(1));

        // stop_updater returns true for an updater the scheduler runs.
        assertTrue(scheduler.stop_updater(stoppedAlone));
        // While waiting for three more runs of the other updater, the stopped one had time to run
        // again. Its earlier permit was already consumed, so zero permits shows it did not run.
        assertTrue(stoppedWithScheduler.awaitRuns(3));
        assertEquals(0, stoppedAlone.runs.availablePermits());

        scheduler.stop();
        // Drains the permits released before stop took effect, so only later runs count; 1.5 s is
        // longer than one period.
        stoppedWithScheduler.runs.drainPermits();
        Thread.sleep(1500);
        assertEquals(0, stoppedWithScheduler.runs.availablePermits());
    }
}
