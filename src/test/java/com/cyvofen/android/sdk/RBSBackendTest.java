package com.cyvofen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.category.RBSCategory;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantSection;
import com.rennozo.android.error.RennozoException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The SDK's managers, as RBPApplication builds them, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RBSBackendTest {

    /** Captures one listener answer. */
    static class Result<T> implements RBSBaseManager.Listener<T> {
        T value;
        RennozoException error;
        boolean done;

        public void onSuccess(T value) {
            this.value = value;
            done = true;
        }

        public void onFailure(RennozoException error) {
            this.error = error;
            done = true;
        }

        Result<T> await() throws Exception {
            TestBackend.waitFor(() -> done);
            return this;
        }
    }

    private RBPApplication app;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RBPApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        Result<Void> token = new Result<>();
        app.getSessionManager().applicationToken(token);
        assertTrue(token.await().error == null);
    }

    private void login(String password) throws Exception {
        Result<Void> login = new Result<>();
        app.getSessionManager().login("alice@example.com", password, login);
        login.await();
        if (login.error != null) {
            throw login.error;
        }
    }

    @Test
    public void passwordSignInStoresTokenAndUsernameAndAWrongPasswordIsNotAuthorized() throws Exception {
        try {
            login("wrong");
            throw new AssertionError("signed in with a wrong password");
        } catch (RennozoException ex) {
            assertEquals(RBSErrorType.NotAuthorized.getCode(), ex.getCode());
        }
        assertFalse(app.getSessionManager().isLoggedIn());

        login("password1");
        assertTrue(app.getSessionManager().isLoggedIn());
        assertEquals("alice@example.com", app.getStoreManager().getUsername());
    }

    @Test
    public void merchantsArePagedThroughRelNext() throws Exception {
        Result<RBSPagedResponse<List<RBSMerchant>>> first = new Result<>();
        app.getMerchantManager().merchants(0, 25, false, false, false, null, null, first);
        RBSPagedResponse<List<RBSMerchant>> page = first.await().value;
        assertEquals(42, page.getCount());
        assertEquals(25, page.getValue().size());

        Result<RBSPagedResponse<List<RBSMerchant>>> second = new Result<>();
        app.getMerchantManager().merchants(0, 25, false, false, false, null, page.getLinks().get("rel=next"), second);
        assertEquals(17, second.await().value.getValue().size());
        assertFalse(second.value.getLinks().containsKey("rel=next"));
    }

    @Test
    public void aFavoritedMerchantIsListedAsFavorite() throws Exception {
        login("password1");
        String id = "5";
        Result<Void> favorite = new Result<>();
        app.getMerchantManager().favoriteMerchant(id, true, favorite);
        assertTrue(favorite.await().error == null);
        try {
            Result<RBSPagedResponse<List<RBSMerchant>>> favorites = new Result<>();
            app.getMerchantManager().merchants(0, 25, false, true, false, null, null, favorites);
            boolean listed = false;
            for (RBSMerchant merchant : favorites.await().value.getValue()) {
                listed |= merchant.getId().equals(id) && merchant.isFavorite();
            }
            assertTrue(listed);
        } finally {
            Result<Void> unfavorite = new Result<>();
            app.getMerchantManager().favoriteMerchant(id, false, unfavorite);
            unfavorite.await();
        }
    }

    @Test
    public void anUpdateWithTheDatabaseLeavesCategoriesAndSectionsReadable() throws Exception {
        TestBackend.waitFor(() -> app.getStoreManager().getDatabaseUpdateTimestamp() != null);
        app.getDatabaseManager().deleteDatabase();
        Result<Void> update = new Result<>();
        app.getSessionManager().checkForUpdates(null, true, update);
        assertTrue(update.await().error == null);
        assertNotNull(app.getStoreManager().getConfiguration());

        Result<List<RBSCategory>> categories = new Result<>();
        app.getDatabaseManager().categories(categories);
        assertFalse(categories.await().value.isEmpty());

        Result<List<RBSMerchantSection>> sections = new Result<>();
        app.getDatabaseManager().merchantSections(null, sections);
        int rows = 0;
        for (RBSMerchantSection section : sections.await().value) {
            assertEquals(rows, section.getStartingIndex());
            rows += section.getCount();
        }
        assertEquals(42, rows);
    }

    @Test
    public void anExpiredUserTokenIsRefreshed() throws Exception {
        login("password1");
        RBSToken stale = app.getStoreManager().getUserToken();
        stale.setExpiresIn(-1);
        assertFalse(app.getSessionManager().isLoggedIn());

        Result<Void> refresh = new Result<>();
        app.getSessionManager().refreshToken(stale, true, refresh);
        assertTrue(refresh.await().error == null);
        assertTrue(app.getSessionManager().isLoggedIn());
        assertNotEquals(stale.getAccessToken(), app.getStoreManager().getUserToken().getAccessToken());
    }
}
