// Stand-in for the SDN controller's OpenFlow library (served by no registry): a flow match: the OXM fields and their values (a masked field holds a Subnet); compared by value.
package com.hp.of.lib.match;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class Match {

    /** The OpenFlow 1.3 basic fields that the app matches on. */
    public enum Field {
        ETH_TYPE, VLAN_VID, IP_PROTO, IPV4_SRC, IPV4_DST, TCP_SRC, TCP_DST, UDP_SRC, UDP_DST
    }

    private final Map<Field, Object> fields = new EnumMap<>(Field.class);

    public Match addField(Field field, Object value) {
        fields.put(field, value);
        return this;
    }

    public Map<Field, Object> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Match && ((Match) o).fields.equals(fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
