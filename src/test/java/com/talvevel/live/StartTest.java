package com.talvevel.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

/**
 * The start command: launches the app and writes a picture of its screen to target/start.png.
 */
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheLoginPageOfThreePages() throws Exception {
        launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(app instanceof App);

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = draw(screen);
        save(picture, "target/start.png");
        // the login page's blue background fills the middle of the screen
        assertEquals(0xFF3B5998, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2 + 40));
    }
}
