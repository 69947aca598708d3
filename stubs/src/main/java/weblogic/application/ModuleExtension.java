// Stand-in for the host server's extension of a module's deployment lifecycle (weblogic.application).
package weblogic.application;

/**
 * What a part of the server adds to a module's deployment: the host calls each phase on the
 * extension as it takes the module through it. A phase does nothing unless the extension does.
 */
public abstract class ModuleExtension {
	protected final ModuleExtensionContext modCtx;
	protected final ApplicationContextInternal appCtx;
	protected final Module extensibleModule;

	protected ModuleExtension(ModuleExtensionContext modCtx, ApplicationContextInternal appCtx, Module extensibleModule) {
		this.modCtx = modCtx;
		this.appCtx = appCtx;
		this.extensibleModule = extensibleModule;
	}

	public void postPrepare(UpdateListener.Registration reg) throws ModuleException {
	}

	public void preActivate() throws ModuleException {
	}

	public void postActivate() throws ModuleException {
	}

	public void start() throws ModuleException {
	}

	public void postAdminToProduction() {
	}

	public void preDeactivate() throws ModuleException {
	}

	public void postDeactivate() throws ModuleException {
	}

	public void preUnprepare(UpdateListener.Registration reg) throws ModuleException {
	}

	public void remove() throws ModuleException {
	}
}
