// Stand-in for the SDN controller's Cassandra persistence base (served by no registry), in memory: the table that a DAO keeps.
package com.hp.magellan.persistence.cassandra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Configuration {

    final String tableName;
    final List<String> columns;
    final List<String> primaryKey;

    private Configuration(Builder builder) {
        this.tableName = builder.tableName;
        this.columns = Collections.unmodifiableList(builder.columns);
        List<String> key = new ArrayList<>(Arrays.asList(builder.partitionKeys));
        key.addAll(Arrays.asList(builder.clusteringKeys));
        this.primaryKey = Collections.unmodifiableList(key);
    }

    public static final class Builder {

        private String tableName;
        private final List<String> columns = new ArrayList<>();
        private String[] partitionKeys = {};
        private String[] clusteringKeys = {};

        public Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        /** The CQL type is the one the entity's field is bound as; it is not checked here. */
        public Builder addColumn(String name, String cqlType) {
            columns.add(name);
            return this;
        }

        public Builder setPartitionKeys(String[] keys) {
            this.partitionKeys = keys.clone();
            return this;
        }

        public Builder setClusteringKeys(String[] keys) {
            this.clusteringKeys = keys.clone();
            return this;
        }

        Configuration build() {
            return new Configuration(this);
        }
    }
}
