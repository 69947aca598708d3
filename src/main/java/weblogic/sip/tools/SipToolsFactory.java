package weblogic.sip.tools;

import java.util.List;

import weblogic.application.compiler.Factory;
import weblogic.application.compiler.ToolsModule;
import weblogic.application.compiler.ToolsModuleFactory;
import weblogic.j2ee.descriptor.ModuleBean;

/**
 * Supplies the tools module for modules whose descriptor has a web element, built as a
 * SipToolsModule.
 */
public class SipToolsFactory implements ToolsModuleFactory {

    /**
     * Claim <code>ddc</code> if it contains a <code>web</code> element.
     *
     * @param ddc  the module, which is being claimed conditionally
     * @return <code>true</code> to indicate that we are claiming the module,
     * while <code>null</code> indicates that we are leaving it alone and
     * it is available for any other claimants.
     */
    public Boolean claim(ModuleBean ddc) {
        return (ddc.getWeb() != null) ? Boolean.TRUE : null;
    }

    /**
     * Delegate to the {@link #claim(weblogic.j2ee.descriptor.ModuleBean)} method.
     */
    public Boolean claim(ModuleBean ddc,
                         List<Factory<ModuleBean, Boolean, ToolsModule>> allClaimants) {
        // The list of other claimants is ignored, so the answer never depends on them.
        return claim(ddc);
    }

    /**
     * @return a newly created {@link SipToolsModule}
     */
    public ToolsModule create(ModuleBean ddc) {
        // getWeb() is not null-checked here, so this relies on claim() having returned TRUE first.
        return new SipToolsModule(ddc.getWeb().getWebUri(), ddc.getAltDd(),
                                  ddc.getWeb().getContextRoot());
    }

}
