/*
 * Keeps a Cassandra index table of firewall rules keyed by VLAN id and action, partitioned on
 * (vlanId, action) and clustered by rule id, so rules for one VLAN and action can be located by
 * key. Rules without a VLAN id or an action are never written to or deleted from this table.
 * Update is a delete under the old rule's keys followed by an insert under the new rule's keys.
 */
package com.hp.fw.persistence;

import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;
import com.hp.magellan.persistence.cassandra.CassandraUtils;
import com.hp.magellan.persistence.cassandra.Configuration;
import com.hp.util.persistence.exceptions.PersistenceException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;

@Repository
public class FirewallByVlanAndActionStore extends CassandraBaseDAO<FirewallRule> {

    private static final String SELECT_BY_VLAN_STATEMENT = "vlanId = ? AND action = ?";

    @Override
    protected void configureColumns(Configuration.Builder builder) {
        builder.setTableName("FirewallRulesByVlanAndAction");
        // vlanId is the only int key among these index tables, so the VLAN is bound as a number
        // rather than as text.
        builder.addColumn("vlanId", "int");
        builder.addColumn("action", "varchar");
        builder.addColumn("id", "varchar");
        builder.setPartitionKeys(new String[] { "vlanId", "action" });
        builder.setClusteringKeys(new String[] { "id" });
    }

    @Override
    protected void putColumnValues(PreparedCqlQuery<String, String> stm, Object value) {
        // The id column is varchar, so a UUID is bound as its string, while other values such as
        // the VLAN go through the shared conversion.
        if (value instanceof UUID) {
            stm.withStringValue(value.toString());
        } else {
            CassandraUtils.entityToColumn(stm, value);
        }
    }

    @Override
    protected Object getColumnValue(ColumnList<String> columns, String columnName) {
        // Only id is read back, as a UUID parsed from text; every other column returns null from
        // this hook.
        if (columnName.equals("id")) {
            return UUID.fromString(columns.getStringValue(columnName, null));
        }
        return null;
    }

    public List<FirewallRule> findByVlanAndAction(Integer vlan, FirewallAction action) throws PersistenceException {
        // The Integer VLAN is passed unchanged for the int column, while the action goes in as a
        // string; a null action throws NullPointerException.
        return findList(SELECT_BY_VLAN_STATEMENT, vlan, action.toString());
    }

    @Override
    public void insert(FirewallRule firewallRule) {
        if (firewallRule.getVlanId() != null && firewallRule.getAction() != null)
            super.insert(firewallRule);
    }

    public Boolean delete(FirewallRule firewallRule) {
        if (firewallRule.getVlanId() != null && firewallRule.getAction() != null) {
            super.delete("vlanId = ? and action =? and id = ?",
                    firewallRule.getVlanId(),
                    firewallRule.getAction(),
                    firewallRule.getId());
            // True means both key parts were set and the delete was issued, not that a row was
            // found.
            return true;
        }
        return false;
    }

    public void update(FirewallRule oldFirewallRule, FirewallRule newFirewallRule) {
        delete(oldFirewallRule);
        insert(newFirewallRule);
    }

}
