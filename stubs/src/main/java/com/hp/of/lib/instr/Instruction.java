// Stand-in for the SDN controller's OpenFlow library (served by no registry): an instruction and the actions that it carries.
package com.hp.of.lib.instr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Instruction {

    private final InstructionType type;
    protected final List<Action> actions = new ArrayList<>();

    Instruction(InstructionType type) {
        this.type = type;
    }

    public InstructionType getInstructionType() {
        return type;
    }

    public List<Action> getActionList() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Instruction && ((Instruction) o).type == type && ((Instruction) o).actions.equals(actions);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + actions.hashCode();
    }

    @Override
    public String toString() {
        return type + actions.toString();
    }
}
