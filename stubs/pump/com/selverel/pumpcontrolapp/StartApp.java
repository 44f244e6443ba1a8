// The start command (mvn -B test -Dtest=StartApp): plays the Android host's part under Robolectric and launches the app's launcher activity.
package com.selverel.pumpcontrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** "SIHI-" + hex of 31234567890: a PCX pump, serial 12-345678-90. */
    public static final String PUMP_NAME = "SIHI-0745B9AED2", PUMP_MAC = "00:11:22:33:44:55";

    @Test
    public void start() throws Exception {
        BluetoothDevice pump = hostWithPump(PUMP_NAME, PUMP_MAC);
        ActivityController<PumpSelectionActivity> controller = Robolectric.buildActivity(PumpSelectionActivity.class).setup();
        discover(pump);
        View screen = controller.get().getWindow().getDecorView();
        System.out.println(screenText(screen));
        File png = new File("target/start-screen.png");
        savePng(screen, png);
        System.out.println("Screen written to " + png);
    }

    /** Bluetooth on, location granted, the pump bonded; its stand-in serves the pump's socket. */
    public static BluetoothDevice hostWithPump(String name, String mac) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The broadcasts that the Bluetooth stack sends for a discovery that finds the device. */
    public static void discover(BluetoothDevice device) {
        // Unlike the Bluetooth stack, no ACTION_DISCOVERY_STARTED comes first, and ACTION_FOUND
        // carries only EXTRA_DEVICE, without the EXTRA_CLASS that Android always includes. Both
        // broadcasts are sent whether or not the app started a discovery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews, one a line, in layout order. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {return "";}
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {text.append(screenText(((ViewGroup) view).getChildAt(i)));}
        }
        return text.toString();
    }

    public static void savePng(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
