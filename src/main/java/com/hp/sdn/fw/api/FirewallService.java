/*
 * Rule operations that other applications use: create, update, delete and look up rules, remove
 * one application's rules for a source address, and get the allow rules as OpenFlow flow mods.
 */
package com.hp.sdn.fw.api;

import com.hp.fw.model.FirewallRule;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.UUID;

/**
 * The firewall API that other applications call, through the bean "firewallService".
 */
public interface FirewallService {

	List<FirewallRule> getByAppId(String appId);

	FirewallRule create(FirewallRule firewalRule);

	void delete(UUID uid);

	FirewallRule update(FirewallRule newRule);

	List<FirewallRule> findAll();

	FirewallRule findById(UUID id);

	List<FirewallRule> findByAppId(String appId);

	void deleteByAppIdAndSourceIp(String appId, IpAddress ipAddress);

	List<OfmFlowMod> getAllAllowFlowMod();
}
