/*
 * Checked exception for a failed send or receive. The two-argument form keeps the underlying
 * failure as its cause.
 */
package com.galrivio.email.api;

/**
 * Thrown when an e-mail cannot be sent or received.
 */
public class EmailException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmailException(final String message) {
        super(message);
    }

    public EmailException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
