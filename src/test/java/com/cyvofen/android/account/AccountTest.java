package com.cyvofen.android.account;

import static com.cyvofen.android.account.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.app();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Alice signed in, Home open and the drawer opened once, so Home holds her account. */
    private static RBPHomeActivity aliceHome() throws Exception {
        AppDriver.login("alice@example.com", "password1");
        RBPHomeActivity home = AppDriver.home();
        AppDriver.openDrawer(home);
        TestBackend.waitFor(() -> text(home, R.id.totalCashbackText).equals("$334.57"));
        return home;
    }

    private static RBPTotalCashbackActivity cashbackList(RBPTotalCashbackActivity activity, int rows) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.cashbackList);
        TestBackend.waitFor(() -> list.getCount() == rows);
        return activity;
    }

    @Test
    public void drawerAndMyAccountShowTheSignedInAccountsFigures() throws Exception {
        RBPHomeActivity home = aliceHome();
        assertEquals("alice@example.com", text(home, R.id.accountText));
        assertEquals("$134.86", text(home, R.id.myCashbackText));
        assertEquals("$54.87", text(home, R.id.pendingCashbackValue));
        assertEquals("$144.84", text(home, R.id.nextPaymentValue));
        assertTrue(text(home, R.id.nextPaymentLabel).matches("Next payment \\d{4}-\\d\\d-15"));

        home.accountClicked(new View(home));
        TestBackend.waitFor(() -> AppDriver.overlay(home) instanceof RBPMyAccountFragment);
        View account = AppDriver.overlay(home).getView();
        TestBackend.waitFor(() -> text(account, R.id.emailText).equals("alice@example.com"));
        assertEquals("$334.57", text(account, R.id.totalCashbackText));
        assertEquals("$144.84", text(account, R.id.nextPaymentValue));
        assertEquals(View.VISIBLE, account.findViewById(R.id.passwordContainer).getVisibility());
    }

    @Test
    public void myAccountOpensAfterSigningInAtTheGate() throws Exception {
        ActivityController<RBPHomeActivity> controller = AppDriver.homeController();
        RBPHomeActivity home = controller.get();
        home.accountClicked(new View(home));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gate = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(107, gate.requestCode);
        assertFalse(AppDriver.overlay(home) instanceof RBPMyAccountFragment);

        AppDriver.login("bob@example.com", "password2");
        shadowOf(home).receiveResult(gate.intent, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        TestBackend.waitFor(() -> AppDriver.overlay(home) instanceof RBPMyAccountFragment
                && text(AppDriver.overlay(home).getView(), R.id.emailText).equals("bob@example.com"));
        assertEquals("$0.00", text(AppDriver.overlay(home).getView(), R.id.totalCashbackText));
        assertEquals("No pending payments", text(AppDriver.overlay(home).getView(), R.id.nextPaymentLabel));
    }

    @Test
    public void cashbackHistoryPagesAndListsOneStatus() throws Exception {
        RBPHomeActivity home = aliceHome();
        home.totalCashbackClicked(new View(home));
        RBPTotalCashbackActivity total = cashbackList(next(home, RBPTotalCashbackActivity.class), 25);
        assertEquals("Total Cash Back", text(total, R.id.titleText));
        assertEquals("$134.86", text(total, R.id.myCashbackText));
        assertEquals("$54.87", text(total, R.id.nextPaymentValue));
        ListView list = (ListView) total.findViewById(R.id.cashbackList);
        list.setSelection(24);
        cashbackList(total, 45);

        total.pendingCashbackClicked(new View(total));
        RBPTotalCashbackActivity pending = cashbackList(next(total, RBPTotalCashbackActivity.class), 10);
        ListView pendingList = (ListView) pending.findViewById(R.id.cashbackList);
        for (int i = 0; i < 10; i++) {
            assertEquals("pending", ((RBSCashback) pendingList.getItemAtPosition(i)).getStatus());
        }

        home.pendingPaymentClicked(new View(home));
        RBPTotalCashbackActivity earned = cashbackList(next(home, RBPTotalCashbackActivity.class), 15);
        assertEquals("$144.84", text(earned, R.id.nextPaymentValue));
        assertEquals(View.GONE, earned.findViewById(R.id.myCashbackContainer).getVisibility());
    }

    @Test
    public void transactionDetailShowsItsAmounts() throws Exception {
        RBPHomeActivity home = aliceHome();
        home.totalCashbackClicked(new View(home));
        RBPTotalCashbackActivity total = cashbackList(next(home, RBPTotalCashbackActivity.class), 25);
        ListView list = (ListView) total.findViewById(R.id.cashbackList);
        RBSCashback first = (RBSCashback) list.getItemAtPosition(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        RBPCashbackDetailActivity detail = next(total, RBPCashbackDetailActivity.class);
        assertEquals(first.getMerchantName(), text(detail, R.id.merchantText));
        assertEquals("$15.99", text(detail, R.id.purchasePriceText));
        assertEquals(String.format("$%.2f", first.getCashbackAmount()), text(detail, R.id.cashbackAmountText));
        assertEquals("pending", text(detail, R.id.cashbackStatusText));
        assertEquals(detail.getString(R.string.iconPending), text(detail, R.id.statusIconText));
    }

    @Test
    public void changedPasswordWorksAtNextSignInAndMismatchSendsNothing() throws Exception {
        String email = AppDriver.register("first1");
        AppDriver.login(email, "first1");
        RBPHomeActivity home = AppDriver.home();
        AppDriver.openDrawer(home);
        TestBackend.waitFor(() -> text(home, R.id.totalCashbackText).equals("$0.00"));
        home.accountClicked(new View(home));
        TestBackend.waitFor(() -> AppDriver.overlay(home) instanceof RBPMyAccountFragment);
        home.userProfileClicked(new View(home));
        RBPChangePasswordActivity change = next(home, RBPChangePasswordActivity.class);
        assertEquals(email, text(change, R.id.emailText));

        ((EditText) change.findViewById(R.id.passwordText)).setText("second2");
        ((EditText) change.findViewById(R.id.confirmPasswordText)).setText("second3");
        change.saveEmailPasswordClicked(new View(change));
        assertEquals("The password and its confirmation do not match.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppDriver.login(email, "first1");

        ((EditText) change.findViewById(R.id.confirmPasswordText)).setText("second2");
        change.saveEmailPasswordClicked(new View(change));
        TestBackend.waitFor(change::isFinishing);
        AppDriver.login(email, "second2");
        try {
            AppDriver.login(email, "first1");
            fail("the old password still signs in");
        } catch (RennozoException expected) {
        }
    }
}
