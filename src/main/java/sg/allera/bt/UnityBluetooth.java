/*
 * Static entry points that Unity calls, forwarding commands to one shared Bluetooth instance and
 * pushing events back to the Unity object named BluetoothManager. onCreate must run first to store
 * the activity and build that instance. Commands that name a device first pass its id through
 * changedDeviceId, so a renamed id reaches the original device. Every method catches and prints
 * its exceptions instead of throwing to Unity, so most calls made before onCreate only print a
 * stack trace, while Initialize reports an error instead.
 */
package sg.allera.bt;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

public class UnityBluetooth {
    private final static String TAG = "BtUnityBluetooth";
    /**
     * Set by onCreate and kept static, so all calls share one activity and manager.
     */
    public static Activity context;
    /**
     * Created only on the first onCreate. Later calls keep the existing instance, even when they
     * pass a new activity.
     */
    public static Bluetooth bluetoothManager;
    private final static String UnityGameObjectHandler = "BluetoothManager";
    private final static String UnityOnMessageMethod = "OnBluetoothMessage";
    private final static String UnityOnErrorMethod = "OnBluetoothError";
    /**
     * Maps a new device id to the original id. ChangeInternalPeripheralName fills it, Send and
     * DisconnectDevice read it, and Release empties it.
     */
    private final static Hashtable<String, String> changedDeviceId = new Hashtable<String, String>();

    public static void onCreate(Activity activity) {
        try {
            context = activity;

            if (bluetoothManager == null) {
                bluetoothManager = new Bluetooth(context);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static void Initialize(String modeString, String serviceUUId) {
        try {
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.Initialize: " + modeString + ", " + serviceUUId);
            if (bluetoothManager == null) {
                SendError("Bluetooth manager unavailable!");
                return;
            }

            Log.i(TAG, "BtUnityBluetooth Params came in as " + modeString + " " + serviceUUId);
            // Only the exact, case-sensitive "Server" selects server mode, so "server" selects
            // client mode. A null modeString throws and is only printed.
            if (modeString.equals("Server")) {
                Log.i(TAG, "BtUnityBluetooth Initializing as server " + serviceUUId);
                bluetoothManager.Initialize(Bluetooth.Mode.server, serviceUUId);
            } else {
                Log.i(TAG, "BtUnityBluetooth Initializing as client " + serviceUUId);
                bluetoothManager.Initialize(Bluetooth.Mode.client, serviceUUId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void Release() {
        try {
            bluetoothManager.StopScan();
            bluetoothManager.Disconnect();
            changedDeviceId.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public static void Send(String deviceID, byte[] buffer,  boolean reliable){
        try {
            // The bytes are decoded with the platform default charset only for the log line; the
            // unchanged buffer is what gets sent.
            String szData = new String(buffer);
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.Send: "+deviceID+", "+szData);

            String szRecipient = deviceID;
            // Use the original device id if this one was renamed
            if (changedDeviceId.containsKey(deviceID)) {
                szRecipient = changedDeviceId.get(deviceID);
            }

            // The lookup is a single step: if A was renamed to B and then B to C, sending to C
            // reaches B, not A.
            bluetoothManager.Send(szRecipient, buffer, reliable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	/**
	 * A renamed deviceID disconnects the original device. Only a rename entry keyed by this deviceID
	 * is removed.
	 */
	public static void DisconnectDevice(String deviceID) {
        try {
            bluetoothManager.DisconnectDevice(changedDeviceId.containsKey(deviceID) ? changedDeviceId.get(deviceID) : deviceID);
            changedDeviceId.remove(deviceID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public static void SendMessage(String message) {
        try {
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.SendMessage: " + message);
            // Delivers the text to OnBluetoothMessage on the Unity object BluetoothManager. Every
            // event message from BluetoothLE arrives here.
            UnityPlayer.UnitySendMessage(UnityGameObjectHandler, UnityOnMessageMethod, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	public static void SendError(String message) {
        try {
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.SendError: " + message);
            // The text is prefixed with "Error~", so SendError("x") delivers "Error~x" to
            // OnBluetoothError.
            UnityPlayer.UnitySendMessage(UnityGameObjectHandler, UnityOnErrorMethod, "Error~" + message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void ChangeInternalPeripheralName(String oldDeviceId, String newDeviceId) {
        try {
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.ChangeInternalPeripheralName: " + oldDeviceId + " => " + newDeviceId);
            // Keyed by the new id so that later calls using it reach the old one. A second rename
            // to the same new id overwrites the first.
            changedDeviceId.put(newDeviceId, oldDeviceId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void ExtendDiscoverability() {
        try {
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.ExtendDiscoverability");
            bluetoothManager.ExtendDiscoverability();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void StopScan(){
        try {
            Log.i(TAG, "BtUnityBluetooth UnityBluetooth.StopScan");
            bluetoothManager.StopScan();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
