/*
 * Declares the firewall rule store: adding, updating and deleting rules by id, and finding them by
 * id, app id, hash or name, or by a pair of key fields such as source address with action or VLAN
 * with action.
 */
package com.hp.fw.persistence;

import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.exceptions.PersistenceException;

import java.util.List;
import java.util.UUID;

public interface FirewallStoreService {

    /**
     * The implementation assigns a new random id and returns the same rule object it was given.
     */
    FirewallRule addRule(FirewallRule rule) throws PersistenceException;

    FirewallRule updateRule(FirewallRule newRule) throws PersistenceException;

    Boolean deleteRule(UUID id) throws PersistenceException;

    List<FirewallRule> findAll() throws PersistenceException;

    List<FirewallRule> findByAppId(String appId) throws PersistenceException;

    FirewallRule findById(UUID id) throws PersistenceException;

    List<FirewallRule> findByAppIdAndSrc(String appId, IpAddress ipAddress) throws PersistenceException;

    List<FirewallRule> findBySrcAndAction(IpAddress ipAddress, FirewallAction action) throws PersistenceException;

    List<FirewallRule> findByVlanAndAction(Integer vlanId, FirewallAction action) throws PersistenceException;

    List<FirewallRule> findByDstAndAction(IpAddress ipAddress, FirewallAction action) throws PersistenceException;

    /**
     * Unlike the other lookups, findByHash and findByName declare no checked PersistenceException.
     */
    FirewallRule findByHash(String hash);

    FirewallRule findByName(String name);
}
