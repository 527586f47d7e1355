// Stand-in for the SDN controller's OpenFlow library (served by no registry): an action, with its type, port and the packet bytes sent along.
package com.hp.of.lib.instr;

import com.hp.of.lib.msg.Port;

import java.util.Objects;

public final class Action {

    private final ActionType type;
    private final Port port;
    private final int maxLen;

    Action(ActionType type, Port port, int maxLen) {
        this.type = type;
        this.port = port;
        this.maxLen = maxLen;
    }

    public Port getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) {
            return false;
        }
        Action other = (Action) o;
        return type == other.type && port == other.port && maxLen == other.maxLen;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, port, maxLen);
    }

    @Override
    public String toString() {
        return type + ":" + port;
    }
}
