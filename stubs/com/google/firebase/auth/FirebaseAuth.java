// Stand-in for Firebase Authentication (a sign-in service, not served here): it keeps the signed-in
// user of this process and tells listeners of each change. signIn and signOut are for tests and the start.
package com.google.firebase.auth;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Listeners are told once when added, then on each change. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        // Listeners run synchronously on the caller's thread here, whereas Firebase Authentication
        // calls them on the main thread.
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signIn(String uid) {
        setUser(new FirebaseUser(uid));
    }

    public void signOut() {
        setUser(null);
    }

    private void setUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }
}
