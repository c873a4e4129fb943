/*
 * The program's start under Robolectric, its host here (README: the start command). Starts the
 * web and relay stand-ins on this machine and points the app at them, builds MainActivity, lets
 * its background work finish, prints the texts the screen shows and writes a PNG of it to
 * target/screen.png. Not part of the test suite (its name matches no test pattern).
 */
package com.m1i.lli;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.RelayStandIn;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class ScreenRunner {
    @Test
    public void start() throws Exception {
        System.setProperty("lli.baseUrl", "http://127.0.0.1:" + WebStandIn.start(0));
        System.setProperty("lli.relayUrl", "ws://127.0.0.1:" + RelayStandIn.start(0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The table load tries five times with pauses; the screen follows it on the main thread.
        for (int i = 0; i < 100 && activity.loadingOverlay != null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
        WebStandIn.stop();
        RelayStandIn.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("| " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
