// Stand-in for the SDN controller's OpenFlow library (served by no registry): builds messages.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;

public final class MessageFactory {

    private MessageFactory() {
    }

    /** A flow mod to be filled in; the type can only be FLOW_MOD here. */
    public static OfmMutableFlowMod create(ProtocolVersion pv, MessageType type, FlowModCommand command) {
        return new OfmMutableFlowMod(pv, command);
    }
}
