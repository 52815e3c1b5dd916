package com.galrivio.email.javamail;

import com.galrivio.email.api.Email;
import com.galrivio.email.api.EmailAccount;
import com.galrivio.email.api.EmailAttachment;
import com.galrivio.email.api.EmailException;
import com.galrivio.email.api.IEmailFilter;
import com.galrivio.email.api.IEmailService;

import jakarta.annotation.PostConstruct;
import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaMailEmailService implements IEmailService, Serializable {
    private static final long serialVersionUID = -7375448715220455938L;
    private static final Logger LOG = LoggerFactory.getLogger(JavaMailEmailService.class);

    // configuration constants for IMAP and SMTP service
    public static final String PROXY_HOST = "http.proxyHost";
    public static final String PROXY_PORT = "http.proxyPort";
    public static final String NON_PROXY_HOSTS = "http.nonProxyHosts";
    public static final String MAIL_IN_TYPE = "mail.in.type";
    public static final String MAIL_IN_HOST = "mail.in.host";
    public static final String MAIL_IN_PORT = "mail.in.port";
    public static final String MAIL_IN_USER = "mail.in.user";
    public static final String MAIL_IN_PASSWORD = "mail.in.password";
    public static final String MAIL_IN_INBOX = "mail.in.inbox";
    public static final String MAIL_IN_INTERVAL = "mail.in.interval";
    public static final String MAIL_IN_DEBUG = "mail.in.debug";

    public static final String MAIL_OUT_TYPE = "mail.out.type";
    public static final String MAIL_OUT_HOST = "mail.out.host";
    public static final String MAIL_OUT_PORT = "mail.out.port";
    public static final String MAIL_OUT_USER = "mail.out.user";
    public static final String MAIL_OUT_PASSWORD = "mail.out.password";
    public static final String MAIL_OUT_SSLENABLE = "mail.out.ssl.enable";
    public static final String MAIL_OUT_SENDER = "mail.out.sender";
    public static final String MAIL_OUT_DEBUG = "mail.out.debug";

    private static Object sync = new Object();
    /**
     * HTML is preferred by default when a message has both text and HTML parts.
     */
    private boolean useHTML = true;

    @PostConstruct
    public void init() {
        // set proxy properties
        final Properties proxyProperties = new Properties();

        try (final InputStream in = getClass().getClassLoader().getResourceAsStream("proxy.properties")) {
            if (in == null) {
                throw new IOException("proxy.properties not found");
            }
            proxyProperties.load(in);
        } catch (final IOException e) {
            throw new RuntimeException("Cannot find proxy.properties in classpath!", e);
        }

        // The proxy host and port are set only as a pair. These are JVM-wide system properties, so
        // they affect every HTTP connection in the process, not just this service.
        if (proxyProperties.containsKey(PROXY_HOST) && proxyProperties.containsKey(PROXY_PORT)) {
            System.setProperty(PROXY_HOST, proxyProperties.getProperty(PROXY_HOST));
            System.setProperty(PROXY_PORT, proxyProperties.getProperty(PROXY_PORT));
        }

        // The non-proxy host list is set independently of whether a proxy host is configured.
        if (proxyProperties.containsKey(NON_PROXY_HOSTS)) {
            System.setProperty(NON_PROXY_HOSTS, proxyProperties.getProperty(NON_PROXY_HOSTS));
        }
    }

    /**
     * Initializes the properties for a incoming mail account.
     *
     * @param account the {@link EmailAccount} containing the relevant settings
     * @return the properties for the incoming mail server
     */
    protected Properties initInProperties(final EmailAccount account) {
        final String inType = account.getIncomingMailserverType();
        final String inHost = account.getIncomingMailServerHost();
        final int inPort = account.getIncomingMailServerPort();
        final boolean debug = account.isIncomingMailServerDebugMode();

        final Properties properties = new Properties();
        // Keys depend on the protocol name, so a type of "imaps" gives "mail.imaps.host" and
        // "mail.imaps.port".
        properties.put("mail." + inType + ".host", inHost);
        properties.put("mail." + inType + ".port", inPort);
        properties.put("mail.debug", String.valueOf(debug));
        return properties;
    }

    /**
     * Initializes the properties for a outgoing mail account.
     *
     * @param account the {@link EmailAccount} containing the relevant settings
     * @return the properties for the outgoing mail server
     */
    protected Properties initOutProperties(final EmailAccount account) {
        final String outHost = account.getOutgoingMailServerHost();
        final int outPort = account.getOutgoingMailServerPort();
        final boolean debug = account.isOutgoingMailServerDebugMode();
        final boolean sslEnable = account.isOutgoingMailServerSSLEnable();

        final Properties properties = new Properties();
        properties.put("mail.transport.protocol", account.getOutgoingMailserverType());
        properties.put("mail.smtp.host", outHost);
        // The generic mail.host and mail.port act as fallbacks when no protocol-specific key
        // applies.
        properties.put("mail.host", outHost);
        properties.put("mail.smtp.port", outPort);
        properties.put("mail.port", outPort);
        properties.put("mail.smtp.ssl.enable", sslEnable);
        properties.put("mail.debug", String.valueOf(debug));
        return properties;
    }

    /**
     * Sends the given {@link Email} to the recipient.
     *
     * @param email   the {@link Email} to send
     * @param account the {@link EmailAccount} to use for sending the email
     * @throws {@link EmailException} if an error occurred during sending of the email
     */
    @Override
    public void sendEmail(final Email email, final EmailAccount account) throws EmailException {
        try {
            final Properties outProperties = initOutProperties(account);
            Authenticator outAuth = null;
            final String outUser = account.getOutgoingMailServerUser();
            final String outPassword = account.getOutgoingMailServerPassword();
            // create a user/password authenticator for the email server
            if (outUser != null && outUser.length() > 0 && outPassword != null && outPassword.length() > 0) {

                outAuth = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(outUser, outPassword);
                    }
                };

                outProperties.put("mail.smtp.auth", "true");
            }

            // create the session for sending the email
            final Session session = Session.getInstance(outProperties, outAuth);
            // create the email message
            final MimeMessage message = new MimeMessage(session);

            // set the email sender
            Address sender = null;

            if (email.getSender() != null) {
                sender = new InternetAddress(email.getSender());
            }

            message.setSender(sender);
            message.setFrom(sender);

            // set the email subject
            message.setSubject(email.getSubject());

            // add recipient addresses
            if (email.getRecipients() != null) {
                for (final String s : email.getRecipients()) {
                    final Address toRecipient = new InternetAddress(s);
                    message.addRecipient(Message.RecipientType.TO, toRecipient);
                }
            }

            // add cc addresses
            if (email.getCcRecipients() != null) {
                for (final String s : email.getCcRecipients()) {
                    final Address ccRecipient = new InternetAddress(s);
                    message.addRecipient(Message.RecipientType.CC, ccRecipient);
                }
            }

            // add bcc addresses
            if (email.getBccRecipients() != null) {
                for (final String s : email.getBccRecipients()) {
                    final Address bccRecipient = new InternetAddress(s);
                    message.addRecipient(Message.RecipientType.BCC, bccRecipient);
                }
            }

            // set the body and attachment
            if (email.getAttachmentCount() != 0) {
                final MimeMultipart content = new MimeMultipart();

                final MimeBodyPart body = new MimeBodyPart();
                body.setText(email.getContent(), email.getCharset(), email.isHTML() ? "html" : "plain");
                content.addBodyPart(body);

                if (email.getAttachments() != null) {
                    for (final EmailAttachment attachment : email.getAttachments()) {
                        final MimeBodyPart part = new MimeBodyPart();
                        part.setContent(attachment.getData(), attachment.getContentType());
                        part.setFileName(attachment.getFilename());
                        content.addBodyPart(part);
                    }

                }

                message.setContent(content);
            } else {
                message.setText(email.getContent(), email.getCharset(), email.isHTML() ? "html" : "plain");
            }

            LOG.debug("Sending email to " + email.getRecipients());
            Transport.send(message);
        } catch (final Exception e) {
            throw new EmailException("Error sending email!", e);
        }
    }

    /**
     * Tries to receive emails via the specified email account.
     *
     * @param account the {@link EmailAccount} to use for receiving emails
     * @param emailFilter the implementation of an {@link IEmailFilter} or <i>null</i> if not using
     *            a filter
     * @return the collection of {@link Email}
     * @throws {@link EmailException} if an error occurs while receiving emails
     */
    @Override
    public Collection<Email> receiveEmails(final EmailAccount account, final IEmailFilter emailFilter) throws EmailException {
        final Collection<Email> emails;

        // The lock is static, so receive calls from every instance of this class are serialized;
        // sending does not take it.
        synchronized (sync) {
            Store store = null;
            Folder folder = null;

            try {
                final Properties inProperties = initInProperties(account);
                Authenticator inAuth = null;
                final String inUser = account.getIncomingMailServerUser();
                final String inPassword = account.getIncomingMailServerPassword();

                // create a user/password authenticator for the email server
                if (inUser != null && inUser.length() > 0 && inPassword != null && inPassword.length() > 0) {

                    inAuth = new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(inUser, inPassword);
                        }
                    };
                }

                final Session session = Session.getInstance(inProperties, inAuth);
                store = session.getStore(account.getIncomingMailserverType());
                store.connect();
                folder = store.getFolder("inbox");
                // Read-only mode leaves message flags as they were, and close(false) below
                // expunges nothing.
                folder.open(Folder.READ_ONLY);
                emails = new ArrayList<Email>();

                // JavaMail numbers messages from 1 to getMessageCount(), so this walks from the
                // highest number down and the result lists messages in reverse folder order.
                for (int i = folder.getMessageCount(); i > 0; i--) {
                    final Message message = folder.getMessage(i);

                    Date date = message.getReceivedDate();

                    // Some stores give no received date, so the "date" header is parsed instead;
                    // with neither, the whole receive fails and nothing collected so far is
                    // returned.
                    if (date == null) {
                        final String[] strDate = message.getHeader("date");

                        if (strDate != null && strDate.length > 0) {
                            date = parseDate(strDate[0]);
                        } else {
                            // This exception is thrown inside the try, so the catch below wraps it
                            // once more in a second EmailException.
                            throw new EmailException("Error importing mails! No date can be determined!");
                        }
                    }

                    Email email = parseMessage(message, date);

                    if (emailFilter != null) {
                        // A filter drops a message by returning null; it may also return a
                        // different Email, which is the one collected.
                        email = emailFilter.filter(email);

                        if (email != null) {
                            emails.add(email);
                        }
                    } else {
                        emails.add(email);
                    }
                }

                folder.close(false);
                store.close();
            } catch (final Exception e) {
                throw new EmailException("Error receiving email!", e);
            } finally {
                // after a failure the folder and store are still open, so they are closed here
                try {
                    if (folder != null && folder.isOpen()) {
                        folder.close(false);
                    }
                } catch (final MessagingException e) {
                }
                try {
                    if (store != null) {
                        store.close();
                    }
                } catch (final MessagingException e) {
                }
            }
        }

        return emails;
    }

    /**
     * Parses the date which is received as a header item for an imap folder. An example well
     * formated date: Mon, 17 Oct 2011 13:30:09 +0200
     *
     * @param date the date as String
     * @return the parsed date
     */
    private Date parseDate(final String date) {
        final List<String> months = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");
        // Splitting "Mon, 17 Oct 2011 13:30:09 +0200" on spaces gives day "17", month "Oct", year
        // "2011", time "13:30:09" and the time zone "+0200".
        String[] para = date.split(" ");
        final int day = Integer.parseInt(para[1]);
        // The list is zero-based, matching GregorianCalendar months: "Oct" gives 9.
        final int month = months.indexOf(para[2]);
        final int year = Integer.parseInt(para[3]);
        final String time = para[4];
        final TimeZone zone = TimeZone.getTimeZone("GMT" + para[5]);
        para = time.split(":");
        final int hour = Integer.parseInt(para[0]);
        final int minute = Integer.parseInt(para[1]);
        final int second = Integer.parseInt(para[2]);

        final GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        calendar.setTimeZone(zone);
        return calendar.getTime();
    }

    /**
     * Converts the read addresses into a list.
     *
     * @param addresses the JavaMail addresses
     * @return the collection of email addresses
     */
    private Collection<String> convertAddresses(final Address[] addresses) {
        final ArrayList<String> emails = new ArrayList<String>();

        if (addresses != null) {
            for (final Address address : addresses) {
                emails.add(address.toString());
            }
        }

        return emails;
    }

    /**
     * Retrieves the {@link Email} information from the given {@link Message}.
     *
     * @param msg         the message from which to extract the information
     * @param receiveDate the date and time when the message was received
     * @return the {@link Email}
     * @throws Exception if an error occurs while extracting the {@link Email} information
     */
    private Email parseMessage(final Message msg, final Date receiveDate) throws Exception {
        final Email email = new Email();
        // Only the first From address is kept. A message with no From has no sender.
        email.setSender(convertAddresses(msg.getFrom()).stream().findFirst().orElse(null));
        email.setRecipients(convertAddresses(msg.getAllRecipients()));
        email.setSubject(msg.getSubject());
        email.setReceiveDate(receiveDate);

        // Non-multipart content is cast to String, so it must be a text body.
        if (msg.getContent() instanceof Multipart) {
            parseMultipart((Multipart) msg.getContent(), email);
        } else {
            email.setContent((String) msg.getContent());
        }

        return email;
    }

    /**
     * Parses the read {@link Multipart} for email information.
     *
     * @param part  the part of the {@link Message}
     * @param email the {@link Email} to fill with the parsed information
     * @throws Exception is thrown if an error occurs while parsing
     */
    private void parseMultipart(final Multipart part, final Email email) throws Exception {
        for (int i = 0; i < part.getCount(); i++) {
            final BodyPart bp = part.getBodyPart(i);

            // With useHTML, a text/plain part is used only while no content is set, and a later
            // text/html part overwrites it. Without useHTML, every text/plain part is appended in
            // order.
            if (bp.getContentType().startsWith("text/plain") && (!useHTML || email.getContent() == null)) {
                email.setContent((email.getContent() == null ? "" : email.getContent()) + bp.getContent());
            } else if (bp.getContentType().startsWith("text/html") && useHTML) {
                email.setContent(bp.getContent().toString());
            } else if (bp.getContentType().startsWith("multipart/alternative")) {
                parseMultipart((Multipart) bp.getContent(), email);
            } else {
                // readAttachment throws when reading fails, which fails the whole receive.
                final byte[] data = readAttachment(bp.getInputStream());
                email.addAttachment(new EmailAttachment(bp.getFileName(), bp.getContentType(), data));
            }
        }
    }

    /**
     * Reads the attachment.
     *
     * @param is the {@link InputStream}
     * @return the attachment
     * @throws IOException if the attachment cannot be read
     */
    private byte[] readAttachment(final InputStream is) throws IOException {
        final int BLOCK_SIZE = 1024;

        try {
            final byte[] buf = new byte[BLOCK_SIZE];
            int count = is.read(buf);
            byte[] content = new byte[0];

            // a short read does not mean the end of the stream, so read until -1
            while (count != -1) {
                final byte[] tmp = content;
                content = new byte[content.length + count];
                System.arraycopy(tmp, 0, content, 0, tmp.length);
                System.arraycopy(buf, 0, content, tmp.length, count);
                count = is.read(buf);
            }

            return content;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * Specifies if received messages are HTML with their plain text version.
     *
     * @param useHTML
     *            <i>true</i> if the returned message shall be HTML or <i>false</i> for plain text
     */
    public void setUseHTML(final boolean useHTML) {
        this.useHTML = useHTML;
    }

}
