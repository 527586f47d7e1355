/*
 * Checks the rules beneath the jobs, all through the running app: validation and the order in
 * which refused fields are named, duplicate refusal by name or hash, the limit on static rules,
 * which switches a rule is sent to, which flows survive a host leaving, the weak priorities, and
 * the lower bound on the refresh time.
 */
package com.hp.fw.app;

import static com.hp.fw.model.FirewallAction.ALLOW;
import static com.hp.fw.model.FirewallAction.BLOCK;
import static com.hp.fw.model.FirewallAction.WHITELIST;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.fw.business.SwitchSelection;
import com.hp.fw.business.firewallmode.FwWeakPriority;
import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.sdn.controller.StandInController;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends AppHarness {

    private String createRefusal(FirewallRule rule) {
        return refusal(() -> firewall.create(rule));
    }

    @Test
    public void validateRefusesNamingTheFields() {
        // An empty rule names name, action and appId, in that order.
        assertEquals("RequiredParameterException: Required parameters: [name, action, appId]",
                createRefusal(new FirewallRule()));
        FirewallRule noVlan = rule("no-vlan", APP, BLOCK, "10.0.10.1", null, null);
        noVlan.setDstPort(PortNumber.valueOf(80));
        // A rule with an app id and a destination port but no VLAN is refused naming vlanId and
        // the ports.
        assertEquals("RequiredParameterException: Required parameters: [vlanId, Source or Dst Port]",
                createRefusal(noVlan));

        FirewallRule invalid = rule("invalid", APP, BLOCK, "10.0.10.1", null, 0);
        invalid.setProtocol(IpProtocol.TCP);
        invalid.setSrcPort(PortNumber.valueOf(0));
        invalid.setDstPort(PortNumber.valueOf(-1));
        invalid.setScheduledInitialDate(new Date(System.currentTimeMillis() - 1000));
        invalid.setScheduledFinalDate(new Date(System.currentTimeMillis() - 2000));
        // A start date in the past, an end date before the start, VLAN 0, and ports 0 and -1 are
        // each refused, named in this order. Nothing is stored.
        assertEquals("IllegalParameterException: Illegal parameters: [scheduledInitialDate, scheduledFinalDate, "
                + "vlanId, dstPort, srcPort]", createRefusal(invalid));
        assertTrue(firewall.findAll().isEmpty());
    }

    @Test
    public void duplicatesByNameOrHashAreRefused() {
        FirewallRule first = firewall.create(rule("first", APP, BLOCK, "10.0.10.1", "10.0.10.2", 10));
        FirewallRule second = firewall.create(rule("second", APP, BLOCK, "10.0.10.1", "10.0.20.1", 10));

        // Same name with different content is a duplicate.
        assertEquals("EntityDuplicatedException: Entity already exists",
                createRefusal(rule("first", APP, ALLOW, null, null, 20)));
        // Same content under another name is a duplicate too, since the hash ignores the name.
        assertEquals("EntityDuplicatedException: Entity already exists",
                createRefusal(rule("third", APP, BLOCK, "10.0.10.1", "10.0.10.2", 10)));
        second.setName("first");
        // update applies both checks against the other stored rules: taking first's name, or
        // first's content, is refused.
        assertEquals("EntityDuplicatedException: Entity already exists", refusal(() -> firewall.update(second)));
        second.setName("second");
        second.setDst(IpAddress.valueOf("10.0.10.2"));
        assertEquals("EntityDuplicatedException: Entity already exists", refusal(() -> firewall.update(second)));
        first.setProtocol(IpProtocol.UDP);
        first.setDstPort(PortNumber.valueOf(53));
        // A protocol and a port change first's hash, so its update is accepted.
        assertEquals("none", refusal(() -> firewall.update(first)));
    }

    @Test
    public void staticRulesStopAtTwoHundred() throws Exception {
        // 199 static rules, with null app ids and distinct VLANs so that their hashes differ, go
        // straight into the store without passing create.
        for (int i = 0; i < 199; i++) {
            FirewallRule rule = rule("static-" + i, null, BLOCK, null, null, 100 + i);
            rule.generateHash();
            store().addRule(rule);
        }

        assertEquals("none", createRefusal(rule("static-199", "STATIC", ALLOW, null, null, 10)));
        // The 200th static rule is accepted and the 201st refused, so rules already stored count
        // toward the limit.
        assertEquals("ReachedMaximumEntriesException: Reached the maximum number of static ACL rules",
                createRefusal(rule("static-200", "STATIC", ALLOW, null, null, 20)));
    }

    @Test
    public void switchSelectionPicksTheSwitchesOfTheRulesHostsOrVlan() {
        SwitchSelection selection = controller.service(SwitchSelection.class);
        FirewallRule subnet = rule("subnet", APP, BLOCK, "10.0.10.0", null, null);
        subnet.setSrcSubnet(IpAddress.valueOf("255.255.255.0"));

        // a and b go to S1, the switch of source H1; c has no source and goes to S2, the switch of
        // destination H2.
        assertEquals(Collections.singleton(S1), selection.getDataPathIdToSend(rule("a", APP, BLOCK, "10.0.10.1", "10.0.10.2", 10)));
        assertEquals(Collections.singleton(S1), selection.getDataPathIdToSend(rule("b", APP, BLOCK, "10.0.10.1", null, null)));
        assertEquals(Collections.singleton(S2), selection.getDataPathIdToSend(rule("c", APP, BLOCK, null, "10.0.10.2", 10)));
        // d gives an empty set because H1 is not in VLAN 20; e gives S1 and S2, the switches with
        // VLAN 10 hosts; f gives S1, H3's switch.
        assertEquals(Collections.emptySet(), selection.getDataPathIdToSend(rule("d", APP, BLOCK, "10.0.10.1", null, 20)));
        assertEquals(new HashSet<>(asList(S1, S2)), selection.getDataPathIdToSend(rule("e", APP, BLOCK, null, null, 10)));
        assertEquals(Collections.singleton(S1), selection.getDataPathIdToSend(rule("f", APP, WHITELIST, null, null, 20)));
        // A masked source and a STATIC rule each give null, and so does any rule once selection is
        // turned off.
        assertNull(selection.getDataPathIdToSend(subnet));
        assertNull(selection.getDataPathIdToSend(rule("g", "STATIC", ALLOW, "10.0.10.1", null, null)));

        controller.configure(config(5, true));
        assertNull(selection.getDataPathIdToSend(rule("a", APP, BLOCK, "10.0.10.1", "10.0.10.2", 10)));
    }

    @Test
    public void leavingHostKeepsSubnetAndVlanRules() throws Exception {
        FirewallRule subnet = rule("subnet", APP, BLOCK, null, "10.0.10.0", 10);
        subnet.setDstSubnet(IpAddress.valueOf("255.255.255.0"));
        firewall.create(subnet);
        firewall.create(rule("vlan", APP, ALLOW, null, null, 10));
        controller.sent().clear();
        controller.addHost(StandInController.host("10.0.10.5", 10, S2));
        await(() -> flows().size() >= 3);
        controller.sent().clear();

        // A leaving host does not remove the subnet rule or the VLAN rule that were sent for it.
        controller.removeHost(StandInController.host("10.0.10.5", 10, S2));
        Thread.sleep(300);

        assertTrue(flows().isEmpty());
    }

    @Test
    public void weakPrioritiesRankWhitelistThenDynamicThenStatic() {
        // Order: WHITELIST, then an app's ALLOW and BLOCK, then static ALLOW and BLOCK, 50 apart.
        // An app WHITELIST or a null action gets no priority.
        assertEquals(34250, priority(WHITELIST, null));
        assertEquals(34200, priority(ALLOW, APP));
        assertEquals(34150, priority(BLOCK, APP));
        assertEquals(34100, priority(ALLOW, null));
        assertEquals(34050, priority(BLOCK, null));
        assertNull(FwWeakPriority.getFwPriority(rule("w", APP, WHITELIST, null, null, 10)));
        assertNull(FwWeakPriority.getFwPriority(rule("n", APP, null, null, null, 10)));
    }

    private static int priority(FirewallAction action, String appId) {
        return FwWeakPriority.getFwPriority(rule("p", appId, action, null, null, 10)).getPriority();
    }

    @Test
    public void refreshTimeIsAtLeastThreeMinutes() {
        // The refresh time is clamped to at least 3 minutes: 2 and the unparsable "soon" both give
        // 180 seconds, and the text "7" is parsed to 420.
        controller.configure(config(3, false));
        assertEquals(180, AclManager.getHardTimeOut());
        controller.configure(config(2, false));
        assertEquals(180, AclManager.getHardTimeOut());
        controller.configure(config("soon", false));
        assertEquals(180, AclManager.getHardTimeOut());
        controller.configure(config("7", false));
        assertEquals(420, AclManager.getHardTimeOut());
    }
}
