/*
 * Runs JavaMailEmailService against an in-process GreenMail server that offers SMTP, POP3 and
 * IMAP, with a mailbox for bob. Every test gets a fresh server, because JUnit builds a new test
 * instance per method and start and stop bracket each one. Messages either go out through
 * sendEmail over SMTP and are inspected via GreenMail, or are put straight into bob's mailbox with
 * deliver and read back through receiveEmails. The helpers build accounts, e-mails and messages so
 * each test states only what differs.
 */
package com.galrivio.email.javamail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.email.api.Email;
import com.galrivio.email.api.EmailAccount;
import com.galrivio.email.api.EmailAttachment;
import com.galrivio.email.api.EmailException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JavaMailEmailServiceTest {
    /**
     * dynamicPort picks free ports so runs do not collide with anything already bound. The real
     * ports are read back through getImap, getSmtp and getPop3.
     */
    private final GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
    private final JavaMailEmailService service = new JavaMailEmailService();
    private GreenMailUser bob;

    @BeforeEach
    void start() {
        greenMail.start();
        bob = greenMail.setUser("bob@localhost", "bob", "secret");
    }

    @AfterEach
    void stop() {
        greenMail.stop();
    }

    /**
     * The incoming side logs in as bob. The outgoing side sets no user, password or SSL, and sends
     * still succeed here. Tests that send nothing pass an outPort of 0.
     */
    private EmailAccount account(final String inType, final int inPort, final int outPort) {
        final EmailAccount account = new EmailAccount();
        account.setIncomingMailserverType(inType);
        account.setIncomingMailServerHost("localhost");
        account.setIncomingMailServerPort(inPort);
        account.setIncomingMailServerUser("bob");
        account.setIncomingMailServerPassword("secret");
        account.setOutgoingMailserverType("smtp");
        account.setOutgoingMailServerHost("localhost");
        account.setOutgoingMailServerPort(outPort);
        return account;
    }

    private EmailAccount imap() {
        return account("imap", greenMail.getImap().getPort(), greenMail.getSmtp().getPort());
    }

    private Email email(final String subject, final String content) {
        final Email email = new Email();
        email.setSender("alice@localhost");
        email.setRecipients(List.of("bob@localhost"));
        email.setSubject(subject);
        email.setContent(content);
        return email;
    }

    /**
     * Stores the message in bob's mailbox directly, bypassing SMTP. A Multipart becomes the body,
     * and any other content is cast to String and set as plain text.
     */
    private MimeMessage deliver(final String subject, final Object content) throws Exception {
        final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("alice@localhost");
        message.setRecipients(MimeMessage.RecipientType.TO, "bob@localhost");
        message.setSubject(subject);
        if (content instanceof Multipart) {
            message.setContent((Multipart) content);
        } else {
            message.setText((String) content);
        }
        bob.deliver(message);
        return message;
    }

    /**
     * Counts every stored message whose receiving user has this address, so a Bcc recipient is
     * counted even though no header names them.
     */
    private long inboxSize(final String address) {
        return greenMail.findReceivedMessages(u -> u.getEmail().equals(address), m -> true).count();
    }

    @Test
    void initSetsTheProxyFromProxyProperties() {
        // init sets JVM-wide system properties, and they stay set for any later test in the same
        // run.
        service.init();

        assertEquals("proxy.example.test", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("localhost", System.getProperty("http.nonProxyHosts"));
    }

    @Test
    void unreachableServerEndsInEmailException() throws Exception {
        final int closedPort;
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves a
        // port that nothing listens on, so both connection attempts below are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final EmailAccount account = account("imap", closedPort, closedPort);

        assertThrows(EmailException.class, () -> service.sendEmail(email("Hi", "Hello"), account));
        assertThrows(EmailException.class, () -> service.receiveEmails(account, null));
    }

    @Test
    void sendReachesToCcAndBccOnce() throws Exception {
        greenMail.setUser("carol@localhost", "carol", "secret");
        greenMail.setUser("dave@localhost", "dave", "secret");
        final Email email = email("Hi", "Hello Bob");
        email.setCcRecipients(List.of("carol@localhost"));
        email.setBccRecipients(List.of("dave@localhost"));

        service.sendEmail(email, imap());

        // One copy in each inbox shows that To, Cc and Bcc were all handed to SMTP and none of
        // them twice.
        assertEquals(1, inboxSize("bob@localhost"));
        assertEquals(1, inboxSize("carol@localhost"));
        assertEquals(1, inboxSize("dave@localhost"));
        final MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("alice@localhost", received.getFrom()[0].toString());
        assertEquals("Hi", received.getSubject());
        // Without attachments the body arrives as a plain String, not a Multipart.
        assertEquals("Hello Bob", received.getContent());
    }

    @Test
    void sendWithAttachmentKeepsBodyAndAttachment() throws Exception {
        final Email email = email("Files", "See attached");
        email.addAttachment(new EmailAttachment("a.bin", "application/octet-stream", new byte[] {1, 2, 3}));

        service.sendEmail(email, imap());

        // With an attachment the message is multipart: part 0 holds the text and part 1 holds the
        // file.
        final Multipart content = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        assertEquals("See attached", content.getBodyPart(0).getContent());
        final BodyPart attachment = content.getBodyPart(1);
        assertEquals("a.bin", attachment.getFileName());
        // Compared with startsWith because the header may carry parameters after the type.
        assertTrue(attachment.getContentType().startsWith("application/octet-stream"));
        assertArrayEquals(new byte[] {1, 2, 3}, attachment.getInputStream().readAllBytes());
    }

    @Test
    void receiveOverImapListsNewestFirst() throws Exception {
        // Has no From header, to check that a missing sender maps to null instead of failing the
        // receive.
        final MimeMessage anonymous = new MimeMessage(Session.getInstance(new Properties()));
        anonymous.setText("no sender");
        bob.deliver(anonymous);
        deliver("first", "one");
        final MimeMultipart mixed = new MimeMultipart();
        final MimeBodyPart text = new MimeBodyPart();
        text.setText("two");
        mixed.addBodyPart(text);
        final MimeBodyPart file = new MimeBodyPart();
        file.setContent("data", "text/csv");
        file.setFileName("a.csv");
        mixed.addBodyPart(file);
        deliver("second", mixed);

        // Messages were delivered oldest first as anonymous, first, second. The expected list is
        // the reverse, so index 0 is second and index 2 is the anonymous one.
        final List<Email> emails = new ArrayList<>(service.receiveEmails(imap(), null));

        assertEquals(3, emails.size());
        final Email newest = emails.get(0);
        assertEquals("second", newest.getSubject());
        assertEquals("alice@localhost", newest.getSender());
        assertEquals(List.of("bob@localhost"), newest.getRecipients());
        // In a mixed multipart the text part becomes the content and the part with a file name
        // becomes an attachment.
        assertEquals("two", newest.getContent());
        final EmailAttachment attachment = newest.getAttachments().iterator().next();
        assertEquals("a.csv", attachment.getFilename());
        // getBytes uses the default charset, which for these four ASCII letters gives the same
        // four bytes either way.
        assertArrayEquals("data".getBytes(), attachment.getData());
        assertEquals("one", emails.get(1).getContent());
        assertNull(emails.get(2).getSender());
        assertEquals("no sender", emails.get(2).getContent());
    }

    @Test
    void receiveOverPop3ReadsTheDateHeaderWithItsZone() throws Exception {
        final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("alice@localhost");
        message.setSubject("dated");
        message.setText("old");
        // saveChanges runs before the Date header is set, so the header that gets delivered is
        // exactly the string below.
        message.saveChanges();
        message.setHeader("Date", "Mon, 17 Oct 2011 13:30:09 +0200");
        bob.deliver(message);

        // POP3 account whose outgoing port is 0, since nothing is sent.
        final Email email = service.receiveEmails(account("pop3", greenMail.getPop3().getPort(), 0), null).iterator().next();

        assertEquals("dated", email.getSubject());
        // 13:30:09 at +0200 is 11:30:09 UTC, so a match shows the zone offset was applied rather
        // than dropped.
        assertEquals(Instant.parse("2011-10-17T11:30:09Z"), email.getReceiveDate().toInstant());
    }

    @Test
    void filterDropsOrReplacesMessages() throws Exception {
        deliver("drop", "one");
        deliver("keep", "two");

        // The filter drops "drop" by returning null and answers "keep" with a new Email that
        // carries over only the content.
        final List<Email> emails = new ArrayList<>(service.receiveEmails(imap(),
                email -> email.getSubject().equals("drop") ? null : email("replaced", email.getContent())));

        assertEquals(1, emails.size());
        assertEquals("replaced", emails.get(0).getSubject());
        assertEquals("two", emails.get(0).getContent());

        // a failing filter fails the receive, which still logs out of the server
        final EmailAccount account = imap();
        // Debug output goes to System.out, which is swapped for a buffer here and restored in
        // finally so later output prints normally.
        account.setIncomingMailServerDebugMode(true);
        final PrintStream out = System.out;
        final ByteArrayOutputStream debug = new ByteArrayOutputStream();
        System.setOut(new PrintStream(debug, true));
        try {
            assertThrows(EmailException.class, () -> service.receiveEmails(account, email -> {
                throw new IllegalStateException("filter failed");
            }));
        } finally {
            System.setOut(out);
        }
        // LOGOUT in the IMAP trace shows the connection was closed even though the filter threw.
        assertTrue(debug.toString().contains("LOGOUT"));
    }

    @Test
    void useHTMLChoosesBetweenAlternativeParts() throws Exception {
        final MimeMultipart alternative = new MimeMultipart("alternative");
        final MimeBodyPart plain = new MimeBodyPart();
        plain.setText("plain");
        alternative.addBodyPart(plain);
        final MimeBodyPart html = new MimeBodyPart();
        html.setText("<b>html</b>", null, "html");
        alternative.addBodyPart(html);
        deliver("both", alternative);

        // By default the text/html alternative wins. The message stays on the server, so the
        // second receive sees it again and, after setUseHTML(false), takes the plain part instead.
        assertEquals("<b>html</b>", service.receiveEmails(imap(), null).iterator().next().getContent());
        service.setUseHTML(false);
        assertEquals("plain", service.receiveEmails(imap(), null).iterator().next().getContent());
    }
}
