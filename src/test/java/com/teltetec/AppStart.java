/*
 * Boots the app under Robolectric with a CloudStandIn and three attached devices, then builds
 * LoginActivity and lays its window out at a fixed 480x800. It collects the window's visible texts
 * depth first with collectTexts, prints them and writes a PNG of the drawn window. The cloud is
 * started before everything else and stopped in finally, so it is released even when an assertion
 * or the file write throws.
 */
package com.teltetec;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.teltetec.activity.LoginActivity;
import com.teltetec.application.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cloudstub.CloudStandIn;
import devicestub.BandStandIn;
import devicestub.BeltStandIn;
import devicestub.ManStandIn;

/**
 * The start command (README): the cloud stand-in on a loopback port, the three device stand-ins in
 * range, the real MainApplication and the launcher screen; prints its texts and saves a screenshot
 * as target/start-login.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Port 0 asks for any free port, so the address is always read back from cloud.address()
        // rather than assumed.
        CloudStandIn cloud = CloudStandIn.start(0);
        try {
            AC.setRouterAddress(cloud.address());
            // Every media source is reported as 2000 ms long with no preparation delay, so
            // playback started by the screens can prepare under Robolectric instead of failing on
            // unknown media.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            new BeltStandIn("D9:21:67:37:E6:FF").attach();
            new BandStandIn("C6:B1:47:E4:D4:40").attach();
            new ManStandIn("C4:56:99:F4:3C:C8").attach();
            // Confirms the run uses the manifest's MainApplication rather than a default
            // Application before any screen is built.
            assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
            // setup() drives the screen through create, start and resume, so its views exist and
            // hold their first texts.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View root = login.getWindow().getDecorView();
            // A Robolectric window gets no size of its own, so it is measured and laid out exactly
            // at the bitmap's 480x800; without this, draw would render a 0x0 view into the
            // picture.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("cloud stand-in at " + cloud.address());
            System.out.println("launcher " + login.getClass().getSimpleName() + " shows: " + texts);
            // The launcher must show at least one text or hint, otherwise the screenshot would be
            // of an empty screen.
            assertTrue(!texts.isEmpty());
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The relative path resolves against the working directory, and FileOutputStream
            // throws if target/ does not exist; try-with-resources closes the file even if
            // compress fails.
            try (FileOutputStream out = new FileOutputStream("target/start-login.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start-login.png");
        } finally {
            cloud.stop();
        }
    }

    /**
     * Walks the tree depth first in child order: a view that is not VISIBLE prunes its whole
     * subtree, and each TextView adds its text, or its hint in brackets when the text is empty;
     * for example, an empty password field with hint h adds "[h]". Buttons and EditTexts are
     * TextViews, so their labels and hints are included too.
     */
    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A TextView with empty text and a null hint adds nothing.
            if (t.getText().length() > 0)
                texts.add(t.getText().toString());
            else if (t.getHint() != null)
                texts.add("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
    }
}
