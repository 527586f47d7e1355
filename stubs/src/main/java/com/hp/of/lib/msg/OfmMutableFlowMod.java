// Stand-in for the SDN controller's OpenFlow library (served by no registry): a flow mod that is still being filled in.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Fills in a flow mod through chained setters that each return this; toImmutable copies every
 * field into a plain OfmFlowMod with fresh flag and instruction collections, and this object still
 * accepts changes afterwards.
 */
public class OfmMutableFlowMod extends OfmFlowMod {

    OfmMutableFlowMod(ProtocolVersion version, FlowModCommand command) {
        super(version, command);
    }

    public OfmMutableFlowMod priority(int priority) {
        this.priority = priority;
        return this;
    }

    public OfmMutableFlowMod cookie(long cookie) {
        this.cookie = cookie;
        return this;
    }

    public OfmMutableFlowMod tableId(TableId tableId) {
        this.tableId = tableId;
        return this;
    }

    public OfmMutableFlowMod bufferId(BufferId bufferId) {
        this.bufferId = bufferId;
        return this;
    }

    public OfmMutableFlowMod match(Match match) {
        this.match = match;
        return this;
    }

    public OfmMutableFlowMod hardTimeout(int hardTimeout) {
        this.hardTimeout = hardTimeout;
        return this;
    }

    public OfmMutableFlowMod flowModFlags(Set<FlowModFlag> flags) {
        this.flags = new HashSet<>(flags);
        return this;
    }

    public OfmMutableFlowMod addInstruction(Instruction instruction) {
        instructions.add(instruction);
        return this;
    }

    /** A copy that takes no more changes. */
    public OfmFlowMod toImmutable() {
        OfmFlowMod copy = new OfmFlowMod(version, command);
        copy.priority = priority;
        copy.cookie = cookie;
        copy.tableId = tableId;
        copy.bufferId = bufferId;
        copy.match = match;
        copy.hardTimeout = hardTimeout;
        copy.flags = new HashSet<>(flags);
        copy.instructions = new ArrayList<>(instructions);
        return copy;
    }
}
