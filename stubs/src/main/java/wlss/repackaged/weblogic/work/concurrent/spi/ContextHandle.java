// Stand-in for the host server's concurrency SPI (wlss.repackaged.weblogic.work.concurrent.spi).
package wlss.repackaged.weblogic.work.concurrent.spi;

import java.io.Serializable;

/**
 * A context saved by a ContextProvider, to be set up on another thread.
 */
public interface ContextHandle extends Serializable {
}
