package com.android.MiEasyMode.ESMS.transaction;

import com.google.android.mms.MmsException;

/**
 * Sends a message that the sender was made with.
 */
public interface MessageSender {
    /** True when the message was handed on. */
    boolean sendMessage(long token) throws MmsException;
}
