// Stand-in for the host server's debug categories (weblogic.utils).
package weblogic.utils;

public final class DebugCategory {
    private volatile boolean enabled;

    DebugCategory() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
