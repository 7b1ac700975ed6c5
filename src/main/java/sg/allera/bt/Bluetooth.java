/*
 * Wraps the Android Bluetooth adapter in one of two modes and reports every event as a
 * "~"-separated string passed to UnityBluetooth.SendMessage. The constructor registers one
 * broadcast receiver for discovery, link and scan-mode events. Initialize closes old connections
 * and stores the mode and service UUID. In client mode it starts discovery plus a polling thread
 * that connects to found devices one at a time; in server mode it requests discoverability and
 * starts a thread that accepts RFCOMM connections. Each open socket becomes a BluetoothDataStream
 * keyed by remote address, and its own reader thread decodes a two-byte-header packet framing. The
 * found and connected maps are shared by the receiver, these threads and the public methods.
 */
package sg.allera.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

public class Bluetooth
{
  private static final String TAG = "BtBluetooth";

  /**
   * Event names that begin each outgoing message; any further fields follow, each joined by "~".
   */
  private static final String OnInitialized = "Initialized";
  private static final String OnDiscoveredDevice = "DiscoveredPeripheral";
  private static final String OnConnectionStateChange_STATE_CONNECTED = "ConnectedToDevice";
  private static final String OnConnectionStateChange_STATE_DISCONNECTED = "DisconnectedFromDevice";
  private static final String OnReceive = "DidReceiveData";
  private static final String OnSent = "DidSendData";

  private static final String OnServerDiscoverableStateChange_STATE_START = "ServerDiscoverableStart";
  private static final String OnServerDiscoverableStateChange_STATE_END = "ServerDiscoverableEnd";
  private static final String OnClientDiscoveryStateChange_STATE_START = "ClientDiscoveryStart";
  private static final String OnClientDiscoveryStateChange_STATE_END = "ClientDiscoveryEnd";

  public static enum Mode { server, client }; 
  private Mode mode;
  /**
   * Size of the read buffers; a packet body itself holds at most 255 bytes, because its length
   * travels in one byte.
   */
  private final static int MaxPacketLength = 1024;
  /**
   * Passed as EXTRA_DISCOVERABLE_DURATION, so the value is in seconds.
   */
  private final static int DiscoverableDurationSec = 300;
  
  /**
   * Service record name used only when the server starts listening.
   */
  private final static String ServiceName = "dr.bt.chubi";
  private BluetoothAdapter adapter;
  private UUID serviceUUID;
  
  /**
   * Keyed by remote device address. Entries are added when a socket is wrapped and removed on
   * disconnect.
   */
  private volatile HashMap<String, BluetoothDataStream> devicesConnected;
  /**
   * Filled by the receiver in client mode. The connector thread drains it one address per poll.
   */
  private volatile HashMap<String, BluetoothDevice> devicesFound;
  
  /**
   * Created at most once by MakeDiscoverable and never reset, so later calls only re-request
   * discoverability.
   */
  private Thread serverThread = null;
  /**
   * Null while no polling thread runs; StopScan and Disconnect stop it and null it.
   */
  private AutoCreateClientConnection autoConnector;
  
  /**
   * Loop condition of the accept loop; nothing in this class sets it false, so that loop ends only
   * on an IOException.
   */
  private boolean m_bListening = true;

  private Context context;

