/*
 * Drives BluetoothLE through Robolectric's Bluetooth shadows and checks what it does to the
 * simulated adapter, GATT client and GATT server, and which messages it reports to Unity, read
 * back through UnityMessages. Each test starts from a fresh activity, an enabled adapter and a new
 * plugin. seen() makes a named peripheral show up in the plugin's scan, after which the plugin has
 * opened a GATT connection, and connect() completes that connection with one service. The static
 * helpers connect() and server() are shared with UnityExample.
 */
package sg.allera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.android.AndroidNativeBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLETest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Package-visible, like CHAR, so UnityExample can address the same service and characteristic.
     */
    static final UUID SERVICE = UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("0000bbbb-0000-1000-8000-00805f9b34fb");

    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothLE ble;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AndroidNativeBridge.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ble = new BluetoothLE(activity);
    }

    /** Scans, and lets the plugin see a peripheral with this name; returns it. */
    private BluetoothDevice seen(String mac, String name) {
        // Scanning registers the plugin's single LE scan callback, which the next lines call
        // directly with a signal strength of -40 and an empty scan record; that -40 is what
        // appears in the DiscoveredPeripheral messages.
        ble.StartScan(null);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        return device;
    }

    /** Connects a seen peripheral that offers one service with one writable, notifying characteristic. */
    static BluetoothGatt connect(BluetoothDevice device) {
        // The first GATT on the device is the one the plugin opened when it saw the peripheral, so
        // seen() must have run for this device first.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Subscribing writes to the client characteristic configuration descriptor, so the
        // characteristic needs it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BluetoothLE.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // The service is made discoverable before this change, because the plugin's handling of
        // the connection leads to service discovery, reported ahead of ConnectedPeripheral.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    private BluetoothGatt connected() {
        return connect(seen(MAC, "DreamClientA"));
    }

    @Test
    public void initializeAsksToEnableAndReleaseDisconnects() {
        // With the adapter off, Initialize is expected to ask for Bluetooth to be turned on by
        // starting an ACTION_REQUEST_ENABLE activity.
        shadowOf(adapter).setEnabled(false);
        ble.Initialize();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        BluetoothGatt gatt = shadowOf(seen(MAC, "DreamClientA")).getBluetoothGatts().get(0);
        // Release has to stop the scan, leaving no LE callbacks, both disconnect and close the
        // GATT it opened, and report DeInitialized.
        ble.Release();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(UnityMessages.sent().contains("DeInitialized"));
    }

    @Test
    public void scanConnectsOnlyToDreamClientA() {
        // The lower-case name still matches, so the name check ignores case; the second device,
        // with another name, gets neither a discovery message nor a GATT connection.
        BluetoothDevice dream = seen(MAC, "dreamclienta");
        BluetoothDevice other = seen("AA:BB:CC:DD:EE:02", "Speaker");

        // The exact list shows the format DiscoveredPeripheral~address~signal strength~name, with
        // the name as the device gave it.
        assertEquals(Arrays.asList("DiscoveredPeripheral~" + MAC + "~-40~dreamclienta"), UnityMessages.sent());
        assertEquals(1, shadowOf(dream).getBluetoothGatts().size());
        assertEquals(0, shadowOf(other).getBluetoothGatts().size());
    }

    @Test
    public void connectionDiscoversServicesAndCharacteristics() {
        BluetoothGatt gatt = connected();
        // A disconnect must close the GATT, not only report it; the list below shows services and
        // characteristics reported before ConnectedPeripheral.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());

        assertEquals(Arrays.asList("DiscoveredPeripheral~" + MAC + "~-40~DreamClientA",
                "DiscoveredService~" + MAC + "~" + SERVICE,
                "DiscoveredCharacteristic~" + MAC + "~" + SERVICE + "~" + CHAR,
                "ConnectedPeripheral~" + MAC,
                "DisconnectedPeripheral~" + MAC), UnityMessages.sent());
    }

    @Test
    public void writeNamesTheCharacteristicAndPeripheral() {
        BluetoothGatt gatt = connected();
        ble.WriteCharacteristic(MAC, SERVICE.toString(), CHAR.toString(), "hey".getBytes());

        // The payload reaches the peripheral unchanged, and the message names the characteristic
        // before the peripheral's address.
        assertArrayEquals("hey".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(UnityMessages.sent().contains("DidWriteCharacteristic~" + CHAR + "~" + MAC));
    }

    @Test
    public void subscribeAndUnsubscribeWriteTheConfigDescriptor() {
        BluetoothGatt gatt = connected();
        // Subscribing with true writes ENABLE_NOTIFICATION_VALUE into the configuration
        // descriptor; false writes DISABLE_NOTIFICATION_VALUE the same way.
        ble.SubscribeToCharacteristic(MAC, SERVICE.toString(), CHAR.toString(), true);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(UnityMessages.sent().contains("DidUpdateNotificationStateForCharacteristic~" + CHAR));

        ble.SubscribeToCharacteristic(MAC, SERVICE.toString(), CHAR.toString(), false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    /** Hands the plugin a GATT server as the GATT_SERVER proxy; returns it. */
    static BluetoothGattServer server(Activity activity) {
        BluetoothGattServer server = activity.getSystemService(BluetoothManager.class)
                .openGattServer(activity, new BluetoothGattServerCallback() { });
        // The plugin reaches the server as the adapter's GATT_SERVER profile proxy, so it must be
        // registered before CreateService runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.GATT_SERVER, server);
        return server;
    }

    @Test
    public void serverHoldsCreatedServiceAndCharacteristic() {
        BluetoothGattServer server = server(activity);
        // The service must exist before CreateCharacteristic, which takes the service UUID as its
        // second argument.
        ble.CreateService(SERVICE.toString(), true);
        ble.CreateCharacteristic(CHAR.toString(), SERVICE.toString());

        BluetoothGattCharacteristic characteristic = server.getService(SERVICE).getCharacteristic(CHAR);
        // The created characteristic gets write and notify plus a configuration descriptor,
        // matching what connect() builds on the client side, and the server ends with exactly one
        // service.
        assertEquals(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                characteristic.getProperties());
        assertNotNull(characteristic.getDescriptor(UUID.fromString(BluetoothLE.CLIENT_CHARACTERISTIC_CONFIG)));
        assertEquals(1, server.getServices().size());
    }

    @Test
    public void characteristicForAnotherServiceIsNotCreated() {
        BluetoothGattServer server = server(activity);
        ble.CreateService(SERVICE.toString(), true);
        // A service UUID that was never created leaves the created service without the
        // characteristic.
        ble.CreateCharacteristic(CHAR.toString(), "0000cccc-0000-1000-8000-00805f9b34fb");

        assertTrue(server.getService(SERVICE).getCharacteristics().isEmpty());
    }

    @Test
    public void failedConnectionIsAnErrorAndAllowsRetry() {
        BluetoothDevice device = seen(MAC, "DreamClientA");
        // GATT_FAILURE together with STATE_CONNECTED, whose value is 2, is the failing case; the
        // plugin closes that GATT and reports the error with the state number.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        // A second scan that sees the same peripheral reports it again, so after the failure a
        // retry is possible.
        seen(MAC, "DreamClientA");

        String discovered = "DiscoveredPeripheral~" + MAC + "~-40~DreamClientA";
        assertEquals(Arrays.asList(discovered, "Error~Connection state change failed for state 2", discovered),
                UnityMessages.sent());
    }
}
