/* Stand-in for the Firebase Realtime Database client, which no registry here serves: see FirebaseDatabase. */
package com.google.firebase.database;

/** A refused or failed read; the message is the one the server gave, e.g. "Permission denied". */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
