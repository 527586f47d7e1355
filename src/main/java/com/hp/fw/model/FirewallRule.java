/*
 * Holds one firewall rule and derives what the switches need from it. toMatch builds the OpenFlow
 * match from the address, mask, protocol, port and VLAN fields. sliceRule uses that match to test
 * whether a copy with source and destination swapped, for the return traffic, adds anything; it
 * returns the rule plus that copy. generateHash digests the matching fields together with app id
 * and action, and leaves out id, name, schedule, timeout, disabled state and creation time, so
 * rules that differ only in those get the same hash.
 */
package com.hp.fw.model;

import com.hp.of.lib.match.Match;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.Subnet;
import com.hp.util.ip.VlanId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A firewall (ACL) rule: what it matches, what it does with that traffic, and when.
 */
public class FirewallRule {

    /**
     * EtherType of IPv4. OpenFlow accepts IPv4 address and IP protocol fields only when the match
     * also pins this type.
     */
    private static final int ETH_TYPE_IPV4 = 0x0800;

    private UUID id;
    private String name;
    private String appId;
    private FirewallAction action;
    private IpAddress src;
    private IpAddress dst;
    private IpAddress srcSubnet;
    private IpAddress dstSubnet;
    private PortNumber srcPort;
    private PortNumber dstPort;
    private IpProtocol protocol;
    private Integer vlanId;
    private Boolean disabled = Boolean.FALSE;
    private Date scheduledInitialDate;
    private Date scheduledFinalDate;
    /**
     * Seconds; sliceRule copies it into the mirror, while the schedule dates, creation time and
     * hash are not copied.
     */
    private Integer hardTimeout;
    private Calendar creationTime;
    /**
     * A 64-character lowercase hex SHA-256 digest, set only by generateHash or setHash.
     */
    private String hash;

    /**
     * The OpenFlow 1.3 match: IPv4 when an address or a protocol is set, the addresses (masked by their subnet
     * when one is set), the protocol, the ports of that protocol and the VLAN.
     */
    public Match toMatch() {
        Match match = new Match();
        // The ETH_TYPE prerequisite is added only when an address or a protocol is set. A rule
        // with only a VLAN, or only ports, gets no EtherType field.
        if (src != null || dst != null || protocol != null) {
            match.addField(Match.Field.ETH_TYPE, ETH_TYPE_IPV4);
        }
        if (src != null) {
            // With a mask set, the field holds the masked subnet instead of the single host
            // address.
            match.addField(Match.Field.IPV4_SRC, srcSubnet == null ? src : Subnet.valueOf(src, srcSubnet));
        }
        if (dst != null) {
            match.addField(Match.Field.IPV4_DST, dstSubnet == null ? dst : Subnet.valueOf(dst, dstSubnet));
        }
        if (protocol != null) {
            match.addField(Match.Field.IP_PROTO, protocol);
        }
        // Only UDP selects the UDP port fields; every other protocol, and a null protocol, puts
        // the ports in the TCP fields.
        boolean udp = protocol == IpProtocol.UDP;
        if (srcPort != null) {
            match.addField(udp ? Match.Field.UDP_SRC : Match.Field.TCP_SRC, srcPort);
        }
        if (dstPort != null) {
            match.addField(udp ? Match.Field.UDP_DST : Match.Field.TCP_DST, dstPort);
        }
        if (vlanId != null) {
            // The plain Integer is wrapped as a VlanId; no range check is done here.
            match.addField(Match.Field.VLAN_VID, VlanId.valueOf(vlanId));
        }
        return match;
    }

