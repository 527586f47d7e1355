/*
 * Keeps switches in step with the stored firewall rules. On start it pushes every rule to the
 * switches selected for it. It then listens for new datapaths, which get the rules meant for them,
 * and for node events, which install or remove the rules tied to a host's switch. On shutdown it
 * stops listening, uninstalls the stored rules and waits briefly for the event pool to finish.
 */
package com.hp.fw.business.of;

import com.hp.fw.business.SwitchSelection;
import com.hp.fw.business.api.SDNFirewallService;
import com.hp.fw.model.FirewallRule;
import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.listener.NetworkConfigListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Node;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FirewallOpenFlowManager implements NetworkConfigListener, NodeListener {

    private static final Logger log = LoggerFactory.getLogger(FirewallOpenFlowManager.class);
    private static final int AWAIT_TERMINATION = 10;
    private static final int THREAD_POOL = 5;

    @Autowired
    private NetworkConfigService networkConfigService;

    @Autowired
    private SDNFirewallService sdnFirewallService;

    @Autowired
    private SwitchSelection switchSelection;

    @Autowired
    private NodeService nodeService;

    /**
     * Node events run here, so up to five may be processed at once and in no fixed order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL);

    @PostConstruct
    public void start() {
        log.info("Starting FirewallOpenFlowService");
        log.info("Pushing rules to all switches...");
        // A null datapath id means every switch that each rule is selected for. The rules are
        // pushed before the listeners are registered.
        sendRulesToDatapaths(null);
        networkConfigService.addNetworkConfigListener(this);
        nodeService.addListener(this);
    }

    @PreDestroy
    public void stop() {
        // The listeners are removed first, so no new node event is queued while the rules are
        // being taken down.
        nodeService.removeListener(this);
        networkConfigService.removeNetworkConfigListener(this);

        // Loops over a copy, because removing rules inside the loop may change what findAll
        // returned. Rules without an app id go through uninstallLocalFirewallRule, and the rest go
        // through uninstallAndDeleteLocalFirewallRule.
        List<FirewallRule> rules = new ArrayList<>(sdnFirewallService.findAll());
        for (FirewallRule firewallRule : rules) {
            if (firewallRule.getAppId() == null) {
                sdnFirewallService.uninstallLocalFirewallRule(firewallRule);
            } else {
                sdnFirewallService.uninstallAndDeleteLocalFirewallRule(firewallRule.getId());
            }
        }
        try {
            executor.shutdown();
            // Waits at most ten seconds for the queued event tasks to finish.
            if (!executor.isTerminated()) {
                log.debug("Awaiting node event handler threads to terminate...");
                executor.awaitTermination(AWAIT_TERMINATION, TimeUnit.SECONDS);
                log.debug("Node event handler threads are terminated.");
            }
        } catch (InterruptedException e) {
            log.error("Error finalizing node event thread handler.", e);
        }
    }

    @Override
    public void datapathAdded(DataPathId dpid) {
        log.info("Switch added ID: [{}]", dpid);
        sendRulesToDatapaths(dpid);
    }

    /**
     * Each stored rule is split by sliceRule, and each slice is sent separately. With a null dpid,
     * every selected switch gets the slice. Otherwise only that switch gets it, and only if it is
     * selected: dpid A with a selection of {A, B} sends to A alone. A null selection passes the
     * given dpid, null included, straight on.
     */
    private void sendRulesToDatapaths(DataPathId dpid) {
        List<FirewallRule> rules = sdnFirewallService.findAll();
        for (FirewallRule firewallRule : rules) {
            List<FirewallRule> slicedRules = firewallRule.sliceRule();

            for (FirewallRule fwRule : slicedRules) {
                Set<DataPathId> dpidsToSend = switchSelection.getDataPathIdToSend(fwRule);

                if (dpidsToSend == null) {
                    sdnFirewallService.sendFirewallRule(fwRule, dpid);
                } else {
                    for (DataPathId dpidToSend : dpidsToSend) {
                        if (dpid == null || dpid.equals(dpidToSend)) {
                            sdnFirewallService.sendFirewallRule(fwRule, dpidToSend);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void datapathRemoved(DataPathId dpid)  {
    }

    private class NodeEventExecutor implements Runnable {

        private NodeEvent nodeEvent;

        public NodeEventExecutor(NodeEvent nodeEvent) {
            this.nodeEvent = nodeEvent;
        }

        @Override
        public void run() {
            processEvent(nodeEvent);
        }

        public void processEvent(NodeEvent nodeEvent) {
            for (Node node : nodeEvent.nodes()) {
                log.debug("Node {} was {}.", node, nodeEvent.type());

                Set<FirewallRule> rules = switchSelection.getRulesToSendByNode(node);
                if (!rules.isEmpty()) {
                    DataPathId dpid = DataPathId.valueOf(node.location().elementId().toString());
                    // Added and moved nodes have their rules sent to the switch named in the
                    // node's location. Removed nodes have their rules deleted from that switch,
                    // subject to the check below.
                    if (NodeEvent.Type.NODE_ADDED.equals(nodeEvent.type()) || NodeEvent.Type.NODE_MOVED.equals(nodeEvent.type())) {
                        for (FirewallRule rule : rules) {
                            sdnFirewallService.sendFirewallRule(rule, dpid, false);
                        }
                    } else if (nodeEvent.type().equals(NodeEvent.Type.NODE_REMOVED)) {
                        for (FirewallRule rule : rules) {
                            // As written, a rule is deleted only if neither subnet is set and it
                            // is not a VLAN-only rule (no source, no destination, VLAN id above
                            // zero). For example, a rule with VLAN 10 alone, or a rule with a
                            // source subnet, is kept.
                            if (!(rule.getSrc() == null && rule.getDst() == null &&
                                    rule.getVlanId() != null && rule.getVlanId() > 0) &&
                                    rule.getSrcSubnet() == null && rule.getDstSubnet() == null) {
                                sdnFirewallService.deleteRuleByDpid(rule, dpid);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void event(NodeEvent nodeEvent) {
        // NODE_UPDATED events are dropped. The others are handed to the pool, so the listener
        // returns at once.
        if (!NodeEvent.Type.NODE_UPDATED.equals(nodeEvent.type())) {
            executor.execute(new NodeEventExecutor(nodeEvent));
        }
    }
}
