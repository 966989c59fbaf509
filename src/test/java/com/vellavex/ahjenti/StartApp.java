/*
 * Starts the app in Robolectric the way a device launch would: the Firebase and Picasso content
 * providers are created first, then the launcher activity is built and taken through its
 * lifecycle. The window's decor view is then measured and laid out at a fixed 480 by 800 pixels.
 * Its visible text is printed by a depth-first walk, and the same view is drawn into a bitmap that
 * is saved as a PNG. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.vellavex.ahjenti;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens the launcher activity as Android would (content providers
 * first), prints what the screen shows and writes a picture of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric creates no manifest content providers by itself, so these two are set up
        // here, before the activity, as a device does at process start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PicassoProvider.class);
        TitlePageActivity activity = Robolectric.buildActivity(TitlePageActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the tree gets the same 480 by 800 size as the bitmap below,
        // and the printed tree and the picture describe one layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Prints "(default)" when the property is not set.
        System.out.println("Service: " + System.getProperty("ahjenti.ws.url", "(default)"));
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children. Buttons and EditTexts
     * are TextViews too, so they print. A TextView with empty text and no hint prints nothing,
     * while an empty field with a hint "Password" prints as "[Password]".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
