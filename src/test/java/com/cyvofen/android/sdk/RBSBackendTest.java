/*
 * Exercises the SDK's session, merchant, store and database managers, as RBPApplication builds
 * them, against TestBackend. The backend is started once for the whole class, so state such as
 * favourites carries over between tests. Each test starts with an application token, and
 * TestBackend.await turns a manager's listener callback into a return value or a thrown
 * RennozoException. The tests cover password sign-in, paging through a link, favourites, a forced
 * database refresh and refreshing an expired user token.
 */
package com.cyvofen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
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

    private RBPApplication app;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RBPApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        // Every backend call needs an application token first; await blocks until the listener
        // reports.
        TestBackend.<Void>await(l -> app.getSessionManager().applicationToken(l));
    }

    private void login(String password) throws Exception {
        TestBackend.<Void>await(l -> app.getSessionManager().login("alice@example.com", password, l));
    }

    @Test
    public void passwordSignInStoresTokenAndUsernameAndAWrongPasswordIsNotAuthorized() throws Exception {
        // await rethrows the listener's failure, so a wrong password surfaces as a
        // RennozoException carrying the NotAuthorized code.
        try {
            login("wrong");
            throw new AssertionError("signed in with a wrong password");
        } catch (RennozoException ex) {
            assertEquals(RBSErrorType.NotAuthorized.getCode(), ex.getCode());
        }
        assertFalse(app.getSessionManager().isLoggedIn());

        login("password1");
        assertTrue(app.getSessionManager().isLoggedIn());
        // A successful sign-in also stores the username in the store manager.
        assertEquals("alice@example.com", app.getStoreManager().getUsername());
    }

    @Test
    public void merchantsArePagedThroughRelNext() throws Exception {
        RBSPagedResponse<List<RBSMerchant>> page = TestBackend.<RBSPagedResponse<List<RBSMerchant>>>await(
                l -> app.getMerchantManager().merchants(0, 25, false, false, false, null, null, l));
        // Of 42 merchants, the first page holds 25. Following the rel=next link fetches the rest,
        // 42 - 25 = 17, and that last page has no next link.
        assertEquals(42, page.getCount());
        assertEquals(25, page.getValue().size());

        RBSPagedResponse<List<RBSMerchant>> second = TestBackend.<RBSPagedResponse<List<RBSMerchant>>>await(
                l -> app.getMerchantManager().merchants(0, 25, false, false, false, null, page.getLinks().get("rel=next"), l));
        assertEquals(17, second.getValue().size());
        assertFalse(second.getLinks().containsKey("rel=next"));
    }

    @Test
    public void aFavoritedMerchantIsListedAsFavorite() throws Exception {
        login("password1");
        String id = "5";
        TestBackend.<Void>await(l -> app.getMerchantManager().favoriteMerchant(id, true, l));
        try {
            boolean listed = false;
            for (RBSMerchant merchant : TestBackend.<RBSPagedResponse<List<RBSMerchant>>>await(
                    l -> app.getMerchantManager().merchants(0, 25, false, true, false, null, null, l)).getValue()) {
                listed |= merchant.getId().equals(id) && merchant.isFavorite();
            }
            assertTrue(listed);
        } finally {
            TestBackend.<Void>await(l -> app.getMerchantManager().favoriteMerchant(id, false, l));
        }
    }

    @Test
    public void anUpdateWithTheDatabaseLeavesCategoriesAndSectionsReadable() throws Exception {
        // Waits until the first sync has recorded its timestamp before deleting the database, so
        // the two do not overlap.
        TestBackend.waitFor(() -> app.getStoreManager().getDatabaseUpdateTimestamp() != null);
        app.getDatabaseManager().deleteDatabase();
        // A forced check after the delete rebuilds the data and reloads the configuration.
        TestBackend.<Void>await(l -> app.getSessionManager().checkForUpdates(null, true, l));
        assertNotNull(app.getStoreManager().getConfiguration());

        assertFalse(TestBackend.<List<RBSCategory>>await(l -> app.getDatabaseManager().categories(l)).isEmpty());

        int rows = 0;
        for (RBSMerchantSection section : TestBackend.<List<RBSMerchantSection>>await(
                l -> app.getDatabaseManager().merchantSections(null, l))) {
            // Sections must be contiguous: each starts where the previous ones end. For example, a
            // section after a first one of count 3 starts at 3. Their counts add up to all 42
            // merchants.
            assertEquals(rows, section.getStartingIndex());
            rows += section.getCount();
        }
        assertEquals(42, rows);
    }


    @Test
    public void anExpiredUserTokenIsRefreshed() throws Exception {
        login("password1");
        RBSToken stale = app.getStoreManager().getUserToken();
        // A negative expiry on the stored token makes isLoggedIn false, which shows the check is
        // judged by this token's expiry.
        stale.setExpiresIn(-1);
        assertFalse(app.getSessionManager().isLoggedIn());

        // Refreshing stores a new token whose access token differs and which counts as signed in.
        TestBackend.<Void>await(l -> app.getSessionManager().refreshToken(stale, true, l));
        assertTrue(app.getSessionManager().isLoggedIn());
        assertNotEquals(stale.getAccessToken(), app.getStoreManager().getUserToken().getAccessToken());
    }
}
