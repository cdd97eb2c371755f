package com.ralverio.phoneleashfree.model;

/**
 * One email to send, as EmailQueue keeps it. The message id is also its key in the queue.
 */
public class Email {
    private final String emailTo;
    private final String emailFrom;
    private final String emailFromName;
    private final String emailSubject;
    private final String emailContent;
    private final String emailContentHtml;
    private final String emailMessageId;
    private final String[] emailAttachmentsArray;
    boolean processing = false;

    public Email(String emailTo, String emailFrom, String emailFromName, String emailSubject,
                 String emailContent, String emailContentHtml, String emailMessageId,
                 String[] emailAttachmentsArray) {
        this.emailTo = emailTo;
        this.emailFrom = emailFrom;
        this.emailFromName = emailFromName;
        this.emailSubject = emailSubject;
        this.emailContent = emailContent;
        this.emailContentHtml = emailContentHtml;
        this.emailMessageId = emailMessageId;
        this.emailAttachmentsArray = emailAttachmentsArray;
    }

    public String getEmailTo() { return emailTo; }
    public String getEmailFrom() { return emailFrom; }
    public String getEmailFromName() { return emailFromName; }
    public String getEmailSubject() { return emailSubject; }
    public String getEmailContent() { return emailContent; }
    public String getEmailContentHtml() { return emailContentHtml; }
    public String getEmailMessageId() { return emailMessageId; }
    public String[] getEmailAttachmentsArray() { return emailAttachmentsArray; }
}
