/*
 * Builds scheduled jobs that, when run, either install a firewall rule on the network or delete it
 * through the injected SDN firewall service. Each job's task id is the rule's id, so the create
 * and delete jobs for one rule share a key in the scheduler's job store.
 */
package com.hp.fw.scheduler.job;

import com.hp.fw.business.api.SDNFirewallService;
import com.hp.fw.model.FirewallRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Factory of FirewallRule scheduled work.
 * 
 */
@Component
public class FirewallScheduledJobFactory {
	private static final Logger log = LoggerFactory.getLogger(FirewallScheduledJobFactory.class);

	@Autowired
	private SDNFirewallService manager;

	public FirewallScheduledJob createFirewallRuleJob(final FirewallRule firewallRule) {
		// The rule needs a non-null id here, because the superclass constructor calls toString on
		// it.
		return new FirewallScheduledJob(firewallRule) {

			@Override
			public void body() {
				log.info("Creating scheduled firewallRule: " + firewallRule.getId().toString());
				manager.createOnNetwork(firewallRule);
			}

		};
	}
	
	public FirewallScheduledJob deleteFirewallRuleJob(final FirewallRule firewallRule) {
		return new FirewallScheduledJob(firewallRule) {

			@Override
			public void body() {
				log.info("Deleting scheduled firewallRule: " + firewallRule.getId().toString());
				manager.delete(firewallRule.getId());
			}

		};
	}
	
}
