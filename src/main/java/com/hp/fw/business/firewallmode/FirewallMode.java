/*
 * Builds OpenFlow 1.3 flow-mod messages that add, strictly modify or strictly delete one firewall
 * rule in table 0, with no packet buffer. Subclasses supply each rule's priority and cookie. Add
 * and modify share one builder, so they differ only in their command. The hard timeout is read
 * from AclManager's current setting each time a message is built.
 */
package com.hp.fw.business.firewallmode;

import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Action;
import com.hp.of.lib.instr.ActionFactory;
import com.hp.of.lib.instr.ActionType;
import com.hp.of.lib.instr.InstrMutableAction;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.instr.InstructionFactory;
import com.hp.of.lib.instr.InstructionType;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.MessageType;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FirewallMode {

    protected static final ProtocolVersion PV = ProtocolVersion.V_1_3;
    protected static final long FW_COOKIE = 3468476143L;
    protected static final int PACKET_DATA_MAX_LEN = 65535;
    protected static final BufferId BUFFER_ID = BufferId.NO_BUFFER;
    private static final TableId ZERO = TableId.valueOf(0);

    protected abstract int getPriority(FirewallRule firewallRule);

    protected abstract long getCookie(FirewallRule firewallRule);

    /**
     * Returns a single APPLY_ACTIONS instruction. For ALLOW or WHITELIST it holds an OUTPUT to the
     * NORMAL port. For any other action, null included, it holds no actions at all, so matching
     * packets are not forwarded.
     */
    public List<Instruction> getInstructions(FirewallRule firewallRule) {
        List<Instruction> instructionList = new ArrayList<>();
        Action fowardAction = ActionFactory.createAction(PV, ActionType.OUTPUT, Port.NORMAL, PACKET_DATA_MAX_LEN);
        InstrMutableAction instrMutableAction = InstructionFactory.createMutableInstruction(PV, InstructionType.APPLY_ACTIONS);
        FirewallAction ruleAction = firewallRule.getAction();
        if (Arrays.asList(FirewallAction.ALLOW, FirewallAction.WHITELIST).contains(ruleAction)) {
            instrMutableAction.addAction(fowardAction);
        }
        instructionList.add((Instruction) instrMutableAction.toImmutable());
        return instructionList;
    }

    public OfmFlowMod createFlowMod(FirewallRule firewallRule) {
        return getFlowModByCommand(firewallRule, FlowModCommand.ADD);
    }

    public OfmFlowMod updateFlowMod(FirewallRule firewallRule) {
        return getFlowModByCommand(firewallRule, FlowModCommand.MODIFY_STRICT);
    }

    /**
     * DELETE_STRICT removes only the entry with this exact match and priority, so getPriority and
     * toMatch must give the same values they gave at install time.
     */
    public OfmFlowMod createDeleteFlowMod(FirewallRule rule) {
        OfmMutableFlowMod fm = (OfmMutableFlowMod) MessageFactory.create(PV, MessageType.FLOW_MOD, FlowModCommand.DELETE_STRICT);
        fm.priority(getPriority(rule));
        fm.cookie(getCookie(rule));
        fm.tableId(ZERO);
        fm.bufferId(BUFFER_ID);

        fm.match(rule.toMatch());

        return (OfmFlowMod) fm.toImmutable();
    }

    /**
     * MODIFY_STRICT, like the delete, changes only the entry with the same match and priority.
     */
    private OfmFlowMod getFlowModByCommand(FirewallRule firewallRule, FlowModCommand command) {
        OfmMutableFlowMod fm = (OfmMutableFlowMod) MessageFactory.create(PV, MessageType.FLOW_MOD, command);
        fm.tableId(ZERO);
        fm.bufferId(BUFFER_ID);

        fm.match(firewallRule.toMatch());
        fm.priority(getPriority(firewallRule));
        fm.cookie(getCookie(firewallRule));
        // Writes the configured timeout onto the caller's rule object before reading it back, so
        // the rule is changed as a side effect.
        firewallRule.setHardTimeout(AclManager.getHardTimeOut());
        if (firewallRule.getHardTimeout() != null) {
            // SEND_FLOW_REM makes the switch report the entry when it is removed, for example when
            // its timeout ends.
            Set<FlowModFlag> flowModFlags = new HashSet<>();
            flowModFlags.add(FlowModFlag.SEND_FLOW_REM);
            fm.hardTimeout(firewallRule.getHardTimeout());
            fm.flowModFlags(flowModFlags);
        }
        for (Instruction ins : getInstructions(firewallRule)) {
            fm.addInstruction(ins);
        }
        return (OfmFlowMod) fm.toImmutable();
    }


}
