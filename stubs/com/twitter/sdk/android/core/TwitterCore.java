package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.User;

/**
 * Stand-in for Twitter Kit's core: the active session, and the account API for it. Signing in
 * can't be done here; only a test's own call sets the session.
 */
public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager sessionManager = new SessionManager();

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Gives a new client on every call, where Twitter Kit reuses one client per session.
     */
    public ApiClient getApiClient(TwitterSession session) {
        return new ApiClient(session);
    }

    public static class SessionManager {
        private TwitterSession activeSession;

        public synchronized TwitterSession getActiveSession() {
            return activeSession;
        }

        public synchronized void setActiveSession(TwitterSession session) {
            activeSession = session;
        }

        public synchronized void clearActiveSession() {
            activeSession = null;
        }
    }

    public static class ApiClient {
        private final TwitterSession session;

        ApiClient(TwitterSession session) {
            this.session = session;
        }

        public AccountService getAccountService() {
            return new AccountService(session);
        }
    }

    public static class AccountService {
        private final TwitterSession session;

        AccountService(TwitterSession session) {
            this.session = session;
        }

        public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
            final String token = session != null ? session.getAuthToken().token : null;
            return new Call<User>() {
                @Override
                public void enqueue(Callback<User> callback) {
                    TwitterApi.get("account/verify_credentials.json", token, User.class, callback);
                }
            };
        }
    }

    /**
     * Offers only enqueue here; the real account service returns a Retrofit Call, which also has
     * execute and cancel.
     */
    public interface Call<T> {
        void enqueue(Callback<T> callback);
    }
}
