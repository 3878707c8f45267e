package nz.pelsavik.send.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM sockets that need no pairing, for the Bluetooth threads' branch below API 9. The
 * encrypt flag is kept for those callers; the sockets come from the adapter's insecure calls.
 */
public class InsecureBluetooth {

    private InsecureBluetooth() {}

    public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid,
            boolean encrypt) throws IOException {
        return device.createInsecureRfcommSocketToServiceRecord(uuid);
    }

    public static BluetoothServerSocket listenUsingRfcommWithServiceRecord(BluetoothAdapter adapter,
            String name, UUID uuid, boolean encrypt) throws IOException {
        return adapter.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
    }
}
