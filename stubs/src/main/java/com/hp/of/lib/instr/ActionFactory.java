// Stand-in for the SDN controller's OpenFlow library (served by no registry): builds actions.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.msg.Port;

public final class ActionFactory {

    private ActionFactory() {
    }

    public static Action createAction(ProtocolVersion pv, ActionType type, Port port, int maxLen) {
        return new Action(type, port, maxLen);
    }
}
