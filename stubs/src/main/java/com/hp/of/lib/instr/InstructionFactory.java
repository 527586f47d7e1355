// Stand-in for the SDN controller's OpenFlow library (served by no registry): builds instructions.
package com.hp.of.lib.instr;

import com.hp.of.lib.ProtocolVersion;

public final class InstructionFactory {

    private InstructionFactory() {
    }

    public static InstrMutableAction createMutableInstruction(ProtocolVersion pv, InstructionType type) {
        return new InstrMutableAction(type);
    }
}
