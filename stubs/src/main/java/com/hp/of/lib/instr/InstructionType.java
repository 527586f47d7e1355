// Stand-in for the SDN controller's OpenFlow library (served by no registry): the instruction types that the app builds.
package com.hp.of.lib.instr;

public enum InstructionType {
    APPLY_ACTIONS
}
