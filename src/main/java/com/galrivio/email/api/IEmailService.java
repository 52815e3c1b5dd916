/*
 * Contract for sending one Email and reading a collection back, each through an EmailAccount, with
 * failures reported as EmailException.
 */
package com.galrivio.email.api;

import java.util.Collection;

/**
 * Sends e-mails and receives the inbox of an {@link EmailAccount}.
 */
public interface IEmailService {

    void sendEmail(Email email, EmailAccount account) throws EmailException;

    Collection<Email> receiveEmails(EmailAccount account, IEmailFilter emailFilter) throws EmailException;
}
