// Stand-in for the platform's fabric logger (oracle.sdp.fabric.util).
package oracle.sdp.fabric.util;

public interface FabricLogger {
    void debug(Object message);

    void debug(Object message, Throwable t);

    void error(Object message);

    void error(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void trace(Object message);

    void trace(Object message, Throwable t);

    boolean isDebugEnabled();

    boolean isErrorEnabled();

    boolean isInfoEnabled();

    boolean isTraceEnabled();

    boolean isWarnEnabled();

    boolean isEnabled(FabricLogLevel level);

    void log(FabricLogLevel level, Object message);

    void log(FabricLogLevel level, Object message, Throwable t);
}
