/*
 * Keeps a secondary Cassandra table that indexes firewall rules by destination address and action,
 * so the rules for a dst/action pair can be found without scanning the main table. Rows are
 * partitioned by (dst, action) and clustered by rule id. Insert and delete do nothing for a rule
 * lacking either key part, and update is a delete under the old rule's keys followed by an insert
 * under the new rule's keys.
 */
package com.hp.fw.persistence;

import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.magellan.persistence.cassandra.CassandraBaseDAO;
import com.hp.magellan.persistence.cassandra.CassandraUtils;
import com.hp.magellan.persistence.cassandra.Configuration;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.exceptions.PersistenceException;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.PreparedCqlQuery;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Repository;

@Repository
public class FirewallByDstAndActionStore extends CassandraBaseDAO<FirewallRule> {

    private static final String SELECT_BY_DST_ACTION_STATEMENT = "dst = ? AND action = ?";

    @Override
    protected void configureColumns(Configuration.Builder builder) {
        builder.setTableName("FirewallRulesByDstAndAction");
        builder.addColumn("dst", "varchar");
        builder.addColumn("action", "varchar");
        builder.addColumn("id", "varchar");
        builder.setPartitionKeys(new String[] { "dst", "action" });
        builder.setClusteringKeys(new String[] { "id" });
    }

    @Override
    protected void putColumnValues(PreparedCqlQuery<String, String> stm, Object value) {
        // The id column is declared varchar, so a UUID is bound through its string form; other
        // values go through the shared entity-to-column conversion.
        if (value instanceof UUID) {
            stm.withStringValue(value.toString());
        } else {
            CassandraUtils.entityToColumn(stm, value);
        }
    }

    @Override
    protected Object getColumnValue(ColumnList<String> columns, String columnName) {
        // Only the id column is decoded, from its text into a UUID; every other column maps to
        // null here, so callers use these rows only for their ids.
        if (columnName.equals("id")) {
            return UUID.fromString(columns.getStringValue(columnName, null));
        }
        return null;
    }

    public List<FirewallRule> findByDstAndAction(IpAddress dst, FirewallAction action) throws PersistenceException {
        // Both keys are bound as strings to match the varchar partition columns; a null dst or
        // action throws NullPointerException before any query runs.
        return findList(SELECT_BY_DST_ACTION_STATEMENT, dst.toString(), action.toString());
    }

    @Override
    public void insert(FirewallRule firewallRule) {
        if (firewallRule.getDst() != null && firewallRule.getAction() != null) {
            super.insert(firewallRule);
        }
    }

    public Boolean delete(FirewallRule firewallRule) {
        if (firewallRule.getDst() != null && firewallRule.getAction() != null) {
            super.delete("dst = ? and action = ? and id = ?",
                    firewallRule.getDst(),
                    firewallRule.getAction(),
                    firewallRule.getId());
            // True means both key parts were present and the delete was issued, not that a
            // matching row existed.
            return true;
        }
        return false;
    }

    public void update(FirewallRule oldFirewallRule, FirewallRule newFirewallRule) {
        // Delete runs first, so when the old and new keys are the same the row is removed and then
        // written again.
        delete(oldFirewallRule);
        insert(newFirewallRule);
    }

}
