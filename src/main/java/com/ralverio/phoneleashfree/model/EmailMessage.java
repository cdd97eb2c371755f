/*
 * Builds a ready-to-send MIME email from an Email record. The constructor picks a sender address,
 * sets tracking headers, the sender, a single recipient and a UTF-8 subject, then assembles a
 * multipart/mixed body: one plain-text/HTML alternative part followed by any attachment files from
 * the app's private files directory. Each javax.mail step wraps its checked exception in a plain
 * Exception that names the failing step, so callers only handle one exception type. getBaseHtml
 * supplies a format pattern for wrapping HTML content.
 */
package com.ralverio.phoneleashfree.model;

import android.content.Context;
import android.text.TextUtils;

import com.ralverio.phoneleashfree.PLApplication;
import com.ralverio.phoneleashfree.PhoneLeashLogger;
import com.ralverio.phoneleashfree.R;
import com.ralverio.phoneleashfree.helpers.PhoneLeashHelpers;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailMessage extends MimeMessage {
    public EmailMessage(Context context, Session mailSession, Email email) throws Exception {
        super(mailSession);

        String fromAddr = null;

        // The null check has to come before any getter call, because every later step reads from
        // email.
        if (email != null ) {
            // If the display name contains an "@", it is used as the address. This is only kept
            // when emailFrom has no "@" of its own.
            if (email.getEmailFromName().contains("@")) {
                fromAddr = email.getEmailFromName();
            }

            // An emailFrom that already holds an "@" is never used as the address. The configured
            // default sender replaces it, and this also overrides a choice made from the display
            // name.
            if (email.getEmailFrom() != null && email.getEmailFrom().contains("@")) {
                PhoneLeashLogger.log("EmailMessage(): Changing " + email.getEmailFrom() + " to sender@mailer.example");
                fromAddr = context.getResources().getString(R.string.default_from);
            } else if (TextUtils.isEmpty(fromAddr)) {
                /* Build the address from emailFrom and the domain of the default sender */
                fromAddr = (email.getEmailFrom() + "@" + context.getResources().getString(R.string.default_from).split("@")[1]).replace(",", ".");
                PhoneLeashLogger.log("EmailMessage(): fromAddr = " + fromAddr);
            }
        } else {
            throw new IllegalStateException("email parameter must be set, cannot be null");
        }

        String[] emailAttachmentsArray = email.getEmailAttachmentsArray();

        PhoneLeashLogger.log(Thread.currentThread().getId() + "|sendEmail(): Email parameters: " + " to |" + email.getEmailTo() + "| " + "subject |" + email.getEmailSubject() + "| " + "content |" + content + "| " + "fromName |" + email.getEmailFromName() + "| " + "messageId |" + email.getEmailMessageId() + "| attachments |" + ((emailAttachmentsArray == null) ? "null" : emailAttachmentsArray.length));

        //reference + device ID + email messageid

        try {
            // References and X-PhoneLeash carry the same value, which is the device ID joined to
            // the email's message ID.
            setHeader("References", "<" + PhoneLeashHelpers.getDeviceID(context) + "." + email.getEmailMessageId() + "@mailer.example>");
            setHeader("X-PhoneLeash", "<" + PhoneLeashHelpers.getDeviceID(context) + "." + email.getEmailMessageId() + "@mailer.example>");
            // The device header is only added when a device name is set. An empty name adds
            // nothing.
            if( PLApplication.getSettings().getDeviceName().length() != 0 ){
                setHeader("X-PhoneLeash-Device", PLApplication.getSettings().getDeviceName());
            }
            setHeader("Content-Type", "charset=UTF-8");

        } catch (MessagingException e) {
            throw new Exception("sendEmail(): MessagingException in setHeader(): ", e);
        }

        try {
            // Passing false selects non-strict parsing, so loosely formed addresses are still
            // accepted.
            InternetAddress from = new InternetAddress(fromAddr, false);
            // The display name is always the fromName, even when fromName also served as the
            // address.
            from.setPersonal(email.getEmailFromName());
            PhoneLeashLogger.log("sendEmail(): setting setFrom(): " + email.getEmailFromName());
            setFrom(from);
        } catch (UnsupportedEncodingException e) {
            throw new Exception("sendEmail(): UnsupportedEncodingException in setFrom(): ", e);
        } catch (MessagingException e) {
            throw new Exception("sendEmail(): MessagingException in setFrom(): ", e);
        }


        try {
            // Only one TO recipient is set. Any earlier recipients are replaced.
            setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(email.getEmailTo(), false));
        } catch (AddressException e) {
            throw new Exception("sendEmail(): AddressException in setRecipient(): ", e);
        } catch (MessagingException e) {
            throw new Exception("sendEmail(): MessagingException in setRecipient(): ", e);
        }

        //method to allow unicode
        try {
            setSubject(email.getEmailSubject(), "UTF-8");
        } catch (MessagingException e) {
            throw new Exception("sendEmail(): MessagingException in setSubject(): ", e);
        }

        //payload
        try {
            Multipart multipart = new MimeMultipart("mixed"); // main container
            Multipart alternative = new MimeMultipart("alternative"); // sub-container to use for the message body

            // The plain part is added before the HTML part. In multipart/alternative, clients
            // prefer the last part they can render, so HTML wins when it is present.
            MimeBodyPart plainTextMimeBodyPart = new MimeBodyPart();
            plainTextMimeBodyPart.setText(email.getEmailContent(), "UTF-8");

            PhoneLeashLogger.log("plainTextMimeBodyPart:" + plainTextMimeBodyPart.getContent().toString());
            alternative.addBodyPart(plainTextMimeBodyPart);

            //takes html
            MimeBodyPart contentMimeBodyPart = new MimeBodyPart();
            //only add the html part when there is html content
            if (!TextUtils.isEmpty(email.getEmailContentHtml())) {
                contentMimeBodyPart.setContent(email.getEmailContentHtml(), "text/html;charset=utf-8");
                alternative.addBodyPart(contentMimeBodyPart);
            }

            // The alternative container is wrapped in a single body part so it sits as the first
            // child of the mixed container, ahead of the attachments.
            MimeBodyPart alternativeBodyPart = new MimeBodyPart(); // wraps the "alternative" (plain text + html content) in a single body part
            alternativeBodyPart.setContent(alternative);
            multipart.addBodyPart(alternativeBodyPart);

            //attachment
            if (emailAttachmentsArray != null && emailAttachmentsArray.length > 0) {
                File file = null;
                MimeBodyPart fileBodyPart = null;
                FileDataSource fds[] = new FileDataSource[emailAttachmentsArray.length];
                int nFileCounter = 0;

                for (String fileName : emailAttachmentsArray) {
                    PhoneLeashLogger.log("Attaching file as MimeBodyPart:" + fileName);

                    fileBodyPart = new MimeBodyPart();
                    // Attachment names are resolved relative to the app's files directory.
                    // Existence is only logged, not checked here, so a nonexistent file only fails
                    // when the message data is read out.
                    file = new File(context.getFilesDir(), fileName);

                    //check if file exists
                    PhoneLeashLogger.log(file.getName() + ": exists=" + file.exists() + " canRead=" + file.canRead() + " canWrite=" + file.canWrite());

                    // The content type comes from FileDataSource, which derives it from the file
                    // name.
                    fds[nFileCounter] = new FileDataSource(file);
                    PhoneLeashLogger.log("Attaching: " + fds[nFileCounter].getFile().getAbsolutePath() + " Content type:" + fds[nFileCounter].getContentType());

                    fileBodyPart.setDataHandler(new DataHandler(fds[nFileCounter]));
                    // The stored file name doubles as the attachment name the recipient sees.
                    fileBodyPart.setFileName(fileName);
                    multipart.addBodyPart(fileBodyPart);

                    nFileCounter++;
                }
            } else {
                PhoneLeashLogger.log("NULL files");
            }

            this.setContent(multipart);

        } catch (MessagingException e) {
            throw new Exception("sendEmail(): MessagingException in setText(): ", e);
        }
    }

    /**
     * This returns a format pattern rather than finished HTML. Passed through String.format, each
     * %% becomes a literal % and %s takes the body. Used raw, the doubled signs would stay in the
     * output.
     */
    public static String getBaseHtml(){
        return "<p style=\"background-color:#eb6b00; PADDING-LEFT: 5%%; PADDING-RIGHT: 5%%; PADDING-TOP: 2%%; PADDING-BOTTOM: 2%%;" +
                "-moz-border-radius: 15px; border-radius: 15px;font-family:lucida console\">" +
                "%s</p><hr/>";
    }
}
