/*
 * Streams a still image over RTMP and keeps it marked with live reaction counts, under control of
 * local START and STOP broadcasts. START asks the server for a user or page stream, chosen by a
 * stored preference. The response stores the URL and id, starts a three-second poll on the
 * main-thread handler and builds a publisher fed from the current bitmap. Each poll fetches the
 * live view count and one total per reaction; each reaction result redraws the counts, swaps the
 * frame being sent and rebroadcasts the value. Socket errors schedule repeated reconnects until a
 * connection is reported, and STOP clears the shared flag before halting polling, reconnects and
 * publishing.
 */
package com.talvevel.live.broadcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.talvevel.live.R;
import com.talvevel.live.http.json.CreateStreamResponse;
import com.talvevel.live.http.json.LiveViewsResponse;
import com.talvevel.live.http.json.ReactionsResponse;
import com.talvevel.live.http.task.CreatePageStreamTask;
import com.talvevel.live.http.task.CreateUserStreamTask;
import com.talvevel.live.http.task.FinishLiveVideoTask;
import com.talvevel.live.http.task.GetLiveViewsTask;
import com.talvevel.live.http.task.GetReactionsTask;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ossrs.yasea.Frame;
import net.ossrs.yasea.ImageFrameSender;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

public class BroadcastService extends Service implements SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener, SrsRecordHandler.SrsRecordListener {

    /**
     * Static and shared with other classes in the process. It is set before the server request
     * starts, so START is ignored both while waiting for the stream and while it runs. It is
     * cleared by a failed response, a failed start or STOP.
     */
    public static AtomicBoolean streamInProgress = new AtomicBoolean(false);
    /**
     * Reaction totals by type, filled from reaction responses and read when drawing counts. STOP
     * empties it so a new stream starts from zero; it is concurrent because results arrive from
     * separate tasks.
     */
    public static Map<String, Long> reactionsCount = new ConcurrentHashMap<>();
    private SrsPublisher publisher;
    private ImageFrameSender imageFrameSender;
    private Bitmap streamBitmap;
    private Handler handler;
    private ScheduledFuture<?> reconnectFuture;
    private String streamUrl;
    private String streamId;
    /**
     * Milliseconds between polls of view and reaction counts.
     */
    private long delay = 3000;

    /**
     * A single thread, so reconnect attempts never overlap each other.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // START only acts when nothing is in progress. STOP also drops the cached bitmap and
            // counts, so the next stream rebuilds its image from fresh data.
            switch (intent.getAction()) {
                case "com.talvevel.live.common.START_BROADCAST":
                    if (!streamInProgress.get()) {
                        createFacebookStream();
                    }
                    break;
                case "com.talvevel.live.common.STOP_BROADCAST":
                    stopStream();
                    setStreamBitmap(null);
                    reactionsCount.clear();
                    break;
            }
        }
    };

    /**
     * Run by the executor after a socket error: stops the current publish and, unless the stream
     * was stopped meanwhile, publishes again to the same URL.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Holds the publisher's lock, so a STOP either comes first and no publishing starts
            // again, or comes after and stops what this attempt started.
            synchronized (publisher) {
                publisher.stopPublish();
                if (streamInProgress.get()) {
                    publisher.startPublish(streamUrl);
                }
            }
        }
    };

    /**
     * Both accessors lock the service, so the field is read and replaced under one monitor.
     */
    public synchronized Bitmap getStreamBitmap() {
        return streamBitmap;
    }

