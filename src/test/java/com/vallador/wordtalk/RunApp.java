/*
 * Starts the servers through StandInServer.start, builds and fully sets up Main2 on a 360x640dp
 * extra-high-density screen, renders its window to a PNG and prints the visible texts. start runs
 * the steps in order, and shoot measures, lays out, draws and writes the image. It then hands the
 * same root to printTexts, which walks the view tree depth first.
 */
package com.vallador.wordtalk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the app as its host would: the stand-in servers (stubs/server), then Main2 on a phone-sized
 * screen. Writes target/screens/main.png and prints the texts on screen. Run: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void start() throws Exception {
        // The server goes up before setup, so any request Main2 makes while it is created finds it
        // running.
        StandInServer.start();
        ActivityController<Main2> controller = Robolectric.buildActivity(Main2.class).setup();
        shoot(controller.get().getWindow().getDecorView(), "main");
    }

    /** Lays the view out at its screen size, draws it to target/screens/NAME.png and prints its texts. */
    static void shoot(View root, String name) throws Exception {
        // The pixel size comes from the configured qualifiers: at xhdpi, a scale of 2, the
        // 360x640dp screen is 720x1280 pixels.
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor view to the full screen size, because nothing off-screen
        // has laid it out yet.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored. If the folder cannot be made, the stream below throws
        // instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An invisible or gone view skips its whole subtree, so hidden texts never print.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextView subclasses too, and the simple class name in
        // brackets tells them apart.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
