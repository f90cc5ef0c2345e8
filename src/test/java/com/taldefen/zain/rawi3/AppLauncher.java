/*
 * Runs the app under Robolectric with native graphics as one test. ServiceHost.launch brings up
 * Audio36422. The test then prints the action bar title and navigation count, every playlist
 * title, and the current title and times. Finally it draws the window's decor view into a bitmap
 * and saves it as PNG. tearDown resets ServiceHost after the run so the next launch starts fresh.
 */
package com.taldefen.zain.rawi3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app with Robolectric as its host, prints what the screen shows and writes
 * target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
    @After
    public void tearDown()
    {
        ServiceHost.reset();
    }

    @Test
    public void start() throws Exception
    {
        Audio36422 activity = ServiceHost.launch().get();
        System.out.println("Action bar: " + activity.getTitle() + " [" + activity.getSupportActionBar().getNavigationItemCount() + " navigation entries]");
        ListView list = activity.getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++)
        {
            System.out.println("Track " + (position + 1) + ": " + ((AudioItem)list.getAdapter().getItem(position)).getTitle());
        }
        System.out.println("Now: '" + text(activity, R.id.track_title) + "' " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        View decor = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels; the bitmap takes the decor's
        // laid-out size, and createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static String text(Audio36422 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
