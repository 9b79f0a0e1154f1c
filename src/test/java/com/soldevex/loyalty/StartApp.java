/*
 * Starts StandInServer, runs the app through Launcher.launch, and reports the screen reached: its
 * class, every visible text, and a drawn PNG. NATIVE graphics mode is what lets the decor view
 * draw real pixels into the bitmap. The finally block closes the screens and stops the server even
 * when a step fails.
 */
package com.soldevex.loyalty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import server.StandInServer;

/**
 * The start (mvn -B -Pstart test, see the README): the stand-in server, then the app from its
 * launcher to the screen a new user sees; prints that screen's activity and texts and writes a PNG
 * of it (the property start.png, target/start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // Permissions are granted along the way, and the walk follows started screens until no
            // more start.
            Activity screen = Launcher.launch();
            // lets the screen's own animations end, as a user would see it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            // The decor view covers the whole window, so the text listing and the picture include
            // everything drawn.
            View root = screen.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("=== stand-in server: " + server.url());
            System.out.println("=== screen: " + screen.getClass().getName());
            System.out.print(texts);

            // Sized from the laid-out decor view. A width or height of zero would make
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path can be overridden with -Dstart.png. Its directory must already exist, or
            // FileOutputStream throws.
            String png = System.getProperty("start.png", "target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== picture: " + png);
        } finally {
            // Screens are closed first, which also cancels queued API requests; then the server
            // stops.
            Launcher.closeAll();
            server.stop();
        }
    }

    /**
     * A depth-first walk in child order. A view that is not VISIBLE is skipped together with its
     * whole subtree, whether it is INVISIBLE or GONE.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is listed by its hint, so blank fields still appear in the output.
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            // getHint can be null, and empty texts are left out.
            if (text != null && text.length() > 0) {
                texts.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
