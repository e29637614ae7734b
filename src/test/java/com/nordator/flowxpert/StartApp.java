package com.nordator.flowxpert;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs the app as Android would, in Robolectric: launches the launcher activity, lets the splash
 * hand over, then saves a screenshot to target/screen-QUALIFIERS.png and prints the texts shown.
 * Run with: mvn test -Dtest=StartApp [-Dqualifiers=large-land]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Activity activity = AppHost.startApp();
        View root = activity.getWindow().getDecorView();

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target", "screen" + (qualifiers.isEmpty() ? "" : "-" + qualifiers) + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shows (screenshot " + png + "):");
        for (String text : AppHost.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
