// Stand-in for the SDN controller's OpenFlow library (served by no registry): an instruction whose actions are still being added.
package com.hp.of.lib.instr;

public class InstrMutableAction extends Instruction {

    InstrMutableAction(InstructionType type) {
        super(type);
    }

    public InstrMutableAction addAction(Action action) {
        actions.add(action);
        return this;
    }

    /** A copy that takes no more actions. */
    public Instruction toImmutable() {
        Instruction copy = new Instruction(getInstructionType());
        copy.actions.addAll(actions);
        return copy;
    }
}
