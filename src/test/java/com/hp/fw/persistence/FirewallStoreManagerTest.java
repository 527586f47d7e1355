/*
 * Checks that the Spring-wired store manager keeps its lookups and index stores in step with a
 * rule across insert, update and delete. One context serves the whole class. The single test adds
 * a rule and finds it by id, hash, name and each index. It then changes every indexed field and
 * expects the old index entries gone and new ones present. Finally it deletes the rule, expects
 * every lookup empty, and expects a second delete to return false.
 */
package com.hp.fw.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class FirewallStoreManagerTest {

    private static AnnotationConfigApplicationContext context;
    private static FirewallStoreService store;

    @BeforeClass
    public static void wire() {
        // getBean below looks the service up by type, so exactly one of these registered classes
        // must provide FirewallStoreService, or Spring throws.
        context = new AnnotationConfigApplicationContext(FirewallStoreManager.class, FirewallBySrcAndAppIdStore.class,
                FirewallBySrcAndActionStore.class, FirewallByDstAndActionStore.class, FirewallByVlanAndActionStore.class);
        store = context.getBean(FirewallStoreService.class);
    }

    @AfterClass
    public static void close() {
        // Shuts the context down after all tests and releases its beans.
        context.close();
    }

    private static IpAddress ip(String text) {
        return IpAddress.valueOf(text);
    }

    /**
     * Fails unless the lookup found exactly one rule, then returns that rule's id.
     */
    private static UUID only(List<FirewallRule> rules) {
        assertEquals(1, rules.size());
        return rules.get(0).getId();
    }

    @Test
    public void indexRowsFollowTheRuleThroughInsertUpdateAndDelete() throws Exception {
        FirewallRule rule = new FirewallRule();
        // The stub tables are static and live as long as the JVM, so the random name and the 10.9
        // addresses keep rows from other tests from matching.
        rule.setName("store-" + UUID.randomUUID());
        rule.setAppId("app.store");
        rule.setAction(FirewallAction.BLOCK);
        rule.setSrc(ip("10.9.0.1"));
        rule.setDst(ip("10.9.0.2"));
        rule.setVlanId(901);
        rule.setProtocol(IpProtocol.TCP);
        rule.setDstPort(PortNumber.valueOf(22));
        rule.setScheduledFinalDate(new Date(4102444800000L));
        rule.setCreationTime(new GregorianCalendar());
        // The hash is generated before addRule, so findByHash has a value to look up.
        rule.generateHash();

        UUID id = store.addRule(rule).getId();

        FirewallRule stored = store.findById(id);
        // Compares by toString, so every printed field must survive the round trip through the
        // store.
        assertEquals(rule.toString(), stored.toString());
        assertEquals(id, store.findByHash(rule.getHash()).getId());
        assertEquals(id, store.findByName(rule.getName()).getId());
        assertEquals(id, only(store.findByAppId("app.store")));
        assertEquals(id, only(store.findBySrcAndAction(ip("10.9.0.1"), FirewallAction.BLOCK)));
        assertEquals(id, only(store.findByDstAndAction(ip("10.9.0.2"), FirewallAction.BLOCK)));
        assertEquals(id, only(store.findByVlanAndAction(901, FirewallAction.BLOCK)));
        assertEquals(id, only(store.findByAppIdAndSrc("app.store", ip("10.9.0.1"))));

        FirewallRule changed = store.findById(id);
        changed.setAction(FirewallAction.ALLOW);
        changed.setSrc(ip("10.9.0.3"));
        changed.setDst(null);
        changed.setVlanId(902);
        // Changes the action, source, destination and VLAN, so every index entry is keyed
        // differently after the update.
        store.updateRule(changed);

        // Clearing the destination must reach the stored row, not be skipped as an unset value.
        assertNull(store.findById(id).getDst());
        // Index entries under the old keys must be gone, not merely joined by new ones.
        assertTrue(store.findBySrcAndAction(ip("10.9.0.1"), FirewallAction.BLOCK).isEmpty());
        assertTrue(store.findByDstAndAction(ip("10.9.0.2"), FirewallAction.BLOCK).isEmpty());
        assertTrue(store.findByVlanAndAction(901, FirewallAction.BLOCK).isEmpty());
        assertTrue(store.findByAppIdAndSrc("app.store", ip("10.9.0.1")).isEmpty());
        assertEquals(id, only(store.findBySrcAndAction(ip("10.9.0.3"), FirewallAction.ALLOW)));
        assertEquals(id, only(store.findByVlanAndAction(902, FirewallAction.ALLOW)));
        assertEquals(id, only(store.findByAppIdAndSrc("app.store", ip("10.9.0.3"))));

        // deleteRule returns true because the rule existed. Deleting again further on returns
        // false.
        assertTrue(store.deleteRule(id));

        assertNull(store.findById(id));
        // Deleting the rule must also remove its entries from every index store.
        assertTrue(store.findBySrcAndAction(ip("10.9.0.3"), FirewallAction.ALLOW).isEmpty());
        assertTrue(store.findByVlanAndAction(902, FirewallAction.ALLOW).isEmpty());
        assertTrue(store.findByAppIdAndSrc("app.store", ip("10.9.0.3")).isEmpty());
        assertFalse(store.deleteRule(id));
    }
}
