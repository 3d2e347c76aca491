package de.drarorex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Drives one BLE link to a device: holds the keycode state, repeats it every 90 ms while keys are
 * held, reads the Device Information strings once after connecting, and passes notifications from
 * the LED characteristic to the callback.
 */
public class Communication {

    /**
     * DICONNECTING marks a disconnect started by closeConnection(), so the disconnect callback
     * skips the error toast and the scan screen.
     */
    public enum BtConnectionState{
        CONNECTED,
        DISCONNECTED,
        CONNECTING,
        FAILED,
        DICONNECTING };

    BtCallback callerCallbackHanlder = null;

    /**
     * Set context before passing the callback to the Communication constructor, which reads the
     * Bluetooth service and resources from it.
     */
    public static abstract class BtCallback{
        public Context context;

        /**
         * Shows a toast.
         * @param resId Resource id of text to display.
         */
        public abstract void toast(int resId);

        /**
         * Called when feedback data arrives from the device.
         * @param data Received feedback bytes.
         */
        public abstract void setNewFeedback(byte[] data);

        /**
         * Call this if bluetooth device could not be resolved via name or macAdress.
         */
        protected void startScanDevicesActivity(){
            Intent intent = new Intent(context, Settings.class);
            intent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT, BtSmartScanner.class.getName() );
            context.startActivity(intent);
        }
    }

    //List of scanned Devices
    private ArrayList<String> m_sBtDevicesName = new ArrayList<>();
    private ArrayList<String> m_sBtDevicesUUID = new ArrayList<>();

    private BluetoothAdapter m_cBluetoothAdapter;
    private BluetoothDevice m_cBluetoothDevice;
    private BluetoothGatt m_cBluetoothGatt, m_cBluetoothGattForNotify;

    private BluetoothGattCharacteristic m_sOkinCharacteristicKeyCode = null;
    private BluetoothGattCharacteristic m_sOkinCharacteristicLedCode = null;
    private BluetoothGattCharacteristic m_sOkinCharacteristicForNewName = null;
    private BluetoothGattCharacteristic btCharacteristicKeyLedProtocolRevision = null;

    public final static byte BLE_CMD_DATA = 1;
    public final static byte BLE_CMD_BUTTON = 2;
    public final static byte BLE_CMD_FEEDBACK = 3;
    public final static byte BLE_CMD_FEEDBACK_REQ = 4;

    protected int protocolRevision = 0;

    private int packetsOnAir = 0;

    public final static UUID uuidServiceKeyLed = UUID.fromString("62741523-52f9-8864-b1ab-3b3a8d65950b");
    /**
     * The 16Bit constants are short UUIDs expanded with the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public final static UUID uuidServiceKeyLed16Bit = UUID.fromString("00001523-0000-1000-8000-00805f9b34fb");
    public final static UUID uuidCharacteristicKeyCode = UUID.fromString("62741525-52f9-8864-b1ab-3b3a8d65950b");
    public final static UUID uuidCharacteristicLedCode = UUID.fromString("62741625-52f9-8864-b1ab-3b3a8d65950b");
    public final static UUID uuidCharacteristicKeyLedRev = UUID.fromString("00001720-0000-1000-8000-00805f9b34fb");
    public final static UUID uuidCharacteristicKeyLedProtocol = UUID.fromString("00001721-0000-1000-8000-00805f9b34fb");

    public final static UUID uuidCharacteristicKeyLedRev128 = UUID.fromString("62741720-52f9-8864-b1ab-3b3a8d65950b");
    public final static UUID uuidCharacteristicKeyLedProtocol128 = UUID.fromString("62741721-52f9-8864-b1ab-3b3a8d65950b");

    public final static UUID uuidServiceNewName = UUID.fromString("92111420-72ab-4564-62ef-2a881286a6b0");
    public final static UUID uuidServiceRename16Bit = UUID.fromString("00001420-0000-1000-8000-00805f9b34fb");
    public final static UUID uuidCharacteristicNewName = UUID.fromString("92111422-72ab-4564-62ef-2a881286a6b0");

    //Device Info
    public final static UUID uuidServiceDeviceInfo = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private final static UUID uuidManufacturerChar = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private final static UUID uuidModelChar = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private final static UUID uuidSerialChar = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private final static UUID uuidHardwareChar = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private final static UUID uuidFirmwareChar = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final static UUID uuidSoftwareChar = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    //Own furniture DeviceService
    private final static UUID uuidServiceService = UUID.fromString("90311623-25FA-3346-12EF-3CFB7A2556AC");
    private final static UUID uuidCharacteristicService = UUID.fromString("90311625-25FA-3346-12EF-3CFB7A2556AC");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it
     * makes the device send notifications.
     */
    private final static UUID uuidClientCharacteristicConfiguration = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Order must match nameDeviceInfo, because a read value is stored at this array's index of its
     * UUID.
     */
    private final static UUID[] uuidDeviceInfo = new UUID[]{uuidManufacturerChar,
            uuidModelChar,
            uuidSerialChar,
            uuidHardwareChar,
            uuidFirmwareChar,
            uuidSoftwareChar};
    public static final int[] nameDeviceInfo = new int[]{R.string.bt_manufacturer_name, R.string.bt_model_no, R.string.bt_serial_no, R.string.bt_hardware_rev, R.string.bt_firmware_rev, R.string.bt_software_rev};
    /**
     * Static, so it is shared by all instances; it is rebuilt after every device-info read, and
     * slots not read yet are null.
     */
    public static String[] strDeviceInfos = null;

    private ArrayList<BluetoothGattCharacteristic> m_aListCharacteristicsDeviceInfo = new ArrayList<>();
    private ArrayList<String> strListDeviceInfos = new ArrayList<>();

    public BtConnectionState m_Connected;

    public boolean m_bDemoMode;

    //For Sending keycode
    private Timer m_cHoldTimer = null;
    /**
     * m_nLastkeycode holds the value left by the last set/add/remove call, so a keycode is only
     * sent at once when it changes.
     */
    private long m_lKeycode = 0, m_nLastkeycode = 0;
    /**
     * While specialKeyCodeTimeout is nonzero, sendKeycode() sends specialKeyCode instead of
     * m_lKeycode; the timer counts it down once per cycle.
     */
    private int specialKeyCode, specialKeyCodeTimeout;

    private Handler m_cHandler = new Handler();

    /**
     * When true, sending pauses while 4 writes are still unacknowledged.
     */
    protected boolean useOverrunProtection;

    public Communication(BtCallback caller){
        callerCallbackHanlder = caller;
        m_lKeycode = 0;
        m_Connected = BtConnectionState.DISCONNECTED;

        final BluetoothManager manager = (BluetoothManager) callerCallbackHanlder.context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_cBluetoothAdapter = manager.getAdapter();
        useOverrunProtection = callerCallbackHanlder.context.getResources().getBoolean(R.bool.useOverrunProtection);
    }

    /**
     * Set keycode which will be send. Keycode 0 means nothing pressed.
     * @param keycode Bitcode of the pressed buttons.
     */
    public void setKeycode(long keycode){
        m_lKeycode = keycode;	//Set new keycode
        // An unchanged keycode is not sent here; the running timer repeats it.
        if (m_lKeycode != m_nLastkeycode){					//Changed
            sendKeycode();						//send if changed
            // Releasing every key (0) starts no timer: the zero goes out now, and a running
            // timer's tail keeps repeating it.
            if(m_lKeycode != 0) {
                startSendKeyTimerTask();
            }
        }
        m_nLastkeycode = m_lKeycode;
    }

    /**
     * Add keycode to started sending keycode. Keycode will be combined with previous pressed.
     * @param keycode Bitcode of the additional pressed button.
     */
    public void addKeycode(long keycode){
        // OR can only add bits, so a change means a nonzero keycode and the timer is always
        // needed.
        m_lKeycode |= keycode;	//Set new keycode
        if (m_lKeycode != m_nLastkeycode) {					//Changed
            sendKeycode();						//send if changed
            startSendKeyTimerTask();
        }
        m_nLastkeycode = m_lKeycode;
    }

    /**
     * Remove pressed key from sending keycode.
     * @param keycode Bitcode of the released button.
     */
    public void removeKeycode(long keycode){
        m_lKeycode &= ~keycode;	//Remove cuerrent keycode
        if (m_lKeycode != m_nLastkeycode){					//Changed
            sendKeycode();						//send if changed
            if(m_lKeycode != 0) {
                startSendKeyTimerTask();
            }
        }
        m_nLastkeycode = m_lKeycode;
    }

    /**
     * Sends the given key code instead of the current keycode for a number of timer cycles.
     * @param keyCode Key to send.
     * @param timeout Number of timer cycles to send the key.
     */
    public void setSpecialKey(int keyCode, int timeout){
        // Example: with timeout 3 the timer decrements before sending, so the special key goes out
        // in two cycles and the third already sends m_lKeycode.
        specialKeyCode = keyCode;
        specialKeyCodeTimeout = timeout;
        startSendKeyTimerTask();
    }

    /**
     * Starts the periodic transmit timer with a cycle time of 90 ms.
     * When no key is pressed anymore, the timer keeps sending for 10 more cycles and then stops.
     */
    public synchronized void startSendKeyTimerTask(){
        // Only one timer runs at a time; start and stop are synchronized because stop is called
        // from the timer thread.
        if (m_cHoldTimer == null){				//Timer not working yet...
            m_cHoldTimer = new Timer();
            m_cHoldTimer.schedule(new TimerTask(){
                                      protected int counter = 10;

                                      @Override
                                      public void run(){
                                          // A held key or a pending special key rearms the
                                          // countdown, so the 10-cycle tail counts from the last
                                          // cycle that had something to send.
                                          if(m_lKeycode != 0 || specialKeyCodeTimeout != 0) {
                                              counter = 10;
                                          }
                                          if(specialKeyCodeTimeout != 0){
                                              specialKeyCodeTimeout--;
                                          }
                                          // The cycle that reaches 0 still sends once after
                                          // cancelling. Resetting packetsOnAir keeps write
                                          // callbacks that never came from blocking the next
                                          // press.
                                          if(counter == 0){
                                              packetsOnAir = 0;
                                              stopSendKeyTimerTask();}
                                          else {counter--;}
                                          sendKeycode();
                                      }
                                  }
                    , 0, 90);
        }
    }

    protected synchronized void stopSendKeyTimerTask(){
        if (m_cHoldTimer != null){
            m_cHoldTimer.cancel();
            m_cHoldTimer = null;
        }
    }

    public void connect(){
        String macAdress = Settings.getDeviceMacAddress(callerCallbackHanlder.context);
        // With no stored address nothing is attempted; the state becomes FAILED and the scan
        // screen opens.
        if(macAdress.isEmpty()){
            m_Connected = BtConnectionState.FAILED;
            callerCallbackHanlder.startScanDevicesActivity();
        }else{
            // Avoids a second GATT connection while one is pending or up.
            if ((m_Connected == BtConnectionState.CONNECTING) || (m_Connected == BtConnectionState.CONNECTED)){
                return;
            }
            try{
                // getRemoteDevice throws IllegalArgumentException on a malformed address; the
                // catch turns that into FAILED and the scan screen.
                m_cBluetoothDevice = m_cBluetoothAdapter.getRemoteDevice(macAdress);
                m_Connected = BtConnectionState.CONNECTING;
                Handler handyHandler = new Handler(callerCallbackHanlder.context.getMainLooper());	//connect to BLE from main thread
                handyHandler.post( new Runnable(){
                    public void run(){
                        // shutdownBtConnection() may clear the device before this posted runnable
                        // runs; then no connection is made.
                        if(m_cBluetoothDevice != null){
                            // autoConnect false makes a direct connection attempt.
                            m_cBluetoothGatt = m_cBluetoothDevice.connectGatt(callerCallbackHanlder.context, false, mGattCallback);
                        }
                    }
                });
            }catch (Exception e){
                m_Connected = BtConnectionState.FAILED;
                callerCallbackHanlder.startScanDevicesActivity();
            }
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){

        /**
         * Manages Connection state to remote BLE device.
         **/
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
            Helper.myLogger("onConnectionStateChange - status:" + status + " - newState:" + newState);
            // Only newState is evaluated; status is only logged.
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    m_Connected = BtConnectionState.CONNECTED;
                    // Attempts to discover services after successful connection.
                    m_cHandler.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            // Discovery is skipped while bonding is in progress, and nothing here
                            // starts it later.
                            if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING)
                                gatt.discoverServices();
                        }
                    }, 600);	//Wait 600ms before discover begins
                    callerCallbackHanlder.toast(R.string.emptySting);	//clear toast
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (!m_bDemoMode)	{									//only in BT Mode
                        if(m_Connected != BtConnectionState.DICONNECTING)	{ //not if disconnecting on purpose
                            callerCallbackHanlder.toast(R.string.connection_failed);
                            callerCallbackHanlder.startScanDevicesActivity();
                        }
                    }
                    // Every disconnect ends in DISCONNECTED, which lets connect() try again.
                    m_Connected = BtConnectionState.DISCONNECTED;
                    break;
                default:
                    break;
            }
        }

        /**
         * Called after service scan
         **/
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            Helper.myLogger("onServicesDiscovered");

            switch (status){
                case BluetoothGatt.GATT_SUCCESS:
                    // Loops through available GATT Services and Characteristics. Here Comes Device Info service
                    BluetoothGattService deviceInfoService = gatt.getService(uuidServiceDeviceInfo);
                    // Characteristics from an earlier link whose read chain was cut off are
                    // dropped, so each discovery reads this link's characteristics once.
                    m_aListCharacteristicsDeviceInfo.clear();
                    if (deviceInfoService != null){
                        // Characteristics the device lacks are left out, so the read chain covers
                        // only present ones.
                        for(UUID uuid : uuidDeviceInfo){
                            if (!m_aListCharacteristicsDeviceInfo.contains(uuid)){
                                BluetoothGattCharacteristic c = deviceInfoService.getCharacteristic(uuid);
                                if (c != null)
                                    m_aListCharacteristicsDeviceInfo.add(c);
                            }
                        }
                    }

                    // Get Ok-In command services
                    BluetoothGattService gattService = gatt.getService(uuidServiceKeyLed);
                    if (gattService != null) {
                        m_sOkinCharacteristicKeyCode = gattService.getCharacteristic(uuidCharacteristicKeyCode);
                        m_sOkinCharacteristicLedCode = gattService.getCharacteristic(uuidCharacteristicLedCode);
                        // Notifications for feedback are enabled through this gatt once all
                        // device-info reads are done.
                        m_cBluetoothGattForNotify = gatt;
                        // The protocol characteristic is looked up by its 16-bit UUID inside the
                        // 128-bit service; its presence selects the 6-byte packet, its absence the
                        // 8-byte one.
                        btCharacteristicKeyLedProtocolRevision = gattService.getCharacteristic(uuidCharacteristicKeyLedProtocol);
                        if (btCharacteristicKeyLedProtocolRevision != null){
                            protocolRevision = 1;
                        }else{
                            protocolRevision = 0;
                        }
                    }

                    //Continue with Deviceinfo (see onCharacteristicRead())
                    if (m_aListCharacteristicsDeviceInfo.size() > 0){
                        gatt.readCharacteristic(m_aListCharacteristicsDeviceInfo.get(0));
                    }else if (m_sOkinCharacteristicLedCode != null){
                        // Without Device Info the notification setup follows at once.
                        m_cBluetoothGattForNotify.setCharacteristicNotification(m_sOkinCharacteristicLedCode, true);
                        BluetoothGattDescriptor descriptor = m_sOkinCharacteristicLedCode.getDescriptor(uuidClientCharacteristicConfiguration);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        m_cBluetoothGattForNotify.writeDescriptor(descriptor);
                    }


                    // Get Rename service and characteristic
                    gattService = gatt.getService(uuidServiceNewName);
                    // Cleared first, so a device without the rename service keeps no
                    // characteristic from an earlier discovery.
                    m_sOkinCharacteristicForNewName = null;
                    if (gattService != null) {
                        m_sOkinCharacteristicForNewName = gattService.getCharacteristic(uuidCharacteristicNewName);
                    }
                    break;
                default:
                    Helper.myLogger("onServicesDiscovered: " + status);
                    break;
            }
        }

        /**
         * Called after reading DeviceInfo Characteristics
         **/
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            Helper.myLogger("onCharacteristicRead");
            switch (status){
                case BluetoothGatt.GATT_SUCCESS:
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String charValue = new String(characteristic.getValue());
                    UUID uuid = characteristic.getUuid();
                    Helper.myLogger("onCharacteristicRead " + charValue + " - " + uuid.toString());
                    int pos = Arrays.asList(uuidDeviceInfo).indexOf(uuid);
                    if(pos != -1){//Stringlist an entsprechender Position auffüllen
                        // Example: if the first value read is the serial number (pos 2) on an
                        // empty list, it becomes [null, null, serial].
                        for (int x = strListDeviceInfos.size(); x <= pos; x++){//fill with empty elements up to current pos.
                            strListDeviceInfos.add(null);
                        }
                        strListDeviceInfos.set(pos, charValue);//assign infostring
                    }

                    // Rebuilt after every read, so readers see partial results while the chain
                    // runs.
                    strDeviceInfos = strListDeviceInfos.toArray(new String[strListDeviceInfos.size()]);

                    // Android GATT runs one operation at a time, so the next read is issued only
                    // from this callback; after the last one comes the notification setup.
                    if (m_aListCharacteristicsDeviceInfo.size() > 0){
                        gatt.readCharacteristic(m_aListCharacteristicsDeviceInfo.get(0));
                        m_aListCharacteristicsDeviceInfo.remove(0);
                    }else if (m_sOkinCharacteristicLedCode != null){
                        /**
                         * FEEDBACK channel, only on a device with the LED characteristic
                         */
                        m_cBluetoothGattForNotify.setCharacteristicNotification(m_sOkinCharacteristicLedCode, true);

                        // setCharacteristicNotification only enables delivery locally; the
                        // descriptor write is what makes the device send.
                        BluetoothGattDescriptor descriptor = m_sOkinCharacteristicLedCode.getDescriptor(uuidClientCharacteristicConfiguration);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        m_cBluetoothGattForNotify.writeDescriptor(descriptor);
                    }
                    break;
                default:
                    Helper.myLogger("onCharacteristicRead: " + status);
                    break;
            }
        }

        /**
         * Receives Feedback from Controlbox
         **/
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            // Value in characteristic has changed, pass it on
            byte[] pValue = characteristic.getValue();
            // Null and empty values never reach setNewFeedback.
            if ( pValue != null){
                if (pValue.length > 0) {  //empty packets are ignored
                    callerCallbackHanlder.setNewFeedback(pValue);
                }
            }
        }

        /**
         * Writting to Characteristic is complete...
         **/
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            Helper.myLogger(Helper.bytesToHex(characteristic.getValue()));
            // Kept at 0 or above, because the timer resets the count to 0 when it stops and
            // callbacks for earlier writes can still arrive. Locked like sendKeycode(long), which
            // counts up on the main and the timer thread.
            synchronized (Communication.this) {
                if (packetsOnAir > 0)
                {
                    packetsOnAir--;
                }
            }
        }
    };

    private void closeConnection(){
        // Service closing of current connection
        if (m_cBluetoothGatt != null){
            // Set before posting, so the resulting disconnect callback sees an intended close.
            m_Connected = BtConnectionState.DICONNECTING;
            Handler handyHandler = new Handler(Looper.getMainLooper());
            // Disconnect and close run on the main thread, like connectGatt in connect().
            handyHandler.post(new Runnable(){
                public void run(){
                    m_cBluetoothGatt.disconnect();
                    Helper.myLogger("closing Bluetooth connection...");
                    m_cBluetoothGatt.close();
                }
            });
        }
    }

    /**
     * Closes BT connection completely and forgets the connected Bluetooth Device.
     */
    public void shutdownBtConnection(){
        // Clearing the device also stops a connect runnable that is still queued.
        closeConnection();
        if (m_cBluetoothDevice != null){
            m_cBluetoothDevice = null;
        }
    }

    public String getDeviceName(){
        // Needs a device from connect(); it is null after shutdownBtConnection().
        return m_cBluetoothDevice.getName();
    }

    public void setDeviceName(String newName){
        // Needs the rename characteristic found during service discovery and an open link.
        m_sOkinCharacteristicForNewName.setValue(newName);
        m_cBluetoothGatt.writeCharacteristic(m_sOkinCharacteristicForNewName);
    }

    /**
     * Ends any connection and drops the collected device-info strings.
     */
    public void setDemoMode(boolean demoModeEnabled){
        m_bDemoMode = demoModeEnabled;
        closeConnection();
        strListDeviceInfos.clear();
    }

    /**
     * Send the currently pressed key by periodic call from timer, or any action of furniture control.
     */
    public void sendKeycode(){
        // The special key takes precedence while its timeout counts down.
        if(specialKeyCodeTimeout != 0){
            sendKeycode(specialKeyCode);//Send pressed specialKey...
        }else{
            sendKeycode(m_lKeycode);
        }
        return;
    }

    /**
     * Send the given key code interpreted by periodic timer methode.
     */
    public synchronized void sendKeycode(long keycode){
        byte packageToSend[];

        // Revision 0 builds an 8-byte packet with a checksum, revision 1 a 6-byte packet; any
        // other value gives an empty packet.
        switch(protocolRevision){
            case 0: {
                packageToSend = new byte[8];
                packageToSend[0] = (byte) 0xe5;
                packageToSend[1] = m_byCommand;
                packageToSend[2] = m_bySubCommand;
                // Big-endian, low 32 bits only: keycode 0x00000102 gives 00 00 01 02.
                packageToSend[3] = (byte) (keycode >>> 24);
                packageToSend[4] = (byte) (keycode >>> 16);
                packageToSend[5] = (byte) (keycode >>> 8);
                packageToSend[6] = (byte) (keycode);
                // Example for keycode 1: bytes e5 fe 16 00 00 00 01 sum to 0x1FA; the inverted low
                // byte is 0x05.
                packageToSend[7] = (byte) calcChecksum(packageToSend);
            }
            break;
            case 1:
                packageToSend = new byte[6];
                // 4 is the number of keycode bytes that follow the command byte.
                packageToSend[0] = 4;
                packageToSend[1] = BLE_CMD_BUTTON;
                packageToSend[2] = (byte) (keycode >>> 24);
                packageToSend[3] = (byte) (keycode >>> 16);
                packageToSend[4] = (byte) (keycode >>> 8);
                packageToSend[5] = (byte) (keycode);
                break;
            default:
                packageToSend = new byte[0];
                break;
        }

        // The packet is dropped, not queued; the timer sends the current state again next cycle.
        if(packetsOnAir >= 4 && useOverrunProtection){
            Helper.myLogger("furniBusSendCommandSimple: too many packets on air...");
            return;//skip sending command... The packet buffer on furniture side may overrun.
        }

        // Each write lowers the count again in onCharacteristicWrite.
        packetsOnAir++;
        Helper.myLogger("furniBusSendCommandSimple: " + Helper.bytesToHex(packageToSend));
        if (m_sOkinCharacteristicKeyCode != null){
            m_sOkinCharacteristicKeyCode.setValue(packageToSend);
            m_cBluetoothGatt.writeCharacteristic(m_sOkinCharacteristicKeyCode);
        }
        return;
    }

    /**
     * Sums all bytes except the last one and returns the inverted sum.
     **/
    public int calcChecksum(byte[] byBytes){
        int nSum = 0;
        // The last byte is skipped because it holds the checksum. Signed bytes are summed, but the
        // caller keeps only the low byte, which matches the unsigned sum. An empty array returns
        // ~0 = -1.
        for (int x = 0; x < byBytes.length - 1; x++){
            nSum = nSum + byBytes[x];
        }
        return (~nSum);
    }

    private static final byte m_byCommand = (byte)0xfe;
    private static final byte m_bySubCommand = (byte)0x16;
    private static final byte m_byAddr = (byte)0xe0;

}
