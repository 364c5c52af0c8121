// Stand-in for the remote database server: an in-process store whose values are read from
// firebase-data.properties (stubs/), one "path=value" line each.
package com.google.firebase.database;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    final Properties values = new Properties();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-data.properties")) {
                instance.values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
