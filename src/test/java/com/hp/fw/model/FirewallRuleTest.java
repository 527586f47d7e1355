/*
 * Tests FirewallRule's conversions: sliceRule, toMatch and generateHash. Each test builds rules
 * through the rule helper and sets any extra fields on them. The slice tests expect the rule
 * itself plus a mirror with source and destination fields swapped, unless the mirror would match
 * the same traffic. The match test expects masked addresses and protocol-specific port fields. The
 * hash test expects the hash to follow the rule's matching fields and action, but not its name,
 * disabled flag or timeout.
 */
package com.hp.fw.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.hp.of.lib.match.Match;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.Subnet;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class FirewallRuleTest {

    /**
     * Gives each rule a random name, so rules built alike still differ by name. A null address
     * stays null instead of going to IpAddress.valueOf.
     */
    static FirewallRule rule(String src, String dst, Integer vlan, FirewallAction action) {
        FirewallRule rule = new FirewallRule();
        rule.setName("rule-" + UUID.randomUUID());
        rule.setAction(action);
        rule.setSrc(src == null ? null : IpAddress.valueOf(src));
        rule.setDst(dst == null ? null : IpAddress.valueOf(dst));
        rule.setVlanId(vlan);
        return rule;
    }

    @Test
    public void sliceAddsTheMirrorWithSourceAndDestinationSwapped() {
        FirewallRule rule = rule("10.0.0.1", "10.0.1.0", 10, FirewallAction.BLOCK);
        rule.setId(UUID.randomUUID());
        // Only the destination gets a mask, so the mirror is expected to carry it as its source
        // mask and to have no destination mask.
        rule.setDstSubnet(IpAddress.valueOf("255.255.255.0"));
        rule.setProtocol(IpProtocol.TCP);
        rule.setSrcPort(PortNumber.valueOf(1000));
        rule.setDstPort(PortNumber.valueOf(80));
        rule.setHardTimeout(300);

        List<FirewallRule> slices = rule.sliceRule();

        assertEquals(2, slices.size());
        // The first slice is the rule itself, and the second is the mirror.
        assertEquals(rule, slices.get(0));
        FirewallRule mirror = slices.get(1);
        assertEquals(IpAddress.valueOf("10.0.1.0"), mirror.getSrc());
        assertEquals(IpAddress.valueOf("255.255.255.0"), mirror.getSrcSubnet());
        assertEquals(PortNumber.valueOf(80), mirror.getSrcPort());
        assertEquals(IpAddress.valueOf("10.0.0.1"), mirror.getDst());
        assertNull(mirror.getDstSubnet());
        assertEquals(PortNumber.valueOf(1000), mirror.getDstPort());
        // The mirror keeps the id, name, protocol, VLAN and timeout, so it stays tied to the same
        // stored rule.
        assertEquals(rule.getId(), mirror.getId());
        assertEquals(rule.getName(), mirror.getName());
        assertEquals(IpProtocol.TCP, mirror.getProtocol());
        assertEquals(Integer.valueOf(10), mirror.getVlanId());
        assertEquals(Integer.valueOf(300), mirror.getHardTimeout());
    }

    @Test
    public void sliceLeavesOutAMirrorThatMatchesTheSameTraffic() {
        // With both addresses null, or both equal, swapping them changes nothing, so only one
        // slice is expected.
        assertEquals(1, rule(null, null, 10, FirewallAction.ALLOW).sliceRule().size());
        assertEquals(1, rule("10.0.0.1", "10.0.0.1", null, FirewallAction.BLOCK).sliceRule().size());
    }

    @Test
    public void matchHoldsTheMaskedAddressesTheProtocolItsPortsAndTheVlan() {
        FirewallRule rule = rule("10.0.0.7", "10.0.0.2", 20, FirewallAction.BLOCK);
        rule.setSrcSubnet(IpAddress.valueOf("255.255.255.0"));
        rule.setProtocol(IpProtocol.UDP);
        rule.setDstPort(PortNumber.valueOf(53));

        Match match = rule.toMatch();

        // 0x0800 is the IPv4 EtherType.
        assertEquals(0x0800, match.getFields().get(Match.Field.ETH_TYPE));
        assertEquals(Subnet.valueOf(IpAddress.valueOf("10.0.0.0"), IpAddress.valueOf("255.255.255.0")),
                match.getFields().get(Match.Field.IPV4_SRC));
        assertEquals(IpAddress.valueOf("10.0.0.2"), match.getFields().get(Match.Field.IPV4_DST));
        assertEquals(IpProtocol.UDP, match.getFields().get(Match.Field.IP_PROTO));
        // For UDP the destination port goes to UDP_DST, and no TCP port field is set.
        assertEquals(PortNumber.valueOf(53), match.getFields().get(Match.Field.UDP_DST));
        assertNull(match.getFields().get(Match.Field.TCP_DST));
        // Six fields are expected: the five asserted above and one more, which the test name says
        // is the VLAN. No source port was set.
        assertEquals(6, match.getFields().size());
        // The first slice must yield the same match as the rule.
        assertEquals(match, rule.sliceRule().get(0).toMatch());
        // A rule with only a VLAN is expected to produce a one-field match, with no EtherType.
        assertEquals(1, rule(null, null, 20, FirewallAction.ALLOW).toMatch().getFields().size());
    }

    @Test
    public void hashFollowsWhatTheRuleMatchesAndDoesNotItsNameOrState() {
        FirewallRule one = rule("10.0.0.1", "10.0.0.2", 10, FirewallAction.BLOCK);
        FirewallRule same = rule("10.0.0.1", "10.0.0.2", 10, FirewallAction.BLOCK);
        // The disabled flag and timeout differ from one, and the names differ by the helper, yet
        // the hashes must be equal.
        same.setDisabled(true);
        same.setHardTimeout(600);
        FirewallRule other = rule("10.0.0.1", "10.0.0.2", 10, FirewallAction.ALLOW);
        // getHash is read only after generateHash has run on each rule.
        one.generateHash();
        same.generateHash();
        other.generateHash();

        assertEquals(one.getHash(), same.getHash());
        assertNotEquals(one.getHash(), other.getHash());
    }
}
