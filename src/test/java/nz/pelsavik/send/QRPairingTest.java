/*
 * Checks pairing by QR code end to end. receiveScreenCode opens ReceiveActivity with a fixed
 * Bluetooth address and decodes the code it displays with ZXing. The tests check the code's
 * fields, the receive session's service, how leaving the screen ends that session, and that
 * QRActivity turns a scanned code into a SendActivity start.
 */
package nz.pelsavik.send;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import nz.pelsavik.send.activities.QRActivity;
import nz.pelsavik.send.activities.ReceiveActivity;
import nz.pelsavik.send.activities.SendActivity;
import nz.pelsavik.send.connections.ReceiveConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRPairingTest {

    static final String BT_MAC = "00:11:22:AA:BB:CC";

    /** The camera's part: decodes what the receive screen shows. */
    static Result decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are copied row by row, with stride w, into ARGB ints for ZXing's luminance
        // source; decode throws if no QR code is found.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
    }

    /** Opens the receive screen and returns the QR code it shows. */
    static Result receiveScreenCode() throws Exception {
        // The code's first field comes from this adapter address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(BT_MAC);
        ReceiveActivity receive = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
        // The QR image is read only after window focus is given by hand.
        receive.onWindowFocusChanged(true);
        ImageView qr = (ImageView) receive.findViewById(R.id.QRCode);
        return decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }

    @Test
    public void receiveScreenShowsItsDetailsAndListens() throws Exception {
        Result code = receiveScreenCode();
        assertTrue(code.getText().startsWith(BT_MAC + "/"));
        // The text is slash-separated: it must begin with the address set above and end with /0/
        // and the Wi-Fi port.
        assertTrue(code.getText().endsWith("/0/" + Send.WIFI_PORT));

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReceiveConnectionManager.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the recorded intent creates and starts
        // ReceiveConnectionManager here; terminate then ends the session.
        Robolectric.buildService(ReceiveConnectionManager.class, service).create().startCommand(0, 1);
        assertNotNull(Send.mReceiveConnectionManager);
        assertFalse(Send.terminated);
        Send.mReceiveConnectionManager.terminate();
    }

    @Test
    public void receiveScreenLeftAfterAConfigurationChangeEndsTheSession() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(BT_MAC);
        ActivityController<ReceiveActivity> screen = Robolectric.buildActivity(ReceiveActivity.class).setup();
        Robolectric.buildService(ReceiveConnectionManager.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        ReceiveActivity receive = screen.get();
        // a change the screen handles itself, and the pause that may come with it
        receive.onConfigurationChanged(new Configuration(receive.getResources().getConfiguration()));
        // A pause and resume with focus kept must not end the session; a pause followed by losing
        // focus must clear the manager and finish the screen.
        screen.pause().resume();
        // later the user leaves
        screen.pause().windowFocusChanged(false);
        Host.waitFor(() -> Send.mReceiveConnectionManager == null);
        assertTrue(receive.isFinishing());
    }

    @Test
    public void scanningTheCodeStartsSend() throws Exception {
        Result code = receiveScreenCode();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so QRActivity has a sensor to register with during setup.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<QRActivity> controller = Robolectric.buildActivity(QRActivity.class, new Intent()).setup();
        QRActivity scanner = controller.get();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        // A text whose first field is not a Bluetooth address starts nothing and leaves the
        // scanner open.
        scanner.handleDecode(new Result("not/a/bluetooth/address/1", null, null, null), null);
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertFalse(scanner.isFinishing());

        scanner.handleDecode(code, null);
        Intent send = shadowOf(scanner).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        // Fields of the scanned text: field 0 is the Bluetooth address, and fields 1 and 2 must
        // come through as the wifiMAC and wifiIP extras; passing true as the wifi_direct default
        // makes a missing extra fail.
        String[] parts = code.getText().split("/");
        assertEquals(BT_MAC, send.getStringExtra("btMAC"));
        assertEquals(parts[1], send.getStringExtra("wifiMAC"));
        assertEquals(parts[2], send.getStringExtra("wifiIP"));
        assertFalse(send.getBooleanExtra("wifi_direct", true));
        assertEquals(Send.WIFI_PORT, send.getIntExtra("wifiPort", -1));
        assertNotNull(Send.mSendFileManager);
        assertTrue(scanner.isFinishing());
        // once the finished scanner is gone, it no longer listens to the orientation sensor
        controller.destroy();
        // destroy unregisters the listeners that setup added.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
