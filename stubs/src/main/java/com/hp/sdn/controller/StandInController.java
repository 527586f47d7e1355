// Stand-in for the SDN controller (served by no registry) that loads the app: it starts and stops the app as the
// controller's component runtime does, and plays the controller's services over its own state: connected switches,
// hosts, listeners, alert topics, registered priorities and the flow mods that it sent. Its main plays it once.
package com.hp.sdn.controller;

import com.hp.device.DeviceException;
import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.magellan.api.FlowPriorityRepositoryService;
import com.hp.magellan.api.FlowService;
import com.hp.magellan.api.NetworkConfigService;
import com.hp.magellan.ha.DistributedService;
import com.hp.magellan.ha.exceptions.FlowServiceException;
import com.hp.magellan.ha.message.FlowModMsg;
import com.hp.magellan.listener.NetworkConfigListener;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.alert.AlertTopic;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.fw.api.FirewallService;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.IpProtocol;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class StandInController implements ControllerService, NodeService, FlowService, AlertService,
        NetworkConfigService, FlowPriorityRepositoryService, DistributedService, AppService {

    private static final Logger log = LoggerFactory.getLogger(StandInController.class);
    private static final String APP_CONTEXT = "META-INF/spring/aclmanager-context.xml";

    /** A flow mod as a switch received it. */
    public static final class SentFlowMod {

        public final DataPathId dpid;
        public final OfmFlowMod flowMod;

        SentFlowMod(DataPathId dpid, OfmFlowMod flowMod) {
            this.dpid = dpid;
            this.flowMod = flowMod;
        }
    }

    private final Set<DataPathId> switches = ConcurrentHashMap.newKeySet();
    private final Set<Node> hosts = ConcurrentHashMap.newKeySet();
    private final List<NodeListener> nodeListeners = new CopyOnWriteArrayList<>();
    private final List<NetworkConfigListener> configListeners = new CopyOnWriteArrayList<>();
    private final Map<String, AlertTopic> topics = new ConcurrentHashMap<>();
    private final List<String> alerts = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> priorities = new ConcurrentHashMap<>();
    private final List<SentFlowMod> sent = new CopyOnWriteArrayList<>();
    private AclManager aclManager;
    private GenericApplicationContext parent;
    private ClassPathXmlApplicationContext app;

    // ---- the app's life cycle, as the component runtime and the app loader run it

    /** Activates AclManager with the configuration, then starts the app's context under the controller's services. */
    public void start(Map<String, Object> config) {
        aclManager = new AclManager();
        callAclManager("activate", config);
        parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("controller", this);
        parent.refresh();
        app = new ClassPathXmlApplicationContext(new String[] { APP_CONTEXT }, parent);
    }

    /** Hands a changed configuration to AclManager. */
    public void configure(Map<String, Object> config) {
        callAclManager("modified", config);
    }

    /** Closes the app's context, so that its @PreDestroy methods run. */
    public void stop() {
        app.close();
        parent.close();
        app = null;
    }

    public <T> T service(Class<T> type) {
        return app.getBean(type);
    }

    public Health health() {
        return service(HealthService.class).health();
    }

    private void callAclManager(String name, Map<String, Object> config) {
        try {
            // getDeclaredMethod looks only at AclManager's own methods with exactly one Map
            // parameter, whereas the component runtime also searches superclasses and accepts
            // other activate signatures, such as one taking a ComponentContext.
            Method method = AclManager.class.getDeclaredMethod(name, Map.class);
            method.setAccessible(true);
            method.invoke(aclManager, config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call AclManager." + name, e);
        }
    }

    // ---- the network

    public void connectSwitch(DataPathId dpid) {
        switches.add(dpid);
        log.info("Switch {} connected", dpid);
        for (NetworkConfigListener listener : configListeners) {
            listener.datapathAdded(dpid);
        }
    }

    public void addHost(Node host) {
        hosts.add(host);
        announce(NodeEvent.Type.NODE_ADDED, host);
    }

    public void moveHost(Node from, Node to) {
        hosts.remove(from);
        hosts.add(to);
        announce(NodeEvent.Type.NODE_MOVED, to);
    }

    public void updateHost(Node host) {
        announce(NodeEvent.Type.NODE_UPDATED, host);
    }

    public void removeHost(Node host) {
        hosts.remove(host);
        announce(NodeEvent.Type.NODE_REMOVED, host);
    }

    private void announce(NodeEvent.Type type, Node host) {
        log.info("Host {}: {}", type, host);
        NodeEvent event = new NodeEvent(type, Collections.singletonList(host));
        for (NodeListener listener : nodeListeners) {
            listener.event(event);
        }
    }

    /** What the controller recorded. */
    public List<SentFlowMod> sent() {
        return sent;
    }

    public List<String> alerts() {
        return alerts;
    }

    public Map<String, Integer> priorities() {
        return priorities;
    }

    // ---- NodeService

    @Override
    public Set<Node> getNodes(IpAddress ip) {
        return hosts.stream().filter(node -> ip.equals(node.ip())).collect(Collectors.toSet());
    }

    @Override
    public Iterator<Node> getNodes(SegmentId segmentId) {
        return hosts.stream().filter(node -> segmentId.equals(node.segmentId())).iterator();
    }

    @Override
    public Set<Node> getNodes(DeviceId deviceId) {
        return hosts.stream().filter(node -> deviceId.equals(node.location().elementId()))
                .collect(Collectors.toSet());
    }

    @Override
    public Node getNode(IpAddress ip, SegmentId segmentId) {
        return hosts.stream().filter(node -> ip.equals(node.ip()) && segmentId.equals(node.segmentId()))
                .findFirst().orElse(null);
    }

    @Override
    public void addListener(NodeListener listener) {
        nodeListeners.add(listener);
    }

    @Override
    public void removeListener(NodeListener listener) {
        nodeListeners.remove(listener);
    }

    // ---- NetworkConfigService

    @Override
    public void addNetworkConfigListener(NetworkConfigListener listener) {
        configListeners.add(listener);
    }

    @Override
    public void removeNetworkConfigListener(NetworkConfigListener listener) {
        configListeners.remove(listener);
    }

    // ---- FlowService

    /** Sends to the message's switch or, when it names none, to every connected one; a switch not connected refuses. */
    @Override
    public Future<Object> sendFlowMod(FlowModMsg message, boolean localOnly) {
        List<DataPathId> targets = message.getDataPathId() == null ? new ArrayList<>(switches)
                : Collections.singletonList(message.getDataPathId());
        List<DeviceException> refused = new ArrayList<>();
        for (DataPathId dpid : targets) {
            if (switches.contains(dpid)) {
                log.info("{} {}<- {}", dpid, localOnly ? "(local) " : "", message);
                sent.add(new SentFlowMod(dpid, message.getFlowMod()));
            } else {
                log.warn("{} is not connected, refused {}", dpid, message);
                refused.add(new DeviceException(dpid.toString()));
            }
        }
        if (refused.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        FlowServiceException failure = new FlowServiceException(refused);
        // This future is never completed. get throws the FlowServiceException itself, where a
        // failed CompletableFuture wraps its cause in an ExecutionException. isDone stays false,
        // join blocks, and get with a timeout waits it out.
        return new CompletableFuture<Object>() {
            @Override
            public Object get() {
                throw failure;
            }
        };
    }

    // ---- AlertService

    @Override
    public AlertTopic getTopic(String id) {
        return topics.get(id);
    }

    @Override
    public AlertTopic registerTopic(String id, String origin, String description) {
        return topics.computeIfAbsent(id, key -> new AlertTopic(id, origin, description));
    }

    @Override
    public void post(Severity severity, AlertTopic topic, String origin, String data) {
        String alert = severity + " [" + topic.id() + "] " + origin + ": " + data;
        log.warn("Alert {}", alert);
        alerts.add(alert);
    }

    // ---- FlowPriorityRepositoryService

    @Override
    public void registerAppPriority(String appId, Integer priority) {
        priorities.put(appId, priority);
    }

    // ---- the example

    public static Node host(String ip, int vlan, DataPathId dpid) {
        return new Node(IpAddress.valueOf(ip), SegmentId.valueOf(VlanId.valueOf(vlan)), DeviceId.valueOf(dpid));
    }

    /** Plays the controller once: a small network, another application's calls, host events, health, stop. */
    public static void main(String[] args) throws InterruptedException {
        StandInController controller = new StandInController();
        DataPathId s1 = DataPathId.valueOf("00:00:00:00:00:00:00:01");
        DataPathId s2 = DataPathId.valueOf("00:00:00:00:00:00:00:02");
        controller.connectSwitch(s1);
        controller.connectSwitch(s2);
        Node h1 = host("10.0.10.1", 10, s1);
        Node h2 = host("10.0.10.2", 10, s2);
        controller.addHost(h1);
        controller.addHost(h2);
        controller.addHost(host("10.0.20.1", 20, s1));
        controller.addHost(host("10.0.20.2", 20, s2));

        Map<String, Object> config = new HashMap<>();
        config.put(AclManager.REFRESH_RULE_TIME_PROPERTY, 10);
        config.put(AclManager.SWITCH_SELECTION_PROPERTY, false);
        controller.start(config);
        FirewallService firewall = controller.service(FirewallService.class);

        FirewallRule block = new FirewallRule();
        block.setName("block-h1-h2");
        block.setAppId("STATIC");
        block.setAction(FirewallAction.BLOCK);
        block.setSrc(h1.ip());
        block.setDst(h2.ip());
        block = firewall.create(block);
        System.out.println("Created " + block);

        FirewallRule allow = new FirewallRule();
        allow.setName("allow-vlan-20");
        allow.setAppId("com.example.guest");
        allow.setAction(FirewallAction.ALLOW);
        allow.setVlanId(20);
        allow = firewall.create(allow);
        System.out.println("Created " + allow);

        System.out.println("Rules of com.example.guest: " + firewall.getByAppId("com.example.guest").size()
                + ", rules in all: " + firewall.findAll().size());

        allow.setProtocol(IpProtocol.TCP);
        allow.setDstPort(PortNumber.valueOf(443));
        System.out.println("Updated " + firewall.update(allow));

        controller.addHost(host("10.0.20.3", 20, s2));
        controller.removeHost(h2);
        Thread.sleep(500);

        firewall.delete(block.getId());
        System.out.println("Deleted block-h1-h2; rules left: " + firewall.findAll().size());
        System.out.println("Flow mods sent: " + controller.sent().size() + ", alerts: " + controller.alerts().size());
        System.out.println("Health: " + controller.health());
        controller.stop();
        System.out.println("Stopped");
    }
}
