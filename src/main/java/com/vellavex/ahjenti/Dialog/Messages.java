/*
 * Holds one message's fields as public strings, set once by the constructor.
 */
package com.vellavex.ahjenti.Dialog;

public class Messages {
    public String messageID;
    public String date;
    public String message;
    public String subject;
    public String status;

    public Messages(String mMessageID, String mSubject, String mDate, String mMessage, String mStatus) {
        messageID = mMessageID;
        // Backslashes are stripped from the date, so "a\/b" is stored as "a/b"; a null date
        // throws.
        date = mDate.replace("\\","");
        subject = mSubject;
        status = mStatus;
        message = mMessage;
    }
}
