package com.twitterapime.rest;

import com.twitterapime.search.LimitExceededException;

import java.io.IOException;

/**
 * Stand-in for the Twitter API ME library's account manager (the library is not served by any
 * registry reached here, and the Twitter service it calls cannot be reached from this build):
 * every call that needs the service fails as an unreachable service does, with an IOException,
 * so a credential is never verified.
 */
public final class UserAccountManager {

    /** Whether the service has accepted the credential: never, as it cannot be reached. */
    private boolean verified;

    private UserAccountManager() {
    }

    public static UserAccountManager getInstance(Credential credential) {
        return new UserAccountManager();
    }

    public boolean verifyCredential() throws IOException, LimitExceededException {
        throw serviceUnreachable();
    }

    public UserAccount getUserAccount() throws IOException, LimitExceededException {
        throw serviceUnreachable();
    }

    public void signOut() throws IOException, LimitExceededException {
        throw serviceUnreachable();
    }

    static IOException serviceUnreachable() {
        return new IOException("The Twitter service cannot be reached");
    }
}
