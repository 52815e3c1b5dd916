/*
 * Command-line driver that reads an account from a properties file, sends one message built from
 * the arguments, then prints every e-mail read back from the inbox. Properties are looked up by
 * the key constants imported from JavaMailEmailService, so the file must use those keys. init must
 * run before sendEmail and receiveEmails.
 */
package com.galrivio.email.example;

import static com.galrivio.email.javamail.JavaMailEmailService.*;

import com.galrivio.email.api.Email;
import com.galrivio.email.api.EmailAccount;
import com.galrivio.email.api.EmailAttachment;
import com.galrivio.email.javamail.JavaMailEmailService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Sends one e-mail with the account of a properties file and prints the inbox.
 * Arguments: account.properties recipient subject text [file to attach ...]
 */
public class SendAndReceiveExample {

    public static void main(final String[] args) throws Exception {
        final Properties settings = new Properties();
        // args[0] is the properties file. try-with-resources closes the stream even when load
        // fails.
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        final EmailAccount account = new EmailAccount();
        account.setIncomingMailserverType(settings.getProperty(MAIL_IN_TYPE));
        account.setIncomingMailServerHost(settings.getProperty(MAIL_IN_HOST));
        // Integer.parseInt throws NumberFormatException when the key is absent or not a number. By
        // contrast, parseBoolean below yields false for an absent key.
        account.setIncomingMailServerPort(Integer.parseInt(settings.getProperty(MAIL_IN_PORT)));
        account.setIncomingMailServerUser(settings.getProperty(MAIL_IN_USER));
        account.setIncomingMailServerPassword(settings.getProperty(MAIL_IN_PASSWORD));
        account.setIncomingMailServerDebugMode(Boolean.parseBoolean(settings.getProperty(MAIL_IN_DEBUG)));
        account.setOutgoingMailserverType(settings.getProperty(MAIL_OUT_TYPE));
        account.setOutgoingMailServerHost(settings.getProperty(MAIL_OUT_HOST));
        account.setOutgoingMailServerPort(Integer.parseInt(settings.getProperty(MAIL_OUT_PORT)));
        account.setOutgoingMailServerUser(settings.getProperty(MAIL_OUT_USER));
        account.setOutgoingMailServerPassword(settings.getProperty(MAIL_OUT_PASSWORD));
        account.setOutgoingMailServerSSLEnable(Boolean.parseBoolean(settings.getProperty(MAIL_OUT_SSLENABLE)));
        account.setOutgoingMailServerDebugMode(Boolean.parseBoolean(settings.getProperty(MAIL_OUT_DEBUG)));

        final JavaMailEmailService service = new JavaMailEmailService();
        // the container calls this for @PostConstruct
        service.init();

        final Email email = new Email();
        // The sender comes from the properties file, not from the arguments.
        email.setSender(settings.getProperty(MAIL_OUT_SENDER));
        email.setRecipients(List.of(args[1]));
        email.setSubject(args[2]);
        email.setContent(args[3]);
        // Arguments from index 4 on are files. With exactly four arguments the sublist is empty
        // and nothing is attached. With fewer, main fails earlier with
        // ArrayIndexOutOfBoundsException.
        for (final String file : Arrays.asList(args).subList(4, args.length)) {
            final Path path = Path.of(file);
            // probeContentType returns null when no type can be determined, which is why
            // octet-stream is the fallback. readAllBytes loads the whole file into memory.
            final String type = Files.probeContentType(path);
            email.addAttachment(new EmailAttachment(path.getFileName().toString(),
                    type == null ? "application/octet-stream" : type, Files.readAllBytes(path)));
        }
        service.sendEmail(email, account);
        System.out.println("Sent \"" + args[2] + "\" to " + args[1]);

        // A null filter keeps every message, as the service test also shows with three messages in
        // and three out.
        for (final Email received : service.receiveEmails(account, null)) {
            System.out.println(received.getReceiveDate() + " from " + received.getSender() + " to "
                    + received.getRecipients() + ": " + received.getSubject());
            System.out.println("  " + received.getContent());
            for (final EmailAttachment attachment : received.getAttachments()) {
                System.out.println("  attachment: " + attachment.getFilename());
            }
        }
    }
}
