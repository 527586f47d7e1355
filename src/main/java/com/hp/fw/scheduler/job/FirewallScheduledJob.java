package com.hp.fw.scheduler.job;

import com.hp.fw.model.FirewallRule;

/**
 * 
 * Abstract class that represents a scheduled job.
 * 
 */
public abstract class FirewallScheduledJob extends ScheduledJob {

	public FirewallScheduledJob(FirewallRule firewallRule) {
		super();
		// The rule's UUID becomes the task id, so getId() must be non-null.
		setTaskId(firewallRule.getId().toString());
	}

}
