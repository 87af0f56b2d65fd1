// Stand-in for Firebase Authentication's token result (see FirebaseAuth); nothing reads its token.
package com.google.firebase.auth;

/**
 * Unlike Firebase's class, it has no token getters.
 */
public class GetTokenResult {
}
