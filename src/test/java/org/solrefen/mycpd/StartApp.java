/*
 * Starts a local PortalServer on a free port, points the app and the DataCollector at its URL,
 * then runs MainActivity against it. It lets queued work run for about two seconds, prints every
 * shown non-empty text and renders the window at 480×800 into target/screen.png.
 */
package org.solrefen.mycpd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.calnenix.dc.DataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;

/**
 * The app's start, run only by its own command (see README): the portal stand-in, then
 * MainActivity against it. Prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port. Portal data is written under target/portal-data
        // and content is served from the stubs folder.
        PortalServer portal = new PortalServer(0, new File("target/portal-data"), new File("stubs/portal/content"));
        // Set before the activity is built so that start-up already reads this address.
        System.setProperty("mycpd.portal", portal.url());
        DataCollector.setSetting("eventUrl", portal.url() + "collect", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of a 100 ms sleep and a looper idle, about two seconds, let results from
        // background threads post to the main thread and run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Exact 480×800 measure specs and layout give the views the same size as the bitmap they
        // are drawn into; NATIVE graphics mode makes the drawing produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        portal.stop();
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
