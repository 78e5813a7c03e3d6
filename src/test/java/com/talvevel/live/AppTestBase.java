package com.talvevel.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.ui.MainActivity;
import com.talvevel.live.ui.custom.ScreenDataKeeper;
import com.talvevel.live.ui.fragment.StreamFragment;
import com.talvevel.live.ui.fragment.UserInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts the app as its launcher does and drives it; the Graph stand-in runs beside the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BroadcastService service;
    private ServiceController<BroadcastService> serviceController;

    @Before
    public void resetProcessState() throws Exception {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // tasks an earlier test left running end first, so that they add nothing to this one
        finishTasks();
        MainActivity.state = 0;
        MainActivity.skipAutoLogin.set(false);
        AccessToken.setCurrentAccessToken(null);
        ScreenDataKeeper keeper = ScreenDataKeeper.getInstance();
        keeper.unregisterAll();
        keeper.setTitle(null);
        keeper.setMainBitmap(null);
        keeper.onBackGroundImageSelected(null);
        keeper.getUserImages().clear();
        keeper.resetResizeImage();
        ConfigKeeper.getInstance(app).getBackgroundImages().clear();
        BroadcastService.streamInProgress.set(false);
        BroadcastService.reactionsCount.clear();
        setStatic(StreamFragment.class, "time", 0L);
        ((AtomicBoolean) getStatic(StreamFragment.class, "streamInProgress")).set(false);
        ((AtomicBoolean) getStatic(StreamFragment.class, "dontShowAgain")).set(false);
        ((AtomicLong) getStatic(StreamFragment.class, "lastWeakConnectionMessage")).set(0);
        setStatic(UserInfoFragment.class, "accounts", null);
    }

    /**
     * Lets the tasks already started run to their end; they run one after another.
     */
    protected void finishTasks() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute().get(60, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Ends the activity and the service, so that their receivers leave the process-wide
     * LocalBroadcastManager.
     */
    @After
    public void finishApp() {
        if (serviceController != null) {
            serviceController.destroy();
            idle();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        idle();
    }

    /**
     * Launches MainActivity through the launcher intent and starts the service it asked for.
     */
    protected MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), service.getComponent().getClassName());
        serviceController = Robolectric.buildService(BroadcastService.class, service).create().startCommand(0, 1);
        this.service = serviceController.get();
        idle();
        return activity;
    }

    /**
     * Answers the Facebook login dialog that the app started, as the dialog would.
     */
    protected void answerLoginDialog(Intent answer) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, dialog.getAction());
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    protected static Intent token(String token) {
        return new Intent().putExtra("access_token", token).putExtra("expires_in", 3600L);
    }

    protected void logIn(String token) {
        page(0).findViewById(R.id.fragment_login_background_image).performClick();
        idle();
        answerLoginDialog(token(token));
        waitForPage(1);
        assertEquals(1, MainActivity.state);
    }

    /**
     * The activity is recreated, as on a configuration change.
     */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected int pagerItem() {
        return ((android.support.v4.view.ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
    }

    protected View page(int position) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position);
        return fragment == null ? null : fragment.getView();
    }

    /**
     * The pager shows that page, and the page's view exists (the pager adds pages as it lays out).
     */
    protected void waitForPage(int position) {
        waitFor(() -> pagerItem() == position && page(position) != null);
    }

    protected void click(int page, int id) {
        page(page).findViewById(id).performClick();
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper's delayed work as that much time passes.
     */
    protected void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets background work (AsyncTask, Picasso, the publisher) post back until the condition holds;
     * the clock moves as real time does, since Picasso batches its answers with a delay.
     */
    protected void waitFor(Callable<Boolean> condition) {
        waitFor(condition, Duration.ofSeconds(30));
    }

    protected void waitFor(Callable<Boolean> condition, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        try {
            while (true) {
                advance(50);
                if (condition.call()) {
                    return;
                }
                if (System.nanoTime() > end) {
                    fail("condition not met in " + timeout);
                }
                Thread.sleep(50);
            }
        } catch (RuntimeException | AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the system does with a drag that ends at (x, y) of the target view.
     */
    protected void drop(View target, View dragged, float x, float y) {
        drag(target, dragged, x, y, true);
    }

    /**
     * A drag over the target view that ends in a drop at (x, y), or else outside any target.
     */
    protected void drag(View target, View dragged, float x, float y, boolean dropped) {
        settle();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        ClipData clip = ClipData.newPlainText("", "");
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            if (action == DragEvent.ACTION_DROP && !dropped) {
                continue;
            }
            target.getRootView().dispatchDragEvent(DragEvent.obtain(action, at[0] + x, at[1] + y, 0, 0, 0, dragged,
                    clip.getDescription(), action == DragEvent.ACTION_DROP ? clip : null, null, null, dropped));
        }
        idle();
    }

    /**
     * The pager's page change scrolls as frames are drawn: this finishes it.
     */
    protected void settle() {
        advance(1000);
        activity.findViewById(R.id.container).computeScroll();
        activity.findViewById(R.id.container).computeScroll();
    }

    protected ImageView firstItemImage(View setup, int list, int image) {
        waitFor(() -> ((ListView) setup.findViewById(list)).getChildCount() > 0);
        return (ImageView) ((ListView) setup.findViewById(list)).getChildAt(0).findViewById(image);
    }

    protected static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
