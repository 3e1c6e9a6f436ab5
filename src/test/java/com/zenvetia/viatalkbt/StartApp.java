/*
 * Starts the app with Robolectric, draws the window into a bitmap and saves it as a PNG. Each
 * showing dialog is painted over the picture. The texts of the last showing dialog are then
 * printed to the console.
 */
package com.zenvetia.viatalkbt;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: a phone as it is after installing the app; Robolectric builds MainActivity through
 * create, start, resume and visible, with the stand-ins of stubs/ in place. The screen, dialogs
 * included, goes to target/start-screen.png; the dialog on top is printed. Not part of the
 * default test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws IOException {
        // Renders the activity's root view at its laid-out size; the bitmap takes exactly the
        // decor view's width and height.
        AppHost host = AppHost.phone(false, false).start();
        View screen = host.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog top = null;
        // Dialogs are painted in the order they were shown, so later ones land on top and top ends
        // as the last one still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing())
                continue;
            top = d;
            // Each dialog first dims everything drawn so far with half-transparent black.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            View v = d.getWindow().getDecorView();
            // save and restore keep each dialog's centering shift from carrying over to the next
            // one; for example, a 1080-wide screen and an 880-wide dialog give an x shift of 100.
            canvas.save();
            canvas.translate((screen.getWidth() - v.getWidth()) / 2f, (screen.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        // The target directory must already exist, or opening the stream throws.
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
        if (top != null) {
            TextView title = top.findViewById(android.R.id.title);
            TextView message = top.findViewById(android.R.id.message);
            CharSequence custom = null;
            // Some dialogs carry their text in the privacy-policy prompt view instead of the
            // standard message view, so that text is kept as the fallback.
            TextView prompt = top.findViewById(R.id.textView_prompt_for_privacy_policy);
            if (prompt != null)
                custom = prompt.getText();
            System.out.println("Dialog title: " + (title == null || title.getText().length() == 0 ? "(none)" : title.getText()));
            // Falls back to the prompt text only when the standard message view is absent or
            // empty.
            System.out.println("Dialog message: " + (message != null && message.getText().length() > 0 ? message.getText() : custom));
        } else {
            System.out.println("No dialog shows.");
        }
        host.stop();
    }
}
