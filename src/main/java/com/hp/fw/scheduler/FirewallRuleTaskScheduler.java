package com.hp.fw.scheduler;

import com.hp.fw.scheduler.job.ScheduledJob;

import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 
 * Firewall Rules Scheduler to create or deleted scheduled tasks.
 * 
 * 
 */
@Component
@Scope(value = "singleton")
public class FirewallRuleTaskScheduler implements Observer {
	// ---------------------- Fields ----------
	@Autowired
	private ThreadPoolTaskScheduler taskScheduler;

	/**
	 * Keyed by task id. A concurrent map because update() runs without the scheduler lock.
	 */
	private Map<String, ScheduledJob> jobStore = new ConcurrentHashMap<String, ScheduledJob>();

	// ------ Component Life cycle ---------
	/**
	 * Shuts down the task scheduler and forgets all scheduled jobs.
	 * 
	 */
	@PreDestroy
	public void finish() {
		// Stop the thread pool first so no job can fire after the store has been emptied.
		taskScheduler.shutdown();
		jobStore.clear();
	}

	// ------ Public ---------

	/**
	 * 
	 * Schedules the associated job to start in the specified date and add it to
	 * an scheduled jobs map.
	 * 
	 * @param scheduledJob
	 * @param date
	 */
	public synchronized void schedule(ScheduledJob scheduledJob, Date date) {
		// A job whose task id is already stored replaces that entry; the earlier future is not
		// cancelled here.
		jobStore.put(scheduledJob.getTaskId(), scheduledJob);
		// Observed before it is handed to the pool, so a job that runs at once still removes its entry.
		scheduledJob.addObserver(this);
		ScheduledFuture<?> future = taskScheduler.schedule(scheduledJob, date);
		// unschedule() takes the same lock, so it always finds the future stored.
		scheduledJob.setScheduledFuture(future);
	}

	/**
	 * 
	 * Cancel a scheduled task, delete its observers and forget it.
	 * 
	 * @param taskId
	 */
	public synchronized void unschedule(String taskId) {
		ScheduledJob scheduledJob = jobStore.get(taskId);
		if (scheduledJob != null) {
			// true interrupts the body if it is already running.
			scheduledJob.getScheduledFuture().cancel(true);
			scheduledJob.deleteObservers();
			jobStore.remove(taskId);
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// The argument must be the ScheduledJob itself; anything else throws ClassCastException.
		ScheduledJob scheduledJob = (ScheduledJob) arg;
		scheduledJob.deleteObserver(this);
		// Only this job's own entry goes; a later job stored under the same task id stays.
		jobStore.remove(scheduledJob.getTaskId(), scheduledJob);
	}
}