  /**
   * Runs on the context's main thread for each registered action and turns it into a message.
   */
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (BluetoothDevice.ACTION_FOUND.equals(action)) { // device found during discovery
              if(mode == Mode.client){
                BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Addresses that already have an open stream are not queued again; AddDeviceFound
                // also drops repeats.
                if((found != null) && (!devicesConnected.containsKey(found.getAddress()))){
                  Log.i(TAG, "BtBluetooth BroadcastReceiver discovered: " + found.getName() + " > " + found.getAddress());
                  BluetoothClass _class = found.getBluetoothClass();
                  // A device that reports no class is ignored entirely.
                  if(_class == null) return;
                  // Only phones and handheld or palm-size PDA computers are queued. A headset, for
                  // example, is logged above but never connected to.
                  if(_class.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE ||
                     _class.getDeviceClass() == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA ||
                     _class.getDeviceClass() == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA){
                    Log.i(TAG, "BtBluetooth ACTION_FOUND bluetooth major device of class " + _class.getMajorDeviceClass() + " " + _class.getDeviceClass() + " " + found.getName());
                    AddDeviceFound(found);
                    
                    // For example "DiscoveredPeripheral~<address>".
                    String message = String.format("%s~%s", OnDiscoveredDevice, found.getAddress());
                    UnityBluetooth.SendMessage(message);
                  }

                }
              }
          } 
          else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i(TAG, "BtBluetooth ACTION_ACL_CONNECTED to device --------------- " + device.getName());
          }
          else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // notify unity, device disconnected
            BluetoothDataStream gone = RemoveDeviceConnected(device.getAddress());
            // Closing the stream unblocks its reader thread, which then returns. The disconnect
            // message is sent even when the address had no stream.
            if(gone != null) gone.close();
            Log.i(TAG, "BtBluetooth ACTION_ACL_DISCONNECTED to device --------------- " + device.getName());
            String message = String.format("%s~%s~%s", OnConnectionStateChange_STATE_DISCONNECTED, device.getAddress(), device.getName());
            UnityBluetooth.SendMessage(message);
          }
          else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) { // advertising/discoverability state changed
              // Both extras fall back to SCAN_MODE_NONE when missing.
              int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
              int prevMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
              Log.i(TAG, "BtBluetooth ACTION_SCAN_MODE_CHANGED --------------- " + mode + " from: " + prevMode);
              // Only SCAN_MODE_CONNECTABLE_DISCOVERABLE reports start; every other mode reports
              // end. The new and previous mode integers are appended as the second and third
              // fields.
              String message_state = OnServerDiscoverableStateChange_STATE_END;
              switch(mode){
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                  message_state = OnServerDiscoverableStateChange_STATE_START;
                  break;
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                case BluetoothAdapter.SCAN_MODE_NONE:
                default:
                  break;
              }
              String message = String.format("%s~%s~%s", message_state, Integer.toString(mode), Integer.toString(prevMode));
              UnityBluetooth.SendMessage(message);
          }
          else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { // scanning/discovery started
              Log.i(TAG, "BtBluetooth ACTION_DISCOVERY_STARTED");
              UnityBluetooth.SendMessage(OnClientDiscoveryStateChange_STATE_START);
          }
          else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // scanning/discovery stopped
              Log.i(TAG, "BtBluetooth ACTION_DISCOVERY_FINISHED");
              UnityBluetooth.SendMessage(OnClientDiscoveryStateChange_STATE_END);
          }
      }
  };
  
  /**
   * Registers the broadcast receiver for the Bluetooth events used by the plugin.
   *  
   * @param context
   */
   public Bluetooth(Context context){
           
    // Any exception here is printed and swallowed, so the object may exist with fields still
    // unset.
    try
    {         
      this.context = context;
      // Returns null on hardware without Bluetooth, which Ready checks for.
      adapter = BluetoothAdapter.getDefaultAdapter();
      this.devicesFound = new HashMap<String, BluetoothDevice>();
      this.devicesConnected = new HashMap<String, BluetoothDataStream>();
      
      // Each action gets its own filter, but all six are registered on the same receiver.
      BindBluetoothAction(BluetoothDevice.ACTION_FOUND);
      BindBluetoothAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      BindBluetoothAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      BindBluetoothAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
      BindBluetoothAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      BindBluetoothAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      
    }catch(Exception e){
      e.printStackTrace();
    }
  }
   
   /**
    * Sends data to the connected device with the given address.
    * 
    * @param deviceId
    * @param data
    * @param acknowledge
    */
   public void Send(String deviceId, byte[] data, boolean acknowledge){

     Log.i(TAG, "BtBluetooth Bluetooth.Send: " + deviceId + " > " + new String(data));
     // Data for an unknown address, or sent while the adapter is off, is dropped without error.
     // Oversized data is logged and dropped inside write.
     if(Ready()){
       BluetoothDataStream conn = devicesConnected.get(deviceId);
       if(conn != null)
         conn.write(data, acknowledge);
     }
   }
   
   /**
    * Does nothing for a null or empty id or an address with no open stream. Otherwise it closes
    * the stream, removes the address from both maps and reports the disconnection. The connector
    * removes addresses from devicesFound before connecting, and server connections are never in
    * it, so the id usually stands in for the name.
    */
   public void DisconnectDevice(String deviceId){
     if((deviceId == null) || (deviceId.isEmpty())) return;
     BluetoothDataStream conn = devicesConnected.get(deviceId);
     BluetoothDevice device = devicesFound.get(deviceId);
     
     if(conn != null){
       conn.close();
       RemoveDeviceConnected(deviceId);
       RemoveDeviceFound(deviceId);
       String message = "";
       if(device != null){
         message = String.format("%s~%s~%s", OnConnectionStateChange_STATE_DISCONNECTED, device.getAddress(), device.getName());
       }
       else{
         message = String.format("%s~%s~%s", OnConnectionStateChange_STATE_DISCONNECTED, deviceId, deviceId);
       }
       UnityBluetooth.SendMessage(message);
     }
   }
   
   /**
    * Registers the shared receiver on the stored context for a single action.
    */
   private void BindBluetoothAction(String action){
     IntentFilter filter = new IntentFilter(action);
     context.registerReceiver(broadcastReceiver, filter);
   }
   
   /**
    * Method is called when an unity object invokes the 'Initialize'
    * method in the plugin. Clients start scanning, servers become discoverable. 
    * 
    * @param mode mode (e.g. client or server device)
    * @param uuid uuid of service
    */
   public void Initialize(Mode mode, String uuid){

     Log.i(TAG, "BtBluetooth Bluetooth.Initialize: " + mode + " uuid: " + uuid);
     
     // startActivity returns at once, so the steps below run before the user answers. StartScan
     // therefore only starts discovery if the adapter is already enabled.
     if(!Ready()){
       Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
       context.startActivity(enableIntent);
     }
     // Closes connections from any earlier mode or UUID before the new ones are set.
     Disconnect();
     this.mode = mode;
     // UUID.fromString throws IllegalArgumentException for a malformed string; by then Disconnect
     // has run and the mode has changed.
     this.serviceUUID = UUID.fromString(uuid);

     if(mode == Mode.client){
       StartScan(null);
     }
     else if(mode == Mode.server){
       MakeDiscoverable();
     }
     // Sent whether or not scanning or discoverability actually started.
     UnityBluetooth.SendMessage(OnInitialized);
   }
   
   // Clients extend discover, servers extend advertisement
   public void ExtendDiscoverability(){
   
     // Before Initialize the mode is null, so neither branch runs.
     if(mode == Mode.client){
       StartScan(null);
     }
     else if(mode == Mode.server){
       MakeDiscoverable();
     }
   }
   
   public void StopScan(){
     Log.i(TAG, "BtBluetooth Bluetooth.StopScan");
     // Discovery is cancelled only if one is running.
     if(adapter.isDiscovering()){
       adapter.cancelDiscovery();
     }
     // The connector's loop sees the flag within about one 500 ms sleep; a connect already in
     // progress still completes.
     if(autoConnector != null){
       autoConnector.stop();
       autoConnector = null;
     }
   }
   
   /**
    * Close all connected devices connected threads.
    */
   public void Disconnect(){
     // Closes every stream and clears both maps; the server's accept thread and any running
     // discovery are left as they are.
     Log.i(TAG, "BtBluetooth Bluetooth.Disconnect all!");
     
     for (BluetoothDataStream connected : devicesConnected.values()) {
       connected.close();
     }
     devicesConnected.clear();
     devicesFound.clear();
     
     if(autoConnector != null){
       autoConnector.stop();
       autoConnector = null;
     }
   }
   
   /**
    * True only when an adapter exists and is switched on.
    */
   private boolean Ready(){
     
     Log.i(TAG, "BtBluetooth Bluetooth.Ready ? " + (adapter != null && adapter.isEnabled()));
     return (adapter != null && adapter.isEnabled());
   }
   
    /*
     * Contains the reading thread for the given bluetooth socket.
     * The socket data is handled here.
     */
    private class BluetoothDataStream implements Runnable {
        /**
         * Wrapped socket; its remote address is the key in devicesConnected.
         */
        public BluetoothSocket socket;
        private InputStream input = null;
        private OutputStream output = null;

        /**
         * Parser state. It persists across reads, so a packet split over two reads resumes where
         * it stopped.
         */
        private int readmode;
        private static final int READ_MODE_WAIT = 1;
        private static final int READ_MODE_SIZE = 2;
        private static final int READ_MODE_BODY = 3;

        /**
         * One type byte followed by one length byte.
         */
        private static final int PACKET_HEADER_SIZE = 2;
        
        /**
         * ACK packets confirm a DATA packet and carry no body; DATA asks the peer for an ACK,
         * DATA_NOACK does not.
         */
        private static final byte PACKET_HEADER_TYPE_ACK = (byte) 10;
        private static final byte PACKET_HEADER_TYPE_DATA = (byte) 11;
        private static final byte PACKET_HEADER_TYPE_DATA_NOACK = (byte) 12;
        
        /**
         * Reports the connection as soon as the streams are opened. If getting a stream fails, the
         * error is printed and that stream stays null.
         */
        public BluetoothDataStream(BluetoothSocket socket) {
            this.socket = socket;
            readmode = READ_MODE_WAIT;
            try
            {
                Log.i(TAG, "BtBluetooth BluetoothDataStream constructing");
                input = this.socket.getInputStream();
                output = this.socket.getOutputStream();
                
                String message = String.format("%s~%s~%s", OnConnectionStateChange_STATE_CONNECTED, socket.getRemoteDevice().getAddress(), socket.getRemoteDevice().getName());
                UnityBluetooth.SendMessage(message);
              
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        public String getAddress()
        {
            return socket.getRemoteDevice().getAddress();
        }
        
        public void run ()
        {
            // buf receives raw reads, tmpbuf holds the current chunk for byte-wise parsing, and
            // databuf collects one packet body.
            byte[] buf = new byte[MaxPacketLength];
            byte packet_type = 0;
            short packet_size = 0;
            int packet_currentsize = 0;
            int numread;
            ByteBuffer tmpbuf = ByteBuffer.allocateDirect(MaxPacketLength);
            ByteBuffer databuf = ByteBuffer.allocate(MaxPacketLength);
            tmpbuf.clear();
            databuf.clear();
            
            while(true){
              // Blocks until bytes arrive; zero-byte reads are retried, and an IOException (for
              // example after close) ends the thread.
              try
              {
                while((numread = input.read(buf, 0, MaxPacketLength)) == 0);
              }
              catch (IOException e1)
              {
                e1.printStackTrace();
                return;
              }
              if(numread == -1) return; // the remote closed the stream
              // Each chunk is copied in and flipped so the loop below consumes it one byte per
              // step.
              tmpbuf.clear();
              tmpbuf.put(buf, 0, numread);
              tmpbuf.flip();

              // Worked example: the bytes 11, 3, 'a', 'b', 'c' give type DATA and size 3. The next
              // three steps fill databuf, and the packet then completes with limit 3.
              while(tmpbuf.hasRemaining())
              {
                switch(readmode)
                {
                  case READ_MODE_WAIT:
                    packet_type = tmpbuf.get();
                    readmode = READ_MODE_SIZE;
                    break;
                  case READ_MODE_SIZE:
                    // Masking with 0xFF keeps lengths 128 to 255 positive instead of negative
                    // bytes.
                    packet_size = (short)(tmpbuf.get() & 0xFF);
                    packet_currentsize = 0;
                    readmode = READ_MODE_BODY;
                    break;
                  case READ_MODE_BODY:
                    if(packet_currentsize < packet_size)
                    {
                      databuf.put(tmpbuf.get());
                      packet_currentsize++;
                    }
                    break;
                }
                // Checked after every byte, including right after the length byte, so a
                // zero-length packet such as an ACK completes without consuming body bytes.
                if(readmode == READ_MODE_BODY && packet_currentsize >= packet_size)
                {
                  // Flipping sets the limit to the body length used for encoding below.
                  databuf.flip();
                    if((packet_type == PACKET_HEADER_TYPE_DATA) || (packet_type == PACKET_HEADER_TYPE_DATA_NOACK)){
                      // allocate gives a heap buffer, so array() holds the body from offset 0 to
                      // limit.
                      String coded = Base64.encodeToString(databuf.array(), 0, databuf.limit(), Base64.DEFAULT);
                      // For example "DidReceiveData~<address>~<base64>~3", where the last field is
                      // the byte count.
                      String message = String.format("%s~%s~%s~%s", OnReceive, socket.getRemoteDevice().getAddress(), coded, databuf.limit());
                      UnityBluetooth.SendMessage(message);
                      if(packet_type == PACKET_HEADER_TYPE_DATA){
                        // Only DATA is acknowledged; DATA_NOACK is delivered without a reply.
                        writeACK();
                      }
                    }
                    else if(packet_type == PACKET_HEADER_TYPE_ACK){
                      // An incoming ACK is reported as "DidSendData" with the address and the
                      // encoded body it carried.
                      String coded = Base64.encodeToString(databuf.array(), 0, databuf.limit(), Base64.DEFAULT);
                      String message = String.format("%s~%s~%s", OnSent, socket.getRemoteDevice().getAddress(), coded);
                      UnityBluetooth.SendMessage(message);
                    }
                    // Resets the parser for the next type byte; packets of any other type are
                    // dropped here.
                    databuf.clear();
                    packet_currentsize = 0;
                    readmode = READ_MODE_WAIT;
                }
              }
            }
        }
        /**
         * write method
         * @param buffer  The bytes to write
         */
        public void write(byte[] buffer, boolean expect_ack)
        {
            // Both the size check and stream failures are printed and swallowed, so callers get no
            // error.
            try 
            {
                byte[] packet = createDataPacket(buffer, expect_ack);
                output.write(packet);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        
        /**
         * For a 3-byte buffer this returns 5 bytes: the type (11 if ack, else 12), then 3, then
         * the data. Bodies over 255 bytes are refused because the length must fit in one byte.
         */
        private byte[] createDataPacket(byte[] buffer, boolean ack)
           throws IOException
        {
            if(buffer.length > 255 ){
              Log.e(TAG, "BtBluetooth createDataPacket > Unable to fit in packet!");
              throw new IOException("Unable to fit in packet");
            }
            ByteBuffer buf = ByteBuffer.allocate(PACKET_HEADER_SIZE + buffer.length);
            if(ack)
              buf.put(PACKET_HEADER_TYPE_DATA).put((byte)buffer.length).put(buffer);
            else
              buf.put(PACKET_HEADER_TYPE_DATA_NOACK).put((byte)buffer.length).put(buffer);
            return buf.array();
        }
        
        /**
         * Two bytes: type ACK and length 0. It runs on the reader thread and writes to the same
         * output stream as write.
         */
        private void writeACK(){
      
          ByteBuffer buf = ByteBuffer.allocate(PACKET_HEADER_SIZE);
          buf.put(PACKET_HEADER_TYPE_ACK).put((byte)0);
          
          try {
            output.write(buf.array());
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        
        /* Closes the streams and the socket of this connection */
        public void close ()
        {
          // Closing the socket also aborts the reader thread's blocking read.
          Log.i(TAG, "BtBluetooth BluetoothDataStream.close");
          try
          {
            input.close();
            output.close();
            socket.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
    }
    
    /**
     * Loops every 500 ms, taking one queued address per pass and trying to connect to it, until
     * stop is called.
     */
    private class AutoCreateClientConnection implements Runnable {
      
      /**
       * Volatile, so stop called from another thread is seen by the loop.
       */
      private volatile boolean running = true;
      
      public AutoCreateClientConnection() { }
      
      public void run()
      {
        while(running){
          try {
            ProbeDiscoveredDevices();
            // Exceptions, including interruption of the sleep, are printed and the loop carries
            // on.
            Thread.sleep(500);
          } catch(Exception e){
            e.printStackTrace();
          }
        }
      }
      
      /**
       * Locks this connector, not the enclosing Bluetooth object that the map helpers lock.
       */
      synchronized void ProbeDiscoveredDevices() throws IOException {
        if(devicesFound.size() > 0){
          Log.i(TAG, "BtBluetooth Bluetooth.ProbeDiscoveredDevices devicesFound.size = " + devicesFound.size());
          Set <String>keys = devicesFound.keySet();
          // Takes the first key in HashMap iteration order, which need not be discovery order.
          String key = keys.iterator().next();
          // Removed before connecting, so a device that fails is not retried unless discovery
          // finds it again.
          BluetoothDevice device = RemoveDeviceFound(key);
          Log.i(TAG, "BtBluetooth Attempting to connect ----------------- " + device.getName() + " = " + device.getAddress());
          HandleClientOnConnection(device);
        }
      }
      
      public void stop(){
        running = false;
      }
      
      /*
       * Handle client on connecting to server device. 
       */
      private void HandleClientOnConnection(BluetoothDevice discoveredFound) throws IOException{
        BluetoothSocket clientConnection = null;
        try 
        {
          Log.i(TAG, "BtBluetooth HandleClientOnConnection : " + discoveredFound.getName());
          // The UUID must match the one the server listens with, or connect fails.
          clientConnection = discoveredFound.createInsecureRfcommSocketToServiceRecord(serviceUUID);
          // Blocks until the connection succeeds or fails; on success the socket is wrapped and
          // its reader thread starts.
          clientConnection.connect();
          CreateSocketThread(clientConnection);
          Log.i(TAG, "BtBluetooth Device connected " + discoveredFound.getName());
        } 
        catch (IOException e) 
        {
          Log.i(TAG, "BtBluetooth Skip device because connection failure on " + e.getMessage());
          // A failed device is skipped; only this close can throw out of the method.
          if(clientConnection != null) clientConnection.close();
        }
      }
    }
    
    /*
     * Pass in the given Service UUID. 
     * All client devices must know this service UUID. 
     * The server accept() call is a blocking call, so it runs in its own thread and loop.
     */
    private class CreateListeningServer implements Runnable 
    {
      /**
       * Null when listening failed; run then returns at once.
       */
      private final BluetoothServerSocket serverSocket;
      
      public CreateListeningServer(UUID serviceId) 
      {
        // Use a temporary object that is later assigned to serverSocket,
        // because serverSocket is final
        BluetoothServerSocket tmp = null;
        try {
          Log.i(TAG, "BtBluetooth CreateListeningServer serviceId: " +  serviceId);
          tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(ServiceName, serviceId);
        } catch (IOException e) {
          Log.i(TAG, "BtBluetooth CreateListeningServer exception! ", e);
          e.printStackTrace();
        }
        serverSocket = tmp;
      }
      
      public void run() 
      {
        BluetoothSocket socket = null;
        if(serverSocket == null) return; // listening failed, e.g. Bluetooth is off
        // Each accepted socket is handed off and accept is called again for the next client.
        // Non-IO exceptions are logged and the loop continues.
        while(m_bListening)
        {
          try
          {
            Log.i(TAG, "BtBluetooth CreateListeningServer waiting for client socket...");
            socket = serverSocket.accept();
            if (socket != null) {
              // Manage the connection in a separate thread
              CreateSocketThread(socket);
            }
          } catch(Exception e){
            Log.e(TAG, "BtBluetooth Bluetooth.CreateListeningServer exception!", e);
            if(e instanceof IOException) break; // the server socket is closed, e.g. Bluetooth went off
          }
        }
        
        try {
          // Reached only after the loop breaks, releasing the service record.
          serverSocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    /**
     * The stream's constructor reports the connection, the stream is registered by address, and
     * then its reader thread starts. If that address is already present, the old entry stays in
     * the map while the new reader thread still runs.
     */
    private synchronized BluetoothDataStream CreateSocketThread(BluetoothSocket socket){
      Log.i(TAG, "BtBluetooth CreateSocketThread...");
      BluetoothDataStream connection = new BluetoothDataStream(socket);
      AddDeviceConnected(connection);
      new Thread(connection).start();
      return connection;
    }
    
    /**
     * Keeps the first device object seen for an address.
     */
    private synchronized void AddDeviceFound(BluetoothDevice device){
      Log.i(TAG, "BtBluetooth Bluetooth.AddDeviceFound: " +  device.getName());
      if(!devicesFound.containsKey(device.getAddress())){
        devicesFound.put(device.getAddress(), device);
      }
    }
    
    /**
     * Returns null when the address is not queued.
     */
    private synchronized BluetoothDevice RemoveDeviceFound(String mac){
      Log.i(TAG, "BtBluetooth Bluetooth.RemoveDeviceFound: " +  mac);
      return devicesFound.remove(mac);
    }
    
    /**
     * Keeps the existing stream when the address is already connected.
     */
    private synchronized void AddDeviceConnected(BluetoothDataStream device){
      Log.i(TAG, "BtBluetooth AddDeviceConnected: " +  device.getAddress());
      if(!devicesConnected.containsKey(device.getAddress())){
        devicesConnected.put(device.getAddress(), device);
      }
    }
    
    /**
     * Returns null when no stream is registered for the address.
     */
    private synchronized BluetoothDataStream RemoveDeviceConnected(String mac){
      Log.i(TAG, "BtBluetooth RemoveDeviceConnected: " +  mac);
      return devicesConnected.remove(mac);
    }
    
    private void StartScan(UUID []uuids)
    {
      Log.i(TAG, "BtBluetooth Bluetooth.StartScan");
      // A running discovery is cancelled first so the scan starts afresh.
      if(adapter.isDiscovering()){
        adapter.cancelDiscovery();
      }
      // The connector thread is created only once, until StopScan or Disconnect clears it.
      if(Ready() && adapter.startDiscovery()){
        Log.i(TAG, "BtBluetooth Begin discovery");
        // handle discovered devices manually
        if(autoConnector == null){
          autoConnector = new AutoCreateClientConnection();
          new Thread(autoConnector).start();
        }
      }
      else{
        Log.i(TAG, "BtBluetooth Adapter not ready!");
      }
    }
    
    /**
     * Asks the user through a system activity to make the device discoverable for 300 seconds. It
     * starts the accept thread with the current serviceUUID, so Initialize must have set the UUID
     * first.
     */
    private void MakeDiscoverable(){
      Log.i(TAG, "BtBluetooth MakeDiscoverable()");

      Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
      discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DiscoverableDurationSec);
      context.startActivity(discoverableIntent);
      if(serverThread == null){
        serverThread = new Thread(new CreateListeningServer(serviceUUID));
        // Start the thread
        serverThread.start();
      }
    }
}
