// Stand-in for a Firebase Functions callable (see FirebaseFunctions).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.function.Function;

/**
 * Runs a handler from functions.handlers in-process, unlike Firebase, which calls the deployed
 * function over HTTPS.
 */
public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Function<Object, Object> handler = functions.handlers.get(name);
        if (handler == null) {
            return Tasks.forException(new FirebaseFunctionsException("NOT_FOUND: no function " + name, null));
        }
        try {
            return Tasks.forResult(new HttpsCallableResult(handler.apply(data)));
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL: " + e.getMessage(), e));
        }
    }
}
