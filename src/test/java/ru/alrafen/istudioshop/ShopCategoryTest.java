/*
 * Drives ShopCategoryActivity under Robolectric against two local HTTP servers: one on
 * server_url's port for shops and addresses, one on lbs_url's port for location. Fake Wi-Fi scans
 * and cells are fed in through the shadowed system services. Each test launches the activity,
 * waits for the list or a dialog while running the main looper, then checks the rows, the texts
 * and the intents that clicks start.
 */
package ru.alrafen.istudioshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import ru.alrafen.in.ui.MainActivity;
import ru.alrafen.istudioshop.net.categories.Category;
import ru.alrafen.istudioshop.other.AlrafenModel;
import ru.alrafen.istudioshop.ui.*;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopCategoryTest {

    /**
     * Wi-Fi BSSIDs for the scan results. The tests expect NEAR to resolve to "1 Tverskaya St",
     * which shops serve, and FAR to "5 Far St", which none serves.
     */
    private static final String NEAR = "00:11:22:33:44:55", FAR = "00:11:22:33:44:66";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer shops, location;
    private ShopCategoryActivity activity;

    @Before
    public void setUp() throws Exception {
        // The servers bind to the ports in the app's own URL settings, so the app reaches them
        // unchanged.
        shops = StubServer.startShops(URI.create(context.getString(R.string.server_url)).getPort());
        location = StubServer.startLocation(URI.create(context.getString(R.string.lbs_url)).getPort());
        // AlrafenModel is a process-wide singleton, so the address and the settings flag left by
        // an earlier test are cleared. A false flag keeps the location-settings dialog away unless
        // a test turns it on.
        AlrafenModel.getInstance().setAddress(null);
        AlrafenModel.getInstance().setNeedShowLocationSettings(false);
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the ports at once for the next test's servers.
        shops.stop(0);
        location.stop(0);
    }

    /**
     * A null mac gives an empty scan list, so no network is sent; otherwise one network at level
     * -50 is sent. setup() takes the activity through create, start and resume, so the fragment is
     * added and begins loading.
     */
    private ShopCategoryActivity launch(int mode, String mac) {
        ScanResult network = new ScanResult();
        network.BSSID = mac;
        network.level = -50;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(mac == null ? Collections.<ScanResult>emptyList() : Collections.singletonList(network));
        Intent intent = new Intent(context, ShopCategoryActivity.class).putExtra("category", new Category(1)).putExtra("mode", mode);
        return activity = Robolectric.buildActivity(ShopCategoryActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
     * results posted to it get delivered. The last assert fails the test if the condition never
     * came true.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    /**
     * Waits for a visible, non-empty list, then builds each row afresh with getView(i, null,
     * list). Each row is written as its name, plus " (count text)" when it has a countTextView,
     * and ended by ';', e.g. "Flower House (Matching goods: 2);".
     */
    private String rows() throws Exception {
        final ListView list = view(R.id.listView);
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && !list.getAdapter().isEmpty());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.nameTextView)).getText());
            TextView count = row.findViewById(R.id.countTextView);
            rows.append(count == null ? "" : " (" + count.getText() + ")").append(';');
        }
        return rows.toString();
    }

    /**
     * Typing goes through the action bar's EditText, so BaseActivity's listeners fire. Then 500 ms
     * of main-looper time is advanced so that delayed work runs.
     */
    private void search(String text) {
        ((EditText) activity.getSupportActionBar().getCustomView()).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Runs the work the click posted, then returns the next intent the activity started, or null
     * if there is none.
     */
    private Intent openedAfterClicking(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void deliveryListsTheShopsThatDeliverToTheAddress() throws Exception {
        launch(0, NEAR);
        assertEquals("Flower House;Green Garden;", rows());
        assertEquals("1 Tverskaya St", ((TextView) view(R.id.addressButton)).getText().toString());
    }

    @Test
    public void pickupListsTheShopsNearestFirst() throws Exception {
        launch(1, NEAR);
        assertEquals("Flower House;Green Garden;Tulip Stall;", rows());
    }

    /**
     * With two characters, the minimum-length hint shows and no wait view appears even after 2 s.
     * Three characters list only shops with matching goods, and clearing the text brings back the
     * full category list.
     */
    @Test
    public void searchListsTheShopsWithMatchingGoodsFromThreeCharacters() throws Exception {
        launch(0, NEAR);
        rows();
        search("ro");
        assertEquals(View.VISIBLE, view(R.id.minTextView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, view(R.id.waitLoadingView).getVisibility());
        search("ros");
        assertEquals("Flower House (Matching goods: 2);", rows());
        search("");
        assertEquals("Flower House;Green Garden;", rows());
    }

    /**
     * Outside a search the shop intent carries only SID. After searching "rose" it carries TERM
     * too, with the same ListView showing the search rows.
     */
    @Test
    public void tappingAShopOpensItWithTheSearchTermInSearchMode() throws Exception {
        launch(0, NEAR);
        rows();
        ListView list = view(R.id.listView);
        Intent shop = openedAfterClicking(list.getAdapter().getView(0, null, list));
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("s1", shop.getStringExtra("SID"));
        assertFalse(shop.hasExtra("TERM"));
        search("rose");
        rows();
        shop = openedAfterClicking(list.getAdapter().getView(0, null, list));
        assertEquals("rose", shop.getStringExtra("TERM"));
    }

    @Test
    public void theAddressButtonAndTheRefineTextOpenTheMap() {
        launch(0, NEAR);
        assertEquals(MapActivity.class.getName(), openedAfterClicking(view(R.id.addressButton)).getComponent().getClassName());
        assertEquals(MapActivity.class.getName(), openedAfterClicking(view(R.id.refineLocationTextView)).getComponent().getClassName());
    }

    /**
     * With both providers off and the flag set, a dialog appears, and its negative button lets the
     * list load. A relaunch shows no dialog. Once the flag is set again, the positive button opens
     * the location source settings.
     */
    @Test
    public void locationServicesOffOffersTheSettingsOnce() throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AlrafenModel.getInstance().setNeedShowLocationSettings(true);
        launch(0, NEAR);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        openedAfterClicking(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Flower House;Green Garden;", rows());
        ShadowAlertDialog.reset();
        launch(0, NEAR);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlrafenModel.getInstance().setNeedShowLocationSettings(true);
        launch(0, NEAR);
        Intent settings = openedAfterClicking(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    /**
     * No Wi-Fi and one GSM cell (mcc 250, mnc 01, lac 100, cid 1000) go to the location server.
     * The test expects an unrefined location, shown both as the empty list's text and on the
     * address button.
     */
    @Test
    public void withoutAPreciseFixTheListLoadsUnrefined() throws Exception {
        android.telephony.CellInfo cell = CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                .setMcc("250").setMnc("01").setLac(100).setCid(1000).build()).build();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(cell));
        launch(0, null);
        await(() -> view(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.category_list_location_not_refine), ((TextView) view(R.id.listEmptyTextView)).getText().toString());
        assertEquals(context.getString(R.string.category_location_not_refine), ((TextView) view(R.id.addressButton)).getText().toString());
    }

    /**
     * Stopping the shop server makes the address lookup fail. That is expected to toast
     * address_not_found and raise a dialog whose positive button opens the map.
     */
    @Test
    public void aFailedAddressLookupOffersTheMap() throws Exception {
        shops.stop(0);
        launch(0, NEAR);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());
        Intent map = openedAfterClicking(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
    }

    /**
     * FAR resolves to an address, so the button shows it, but the list stays empty with the
     * not-found-for-location text.
     */
    @Test
    public void anAddressThatNoShopServesShowsNotFound() throws Exception {
        launch(0, FAR);
        await(() -> view(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.category_list_not_found_for_location), ((TextView) view(R.id.listEmptyTextView)).getText().toString());
        assertEquals("5 Far St", ((TextView) view(R.id.addressButton)).getText().toString());
    }

    /**
     * The UUID is kept in the activity's private preferences under "UUID". A second launch must
     * read the same value, so it must not be made anew.
     */
    @Test
    public void theUuidIsMadeOnceAndKept() {
        String uuid = launch(0, NEAR).getPreferences(Context.MODE_PRIVATE).getString("UUID", null);
        assertNotNull(uuid);
        assertEquals(uuid, launch(0, NEAR).getPreferences(Context.MODE_PRIVATE).getString("UUID", null));
    }
}
