/*
 * Carries one message through the app: sender, recipient, body, id, SIM slot, attachments and
 * their content types, plus a command code and confirmation flags. The constructors format the
 * sender number and stamp the creation time. Everything else is filled in afterwards through
 * setters or the public fields. toString gives a one-line log form that lists attachment names
 * only when there are any.
 */
package com.ralverio.phoneleashfree.helpers;

import java.util.Arrays;

public class PhoneLeashMessage {

	//Public Commands
	public static final int NONE = 0;
	public static final int FORWARD = 1;
	public static final int REPLY = 2;
	/**
	 * SMS shares the value 2 with REPLY, so a command value of 2 cannot be told apart by its
	 * number alone.
	 */
	public static final int SMS = 2;
	public static final int MMS = 3;

    //Device Commands
    public static final int C2DM = 1;
    public static final int BATTERY = 3;
    public static final int CALLS = 4;
    public static final int CHANGE = 5;
    public static final int ENABLEALL = 6;
    public static final int LOCATE = 8;
    public static final int RING = 9;
    public static final int TEXTS = 10;
    public static final int START = 11;
    public static final int STOP = 12;
    public static final int WIFI = 13;
	public static final int ERROR = -1;
	public static final int PING = 99;
    public static final int ALLREPLIESTO = 20;
    public static final int PASSWORD = 21;
    public static final int OUTGOING = 22;
    public static final int DOLICENSECHECK = 23;
    public static final int SHOWNOTIFICATION = 24;
    public static final int UNKNOWN = 0;

	public String from = "";
	/**
	 * No constructor or setter in this class fills this, so it stays empty unless the public field
	 * is assigned directly.
	 */
	public String fromNumber = "";
	public String messageId = "";
	public String messageBody = "";
	public String slotIndex = "";
	public String to = "";
	public boolean isOutgoing = false;
	/**
	 * These start as empty arrays rather than null, though the setters below accept null.
	 */
	public String[] attachmentsArray = {};
	public String[] contentTypesArray = {};

    // MMS diagnostic values; null when not set.
    public MmsDiagnostic mmsDiagnostic = null;

    boolean confirm = false;
	boolean sendConfirm = false;
	boolean deliveryConfirm = false;
	public boolean priority = false;
	/**
	 * Set to the current time by the constructor; no accessor in this class exposes it.
	 */
	long timeMillis = 0L;
	int channel = 0;
	public int command = 0;
	String params = "";

    public PhoneLeashMessage(String from, String messageId, String messageBody, String slotIndex, int channel) {
        // Only the constructors format the number; setFrom stores its argument unchanged.
        this.from = PhoneLeashHelpers.formatPhoneNumber(from);
        this.messageId = messageId;
        this.messageBody = messageBody;
        this.slotIndex = slotIndex;
        this.channel = channel;
        this.timeMillis = System.currentTimeMillis();
    }

    public PhoneLeashMessage(String from, String messageId, String messageBody, int channel) {
        // Uses an empty slot index when none is known.
        this(from, messageId, messageBody, "", channel);
    }

	public void setTo(String to){
		this.to = to;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public void setConfirm(boolean status) {
		this.confirm = status;
	}
	
	public void setSendConfirm(boolean status){
		this.sendConfirm = status;
	}
	
	public void setDeliveryConfirm(boolean status){
		this.deliveryConfirm = status;
	}


    public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}

	public String getTo() {
		return to;
	}

    public String[] getAttachmentsArray() {
        return attachmentsArray;
    }

    public void setAttachmentsArray(String[] attachmentsArray) {
        this.attachmentsArray = attachmentsArray;
    }

    public String[] getContentTypesArray() {
        return contentTypesArray;
    }

    public void setContentTypesArray(String[] contentTypesArray) {
        this.contentTypesArray = contentTypesArray;
    }

    public boolean isConfirm(){
        return this.confirm;
    }

    public boolean isSendConfirm(){
        return this.sendConfirm;
    }

    public boolean isDeliveryConfirm(){
        return this.deliveryConfirm;
    }

	public int getChannel(){
		return channel;
	}

    public void setChannel(int channel){
        this.channel = channel;
    }

    public int getCommand(){
		return command;
	}

	public String getParams(){
		return params;
	}

	public void setParams(String value){
		params = value;
	}

    @Override
    public String toString(){
        // A null attachments array and an empty one both take the second branch, which prints a
        // length of 0 without calling Arrays.toString.
        if ((null != attachmentsArray) && (0 != attachmentsArray.length)) {
            return  "to = " + to +
                    ", from = " + from +
                    ", fromNumber = " + fromNumber +
                    ", messageId = " + messageId +
                    ", messageBody = " + messageBody +
                    ", command = " + command +
                    ", attachmentsArray.length = " + attachmentsArray.length + " " + Arrays.toString(attachmentsArray) +
                    ", slotIndex = " + slotIndex +
                    ", channel = " + channel;
        }

        // Both forms leave out contentTypesArray, isOutgoing, priority and params.
        return  "to = " + to +
                ", from = " + from +
                ", fromNumber = " + fromNumber +
                ", messageId = " + messageId +
                ", messageBody = " + messageBody +
                ", command = " + command +
                ", attachmentsArray.length = 0" +
                ", slotIndex = " + slotIndex +
                ", channel = " + channel;
    }
	
}
