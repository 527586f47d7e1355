/*
 * Stores firewall rules in a main Cassandra table keyed by rule id and keeps four index tables in
 * step with it: by source and app id, source and action, destination and action, and VLAN and
 * action. Every write goes to the main table first and then to the index stores, which skip rules
 * missing a key part. Key-pair lookups first read matching ids from an index table, then fetch the
 * full rules from the main table with an IN query built from those ids.
 */
package com.hp.fw.persistence;

import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;
import com.hp.magellan.persistence.cassandra.CassandraUtils;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.exceptions.PersistenceException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
final public class FirewallStoreManager extends CassandraBaseDAO<FirewallRule> implements FirewallStoreService {

    private static final String SELECT_BY_ID_STATEMENT = "id = ?";

    private static final String SELECT_BY_NAME_STATEMENT = "name = ?";
    private static final String SELECT_BY_HASH_STATEMENT = "hash = ?";
    private static final String SELECT_BY_APPID_STATEMENT = "appid = ?";

    @Autowired
    private FirewallBySrcAndAppIdStore firewallBySrcAndAppIdStore;

    @Autowired
    private FirewallBySrcAndActionStore firewallBySrcAndActionStore;

    @Autowired
    private FirewallByDstAndActionStore firewallByDstAndActionStore;

    @Autowired
    private FirewallByVlanAndActionStore firewallByVlanAndActionStore;

    @Override
    public FirewallRule addRule(FirewallRule rule) throws PersistenceException {

        try {
            // A fresh random id is assigned on every add and overwrites any id the caller set, so
            // adding the same rule object twice yields two rows.
            rule.setId(UUID.randomUUID());
            super.insert(rule);
            firewallBySrcAndAppIdStore.insert(rule);
            firewallBySrcAndActionStore.insert(rule);
            firewallByDstAndActionStore.insert(rule);
            firewallByVlanAndActionStore.insert(rule);
            return rule;
        } catch (Exception e) {
            // On any failure, the rows written so far are removed through deleteRule, which looks
            // the rule up by its new id, and then the cause is rethrown wrapped in a
            // PersistenceException.
            deleteRule(rule.getId());
            throw new PersistenceException(e);
        }
    }

