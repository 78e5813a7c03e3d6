/*
 * Robolectric tests of the screens around a stream: the about dialog, the route from the user page
 * to setup, the three setup steps for background, pictures and reactions, and the exit prompt.
 * Navigation is driven by local broadcasts and clicks. Gallery picks are answered through
 * Robolectric's recorded activity results with a solid-colour bitmap saved in the cache folder.
 * The assertions read views on pager page 2 and the ScreenDataKeeper singleton, which holds the
 * background, title, placed images and reactions that each step changes.
 */
package com.talvevel.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Set;

public class ScreensTest extends AppTestBase {

    /**
     * The same singleton object that the setup page reads and writes.
     */
    private final ScreenDataKeeper keeper = ScreenDataKeeper.getInstance();

    /**
     * Every action is the common prefix plus a suffix such as EXIT; idle lets the receiver run
     * before the next step.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.talvevel.live.common." + action));
        idle();
    }

    /**
     * From user info, through the interstitial ad, to the stream setup page.
     */
    private View openSetup() {
        broadcast("GO_TO_USER_INFO");
        click(1, R.id.create_poll);
        waitForPage(2);
        return page(2);
    }

    /**
     * The gallery's answer: a picture of one colour, picked for the request the app made.
     */
    private Uri pickFromGallery(int color, String name) throws Exception {
        // The latest startActivityForResult must be a pick. Its recorded intent is handed back so
        // that receiveResult matches the request the app made.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A 120 by 80 bitmap in one colour, saved as a file URI that the app loads as it would a
        // gallery pick.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        save(bitmap, file.getPath());
        Uri uri = Uri.fromFile(file);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return uri;
    }

