package com.ralverio.phoneleashfree;

import android.content.Context;

import com.ralverio.phoneleashfree.model.EmailQueue;
import com.sun.mail.smtp.SMTPTransport;

import javax.mail.MessagingException;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;

/**
 * Handles processing logic when an email was successfully sent (messageDelivered)
 * or when an error prevented sending (messageNotDelivered and messagePartiallyDelivered).
 * Removes the email from the EmailQueue when successful, or clears its processing flag when sending failed.
 */
public class PhoneLeashEmailListener implements ConnectionListener, TransportListener {
    private Context context = null;
    /**
     * Key of the email in EmailQueue that this listener reports on. Each listener tracks one
     * queued email.
     */
    private String key = null;

    public PhoneLeashEmailListener(String key, Context context) {
        this.context = context;
        this.key = key;
    }

    /**
     * On partial or failed delivery the email stays queued. Clearing its processing flag lets a
     * later pass pick it up again.
     */
    @Override
    public void messagePartiallyDelivered(TransportEvent e) {
        PhoneLeashLogger.log("Transport: messagePartiallyDelivered");
        closeTransport((SMTPTransport) e.getSource());
        EmailQueue.newInstance(context).setEmailProcessing(key, false); /* Unclog the queue */
    }

    @Override
    public void messageNotDelivered(TransportEvent e) {
        PhoneLeashLogger.log("Transport: messageNotDelivered");
        closeTransport((SMTPTransport) e.getSource());
        EmailQueue.newInstance(context).setEmailProcessing(key, false); /* Unclog the queue */
    }

    @Override
    public void messageDelivered(TransportEvent e) {
        PhoneLeashLogger.log(key + ": Transport: messageDelivered");
        SMTPTransport smtp = (SMTPTransport)e.getSource();
        if (smtp != null)
        {
            // Detaching first means the transport no longer holds a reference to this listener
            // once it is closed.
            smtp.removeConnectionListener(this);
            smtp.removeTransportListener(this);
        }

        /* Close the connection so neither it nor this listener is left dangling in memory. */
        closeTransport(smtp);

        // Without a context the queue cannot be reached, so the delivered email stays queued.
        if( this.context != null ) {
            EmailQueue.newInstance(context).remove(key);
        }
    }

    @Override public void opened(ConnectionEvent e) {
        PhoneLeashLogger.log("Transport: opened");
    }

    @Override public void disconnected(ConnectionEvent e) {
        PhoneLeashLogger.log("Transport: disconnected");
    }

    @Override public void closed(ConnectionEvent e) {
        PhoneLeashLogger.log("Transport: closed");
    }

    /**
     * Close errors are only logged, so the queue update that follows still runs.
     */
    private void closeTransport(SMTPTransport smtp) {
        try {
            smtp.close();
        } catch (MessagingException ex) {
            PhoneLeashLogger.log("Closing SMTPTransport: " + ex.getMessage());
        }
    }
}
