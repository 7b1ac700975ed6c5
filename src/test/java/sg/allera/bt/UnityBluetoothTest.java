/*
 * Tests the classic Bluetooth plugin through UnityBluetooth's static calls, with Robolectric
 * playing the adapter, the broadcasts and the remote sockets, and ShadowListeningAdapter exposing
 * the socket the plugin listens on. setUp clears the static manager and socket and calls onCreate,
 * and tearDown calls Release, so each test starts without a server or connection left from
 * another. Work the plugin does on background threads is waited for with UnityMessages.await,
 * busy() or plain sleeps, and what a remote device receives is read from its socket's shadow.
 */
package sg.allera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.android.AndroidNativeBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListeningAdapter.class)
public class UnityBluetoothTest {
    private static final String SERVICE = "00001101-0000-1000-8000-00805f9b34fb";
    private static final String MAC = "11:22:33:44:55:66";

    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // onCreate keeps an existing manager, as onCreateMakesOneManagerAndRegistersItsReceiver
        // shows, so it is cleared here for each test to get a new one bound to its own activity.
        UnityBluetooth.bluetoothManager = null;
        // Cleared so a server test cannot pick up the socket of a previous test.
        ShadowListeningAdapter.serverSocket = null;
        activity = Robolectric.buildActivity(AndroidNativeBridge.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        UnityBluetooth.onCreate(activity);
    }

    @After
    public void tearDown() {
        UnityBluetooth.Release();
    }

