/*
 * Holds one e-mail as plain data: sender, subject, body text with its charset and HTML flag, three
 * recipient lists, a receive date and attachments. Every field except the attachment list is set
 * from outside and returned exactly as stored. The attachment list is created once, is never
 * replaced and grows only by adding to it. Being Serializable, the whole object travels together,
 * attachments included.
 */
package com.galrivio.email.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * An e-mail to send or one that was received.
 */
public class Email implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sender;
    private String subject;
    private String content;
    private String charset;
    private boolean html;
    /**
     * Stores the caller's collection itself. The getter returns that same object, and returns null
     * until a setter has run.
     */
    private Collection<String> recipients;
    private Collection<String> ccRecipients;
    private Collection<String> bccRecipients;
    private Date receiveDate;
    /**
     * Final and never null, so getAttachmentCount works on a fresh Email. getAttachments returns
     * this very list, so anything added through the getter also changes the count.
     */
    private final Collection<EmailAttachment> attachments = new ArrayList<EmailAttachment>();

    public String getSender() {
        return sender;
    }

    public void setSender(final String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(final String charset) {
        this.charset = charset;
    }

    public boolean isHTML() {
        return html;
    }

    public void setHTML(final boolean html) {
        this.html = html;
    }

    public Collection<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(final Collection<String> recipients) {
        this.recipients = recipients;
    }

    public Collection<String> getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(final Collection<String> ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    public Collection<String> getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(final Collection<String> bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    public Date getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(final Date receiveDate) {
        this.receiveDate = receiveDate;
    }

    public Collection<EmailAttachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(final EmailAttachment attachment) {
        attachments.add(attachment);
    }

    public int getAttachmentCount() {
        return attachments.size();
    }
}
