// Stand-in for the SDN controller's OpenFlow library (served by no registry): a flow table id, compared by value.
package com.hp.of.lib.dt;

public final class TableId {

    private final int id;

    private TableId(int id) {
        this.id = id;
    }

    public static TableId valueOf(int id) {
        return new TableId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableId && ((TableId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
