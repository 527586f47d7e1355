// Stand-in for the SDN controller's OpenFlow library (served by no registry): a switch's datapath id, compared by value.
package com.hp.of.lib.dt;

public final class DataPathId {

    private final long id;

    private DataPathId(long id) {
        this.id = id;
    }

    /** Parses the form "00:00:00:00:00:00:00:01" that toString gives. */
    public static DataPathId valueOf(String text) {
        String hex = text.trim().replace(":", "");
        if (hex.isEmpty() || hex.length() > 16) {
            throw new IllegalArgumentException("Not a datapath id: " + text);
        }
        return new DataPathId(Long.parseUnsignedLong(hex, 16));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && ((DataPathId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        String hex = String.format("%016x", id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            text.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        }
        return text.toString();
    }
}
