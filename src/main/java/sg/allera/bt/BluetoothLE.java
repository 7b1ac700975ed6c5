/*
 * Bridges Android's Bluetooth LE API to a Unity host in both roles, reporting every event as a
 * "~"-separated string through UnityBluetooth.SendMessage or SendError. As a central, StartScan
 * feeds leScanCallback, which connects to devices advertising ClientCodeName and stores each
 * client in connectedDevices by address. bluetoothGattCallback then starts service discovery,
 * reports services and characteristics, and removes the client again on disconnect. As a
 * peripheral, CreateService builds a service and asks for a GATT server proxy, peripheralCallback
 * adds the service once the proxy arrives, and CreateCharacteristic grows it. Most commands return
 * without effect unless the adapter exists and is enabled.
 */
package sg.allera.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothLE {

    /**
     * This is the standard Client Characteristic Configuration descriptor UUID. Writing it tells
     * the remote side to start or stop sending notifications.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG =
            "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Each event name leads a message passed to UnityBluetooth.SendMessage and is followed by
     * "~"-separated fields such as a device address or UUIDs, so changing a value changes what the
     * receiver gets.
     */
    private final static String OnLeScan = "DiscoveredPeripheral";
    private final static String OnConnectionStateChange_STATE_CONNECTED = "ConnectedPeripheral";
    private final static String OnConnectionStateChange_STATE_DISCONNECTED = "DisconnectedPeripheral";
    private final static String OnServicesDiscovered = "DiscoveredService";
    private final static String OnCharacteristicDiscovered = "DiscoveredCharacteristic";
    private final static String OnSetCharacteristicNotification = "DidUpdateNotificationStateForCharacteristic";
    private final static String OnWriteCharacteristic = "DidWriteCharacteristic";
    private final static String OnReleased = "DeInitialized";

    private Context context;
    private BluetoothManager manager;
    private BluetoothAdapter adapter;
    /**
     * Keyed by device address. An entry is added as soon as connectGatt is called, before the link
     * is up, and removed on disconnect or a failed state change. The scan callback uses it to skip
     * devices it already holds.
     */
    private Map<String, BluetoothGatt> connectedDevices;
    /**
     * Set only by peripheralCallback when the GATT_SERVER proxy connects. It is null before then,
     * and again after Release or a new CreateService.
     */
    private BluetoothGattServer peripheral;
    /**
     * The service built by the latest CreateService. It is kept here so that peripheralCallback
     * and CreateCharacteristic work on the same object.
     */
    private BluetoothGattService peripheralService;

    /**
     * The scan callback reports and connects to a device only when its advertised name equals
     * this, ignoring case.
     */
    private final static String ClientCodeName = "DreamClientA";

    /**
     * Looks up the system BluetoothManager and its adapter once. Ready() checks that adapter again
     * on every later command.
     */
    public BluetoothLE(Context context) {
        this.context = context;
        manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        connectedDevices = new HashMap<String, BluetoothGatt>();
        Log.d("[Bluetooth]", "Constructor - found adapter " + adapter.getAddress());
    }

    /**
     * If the adapter is missing or off, this opens the system enable-Bluetooth activity. It does
     * not wait for the user's answer, so other commands stay no-ops until the adapter reports
     * enabled.
     */
    public void Initialize() {
        if (!Ready()){
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableIntent);
        }
    }

    /**
     * Does nothing while the adapter is off. Each client is disconnected and closed, so no later
     * STATE_DISCONNECTED callback arrives for it, and the map is cleared. A GATT server is closed.
     */
    public void Release() {
        if (Ready()){
            // Scanning stops first so that no new client is put into the map while it is being
            // emptied.
            StopScan();

            Collection<BluetoothGatt> gattList = connectedDevices.values();
            for (BluetoothGatt gatt : gattList) {
                gatt.disconnect();
                gatt.close();
            }

            connectedDevices.clear();
            if (peripheral != null) {
                peripheral.close();
                peripheral = null;
            }

            Log.i("[Bluetooth]", "Released!");
            UnityBluetooth.SendMessage(OnReleased);
        }
    }

    /**
     * Guard used by the commands: true only when an adapter exists and is enabled.
     */
    private boolean Ready() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * With UUIDs, only devices advertising those services are reported; with null, every device
     * is. Both calls use the same callback object, so StopScan stops either kind of scan.
     */
    public void StartScan(UUID[] uuids) {
        if (Ready()){
            if (uuids != null) {
                Log.d("[Bluetooth]", "StartScan with uuids " + uuids.toString());
                adapter.startLeScan(uuids, leScanCallback);
            } else {
                Log.d("[Bluetooth]", "StartScan all");
                adapter.startLeScan(leScanCallback);
            }
        }
    }

    /**
     * Turns notifications on or off for a characteristic on a connected peripheral.
     * setCharacteristicNotification enables local delivery, and the CCC descriptor write asks the
     * remote to start or stop sending. The result arrives later in onDescriptorWrite.
     */
    public void SubscribeToCharacteristic(String peripheralId, String serviceId, String characteristicId, boolean enable) {
        if (Ready()){
            BluetoothGatt gatt = connectedDevices.get(peripheralId);
            if (gatt == null) {
                Log.i("[Bluetooth]", "Subscribe update Failed. Unable to find peripheral " + peripheralId);
                return;
            }
            // A missing service, characteristic or descriptor yields null and then a
            // NullPointerException, and a malformed UUID string throws IllegalArgumentException.
            // Both are caught here and only logged.
            try{
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(UUID.fromString(serviceId))
                        .getCharacteristic(UUID.fromString(characteristicId));
                Log.i("[Bluetooth]", "Subscribe update Try");
                if (gatt.setCharacteristicNotification(characteristic, enable)) {

                    BluetoothGattDescriptor descriptor =
                            characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    // writeDescriptor only queues the request, and false means the request was not
                    // started.
                    if (gatt.writeDescriptor(descriptor)) {
                        Log.i("[Bluetooth]", "Subscribe update OK");
                    } else {
                        Log.i("[Bluetooth]", "Failed to write remote descriptor");
                    }
                } else {
                    Log.i("[Bluetooth]", "Subscribe update Failed. setCharacteristicNotification returned false!");
                }
            }catch (Exception ex){
                Log.i("[Bluetooth]", "Subscribe update exception. " + ex.getMessage());
            }
        }
    }

    /**
     * Replaces any existing server. The service object is built now but is only added once the
     * profile proxy connects in peripheralCallback, which may happen inside getProfileProxy.
     */
    public void CreateService(String serviceId, boolean primary) {
        if (Ready()){
            if (peripheral != null) {
                peripheral.close();
                peripheral = null;
            }

            int type = primary ? BluetoothGattService.SERVICE_TYPE_PRIMARY :
                    BluetoothGattService.SERVICE_TYPE_SECONDARY;

            peripheralService = new BluetoothGattService(UUID.fromString(serviceId),type);

            // The return value only tells whether the proxy request was accepted. The server
            // itself arrives in peripheralCallback.
            if (adapter.getProfileProxy(context, peripheralCallback,
                    BluetoothProfile.GATT_SERVER))
            {
                Log.i("[Bluetooth]", "Try get GATT_SERVER ok");
            } else {
                Log.i("[Bluetooth]", "Try get GATT_SERVER failed");
            }
        }
    }

    /**
     * Adds to the service built by CreateService a characteristic that a central can write to and
     * subscribe to. A server only offers what a service held when it was added, so a service that
     * is already added is added again.
     */
    public void CreateCharacteristic(String characteristicId, String forServiceId ) {
        if (Ready()){
            // The characteristic is added only when its service UUID matches the current service.
            // This path has no try, so a malformed UUID string throws to the caller.
            if (peripheralService == null || !peripheralService.getUuid().equals(UUID.fromString(forServiceId))) {
                Log.i("[Bluetooth]", "Create characteristic failed. Unable to find service " + forServiceId);
                return;
            }
            // The characteristic can be written and notified, and its permission allows writes
            // only, so a central cannot read its value.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString(characteristicId),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The CCC descriptor is what a central writes to subscribe to notifications, so it
            // needs write permission.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            peripheralService.addCharacteristic(characteristic);
            if (peripheral != null) {
                peripheral.removeService(peripheralService);
                peripheral.addService(peripheralService);
            }
            Log.i("[Bluetooth]", "Created characteristic " + characteristicId);
        }
    }

    /**
     * Sets the characteristic's local value and queues a write. Completion is reported later by
     * onCharacteristicWrite, as DidWriteCharacteristic or as an error.
     */
    public void WriteCharacteristic(String peripheralId, String serviceId, String characteristicId, byte[] data) {
        if (Ready()){
            BluetoothGatt gatt = connectedDevices.get(peripheralId);
            if (gatt == null) {
                Log.i("[Unity][Bluetooth]", "Write failed. Unable to find peripheral " + peripheralId);
                return;
            }
            // Lookup failures throw inside this try and are only logged, as in
            // SubscribeToCharacteristic.
            try{
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(UUID.fromString(serviceId))
                                .getCharacteristic(UUID.fromString(characteristicId));

                characteristic.setValue(data);
                if (gatt.writeCharacteristic(characteristic)) {
                    Log.i("[Unity][Bluetooth]", "Write request characteristic OK");
                } else {
                    Log.i("[Unity][Bluetooth]", "Write request characteristic Failed");
                }
            }catch (Exception ex){
                Log.i("[Bluetooth]", "Write characteristic exception. " + ex.getMessage());
            }
        }
    }

    public void StopScan(){
        if (Ready()){
            // The adapter identifies the scan to stop by this callback object, which is the same
            // one passed to startLeScan.
            adapter.stopLeScan(leScanCallback);
        }
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Runs for each advertisement. A device already in the map is skipped, so repeated
            // advertisements never open a second connection.
            if (connectedDevices.containsKey(device.getAddress())) {
                Log.i("[Bluetooth]", "Already connected " + device.getName());
                return;
            }

            if (ClientCodeName.equalsIgnoreCase(device.getName())) {
                // Only connect to devices advertising the client name
                String message = String.format("%s~%s~%d~%s", OnLeScan, device.getAddress(), rssi, device.getName());
                UnityBluetooth.SendMessage(message);

                // autoConnect false requests a direct connection attempt. The client is stored at
                // once, so further advertisements from this device are ignored while it connects.
                BluetoothGatt gatt = device.connectGatt(context, false, bluetoothGattCallback);
                connectedDevices.put(device.getAddress(), gatt);
            }

            Log.i("[Bluetooth]", String.format("Device Name: %s BondState: %d",
                    device.getName(), device.getBondState()));
        }
    };

    /**
     * Adds the service that CreateService built before asking for the proxy.
     */
    public final BluetoothProfile.ServiceListener peripheralCallback = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i("[Bluetooth]", "Peripheral proxy service connected profile = " + profile);
            if (profile == BluetoothProfile.GATT_SERVER) {
                // The proxy object is used as the GATT server from here on.
                peripheral = (BluetoothGattServer)proxy;
                if (peripheral != null && peripheralService != null) {
                    peripheral.addService(peripheralService);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {

        }
    };

    /**
     * One callback serves every client opened by the scan callback, so each handler tells devices
     * apart by gatt.getDevice().
     */
    public final BluetoothGattCallback bluetoothGattCallback =
            new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("[Bluetooth]", String.format("Connection state changed %s", newState));

            // Any non-success status drops and closes the device's client, so a later scan can try
            // it again. An error is reported instead of a state event.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectedDevices.remove(gatt.getDevice().getAddress());
                gatt.disconnect();
                gatt.close();
                UnityBluetooth.SendError("Connection state change failed for state " + newState);
                return;
            }

            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The address is removed before the client is closed, so a later scan can find
                    // and connect to the device again.
                    connectedDevices.remove(gatt.getDevice().getAddress());
                    gatt.close();
                    UnityBluetooth.SendMessage(OnConnectionStateChange_STATE_DISCONNECTED + "~" + gatt.getDevice().getAddress());
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // The discovery result comes back in onServicesDiscovered. The Connected
                    // message is sent whether or not the discovery request started.
                    if(gatt.discoverServices()) {
                        Log.i("[Bluetooth]", String.format("Request discover services for client %s", ClientCodeName));
                    } else {
                        Log.i("[Bluetooth]", String.format("Request discover services failed for client %s", ClientCodeName));
                    }
                    UnityBluetooth.SendMessage(OnConnectionStateChange_STATE_CONNECTED + "~" + gatt.getDevice().getAddress());
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // For each service this sends DiscoveredService~device~service, then one
            // DiscoveredCharacteristic~device~service~characteristic for each of its
            // characteristics. The receiver therefore gets each service before its
            // characteristics. Descriptors are only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String devId = gatt.getDevice().getAddress();
                List<BluetoothGattService> svcs = gatt.getServices();
                for (BluetoothGattService s : svcs) {
                    String svcId = s.getUuid().toString();
                    Log.i("[Bluetooth]", "Discovered service " + svcId);
                    UnityBluetooth.SendMessage(String.format("%s~%s~%s",
                            OnServicesDiscovered, devId, svcId));

                    List<BluetoothGattCharacteristic> chars = s.getCharacteristics();
                    for (BluetoothGattCharacteristic c : chars) {
                        String charId = c.getUuid().toString();
                        Log.i("[Bluetooth]", "Discovered characteristic " + charId);
                        UnityBluetooth.SendMessage(String.format("%s~%s~%s~%s", OnCharacteristicDiscovered,
                                devId, svcId, charId));

                        List<BluetoothGattDescriptor> descs = c.getDescriptors();
                        for(BluetoothGattDescriptor d : descs) {
                            Log.i("[Bluetooth]", "Discovered descriptor " + d.getUuid() + " " + d.getPermissions());
                        }
                    }
                }
            } else {
                UnityBluetooth.SendError("Failed to discover services for " + gatt.getDevice().getName());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("[Unity][Bluetooth]", "onCharacteristicRead status " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS){
                // Field order here is characteristic UUID then device address, unlike the
                // connection and discovery messages, which put the address first.
                String message = String.format("%s~%s~%s",
                        OnWriteCharacteristic,
                        characteristic.getUuid(),
                        gatt.getDevice().getAddress());

                UnityBluetooth.SendMessage(message);
            } else {
                UnityBluetooth.SendError("Failed to write characteristic");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Incoming notifications are only logged; their values are not forwarded to Unity.
            Log.i("[Unity][Bluetooth]", "onCharacteristicChanged " + characteristic.getUuid());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("[Unity][Bluetooth]", "onDescriptorWrite status " + status);
            // Only successful writes of the CCC descriptor are reported, carrying the
            // characteristic UUID but no device address. Other descriptor writes and failures are
            // logged only.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                    String message = String.format("%s~%s",
                            OnSetCharacteristicNotification,
                            descriptor.getCharacteristic().getUuid());

                    UnityBluetooth.SendMessage(message);
                }
            }
        }
    };
}
