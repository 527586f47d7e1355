// Stand-in for the SDN controller's OpenFlow library (served by no registry): a flow mod, with the values it was given; compared by value.
package com.hp.of.lib.msg;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.match.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class OfmFlowMod {

    protected final ProtocolVersion version;
    protected final FlowModCommand command;
    protected int priority;
    protected long cookie;
    protected TableId tableId;
    protected BufferId bufferId;
    protected Match match;
    protected int hardTimeout;
    protected Set<FlowModFlag> flags = new HashSet<>();
    protected List<Instruction> instructions = new ArrayList<>();

    OfmFlowMod(ProtocolVersion version, FlowModCommand command) {
        this.version = version;
        this.command = command;
    }

    public FlowModCommand getCommand() {
        return command;
    }

    public int getPriority() {
        return priority;
    }

    public long getCookie() {
        return cookie;
    }

    public TableId getTableId() {
        return tableId;
    }

    public BufferId getBufferId() {
        return bufferId;
    }

    public Match getMatch() {
        return match;
    }

    public int getHardTimeout() {
        return hardTimeout;
    }

    public Set<FlowModFlag> getFlags() {
        return Collections.unmodifiableSet(flags);
    }

    public List<Instruction> getInstructions() {
        return Collections.unmodifiableList(instructions);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfmFlowMod && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(command, priority, cookie, match);
    }

    @Override
    public String toString() {
        return "FLOW_MOD{" + version + " " + command + ", table=" + tableId + ", priority=" + priority
                + ", cookie=0x" + Long.toHexString(cookie) + ", buffer=" + bufferId + ", hardTimeout=" + hardTimeout
                + ", flags=" + flags + ", match=" + match + ", instructions=" + instructions + "}";
    }
}
