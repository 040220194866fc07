/*
 * Runs a list of Updater tasks at fixed rates on one background thread. setUpdaters replaces the
 * list. start builds a fresh single-thread executor and schedules each updater by its own delay
 * and period in seconds. pause shuts the executor down but keeps the list, while stop also clears
 * and drops the list. Because all updaters share the one thread, a long run holds back the others.
 */
package com.garrovik.mppsenforcementplus.webservice;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Scheduler {
	private List<Updater> updaters;
    private ScheduledExecutorService schedule;
	
	public Scheduler() {

    }

    public void setUpdaters( List<Updater> updaters ){
        // stop() clears the list set earlier and shuts the executor down. Nothing runs again until
        // start() is called. The same list set again is kept, not cleared.
        if( this.updaters == updaters ) this.updaters = null;
        stop();
        this.updaters = updaters;
    }

    public void schedule( Updater updater ){
        // Must follow start(), since the executor exists only from there; the future is kept on
        // the updater so stop_updater can cancel it later.
        updater.scheduleFuture = schedule.scheduleAtFixedRate( updater, updater.initialDelaySchedule, updater.periodSchedule, TimeUnit.SECONDS);
    }

    public boolean stop_updater( Updater updater ){
        // cancel(true) may interrupt a run in progress. When it succeeds, get waits up to one
        // second: a timeout reports false, while the CancellationException a cancelled future
        // throws leaves the result true.
        boolean result = updater.scheduleFuture.cancel( true );
        if( result ){
            try {
                updater.scheduleFuture.get(1, TimeUnit.SECONDS );
            } catch (TimeoutException e) {
                result = false;
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            } catch (CancellationException e) {
            }
        }
        return result;
    }

    public void start() {
        // Shuts any earlier executor down first, so a second start does not leave two executors
        // running the same updaters.
        pause();
        if( updaters != null && !updaters.isEmpty() ) {
            schedule = Executors.newSingleThreadScheduledExecutor();
            for( Updater updater : updaters )
                schedule(updater);
        }
    }

    public void pause() {
        if( schedule != null ) {
            // shutdown lets a task already running finish but stops all further periodic runs.
            schedule.shutdown();
            schedule = null;
        }
    }

    public void stop() {
        if( updaters != null ) {
            updaters.clear();
            updaters = null;
        }
        pause();
    }
}
