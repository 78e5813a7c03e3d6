/*
 * End-to-end broadcasting tests that pair the app with a local ffmpeg process listening for one
 * RTMP publisher. Each test composes a screen, goes live, and compares the frames ffmpeg decodes
 * with the app's own screen bitmap. Plain HttpURLConnection calls to the Graph API URL read a live
 * video's owner and status and post views and reactions as other users. The private streamId of
 * BroadcastService, read by reflection, shows when the live video exists. The running ffmpeg lives
 * in the ingest field, and stopIngest kills it after every test so that the RTMP port is free for
 * the next one.
 */
package com.talvevel.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

/**
 * Goes live with the Graph stand-in running and Debian's ffmpeg as the RTMP ingest.
 */
public class LiveTest extends AppTestBase {

    /**
     * One key serves both as the tag of the counter view on the screen and as the key into
     * BroadcastService.reactionsCount.
     */
    private static final String HAHA = "com.talvevel.live.common.REACTIONS.HAHA";
    /**
     * The running ffmpeg, or null in a test that never started one.
     */
    private Process ingest;
    /**
     * The single PNG that ffmpeg overwrites with each frame; deleting it makes a later read wait
     * for a fresh frame.
     */
    private File published;
    /**
     * Pager page 2, kept after composing so that later assertions can read its views.
     */
    private View setup;

    @After
    public void stopIngest() {
        if (ingest != null) {
            // The kill is forced because the process may be frozen with SIGSTOP or blocked on the
            // socket.
            ingest.destroyForcibly();
        }
    }

    /**
     * ffmpeg waits for one publisher and writes each decoded frame to target/NAME.png.
     */
    private void startIngest(String name) throws Exception {
        published = new File("target/" + name + ".png");
        // Deleting the previous frame first means readFrame cannot return a frame left over from
        // an earlier run.
        published.delete();
        // -listen 1 makes ffmpeg the RTMP server at that URL. The tiny analyzeduration and
        // probesize let it start decoding at once, and -update 1 keeps overwriting one PNG. Both
        // stdout and stderr go to NAME.log.
        ingest = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "warning", "-analyzeduration", "0", "-probesize", "32",
                "-listen", "1", "-timeout", "30", "-rw_timeout", "10000000", "-i", "rtmp://127.0.0.1:1935/rtmp/live",
                "-fps_mode", "passthrough", "-update", "1", published.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
        // Gives ffmpeg a second to bind its port before the app tries to publish.
        Thread.sleep(1000);
    }

    private Bitmap decodedFrame() {
        Bitmap[] frame = new Bitmap[1];
        // Retries for up to 60 seconds. The one-slot array lets the lambda hand the decoded bitmap
        // back out.
        waitFor(() -> (frame[0] = readFrame()) != null, Duration.ofSeconds(60));
        return frame[0];
    }

    /**
     * The last frame ffmpeg wrote, or null while there is none or it is half written.
     */
    private Bitmap readFrame() throws Exception {
        // A missing file becomes an empty array, and decodeByteArray returns null for that or for
        // a partly written PNG, so the caller keeps waiting.
        byte[] png = published.exists() ? Files.readAllBytes(published.toPath()) : new byte[0];
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static JSONObject graph(String method, String path) throws Exception {
        // Opens a new connection for each call. A non-2xx answer makes getInputStream throw, which
        // fails the test.
        HttpURLConnection conn = (HttpURLConnection) new URL("https://graph.facebook.com/" + path).openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return new JSONObject(body.toString("UTF-8"));
        }
    }

    private String streamId() throws Exception {
        // streamId is private, so reflection reads it from the bound service; it stays null until
        // the live video has been created.
        Field field = BroadcastService.class.getDeclaredField("streamId");
        field.setAccessible(true);
        return (String) field.get(service);
    }

