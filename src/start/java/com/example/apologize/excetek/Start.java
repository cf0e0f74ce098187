/*
 * Starts the app under Robolectric against a StandInServer and records what the login screen
 * shows. The order matters. The server starts, then Common is pointed at it, and only then is
 * UserLogIn built, so the activity's requests reach that server. setup() runs the activity to the
 * resumed state, and idling the main looper runs the tasks it posted. Then print walks the view
 * tree depth-first and a PNG of the decor view is written.
 */
package com.example.apologize.excetek;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (not a test; run by `mvn -Pstart test`): the stand-in server comes up, Common is pointed
 * at it, and the launcher activity opens under Robolectric. The texts on screen are printed and a screenshot
 * is written to target/start/userlogin.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // project.dir defaults to the working directory, and the paths under target/ are resolved
        // from there.
        File dir = new File(System.getProperty("project.dir", "."));
        StandInServer server = StandInServer.start(dir, new File(dir, "target/standin"));
        AppTest.pointCommonAt(server);
        System.out.println("stand-in server: " + server.base());

        // setup() drives create, start, resume and a visible layout, so the views have sizes
        // before they are drawn.
        UserLogIn activity = Robolectric.buildActivity(UserLogIn.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("UserLogIn shows:");
        print(root);
        // A window with no size would give a 0 dimension, which createBitmap refuses, so at least
        // 1x1 is used.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, "target/start/userlogin.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree, so texts inside hidden containers are not
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
