package net.ossrs.yasea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void pixelsBecomeVideoRangeYuv420WithEvenSides() {
        Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 5; x++) {
            bitmap.setPixel(x, 0, Color.RED);
        }
        Frame frame = new Frame(null, bitmap);
        assertEquals(5, frame.getWidth());
        assertEquals(4, frame.getOutputWidth());
        assertEquals(2, frame.getOutputHeight());
        // Y of the red row, then of the white row; U and V sampled from the top-left of each 2x2
        byte[] expected = {82, 82, 82, 82, (byte) 235, (byte) 235, (byte) 235, (byte) 235, 90, 90, (byte) 240, (byte) 240};
        assertArrayEquals(expected, frame.getBytes());

        Frame none = new Frame(null, null);
        assertEquals(0, none.getOutputWidth());
        assertEquals(0, none.getBytes().length);
    }
}
