/*
 * Walks the plugin through one session in order: a classic server that a phone connects to and
 * exchanges one packet with, a classic client that finds another phone, a Bluetooth Low Energy
 * scan, connection, write, subscription and GATT server, and finally an alarm notification. It
 * reuses the helpers of UnityBluetoothTest and BluetoothLETest, and each Bluetooth part calls
 * Release before the next begins, so the next part starts without the previous connection. Where
 * the plugin works on its own threads, fixed sleeps take the place of the awaits the tests use.
 */
package sg.allera.bt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.AndroidNativeBridge;
import com.android.features.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Plays Unity's part: loads the plugin into an activity and calls it as the game would, while
 * Robolectric's shadows play the radio and the remote devices. Every message that reaches the
 * UnityPlayer stand-in is printed. Asserts nothing. Run with: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListeningAdapter.class)
public class UnityExample {
    /**
     * The classic service UUID, passed to Initialize in both server and client mode.
     */
    private static final String UUID = "00001101-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE = BluetoothLETest.SERVICE.toString();
    private static final String CHAR = BluetoothLETest.CHAR.toString();

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(AndroidNativeBridge.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // onCreate must come before Initialize, which otherwise only reports that the manager is
        // unavailable.
        UnityBluetooth.onCreate(activity);

        System.out.println("== Classic server");
        UnityBluetooth.Initialize("Server", UUID);
        BluetoothDevice phone = UnityBluetoothTest.device("11:22:33:44:55:66", "Phone", BluetoothClass.Device.PHONE_SMART);
        BluetoothSocket socket = shadowOf(ShadowListeningAdapter.serverSocket).deviceConnected(phone);
        // The plugin accepts the connection on a background thread; the pause lets it finish
        // before data flows.
        Thread.sleep(500);
        OutputStream fromPhone = shadowOf(socket).getInputStreamFeeder();
        // A packet starting with 12 carries five bytes and, as UnityBluetoothTest shows, gets no
        // answer, so the phone's sink holds only what Send writes next.
        fromPhone.write(new byte[] {12, 5, 'h', 'e', 'l', 'l', 'o'});
        fromPhone.flush();
        Thread.sleep(500);
        UnityBluetooth.Send(phone.getAddress(), "hi".getBytes(), true);
        // The four bytes read are the framed packet 11, 2, 'h', 'i' from the Send above, printed
        // as numbers.
        System.out.println("The phone got " + Arrays.toString(UnityBluetoothTest.read(shadowOf(socket).getOutputStreamSink(), 4)));
        UnityBluetooth.DisconnectDevice(phone.getAddress());
        UnityBluetooth.Release();

        System.out.println("== Classic client");
        UnityBluetooth.Initialize("Client", UUID);
        BluetoothDevice other = UnityBluetoothTest.device("11:22:33:44:55:77", "Other phone", BluetoothClass.Device.PHONE_SMART);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        // Idling delivers the ACTION_FOUND broadcast; the pause of one second gives the client
        // time to connect in the background.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        UnityBluetooth.Release();

        System.out.println("== Bluetooth Low Energy");
        BluetoothLE ble = new BluetoothLE(activity);
        ble.Initialize();
        ble.StartScan(null);
        BluetoothDevice peripheral = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        shadowOf(peripheral).setName("DreamClientA");
        // The LE callback is called by hand, which the plugin takes as DreamClientA being seen at
        // a signal strength of -40.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(peripheral, -40, new byte[0]);
        // connect() completes the GATT connection the plugin opened on seeing the peripheral, so
        // the write and subscription below find the service and characteristic.
        BluetoothLETest.connect(peripheral);
        ble.WriteCharacteristic(peripheral.getAddress(), SERVICE, CHAR, "hey".getBytes());
        ble.SubscribeToCharacteristic(peripheral.getAddress(), SERVICE, CHAR, true);

        // The GATT server must be registered as the profile proxy before CreateService.
        BluetoothGattServer server = BluetoothLETest.server(activity);
        ble.CreateService(SERVICE, true);
        ble.CreateCharacteristic(CHAR, SERVICE);
        System.out.println("The GATT server holds " + SERVICE + " with "
                + server.getService(BluetoothLETest.SERVICE).getCharacteristics().get(0).getUuid());
        ble.Release();

        System.out.println("== Alarm");
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class)
                .putExtra("alarm_title", "Wake up").putExtra("alarm_message", "The game is waiting").putExtra("alarm_id", 7));
        // The receiver runs when the main looper is idled, and only then is notification 7 posted.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        System.out.println("Notification 7: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                + n.extras.getString(Notification.EXTRA_BIG_TEXT));
    }
}
