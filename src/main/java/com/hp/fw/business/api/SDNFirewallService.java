/*
 * Declares the firewall's rule operations. Rules can be created, updated, found and deleted by id
 * or by application. A rule can be sent to, or deleted from, one switch named by its datapath id;
 * one overload of sendFirewallRule also takes a sendLocal flag. Locally held rules can be
 * uninstalled, and allow rules can be listed as OpenFlow flow mods.
 */
package com.hp.fw.business.api;

import com.hp.fw.model.FirewallRule;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.UUID;

/**
 * Firewall rules: stored, validated and sent to the network.
 */
public interface SDNFirewallService {

    void delete(UUID id);

    List<FirewallRule> getByAppId(String appId);

    FirewallRule create(FirewallRule rule);

    FirewallRule createOnNetwork(FirewallRule rule);

    FirewallRule sendFirewallRule(FirewallRule rule, DataPathId dataPathId);

    FirewallRule sendFirewallRule(FirewallRule rule, DataPathId dataPathId, boolean sendLocal);

    FirewallRule deleteRuleByDpid(FirewallRule rule, DataPathId dataPathId);

    FirewallRule update(FirewallRule rule);

    List<FirewallRule> findAll();

    FirewallRule findById(UUID id);

    void deleteByAppIdAndSourceIp(String appId, IpAddress ipAddress);

    void uninstallLocalFirewallRule(FirewallRule rule);

    void uninstallAndDeleteLocalFirewallRule(UUID id);

    List<OfmFlowMod> findAllFirewallAllowRules();
}
