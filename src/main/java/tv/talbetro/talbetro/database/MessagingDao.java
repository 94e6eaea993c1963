/*
 * Stores messages in the messaging table and mirrors each message's status into a separate
 * message_status table through the inner MessageStatusTable helper. Status changes made through
 * updateStatus or resetStatuses write both tables; saveMessage and saveMessages write only the
 * messaging table. A caller can pass a list of known ids to findStatusNotIn to get a status record
 * for a message outside that list. It can then hand that record to removeMessage, which drops the
 * record and, for status 0, the message itself.
 */
package tv.talbetro.talbetro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.model.MessageStatus;

public class MessagingDao extends DatabaseAccess {
    public MessagingDao(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Uses ignore-on-conflict, so a message that clashes with a stored row leaves that row as it
     * was, including its status.
     */
    public void saveMessage(Message2 message) {
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("type", message.type);
        values.put("title", message.title);
        values.put("message", message.content);
        values.put("received_time", message.receivedTime);
        values.put("status", message.status);
        database.insertWithOnConflict("messaging", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void resetStatuses() {
        ContentValues values = new ContentValues();
        values.put("status", 0);
        // With a null where clause every message is set to status 0, which getMessages then leaves
        // out.
        database.update("messaging", values, null, null);

        // Mirror the reset status of every message into the "message_status" table
        MessageStatusTable table = new MessageStatusTable();
        Cursor cursor = database.query("messaging",
                new String[]{"id"},
                null,
                null,
                null,
                null,
                null);
        while (cursor.moveToNext()) {
            table.saveStatus(cursor.getLong(0), 0);
        }
        cursor.close();
    }

    public ArrayList<Message2> getMessages() {
        ArrayList<Message2> messages = new ArrayList<>();
        // A null projection returns every column in table order, which is what FieldIndices relies
        // on. Messages with status 0 are excluded, and the newest received comes first.
        Cursor cursor = database.query("messaging",
                null,
                "status" + " != " + 0,
                null,
                null,
                null,
                "received_time" + " DESC");
        while (cursor.moveToNext()) {
            Message2 message = new Message2(
                    cursor.getLong(MessagingDao.FieldIndices.MESSAGE_ID),
                    cursor.getInt(MessagingDao.FieldIndices.MESSAGE_TYPE),
                    cursor.getString(MessagingDao.FieldIndices.MESSAGE_TITLE),
                    cursor.getString(MessagingDao.FieldIndices.MESSAGE_CONTENT),
                    cursor.getLong(MessagingDao.FieldIndices.MESSAGE_RECEIVED_TIME),
                    cursor.getInt(MessagingDao.FieldIndices.MESSAGE_STATUS)
            );
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    public int countUnread() {
        // Only status 3 is counted here.
        return (int) DatabaseUtils.queryNumEntries(database, "messaging",
                "status" + " = " + 3);
    }

    public void saveMessages(ArrayList<Message2> messages) {
        // The whole batch is one transaction. The finally block always ends it, and if an
        // exception skips setTransactionSuccessful, every insert in the batch is rolled back.
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (Message2 message : messages) {
                // The same ContentValues is reused for each message, so it must be cleared or
                // fields from the previous message would carry over.
                values.clear();
                values.put("id", message.id);
                values.put("type", message.type);
                values.put("title", message.title);
                values.put("message", message.content);
                values.put("received_time", message.receivedTime);
                values.put("status", message.status);

                // A message with status 4 overwrites a clashing stored row. Any other status
                // leaves the stored row untouched, just as saveMessage does.
                database.insertWithOnConflict(
                        "messaging",
                        null,
                        values,
                        message.status == 4
                                ? SQLiteDatabase.CONFLICT_REPLACE
                                : SQLiteDatabase.CONFLICT_IGNORE
                );
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void updateStatus(long messageId, int newStatus) {
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        // If no message has this id, the update changes nothing, but the status record below is
        // still written.
        database.update("messaging", values, "id" + " = " + messageId, null);

        // Update message_status table
        MessageStatusTable table = new MessageStatusTable();
        table.saveStatus(messageId, newStatus);
    }

    public MessageStatus findStatusNotIn(String ids) {
        MessageStatusTable table = new MessageStatusTable();
        // Delegates to the helper, so the result comes from message_status, not from the messaging
        // table.
        return table.findStatusNotIn(ids);
    }

    public void removeMessage(MessageStatus messageStatus) {
        MessageStatusTable table = new MessageStatusTable();
        table.deleteStatus(messageStatus);
        // Delete message from messaging table
        if (messageStatus.status == 0) {
            database.delete("messaging", "id" + " = " + messageStatus.id, null);
        }
    }

    public void clearMessages() {
        database.delete("messaging", null, null);
        // Clear status records
        new MessageStatusTable().clearStatuses();
    }

    /**
     * Column positions of the messaging table as returned by a query with a null projection. They
     * must follow the table's real column order.
     */
    static class FieldIndices {
        static final int MESSAGE_ID = 0;
        static final int MESSAGE_TYPE = 1;
        static final int MESSAGE_TITLE = 2;
        static final int MESSAGE_CONTENT = 3;
        static final int MESSAGE_RECEIVED_TIME = 4;
        static final int MESSAGE_STATUS = 5;
    }

    /**
     * Access to the "message_status" table, which keeps the statuses of messages.
     */
    class MessageStatusTable {
        /**
         * Positions of the id and status columns in message_status for a query with a null
         * projection.
         */
        class FieldIndices {
            static final int MESSAGE_ID = 0;
            static final int MESSAGE_STATUS = 1;
        }

        /**
         * Replace-on-conflict means a clashing record is overwritten, so the latest status written
         * wins.
         */
        void saveStatus(long messageId, int status) {
            ContentValues values = new ContentValues();
            values.put("id", messageId);
            values.put("status", status);
            database.insertWithOnConflict("message_status", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        MessageStatus findStatusNotIn(String ids) {
            // The ids string is inserted as given, as a comma-separated list. The first returned
            // row whose id is not listed becomes the result, or null when there is none.
            Cursor cursor = database.query("message_status", null,
                    "id" + " NOT IN (" + ids + ")",
                    null, null, null, null);
            MessageStatus message = null;
            if (cursor.moveToFirst()) {
                message = new MessageStatus(
                        cursor.getLong(FieldIndices.MESSAGE_ID),
                        cursor.getInt(FieldIndices.MESSAGE_STATUS)
                );
            }
            cursor.close();
            return message;
        }

        void deleteStatus(MessageStatus message) {
            // Id and status must both match, so a record whose status changed after it was read is
            // not deleted.
            database.delete("message_status",
                    "id" + " = " + message.id + " AND " +
                            "status" + " = " + message.status,
                    null);
        }

        public void clearStatuses() {
            database.delete("message_status", null, null);
        }
    }
}