    /**
     * Sets the hash to a digest of what the rule matches and does, so that two rules doing the same share it.
     */
    public void generateHash() {
        // Null fields print as "null" in this text, and the "|" separators keep neighbouring
        // fields apart. Two rules that differ only in name, id, schedule, timeout or disabled
        // state therefore produce identical text and identical hashes.
        String text = appId + "|" + action + "|" + src + "|" + srcSubnet + "|" + dst + "|" + dstSubnet + "|"
                + srcPort + "|" + dstPort + "|" + protocol + "|" + vlanId;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each digest byte becomes two hex digits, so the 32-byte SHA-256 result gives 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            hash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rules that the switches hold for this one: itself and, when it names an address or a port, its mirror
     * for the return direction, unless the mirror matches the same traffic.
     */
    public List<FirewallRule> sliceRule() {
        List<FirewallRule> slices = new ArrayList<>();
        // The first slice is this object itself, not a copy, so changes made to it through the
        // list reach the rule.
        slices.add(this);
        // A rule that names only a protocol and/or a VLAN matches both directions alike and gets
        // no mirror.
        if (src != null || dst != null || srcPort != null || dstPort != null) {
            FirewallRule mirror = new FirewallRule();
            // The mirror keeps the rule's id, so both slices are found and removed under the same
            // id.
            mirror.id = id;
            mirror.name = name;
            mirror.appId = appId;
            mirror.action = action;
            mirror.vlanId = vlanId;
            mirror.protocol = protocol;
            mirror.disabled = disabled;
            mirror.hardTimeout = hardTimeout;
            mirror.src = dst;
            mirror.srcSubnet = dstSubnet;
            mirror.srcPort = dstPort;
            mirror.dst = src;
            mirror.dstSubnet = srcSubnet;
            mirror.dstPort = srcPort;
            if (!mirror.toMatch().equals(toMatch())) {
                slices.add(mirror);
            }
        }
        return slices;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public FirewallAction getAction() {
        return action;
    }

    public void setAction(FirewallAction action) {
        this.action = action;
    }

    public IpAddress getSrc() {
        return src;
    }

    public void setSrc(IpAddress src) {
        this.src = src;
    }

    public IpAddress getDst() {
        return dst;
    }

    public void setDst(IpAddress dst) {
        this.dst = dst;
    }

    public IpAddress getSrcSubnet() {
        return srcSubnet;
    }

    public void setSrcSubnet(IpAddress srcSubnet) {
        this.srcSubnet = srcSubnet;
    }

    public IpAddress getDstSubnet() {
        return dstSubnet;
    }

    public void setDstSubnet(IpAddress dstSubnet) {
        this.dstSubnet = dstSubnet;
    }

    public PortNumber getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(PortNumber srcPort) {
        this.srcPort = srcPort;
    }

    public PortNumber getDstPort() {
        return dstPort;
    }

    public void setDstPort(PortNumber dstPort) {
        this.dstPort = dstPort;
    }

    public IpProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(IpProtocol protocol) {
        this.protocol = protocol;
    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Date getScheduledInitialDate() {
        return scheduledInitialDate;
    }

    public void setScheduledInitialDate(Date scheduledInitialDate) {
        this.scheduledInitialDate = scheduledInitialDate;
    }

    public Date getScheduledFinalDate() {
        return scheduledFinalDate;
    }

    public void setScheduledFinalDate(Date scheduledFinalDate) {
        this.scheduledFinalDate = scheduledFinalDate;
    }

    public Integer getHardTimeout() {
        return hardTimeout;
    }

    public void setHardTimeout(Integer hardTimeout) {
        this.hardTimeout = hardTimeout;
    }

    public Calendar getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Calendar creationTime) {
        this.creationTime = creationTime;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String toString() {
        return "FirewallRule[id=" + id + ", name=" + name + ", appId=" + appId + ", action=" + action + ", src=" + src
                + ", dst=" + dst + ", srcSubnet=" + srcSubnet + ", dstSubnet=" + dstSubnet + ", srcPort=" + srcPort
                + ", dstPort=" + dstPort + ", protocol=" + protocol + ", vlanId=" + vlanId + ", disabled=" + disabled
                + ", scheduledInitialDate=" + scheduledInitialDate + ", scheduledFinalDate=" + scheduledFinalDate
                + ", hardTimeout=" + hardTimeout + ", creationTime="
                + (creationTime == null ? null : creationTime.getTime()) + "]";
    }
}
