/*
 * Turns firewall rules into OpenFlow flow-mods and sends them to switches through FlowService,
 * then watches each send on its own thread and raises an alert when devices report failure.
 * Flow-mod contents come from a FirewallMode, fixed to FirewallWeakMode in start(). Target
 * switches come from SwitchSelection; a null selection sends one message with a null datapath id,
 * and a localOnly flag is passed through to FlowService. Creates and updates share deployRule,
 * while deletes take their own path that chooses between per-switch messages and a single
 * datapath-less message.
 */
package com.hp.fw.business;

import com.hp.device.DeviceException;
import com.hp.fw.business.firewallmode.FirewallMode;
import com.hp.fw.business.firewallmode.FirewallWeakMode;
import com.hp.fw.business.firewallmode.SendAction;
import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallRule;
import com.hp.magellan.api.FlowService;
import com.hp.magellan.ha.exceptions.FlowServiceException;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.alert.AlertTopic;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Node;
import com.hp.sdn.node.NodeService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkManager {

    private static final Logger log = LoggerFactory.getLogger(NetworkManager.class);

    @Autowired
    protected ControllerService controllerService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private FlowService flowService;

    /**
     * Assigned only in start(), so it stays null until the container has called it; every send and
     * delete path dereferences it.
     */
    private FirewallMode firewallMode;

    @Autowired
    private SwitchSelection switchSelection;

    @Autowired
    private AlertService alertService;

    @PostConstruct
    public void start() {
        log.info("Firewall network manager started.");
        firewallMode = new FirewallWeakMode();
    }

    /**
     * Sends each rule as a CREATE in list order; nothing is returned, because each outcome is
     * reported later by its verification thread.
     */
    public void prepareToCreateRule(List<FirewallRule> firewallRules) {
        for (FirewallRule firewallRule : firewallRules) {
            createRule(firewallRule);
        }
    }

    public void prepareToDeleteRule(List<FirewallRule> rules) {

        for (FirewallRule firewallRule : rules) {
            deleteRule(firewallRule);
        }

    }

    public void createRule(FirewallRule firewallRule) {

        sendRule(firewallRule, SendAction.CREATE);

    }

    /**
     * Targets one switch with localOnly set to true; the sendRule overload below is the same with
     * localOnly false.
     */
    public void sendRuleLocal(FirewallRule firewallRule, DataPathId dpid, SendAction sendAction) {

        deployRule(firewallRule, sendAction, dpid, true);

    }

    public void sendRule(FirewallRule firewallRule, DataPathId dpid, SendAction sendAction) {

        deployRule(firewallRule, sendAction, dpid);

    }

    /**
     * A null selection sends a single message with a null datapath id, while an empty set sends
     * nothing at all.
     */
    public void sendRule(FirewallRule firewallRule, SendAction sendAction) {

        Set<DataPathId> datapathIds = switchSelection.getDataPathIdToSend(firewallRule);

        if (datapathIds == null) {
            deployRule(firewallRule, sendAction, null);
        }
        else {

            for (DataPathId dpId : datapathIds) {
                deployRule(firewallRule, sendAction, dpId);
            }

        }

    }

    private void deployRule(FirewallRule firewallRule, SendAction sendAction, DataPathId dpid) {

        deployRule(firewallRule, sendAction, dpid, false);

    }

    private void deployRule(FirewallRule firewallRule,
                            SendAction sendAction,
                            DataPathId dpid,
                            boolean localOnly) {

        OfmFlowMod ruleFlowMod = null;

        // Any action other than CREATE is built through updateFlowMod.
        if (sendAction.equals(SendAction.CREATE)) {
            ruleFlowMod = firewallMode.createFlowMod(firewallRule);
        } else {
            ruleFlowMod = firewallMode.updateFlowMod(firewallRule);
        }

        // The send is asynchronous: the returned Future goes to a new FlowModVerification thread,
        // so this method returns without waiting for the switch.
        Future<Object> futureMessage = flowService.sendFlowMod(
                new FlowModMsg(ruleFlowMod, dpid, AclManager.APP_ID, true),
                localOnly);
        new FlowModVerification(futureMessage, alertService, firewallRule, ruleFlowMod.getCommand()).start();

    }

    public void deleteRule(FirewallRule rule) {

        deleteRule(rule, null, false);

    }

    public void deleteRuleLocal(FirewallRule rule) {

        deleteRule(rule, null, true);

    }

    public void deleteRuleByDpid(FirewallRule rule, DataPathId dpId) {

        deleteRule(rule, dpId, true);

    }

    /**
     * One delete flow-mod is built and reused for every target below.
     */
    private void deleteRule(FirewallRule rule, DataPathId dpId, boolean localOnly) {

        OfmFlowMod deleteFlowMod = firewallMode.createDeleteFlowMod(rule);

        boolean deleteInAllDpid = false;

        // An explicit dpid sends to that switch only and skips switch selection.
        if (dpId != null) {
            Future<Object> futureMessage = flowService.sendFlowMod(
                    new FlowModMsg(deleteFlowMod, dpId, AclManager.APP_ID, false),
                    localOnly);
            new FlowModVerification(futureMessage, alertService, rule, deleteFlowMod.getCommand()).start();
        } else {

            // Switch selection is used only when the rule has a source or destination address
            // without a subnet. Example: src set with srcSubnet null goes per switch; src and
            // srcSubnet both set with dst null falls through to the single null-dpid delete, as
            // does a rule with no addresses.
            if ((rule.getSrc() != null && rule.getSrcSubnet() == null)
                    || (rule.getDst() != null && rule.getDstSubnet() == null)) {

                Set<DataPathId> datapathIds = switchSelection.getDataPathIdToSend(rule);

                // As in sendRule, a null selection falls back to the null-dpid delete, while an
                // empty set sends nothing.
                if (datapathIds == null) {
                    deleteInAllDpid = true;
                }
                else {

                    for (DataPathId datapathId : datapathIds) {

                        Future<Object> futureMessage = flowService.sendFlowMod(
                                new FlowModMsg(deleteFlowMod, datapathId, AclManager.APP_ID, false),
                                localOnly);
                        new FlowModVerification(futureMessage, alertService, rule, deleteFlowMod.getCommand()).start();

                    }

                }

            } else {
                deleteInAllDpid = true;
            }

        }

        // One message with a null datapath id covers both cases flagged above.
        if (deleteInAllDpid) {

            Future<Object> futureMessage = flowService.sendFlowMod(
                    new FlowModMsg(deleteFlowMod, null, AclManager.APP_ID, false),
                    localOnly);
            new FlowModVerification(futureMessage, alertService, rule, deleteFlowMod.getCommand()).start();

        }

    }

    /**
     * Converts the datapath id to a DeviceId and returns the nodes NodeService reports for that
     * device.
     */
    public Set<Node> getNodesByDataPathId(DataPathId dataPathId) {
        return nodeService.getNodes(DeviceId.valueOf(dataPathId));
    }

    /**
     * Waits on one flow-mod Future and posts a CRITICAL alert for each failing device. A new
     * thread is started for every message sent, and each construction looks up the alert topic and
     * registers it when absent.
     */
    private class FlowModVerification extends Thread {

        final private static String ALERT_TOPIC = "network_protector_service";
        final private static String ALERT_TOPIC_ORIGIN = "Network Protector SDN Application";
        final private static String ALERT_TOPIC_DESC = "Alerts associated with Network Protector SDN Application";
        final private static String APPNAME = "Network Protector SDN Application";

        private Future<Object> futureMessage;
        private AlertService alertService;
        private AlertTopic alertTopic;
        private String message;

        public FlowModVerification(Future<Object> futureMessage, AlertService alertService,
                FirewallRule firewallRule, FlowModCommand flowModCommand) {
            this.futureMessage = futureMessage;
            this.alertService = alertService;

            alertTopic = alertService.getTopic(ALERT_TOPIC);
            if (alertTopic == null) {
                alertTopic = alertService.registerTopic(ALERT_TOPIC, ALERT_TOPIC_ORIGIN, ALERT_TOPIC_DESC);
            }

            // The prefix ends with "DataPathId: " so the device exception message appended in
            // run() completes the sentence; only ADD, DELETE, DELETE_STRICT and MODIFY_STRICT set
            // a prefix.
            if (flowModCommand == FlowModCommand.ADD) {
                message = "Failed to deploy ACL Manager rule: '"
                        + firewallRule.getName() + "' in DataPathId: ";
            } else if (flowModCommand == FlowModCommand.DELETE
                    || flowModCommand == FlowModCommand.DELETE_STRICT) {
                message = "Failed to remove ACL Manager rule: '"
                        + firewallRule.getName() + "' from DataPathId: ";
            } else if (flowModCommand == FlowModCommand.MODIFY_STRICT) {
                message = "Failed to update ACL Manager rule: '"
                        + firewallRule.getName() + "' in DataPathId: ";
            }
        }

        @Override
        public void run() {

            try {
                // Blocks until FlowService completes the send; a normal return is treated as
                // success and nothing is logged or posted.
                futureMessage.get();
            } catch (InterruptedException e) {
                // Interruption and execution failures are only logged, never posted as alerts.
                log.error("Error when trying to check if ACL Manager Rule was deployed/removed", e);
            } catch (ExecutionException e) {
                log.error("Error when trying to check if ACL Manager Rule was deployed/removed", e);
            } catch (FlowServiceException e) {

                // A FlowServiceException can carry several device causes; each one gets its own
                // alert, with that cause's message appended to the prefix built in the
                // constructor.
                for (DeviceException ex : e.getCauses()) {
                    alertService.post(
                            Severity.CRITICAL,
                            alertTopic,
                            APPNAME,
                            message
                                    + ex.getMessage());
                }

            }

        }
    }

}
