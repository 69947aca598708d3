/*
 * Deployment lifecycle callbacks for a data-tier descriptor, plus a static holder for the parsed
 * DataTierBean that getDataTierBean exposes. The public constructor always throws. initialize
 * stores and validates the bean, but first starts shutdown if the SIP server bean is already set.
 * initLocalReplication is a separate static path: it builds an empty data-tier descriptor in
 * memory and adds one partition naming this server. isReplica reports whether this server appears
 * in any of the given partitions. The other callbacks only emit debug output.
 */
package com.bea.wcp.sip.management.descriptor.resource;

import com.bea.wcp.sip.engine.InvalidConfigException;
import com.bea.wcp.sip.engine.server.setup.CommonService;
import com.bea.wcp.sip.engine.server.setup.ServerConfig;
import com.bea.wcp.sip.i18n.EngineLogger;
import com.bea.wcp.sip.i18n.ResourceLogger;
import com.bea.wcp.sip.i18n.ResourceTextTextFormatter;
import com.bea.wcp.sip.management.descriptor.beans.DataTierBean;
import com.bea.wcp.sip.management.descriptor.beans.PartitionBean;
import com.bea.wcp.sip.management.descriptor.validator.DataTierDescriptorValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import weblogic.application.ModuleException;
import weblogic.descriptor.BeanUpdateEvent;
import weblogic.descriptor.BeanUpdateFailedException;
import weblogic.descriptor.BeanUpdateListener;
import weblogic.descriptor.BeanUpdateRejectedException;
import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.management.extension.Resource;
import weblogic.sip.util.WebLogicRuntime;
import weblogic.utils.Debug;
import weblogic.utils.DebugCategory;

/**
 * This class contains a handler that is triggered in a variety of deployment
 * situations.
 *
 * @deprecated
 */
public class DataTierResource implements Resource, BeanUpdateListener {
    /**
     * Supplies this server's name to isReplica and initLocalReplication.
     */
    private static final WebLogicRuntime runtime = WebLogicRuntime.getWebLogicRuntime();

    public final static ResourceTextTextFormatter textFormatter = new ResourceTextTextFormatter();

    public static final String DATATIER_RESOURCE_NAME = "datatier";

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Replaced by a new validator on each initialize call that gets past the SIP server check.
     */
    public static DataTierDescriptorValidator descriptorValidator = null;

    /**
     * Null until initialize or initLocalReplication assigns it; whichever of them runs last
     * decides the value.
     */
    private static DataTierBean dataTierBean = null;

    private static final DebugCategory DEBUG = Debug.getCategory("wlss.Admin");

    public DataTierResource() {
        // Every construction through this constructor fails with this exception.
        throw new IllegalArgumentException(
                "The Classic Datatier feature has been deprecated and should no longer be used.");
    }

