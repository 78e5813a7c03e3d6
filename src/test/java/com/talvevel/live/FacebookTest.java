/*
 * Robolectric tests of the login, account and configuration flows, run through MainActivity with
 * the helpers this class inherits. Each login test starts the activity and then drives it either
 * by clicks and an answer to the login dialog or by an AccessToken set before launch. The tests
 * then check three things: the app's private SharedPreferences, the pager page together with the
 * static MainActivity.state, and the toasts or dialogs that Robolectric shadows capture. The last
 * two tests call ConfigKeeper directly and check which background URIs it publishes and which
 * cached files it deletes.
 */
package com.talvevel.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.common.CryptoUtil;
import com.talvevel.live.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

public class FacebookTest extends AppTestBase {

    /**
     * Opens the same private preferences file the app writes, so the assertions see the keys that
     * login and page choice store. Each key is given as its full constant string.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.talvevel.live.common.PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Reads the name shown on pager page 1, which the login and page tests compare with the name
     * of the active account.
     */
    private String userName() {
        return ((TextView) page(1).findViewById(R.id.user_info_name)).getText().toString();
    }

    @Test
    public void loginWithAllPermissionsSavesTheProfileAndShowsIt() {
        launch();
        // Logs in with a token that grants every permission. The stored id, the large picture URL
        // built from that id and the displayed name must all belong to that user.
        logIn("ann-token");
        assertEquals("1001", prefs().getString("com.talvevel.live.common.PR_DEF_ID", null));
        assertEquals("https://graph.facebook.com/1001/picture?type=large", prefs().getString("com.talvevel.live.common.PR_AVATAR", null));
        assertEquals("Ann Streamer", userName());

        ImageView avatar = (ImageView) page(1).findViewById(R.id.user_info_avatar);
        // The avatar arrives asynchronously, so the test waits for a BitmapDrawable to be set
        // before it reads pixels.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The >>> 24 keeps only the alpha byte. A zero corner alpha shows the avatar was cut
        // round, while the centre pixel must still be the opaque expected colour.
        assertEquals(0, round.getPixel(0, 0) >>> 24);
        assertEquals(0xFF009688, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));
    }

    @Test
    public void aDeclinedPermissionLogsOutAndStaysOnLogin() {
        launch();
        // Tapping the login background starts the login; idle lets the login dialog open before it
        // is answered.
        page(0).findViewById(R.id.fragment_login_background_image).performClick();
        idle();
        // This token lacks a permission, so the app must show the accept-all toast and drop the
        // session instead of going on to the user page.
        answerLoginDialog(token("bob-token"));
        waitFor(() -> activity.getString(R.string.accept_all_permissions).equals(ShadowToast.getTextOfLatestToast()));
        // After the logout the token is cleared, the pager and the state both stay at 0, and no
        // profile id was ever stored.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(0, pagerItem());
        assertEquals(0, MainActivity.state);
        assertFalse(prefs().contains("com.talvevel.live.common.PR_DEF_ID"));
    }

    @Test
    public void aConnectionErrorShowsItsToast() {
        launch();
        page(0).findViewById(R.id.fragment_login_background_image).performClick();
        idle();
        // An error extra that starts with CONNECTION_FAILURE must produce the connection-error
        // toast, with the pager left on the login page.
        answerLoginDialog(new Intent().putExtra("error", "CONNECTION_FAILURE: net::ERR_INTERNET_DISCONNECTED"));
        idle();
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pagerItem());
    }

    @Test
    public void anExpiredTokenStaysOnTheLoginPage() {
        // The token expired a second before launch, so the app starts with a stored session that
        // it must reject.
        AccessToken.setCurrentAccessToken(new AccessToken("ann-token", new Date(System.currentTimeMillis() - 1000)));
        launch();
        // Moves the scheduler on by 1000 ms so that any delayed switch of page has had time to
        // run; the pager must still be on page 0.
        advance(1000);
        assertEquals(0, pagerItem());
        assertEquals(0, MainActivity.state);
    }

    @Test
    public void aSavedLoginSkipsTheLoginPageAndLoadsTheAccounts() {
        // what the earlier run's login stored
        prefs().edit().putString("com.talvevel.live.common.PR_DEF_ID", "1001")
                .putString("com.talvevel.live.common.PR_DEF_NAME", "Ann Streamer")
                .putString("com.talvevel.live.common.PR_DEF_AVATAR", "https://graph.facebook.com/1001/picture?type=large").commit();
        // A token that is valid for another minute lets launch skip the login dialog and open the
        // user page straight away.
        AccessToken.setCurrentAccessToken(new AccessToken("ann-token", new Date(System.currentTimeMillis() + 60000)));
        launch();
        // "Stream as" is tapped while the accounts still load, and the activity is recreated meanwhile
        page(1).findViewById(R.id.change_to_page).performClick();
        recreate();
        // The recreated activity must reach page 1 with state 1, even though the click went to the
        // activity that was replaced.
        waitForPage(1);
        assertEquals(1, MainActivity.state);
        click(1, R.id.change_to_page);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accounts_list_content);
        // Three rows means the account load finished: the user's own row plus two further
        // accounts.
        waitFor(() -> list.getChildCount() == 3);
    }

    @Test
    public void choosingAPageStoresItAndShowsIt() {
        launch();
        logIn("ann-token");
        // Opens the accounts dialog from the user page; its rows fill in asynchronously, hence the
        // waits.
        click(1, R.id.change_to_page);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_accounts_list_content);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Ann Streamer", ((TextView) list.getChildAt(0).findViewById(R.id.list_account_name)).getText().toString());
        ImageView cafePicture = (ImageView) list.getChildAt(1).findViewById(R.id.list_account_picture);
        // The test waits for row 1's picture to load, so the click below goes to a fully bound
        // row.
        waitFor(() -> cafePicture.getDrawable() instanceof BitmapDrawable);

        // Row 1 is the page. Choosing it must close the dialog and replace the stored id, token
        // and avatar with the page's own, where the avatar is the 48 by 48 picture URL of id 2001
        // rather than the large one the user login stores.
        list.getChildAt(1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("2001", prefs().getString("com.talvevel.live.common.PR_ID", null));
        assertEquals("cafe-page-token", prefs().getString("com.talvevel.live.common.PR_TOKEN", null));
        assertEquals("https://graph.facebook.com/2001/picture?width=48&height=48", prefs().getString("com.talvevel.live.common.PR_AVATAR", null));
        // With a default of true, the assertion fails when the key is missing, so it proves that
        // false was actually written.
        assertFalse(prefs().getBoolean("com.talvevel.live.common.PR_IS_USER", true));
        assertEquals("Ann's Cafe", userName());
    }

    @Test
    public void anExpiredSessionOnAccountsLogsOutToLogin() {
        // The token is not expired on the device, so the app starts logged in. The accounts
        // request made with it must then end the session and return to login.
        AccessToken.setCurrentAccessToken(new AccessToken("old-token", new Date(System.currentTimeMillis() + 60000)));
        launch();
        waitFor(() -> AccessToken.getCurrentAccessToken() == null);
        waitForPage(0);
        assertEquals(0, MainActivity.state);
    }

    @Test
    public void configListsTheServersBackgroundsAndDeletesRemovedCachedFiles() throws Exception {
        // Cached files sit in this folder, named by the MD5 of their URL plus ".1". One file is
        // made for a URL the config no longer lists and one for a URL it does list.
        File cache = new File(Environment.getExternalStorageDirectory(), "com.talvevel.live");
        cache.mkdirs();
        File removed = new File(cache, CryptoUtil.getMD5String("https://www.talvevel.com/live/old_background.png") + ".1");
        File kept = new File(cache, CryptoUtil.getMD5String("https://www.talvevel.com/live/background1.png") + ".1");
        // createNewFile returns false for a file that already exists, so leftovers from an earlier
        // run make this assertion fail.
        assertTrue(removed.createNewFile() && kept.createNewFile());

        // initConfig works in the background. The wait needs both the stale file deleted and two
        // URIs published; the listed background must then come first, and its file must remain.
        ConfigKeeper.getInstance(app).initConfig();
        waitFor(() -> !removed.exists() && ConfigKeeper.getInstance(app).getBackgroundImages().size() == 2);
        assertEquals(Uri.parse("https://www.talvevel.com/live/background1.png"), ConfigKeeper.getInstance(app).getBackgroundImages().get(0));
        assertTrue(kept.exists());
    }

    @Test
    public void configFallsBackToTheAssetsWhenTheServerIsDown() {
        // Wraps the app context so that only the config-link string changes; it points at a local
        // address that the download is expected to fail on.
        Context offline = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources resources = super.getResources();
                // A new Resources over the same assets, metrics and configuration overrides only
                // getString, so every other id falls through unchanged.
                return new Resources(getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.json_config_link ? "https://localhost:9/live/config.json" : super.getString(id);
                    }
                };
            }
        };
        // the keeper reads the context it was last given, so it is given no other while it works
        ConfigKeeper keeper = ConfigKeeper.getInstance(offline);
        keeper.initConfig();
        // After the failed download, the keeper must publish exactly one background, the bundled
        // asset image.
        waitFor(() -> keeper.getBackgroundImages().size() == 1);
        assertEquals(Uri.parse("file:///android_asset/default_background.png"), keeper.getBackgroundImages().get(0));
    }
}
