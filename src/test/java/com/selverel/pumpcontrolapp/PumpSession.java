package com.selverel.pumpcontrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the app from its launcher to an open pump menu, with the pump stand-in answering. */
class PumpSession {
    final PumpStandIn pump;
    final ActivityController<PumpSelectionActivity> selection;
    ActivityController<MenuActivity> menu;

    PumpSession(int commState) throws Exception {
        // The app keeps its Bluetooth service in a static, which outlives a test that left its menu open.
        if (App.getBTService() != null) {App.getBTService().stop(); App.setBTService(null);}
        BluetoothDevice device = StartApp.hostWithPump(StartApp.PUMP_NAME, StartApp.PUMP_MAC);
        pump = new PumpStandIn(StartApp.PUMP_MAC);
        pump.put(7105, 0, 2, commState);
        pump.start();
        selection = Robolectric.buildActivity(PumpSelectionActivity.class).setup();
        StartApp.discover(device);
    }

    /** Taps the first pump of the list and starts the activity that this asks for. */
    MenuActivity open() {
        ListView list = selection.get().findViewById(R.id.lvSelectionPumps);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(selection.get()).getNextStartedActivity();
        menu = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        return menu.get();
    }

    /** Lets the app and the stand-in talk for the given time of the app's clock. */
    void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs until the screen shows the text, for at most 10 s of the app's clock. */
    boolean runUntilShown(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !screen().contains(text); i++) {run(100);}
        return screen().contains(text);
    }

    String screen() {return StartApp.screenText(menu.get().getWindow().getDecorView());}

    /** The first shown view whose text (or that of a child) is the given one. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {return null;}
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {return view;}
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {return found;}
            }
        }
        return null;
    }

    /** The shown views of the type, in layout order. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {return found;}
        if (type.isInstance(view)) {found.add(type.cast(view));}
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {found.addAll(views(((ViewGroup) view).getChildAt(i), type));}
        }
        return found;
    }
}