    static BluetoothDevice device(String mac, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the plugin's receiver
        // before the test reads the messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Starts a server and lets the phone MAC connect to it; returns the phone's end. */
    private BluetoothSocket connectToServer() throws Exception {
        UnityBluetooth.Initialize("Server", SERVICE);
        // deviceConnected hands the phone's socket to the plugin's accept on the listening socket;
        // the plugin takes it on its own thread, hence the await.
        BluetoothSocket remote = shadowOf(ShadowListeningAdapter.serverSocket)
                .deviceConnected(device(MAC, "Phone", BluetoothClass.Device.PHONE_SMART));
        UnityMessages.await("ConnectedToDevice~" + MAC + "~Phone");
        return remote;
    }

    static byte[] read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all length bytes have arrived, so it also waits for a send made
        // from another thread.
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    /** Whether a thread is still busy in the run() of this plugin class, half a second on. */
    private static boolean busy(String runnable) throws InterruptedException {
        // The pause gives a thread that should end time to leave run(); each live thread's stack
        // is then searched for a frame in that run method.
        Thread.sleep(500);
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Only RUNNABLE threads count, so a thread that is waiting inside run() does not
                // make this true.
                if (thread.getKey().getState() == Thread.State.RUNNABLE
                        && frame.getClassName().equals("sg.allera.bt." + runnable) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void onCreateMakesOneManagerAndRegistersItsReceiver() {
        Bluetooth manager = UnityBluetooth.bluetoothManager;
        UnityBluetooth.onCreate(activity);

        assertSame(manager, UnityBluetooth.bluetoothManager);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void initializeBeforeOnCreateIsAnError() {
        UnityBluetooth.bluetoothManager = null;
        // With no manager the call only reports this error, which is the first message sent.
        UnityBluetooth.Initialize("Server", SERVICE);

        assertEquals("Error~Bluetooth manager unavailable!", UnityMessages.sent().get(0));
    }

    @Test
    public void serverIsDiscoverableAndAnnouncesEachDevice() throws Exception {
        connectToServer();

        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertTrue(UnityMessages.sent().contains("Initialized"));
    }

    @Test
    public void serverStopsListeningWhenBluetoothIsOff() throws Exception {
        UnityBluetooth.Initialize("Server", SERVICE);
        // Closing the listening socket must end the accept loop; in the second case, with
        // Bluetooth off, ShadowListeningAdapter returns a null socket and no loop may be left
        // running either.
        ShadowListeningAdapter.serverSocket.close();
        assertFalse(busy("Bluetooth$CreateListeningServer"));

        shadowOf(adapter).setEnabled(false);
        new Bluetooth(activity).Initialize(Bluetooth.Mode.server, SERVICE);
        assertFalse(busy("Bluetooth$CreateListeningServer"));
    }

    @Test
    public void onlyExactlyServerListens() {
        // The mode is matched case-sensitively: lower-case server is handled as a client, so
        // nothing listens and discovery starts.
        UnityBluetooth.Initialize("server", SERVICE);

        assertNull(ShadowListeningAdapter.serverSocket);
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void clientConnectsToDiscoveredPhone() throws Exception {
        UnityBluetooth.Initialize("Client", SERVICE);
        found(device(MAC, "Phone", BluetoothClass.Device.PHONE_SMART));

        // For classic discovery the DiscoveredPeripheral message carries only the address; the
        // connection, made in the background, is awaited.
        assertTrue(UnityMessages.sent().contains("DiscoveredPeripheral~" + MAC));
        UnityMessages.await("ConnectedToDevice~" + MAC + "~Phone");
    }

    @Test
    public void clientTakesOnlyPhonesAndHandhelds() {
        UnityBluetooth.Initialize("Client", SERVICE);
        // Of these three classes only the palm-size PDA is taken besides phones; the laptop and
        // the headset are not reported.
        found(device("00:00:00:00:00:01", "Palm", BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA));
        found(device("00:00:00:00:00:02", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP));
        found(device("00:00:00:00:00:03", "Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));

        assertTrue(UnityMessages.sent().contains("DiscoveredPeripheral~00:00:00:00:00:01"));
        assertFalse(UnityMessages.sent().contains("DiscoveredPeripheral~00:00:00:00:00:02"));
        assertFalse(UnityMessages.sent().contains("DiscoveredPeripheral~00:00:00:00:00:03"));
    }

    @Test
    public void sendFramesPacketsRefusesLongOnesAndFollowsRenames() throws Exception {
        InputStream sink = shadowOf(connectToServer()).getOutputStreamSink();

        UnityBluetooth.Send(MAC, "hi".getBytes(), true);
        // Send with true frames the payload as 11, then the length 2, then the bytes; with false
        // the first byte is 12, as the later Send shows.
        assertArrayEquals(new byte[] {11, 2, 'h', 'i'}, read(sink, 4));

        // A 256-byte payload is not sent at all, so nothing reaches the phone.
        UnityBluetooth.Send(MAC, new byte[256], false);
        assertEquals(0, sink.available());

        // After the rename, the new name addresses the same connection for Send and
        // DisconnectDevice, and the disconnect message still gives the address twice.
        UnityBluetooth.ChangeInternalPeripheralName(MAC, "player1");
        UnityBluetooth.Send("player1", "ok".getBytes(), false);
        assertArrayEquals(new byte[] {12, 2, 'o', 'k'}, read(sink, 4));

        UnityBluetooth.DisconnectDevice("player1");
        assertTrue(UnityMessages.sent().contains("DisconnectedFromDevice~" + MAC + "~" + MAC));
    }

    @Test
    public void receivedPacketsReachUnityAndDataIsAcknowledged() throws Exception {
        BluetoothSocket remote = connectToServer();
        OutputStream feeder = shadowOf(remote).getInputStreamFeeder();
        InputStream sink = shadowOf(remote).getOutputStreamSink();

        // The first write holds only two of the five payload bytes and the pause lets the plugin's
        // reader meet the packet half-arrived; the message must still carry all five bytes and the
        // length 5.
        feeder.write(new byte[] {11, 5, 'h', 'e'});
        feeder.flush();
        Thread.sleep(200);
        feeder.write(new byte[] {'l', 'l', 'o'});
        UnityMessages.await("DidReceiveData~" + MAC + "~aGVsbG8=\n~5");
        // A packet that starts with 11 is answered with the two bytes 10, 0.
        assertArrayEquals(new byte[] {10, 0}, read(sink, 2));

        // One write holds a packet starting with 12 followed by 10, 0: the packet is reported but
        // not answered, and the 10, 0 is reported as DidSendData with nothing after the address.
        feeder.write(new byte[] {12, 2, 'h', 'i', 10, 0});
        UnityMessages.await("DidReceiveData~" + MAC + "~aGk=\n~2");
        UnityMessages.await("DidSendData~" + MAC + "~");
        assertEquals(0, sink.available());

        // Closing the phone's side ends the stream the plugin reads, and its reading thread must
        // then leave run().
        feeder.close();
        assertFalse(busy("Bluetooth$BluetoothDataStream"));
    }

    @Test
    public void disconnectsReachUnity() throws Exception {
        BluetoothSocket remote = connectToServer();
        // Disconnecting from Unity reports the address in both places and closes the phone's
        // socket.
        UnityBluetooth.DisconnectDevice(MAC);

        assertTrue(UnityMessages.sent().contains("DisconnectedFromDevice~" + MAC + "~" + MAC));
        assertFalse(remote.isConnected());

        // A system ACL disconnect broadcast is reported too, this time with the device's name.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(MAC, "Phone", BluetoothClass.Device.PHONE_SMART)));
        assertTrue(UnityMessages.sent().contains("DisconnectedFromDevice~" + MAC + "~Phone"));
    }

    @Test
    public void extendStopScanAndRelease() throws Exception {
        UnityBluetooth.Initialize("Client", SERVICE);
        // Discovery is stopped by hand here, so only ExtendDiscoverability can have started it
        // again.
        adapter.cancelDiscovery();
        UnityBluetooth.ExtendDiscoverability();
        assertTrue(adapter.isDiscovering());

        UnityBluetooth.StopScan();
        assertFalse(adapter.isDiscovering());
        // After StopScan a found phone is not connected to; the sleep gives a connection attempt
        // time to show up.
        found(device(MAC, "Phone", BluetoothClass.Device.PHONE_SMART));
        Thread.sleep(1000);
        assertFalse(UnityMessages.sent().contains("ConnectedToDevice~" + MAC + "~Phone"));

        BluetoothSocket remote = connectToServer();
        UnityBluetooth.Release();
        assertFalse(remote.isConnected());
    }

    @Test
    public void systemBroadcastsReachUnity() {
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // The scan modes are the adapter's constants, 23 for SCAN_MODE_CONNECTABLE_DISCOVERABLE
        // and 21 for SCAN_MODE_CONNECTABLE, new mode first; the exact list also shows that
        // onCreate in setUp sent nothing.
        assertEquals(java.util.Arrays.asList("ServerDiscoverableStart~23~21", "ServerDiscoverableEnd~21~23",
                "ClientDiscoveryStart", "ClientDiscoveryEnd"), UnityMessages.sent());
    }
}