    @Override
    public FirewallRule updateRule(FirewallRule newRule) throws PersistenceException {
        // The stored copy is read first because the index rows are keyed by its old values, which
        // the index updates and deletes need; newRule must carry the id of a stored rule.
        FirewallRule oldRule = findById(newRule.getId());

        // Each change flag is true only when a key field is set on both sides and differs; a field
        // going from null to set, or from set to null, is handled by the add and del flags
        // instead.
        boolean changeAppId = newRule.getAppId() != null && oldRule.getAppId() != null
                && !newRule.getAppId().equals(oldRule.getAppId());
        boolean changeSrc = newRule.getSrc() != null && oldRule.getSrc() != null
                && !newRule.getSrc().equals(oldRule.getSrc());
        boolean changeDst = newRule.getDst() != null && oldRule.getDst() != null
                && !newRule.getDst().equals(oldRule.getDst());
        boolean changeAction = newRule.getAction() != null && oldRule.getAction() != null
                && !newRule.getAction().equals(oldRule.getAction());
        boolean changeVlan = newRule.getVlanId() != null && oldRule.getVlanId() != null
                && !newRule.getVlanId().equals(oldRule.getVlanId());

        // An add flag is raised when the rule newly has every key part of an index, for example
        // old src null, new src set and new action set gives the rule its first src/action index
        // row.
        boolean addFwSrcAction = (oldRule.getSrc() == null && newRule.getSrc() != null && newRule.getAction() != null)
                || (oldRule.getAction() == null && newRule.getAction() != null && newRule.getSrc() != null);

        boolean addFwDstAction = (oldRule.getDst() == null && newRule.getDst() != null && newRule.getAction() != null)
                || (oldRule.getAction() == null && newRule.getAction() != null && newRule.getDst() != null);

        boolean addFwVlanAction = (oldRule.getVlanId() == null && newRule.getVlanId() != null
                && newRule.getAction() != null)
                || (oldRule.getAction() == null && newRule.getAction() != null && newRule.getVlanId() != null);

        boolean addFwSrcAppId = (oldRule.getSrc() == null && newRule.getSrc() != null && newRule.getAppId() != null)
                || (oldRule.getAppId() == null && newRule.getAppId() != null && newRule.getSrc() != null);

        // If previous src exists in DB and new rule has no src -> delete action
        boolean delFwSrcAction = (oldRule.getSrc() != null && newRule.getSrc() == null)
                || (oldRule.getAction() != null && newRule.getAction() == null);

        // Each del flag is set when the old rule had a key part that the new rule drops, so the
        // index row keyed by the old values has to go.
        boolean delFwDstAction = (oldRule.getDst() != null && newRule.getDst() == null)
                || (oldRule.getAction() != null && newRule.getAction() == null);

        boolean delFwVlanAction = (oldRule.getVlanId() != null && newRule.getVlanId() == null)
                || (oldRule.getAction() != null && newRule.getAction() == null);

        boolean delFwSrcAppId = (oldRule.getSrc() != null && newRule.getSrc() == null)
                || (oldRule.getAppId() != null && newRule.getAppId() == null);

        // Deleting NULL columns from DB
        if (delFwDstAction || delFwSrcAction || delFwSrcAppId || delFwVlanAction) {
            // The del flags track only index key fields, so clearing some other field on its own
            // still takes the update branch.
            super.delete("id = ?", newRule.getId());
            super.insert(newRule);
        } else {
            super.update(newRule, "id = ?", newRule.getId());
        }

        // In case attribute in primary key is changed for a rule
        if (changeAction || changeSrc) {
            // Index updates delete the row under the old keys and insert one under the new keys;
            // when only one side has both key parts, the store's null checks turn that half into a
            // no-op.
            firewallBySrcAndActionStore.update(oldRule, newRule);
        }

        if (changeAction || changeDst) {
            firewallByDstAndActionStore.update(oldRule, newRule);
        }

        if (changeAction || changeVlan) {
            firewallByVlanAndActionStore.update(oldRule, newRule);
        }

        if (changeSrc || changeAppId) {
            firewallBySrcAndAppIdStore.update(oldRule, newRule);
        }

        // In case the rule newly has all key attributes of an index table
        if (addFwSrcAction) {
            firewallBySrcAndActionStore.insert(newRule);
        }

        if (addFwDstAction) {
            firewallByDstAndActionStore.insert(newRule);
        }

        if (addFwVlanAction) {
            firewallByVlanAndActionStore.insert(newRule);
        }

        if (addFwSrcAppId) {
            firewallBySrcAndAppIdStore.insert(newRule);
        }

        if (delFwSrcAction) {
            // Deletes pass oldRule because the row to remove is addressed by the old key values.
            firewallBySrcAndActionStore.delete(oldRule);
        }

        if (delFwDstAction) {
            firewallByDstAndActionStore.delete(oldRule);
        }

        if (delFwVlanAction) {
            firewallByVlanAndActionStore.delete(oldRule);
        }

        if (delFwSrcAppId) {
            firewallBySrcAndAppIdStore.delete(oldRule);
        }
        return newRule;
    }

    @Override
    public Boolean deleteRule(UUID id) throws PersistenceException {
        // The rule is read first so that its key fields can address its row in each index table;
        // when findById yields null, nothing is written and false is returned.
        FirewallRule firewallRule = findById(id);
        if (firewallRule != null) {
            super.delete(SELECT_BY_ID_STATEMENT, id);
            firewallBySrcAndAppIdStore.delete(firewallRule);
            firewallBySrcAndActionStore.delete(firewallRule);
            firewallByDstAndActionStore.delete(firewallRule);
            firewallByVlanAndActionStore.delete(firewallRule);
            return true;
        }
        return false;
    }

