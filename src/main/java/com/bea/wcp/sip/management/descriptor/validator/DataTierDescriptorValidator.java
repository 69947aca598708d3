/*
 * Checks the partitions of a data-tier descriptor. Each partition must list one to three servers,
 * each server must be configured in the domain, no name may repeat, and no name may already belong
 * to another partition of the domain's stored "datatier" resource. validateConfiguration passes
 * each partition to the static check, which reports a failure as an InvalidConfigException with an
 * integer code and a parameter array. getErrorMsg turns that code and those parameters into
 * localized text, which is rethrown in a new exception. The first failure ends validation.
 */
package com.bea.wcp.sip.management.descriptor.validator;

import com.bea.wcp.sip.engine.InvalidConfigException;
import com.bea.wcp.sip.management.descriptor.beans.DataTierBean;
import com.bea.wcp.sip.management.descriptor.beans.PartitionBean;
import com.bea.wcp.sip.management.descriptor.resource.DataTierResource;

import java.security.AccessController;
import java.util.Arrays;

import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.provider.ManagementService;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

public class DataTierDescriptorValidator {

    /**
     * Kernel identity, obtained once with privileges; used to reach the runtime domain
     * configuration.
     */
    private static final AuthenticatedSubject KERNEL_ID = (AuthenticatedSubject) AccessController
            .doPrivileged(PrivilegedActions.getKernelIdentityAction());

    private static final DebugCategory DEBUG =
            Debug.getCategory("wlss.Admin");

    /**
     * These codes link the static check to getErrorMsg. Codes 1, 3 and 4 carry two parameters
     * (server or count, then partition); code 2 carries three (server, this partition, other
     * partition).
     */
    public static final int ERROR_INVALID_SERVER_NAME = 1;
    public static final int ERROR_SRVER_ALREADY_IN_USE = 2;
    public static final int ERROR_SERVERS_OUT_OF_RANGE = 3;
    public static final int ERROR_DUPLICATE_SERVER_NAME = 4;

    public void validateConfiguration(DataTierBean dtBean) throws InvalidConfigException {

        assert(dtBean != null);

        // Validate PartitionBeans
        DomainMBean domainMBean = ManagementService.getRuntimeAccess(KERNEL_ID).getDomain();
        PartitionBean[] partitions = dtBean.getPartitions();

        // The exception thrown for the first bad partition leaves the loop, so later partitions go
        // unchecked.
        for (PartitionBean partition : partitions) {
            // validate 1 to 3 servers
            try {
                String[] serverNames = partition.getServerNames();
                DataTierDescriptorValidator.validatePartitionServerNames(domainMBean,
                        partition.getName(), serverNames);
            } catch (InvalidConfigException ex) {
                // Only the formatted text goes into the new exception; its code and parameters are
                // not copied across.
                String errMsg = getErrorMsg(ex);
                throw new InvalidConfigException(errMsg);
            }
        }
    }

    /**
     * Indexes into getParams() using the array sizes set by validatePartitionServerNames. An
     * unknown code produces a fixed text containing the number instead of a localized message.
     */
    private String getErrorMsg(InvalidConfigException ex){
        String errMsg ="";
        switch (ex.getErrorCode()) {
        case ERROR_INVALID_SERVER_NAME:
            errMsg = DataTierResource.textFormatter.getInvalidServerNameInPartition(
                    ex.getParams()[0], ex.getParams()[1]);
            break;
        case ERROR_SRVER_ALREADY_IN_USE:
            errMsg = DataTierResource.textFormatter.getServerNameIsUsedInPartition(
                    ex.getParams()[0], ex.getParams()[1],ex.getParams()[2]);
            break;
        case ERROR_SERVERS_OUT_OF_RANGE:
            errMsg = DataTierResource.textFormatter.getServersNumberOutOfRange(
                    ex.getParams()[0], ex.getParams()[1]);
            break;
        case ERROR_DUPLICATE_SERVER_NAME:
            errMsg = DataTierResource.textFormatter.getDuplicateServerName(
                    ex.getParams()[0], ex.getParams()[1]);
            break;
        default:
            errMsg = "UNSUPPORTED VALIDATION ERROR errCode=" + ex.getErrorCode();
        }
        return errMsg;
    }

    public static void validatePartitionServerNames(DomainMBean domainMBean, String partitionName,
            String[]serverNames)throws InvalidConfigException{
        // validate 1 to 3 servers
        if ((serverNames.length < 1) || (serverNames.length > 3)) {
            // Example: four names give the params {"4", partitionName}; the count becomes a string
            // through concatenation with "".
            throw new InvalidConfigException(ERROR_SERVERS_OUT_OF_RANGE,
                    new String[] { "" + serverNames.length, partitionName });
        }

        // Validate servers are configured:
        ServerMBean[] servers = domainMBean.getServers();
        // The list is known to be non-empty here. After the loop, foundName is false only when
        // some name matched no configured server, and msgName then holds the first such name.
        boolean foundName = false;
        String msgName = "";

        for (String serverName : serverNames) {
            // validate server name is configured in this domain
            foundName = false;
            // Linear, case-sensitive scan of the configured servers.
            for (ServerMBean server : servers) {
                if (server.getName().equals(serverName)) {
                    foundName = true;
                    break;
                }
            }
            if (!foundName) {
                msgName = serverName;
                break;
            }
        }
        if (!foundName) {
            throw new InvalidConfigException(ERROR_INVALID_SERVER_NAME,
                    new String[] { msgName, partitionName });
        }

        // verify serverNames unique
        for (String serverName : serverNames) {
            // Each name also counts itself, so a count above 1 means a repeat. For example,
            // {"a","b","a"} gives "a" a count of 2 and fails with "a".
            int count = 0;
            for (String serverName2 : serverNames) {
                if (serverName.equals(serverName2)) {
                    count = count + 1;
                }
            }
            if (count > 1) {
                throw new InvalidConfigException(ERROR_DUPLICATE_SERVER_NAME,
                        new String[] { serverName, partitionName });
            }
        }

        // Conflicts are checked against the partitions stored in the domain, not against the bean
        // being validated.
        DataTierBean dataTier = (DataTierBean) domainMBean.lookupCustomResource(
                "datatier").getResource();

        PartitionBean[] partitions = dataTier.getPartitions();
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("VALIDATION SipServerDescriptorValidator.validatePartitionServerNames(): serverNames="
                    + Arrays.toString(serverNames));
         }
        for (String serverName : serverNames) {
            for (PartitionBean part : partitions) {
                // A stored partition with the same name is skipped, so revalidating a partition
                // does not clash with its own stored entry.
                if (!partitionName.equals(part.getName())) {
                    String[] partServerNames = part.getServerNames();
                    if (DEBUG.isEnabled()) {
                        com.bea.wcp.sip.util.Debug.say("VALIDATION SipServerDescriptorValidator.validatePartitionServerNames(): validating server name "
                                + serverName
                                + " against partition="
                                + part.getName()
                                + " with ServerNames=" + Arrays.toString(partServerNames));
                     }
                    for (String partServerName : partServerNames) {
                        if (partServerName.equals(serverName)) {
                            throw new InvalidConfigException(ERROR_SRVER_ALREADY_IN_USE,
                                    new String[] { serverName, partitionName,part.getName() });
                        }
                    }
                }
            }
        }
    }
}
