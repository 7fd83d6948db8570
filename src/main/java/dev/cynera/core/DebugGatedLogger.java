package dev.cynera.core;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.AbstractLogger;

/**
 * An SLF4J {@link Logger} that forwards to a delegate. Trace, debug and info pass
 * only while {@link DebugLogging#enabled()} is true; warn and error always pass.
 *
 * <p>The trace/debug/info gates AND the delegate's own level check with
 * {@code DebugLogging.enabled()}. The {@code log()} bodies reach
 * {@link #handleNormalizedLoggingCall} only after these gates pass, so with debug
 * logging off those levels emit nothing.
 */
public final class DebugGatedLogger extends AbstractLogger {

    private final transient Logger delegate;

    public DebugGatedLogger(Logger delegate) {
        this.delegate = delegate;
        this.name = delegate.getName();
    }

    // --- level gates ----------------------------------------------------------

    @Override
    public boolean isTraceEnabled() {
        return DebugLogging.enabled() && delegate.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return DebugLogging.enabled() && delegate.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return DebugLogging.enabled() && delegate.isInfoEnabled();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return isInfoEnabled();
    }

    // Warn/error stay visible always, independent of the debug switch.
    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return delegate.isErrorEnabled();
    }

    // --- emission -------------------------------------------------------------

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker,
                                               String messagePattern, Object[] arguments,
                                               Throwable throwable) {
        // Reached only when enabled (the gates above). Re-emit at the matching level,
        // re-attaching a throwable as the trailing argument the way SLF4J call sites pass one.
        Object[] all;
        if (throwable == null) {
            all = arguments == null ? new Object[0] : arguments;
        } else {
            if (arguments == null || arguments.length == 0) {
                all = new Object[]{throwable};
            } else {
                all = Arrays.copyOf(arguments, arguments.length + 1);
                all[arguments.length] = throwable;
            }
        }
        switch (level) {
            case TRACE -> delegate.trace(messagePattern, all);
            case DEBUG -> delegate.debug(messagePattern, all);
            case INFO -> delegate.info(messagePattern, all);
            case WARN -> delegate.warn(messagePattern, all);
            case ERROR -> delegate.error(messagePattern, all);
        }
    }
}
