/*
 * Builds CategoryList, makes it visible and waits for thumbnails. It then prints the titles in the
 * first page's grid and renders the whole window into a bitmap. Native graphics mode makes draw
 * produce real pixels rather than an empty image.
 */
package com.ixmerex.clip;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/* Start: hosts the app as Android would (not a test; surefire's default run skips it). It opens the launcher,
 * prints what the grid on page 0 shows and writes the screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // visible() attaches the window, so the decor view is laid out and has a nonzero size for
        // the bitmap.
        CategoryList activity = Robolectric.buildActivity(CategoryList.class).setup().visible().get();
        // Let Picasso's thumbnails land.
        for (int i = 0; i < 30; i++) {
            // 30 rounds of 100 ms looper time plus a 50 ms real sleep give about 4.5 s for
            // Picasso's background loads to reach their views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        GridView grid = page.getView().findViewById(R.id.li);
        // The page's "vi" argument shows whether the grid holds viewed or unviewed clips.
        System.out.println("CategoryList page 0 (vi " + page.getArguments().getString("vi") + ") shows " + grid.getCount() + " clips:");
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("  " + ((ClipListItem) grid.getItemAtPosition(i)).getTitle());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
