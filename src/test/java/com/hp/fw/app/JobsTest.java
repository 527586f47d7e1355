/*
 * Each test drives one job of the app through the FirewallService bean and checks the effect on
 * the flow mods sent, the rule store, health or alerts. Some tests reach private fields by
 * reflection, either to swap the rule store for one that always fails or to look at the
 * scheduler's job map. Timed jobs are checked by polling with await, because they run on the
 * scheduler's threads rather than the test's.
 */
package com.hp.fw.app;

import static com.hp.fw.model.FirewallAction.ALLOW;
import static com.hp.fw.model.FirewallAction.BLOCK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.fw.business.FirewallRuleManager;
import com.hp.fw.business.SDNFirewallManager;
import com.hp.fw.model.FirewallRule;
import com.hp.fw.persistence.FirewallStoreService;
import com.hp.fw.scheduler.FirewallRuleTaskScheduler;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.instr.Instruction;
import com.hp.of.lib.msg.FlowModFlag;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.Health;
import com.hp.sdn.controller.StandInController;
import com.hp.sdn.model.Node;
import com.hp.util.persistence.exceptions.PersistenceException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/** One test a job of the app, run in the stand-in controller. */
public class JobsTest extends AppHarness {

    /**
     * The two slices of a BLOCK from H1 to H2, each sent to the switch of its own source host: the
     * forward slice to S1 and the mirror to S2.
     */
    private static final List<String> BLOCK_H1_H2 = asList("1 ADD 10.0.10.1>10.0.10.2", "2 ADD 10.0.10.2>10.0.10.1");

