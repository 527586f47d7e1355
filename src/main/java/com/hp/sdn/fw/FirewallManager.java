/*
 * Implements the firewall service API as a thin layer that passes each call straight to the
 * injected SDN firewall service. Rule lists are copied into new ArrayLists, so callers can change
 * them without altering the collection the service returned.
 */
package com.hp.sdn.fw;

import com.hp.fw.business.api.SDNFirewallService;
import com.hp.fw.model.FirewallRule;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.fw.api.FirewallService;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("firewallService")
public class FirewallManager implements FirewallService {

	@Autowired
	private SDNFirewallService manager;

	public List<FirewallRule> getByAppId(String appId) {
		return new ArrayList<>(manager.getByAppId(appId));
	}

	public FirewallRule create(FirewallRule firewalRule) {
		return manager.create(firewalRule);
	}

	public void delete(UUID uid) {
		manager.delete(uid);
	}

	public FirewallRule update(FirewallRule newRule) {
		return manager.update(newRule);
	}

	public List<FirewallRule> findAll() {
		return new ArrayList<>(manager.findAll());
	}

	public FirewallRule findById(UUID id) {
		return manager.findById(id);
	}

	/**
	 * Returns the same result as getByAppId.
	 */
	public List<FirewallRule> findByAppId(String appId) {
		return new ArrayList<>(manager.getByAppId(appId));
	}

	public void deleteByAppIdAndSourceIp(String appId, IpAddress ipAddress) {
		manager.deleteByAppIdAndSourceIp(appId, ipAddress);
	}

	public List<OfmFlowMod> getAllAllowFlowMod() {
		// Unlike the rule lists, this flow-mod list is handed back as the service returned it,
		// without a copy.
		return manager.findAllFirewallAllowRules();
	}
}