    /**
     * Logs in, composes an orange background, a title and a HAHA reaction, and goes live.
     */
    private void composeAndGoLive(boolean asPage) throws Exception {
        launch();
        logIn("ann-token");
        if (asPage) {
            click(1, R.id.change_to_page);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ListView accounts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accounts_list_content);
            waitFor(() -> accounts.getChildCount() == 3);
            // Row 1 is the page account, so the live video is created for the page rather than for
            // the user.
            accounts.getChildAt(1).performClick();
        }
        // The setup's background list needs both configured backgrounds, because row 1 is picked
        // next.
        waitFor(() -> ConfigKeeper.getInstance(app).getBackgroundImages().size() == 2);
        click(1, R.id.create_poll);
        waitForPage(2);
        setup = page(2);
        ((ListView) setup.findViewById(R.id.configure_screen_background_images)).getChildAt(1).performClick();
        ImageView background = (ImageView) setup.findViewById(R.id.configure_screen_background_image);
        waitFor(() -> background.getDrawable() != null);
        ((EditText) setup.findViewById(R.id.configure_screen_title)).setText("Live poll");
        // Two taps on next move from the background step through the pictures step to the
        // reactions step.
        click(2, R.id.configure_screen_next);
        click(2, R.id.configure_screen_next);
        ImageView haha = firstItemImage(setup, R.id.configure_screen_reactions, R.id.list_item_reactions_image);
        waitFor(() -> haha.getDrawable() != null && haha.getWidth() > 0);
        // Dropping the HAHA icon at (300, 200) places a copy on the screen; the copy shares the
        // icon's tag, which the next wait looks up.
        drop(setup.findViewById(R.id.configure_screen_content), haha, 300, 200);
        waitFor(() -> ((ImageView) setup.findViewById(R.id.configure_screen_content).findViewWithTag(haha.getTag())).getDrawable() != null);
        advance(500);
        // The third next starts streaming. After 1.5 s the delay message must be visible.
        click(2, R.id.configure_screen_next);
        advance(1500);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.delay_message).getVisibility());
    }

    /**
     * Goes live with ffmpeg as the ingest; the live video the Graph stand-in created is the owner's.
     */
    private void goLive(String ingestName, boolean asPage, String owner) throws Exception {
        startIngest(ingestName);
        composeAndGoLive(asPage);
        waitFor(() -> streamId() != null);
        // The from.id in the Graph answer must be 1001 for the user or 2001 for the page.
        assertEquals(owner, graph("GET", streamId() + "?fields=from&access_token=ann-token").getJSONObject("from").getString("id"));
    }

    /**
     * Mean absolute per-channel difference over the area, from 0 to 255. The area must lie inside
     * both bitmaps.
     */
    private static double meanDifference(Bitmap a, Bitmap b, Rect area) {
        long sum = 0;
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Shifts 0, 8 and 16 take blue, green and red, and alpha is ignored. For example,
                // one pixel that differs only by 30 in red gives 30 / 3 = 10.
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs(((p >> shift) & 0xff) - ((q >> shift) & 0xff));
                }
            }
        }
        return sum / (3.0 * area.width() * area.height());
    }

    @Test
    public void goingLiveAsTheUserPublishesTheComposedScreen() throws Exception {
        goLive("live-user", false, "1001");

        Bitmap frame = decodedFrame();
        Bitmap screen = ScreenDataKeeper.getInstance().getMainBitmap();
        // Equal widths show the stream is sent at the screen's full resolution, and a mean
        // difference under 8 allows for encoding loss.
        assertEquals(screen.getWidth(), frame.getWidth());
        // the orange background, the title and the reaction icon all come through
        assertTrue(meanDifference(frame, screen, new Rect(0, 0, screen.getWidth(), screen.getHeight())) < 8);

        // Ten seconds of scheduler time ends the delay phase: the message hides, the finish button
        // appears and the timer is shown.
        advance(10_000);
        assertEquals(View.GONE, setup.findViewById(R.id.delay_message).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.configure_screen_finish_stream).getVisibility());
        assertEquals("00:00:00", ((TextView) setup.findViewById(R.id.current_time)).getText().toString());
    }

    @Test
    public void goingLiveAsAPageCreatesThePagesLiveVideo() throws Exception {
        goLive("live-page", true, "2001");
        // The page variant checks only the frame width, since the owner is already checked inside
        // goLive.
        assertEquals(ScreenDataKeeper.getInstance().getMainBitmap().getWidth(), decodedFrame().getWidth());
    }

    @Test
    public void aFailedCreationShowsItsToast() throws Exception {
        launch();
        logIn("ann-token");
        // the accounts are loaded with the login's token
        finishTasks();
        // A revoked token is installed just before the start, so creating the live video fails.
        AccessToken.setCurrentAccessToken(new AccessToken("revoked-token", new Date(System.currentTimeMillis() + 60000)));
        click(1, R.id.create_poll);
        waitForPage(2);
        // The three steps lead to the start of the stream, which fails and shows the connect-error
        // toast.
        for (int step = 0; step < 3; step++) {
            click(2, R.id.configure_screen_next);
        }
        advance(1500);
        waitFor(() -> activity.getString(R.string.stream_connect_error).equals(ShadowToast.getTextOfLatestToast()));
        // a later start, as the live screen sends when it is rebuilt, tries again
        AccessToken.setCurrentAccessToken(new AccessToken("ann-token", new Date(System.currentTimeMillis() + 60000)));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.talvevel.live.common.START_BROADCAST"));
        // streamId appears once the retry, now made with a valid token, succeeds.
        waitFor(() -> streamId() != null);
    }

    @Test
    public void viewerAndReactionCountsReachTheScreenAndTheStream() throws Exception {
        goLive("live-counts", false, "1001");
        decodedFrame();
        // The frame the service streams while every count is still 0.
        Bitmap before = service.getStreamBitmap();

        // One view and two HAHA reactions from two different viewers must make both on-screen
        // counts read 2.
        graph("GET", streamId() + "?fields=live_views&access_token=viewer-1-token");
        graph("POST", streamId() + "/reactions?type=HAHA&access_token=viewer-1-token");
        graph("POST", streamId() + "/reactions?type=HAHA&access_token=viewer-2-token");
        TextView viewers = (TextView) setup.findViewById(R.id.configure_screen_live_viewers_count);
        TextView counter = (TextView) setup.findViewById(R.id.configure_screen_content).findViewWithTag(HAHA);
        waitFor(() -> "2".equals(counter.getText().toString()) && "2".equals(viewers.getText().toString()));
        assertEquals(Long.valueOf(2), BroadcastService.reactionsCount.get(HAHA));

        // later frames carry the new count: nearer the "2" overlay than the "0" one where it is drawn
        Bitmap after = service.getStreamBitmap();
        ScreenDataKeeper.ImageInfo icon = ScreenDataKeeper.getInstance().getImageInfoByKey(
                ScreenDataKeeper.getInstance().getKeyByReaction(HAHA));
        // A strip 20 pixels wide centred on the icon, running from 55% to 80% of its height, where
        // the counter is drawn. For example, an icon at y 100 with height 80 gives rows 144 to
        // 164.
        int middle = (int) icon.getX() + icon.getWidth() / 2;
        Rect count = new Rect(middle - 10, (int) icon.getY() + icon.getHeight() * 55 / 100,
                middle + 10, (int) icon.getY() + icon.getHeight() * 80 / 100);
        // The counter area must have changed by more than 2 on average between the two service
        // bitmaps.
        assertTrue(meanDifference(before, after, count) > 2);
        // Deleting the PNG forces the wait below onto a newly decoded frame. That frame must be
        // nearer the after bitmap than the before bitmap inside the counter area.
        published.delete();
        Bitmap[] frame = new Bitmap[1];
        waitFor(() -> (frame[0] = readFrame()) != null
                && meanDifference(frame[0], after, count) < meanDifference(frame[0], before, count));
    }

    @Test
    public void aWeakNetworkShowsItsDialogOnceAMinute() throws Exception {
        goLive("live-weak", false, "1001");
        decodedFrame();
        // the ingest stops reading: frames back up behind the socket
        new ProcessBuilder("kill", "-STOP", String.valueOf(ingest.pid())).start().waitFor();
        // Allows up to 120 seconds for the stalled writes to turn into the weak-network dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, Duration.ofSeconds(120));
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        TextView message = (TextView) warning.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_weak_network), message.getText().toString());
        warning.dismiss();
        // A second weak-network broadcast right after the first must leave the dismissed dialog
        // hidden.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.talvevel.live.common.WEAK_NETWORK"));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSocketErrorRetriesTheSameUrlUntilItConnects() throws Exception {
        // The stream is started with no ingest listening, so the first connects fail.
        composeAndGoLive(false);
        waitFor(() -> streamId() != null);
        // Two more seconds of failed connects before ffmpeg starts; the app must still be retrying
        // the same URL when it does.
        Thread.sleep(2000);
        startIngest("live-reconnect");
        assertEquals(ScreenDataKeeper.getInstance().getMainBitmap().getWidth(), decodedFrame().getWidth());
        // the ingest goes away mid-stream; a new one gets the stream, from its sequence header on
        ingest.destroyForcibly().waitFor();
        // The replacement ffmpeg must decode a full-width frame, which shows the app reconnected
        // and sent the stream from its start again.
        startIngest("live-reconnect-again");
        assertEquals(ScreenDataKeeper.getInstance().getMainBitmap().getWidth(), decodedFrame().getWidth());
    }

    @Test
    public void finishEndsTheLiveVideoAndResetsTheSetup() throws Exception {
        goLive("live-finish", false, "1001");
        decodedFrame();
        String video = streamId();
        // Ten seconds moves past the delay phase so that the finish button is visible.
        advance(10_000);
        click(2, R.id.configure_screen_finish_stream);
        // After finishing, the Graph status of the live video must become VOD.
        waitFor(() -> "VOD".equals(graph("GET", video + "?fields=status&access_token=ann-token").getString("status")));
        // ffmpeg must exit within 30 seconds once the publisher disconnects.
        assertTrue(ingest.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
        waitForPage(1);
        // Finishing resets everything: the stream flag is off, there is no main bitmap and no
        // registered images, the title is visible and the stream panel is hidden.
        assertFalse(BroadcastService.streamInProgress.get());
        assertNull(ScreenDataKeeper.getInstance().getMainBitmap());
        assertTrue(ScreenDataKeeper.getInstance().getRegisteredImages().isEmpty());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.configure_screen_title).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.configure_screen_stream_panel).getVisibility());
    }
}
