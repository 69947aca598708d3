/*
 * Extends the WAR tools module so that the SIP descriptor at WEB-INF/sip.xml is loaded, registered
 * and written out alongside the web descriptors. compile and merge each build a SipAppDescriptor,
 * store its bean in sipBean, and only then hand off to the superclass. processDDs,
 * backupDescriptors and writeDescriptors read that field, so they depend on one of those two calls
 * having run first. Any failure while reading the descriptor surfaces as a ToolFailureException.
 */
package weblogic.sip.tools;

import com.bea.wcp.sip.descriptor.internal.SipAppDescriptor;

import java.io.File;
import java.util.Map;

import weblogic.application.compiler.ToolsContext;
import weblogic.application.compiler.utils.ContextUtils;
import weblogic.descriptor.DescriptorBean;
import weblogic.j2ee.descriptor.wl.DeploymentPlanBean;
import weblogic.servlet.tools.WARModule;
import weblogic.utils.classloaders.GenericClassLoader;
import weblogic.utils.compiler.ToolFailureException;
import weblogic.utils.jars.VirtualJarFile;

public class SipToolsModule extends WARModule {

    /**
     * Built with the platform file separator, so on Windows it reads WEB-INF\sip.xml. The same
     * string serves as the archive entry name, the descriptor map key and the output path.
     */
    private static final String SIP_XML_PATH =
        "WEB-INF" + File.separator + "sip.xml";

    /**
     * Stays null until compile or merge assigns it, and processDDs leaves it out of the map while
     * null.
     */
    private DescriptorBean sipBean;

    public SipToolsModule(String uri, String altDD, String contextRoot) {
        super(uri, altDD, contextRoot);
    }

    /**
     * Backs up sip.xml in addition to the descriptors handled by
     * super.backupDescriptors.
     */
    protected void backupDescriptors(VirtualJarFile moduleVjf)
        throws ToolFailureException {
        super.backupDescriptors(moduleVjf);
        // if sip.xml exists in the original module, back it up
        if ( moduleVjf.getEntry(SIP_XML_PATH) != null) {
            writeDescriptor(
                SIP_XML_PATH + ContextUtils.ORIGINAL_DESCRIPTOR_SUFFIX, sipBean);
        }
    }

    protected void writeDescriptors(ToolsContext ctx)
        throws ToolFailureException {
        super.writeDescriptors(ctx);
        writeDescriptor(SIP_XML_PATH, sipBean);
    }


    public Map<String, DescriptorBean> compile(GenericClassLoader cl)
        throws ToolFailureException {
        SipAppDescriptor sipDescriptor = getSipAppDescriptor(getState().
            getAltDDFile(),
                                                             getModuleVjf(),
                                                             getCtx().
            getConfigDir(),
                                                             getCtx().
            getPlanBean(), getURI());
        // Assigned before super.compile so that superclass steps reaching processDDs or the write
        // methods already see the SIP bean.
        sipBean = getSipAppBean(sipDescriptor);
        return super.compile(cl);
    }


    public Map<String, DescriptorBean> merge() throws ToolFailureException {
        SipAppDescriptor sipDescriptor = getSipAppDescriptor(getState().
            getAltDDFile(),
                                                             getModuleVjf(),
                                                             getCtx().
            getConfigDir(),
                                                             getCtx().
            getPlanBean(), getURI());
        sipBean = getSipAppBean(sipDescriptor);
        return super.merge();
    }


    protected Map<String, DescriptorBean> processDDs(ToolsContext ctx) {
        Map<String, DescriptorBean> descriptors = super.processDDs(ctx);
        if (sipBean != null) {
            descriptors.put(SIP_XML_PATH, sipBean);
        }
        return descriptors;
    }

    private DescriptorBean getSipAppBean(SipAppDescriptor desc)
        throws ToolFailureException {
        try {
            // Any Throwable, errors included, is rethrown as ToolFailureException carrying only
            // its message.
            return (DescriptorBean) desc.getSipAppBean();
        } catch (Throwable e) {
            throw new ToolFailureException(e.getMessage());
        }
    }

    private SipAppDescriptor getSipAppDescriptor(File altDD,
                                                 VirtualJarFile virtualJarFile,
                                                 File config,
                                                 DeploymentPlanBean plan,
                                                 String uri)
        throws ToolFailureException {
        try {
            // An alternate descriptor file, when present, is used instead of the archive, with
            // null passed as the second constructor argument.
            if (altDD != null) {
                return new SipAppDescriptor(altDD, null, config, plan, uri);
            } else {
                return new SipAppDescriptor(virtualJarFile, config, plan, uri);
            }
        } catch (Throwable e) {
            throw new ToolFailureException(e.getMessage());
        }
    }
}
