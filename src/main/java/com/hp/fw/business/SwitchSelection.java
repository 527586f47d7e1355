/*
 * Chooses which firewall rules reach which switches, in two directions. For a node, it collects
 * stored BLOCK, ALLOW and WHITELIST rules that match the node's IP or VLAN, slices them and keeps
 * the slices whose addresses cover that node. For a rule, it maps the rule's host address or VLAN
 * to datapath ids through NodeService, with null meaning every switch. When AclManager disables
 * switch selection, the node direction returns an empty set and the rule direction returns null.
 */
package com.hp.fw.business;

import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.Subnet;
import com.hp.util.ip.VlanId;
import com.hp.util.persistence.exceptions.PersistenceException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SwitchSelection {
	
	private static final Logger log = LoggerFactory.getLogger(SwitchSelection.class);
	
	@Autowired
    private NodeService nodeService;
	
    @Autowired
    private FirewallRuleManager firewallRuleManager;
    
    public Set<FirewallRule> getRulesToSendByNode(Node node) {
    	Set<FirewallRule> rules = new HashSet<FirewallRule>();

        if (AclManager.isDisabledSwitchSelection()) {
            return rules;
        }

        // A node without a segment gets 0, which skips all VLAN queries below.
        Integer vlanId = node.segmentId() != null ? node.segmentId().value() : 0;
    	
    	try {    		
    		if (node.ip() != null) {
    			rules.addAll(firewallRuleManager.findByIpDestinationAndAction(node.ip(), FirewallAction.BLOCK));
    			rules.addAll(firewallRuleManager.findByIpSourceAndAction(node.ip(), FirewallAction.BLOCK));
    		}

    		// VLAN-wide BLOCK rules are added too, as rule push sends them to every VLAN switch.
    		// Source-only host rules are skipped because they belong to the switch of that source
    		// host.
    		if (vlanId > 0) {
    			for (final FirewallRule fwRule : firewallRuleManager.findByVlanAndAction(vlanId, FirewallAction.BLOCK)) {
    				if (isRuleSpecificBySrc(fwRule) && !isRuleSpecificByDst(fwRule)) {
    					continue;
    				}
    				rules.add(fwRule);
    			}
    		}
    		
        	// ALLOW and WHITELIST rules of the VLAN are added without the host filter applied to
        	// BLOCK rules.
        	if (vlanId > 0) {
        		for (final FirewallRule fwRule : firewallRuleManager.findByVlanAndAction(vlanId, FirewallAction.ALLOW)) {
        			rules.add(fwRule);
        		}
        		for (final FirewallRule fwRule : firewallRuleManager.findByVlanAndAction(vlanId, FirewallAction.WHITELIST)) {
        			rules.add(fwRule);
        		}
        	}
		} 
    	catch (PersistenceException e) {
			// A database error sends nothing to this node, rather than a partial set.
			log.error("Error trying to access the the firewall database",e);
			return new HashSet<>();
		}
    	
    	Set<FirewallRule> rulesToSend = new HashSet<>();

		if (rules != null && !rules.isEmpty()) {
			for (final FirewallRule apiRule: rules) {
				for (final FirewallRule ofRule : apiRule.sliceRule()) {
					if (ofRule.getDisabled())
						continue;

					final IpAddress srcIp = ofRule.getSrc();
					final Subnet subnetSrc = (srcIp != null && ofRule.getSrcSubnet() != null) ? Subnet.valueOf(srcIp, ofRule.getSrcSubnet()) : null;

					final IpAddress dstIp = ofRule.getDst();
					final Subnet subnetDst = (dstIp != null && ofRule.getDstSubnet() != null) ? Subnet.valueOf(dstIp, ofRule.getDstSubnet()) : null;

					if (srcIp != null) {
						if (srcIp.equals(node.ip()) || (subnetSrc != null && subnetSrc.contains(node.ip()))) {
							rulesToSend.add(ofRule);
						}
					} else if (dstIp != null) {
						if (dstIp.equals(node.ip()) || (subnetDst != null && subnetDst.contains(node.ip()))) {
							rulesToSend.add(ofRule);
						}
					} else {
						rulesToSend.add(ofRule);
					}
				}
			}
		}
		
        return rulesToSend;
    }
    
    /**
     * The result is null both when switch selection is disabled and when the rule is a wildcard,
     * meaning all switches. An empty set instead means no matching switch was found, for example
     * when a specific host is unknown. It is also empty when the action is none of BLOCK, ALLOW or
     * WHITELIST.
     */
    public Set<DataPathId> getDataPathIdToSend(FirewallRule firewallRule) {
        if (AclManager.isDisabledSwitchSelection()) {
            return null;
        }

        Set<DataPathId> datapathIdSet = new HashSet<DataPathId>();
        boolean wildCard = false;
        Integer vlanId = firewallRule.getVlanId() != null ? firewallRule.getVlanId() : 0;

        //If Source or Destination are specific IP addresses, we get the datapaths from Source or Destination.
        if (FirewallAction.BLOCK.equals(firewallRule.getAction())) {
        	if (isRuleSpecificBySrc(firewallRule) && vlanId > 0) {
        		final DataPathId dpid = findDatapathByVlanAndIp(vlanId, firewallRule.getSrc());
        		if (dpid != null) {
        			datapathIdSet.add(dpid);
        		}
        	} 
        	else if (isRuleSpecificBySrc(firewallRule)) {
        		final Set<DataPathId> dpidSet = findDatapathByIp(firewallRule.getSrc());
        		if (!dpidSet.isEmpty()) {
        			datapathIdSet.addAll(dpidSet);
        		}
        	}
        	else if (isRuleSpecificByDst(firewallRule) && vlanId > 0) {
        		final DataPathId dpid = findDatapathByVlanAndIp(vlanId, firewallRule.getDst());
        		if (dpid != null) {
        			datapathIdSet.add(dpid);
        		}
        	} 
        	else if (isRuleSpecificByDst(firewallRule)) {
        		final Set<DataPathId> dpidSet = findDatapathByIp(firewallRule.getDst());
        		if (!dpidSet.isEmpty()) {
        			datapathIdSet.addAll(dpidSet);
        		}
        	} 
        	else if (vlanId > 0){
        		final Set<DataPathId> dpidSet = findDatapathByVlan(vlanId);
        		if (!dpidSet.isEmpty()) {
        			datapathIdSet.addAll(dpidSet);
        		}
        	}
        	else {
        		//At this moment, there is not enough info, so we send it to all switches.
        		wildCard = true;
        	}
        }
        else if (FirewallAction.ALLOW.equals(firewallRule.getAction()) || FirewallAction.WHITELIST.equals(firewallRule.getAction())) {
        	if (vlanId > 0) {
        		final Set<DataPathId> dpidSet = findDatapathByVlan(vlanId);
        		if (!dpidSet.isEmpty()) {
        			datapathIdSet.addAll(dpidSet);
        		}
        	} else {
        		//At this moment, the vlanId is the only field that can tell, so we send it to all switches.
        		wildCard = true;
        	}
        }

        if (wildCard) {
            datapathIdSet = null;
        }

        return datapathIdSet;
    }
    
    /**
     * Specific means an address with no subnet; an address with any prefix, even a full host
     * length, counts as not specific.
     */
    private boolean isRuleSpecificBySrc(final FirewallRule firewallRule) {
    	if (firewallRule.getSrc() != null && firewallRule.getSrcSubnet() == null) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isRuleSpecificByDst(final FirewallRule firewallRule) {
    	if (firewallRule.getDst() != null && firewallRule.getDstSubnet() == null) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * The VLAN number is wrapped into a SegmentId, and each node's location element id text is
     * parsed into a DataPathId. Several hosts on one switch therefore collapse into one entry, and
     * a null iterator yields an empty set.
     */
    private Set<DataPathId> findDatapathByVlan(final Integer id) {
    	final VlanId vlandId = VlanId.valueOf(id);
		final SegmentId segId = SegmentId.valueOf(vlandId);
		final Iterator<Node> nodes = nodeService.getNodes(segId);
		Set<DataPathId> datapathIdSet = new HashSet<DataPathId>();
		
		if (nodes != null) {
			while (nodes.hasNext()) {
				final Node node = nodes.next();
				DataPathId dpid = DataPathId.valueOf(node.location().elementId().toString());
				datapathIdSet.add(dpid);
			}
		}		
		return datapathIdSet;
    }
    
    /**
     * Returns null when no node has that address in the segment.
     */
    private DataPathId findDatapathByVlanAndIp(final Integer id, final IpAddress ipAddress) {
    	final VlanId vlandId = VlanId.valueOf(id);
		final SegmentId segId = SegmentId.valueOf(vlandId);
		final Node node = nodeService.getNode(ipAddress, segId);
    	
		DataPathId dpid = null;
		if (node != null) {
			dpid = DataPathId.valueOf(node.location().elementId().toString());
		}		
		return dpid;
    }
    
    /**
     * A null or empty node set yields an empty, non-null set, which callers check with isEmpty.
     */
    private Set<DataPathId> findDatapathByIp(final IpAddress ipAddress) {
    	final Set<Node> nodes = nodeService.getNodes(ipAddress);    	
		Set<DataPathId> datapathIdSet = new HashSet<DataPathId>();
		
		if (nodes != null && !nodes.isEmpty()) {
			for (Node node : nodes) {
				DataPathId dpid = DataPathId.valueOf(node.location().elementId().toString());
				datapathIdSet.add(dpid);
			}
		}		
		return datapathIdSet;
    }
}
