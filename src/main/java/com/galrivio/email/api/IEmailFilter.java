/*
 * Called once per received e-mail. The result may be a different Email.
 */
package com.galrivio.email.api;

/**
 * Handed in by the caller of {@link IEmailService#receiveEmails}: returns the {@link Email} to
 * collect, or <i>null</i> to drop it.
 */
public interface IEmailFilter {

    Email filter(Email email);
}