    public void initialize(DescriptorBean configuration) throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER initialize() ....SipServerResource.getSipServerBean()=" + SipServerResource
                    .getSipServerBean());
        }

        ResourceLogger.logDatatierResourceInititalizing(configuration.getClass().getName());

        // Returning here leaves dataTierBean and descriptorValidator as they were. The shutdown
        // call gets 0, false and no cause, unlike the 4 and the exception passed for an invalid
        // configuration below.
        if (SipServerResource.getSipServerBean() != null) {
            // If the SipServer resource has already been loaded then we
            // cannot load the DataTier resource. Report this error and
            // shut down.
            EngineLogger.logDatatierNotLoadedBeforeSipServer();
            CommonService.startShuttingDown(0, false, null);
            return;
        }

        try {
            // These checks run only when assertions are enabled. Without them, a bean of another
            // type fails at the cast with a ClassCastException, which this catch does not handle.
            assert (configuration instanceof DataTierBean);
            assert (configuration != null);
            dataTierBean = (DataTierBean) configuration;
            descriptorValidator = new DataTierDescriptorValidator();
            // The bean is stored before validation. An invalid configuration therefore stays
            // visible through getDataTierBean while shutdown starts with the exception as its
            // cause.
            descriptorValidator.validateConfiguration(dataTierBean);
        } catch (InvalidConfigException e) {
            CommonService.startShuttingDown(4, false, e);
        }
    }

    public void prepare() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER prepare() start... ");
        }
    }

    public void activate() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER activate() start... ");
        }
    }


    /**
     * Scans every server name in every partition and returns true at the first name equal to this
     * server's. Example: partitions [a, b] and [c] on server c return true after comparing a, b,
     * then c. An empty array returns false.
     */
    public static boolean isReplica(PartitionBean[] partitions) {
        for (PartitionBean partition : partitions) {
            String[] servers = partition.getServerNames();
            for (String server : servers) {
                if (server.equals(runtime.getServerName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static DataTierBean getDataTierBean() {
        return dataTierBean;
    }


    public void unprepare() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER unprepare() start... ");
        }
        // does nothing
    }

    public void deactivate() throws ModuleException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER deactivate() start... ");
        }
        // does nothing
    }


    public void remove() {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER remove() start... ");
        }
        // does nothing
    }


    public void prepareUpdate(BeanUpdateEvent event) throws BeanUpdateRejectedException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER prepareUpdate() start... ");
        }
        // Property updates are inspected but not acted upon.
        BeanUpdateEvent.PropertyUpdate[] updates = event.getUpdateList();
        for (int i = 0; i < updates.length; i++) {
            BeanUpdateEvent.PropertyUpdate update = updates[i];
            if (!update.getPropertyName().equals("Beans")) {
            }
        }
    }

    public void activateUpdate(BeanUpdateEvent event) throws BeanUpdateFailedException {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER activateUpdate() start... ");
        }
        // does nothing
    }

    public void rollbackUpdate(BeanUpdateEvent event) {
        if (DEBUG.isEnabled()) {
            com.bea.wcp.sip.util.Debug.say("DATATIER rollbackUpdate() start... ");
        }
        // does nothing
    }

    /**
     * Reads the manifest file under an exploded directory, or the manifest of a jar file. Returns
     * null when the directory lacks the file, the path does not exist, or the jar has no manifest.
     * The stream or jar is closed in finally, and read errors propagate as IOException.
     */
    private static Manifest getManifest(File f) throws IOException {
        Manifest result = null;

        if (f.isDirectory()) {
            File mf = new File(f, MANIFEST);
            FileInputStream fs = null;
            try {
                if (mf.exists()) {
                    fs = new FileInputStream(mf);
                    result = new Manifest(fs);
                } else {
                    // App Packaging:  It is not required to have a manifest
                    result = null;
                }
            } finally {
                if (fs != null)
                    fs.close();
            }
        } else {
            if (f.exists()) {
                JarFile jf = null;
                try {
                    jf = new JarFile(f);
                    result = jf.getManifest();
                } finally {
                    if (jf != null)
                        jf.close();
                }
            }
        }
        return result;
    }

    public static void initLocalReplication() {
        // When the local-replication flag is off, nothing below runs and dataTierBean is left
        // untouched.
        if (ServerConfig.LOCAL_REPLICATION_ENABLED) {
            EditableDescriptorManager dm = null;
            Descriptor d = null;
            XMLStreamReader xmlReader = null;
            try {
                dm = new EditableDescriptorManager();
                // A data-tier root element with namespace declarations and no child elements.
                String datatierStr = "<?xml version='1.0' encoding='UTF-8'?>\n"
                        + "<data-tier xmlns=\"http://www.bea.com/ns/wlcp/wlss/300\" "
                        + "xmlns:sec=\"http://www.bea.com/ns/weblogic/90/security\" "
                        + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                        + "xmlns:wls=\"http://www.bea.com/ns/weblogic/90/security/wls\"></data-tier>";
                // The literal is encoded as UTF-8 bytes to match its declared encoding. It is then
                // parsed with a StAX reader into an editable descriptor, whose root bean becomes
                // the shared dataTierBean.
                xmlReader = XMLInputFactory.newInstance().createXMLStreamReader(
                        new ByteArrayInputStream(datatierStr.getBytes("UTF-8")));
                d = dm.createDescriptor(xmlReader);
                dataTierBean = (DataTierBean) d.getRootBean();
            } catch (Exception e) {
                // Any failure while building the descriptor prints the stack trace and exits the
                // JVM with status 1. The partition step below is therefore reached only after the
                // bean was assigned.
                e.printStackTrace();
                System.exit(1);
            }
            // Adds one partition named local-replication whose server list holds just this
            // server's name.
            dataTierBean.createPartition("local-replication", new String[]{runtime.getServerName()});
        }
    }

}
