// Stand-in for Firebase Functions, the app's server (not served here): a callable answers with what the
// handler registered for its name returns. It holds no answer of its own.
package com.google.firebase.functions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    final Map<String, Function<Object, Object>> handlers = new ConcurrentHashMap<>();

    /**
     * Unlike Firebase, getInstance here needs no initialized FirebaseApp.
     */
    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /** Registers what answers the callable {@code name}; null removes it. For tests and the start. */
    public void setHandler(String name, Function<Object, Object> handler) {
        if (handler == null) handlers.remove(name);
        else handlers.put(name, handler);
    }
}