    @Test
    public void aboutOpensEachLinkInABrowserAndCancelCloses() {
        launch();
        // Each row gives the pager page whose about button is clicked, the id of the button inside
        // the dialog, and the expected link string.
        String[][] entries = {{"0", "" + R.id.facebook, activity.getString(R.string.facebook_link)},
                {"0", "" + R.id.web, activity.getString(R.string.talvevel_web)},
                {"1", "" + R.id.tos, activity.getString(R.string.tos_link)}};
        for (String[] entry : entries) {
            click(Integer.parseInt(entry[0]), R.id.user_info_about);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Each link button must close the dialog and start exactly one ACTION_VIEW for its
            // link.
            dialog.findViewById(Integer.parseInt(entry[1])).performClick();
            assertFalse(dialog.isShowing());
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(entry[2], browser.getDataString());
        }
        click(0, R.id.user_info_about);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancel closes the dialog without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void createPollShowsTheAdThenTheSetupPage() {
        launch();
        View setup = openSetup();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.configure_screen_background_images_wrapper).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.configure_screen_stream_panel).getVisibility());
    }

    @Test
    public void stepZeroSetsBackgroundLoadsOneAndReturns() throws Exception {
        launch();
        // Loads the config first so the background list has its two entries.
        ConfigKeeper.getInstance(activity).initConfig();
        waitFor(() -> ConfigKeeper.getInstance(activity).getBackgroundImages().size() == 2);
        View setup = openSetup();
        ImageView background = (ImageView) setup.findViewById(R.id.configure_screen_background_image);
        ListView backgrounds = (ListView) setup.findViewById(R.id.configure_screen_background_images);

        // every background goes through the same loader
        backgrounds.getChildAt(0).performClick();
        idle();
        // Snapshot of the threads taken between the two clicks. The second click must not add a
        // Picasso-Dispatcher thread, so both backgrounds share one loader.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        backgrounds.getChildAt(1).performClick();
        idle();
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !threads.contains(thread) && thread.getName().equals("Picasso-Dispatcher")));
        waitFor(() -> background.getDrawable() != null);
        // Half a second lets the picked background settle before the keeper and the pixels are
        // read.
        advance(500);
        assertEquals(Uri.parse("https://www.talvevel.com/live/background2.png"), keeper.getBackgroundImageUri());
        Bitmap shown = draw(background);
        assertEquals(0xFFFF9800, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // the notice first, then the gallery
        click(2, R.id.configure_screen_load_backgrounds);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notification_cancel).performClick();
        Uri picked = pickFromGallery(Color.RED, "picked-background.png");
        // A picked image goes to the front of the background list.
        assertEquals(picked, ConfigKeeper.getInstance(activity).getBackgroundImages().get(0));
        // a recreated activity shows its own notice; ticked "don't show again", then straight to the gallery
        recreate();
        waitForPage(2);
        setup = page(2);
        click(2, R.id.configure_screen_load_backgrounds);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice's context must wrap the recreated activity, which shows that no dialog of the
        // destroyed activity was reused.
        assertEquals(activity, ((ContextWrapper) notice.getContext()).getBaseContext());
        ((CheckBox) notice.findViewById(R.id.dialog_notification_dont_show_again)).setChecked(true);
        notice.findViewById(R.id.dialog_notification_cancel).performClick();
        pickFromGallery(Color.BLUE, "second-background.png");
        click(2, R.id.configure_screen_load_backgrounds);
        // With "don't show again" ticked, the next tap returns the same notice without showing it
        // and goes straight to the gallery.
        assertEquals(notice, ShadowDialog.getLatestDialog());
        assertFalse(notice.isShowing());
        pickFromGallery(Color.GREEN, "third-background.png");
        // The two configured backgrounds plus three picks make five.
        assertEquals(5, ConfigKeeper.getInstance(activity).getBackgroundImages().size());

        ((EditText) setup.findViewById(R.id.configure_screen_title)).setText("Best pizza?");
        click(2, R.id.configure_screen_next);
        // Moving to the next step copies the typed title into the label.
        assertEquals("Best pizza?", ((TextView) setup.findViewById(R.id.configure_screen_title_label)).getText().toString());
        // Going back twice returns to page 1 and clears both the title and the background from the
        // keeper.
        click(2, R.id.configure_screen_prev);
        click(2, R.id.configure_screen_prev);
        waitForPage(1);
        assertNull(keeper.getTitle());
        assertNull(keeper.getBackgroundImageUri());
    }

    @Test
    public void stepOnePlacesMovesResizesAndRemovesAPicture() throws Exception {
        launch();
        View setup = openSetup();
        ViewGroup screen = (ViewGroup) setup.findViewById(R.id.configure_screen_content);
        click(2, R.id.configure_screen_next);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.configure_screen_user_pictures_wrapper).getVisibility());
        click(2, R.id.configure_screen_load_pictures);
        Uri picture = pickFromGallery(Color.GREEN, "picture.png");
        // The picked URI becomes the first user image.
        assertEquals(picture, keeper.getUserImages().get(0));

        ImageView item = firstItemImage(setup, R.id.configure_screen_user_pictures, R.id.list_item_reactions_image);
        waitFor(() -> item.getDrawable() != null && item.getWidth() > 0);
        String key = (String) item.getTag();
        // Dropping at x 150 centres the picture on that point, so the stored x is 150 minus half
        // the width; for example, a 60-pixel item gives 120.
        drop(screen, item, 150, 100);
        ImageView placed = (ImageView) screen.findViewWithTag(key);
        assertNotNull(placed);
        assertEquals(150 - item.getWidth() / 2, keeper.getImageInfoByKey(key).getX(), 0.5);
        waitFor(() -> placed.getDrawable() != null && placed.getWidth() > 0);

        // a long press moves it
        placed.performLongClick();
        // The picture hides while it is dragged and shows again once it is dropped.
        assertEquals(View.INVISIBLE, placed.getVisibility());
        drop(screen, placed, 200, 150);
        assertEquals(View.VISIBLE, placed.getVisibility());
        assertEquals(200 - placed.getWidth() / 2, keeper.getImageInfoByKey(key).getX(), 0.5);
        // released outside any target, it shows again
        placed.performLongClick();
        // The false releases the drag with no drop target.
        drag(screen, placed, 0, 0, false);
        assertEquals(View.VISIBLE, placed.getVisibility());

        // a tap shows the frame and dots; the bottom dot resizes, keeping the aspect ratio
        placed.performClick();
        View frame = setup.findViewById(R.id.configure_screen_resize);
        View bottomDot = setup.findViewById(R.id.configure_screen_resize_dot_bottom);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.configure_screen_resize_dot_top).getVisibility());
        // The bottom dot keeps this ratio. Dragging it 192 pixels right gives a width of 192 and a
        // height of 192 / ratio; for example, a ratio of 1.5 gives 128.
        float ratio = (float) placed.getWidth() / placed.getHeight();
        drop(screen, bottomDot, placed.getX() + 192, placed.getY() + 100);
        ScreenDataKeeper.ImageInfo info = keeper.getImageInfoByKey(key);
        assertEquals(192, info.getWidth());
        assertEquals((int) (192 / ratio), info.getHeight());
        idle();

        // below the minimum size the shorter side becomes the minimum
        int min = activity.getResources().getDimensionPixelSize(R.dimen.min_image_size);
        // A drag of only 5 pixels would shrink the picture below the limit, so its shorter side is
        // clamped to min_image_size.
        drop(screen, bottomDot, placed.getX() + 5, placed.getY() + 5);
        assertEquals(min, Math.min(info.getWidth(), info.getHeight()));
        // the top dot keeps the bottom-right corner, so the image moves, and its stored place too
        drop(screen, setup.findViewById(R.id.configure_screen_resize_dot_top), placed.getX() - 50, placed.getY() - 50);
        // The top dot moves the picture's origin, and the keeper's stored x and y must follow the
        // view.
        assertEquals(placed.getX(), info.getX(), 0.5);
        assertEquals(placed.getY(), info.getY(), 0.5);

        // back to the user page and in again, the picture is on the screen once
        click(2, R.id.configure_screen_prev);
        click(2, R.id.configure_screen_prev);
        waitForPage(1);
        // settle lets pending work finish before setup is entered again, so the rebuilt screen can
        // be counted.
        settle();
        click(1, R.id.create_poll);
        waitForPage(2);
        int copies = 0;
        for (int i = 0; i < screen.getChildCount(); i++) {
            copies += key.equals(screen.getChildAt(i).getTag()) ? 1 : 0;
        }
        assertEquals(1, copies);
        // One next goes to the pictures step, where the rebuilt picture can be dragged back to the
        // list.
        click(2, R.id.configure_screen_next);
        ImageView rebuilt = (ImageView) screen.findViewWithTag(key);

        // dropped back on the list it leaves the screen
        drop(setup.findViewById(R.id.configure_screen_user_pictures), rebuilt, 10, 10);
        // Removal clears both the view on the screen and its entry in the keeper.
        assertNull(screen.findViewWithTag(key));
        assertNull(keeper.getImageInfoByKey(key));
    }

    @Test
    public void stepTwoPlacesReactionsWithTheirCounters() {
        launch();
        View setup = openSetup();
        View screen = setup.findViewById(R.id.configure_screen_content);
        click(2, R.id.configure_screen_next);
        click(2, R.id.configure_screen_next);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.configure_screen_reactions).getVisibility());
        ImageView haha = firstItemImage(setup, R.id.configure_screen_reactions, R.id.list_item_reactions_image);
        waitFor(() -> haha.getDrawable() != null && haha.getWidth() > 0);
        // Dropping the icon registers its reaction key as the only user reaction.
        drop(screen, haha, 120, 120);
        assertEquals("[com.talvevel.live.common.REACTIONS.HAHA]", keeper.getUserReactions().toString());

        // Starting the stream, then 1.5 s later, shows a counter for each placed reaction, tagged
        // with the reaction key.
        click(2, R.id.configure_screen_next);
        advance(1500);
        TextView counter = (TextView) screen.findViewWithTag("com.talvevel.live.common.REACTIONS.HAHA");
        ScreenDataKeeper.ImageInfo info = keeper.getImageInfoByKey((String) haha.getTag());
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("0", counter.getText().toString());
        assertEquals(info.getX(), counter.getX(), 0.5);
        // The counter sits at the icon's x and 52% of the way down its height; for example, y 100
        // with height 50 gives 126, within 1 pixel.
        assertEquals(info.getY() + info.getHeight() * 0.52f, counter.getY(), 1);
    }

    @Test
    public void exitAsksFirstAndYesFinishes() {
        launch();
        broadcast("EXIT");
        // EXIT shows a confirmation dialog: the negative button keeps the activity running, and
        // the positive button finishes it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        broadcast("EXIT");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
