/*
 * Keeps a Cassandra index table of firewall rules keyed by source address and app id, partitioned
 * on (src, appId) and clustered by rule id, so the rules for one source within one app can be
 * found by key. Rows are written and removed only for rules that have both src and appId. Update
 * deletes the row under the old values and then inserts one under the new values.
 */
package com.hp.fw.persistence;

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
public class FirewallBySrcAndAppIdStore extends CassandraBaseDAO<FirewallRule> {

    private static final String FIREWALL_BY_SRC_APPID_TABLE = "FirewallRulesBySrcAndAppId";
    private static final String SELECT_BY_SRC_APPID_STATEMENT = "src = ? AND appId = ?";

    @Override
    protected void configureColumns(Configuration.Builder builder) {
        builder.setTableName(FIREWALL_BY_SRC_APPID_TABLE);
        builder.addColumn("src", "varchar");
        builder.addColumn("appId", "varchar");
        builder.addColumn("id", "varchar");
        builder.setPartitionKeys(new String[] { "src", "appId" });
        builder.setClusteringKeys(new String[] { "id" });
    }

    @Override
    protected void putColumnValues(PreparedCqlQuery<String, String> stm, Object value) {
        // The id column is varchar, so UUIDs are bound as their string form; other values use the
        // shared entity-to-column conversion.
        if (value instanceof UUID) {
            stm.withStringValue(value.toString());
        } else {
            CassandraUtils.entityToColumn(stm, value);
        }
    }

    @Override
    protected Object getColumnValue(ColumnList<String> columns, String columnName) {
        // Only id is decoded back into a UUID; other columns yield null, since readers of this
        // table need nothing but the rule ids.
        if (columnName.equals("id")) {
            return UUID.fromString(columns.getStringValue(columnName, null));
        }
        return null;
    }

    public List<FirewallRule> findBySrcAndAppId(IpAddress src, String appId) throws PersistenceException {
        // src is converted to text while appId is bound as given; a null src throws
        // NullPointerException before the query.
        return findList(SELECT_BY_SRC_APPID_STATEMENT, src.toString(), appId);
    }

    @Override
    public void insert(FirewallRule firewallRule) {
        if (firewallRule.getSrc() != null && firewallRule.getAppId() != null) {
            super.insert(firewallRule);
        }
    }

    public Boolean delete(FirewallRule firewallRule) {
        if (firewallRule.getSrc() != null && firewallRule.getAppId() != null) {
            super.delete("src = ? and appId = ? and id = ?",
                    firewallRule.getSrc(),
                    firewallRule.getAppId(),
                    firewallRule.getId());
            // True only says both key parts were present and a delete was issued; it does not
            // confirm that a row existed.
            return true;
        }
        return false;
    }

    public void update(FirewallRule oldFirewallRule, FirewallRule newFirewallRule) {
        // When either rule lacks src or appId, that half of the update is skipped by the null
        // checks in delete or insert.
        delete(oldFirewallRule);
        insert(newFirewallRule);
    }
}