    @Override
    public List<FirewallRule> findAll() throws PersistenceException {
        return super.findList(null);
    }

    /**
     * Builds a quoted, comma-separated id list, so ids a and b give where id in ('a', 'b'), and
     * reads the full rules for those ids from the main table. Every caller passes a non-empty
     * list, so the IN clause is never empty.
     */
    private List<FirewallRule> findList(List<FirewallRule> rules) throws PersistenceException {
        StringBuffer inClause = new StringBuffer();
        for (int i = 0; i < rules.size(); i++) {
            if (i < rules.size() - 1) {
                inClause.append("'" + rules.get(i).getId().toString() + "', ");
            } else {
                inClause.append("'" + rules.get(i).getId().toString() + "'");
            }
        }
        return super.findList(" where id in (" + inClause.toString() + ")");
    }

    @Override
    public FirewallRule findById(UUID uid) throws PersistenceException {
        return super.findUnique(SELECT_BY_ID_STATEMENT, uid);
    }

    @Override
    public List<FirewallRule> findByAppId(String appId) throws PersistenceException {
        return super.findList(SELECT_BY_APPID_STATEMENT, appId);
    }

    @Override
    public FirewallRule findByHash(String hash) {
        return super.findUnique(SELECT_BY_HASH_STATEMENT, hash);
    }

    @Override
    public FirewallRule findByName(String name) {
        return super.findUnique(SELECT_BY_NAME_STATEMENT, name);
    }

    @Override
    protected void putColumnValues(PreparedCqlQuery<String, String> stm, Object value) {

        // Ids are stored as varchar text in every table, so UUID values are bound as strings.
        if (value instanceof UUID) {
            stm.withStringValue(value.toString());
        } else {
            CassandraUtils.entityToColumn(stm, value);
        }
    }

    @Override
    protected Object getColumnValue(ColumnList<String> columns, String columnName) {
        // Only id is decoded back into a UUID; other columns return null from this hook.
        if (columnName.equals("id")) {
            return UUID.fromString(columns.getStringValue(columnName, null));
        }
        return null;
    }

    @Override
    public List<FirewallRule> findByAppIdAndSrc(String appId, IpAddress src) throws PersistenceException {
        // Reads ids from the src/appId index, then loads the full rules by those ids; a null or
        // empty index result gives a new empty list rather than null. The three key-pair lookups
        // below follow the same path through their own index stores.
        List<FirewallRule> firewallRules = firewallBySrcAndAppIdStore.findBySrcAndAppId(src, appId);
        if (firewallRules != null && !firewallRules.isEmpty()) {
            return findList(firewallRules);
        }
        return new ArrayList<FirewallRule>();
    }

    @Override
    public List<FirewallRule> findBySrcAndAction(IpAddress src, FirewallAction action) throws PersistenceException {
        List<FirewallRule> firewallRules = firewallBySrcAndActionStore.findBySrcAndAction(src, action);
        if (firewallRules != null && !firewallRules.isEmpty()) {
            return findList(firewallRules);
        }
        return new ArrayList<FirewallRule>();
    }

    @Override
    public List<FirewallRule> findByDstAndAction(IpAddress dst, FirewallAction action) throws PersistenceException {
        List<FirewallRule> firewallRules = firewallByDstAndActionStore.findByDstAndAction(dst, action);
        if (firewallRules != null && !firewallRules.isEmpty()) {
            return findList(firewallRules);
        }
        return new ArrayList<FirewallRule>();
    }

    @Override
    public List<FirewallRule> findByVlanAndAction(Integer vlan, FirewallAction action) throws PersistenceException {
        List<FirewallRule> firewallRules = firewallByVlanAndActionStore.findByVlanAndAction(vlan, action);
        if (firewallRules != null && !firewallRules.isEmpty()) {
            return findList(firewallRules);
        }
        return new ArrayList<FirewallRule>();
    }

}
