/*
 * Finds the launcher activity from the package manager instead of naming a class, and builds it
 * against the started backend. It waits up to three seconds for background work, then draws the
 * decor view into a bitmap. The bitmap is saved as a PNG and every text on screen is printed, so
 * the first screen can be inspected without a device.
 */
package com.example.tarbiatbadani;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/**
 * The host's part, with Robolectric as the host: starts the backend stand-in, launches the manifest's launcher
 * activity, writes target/app-start.png and prints the screen's texts. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        // The manifest decides the class; Class.forName loads it so the test keeps working if the
        // launcher activity changes.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Gives network callbacks time to reach the screen before it is captured.
        Ui.settle(3000);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from the 360x640dp qualifiers. Native
        // graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to " + png.getPath());
        Ui.texts(root).forEach(System.out::println);
    }
}
