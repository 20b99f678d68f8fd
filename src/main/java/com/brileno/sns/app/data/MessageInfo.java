/*
 * Converts a chat message between three forms: a network bean, a database cursor row and the
 * ContentValues used to write that row. The table stores each message from the current account's
 * point of view, as the other party's id plus a mailbox flag (inbox or outbox), rather than as a
 * sender and a receiver. The static helpers build WHERE clauses and their argument arrays, always
 * scoped to the current account's open ID. They then count, mark or delete that account's messages
 * through the shared ContentProvider instance.
 */
package com.brileno.sns.app.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.brileno.sns.app.http.bean.MessageBean;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

import java.io.Serializable;

public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int MAILBOX_INBOX = 0;
    public static final int MAILBOX_OUTBOX = 1;

    private String sender;
    private String receiver;
    private long sendTime;
    private String content;
    private String owner;
    private boolean newMsg;

    public MessageInfo(MessageBean message) {
        sender = message.getSender();
        receiver = message.getReceiver();
        sendTime = message.getSendTime();
        content = message.getContent();
        owner = TencentManager.getInstance().getOpenID();

        Integer status = message.getStatus();
        // A message counts as new only if the owner did not send it and its status is missing or
        // 0; a message sent by the owner is never new, whatever its status.
        newMsg = !Utils.isEqual(sender, owner) && (status == null || status.intValue() == 0);
    }

    public MessageInfo(Cursor cursor) {
        newMsg = cursor.getInt(cursor.getColumnIndex("msg_new")) == 1;
        owner = cursor.getString(cursor.getColumnIndex("message_ownerid"));
        String user = cursor.getString(cursor.getColumnIndex("msg_userid"));
        int mailbox = cursor.getInt(cursor.getColumnIndex("msg_mailbox"));
        // Inbox rows store the sender in msg_userid and outbox rows store the receiver, so the
        // owner fills the other side; a mailbox value other than 0 or 1 makes both sender and
        // receiver the owner.
        sender = mailbox == MAILBOX_INBOX ? user : owner;
        receiver = mailbox == MAILBOX_OUTBOX ? user : owner;
        sendTime = cursor.getLong(cursor.getColumnIndex("msg_time"));
        content = cursor.getString(cursor.getColumnIndex("msg_content"));
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("msg_new", newMsg ? 1 : 0);
        values.put("msg_content", content);
        values.put("message_ownerid", owner);
        // The mailbox is derived from the receiver: a message to the owner is inbox, anything else
        // outbox, so a message the owner sent to themselves is stored as inbox.
        values.put("msg_mailbox", Utils.isEqual(receiver, owner) ? MAILBOX_INBOX
                : MAILBOX_OUTBOX);
        // Stores the other party in the same way, so a row read back through the cursor
        // constructor gives the same sender and receiver.
        values.put("msg_userid", Utils.isEqual(receiver, owner) ? sender : receiver);
        values.put("msg_time", sendTime);
        return values;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public long getSendTime() {
        return sendTime;
    }

    public String getContent() {
        return content;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isNewMsg() {
        return newMsg;
    }

    public static int getNewMsgCount() {
        Cursor c = null;
        try {
            // Counts the owner's rows in message_view whose msg_new is 1; a null cursor counts as
            // 0, and the finally block closes the cursor on every path.
            c = ContentProvider.getInstance().query("message_view", null,
                    toStatusSelection(), toStatusSelectionArgs(1/* new */), null);
            return c == null ? 0 : c.getCount();
        } finally {
            if (c != null)
                c.close();
        }
    }

    public static String toStatusSelection() {
        return "message_ownerid=? and msg_new=?";
    }

    public static String[] toStatusSelectionArgs(int status) {
        return new String[] {
                TencentManager.getInstance().getOpenID(), String.valueOf(status)
        };
    }

    public static String toUserSelection() {
        return "message_ownerid=? and msg_userid=?";
    }

    public static String[] toUserSelectionArgs(String user) {
        return new String[] {
                TencentManager.getInstance().getOpenID(), user
        };
    }

    public static String toUsSelection() {
        return "message_ownerid=? and msg_new=? and msg_userid=?";
    }

    /**
     * The array order (owner, status, user) must match the placeholder order in toUsSelection, or
     * the query would compare the user id against msg_new.
     */
    public static String[] toUsSelectionArgs(String user, int status) {
        return new String[] {
                TencentManager.getInstance().getOpenID(), String.valueOf(status), user
        };
    }

    public static boolean markAllSeen() {
        ContentValues values = new ContentValues();
        values.put("msg_new", 0);
        // Returns true only if at least one row was updated, so it is false when the owner had no
        // new messages.
        return ContentProvider.getInstance().update("message", values,
                MessageInfo.toStatusSelection(), MessageInfo.toStatusSelectionArgs(1/* new */)) > 0;
    }

    public static boolean markAllSeen(String user) {
        ContentValues values = new ContentValues();
        values.put("msg_new", 0);
        return ContentProvider.getInstance().update("message", values,
                MessageInfo.toUsSelection(), MessageInfo.toUsSelectionArgs(user, 1/* new */)) > 0;
    }

    public static boolean deleteAll(String user) {
        // Removes every message, in both mailboxes, exchanged between the current owner and the
        // given user.
        return ContentProvider.getInstance().delete("message",
                MessageInfo.toUserSelection(), MessageInfo.toUserSelectionArgs(user)) > 0;
    }
}
