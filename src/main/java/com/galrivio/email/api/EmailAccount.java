/*
 * Carries the connection settings of one e-mail account as two mirrored groups: one for the server
 * that mail is read from and one for the server it is sent through. Each group has a protocol
 * type, host, port, user, password and debug switch, and only the sending side has an SSL switch.
 * Setters store values unchanged and nothing is checked, so a port of 0 or a null host stays as
 * given. An int left unset reads 0 and a boolean left unset reads false.
 */
package com.galrivio.email.api;

import java.io.Serializable;

/**
 * The incoming and outgoing mail server settings of one e-mail account.
 */
public class EmailAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Protocol name for reading mail. The tests pass imap or pop3 here.
     */
    private String incomingMailserverType;
    private String incomingMailServerHost;
    private int incomingMailServerPort;
    private String incomingMailServerUser;
    /**
     * Kept as a plain String and serialized along with the rest of the object.
     */
    private String incomingMailServerPassword;
    /**
     * When true, the receiving protocol exchange is traced. The service test turns this on,
     * captures System.out and finds the IMAP LOGOUT command in the output.
     */
    private boolean incomingMailServerDebugMode;

    /**
     * Protocol name for sending mail. The tests set smtp, and the example reads it from its
     * properties file.
     */
    private String outgoingMailserverType;
    private String outgoingMailServerHost;
    private int outgoingMailServerPort;
    private String outgoingMailServerUser;
    private String outgoingMailServerPassword;
    /**
     * Stays false unless set, which is how every account in the tests is built.
     */
    private boolean outgoingMailServerSSLEnable;
    private boolean outgoingMailServerDebugMode;

    public String getIncomingMailserverType() {
        return incomingMailserverType;
    }

    public void setIncomingMailserverType(final String incomingMailserverType) {
        this.incomingMailserverType = incomingMailserverType;
    }

    public String getIncomingMailServerHost() {
        return incomingMailServerHost;
    }

    public void setIncomingMailServerHost(final String incomingMailServerHost) {
        this.incomingMailServerHost = incomingMailServerHost;
    }

    public int getIncomingMailServerPort() {
        return incomingMailServerPort;
    }

    public void setIncomingMailServerPort(final int incomingMailServerPort) {
        this.incomingMailServerPort = incomingMailServerPort;
    }

    public String getIncomingMailServerUser() {
        return incomingMailServerUser;
    }

    public void setIncomingMailServerUser(final String incomingMailServerUser) {
        this.incomingMailServerUser = incomingMailServerUser;
    }

    public String getIncomingMailServerPassword() {
        return incomingMailServerPassword;
    }

    public void setIncomingMailServerPassword(final String incomingMailServerPassword) {
        this.incomingMailServerPassword = incomingMailServerPassword;
    }

    public boolean isIncomingMailServerDebugMode() {
        return incomingMailServerDebugMode;
    }

    public void setIncomingMailServerDebugMode(final boolean incomingMailServerDebugMode) {
        this.incomingMailServerDebugMode = incomingMailServerDebugMode;
    }

    public String getOutgoingMailserverType() {
        return outgoingMailserverType;
    }

    public void setOutgoingMailserverType(final String outgoingMailserverType) {
        this.outgoingMailserverType = outgoingMailserverType;
    }

    public String getOutgoingMailServerHost() {
        return outgoingMailServerHost;
    }

    public void setOutgoingMailServerHost(final String outgoingMailServerHost) {
        this.outgoingMailServerHost = outgoingMailServerHost;
    }

    public int getOutgoingMailServerPort() {
        return outgoingMailServerPort;
    }

    public void setOutgoingMailServerPort(final int outgoingMailServerPort) {
        this.outgoingMailServerPort = outgoingMailServerPort;
    }

    public String getOutgoingMailServerUser() {
        return outgoingMailServerUser;
    }

    public void setOutgoingMailServerUser(final String outgoingMailServerUser) {
        this.outgoingMailServerUser = outgoingMailServerUser;
    }

    public String getOutgoingMailServerPassword() {
        return outgoingMailServerPassword;
    }

    public void setOutgoingMailServerPassword(final String outgoingMailServerPassword) {
        this.outgoingMailServerPassword = outgoingMailServerPassword;
    }

    public boolean isOutgoingMailServerSSLEnable() {
        return outgoingMailServerSSLEnable;
    }

    public void setOutgoingMailServerSSLEnable(final boolean outgoingMailServerSSLEnable) {
        this.outgoingMailServerSSLEnable = outgoingMailServerSSLEnable;
    }

    public boolean isOutgoingMailServerDebugMode() {
        return outgoingMailServerDebugMode;
    }

    public void setOutgoingMailServerDebugMode(final boolean outgoingMailServerDebugMode) {
        this.outgoingMailServerDebugMode = outgoingMailServerDebugMode;
    }
}
