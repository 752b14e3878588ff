/*
 * Robolectric tests for RBPLocationService, which turns location fixes into nearby-store
 * notifications and geofence data. setUp starts TestBackend, sets an ANDROID_ID, enables GPS, and
 * waits until the app starts the service. It then starts the service from the intent of its
 * scheduled alarm. moveTo simulates a GPS fix and passes the service-start intent that the fix
 * produces into the running service. Notifications are read from the shadow NotificationManager,
 * and the geofence screen is checked against the service's own region and merchant lists.
 */
package com.cyvofen.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.merchant.RBSPlace;
import com.cyvofen.android.sdk.managers.merchant.RBSRegion;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.settings.RBPGeofencesActivity;
import com.cyvofen.android.ui.settings.RBPPushSettingsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CircleOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearbyStoresTest {

    /**
     * The tests rely only on ISOLATED producing a single-store notification and CLUSTER a
     * four-store one.
     */
    private static final double[] ISOLATED = {37.7537, -122.5050};
    private static final double[] CLUSTER = {37.78798, -122.40752};

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;
    private LocationManager locationManager;
    /**
     * tearDown destroys whichever service wakeByAlarm built last, so tests that rebuild it leave
     * nothing running.
     */
    private ServiceController<RBPLocationService> service;
    /**
     * Counts simulated fixes; it spaces their elapsed times and numbers their start ids.
     */
    private int fixes;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service must be started by the app itself before its wakeup alarm exists to be read.
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        wakeByAlarm();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /** Starts the service as its alarm does; the fused location stand-in then registers with the LocationManager. */
    private void wakeByAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Reads the intent held in the next scheduled alarm's PendingIntent; the service is built
        // from that same intent so it runs the wakeup command.
        Intent wakeup = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("wakeup", wakeup.getStringExtra("geolocationCommand"));
        // Start id 1 is taken here, which is why moveTo uses fixes + 1 for later starts.
        service = Robolectric.buildService(RBPLocationService.class, wakeup).create().startCommand(0, 1);
        // A condition true at once makes waitFor a settle step, not a wait on a result.
        TestBackend.waitFor(() -> true);
    }

    /** Reports a fix and hands the intent the fused location API sends to the service. */
    private void moveTo(double[] point, double northMetres) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Moving north by metres: -60 gives -60/111000 ≈ -0.00054 degrees of latitude, a short
        // step from the same point.
        location.setLatitude(point[0] + northMetres / 111000);
        location.setLongitude(point[1]);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // Each fix is 120 s of elapsed time after the one before, so successive fixes never share
        // a timestamp.
        location.setElapsedRealtimeNanos(++fixes * 120_000_000_000L);
        // Clearing first means the start seen next can only come from this fix.
        shadowOf(app).clearStartedServices();
        shadowOf(locationManager).simulateLocation(location);
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The intent the fix caused is handed to the already-running service instead of starting a
        // new one.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, fixes + 1);
    }

    private Notification posted() throws Exception {
        TestBackend.waitFor(() -> shadowOf(notificationManager).size() > 0);
        return shadowOf(notificationManager).getNotification(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertNothingPosted() throws Exception {
        // Runs settle steps for one wall-clock second, then checks that nothing arrived, since the
        // absence of a notification cannot be polled for.
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            TestBackend.waitFor(() -> true);
        }
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void nearOneStoreNotifiesItOnceWithinTwelveHours() throws Exception {
        moveTo(ISOLATED, 0);
        Notification notification = posted();
        assertEquals("Earn 2% cash back at Zephyr Deals nearby", text(notification));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        RBPMerchantActivity store = Robolectric.buildActivity(RBPMerchantActivity.class, opens).setup().get();
        assertEquals("Zephyr Deals", ((TextView) store.findViewById(R.id.titleText)).getText().toString());

        // Cancelling makes the later zero-count check about the second fix only; a fix 60 m away
        // and 120 s later must not repeat the store.
        notificationManager.cancelAll();
        moveTo(ISOLATED, -60);
        assertNothingPosted();
    }

    @Test
    public void nearSeveralStoresNotifiesThemTogether() throws Exception {
        moveTo(CLUSTER, 0);
        Notification notification = posted();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        RBPMerchantListActivity list = Robolectric.buildActivity(RBPMerchantListActivity.class, opens).setup().get();
        assertEquals(app.getString(R.string.nearbyStores), ((TextView) list.findViewById(R.id.titleText)).getText().toString());
        ListView stores = (ListView) list.findViewById(R.id.storesList);
        TestBackend.waitFor(() -> stores.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < stores.getAdapter().getCount(); i++) {
            // Rows are built through the adapter rather than read as children, so every store is
            // checked whether or not it is laid out.
            View row = stores.getAdapter().getView(i, null, stores);
            names.add(((TextView) row.findViewById(R.id.nameText)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Cascade Coffee Roasters", "Evergreen Pharmacy", "Golden Gate Jewelers", "Redwood Shoes")),
                new HashSet<>(names));
        // Four stores give one named store plus "3 other"; any of the four may lead, so each name
        // is tried.
        assertTrue(text(notification), names.stream().anyMatch(name -> text(notification).equals(name + " and 3 other stores nearby")));
    }

    @Test
    public void aStartOrAWakeupAfterASuspendedConnectionConnectsAgain() throws Exception {
        // Each round suspends the connection, then starts the service, once with a plain intent
        // and once through the controller; the log must end with a fresh onConnected both times.
        service.get().onConnectionSuspended(1);
        service.get().onStartCommand(new Intent(app, RBPLocationService.class), 0, 2);
        TestBackend.waitFor(() -> true);
        assertTrue(service.get().getLogs(), service.get().getLogs().endsWith("onConnected"));

        service.get().onConnectionSuspended(1);
        service.startCommand(0, 3);
        TestBackend.waitFor(() -> true);
        assertTrue(service.get().getLogs(), service.get().getLogs().endsWith("onConnected"));
    }

    @Test
    public void geofenceScreenDrawsTheServiceRegionsAndRedrawsOnUpdate() throws Exception {
        moveTo(CLUSTER, 0);
        TestBackend.waitFor(() -> service.get().getMerchants() != null);
        // Binding this service's binder lets the geofence screen reach the same service whose
        // region and merchant lists the asserts read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RBPLocationService.class), service.get().onBind(null));
        RBPGeofencesActivity screen = Robolectric.buildActivity(RBPGeofencesActivity.class).setup().get();
        GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
        TestBackend.waitFor(() -> !map.getCircles().isEmpty());
        assertDrawn(map, CLUSTER);
        assertEquals(3, service.get().getAreaRegions().size());

        moveTo(ISOLATED, 0);
        // At ISOLATED the map redraws to 4 circles: the user circle plus the service's areas and
        // places there.
        TestBackend.waitFor(() -> map.getCircles().size() == 4);
        assertDrawn(map, ISOLATED);

        // logsClicked puts the service log on the clipboard; the last fix must appear in it as
        // onLocationChanged with its coordinates.
        screen.logsClicked(null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String logs = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(logs, logs.contains("onLocationChanged: " + ISOLATED[0] + "," + ISOLATED[1]));
    }

    /**
     * Circle order is fixed: first the 5000 m user circle, then one circle per area region with
     * its own radius, then a 100 m circle per merchant place; the camera is centred on the user at
     * zoom 13.
     */
    private void assertDrawn(GoogleMap map, double[] at) {
        List<CircleOptions> circles = map.getCircles();
        CircleOptions user = circles.get(0);
        assertEquals(at[0], user.getCenter().latitude, 1e-9);
        assertEquals(5000, user.getRadius(), 0);
        assertEquals(at[0], map.getCamera().getTarget().latitude, 1e-9);
        assertEquals(13, map.getCamera().getZoom(), 0);
        List<RBSRegion> areas = service.get().getAreaRegions();
        List<RBSPlace> places = service.get().getMerchants();
        assertEquals(1 + areas.size() + places.size(), circles.size());
        for (int i = 0; i < areas.size(); i++) {
            assertEquals(areas.get(i).getCenter().getLatitude(), circles.get(1 + i).getCenter().latitude, 1e-9);
            assertEquals(areas.get(i).getRadius(), circles.get(1 + i).getRadius(), 1e-9);
        }
        for (int i = 0; i < places.size(); i++) {
            CircleOptions circle = circles.get(1 + areas.size() + i);
            assertEquals(places.get(i).getLatitude(), circle.getCenter().latitude, 1e-9);
            assertEquals(100, circle.getRadius(), 0);
        }
    }

    @Test
    public void withLocationNotificationsOffTheServiceStopsAndNothingIsPosted() throws Exception {
        RBPPushSettingsActivity settings = Robolectric.buildActivity(RBPPushSettingsActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.locationNotificationSwitch)).setChecked(false);
        settings.saveNotificationPreferencesClicked(null);
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(RBPLocationService.isRunning());

        // Waking by alarm and moving again shows that merchants still load, yet no notification is
        // posted while the preference is off.
        wakeByAlarm();
        moveTo(ISOLATED, 0);
        TestBackend.waitFor(() -> service.get().getMerchants() != null);
        assertNothingPosted();
    }
}
