/*
 * Robolectric tests of the signed-in account screens against the stub backend's seeded figures.
 * They cover the drawer, the My Account overlay, paged cashback history, a transaction's detail
 * and changing the password. Each test signs in and opens Home through AppDriver, then follows
 * started activities with AppDriver.next. Because the figures arrive asynchronously, tests wait on
 * list counts or texts with TestBackend.waitFor.
 */
package com.cyvofen.android.account;

import static com.cyvofen.android.account.AppDriver.next;
import static com.cyvofen.android.account.AppDriver.overlay;
import static com.cyvofen.android.account.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvofen.android.R;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.user.RBSCashback;
import com.cyvofen.android.ui.account.RBPCashbackDetailActivity;
import com.cyvofen.android.ui.account.RBPChangePasswordActivity;
import com.cyvofen.android.ui.account.RBPMyAccountFragment;
import com.cyvofen.android.ui.account.RBPTotalCashbackActivity;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.rennozo.android.error.RennozoException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test: the backend is up, the device id is set and onboarding is marked
        // seen.
        AppDriver.app();
    }

    /** Alice signed in and the drawer opened, so Home holds her account. */
    private static RBPHomeActivity aliceHome() throws Exception {
        AppDriver.login("alice@example.com", "password1");
        RBPHomeActivity home = AppDriver.home();
        AppDriver.openDrawer(home);
        // Returns only once the drawer shows the seeded account's total, so callers read the other
        // drawer figures directly.
        TestBackend.waitFor(() -> text(home, R.id.totalCashbackText).equals("$334.57"));
        return home;
    }

    /**
     * Waits for exactly count rows, not at least that many, so extra rows also keep the wait from
     * ending.
     */
    private static ListView rows(Activity activity, int count) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.cashbackList);
        TestBackend.waitFor(() -> list.getCount() == count);
        return list;
    }

    @Test
    public void drawerAndMyAccountShowTheAccountsFigures() throws Exception {
        RBPHomeActivity home = aliceHome();
        assertEquals("alice@example.com", text(home, R.id.accountText));
        assertEquals("$134.86", text(home, R.id.myCashbackText));
        assertEquals("$54.87", text(home, R.id.pendingCashbackValue));
        assertEquals("$144.84", text(home, R.id.nextPaymentValue));
        // The date is checked only for its form: some date on the 15th of a month.
        assertTrue(text(home, R.id.nextPaymentLabel).matches("Next payment \\d{4}-\\d\\d-15"));

        home.accountClicked(new View(home));
        // The account screen is a fragment shown over Home rather than a new activity, so it is
        // found with overlay and not next.
        TestBackend.waitFor(() -> overlay(home) instanceof RBPMyAccountFragment);
        View account = overlay(home).getView();
        TestBackend.waitFor(() -> text(account, R.id.emailText).equals("alice@example.com"));
        assertEquals("$334.57", text(account, R.id.totalCashbackText));
        assertEquals("$144.84", text(account, R.id.nextPaymentValue));
    }

    @Test
    public void cashbackHistoryPagesAndListsOneStatus() throws Exception {
        RBPHomeActivity home = aliceHome();
        home.totalCashbackClicked(new View(home));
        RBPTotalCashbackActivity total = next(home, RBPTotalCashbackActivity.class);
        // The first page holds 25 rows. Selecting the last one, index 24, makes the list load the
        // next page, which brings it to 45.
        rows(total, 25).setSelection(24);
        rows(total, 45);
        assertEquals("$134.86", text(total, R.id.myCashbackText));
        // The total screen's nextPaymentValue shows $54.87, the figure the drawer shows as
        // pending.
        assertEquals("$54.87", text(total, R.id.nextPaymentValue));

        total.pendingCashbackClicked(new View(total));
        // The pending view opens another RBPTotalCashbackActivity from the total screen, listing
        // 10 rows, all with status pending.
        ListView pending = rows(next(total, RBPTotalCashbackActivity.class), 10);
        for (int i = 0; i < 10; i++) {
            assertEquals("pending", ((RBSCashback) pending.getItemAtPosition(i)).getStatus());
        }
        // Home is still alive behind the opened screens, so its handler can start a third list: 15
        // rows titled Next Payment.
        home.pendingPaymentClicked(new View(home));
        RBPTotalCashbackActivity earned = next(home, RBPTotalCashbackActivity.class);
        rows(earned, 15);
        assertEquals("Next Payment", text(earned, R.id.titleText));
    }

    @Test
    public void transactionDetailShowsItsAmounts() throws Exception {
        RBPHomeActivity home = aliceHome();
        home.totalCashbackClicked(new View(home));
        RBPTotalCashbackActivity total = next(home, RBPTotalCashbackActivity.class);
        ListView list = rows(total, 25);
        RBSCashback first = (RBSCashback) list.getItemAtPosition(0);
        // The row view for position 0 is built by the adapter and passed to performItemClick
        // together with that position.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        RBPCashbackDetailActivity detail = next(total, RBPCashbackDetailActivity.class);
        // Merchant and cashback are compared with the first row's own item, for example 1.5
        // formatted as $1.50. Price and status are fixed by the stub's data.
        assertEquals(first.getMerchantName(), text(detail, R.id.merchantText));
        assertEquals("$15.99", text(detail, R.id.purchasePriceText));
        assertEquals(String.format("$%.2f", first.getCashbackAmount()), text(detail, R.id.cashbackAmountText));
        assertEquals("pending", text(detail, R.id.cashbackStatusText));
    }

    @Test
    public void changedPasswordWorksAtNextSignInAndMismatchSendsNothing() throws Exception {
        // A freshly registered account keeps the password change away from the shared seeded user.
        String email = AppDriver.register("first1");
        AppDriver.login(email, "first1");
        RBPHomeActivity home = AppDriver.home();
        home.accountClicked(new View(home));
        TestBackend.waitFor(() -> overlay(home) instanceof RBPMyAccountFragment
                && text(overlay(home).getView(), R.id.emailText).equals(email));
        home.userProfileClicked(new View(home));
        RBPChangePasswordActivity change = next(home, RBPChangePasswordActivity.class);
        assertEquals(email, text(change, R.id.emailText));

        ((EditText) change.findViewById(R.id.passwordText)).setText("second2");
        ((EditText) change.findViewById(R.id.confirmPasswordText)).setText("second3");
        change.saveEmailPasswordClicked(new View(change));
        // The text is the message RennozoErrorManager holds for code 1000.
        assertEquals("The password and its confirmation do not match.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Signing in with the old password still works, which shows the mismatch changed nothing
        // on the server.
        AppDriver.login(email, "first1");

        ((EditText) change.findViewById(R.id.confirmPasswordText)).setText("second2");
        change.saveEmailPasswordClicked(new View(change));
        // The change screen finishes once the new password has been accepted.
        TestBackend.waitFor(change::isFinishing);
        AppDriver.login(email, "second2");
        // The old password must now fail; the RennozoException thrown by login is the expected
        // outcome.
        try {
            AppDriver.login(email, "first1");
            fail("the old password still signs in");
        } catch (RennozoException expected) {
        }
    }
}
