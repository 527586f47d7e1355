// Stand-in for the SDN controller's OpenFlow library (served by no registry): the flow-mod commands.
package com.hp.of.lib.msg;

public enum FlowModCommand {
    ADD, MODIFY_STRICT, DELETE, DELETE_STRICT
}
