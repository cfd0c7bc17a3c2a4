/*
 * Builds the main screen through AppTest.start and lets three more seconds of main-thread time
 * run. It then prints the visible view tree as an indented outline with ids and texts, and draws
 * the decor view into an ARGB bitmap saved as PNG.
 */
package com.xd.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric with the backend stand-in, lets the splash pass,
 * prints what the main screen shows and saves it to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void showMainScreen() throws Exception {
        View screen = start().getWindow().getDecorView();
        advance(3000);
        print(screen, "");
        // Drawing real pixels needs the native graphics mode set on the class. The bitmap takes
        // the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, since the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id print only their class; getResourceEntryName gives the id's bare
        // name without package or type.
        String name = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
