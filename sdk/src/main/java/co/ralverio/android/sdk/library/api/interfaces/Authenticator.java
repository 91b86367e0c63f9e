/*
 * A single yes-or-no check, isAuthorized, that WSSEAuthenticator builds on.
 */
package co.ralverio.android.sdk.library.api.interfaces;

public interface Authenticator {

    boolean isAuthorized();
}
