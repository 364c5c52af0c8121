// Stand-in for an error of the remote database; the in-process store raises none.
package com.google.firebase.database;

public class DatabaseError {
}
