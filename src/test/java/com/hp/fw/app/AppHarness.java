/*
 * Base for the app tests. Before each test it builds a fresh StandInController with switches 1 and
 * 2 connected and the four hosts added, then starts the app with a five-minute refresh and switch
 * selection on. It then empties the rule store and the record of sent flow mods, so assertions see
 * only what the test causes. After each test it clears the store again and stops the app, unless
 * the test left it stopped. Helpers build rules, render sent flow mods as sorted text, poll for
 * conditions and turn exceptions into text.
 */
package com.hp.fw.app;

import static org.junit.Assert.fail;

import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.fw.persistence.FirewallStoreService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;
import com.hp.sdn.controller.StandInController;
import com.hp.sdn.fw.api.FirewallService;
import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the app in the stand-in controller as its main does, on a small network: switches 1 and 2 connected, 9 not;
 * hosts H1 (VLAN 10) and H3 (VLAN 20) on switch 1, H2 (VLAN 10) on switch 2, H9 (VLAN 90) on switch 9.
 */
public abstract class AppHarness {

    protected static final DataPathId S1 = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    protected static final DataPathId S2 = DataPathId.valueOf("00:00:00:00:00:00:00:02");
    /**
     * S9 is never connected, so anything sent to it is refused; H9 sits on it.
     */
    protected static final DataPathId S9 = DataPathId.valueOf("00:00:00:00:00:00:00:09");
    protected static final Node H1 = StandInController.host("10.0.10.1", 10, S1);
    protected static final Node H2 = StandInController.host("10.0.10.2", 10, S2);
    protected static final Node H3 = StandInController.host("10.0.20.1", 20, S1);
    protected static final Node H9 = StandInController.host("10.0.90.1", 90, S9);
    protected static final String APP = "com.example.app";

    protected StandInController controller;
    protected FirewallService firewall;
    /**
     * Set by start and cleared by stop, so that the cleanup does not stop an app a test has
     * already stopped.
     */
    private boolean running;

    @Before
    public void startOnNetwork() throws Exception {
        controller = new StandInController();
        controller.connectSwitch(S1);
        controller.connectSwitch(S2);
        for (Node host : new Node[] { H1, H2, H3, H9 }) {
            controller.addHost(host);
        }
        start(config(5, false));
        // Runs after start, so any rules present at start are removed as well; the sent list is
        // cleared afterwards so flows() does not show what start pushed.
        clearStore();
        controller.sent().clear();
    }

    @After
    public void stopAndClear() throws Exception {
        if (running) {
            clearStore();
            stop();
        }
    }

    protected void start(Map<String, Object> config) {
        controller.start(config);
        firewall = controller.service(FirewallService.class);
        running = true;
    }

    protected void stop() {
        controller.stop();
        running = false;
    }

    /**
     * refreshMinutes is an Object so that tests can also pass text such as "7" or "soon". A true
     * disableSelection turns switch selection off, and rules are then sent to every connected
     * switch.
     */
    protected static Map<String, Object> config(Object refreshMinutes, boolean disableSelection) {
        Map<String, Object> config = new HashMap<>();
        config.put(AclManager.REFRESH_RULE_TIME_PROPERTY, refreshMinutes);
        config.put(AclManager.SWITCH_SELECTION_PROPERTY, disableSelection);
        return config;
    }

    protected FirewallStoreService store() {
        return controller.service(FirewallStoreService.class);
    }

    private void clearStore() throws Exception {
        for (FirewallRule rule : store().findAll()) {
            // Each rule is deleted by id straight through the store, not through the firewall
            // service, so no flow deletes are sent.
            store().deleteRule(rule.getId());
        }
    }

    protected static FirewallRule rule(String name, String appId, FirewallAction action, String src, String dst,
            Integer vlan) {
        FirewallRule rule = new FirewallRule();
        rule.setName(name);
        rule.setAppId(appId);
        rule.setAction(action);
        rule.setSrc(src == null ? null : IpAddress.valueOf(src));
        rule.setDst(dst == null ? null : IpAddress.valueOf(dst));
        rule.setVlanId(vlan);
        return rule;
    }

    /** The flow mods sent, each as "switch COMMAND src>dst [vlan]", sorted. */
    protected List<String> flows() {
        return controller.sent().stream().map(sent -> {
            Map<Match.Field, Object> match = sent.flowMod.getMatch().getFields();
            Object vlan = match.get(Match.Field.VLAN_VID);
            // The dpid text is 23 characters, so substring(22) keeps only its last digit: S2
            // prints as "2". A missing field prints as "null", as in "2 ADD null>null vlan10".
            return sent.dpid.toString().substring(22) + " " + sent.flowMod.getCommand() + " "
                    + match.get(Match.Field.IPV4_SRC) + ">" + match.get(Match.Field.IPV4_DST)
                    + (vlan == null ? "" : " vlan" + vlan);
        }).sorted().collect(Collectors.toList());
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 20 ms sleep; the test fails once 5 seconds pass
        // without it holding.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met within 5 seconds");
            }
        }
    }

    /** The exception's class and message, or "none". */
    protected static String refusal(Runnable call) {
        try {
            call.run();
            return "none";
        } catch (RuntimeException e) {
            // Only runtime exceptions are captured; errors still propagate and fail the test.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
}
