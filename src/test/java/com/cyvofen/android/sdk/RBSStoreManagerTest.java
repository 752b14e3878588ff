/*
 * Tests what the store manager persists. Values are read back through fresh RBSStoreManager
 * instances, so each check goes through storage rather than one object's fields. The tests cover
 * the user token and its removal on logout, the capped search history, and a referral code that is
 * handed out once. A plain Application keeps the app's own start-up out of these tests.
 */
package com.cyvofen.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import com.cyvofen.android.sdk.managers.login.RBSSessionManager;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.store.RBSSearchHistory;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RBSStoreManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
    }

    @Test
    public void userTokenIsReadBackAndGoneAfterLogout() {
        RBSToken token = new RBSToken();
        token.setAccessToken("access");
        token.setRefreshToken("refresh");
        token.setExpiresIn(3600);
        new RBSStoreManager(app).setUserToken(token);

        RBSStoreManager storeManager = new RBSStoreManager(app);
        assertEquals("refresh", storeManager.getUserToken().getRefreshToken());
        // Only the store manager is needed for isLoggedIn and logout; the other collaborators are
        // null.
        RBSSessionManager sessionManager = new RBSSessionManager(app, null, storeManager, null, null, null, null);
        // A 3600-second expiry counts as signed in.
        assertTrue(sessionManager.isLoggedIn());

        sessionManager.logout();
        assertNull(new RBSStoreManager(app).getUserToken());
    }

    @Test
    public void searchHistoryMovesRepeatsToTheEndAndKeepsFifteen() {
        RBSStoreManager storeManager = new RBSStoreManager(app);
        // Twenty terms leave term5 to term19, fifteen entries. Re-adding term10 as a scan moves it
        // from the middle to the end, so term5 stays first and term10 sits at index 14 with its
        // scan flag and EAN.
        for (int i = 0; i < 20; i++) {
            storeManager.addSearchHistory("term" + i, false, null);
        }
        storeManager.addSearchHistory("term10", true, "123");

        ArrayList<RBSSearchHistory> history = new RBSStoreManager(app).getSearchHistory();
        assertEquals(15, history.size());
        assertEquals("term5", history.get(0).getName());
        RBSSearchHistory last = history.get(14);
        assertEquals("term10", last.getName());
        assertEquals(true, last.isScan());
        assertEquals("123", last.getEan());
    }

    @Test
    public void referralCodeIsHandedOutOnce() {
        HashMap<String, String> params = new HashMap<>();
        params.put("referral_code", "FRIEND1");
        new RBSStoreManager(app).setReferralParams(params);

        // The first read returns the stored code and consumes it; the second read returns null.
        assertEquals("FRIEND1", new RBSStoreManager(app).getReferralCodeIfNeeded());
        assertNull(new RBSStoreManager(app).getReferralCodeIfNeeded());
    }
}
