/*
 * Runtime exception that collects newline-terminated context lines in a buffer alongside the usual
 * message and cause. Context is added through appendMessage or the static wrapWithMessage, which
 * reuses an existing chained exception instead of nesting a new one. A constructor given a chained
 * cause copies that cause's lines. Both printStackTrace overloads print the normal trace and then
 * the collected lines.
 */
package com.garsadex.codec.io;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A {@link java.lang.RuntimeException} that can collect additional
 * context messages, which are printed after the stack trace by
 * {@link #printStackTrace}.
 */
@SuppressWarnings("serial")
public class ChainedRuntimeException extends RuntimeException {
    /** the set of messages to append to {@link #printStackTrace()} */
    private StringBuffer messages;

    /**
     * Utility for wrapping an exception: if the incoming throwable
     * is a {@link ChainedRuntimeException}, the message is appended
     * (see {@link #appendMessage}) and it is returned as is; otherwise
     * a new {@link ChainedRuntimeException} wrapping it is created and
     * the message is appended to that.
     *
     * @param cause exception to wrap
     * @param message {@code non-null;} message to append
     *
     * @return {@code non-null;} a {@code ChainedRuntimeException} wrapper
     * for the given {@code cause}
     */
    public static ChainedRuntimeException wrapWithMessage(Throwable cause,
                                                          String message) {
        // When cause is already chained, the same object is returned with the message added, so
        // repeated wrapping builds one growing list rather than a chain of wrappers. A null cause
        // takes the else path and yields a new wrapper with no cause.
        ChainedRuntimeException wrapper;

        if (cause instanceof ChainedRuntimeException) {
            wrapper = (ChainedRuntimeException) cause;
        } else {
            wrapper = new ChainedRuntimeException(cause);
        }

        wrapper.appendMessage(message);

        return wrapper;
    }

    /**
     * Construct an instance without a cause.
     *
     * @param message {@code null-ok;} the detail string
     */
    public ChainedRuntimeException(String message) {
        this(message, null);
    }

    /**
     * Construct an instance that wraps another exception.
     *
     * @param cause {@code null-ok;} the original exception
     */
    public ChainedRuntimeException(Throwable cause) {
        this(null, cause);
    }


    /**
     * Construct an instance with a detail string and another exception.
     *
     * @param message {@code null-ok;} the detail string
     * @param cause {@code null-ok;} the original exception
     */
    public ChainedRuntimeException(String message, Throwable cause) {
        // With no message the cause's message is reused, and with neither the detail is null. Room
        // for 200 extra chars is reserved past any copied lines; the copy is a snapshot, so lines
        // appended to the cause later do not show up here.
        super((message == null) ? (cause == null ? null : cause.getMessage()) : message, cause);

        if (cause instanceof ChainedRuntimeException) {
            String origMessages = ((ChainedRuntimeException) cause).messages.toString();
            messages = new StringBuffer(origMessages.length() + 200);
            messages.append(origMessages);
        } else {
            messages = new StringBuffer(200);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Calls the superclass implementation, then prints the information
     * collected via {@link #appendMessage}.</p>
     */
    @Override
    public void printStackTrace(PrintStream out) {
        // messages is never null because every constructor creates it; with nothing appended,
        // println outputs an empty line.
        super.printStackTrace(out);
        out.println(messages);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Calls the superclass implementation, then prints the information
     * collected via {@link #appendMessage}.</p>
     */
    @Override
    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        out.println(messages);
    }

    /**
     * Appends arbitrary descriptive information to this exception.
     *
     * @param str {@code non-null;} string to add
     */
    public void appendMessage(String str) {
        // A null string throws instead of appending the text null.
        if (str == null) {
            throw new NullPointerException("str == null");
        }

        messages.append(str);

        // Each entry ends with exactly one newline, either supplied or added, so printed entries
        // stay on separate lines; a string that already ends in a newline does not get a second
        // one.
        if (!str.endsWith("\n")) {
            messages.append('\n');
        }
    }
}
