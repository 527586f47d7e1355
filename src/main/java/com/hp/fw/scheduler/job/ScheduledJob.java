package com.hp.fw.scheduler.job;

import java.util.Observable;
import java.util.concurrent.ScheduledFuture;

/**
 * 
 * Work that runs once at a scheduled date. When its body has run, its observers are notified with the job itself.
 * 
 */
@SuppressWarnings("deprecation")
public abstract class ScheduledJob extends Observable implements Runnable {

	private String taskId;

	private ScheduledFuture<?> scheduledFuture;

	public abstract void body();

	@Override
	public void run() {
		body();
		setChanged();
		notifyObservers(this);
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public ScheduledFuture<?> getScheduledFuture() {
		return scheduledFuture;
	}

	public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
		this.scheduledFuture = scheduledFuture;
	}
}
