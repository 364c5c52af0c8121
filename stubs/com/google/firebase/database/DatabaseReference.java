// Stand-in for a path in the remote database (see FirebaseDatabase).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * Delivers the value stored under this path on the main thread, as the server does once
     * the listener is registered.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        // Delivered once only, unlike Firebase, which calls the listener again on every later
        // change.
        final DataSnapshot snapshot = new DataSnapshot(database.values.getProperty(path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
        return listener;
    }
}
