/*
 * Checks punching in at a school beacon through BLESignActivity, both from a beacon the punch
 * screen's own scan hears and from one the home page already heard. setUp gives the device granted
 * permissions, the Bluetooth LE feature and an enabled adapter. beaconNearby builds the scan
 * result, and the tests hand it to every scan callback registered on the adapter's LE scanner, as
 * if the phone heard it. The server answers ibeacon/select with its beacon list and records the
 * signlog/update punch.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import schoolserver.SchoolServer;
import testsupport.AppTest;
import testsupport.StandInTest;
import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.homepage.HomePageNewActivity;

/** Punching in at a school beacon (iBeacon card of the home page, BLESignActivity). */
@RunWith(RobolectricTestRunner.class)
public class BLESignActivityTest extends StandInTest {
    /**
     * The adapter is enabled in setUp, makes the remote device in beaconNearby, and its LE scanner
     * holds the callbacks the app registered.
     */
    private BluetoothAdapter adapter;

    @Override
    protected SchoolServer start() throws Exception {
        return AppTest.server("absent/beacon");
    }

    /**
     * Runs before each test, so both the home page and the punch screen find the scan permissions,
     * the LE feature and Bluetooth switched on.
     */
    @Before
    public void setUp() throws Exception {
        // a phone with Bluetooth LE switched on, whose user allowed location and Bluetooth scans
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** The advertisement of the school's beacon (Apple iBeacon frame: uuid, major 10001, minor 1). */
    private ScanResult beaconNearby() throws Exception {
        byte[] adv = new byte[27];
        // The length byte counts the bytes after it: 26 plus the length byte itself makes the
        // 27-byte array.
        adv[0] = 26;
        adv[1] = (byte) 0xff;
        adv[2] = 0x4c;
        adv[3] = 0x00;
        adv[4] = 0x02;
        adv[5] = 0x15;
        String uuid = "FDA50693A4E24FB1AFCFC6EB07647825";
        // Each pair of hex digits in uuid becomes one byte, filling positions 6 to 21.
        for (int i = 0; i < 16; i++) {
            adv[6 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // The major goes high byte first: 10001 >> 8 is 39 and 10001 & 0xff is 17, and 39 × 256 +
        // 17 = 10001.
        adv[22] = (byte) (10001 >> 8);
        adv[23] = (byte) (10001 & 0xff);
        adv[24] = 0;
        adv[25] = 1;
        adv[26] = (byte) 0xc5;
        // parseFromBytes is hidden from the public SDK, so it is reached by reflection. The target
        // is null because the method is static, and the array is cast to Object so invoke does not
        // spread it as varargs.
        Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) adv);
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, 0L);
    }

    @Test
    public void teacherPunchesInAtBeacon() throws Exception {
        HomePageNewActivity home = Screen.home(server, "t0001");
        Screen.awaitCall(server, "ibeacon/select");
        // The home page shows the beacon card only after its ibeacon/select answer.
        AppTest.waitUntil(() -> Screen.own(home, R.id.ibeaconCardview).getVisibility() == android.view.View.VISIBLE);
        Screen.click(Screen.own(home, R.id.ibeaconCardview));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BLESignActivity.class.getName(), intent.getComponent().getClassName());

        BLESignActivity sign = Robolectric.buildActivity(BLESignActivity.class, intent).setup().get();
        // The punch screen sends ibeacon/select itself, making two such calls in all.
        AppTest.waitUntil(() -> Screen.count(server, "ibeacon/select") == 2);
        Screen.awaitText(() -> Screen.root(sign), "07:35");
        // Before any beacon is heard, no area shows and the morning punch button stays disabled.
        assertEquals("尚未偵測到區域", ((TextView) Screen.own(sign, R.id.tv_area)).getText().toString());
        assertFalse(Screen.own(sign, R.id.mornInBtn).isEnabled());

        // the phone hears the school's beacon
        ScanResult heard = beaconNearby();
        // Results can be delivered only once the app has registered a scan callback, and every
        // registered callback gets the result.
        AppTest.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
        }
        AppTest.waitUntil(() -> Screen.own(sign, R.id.mornInBtn).isEnabled());
        assertEquals("校門口", ((TextView) Screen.own(sign, R.id.tv_area)).getText().toString());
        Screen.click(Screen.own(sign, R.id.mornInBtn));
        // The punch goes to signlog/update with method punchin and the heard beacon's id b-1.
        SchoolServer.Request punch = Screen.awaitCall(server, "signlog/update");
        assertEquals("punchin", punch.para.getString("method"));
        assertEquals("b-1", punch.para.getString("beacon_id"));
        AppTest.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("到校刷卡成功"));
        Screen.awaitCall(server, "record/insert");
        // The punch log is fetched again afterwards, so signlog/select has been sent at least
        // twice.
        AppTest.waitUntil(() -> Screen.count(server, "signlog/select") >= 2);
    }

    /** The beacon the home page heard lets the punch screen punch in before its own scan hears it. */
    @Test
    public void beaconHeardOnHomePagePunchesIn() throws Exception {
        HomePageNewActivity home = Screen.home(server, "t0001");
        Screen.awaitCall(server, "ibeacon/select");
        // Here only the home page's scan has been started when the result is delivered.
        AppTest.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanResult heard = beaconNearby();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
        }
        AppTest.waitUntil(() -> Screen.shows(Screen.own(home, R.id.ibeaconCardview), "校門口"));
        Screen.click(Screen.own(home, R.id.ibeaconCardview));
        BLESignActivity sign = Robolectric.buildActivity(BLESignActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The punch screen shows the area the home page heard right from its start.
        assertEquals("校門口", ((TextView) Screen.own(sign, R.id.tv_area)).getText().toString());

        // the punch screen's own beacon list comes back before its scan hears anything
        AppTest.waitUntil(() -> Screen.count(server, "ibeacon/select") == 2);
        Screen.settle();
        // No scan result ever reaches the punch screen, yet the punch still names b-1.
        Screen.click(Screen.own(sign, R.id.mornInBtn));
        assertEquals("b-1", Screen.awaitCall(server, "signlog/update").para.getString("beacon_id"));
    }
}
