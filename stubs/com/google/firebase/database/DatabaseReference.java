/* Stand-in for the Firebase Realtime Database client, which no registry here serves: see FirebaseDatabase. */
package com.google.firebase.database;

/** A path in the database; "" is the root. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, "");
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.watch(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unwatch(path, listener);
    }
}
