// Stand-in for the Firebase Realtime Database error (hosted database, not served by the registry).
// The in-memory stand-in never cancels a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
