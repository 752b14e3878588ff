/*
 * Drives search on the home screen: typed and submitted terms, result tabs with counts and paging,
 * the history list, and barcode scanning through the scanner activity. TestBackend is started once
 * for the class, and each test builds a fresh home activity after marking onboarding as viewed.
 * The idle helper advances the main looper's clock so the delayed search runs, while
 * TestBackend.waitFor covers backend replies. The barcode test feeds a synthetic NV21 camera
 * frame, built by frame, into the scanner and passes its result back to home.
 */
package com.cyvofen.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.scanner.RBPScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityController<RBPHomeActivity> controller;
    private RBPHomeActivity home;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        RBPApplication app = RBPApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        app.getStoreManager().setOnboardingViewed();
        controller = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        home = controller.get();
    }

    /** A view of the overlay that holds search or its history. */
    private View overlay(int id) {
        // Lookups are made under mainContainer, where the search overlay is placed.
        return home.findViewById(R.id.mainContainer).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) overlay(id)).getText().toString();
    }

    private EditText searchBox() {
        return (EditText) home.findViewById(R.id.searchEditText);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void type(String term) {
        searchBox().setText(term);
        // 700 ms covers the delay before a typed term is searched: the first test shows no count
        // at 600 ms and counts by 700 ms.
        idle(700);
    }

    /** Typed, then sent with the keyboard's search action. */
    private void search(String term) {
        searchBox().setText(term);
        // Submits the term like the keyboard's search key; submitted terms are the ones that
        // appear in history.
        searchBox().onEditorAction(home.getResources().getInteger(R.integer.searchAction));
        idle(700);
    }

    private ListView history() {
        // Clearing the search box replaces the results with the history list in mainList; idle(0)
        // runs the pending UI work.
        home.clearSearchClicked(null);
        idle(0);
        return (ListView) overlay(R.id.mainList);
    }

    private static String row(ListView list, int position, int id) {
        // Inflates the row fresh, so it reads the adapter's data even for rows that are not on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchShowsStoresAndProductsWithCountsAndPagesProducts() throws Exception {
        // Tapping the empty box opens the overlay with the history list.
        searchBox().performClick();
        idle(0);
        assertTrue(overlay(R.id.mainList) instanceof ListView);

        searchBox().setText("cotton tee");
        // At 600 ms the tab shows no count yet, so the search fires between 600 and 700 ms.
        idle(600);
        assertEquals("Products", text(R.id.productsTabButton));
        idle(100);
        TestBackend.waitFor(() -> text(R.id.productsTabButton).equals("Products (30)"));
        TestBackend.waitFor(() -> text(R.id.storesTabButton).equals("Stores (0)"));
        assertEquals("Matching \"cotton tee\"", text(R.id.searchTermText));
        final ListView products = (ListView) overlay(R.id.productsList);
        // Results come 25 per page. Selecting the last loaded row fetches the rest: 30 for
        // products here and 36 for stores below.
        assertEquals(25, products.getCount());
        products.setSelection(24);
        TestBackend.waitFor(() -> products.getCount() == 30);

        type("e");
        TestBackend.waitFor(() -> text(R.id.storesTabButton).equals("Stores (36)"));
        home.searchTabClicked(overlay(R.id.storesTabButton));
        final ListView stores = (ListView) overlay(R.id.storesList);
        assertEquals(View.VISIBLE, stores.getVisibility());
        assertEquals(25, stores.getCount());
        stores.setSelection(24);
        TestBackend.waitFor(() -> stores.getCount() == 36);

        type("shoes");
        TestBackend.waitFor(() -> text(R.id.productsTabButton).equals("Products (1)") && text(R.id.storesTabButton).equals("Stores (1)"));
        // With one result in each tab, row 0 of stores opens the store and row 0 of products opens
        // its comparison.
        assertEquals("Redwood Shoes", row(stores, 0, R.id.nameText));
        stores.performItemClick(null, 0, 0);
        assertEquals(RBPMerchantActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.searchTabClicked(overlay(R.id.productsTabButton));
        products.performItemClick(null, 0, 0);
        assertEquals(RBPProductComparisonActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        type("no such thing");
        TestBackend.waitFor(() -> text(R.id.productsTabButton).equals("Products (0)"));
        assertEquals("No products found", text(R.id.noProductsText));
    }

    @Test
    public void searchesAreKeptNewestFirstAndTappingOneSearchesAgain() throws Exception {
        search("shoes");
        search("travel");
        TestBackend.waitFor(() -> text(R.id.storesTabButton).equals("Stores (2)"));
        ListView history = history();
        // History is listed newest first from position 2: travel comes before shoes, and ? marks a
        // typed search. Position 0 opens the scanner.
        assertEquals("travel", row(history, 2, R.id.searchText));
        assertEquals("shoes", row(history, 3, R.id.searchText));
        assertEquals("?", row(history, 3, R.id.iconText));

        history.performItemClick(null, 3, 0);
        idle(700);
        assertEquals("shoes", searchBox().getText().toString());
        TestBackend.waitFor(() -> text(R.id.storesTabButton).equals("Stores (1)"));
        // The history still holds two entries, so neither re-running shoes from history nor the
        // empty search added one.
        search("");
        assertEquals(2, RBPApplication.getInstance().getStoreManager().getSearchHistory().size());

        // Back closes the results overlay and clears the box.
        home.onBackPressed();
        idle(0);
        assertEquals(null, overlay(R.id.productsList));
        assertEquals("", searchBox().getText().toString());
        history().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        // 101 is the request code home uses for the scanner.
        assertEquals(101, scan.requestCode);
        assertEquals(RBPScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
    }

    @Test
    public void scannedBarcodeFindsItsProductAndIsKeptAsAScan() throws Exception {
        home.findViewById(R.id.barcodeButton).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, scan.requestCode);
        // Home is paused while the scanner is in front and resumed once the scanner's result is
        // delivered.
        controller.pause();
        RBPScannerActivity scanner = Robolectric.buildActivity(RBPScannerActivity.class, scan.intent).setup().get();
        // The camera is a private field, reached by reflection so its shadow can be driven.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.previewSurface);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Fires surfaceCreated by hand on each registered callback, which starts the preview on
        // that holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame matches the camera's preview size. Decoding it finishes the scanner with the
        // EAN as its result.
        shadowOf(camera).invokePreviewCallback(frame("4006381333931", size.width, size.height));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("4006381333931", result.getStringExtra("ean"));

        // Hands the result to home as onActivityResult would; the search for the EAN then lists
        // product 1.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, result);
        controller.resume();
        idle(700);
        final ListView products = (ListView) overlay(R.id.productsList);
        TestBackend.waitFor(() -> products.getCount() == 1);
        assertEquals("1", ((RBSProduct) products.getItemAtPosition(0)).getId());
        ListView history = history();
        assertEquals("Fineliner Pen Set, 10 Colours", row(history, 2, R.id.searchText));
        // A scan is kept under its product's name with ||| as its icon, unlike ? for typed
        // searches.
        assertEquals("|||", row(history, 2, R.id.iconText));
        // Tapped again after another search, the scan searches by its EAN and lists its product.
        type("shoes");
        history().performItemClick(null, 2, 0);
        idle(700);
        assertEquals("4006381333931", searchBox().getText().toString());
        TestBackend.waitFor(() -> text(R.id.productsTabButton).equals("Products (1)"));
        assertEquals("1", ((RBSProduct) ((ListView) overlay(R.id.productsList)).getItemAtPosition(0)).getId());

        // Backing out of a second scanner reports RESULT_CANCELED.
        RBPScannerActivity cancelled = Robolectric.buildActivity(RBPScannerActivity.class, scan.intent).setup().get();
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    /** An NV21 preview frame holding the EAN-13 barcode: black and white luminance, neutral chroma. */
    private static byte[] frame(String ean, int width, int height) throws Exception {
        // The barcode is three quarters of the frame wide and half as high. For a 640x480 preview,
        // the buffer is 640*480*3/2 = 460800 bytes: 307200 of luminance, then 153600 of
        // interleaved chroma.
        BitMatrix bars = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, width * 3 / 4, height / 2);
        byte[] data = new byte[width * height * 3 / 2];
        // Luminance starts white, and every chroma byte is set to 128 so the image carries no
        // colour.
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        // The barcode is centred using the matrix's own size. Each set module darkens the
        // luminance byte at row top + y, column left + x.
        int left = (width - bars.getWidth()) / 2;
        int top = (height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    data[(top + y) * width + left + x] = 0;
                }
            }
        }
        return data;
    }
}
