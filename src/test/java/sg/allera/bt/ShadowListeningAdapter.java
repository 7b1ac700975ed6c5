package sg.allera.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

/**
 * Keeps the server socket that Bluetooth listens on, so that a remote device can connect to it.
 * While Bluetooth is off there is none, as a device fails to listen then.
 */
@Implements(BluetoothAdapter.class)
public class ShadowListeningAdapter extends ShadowBluetoothAdapter {
    public static BluetoothServerSocket serverSocket;

    @Implementation
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        return serverSocket = isEnabled() ? super.listenUsingInsecureRfcommWithServiceRecord(name, uuid) : null;
    }
}