    public synchronized void setStreamBitmap(Bitmap streamBitmap) {
        this.streamBitmap = streamBitmap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter("com.talvevel.live.common.START_BROADCAST");
        intentFilter.addAction("com.talvevel.live.common.STOP_BROADCAST");
        // Registered for local broadcasts only; onDestroy unregisters the same receiver instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);
        // Created on the thread running onCreate, the main thread, so posted poll runnables run
        // there.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any stream before the executor is shut down; shutdownNow also interrupts a
        // reconnect that is running.
        stopStream();
        executor.shutdownNow();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Order matters: the flag is cleared before publishing stops, so a reconnect cannot restart
     * it. An exception skips the remaining steps and is only printed.
     */
    private void stopStream() {
        try {
            streamInProgress.set(false);
            FinishLiveVideoTask task = new FinishLiveVideoTask();
            task.execute(streamId);
            // A null token removes every pending callback, which ends the self-reposting poll
            // loop.
            handler.removeCallbacksAndMessages(null);
            publisher.stopPublish();
            // false lets a reconnect attempt that is already running finish; with the flag
            // cleared, it starts no publishing again.
            reconnectFuture.cancel(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createFacebookStream() {
        boolean isUser;
        // Set before the asynchronous request, so a second START during the request is ignored.
        streamInProgress.set(true);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.talvevel.live.common.PREFERENCES", MODE_PRIVATE);
        // The stored flag picks between two tasks. The user-stream task takes no arguments, and
        // the page-stream task gets the stored id and token, or empty strings when they are
        // absent.
        isUser = preferences.getBoolean("com.talvevel.live.common.PR_IS_USER", false);
        if (isUser) {
            CreateUserStreamTask task = new CreateUserStreamTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(CreateStreamResponse response) {
                    super.onPostExecute(response);
                    handleStreamResponse(response);
                }
            };
            task.execute();
        } else {
            CreatePageStreamTask task = new CreatePageStreamTask(getApplicationContext()) {
                @Override
                protected void onPostExecute(CreateStreamResponse response) {
                    super.onPostExecute(response);
                    handleStreamResponse(response);
                }
            };
            task.execute(preferences.getString("com.talvevel.live.common.PR_ID", ""), preferences.getString("com.talvevel.live.common.PR_TOKEN", ""));
        }
    }

    /**
     * Runs from onPostExecute on the main thread. Polling starts before publishing, so counts
     * begin updating even when startStream fails; in that case stopStream removes the poll again.
     */
    private void handleStreamResponse(CreateStreamResponse response) {
        if (response != null) {
            streamUrl = response.getStream_url();
            streamId = response.getId();
            startUpdateStreamInfo();
            startStream();
        } else {
            // No stream is in progress, so a later START tries again.
            streamInProgress.set(false);
            Toast.makeText(getApplicationContext(), getString(R.string.stream_connect_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forwards the encoder's weak-network signal to local listeners and takes no other action.
     */
    @Override
    public void onNetworkWeak() {
        Intent intent = new Intent("com.talvevel.live.common.WEAK_NETWORK");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onNetworkResume() {
        Log.i("BroadcastService", "onNetworkResume");
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        Log.i("BroadcastService", "onEncodeIllegalArgumentException: " + e.toString());
    }

    @Override
    public void onRtmpConnecting(String msg) {
        Log.i("BroadcastService", "onRtmpConnecting: " + msg);
    }

    @Override
    public void onRtmpConnected(String msg) {
        try {
            // A connection means any reconnect loop is done. The catch covers the case where none
            // was ever scheduled and the field is still null.
            reconnectFuture.cancel(false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    @Override
    public void onRtmpStopped() {
        Log.i("BroadcastService", "onRtmpStopped");
    }

    @Override
    public void onRtmpDisconnected() {

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {

    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        Log.i("BroadcastService", "onRtmpSocketException: " + e.toString());
        // Cancels an earlier reconnect loop, so only the one scheduled next keeps running.
        try {
            reconnectFuture.cancel(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The first attempt comes 5 seconds after the error, then one comes 10 seconds after each
        // attempt ends, until onRtmpConnected or stopStream cancels the loop.
        reconnectFuture = executor.scheduleWithFixedDelay(reconnectRunnable, 5, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        Log.i("BroadcastService", "onRtmpIOException: " + e.toString());
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        Log.i("BroadcastService", "onRtmpIllegalArgumentException: " + e.toString());
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.i("BroadcastService", "onRtmpIllegalStateException: " + e.toString());
    }

    @Override
    public void onRecordPause() {
        Log.i("BroadcastService", "onRecordPause");
    }

    @Override
    public void onRecordResume() {
        Log.i("BroadcastService", "onRecordResume");
    }

    @Override
    public void onRecordStarted(String msg) {
        Log.i("BroadcastService", "onRecordStarted");
    }

    @Override
    public void onRecordFinished(String msg) {
        Log.i("BroadcastService", "onRecordFinished");
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        Log.i("BroadcastService", "onRecordIllegalArgumentException: " + e.toString());
    }

    @Override
    public void onRecordIOException(IOException e) {
        Log.i("BroadcastService", "onRecordIOException: " + e.toString());
    }

    private void startStream() {
        try {
            // A bitmap left from an earlier draw is reused. After STOP it is null, so it is
            // redrawn from the main bitmap.
            if (getStreamBitmap() == null) {
                updateStreamBitmap();
            }
            // A new publisher is built for every stream, replacing the previous one. The reconnect
            // runnable therefore locks whichever publisher is current when it runs.
            initRecorder();
            publisher.startPublish(streamUrl);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is published, so the stream ends: the flag and the update loop with it.
            stopStream();
        }
    }

    private void initRecorder() {
        // The bitmap is turned once into frame bytes and sizes, and the sender gets those bytes.
        // Later reaction results replace them through setFrame without rebuilding the publisher.
        Frame frame = new Frame(this, getStreamBitmap());
        imageFrameSender = new ImageFrameSender(this, frame.getBytes());
        publisher = new SrsPublisher(imageFrameSender);
        publisher.setEncodeHandler(new SrsEncodeHandler(this));
        publisher.setRtmpHandler(new RtmpHandler(this));
        publisher.setRecordHandler(new SrsRecordHandler(this));
        // The preview size is the frame's own size and the output size is the frame's output size,
        // both taken from the same Frame.
        publisher.setPreviewResolution(frame.getWidth(), frame.getHeight());
        publisher.setOutputResolution(frame.getOutputWidth(), frame.getOutputHeight());
        publisher.setVideoHDMode();
    }

    /**
     * Each run polls once and posts the next run, so polls continue every delay milliseconds until
     * stopStream clears the handler.
     */
    private void startUpdateStreamInfo() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpdateTasks();
                startUpdateStreamInfo();
            }
        }, delay);
    }

    /**
     * Starts one view-count task and one task per user reaction, all on the shared AsyncTask pool,
     * so they run in parallel rather than one after another. Results are handled in onPostExecute
     * on the main thread.
     */
    private void startUpdateTasks() {
        GetLiveViewsTask viewsTask = new GetLiveViewsTask() {
            @Override
            protected void onPostExecute(LiveViewsResponse response) {
                super.onPostExecute(response);
                // A failed view request sends nothing, so listeners keep the last count.
                if (response != null) {
                    Intent intent = new Intent("com.talvevel.live.common.TOTAL_VIEWS");
                    intent.putExtra("com.talvevel.live.common.TOTAL_VIEWS", response.getLive_views());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }
        };
        viewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streamId);
        List<String> reactions = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reaction : reactions) {
            GetReactionsTask reactionsTask = new GetReactionsTask() {
                @Override
                protected void onPostExecute(ReactionsResponse response) {
                    super.onPostExecute(response);
                    if (response != null) {
                        // The count is stored under the type the response reports. The image is
                        // then redrawn with all stored counts and handed to the sender, so the
                        // stream shows the new total.
                        reactionsCount.put(response.getType(), response.getSummary().getTotal_count());
                        updateStreamBitmap();
                        Frame frame = new Frame(BroadcastService.this, getStreamBitmap());
                        imageFrameSender.setFrame(frame.getBytes());
                        Intent intent = new Intent("com.talvevel.live.common.REACTIONS");
                        intent.putExtra("com.talvevel.live.common.REACTIONS", response.getType());
                        intent.putExtra("com.talvevel.live.common.REACTIONS_VALUE", response.getSummary().getTotal_count());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }
            };
            // The task gets the text after the last dot as its type: for "x.y.z" that is "z", and
            // a reaction with no dot is used whole.
            String[] parts = reaction.split("\\.");
            String type = parts[parts.length - 1];
            reactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streamId, type, reaction);
        }
    }

    /**
     * The last drawn bitmap is kept when the main bitmap is not available.
     */
    private void updateStreamBitmap() {
        Bitmap bitmap = ScreenDataKeeper.getInstance().getMainBitmap();
        if (bitmap != null) {
            drawTotalCountIntoBitmap(bitmap);
        }
    }

    /**
     * Draws each reaction's total, or 0 when none is stored, centered in the area its image info
     * describes. It draws onto a mutable copy, so the source bitmap stays unchanged.
     */
    private void drawTotalCountIntoBitmap(Bitmap b) {
        Bitmap bitmap = b.copy(b.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        List<String> reactions = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reaction : reactions) {
            String key = ScreenDataKeeper.getInstance().getKeyByReaction(reaction);
            ScreenDataKeeper.ImageInfo imageInfo = ScreenDataKeeper.getInstance().getImageInfoByKey(key);
            if (imageInfo != null) {
                Long total = reactionsCount.get(reaction);
                if (total == null) {
                    total = 0L;
                }
                Rect bounds = new Rect();
                // Text size is 15% of the area height, with a band 30% tall and an offset of 18%
                // from the area's bottom. For x 100, y 50, width and height 200, and text bounds
                // 34 by 22, the size is 30, the band 60 and mid 36. The text is drawn at x 100 +
                // (200 - 34) / 2 = 183, with its baseline at y 50 + 200 - 36 - (60 - 22) / 2 =
                // 195.
                paint.setTextSize(imageInfo.getHeight() * 0.15f);
                paint.getTextBounds(String.valueOf(total), 0, String.valueOf(total).length(), bounds);
                int height = (int) (imageInfo.getHeight() * 0.3f);
                int mid = (int) (imageInfo.getHeight() * 0.18);
                int x = (int) imageInfo.getX() + (imageInfo.getWidth() - bounds.width()) / 2;
                int y = (int) imageInfo.getY() + imageInfo.getHeight() - mid - (height - bounds.height()) / 2;
                canvas.drawText(String.valueOf(total), x, y, paint);
            }
        }
        // The cached bitmap is replaced only after all counts are drawn on the local copy, so
        // readers never get a partly drawn image.
        setStreamBitmap(bitmap);
    }
}
