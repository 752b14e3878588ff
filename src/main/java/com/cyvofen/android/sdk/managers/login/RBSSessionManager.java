/*
 * Obtains and keeps tokens and server configuration, writing each result into the shared store
 * manager. Each token call posts client_id, client_secret and a grant_type to oauth/token. The
 * grants are client_credentials for the application token; password, Google or Facebook tokens for
 * a user token; and refresh_token to renew either one. Token requests are built inside
 * executeAsync tasks. Results are stored and the listener is told inside executeOnMain, or through
 * failOnMain on error. checkForUpdates fetches the configuration and can chain downloadDatabases,
 * which downloads a gzip file and merges category and merchant changes through the database
 * manager.
 */
package com.cyvofen.android.sdk.managers.login;

import android.content.Context;

import com.android.volley.Request;
import com.rennozo.android.error.RennozoErrorManager;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.http.RBSHttpManager;
import com.cyvofen.android.sdk.managers.store.RBSDatabaseManager;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class RBSSessionManager extends RBSBaseManager {

    /**
     * Pattern for the last_updated query value: seconds precision with a numeric zone offset. The
     * US locale keeps the output from varying with the device locale.
     */
    private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Context context;
    private RBSHttpManager httpManager;
    private RBSStoreManager storeManager;
    private RBSDatabaseManager databaseManager;
    private RennozoErrorManager errorManager;

    /**
     * Both are sent as client_id and client_secret with every token request.
     */
    private String clientId;
    private String secret;

    /**
     * Shared by every instance and built once in the static block below.
     */
    private static SimpleDateFormat dateFormatter;

    /**
     * Relative paths handed to the HTTP manager: TOKEN_URI serves every grant type, and
     * DATABASE_URI serves the configuration check.
     */
    private static String TOKEN_URI = "oauth/token";
    private static String DATABASE_URI = "updates";

    static {
        // initialize ISO 8601 date formatter
        dateFormatter = new SimpleDateFormat(ISO_8601_FORMAT_STRING, Locale.US);
    }

    /**
     * Only stores the collaborators and client credentials; no request is made until one of the
     * methods is called.
     */
    public RBSSessionManager(Context context, RBSHttpManager httpManager, RBSStoreManager storeManager, RBSDatabaseManager databaseManager, RennozoErrorManager errorManager,
                             String clientId, String secret) {
        this.context = context;
        this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.databaseManager = databaseManager;
        this.errorManager = errorManager;

        this.clientId = clientId;
        this.secret = secret;
    }

    /**
     * Returns true if the user is logged in and the user's token has not expired.
     */
    public boolean isLoggedIn() {
        RBSToken userToken = storeManager.getUserToken();
        // A missing token and an expired token both count as logged out, and the application token
        // plays no part in the check.
        return userToken != null && !userToken.isExpired();
    }

    /**
     * Renews the given token with its refresh token and stores the result in the slot it came
     * from: the user token when isUserToken is true, otherwise the application token. The listener
     * receives null on success.
     */
    public void refreshToken(final RBSToken token, final boolean isUserToken, final Listener<Void> listener) {
        executeAsync(new Runnable() {

            // Called from the HTTP listener; the store write and the listener callback are moved
            // into executeOnMain.
            private void onRequestSucceeded(final RBSToken result) {
                executeOnMain(new Runnable() {
                    public void run() {
                        // store the refreshed token as user or application token
                        if (isUserToken) {
                            storeManager.setUserToken(result);
                        } else {
                            storeManager.setApplicationToken(result);
                        }

                        listener.onSuccess(null);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            public void run() {
                String uri = TOKEN_URI;
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", clientId);
                params.put("client_secret", secret);
                params.put("grant_type", "refresh_token");
                // getRefreshToken is read when the task runs, not when refreshToken is called.
                params.put("refresh_token", token.getRefreshToken());

                // User tokens go through executeRequestUserAuth and application tokens through
                // executeRequest. Both post the same parameters and parse the reply as RBSToken.
                if (isUserToken) {
                    httpManager.executeRequestUserAuth(uri, Request.Method.POST, params, new RBSHttpManager.Listener<RBSToken>() {
                        public void onSuccess(RBSToken result, int records, Map<String, String> links) {
                            onRequestSucceeded(result);
                        }

                        public void onFailure(RennozoException ex) {
                            onException(ex);
                        }
                    }, RBSToken.class, true);
                } else {
                    httpManager.executeRequest(uri, Request.Method.POST, params, new RBSHttpManager.Listener<RBSToken>() {
                        public void onSuccess(RBSToken result, int records, Map<String, String> links) {
                            onRequestSucceeded(result);
                        }

                        public void onFailure(RennozoException ex) {
                            onException(ex);
                        }
                    }, RBSToken.class, true);
                }
            }
        });
    }

    /**
     * Fetches an application token with the client_credentials grant, which needs only the client
     * id and secret, and stores it as the application token.
     */
    public void applicationToken(final Listener<Void> listener) {
        executeAsync(new Runnable() {

            private void onRequestSucceeded(final RBSToken token) {
                executeOnMain(new Runnable() {
                    public void run() {
                        // set application token
                        storeManager.setApplicationToken(token);

                        listener.onSuccess(null);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            public void run() {
                String uri = TOKEN_URI;
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", clientId);
                params.put("client_secret", secret);
                params.put("grant_type", "client_credentials");

                httpManager.executeRequest(uri, Request.Method.POST, params, new RBSHttpManager.Listener<RBSToken>() {
                    public void onSuccess(RBSToken result, int records, Map<String, String> links) {
                        onRequestSucceeded(result);
                    }

                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, RBSToken.class, true);
            }
        });
    }

    public String getReferralCodeIfNeeded() {
        return storeManager.getReferralCodeIfNeeded();
    }

    /**
     * Uses the password grant. On success both the token and the given username are stored, which
     * is why logout clears both.
     */
    public void login(final String username, final String password, final Listener<Void> listener) {
        executeAsync(new Runnable() {

            private void onRequestSucceeded(final RBSToken token) {
                executeOnMain(new Runnable() {
                    public void run() {
                        // set user token
                        storeManager.setUserToken(token);

                        // also set username
                        storeManager.setUsername(username);

                        // notify caller
                        listener.onSuccess(null);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            public void run() {
                String uri = TOKEN_URI;
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", clientId);
                params.put("client_secret", secret);
                params.put("grant_type", "password");
                params.put("username", username);
                params.put("password", password);

                httpManager.executeRequest(uri, Request.Method.POST, params, new RBSHttpManager.Listener<RBSToken>() {
                    public void onSuccess(RBSToken result, int records, Map<String, String> links) {
                        onRequestSucceeded(result);
                    }

                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, RBSToken.class, true);
            }
        });
    }

    /**
     * Exchanges a Google token for a user token. Unlike login, it leaves the stored username
     * unchanged.
     */
    public void loginGoogle(final String token, final Listener<Void> listener) {
        executeAsync(new Runnable() {
            private void onRequestSucceeded(final RBSToken result) {
                executeOnMain(new Runnable() {
                    public void run() {
                        // set user token
                        storeManager.setUserToken(result);

                        // notify caller
                        listener.onSuccess(null);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            public void run() {
                String uri = TOKEN_URI;
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", clientId);
                params.put("client_secret", secret);
                params.put("grant_type", "googleplus_token");
                params.put("googleplus_token", token);

                httpManager.executeRequest(uri, Request.Method.POST, params, new RBSHttpManager.Listener<RBSToken>() {
                    public void onSuccess(RBSToken result, int records, Map<String, String> links) {
                        onRequestSucceeded(result);
                    }

                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, RBSToken.class, true);
            }
        });
    }

    /**
     * Same flow as loginGoogle but with grant_type facebook_token; the stored username is not
     * touched here either.
     */
    public void loginFacebook(final String token, final Listener<Void> listener) {
        executeAsync(new Runnable() {
            private void onRequestSucceeded(final RBSToken result) {
                executeOnMain(new Runnable() {
                    public void run() {
                        // set user token
                        storeManager.setUserToken(result);

                        // notify caller
                        listener.onSuccess(null);
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            public void run() {
                String uri = TOKEN_URI;
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", clientId);
                params.put("client_secret", secret);
                params.put("grant_type", "facebook_token");
                params.put("facebook_token", token);

                httpManager.executeRequest(uri, Request.Method.POST, params, new RBSHttpManager.Listener<RBSToken>() {
                    public void onSuccess(RBSToken result, int records, Map<String, String> links) {
                        onRequestSucceeded(result);
                    }

                    public void onFailure(RennozoException ex) {
                        onException(ex);
                    }
                }, RBSToken.class, true);
            }
        });
    }

    /**
     * Clears the username and user token synchronously and keeps the application token, so
     * isLoggedIn returns false afterwards.
     */
    public void logout() {
        storeManager.setUsername(null);
        storeManager.setUserToken(null);
    }

    /**
     * Requests the configuration with a GET on updates and sends last_updated only when since is
     * non-null. Unlike the token calls, the request is issued directly on the calling thread
     * rather than inside executeAsync. The result replaces the stored configuration before the
     * database step, so it is kept even if downloadDatabases later fails.
     */
    public void checkForUpdates(Calendar since, final boolean updateDatabase, final Listener<Void> listener) {
        String uri = DATABASE_URI;
        Map<String, String> params = new HashMap<String, String>();
        if (since != null) {
            // The instant is formatted with the shared pattern, so the value ends in a numeric
            // offset such as +0100.
            params.put("last_updated", dateFormatter.format(since.getTime()));
        }

        // The reply is parsed as RBSConfiguration, and its any-setter drops keys it does not map.
        httpManager.executeRequest(uri, Request.Method.GET, params, new RBSHttpManager.Listener<RBSConfiguration>() {

            private void onRequestSucceeded(final RBSConfiguration result) {
                executeOnMain(new Runnable() {
                    public void run() {
                        // set configuration
                        storeManager.setConfiguration(result);

                        if (updateDatabase) {
                            // attempt to download the database;
                            // downloadDatabases notifies the caller for the updateDatabase case
                            downloadDatabases(result, listener);
                        } else {
                            // notify caller
                            listener.onSuccess(null);
                        }
                    }
                });
            }

            private void onException(RennozoException ex) {
                failOnMain(listener, ex);
            }

            public void onSuccess(RBSConfiguration result, int records, Map<String, String> links) {
                onRequestSucceeded(result);
            }

            public void onFailure(RennozoException ex) {
                onException(ex);
            }
        }, RBSConfiguration.class, true);
    }

    /**
     * Downloads the database file named by the configuration, opens the database, then merges
     * category changes and merchant changes. The listener gets exactly one outcome: success, a
     * server error after a failed category merge, or a server error for any other failure.
     */
    private void downloadDatabases(final RBSConfiguration configuration, final Listener<Void> listener) {
        executeAsync(new Runnable() {
            public void run() {
                try {
                    // The download into the temp path finishes before open(true) and the merges
                    // run.
                    String path = databaseManager.getDbTempPath();
                    // The merchant categories value from the configuration is appended to a fixed
                    // host to form the download URL.
                    RBSSessionManager.downloadFile(httpManager.appendPathToUri("https://api.sdk-host.example", configuration.getMerchantCategories()).toString(), path);

                    databaseManager.open(true);
                    // Keeps a category merge failure so that merchant changes are still merged. If
                    // mergeMerchantChanges then throws, the outer catch reports instead and this
                    // exception is never sent.
                    RennozoException categoryException = null;
                    try {
                        databaseManager.mergeCategoryChanges();
                    } catch (Exception e) {
                        // still merge merchants, report the category failure afterwards
                        categoryException = errorManager.createException(RBSErrorType.Server.getCode());
                    }
                    databaseManager.mergeMerchantChanges();

                    if (categoryException == null) {
                        executeOnMain(new Runnable() {
                            public void run() {
                                listener.onSuccess(null);
                            }
                        });
                    } else {
                        failOnMain(listener, categoryException);
                    }
                } catch (Exception e) {
                    failOnMain(listener, errorManager.createException(RBSErrorType.Server.getCode()));
                }
            }
        });
    }

    /**
     * Streams the response body at from through a gzip decoder into the file at to, replacing any
     * existing content. Only the connect step has a 10-second limit, and no read timeout is set
     * here. Any I/O or gzip error propagates to the caller.
     */
    private static void downloadFile(String from, String to) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)new URL(from).openConnection();
        conn.setDoInput(true);
        conn.setConnectTimeout(10000);
        conn.connect();

        // The body must be gzip data: GZIPInputStream reads the header here and throws if it is
        // not.
        InputStream input = new GZIPInputStream(conn.getInputStream());
        FileOutputStream fOut = new FileOutputStream(to);

        // Copies in 4096-byte chunks. A read may return fewer bytes, so only bytesRead bytes are
        // written each pass, and -1 marks the end of the stream.
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        try {
            while ((bytesRead = input.read(buffer)) != -1) {
                fOut.write(buffer, 0, bytesRead);
            }
            fOut.flush();
        } finally {
            // These close steps run in this order whether or not the copy succeeded.
            fOut.close();
            input.close();
            conn.disconnect();
        }
    }
}