    @Test
    public void startRegistersPrioritiesAndPushesStoredRules() throws Exception {
        firewall.create(rule("stored", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        stop();
        controller.sent().clear();

        // A restart with the same controller must push the rule that was stored before the stop.
        start(config(5, false));

        assertEquals(5, controller.priorities().size());
        // Five priorities are registered; STATIC_BLOCK is 34050, the value FwWeakPriority gives a
        // BLOCK rule with no app id.
        assertEquals(Integer.valueOf(34050), controller.priorities().get("STATIC_BLOCK"));
        assertEquals(BLOCK_H1_H2, flows());
        assertEquals(Health.Status.HEALTHY, controller.health().status());
    }

    @Test
    public void createStoresTheRuleAndSendsItsSlices() {
        FirewallRule rule = firewall.create(rule("create", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));

        // create keeps "STATIC" rules with a null app id. The hard timeout of 300 is the
        // five-minute refresh times 60 seconds.
        assertNull(rule.getAppId());
        assertEquals(Integer.valueOf(300), rule.getHardTimeout());
        assertNotNull(rule.getCreationTime());
        assertNotNull(rule.getHash());
        // The hash read back from the store must equal the one on the returned rule.
        assertEquals(rule.getHash(), firewall.findById(rule.getId()).getHash());
        assertEquals(BLOCK_H1_H2, flows());
        OfmFlowMod flowMod = controller.sent().get(0).flowMod;
        assertEquals(34050, flowMod.getPriority());
        assertEquals(3468476143L, flowMod.getCookie());
        assertEquals(TableId.valueOf(0), flowMod.getTableId());
        assertEquals(BufferId.NO_BUFFER, flowMod.getBufferId());
        assertEquals(300, flowMod.getHardTimeout());
        // SEND_FLOW_REM asks the switch to report when the flow is removed. The empty action list
        // means matching packets are dropped.
        assertEquals(Collections.singleton(FlowModFlag.SEND_FLOW_REM), flowMod.getFlags());
        assertTrue(flowMod.getInstructions().get(0).getActionList().isEmpty());

        FirewallRule disabled = rule("disabled", APP, ALLOW, null, null, 10);
        disabled.setDisabled(true);
        // A disabled rule is stored but sends nothing: the store holds two rules, yet the flows
        // are still only the block's.
        firewall.create(disabled);
        assertEquals(2, firewall.findAll().size());
        assertEquals(BLOCK_H1_H2, flows());
    }

    @Test
    public void scheduledRuleIsInstalledThenDeletedOnItsDates() throws Exception {
        FirewallRule rule = rule("scheduled", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null);
        // The rule is installed 700 ms after create and deleted at 1400 ms, so nothing may be sent
        // at create.
        rule.setScheduledInitialDate(new Date(System.currentTimeMillis() + 700));
        rule.setScheduledFinalDate(new Date(System.currentTimeMillis() + 1400));
        firewall.create(rule);
        assertTrue(flows().isEmpty());

        await(() -> flows().containsAll(BLOCK_H1_H2));
        // At the final date the rule leaves the store, and both slices are removed with
        // DELETE_STRICT.
        await(() -> firewall.findAll().isEmpty());
        assertTrue(flows().containsAll(asList("1 DELETE_STRICT 10.0.10.1>10.0.10.2", "2 DELETE_STRICT 10.0.10.2>10.0.10.1")));
    }

    @Test
    public void unscheduleCancelsTheJobLeftAfterTheCreateJobAndForgetsIt() throws Exception {
        FirewallRuleTaskScheduler scheduler = controller.service(FirewallRuleTaskScheduler.class);
        // jobStore is private, so it is read by reflection to prove that unschedule leaves no job
        // behind.
        Field jobStore = FirewallRuleTaskScheduler.class.getDeclaredField("jobStore");
        jobStore.setAccessible(true);
        FirewallRule rule = rule("unscheduled", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null);
        rule.setScheduledInitialDate(new Date(System.currentTimeMillis() + 300));
        rule.setScheduledFinalDate(new Date(System.currentTimeMillis() + 1000));
        UUID id = firewall.create(rule).getId();
        await(() -> flows().containsAll(BLOCK_H1_H2));

        // By now the install job has run; unschedule must cancel the remaining job, the one due at
        // the final date.
        scheduler.unschedule(id.toString());

        assertTrue(((Map<?, ?>) jobStore.get(scheduler)).isEmpty());
        // 1200 ms passes the 1000 ms final date, so the rule's still being stored proves the
        // delete never ran.
        Thread.sleep(1200);
        assertEquals("unscheduled", firewall.findById(id).getName());
    }

    @Test
    public void updateMovesIndexRowsAndReplacesFlows() throws Exception {
        FirewallRule rule = firewall.create(rule("update", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        controller.sent().clear();

        // The rule returned by create has a null app id, so "STATIC" is set again before the
        // update.
        rule.setAppId("STATIC");
        rule.setDst(H3.ip());
        firewall.update(rule);

        // H3 is also on S1, so both new slices go to S1, while the old slices are removed from S1
        // and S2.
        assertEquals(asList("1 ADD 10.0.10.1>10.0.20.1", "1 ADD 10.0.20.1>10.0.10.1",
                "1 DELETE_STRICT 10.0.10.1>10.0.10.2", "2 DELETE_STRICT 10.0.10.2>10.0.10.1"), flows());
        // The store's destination index must point at the new destination and no longer at the old
        // one.
        assertEquals(1, store().findByDstAndAction(H3.ip(), BLOCK).size());
        assertTrue(store().findByDstAndAction(H2.ip(), BLOCK).isEmpty());
    }

    @Test
    public void disablingByUpdateRemovesTheOldRulesSlices() {
        FirewallRule rule = firewall.create(rule("disable", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        controller.sent().clear();

        rule.setAppId("STATIC");
        rule.setDst(H3.ip());
        rule.setDisabled(true);
        firewall.update(rule);

        // Disabling during an update only removes the old slices; the new destination is never
        // sent.
        assertEquals(asList("1 DELETE_STRICT 10.0.10.1>10.0.10.2", "2 DELETE_STRICT 10.0.10.2>10.0.10.1"), flows());
        assertTrue(firewall.findById(rule.getId()).getDisabled());
    }

    @Test
    public void deleteRemovesFlowsThenTheRule() throws Exception {
        FirewallRule rule = firewall.create(rule("delete", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        controller.sent().clear();

        firewall.delete(rule.getId());

        // Both slices are removed from the switches before the rule and its source index row leave
        // the store.
        assertEquals(asList("1 DELETE_STRICT 10.0.10.1>10.0.10.2", "2 DELETE_STRICT 10.0.10.2>10.0.10.1"), flows());
        assertTrue(firewall.findAll().isEmpty());
        assertTrue(store().findBySrcAndAction(H1.ip(), BLOCK).isEmpty());
        // A second delete of the same id is refused with EntityNotFoundException.
        assertTrue(refusal(() -> firewall.delete(rule.getId())).startsWith("EntityNotFoundException"));
    }

    @Test
    public void lookUpRules() {
        firewall.create(rule("static", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        FirewallRule app = firewall.create(rule("app", APP, ALLOW, null, null, 10));

        assertEquals(2, firewall.findAll().size());
        assertEquals("app", firewall.findById(app.getId()).getName());
        assertEquals(app.getId(), firewall.getByAppId(APP).get(0).getId());
        assertEquals(1, firewall.findByAppId(APP).size());
    }

    @Test
    public void deleteAnApplicationsRulesForOneSource() {
        firewall.create(rule("from-h1", APP, BLOCK, "10.0.10.1", "10.0.10.2", 10));
        firewall.create(rule("from-h3", APP, BLOCK, "10.0.20.1", "10.0.10.2", 10));

        // Only the APP rule with source H1 goes; the APP rule with source H3 stays.
        firewall.deleteByAppIdAndSourceIp(APP, H1.ip());

        assertEquals("from-h3", firewall.findAll().get(0).getName());
        assertEquals(1, firewall.findAll().size());
    }

    @Test
    public void allAllowRulesAsFlowMods() {
        firewall.create(rule("allow", APP, ALLOW, null, null, 10));
        firewall.create(rule("block", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));

        List<OfmFlowMod> flowMods = firewall.getAllAllowFlowMod();

        // Only the ALLOW rule is returned, at 34200, the weak priority for an app's ALLOW, with
        // output to the NORMAL port.
        assertEquals(1, flowMods.size());
        assertEquals(34200, flowMods.get(0).getPriority());
        Instruction apply = flowMods.get(0).getInstructions().get(0);
        assertEquals(Port.NORMAL, apply.getActionList().get(0).getPort());
    }

    @Test
    public void switchThatConnectsGetsItsRules() {
        firewall.create(rule("block", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        controller.sent().clear();

        controller.connectSwitch(S2);

        // When a switch connects again, only the slices selected for it are sent: here the mirror
        // whose source, H2, sits on S2.
        assertEquals(asList("2 ADD 10.0.10.2>10.0.10.1"), flows());
    }

    @Test
    public void hostEventsSendAndRemoveItsRules() throws Exception {
        Node arrived = StandInController.host("10.0.10.5", 10, S2);
        Node moved = StandInController.host("10.0.10.5", 10, S1);
        firewall.create(rule("to-h5", "STATIC", BLOCK, "10.0.10.1", "10.0.10.5", null));
        firewall.create(rule("vlan", APP, ALLOW, null, null, 10));
        firewall.create(rule("vlan-block", APP, BLOCK, null, null, 10));
        controller.sent().clear();

        // The new host on S2 gets the STATIC rule's mirror from its own address, plus both VLAN 10
        // rules, since it is in VLAN 10.
        controller.addHost(arrived);
        await(() -> flows().size() >= 3);
        assertEquals(asList("2 ADD 10.0.10.5>10.0.10.1", "2 ADD null>null vlan10", "2 ADD null>null vlan10"), flows());
        controller.sent().clear();
        // After the move the same three flows are sent to the host's new switch, S1.
        controller.moveHost(arrived, moved);
        await(() -> flows().size() >= 3);
        assertEquals(asList("1 ADD 10.0.10.5>10.0.10.1", "1 ADD null>null vlan10", "1 ADD null>null vlan10"), flows());
        controller.sent().clear();
        // An update that changes nothing about the host sends nothing within 200 ms.
        controller.updateHost(moved);
        Thread.sleep(200);
        assertTrue(flows().isEmpty());
        // Removal deletes both slices of the host rule on S1, but leaves the VLAN rules in place.
        controller.removeHost(moved);
        await(() -> flows().size() >= 2);
        assertEquals(asList("1 DELETE_STRICT 10.0.10.1>10.0.10.5", "1 DELETE_STRICT 10.0.10.5>10.0.10.1"), flows());
    }

    @Test
    public void stopRemovesFlowsAndKeepsOnlyStaticRules() throws Exception {
        firewall.create(rule("static", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        firewall.create(rule("app", APP, ALLOW, null, null, 10));
        controller.sent().clear();

        stop();

        // Stop removes every flow of every rule from both switches; the VLAN 10 rule was on S1 and
        // S2 because both have VLAN 10 hosts.
        assertEquals(asList("1 DELETE_STRICT 10.0.10.1>10.0.10.2", "1 DELETE_STRICT null>null vlan10",
                "2 DELETE_STRICT 10.0.10.2>10.0.10.1", "2 DELETE_STRICT null>null vlan10"), flows());
        controller.sent().clear();
        // Once stopped, host and switch events send nothing.
        controller.addHost(StandInController.host("10.0.10.2", 10, S1));
        controller.connectSwitch(S2);
        Thread.sleep(200);
        assertTrue(flows().isEmpty());
        start(config(5, false));
        // After a restart only the static rule is left; the app's rule was dropped at stop.
        assertEquals("static", firewall.findAll().get(0).getName());
        assertEquals(1, firewall.findAll().size());
    }

    @Test
    public void settingsSetTheHardTimeoutAndSwitchSelection() {
        stop();
        start(config(4, false));
        firewall.create(rule("four", "STATIC", BLOCK, "10.0.10.2", "10.0.20.1", null));
        // A four-minute refresh gives a 240-second hard timeout.
        assertEquals(240, controller.sent().get(0).flowMod.getHardTimeout());
        controller.sent().clear();

        // configure applies new settings without a restart: 10 minutes gives 600 seconds.
        controller.configure(config(10, false));
        firewall.create(rule("ten", "STATIC", BLOCK, "10.0.10.1", "10.0.20.1", null));
        assertEquals(600, controller.sent().get(0).flowMod.getHardTimeout());
        controller.sent().clear();

        // With selection off, both slices go to every connected switch, so S1 and S2 each get both
        // directions; S9 is not connected.
        controller.configure(config(10, true));
        firewall.create(rule("everywhere", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));

        assertEquals(asList("1 ADD 10.0.10.1>10.0.10.2", "1 ADD 10.0.10.2>10.0.10.1", "2 ADD 10.0.10.1>10.0.10.2",
                "2 ADD 10.0.10.2>10.0.10.1"), flows());
    }

    @Test
    public void healthIsCriticalWhenTheRuleStoreFails() throws Exception {
        assertEquals(Health.Status.HEALTHY, controller.health().status());
        FirewallRuleManager manager = controller.service(FirewallRuleManager.class);
        Field storeField = FirewallRuleManager.class.getDeclaredField("firewallStore");
        storeField.setAccessible(true);
        Object store = storeField.get(manager);
        // Every call on the swapped-in store throws PersistenceException, and health must then
        // turn CRITICAL with the database reason.
        storeField.set(manager, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { FirewallStoreService.class }, (proxy, method, args) -> {
                    throw new PersistenceException(new IllegalStateException("store down"));
                }));
        try {
            Health health = controller.health();
            assertEquals(Health.Status.CRITICAL, health.status());
            assertEquals("Error accessing application database.", health.reason());
        } finally {
            // The real store is put back even when an assertion fails.
            storeField.set(manager, store);
        }
    }

    @Test
    public void refusedFlowModRaisesACriticalAlert() throws Exception {
        // The source H9 sits on S9, which is not connected, so the forward slice is refused there
        // while the mirror reaches S1.
        firewall.create(rule("to-nowhere", "STATIC", BLOCK, "10.0.90.1", "10.0.10.1", null));

        await(() -> !controller.alerts().isEmpty());

        // The alert names the rule and the switch that refused it.
        assertEquals("CRITICAL [network_protector_service] Network Protector SDN Application: Failed to deploy ACL"
                + " Manager rule: 'to-nowhere' in DataPathId: 00:00:00:00:00:00:00:09", controller.alerts().get(0));
        assertEquals(asList("1 ADD 10.0.10.1>10.0.90.1"), flows());
    }

    @Test
    public void managersOtherPublicCalls() {
        SDNFirewallManager manager = controller.service(SDNFirewallManager.class);
        FirewallRule rule = firewall.create(rule("block", "STATIC", BLOCK, "10.0.10.1", "10.0.10.2", null));
        controller.sent().clear();

        // S1 holds H1 and H3, the hosts the harness placed on it.
        assertEquals(new HashSet<>(asList(H1, H3)), manager.getNodesByDataPathId(S1));
        assertEquals(rule.getId(), manager.findByIpSourceAndAction(H1.ip(), BLOCK).get(0).getId());
        assertFalse(manager.findByIpSourceAndAction(H2.ip(), BLOCK).size() > 0);
        // createRuleInSwitchDownEvent sends both slices again, each to the same switch as at
        // create.
        manager.createRuleInSwitchDownEvent(rule);
        assertEquals(BLOCK_H1_H2, flows());
    }
}
