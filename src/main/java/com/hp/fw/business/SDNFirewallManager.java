/*
 * Connects stored firewall rules to the network: it checks and stores rules through
 * FirewallRuleManager and installs or removes their slices through NetworkManager. Create and
 * update validate the rule, turn a "STATIC" appId into null, compute the hash and check for
 * duplicates before anything is written. An enabled rule is then pushed at once, or handed to the
 * job scheduler when it carries dates. Deletion removes network flows before the stored record.
 * Persistence failures come back as InternalException. The weak-mode FirewallMode built in start()
 * turns stored ALLOW rules into flow mods, so start must have run before
 * findAllFirewallAllowRules.
 */
package com.hp.fw.business;

import com.hp.fw.business.api.SDNFirewallService;
import com.hp.fw.business.firewallmode.FirewallMode;
import com.hp.fw.business.firewallmode.FirewallWeakMode;
import com.hp.fw.business.firewallmode.SendAction;
import com.hp.fw.configuration.AclManager;
import com.hp.fw.model.FirewallAction;
import com.hp.fw.model.FirewallRule;
import com.hp.fw.scheduler.FirewallRuleTaskScheduler;
import com.hp.fw.scheduler.job.FirewallScheduledJob;
import com.hp.fw.scheduler.job.FirewallScheduledJobFactory;
import com.hp.magellan.exception.EntityNotFoundException;
import com.hp.magellan.exception.InternalException;
import com.hp.magellan.exception.business.EntityDuplicatedException;
import com.hp.magellan.exception.business.IllegalParameterException;
import com.hp.magellan.exception.business.ReachedMaximumEntriesException;
import com.hp.magellan.exception.business.RequiredParameterException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.model.Node;
import com.hp.util.StringUtils;
import com.hp.util.ip.IpAddress;
import com.hp.util.persistence.exceptions.PersistenceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SDNFirewallManager implements SDNFirewallService {

    private static final Logger log = LoggerFactory.getLogger(SDNFirewallManager.class);

    @Autowired
    private FirewallRuleManager firewallRuleManager;

    @Autowired
    private NetworkManager networkManager;

    @Autowired
    private FirewallRuleTaskScheduler firewallRuleTaskScheduler;

    @Autowired
    private FirewallScheduledJobFactory firewallJobFactory;

    @Autowired
    private ControllerService controllerService;

    private FirewallMode firewallWeakMode;

    @PostConstruct
    public void start() {
        log.info("SDN Firewall Manager started.");
        this.firewallWeakMode = new FirewallWeakMode();
    }

    @Override
    public void delete(UUID id) {
        FirewallRule rule = this.findById(id);
        try {
            for (FirewallRule firewallRule : rule.sliceRule()) {
                networkManager.deleteRule(firewallRule);
            }
            log.debug("Firewall rule marked to be deleted successfully!");
            this.firewallRuleManager.delete(id);
        } catch (Exception e) {
            throw new InternalException(e);
        }
    }

    @Override
    public List<FirewallRule> getByAppId(String appId) {
        try {
            return firewallRuleManager.findByAppId(appId);
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Runs after validate, which requires a non-empty appId and exempts only an exact "STATIC"
     * from the vlanId check; here any letter case matches, so "static" must still carry a vlanId
     * but is stored with a null appId.
     */
    protected void prepareFirewallRule(FirewallRule rule) {
        if ("STATIC".equalsIgnoreCase(rule.getAppId()))
            rule.setAppId(null);
    }

    @Override
    public FirewallRule create(FirewallRule rule) {
        validate(rule);
        prepareFirewallRule(rule);
        applyBusinessRulesBeforeCreation(rule);
        rule.generateHash();

        boolean isDuplicated = false;
        try {
            isDuplicated = firewallRuleManager.verifyDuplicate(rule);
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }

        if (isDuplicated) {
            throw new EntityDuplicatedException();
        }

        try {
            // The size limit is checked before every insert, whatever the appId. The
            // ReachedMaximumEntriesException is not a PersistenceException, so it passes the catch
            // unchanged.
            if (firewallRuleManager.reachedMaximumStaticEntries()) {
                throw new ReachedMaximumEntriesException("static ACL rules");
            }
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }

        try {
            firewallRuleManager.addRule(rule);
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }

        if (!rule.getDisabled()) {
            // Without dates the slices go to the network now; if either date is set, installation
            // and removal are left to scheduled jobs.
            if (rule.getScheduledInitialDate() == null && rule.getScheduledFinalDate() == null) {
                this.createOnNetwork(rule);
            }
            else{
                this.createSchedule(rule);
            }
            log.info("Firewall rule {} installed!", rule);
        }
        else{
            log.debug("Creating a FW rule disabled: {}", rule.getName());
        }

        return rule;
    }

    /**
     * Each date that is present gets its own job: the initial date queues an install job and the
     * final date a removal job. validate has already rejected a past initial date and an initial
     * date after the final one.
     */
    protected void createSchedule(FirewallRule rule){
        if(rule.getScheduledInitialDate() != null) {
            FirewallScheduledJob createJob = firewallJobFactory.createFirewallRuleJob(rule);
            firewallRuleTaskScheduler.schedule(createJob, rule.getScheduledInitialDate());
        }
        if(rule.getScheduledFinalDate() != null) {
           FirewallScheduledJob deleteJob = firewallJobFactory.deleteFirewallRuleJob(rule);
            firewallRuleTaskScheduler.schedule(deleteJob, rule.getScheduledFinalDate());
        }
    }

    @Override
    public FirewallRule createOnNetwork(FirewallRule rule) {
        for (FirewallRule firewallRule : rule.sliceRule()) {
            networkManager.createRule(firewallRule);
        }
        return rule;
    }

    /**
     * Overrides any hard timeout the caller supplied with the AclManager value. update does not
     * call this, so updated rules keep the caller's timeout and creation time.
     */
    protected void applyBusinessRulesBeforeCreation(FirewallRule rule) {
    	
        rule.setHardTimeout(AclManager.getHardTimeOut());
        rule.setCreationTime(new GregorianCalendar());
    }

    @Override
    public FirewallRule sendFirewallRule(FirewallRule rule, DataPathId dataPathId) {
        // Defaults to the local send path.
        return sendFirewallRule(rule, dataPathId, true);
    }

    @Override
    public FirewallRule sendFirewallRule(FirewallRule rule, DataPathId dataPathId, boolean sendLocal){
        if (rule.getDisabled()) {
            log.info("Disabled rule. It will not be sent to datapaths.");
            return rule;
        }

        SendAction sendAction = SendAction.CREATE;

        if (sendLocal) {
            networkManager.sendRuleLocal(rule, dataPathId, sendAction);
        }
        else{
            networkManager.sendRule(rule, dataPathId, sendAction);
        }

        log.info("Firewall rule [{}] sent sucessfully.", rule);
        return rule;
    }

    @Override
    public FirewallRule deleteRuleByDpid(FirewallRule rule, DataPathId dataPathId){
        for (FirewallRule fwRule : rule.sliceRule()) {
            networkManager.deleteRuleByDpid(fwRule, dataPathId);
        }
        return rule;
    }

    public FirewallRule createRuleInSwitchDownEvent(FirewallRule rule){
        // Makes the same per-slice createRule calls as createOnNetwork, adding only the log line.
        for (FirewallRule fwRule : rule.sliceRule()) {
            networkManager.createRule(fwRule);
        }
        log.info(String.format("Firewall rule [%s] queued successfully!", rule.toString()));
        return rule;
    }

    @Override
    public FirewallRule update(FirewallRule rule) {
        validate(rule);
        prepareFirewallRule(rule);
        rule.generateHash();
        try {
            FirewallRule oldRule = this.findById(rule.getId());

            if (firewallRuleManager.verifyDuplicateToUpdate(rule)) {
                throw new EntityDuplicatedException();
            }

            firewallRuleManager.updateRule(rule);
            if(!rule.getDisabled()){
                // With equal matches both slice sets address the same flows, so the deletion is
                // queued first and the new rule's creation is the last operation queued for them.
                // With different matches the new flows are queued before the old ones are removed.
                if(oldRule.toMatch().equals(rule.toMatch())){
                    networkManager.prepareToDeleteRule(oldRule.sliceRule());
                    networkManager.prepareToCreateRule(rule.sliceRule());
                }
                else{
                    networkManager.prepareToCreateRule(rule.sliceRule());
                    networkManager.prepareToDeleteRule(oldRule.sliceRule());
                }
            }
            else{
                // Disabling removes every slice of the old rule, whose flows are the ones installed.
                networkManager.prepareToDeleteRule(oldRule.sliceRule());
            }
        } catch (PersistenceException ex) {
            throw new InternalException(ex);
        }

        return rule;
    }

    public Set<Node> getNodesByDataPathId(DataPathId dataPathId){
        return networkManager.getNodesByDataPathId(dataPathId);
    }

    @Override
    public List<FirewallRule> findAll() {
        try {
            return this.firewallRuleManager.findAll();
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }
    }

    @Override
    public FirewallRule findById(UUID id) {
        FirewallRule rule = null;
        try {
            rule = this.firewallRuleManager.findById(id);
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }

        if (rule == null) {
            throw new EntityNotFoundException(id.toString());
        }

        return rule;
    }

    /**
     * Works in two phases: missing fields are collected and thrown together as
     * RequiredParameterException before any value is checked. Out-of-range values are then
     * collected and thrown together as IllegalParameterException.
     */
    protected void validate(FirewallRule firewallRule) {
        List<String> fields = new ArrayList<>();

        if (StringUtils.isEmpty(firewallRule.getName())) {
            fields.add("name");
        }

        if (firewallRule.getAction() == null) {
            fields.add("action");
        }

        if (StringUtils.isEmpty(firewallRule.getAppId())) {
            fields.add("appId");
        }
        
        // Any appId other than an exact "STATIC" must carry a vlanId.
        if (firewallRule.getAppId() != null && !firewallRule.getAppId().isEmpty() && !"STATIC".equals(firewallRule.getAppId())) {
        	if (firewallRule.getVlanId() == null) {
        		fields.add("vlanId");
        	}
        }

        // The XOR flags a port without a protocol and a protocol without a port; for example a
        // protocol with neither port set is reported.
        if (((firewallRule.getSrcPort() != null || firewallRule.getDstPort() != null) ^ (firewallRule.getProtocol() != null))) {
            fields.add("Source or Dst Port");
        }

        if (!fields.isEmpty()) {
            throw new RequiredParameterException(fields);
        }

        Date now = new Date();

        List<String> invalidFields = new ArrayList<>();

        // The final date is checked only against the initial date, so a rule with just a final
        // date passes even if that date is already past.
        if (firewallRule.getScheduledInitialDate() != null) {
            if (firewallRule.getScheduledInitialDate().before(now)) {
                invalidFields.add("scheduledInitialDate");
            }

            if (firewallRule.getScheduledFinalDate() != null && firewallRule.getScheduledInitialDate().after(firewallRule.getScheduledFinalDate())) {
                invalidFields.add("scheduledFinalDate");
            }
        }

        // VLAN ids and port numbers must be positive, so zero is rejected.
        if (firewallRule.getVlanId() != null && firewallRule.getVlanId() <= 0) {
            invalidFields.add("vlanId");
        }

        if (firewallRule.getDstPort() != null && firewallRule.getDstPort().getNumber() <= 0) {
            invalidFields.add("dstPort");
        }

        if (firewallRule.getSrcPort() != null && firewallRule.getSrcPort().getNumber() <= 0) {
            invalidFields.add("srcPort");
        }

        if (!invalidFields.isEmpty()) {
            throw new IllegalParameterException(invalidFields);
        }
    }

    public List<FirewallRule> findByIpSourceAndAction(IpAddress ipAddress, FirewallAction action) {
        try {
            return firewallRuleManager.findByIpSourceAndAction(ipAddress, action);
        }
        catch (PersistenceException e) {
            throw new InternalException(e);
        }
    }

    @Override
    public void deleteByAppIdAndSourceIp(String appId, IpAddress ipAddress) {
        // Each match goes through delete, so a failure partway leaves the earlier deletions done;
        // delete's InternalException passes through this catch.
        try {
            List<FirewallRule> rules = firewallRuleManager.findByAppIdAndSourceIp(appId, ipAddress);
            for (FirewallRule rule: rules) {
                this.delete(rule.getId());
            }
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }
    }

    @Override
    public void uninstallLocalFirewallRule(FirewallRule rule) {
        for (FirewallRule fwRule : rule.sliceRule()) {
            networkManager.deleteRuleLocal(fwRule);
        }
    }

    @Override
    public void uninstallAndDeleteLocalFirewallRule(UUID id) {
        // findById sits inside the catch-all, so an unknown id arrives wrapped in
        // InternalException, unlike in delete.
        try {
            FirewallRule rule = this.findById(id);
            if(rule!=null) {
                for (FirewallRule firewallRule : rule.sliceRule()) {
                    networkManager.deleteRuleLocal(firewallRule);
                }
                log.debug("Firewall rule marked to be deleted successfully!");
                this.firewallRuleManager.delete(id);
            }
        } catch (Exception e) {
            throw new InternalException(e);
        }
    }

    @Override
    public List<OfmFlowMod> findAllFirewallAllowRules() {
        List<OfmFlowMod> flowModels = new ArrayList<>();
        for (FirewallRule fwRule : getAllowFirewallRules()) {
            flowModels.add(this.firewallWeakMode.createFlowMod(fwRule));
        }
        return flowModels;
    }

    private List<FirewallRule> getAllowFirewallRules() {
        List<FirewallRule> allowRules = new ArrayList<>();
        try {
            List<FirewallRule> fwRules = this.firewallRuleManager.findAll();
            for (FirewallRule fwRule : fwRules) {
                // Calling equals on the constant keeps rules with a null action out instead of
                // failing.
                if (FirewallAction.ALLOW.equals(fwRule.getAction())) {
                    allowRules.add(fwRule);
                }
            }
        } catch (PersistenceException e) {
            throw new InternalException(e);
        }
        return allowRules;
    }

}
