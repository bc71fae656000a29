/*
 * Turns the rows of a votingpolls cursor into new PollObject values. fromCursor is an instance
 * method, so it needs an existing PollObject and leaves that one untouched.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A poll (votingpolls row) that the session offers.
 */
public class PollObject {

    public String id;
    public String question;
    public String sessionId;

    /** The polls of the cursor's rows (columns id, question, sessionid). */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> polls = new ArrayList<>();
        // moveToNext starts from the cursor's current position, so rows already passed are
        // skipped; the cursor ends past its last row and stays open.
        while (cursor.moveToNext()) {
            PollObject poll = new PollObject();
            poll.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            poll.question = cursor.getString(cursor.getColumnIndexOrThrow("question"));
            poll.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("sessionid"));
            polls.add(poll);
        }
        return polls;
    }
}
