// Stand-in for the SDN controller's Cassandra persistence base (served by no registry), in memory: one stored row, read as columns (names compared regardless of case).
package com.hp.magellan.persistence.cassandra;

import com.netflix.astyanax.Serializer;
import com.netflix.astyanax.model.AbstractColumnImpl;
import com.netflix.astyanax.model.AbstractColumnList;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.serializers.StringSerializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves a row from the map given to the constructor, not a Cassandra read, so every cell gives 0
 * for getTimestamp and getTtl where Astyanax gives what Cassandra kept; lookups lowercase the
 * name, so a cell stored under capitals is reached only by index or iteration.
 */
final class RowColumns extends AbstractColumnList<String> {

    /** Keyed by the lowercase name that the DAO stores, in the row's order. */
    private final Map<String, Column<String>> columns = new LinkedHashMap<>();

    RowColumns(Map<String, ByteBuffer> row) {
        for (Map.Entry<String, ByteBuffer> cell : row.entrySet()) {
            columns.put(cell.getKey(), new Cell(cell.getKey(), cell.getValue()));
        }
    }

    @Override
    public Collection<String> getColumnNames() {
        return new ArrayList<>(columns.keySet());
    }

    @Override
    public Column<String> getColumnByName(String name) {
        return columns.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Column<String> getColumnByIndex(int index) {
        return new ArrayList<>(columns.values()).get(index);
    }

    @Override
    public <C2> Column<C2> getSuperColumn(String name, Serializer<C2> serializer) {
        throw new UnsupportedOperationException("CQL tables have no super columns");
    }

    @Override
    public <C2> Column<C2> getSuperColumn(int index, Serializer<C2> serializer) {
        throw new UnsupportedOperationException("CQL tables have no super columns");
    }

    @Override
    public boolean isEmpty() {
        return columns.isEmpty();
    }

    @Override
    public int size() {
        return columns.size();
    }

    @Override
    public boolean isSuperColumn() {
        return false;
    }

    @Override
    public Iterator<Column<String>> iterator() {
        return columns.values().iterator();
    }

    private static final class Cell extends AbstractColumnImpl<String> {

        private final ByteBuffer value;

        Cell(String name, ByteBuffer value) {
            super(name);
            this.value = value;
        }

        @Override
        public ByteBuffer getRawName() {
            return StringSerializer.get().toByteBuffer(getName());
        }

        /** Write times are not kept. */
        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public <V> V getValue(Serializer<V> serializer) {
            return serializer.fromByteBuffer(value.duplicate());
        }

        /** Rows never expire. */
        @Override
        public int getTtl() {
            return 0;
        }

        @Override
        public boolean hasValue() {
            return value != null && value.hasRemaining();
        }
    }
}
