/*
 * Spring component that fronts the firewall rule store. Create, update, delete and the lookups
 * pass straight through to FirewallStoreService, while this class adds duplicate checks and a cap
 * on static rules. At startup it registers every FwWeakPriority constant with the flow priority
 * repository under the constant's name. Duplicate checks come in two forms: one for new rules
 * rejects any stored rule with the same name or hash, and one for updates tolerates a match only
 * when it has the rule's own id.
 */
package com.hp.fw.business;

import com.hp.fw.business.firewallmode.FwWeakPriority;
import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.fw.persistence.FirewallStoreService;
import com.hp.magellan.api.FlowPriorityRepositoryService;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.exceptions.PersistenceException;

import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FirewallRuleManager {

    @Autowired
    private FlowPriorityRepositoryService flowPriorityRepositoryService;

    @Autowired
    private FirewallStoreService firewallStore;

    /**
     * Runs after injection, so flowPriorityRepositoryService is available; each constant's name()
     * is the key and getPriority() the value.
     */
    @PostConstruct
    public void setUp() {
        for (FwWeakPriority weakPriority : FwWeakPriority.values()) {
            flowPriorityRepositoryService.registerAppPriority(weakPriority.name(), weakPriority.getPriority());
        }
    }

    public FirewallRule addRule(FirewallRule firewalRule) throws PersistenceException {
        return firewallStore.addRule(firewalRule);
    }

    public FirewallRule updateRule(FirewallRule firewalRule) throws PersistenceException {
        return firewallStore.updateRule(firewalRule);
    }

    public Boolean delete(UUID uid) throws PersistenceException {
        return firewallStore.deleteRule(uid);
    }

    public List<FirewallRule> findAll() throws PersistenceException {
        return firewallStore.findAll();
    }

    public List<FirewallRule> findByAppId(String appId) throws PersistenceException {
        return firewallStore.findByAppId(appId);
    }

    public FirewallRule findById(UUID uid) throws PersistenceException {
        return firewallStore.findById(uid);
    }

    /**
     * Short-circuits: when the name already exists, the hash lookup is never made. A rule already
     * in the store would match itself here, which is why updates are checked with
     * verifyDuplicateToUpdate instead.
     */
    public boolean verifyDuplicate(FirewallRule rule) throws PersistenceException {
        return verifyDuplicateName(rule.getName()) || verifyDuplicateHash(rule.getHash());
    }

    public List<FirewallRule> findByAppIdAndSourceIp(String appId, IpAddress ipAddress) throws PersistenceException {
        return firewallStore.findByAppIdAndSrc(appId, ipAddress);
    }

    public List<FirewallRule> findByVlanAndAction(Integer vlan, FirewallAction action) throws PersistenceException {
        return firewallStore.findByVlanAndAction(vlan, action);
    }

    public List<FirewallRule> findByIpSourceAndAction(IpAddress ipAddress, FirewallAction action)
            throws PersistenceException {
        return firewallStore.findBySrcAndAction(ipAddress, action);
    }

    public List<FirewallRule> findByIpDestinationAndAction(IpAddress ipAddress, FirewallAction action)
            throws PersistenceException {
        return firewallStore.findByDstAndAction(ipAddress, action);
    }

    public boolean verifyDuplicateToUpdate(FirewallRule rule) throws PersistenceException {
        // A hash match counts as a duplicate only when it belongs to a different id, so saving a
        // rule whose content is unchanged is not rejected.
        FirewallRule byHash = firewallStore.findByHash(rule.getHash());
        if (byHash != null) {
            if (!byHash.getId().equals(rule.getId())) {
                return true;
            }
        }
        // check by name
        FirewallRule byName = firewallStore.findByName(rule.getName());
        if (byName != null) {
            if (!byName.getId().equals(rule.getId())) {
                // same name, different uuid, tried to update one with the name of another
                return true;
            }
        }

        return false;
    }

    protected boolean verifyDuplicateName(String name) throws PersistenceException {
        FirewallRule rule = firewallStore.findByName(name);
        // The result is true only when the store returns a rule and that rule's name equals the
        // one asked for.
        return rule != null && name.equals(rule.getName());
    }

    protected boolean verifyDuplicateHash(String hash) throws PersistenceException {
        FirewallRule rule = firewallStore.findByHash(hash);
        return rule != null && hash.equals(rule.getHash());
    }

    /**
     * Rules with a null or empty appId count as static entries, and the method returns true as
     * soon as the count reaches AclManager.MAX_STATIC_RULES. Example: with a limit of 2 and appIds
     * null, "app", "", the count becomes 2 at the third rule and the loop stops there; an empty
     * store returns false.
     */
    public boolean reachedMaximumStaticEntries() throws PersistenceException {

        List<FirewallRule> rules = findAll();

        int total = 0;
        for (FirewallRule rule : rules) {
            if (rule.getAppId() == null || rule.getAppId().isEmpty())
                total++;
            if (total >= AclManager.MAX_STATIC_RULES)
                return true;
        }

        return false;
    }

}
