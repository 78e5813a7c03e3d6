/*
 * Runs a four-step screen-composition wizard, with the step held in currentState: 0 for background
 * and title, 1 for user pictures, 2 for reactions, and 3 for the live view. Images are dragged
 * from lists onto a RelativeLayout preview. Their key, position and size go into the
 * ScreenDataKeeper singleton, which is also read to rebuild the preview after the view is
 * recreated. Tapping an image shows a resize overlay with two corner dots that are dragged in
 * turn. In step 3 the five editing listeners return early, the preview is captured to a bitmap for
 * the broadcast, and a one-second timer shows elapsed time. Local broadcasts feed in viewer
 * totals, reaction counts, background changes and weak-network warnings.
 */
package com.talvevel.live.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talvevel.live.R;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.ui.custom.ScreenDataKeeper;
import com.talvevel.live.ui.fragment.adapter.BackgroundImagesListAdapter;
import com.talvevel.live.ui.fragment.adapter.ReactionListAdapter;
import com.talvevel.live.ui.fragment.adapter.UserPicturesListAdapter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The fragment is its own click listener, so one onClick handles the wizard buttons and the cancel
 * button inside the notification dialog.
 */
public class StreamFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so it outlives any single fragment instance. It is set true on the first entry to
     * step 3 and false on finish, which lets a rebuilt step 3 resume instead of starting over.
     */
    private static AtomicBoolean streamInProgress = new AtomicBoolean(false);
    /**
     * Time in ms of the last weak-network dialog. Starting at 0 lets the first warning show at
     * once.
     */
    private static AtomicLong lastWeakConnectionMessage = new AtomicLong(0);
    /**
     * Start time in ms of the live timer, where 0 means not started. Elapsed time is now minus
     * this value, and finishing the stream sets it back to 0.
     */
    private static long time = 0L;

    /**
     * Built lazily by showNotificationDialog and dropped in onDestroyView, so a new activity gets
     * a new dialog.
     */
    private Dialog notificationDialog;
    /**
     * Loads backgrounds through the cache folder; built once and shut down with the fragment.
     */
    private Picasso backgroundPicasso;

    /**
     * Shared across instances for the life of the process. Once the box has been checked on
     * cancel, loading backgrounds skips the dialog and opens the picker directly.
     */
    private static final AtomicBoolean dontShowAgain = new AtomicBoolean(false);

    private BackgroundImagesListAdapter backgroundImagesListAdapter;
    /**
     * Formats an elapsed duration by treating it as a UTC Date. For example, 3,725,000 ms becomes
     * 01:02:05.
     */
    private DateFormat timeDurationFormat;

    private ListView backgroundImagesListView;
    private ListView userPicturesListView;
    private ListView reactionsListView;

    private UserPicturesListAdapter userPicturesAdapter;

    /**
     * These two request codes tell the two picker results apart in onActivityResult.
     */
    private int SELECT_USER_PHOTO = 9991;
    private int SELECT_BACKGROUND_PHOTO = 9992;

    /**
     * Wizard step from 0 to 3, saved to the instance state bundle. Value 3 means live, and the
     * touch, click and drag listeners then do nothing.
     */
    private int currentState = 0;
    /**
     * Carries the delayed capture, the delay-message timeout and the timer ticks. onDestroyView
     * and finish clear everything posted to it.
     */
    private Handler handler = new Handler();


    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active for the whole life
     * of the fragment. Each action goes to one handler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.talvevel.live.common.FRAGMENT_STREAM_INIT":
                    initWidgets(getView());
                    break;

                case "com.talvevel.live.common.BACKGROUND_CHANGED":
                    // The background Uri arrives as a Parcelable extra stored under the same
                    // string as the action.
                    changeBackground(intent.getParcelableExtra("com.talvevel.live.common.BACKGROUND_CHANGED"));
                    break;
                case "com.talvevel.live.common.TOTAL_VIEWS":
                    updateTotalViews(intent.getLongExtra("com.talvevel.live.common.TOTAL_VIEWS", 0));
                    break;

                case "com.talvevel.live.common.REACTIONS":
                    final String type = intent.getStringExtra("com.talvevel.live.common.REACTIONS");
                    // A missing count value defaults to 0.
                    long count = intent.getLongExtra("com.talvevel.live.common.REACTIONS_VALUE", 0);
                    updateReactionTextView(type, count);
                    break;

                case "com.talvevel.live.common.WEAK_NETWORK":
                    // show the weak network warning at most once a minute
                    if (lastWeakConnectionMessage.get() + 60000 < System.currentTimeMillis()) {
                        // The time is recorded before the dialog is built, so a second warning
                        // arriving within 60 s is dropped.
                        lastWeakConnectionMessage.set(System.currentTimeMillis());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.dialog_weak_network)
                                .setPositiveButton(R.string.dialog_close_message_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                    break;
            }
        }
    };

    /**
     * Finds the counter TextView by a tag equal to the reaction type, the same strings that
     * getUserReactions returns. bringToFront keeps the number above the image it labels.
     */
    private void updateReactionTextView(String type, long count) {
        TextView reactionTextView = (TextView) getView().findViewWithTag(type);
        reactionTextView.setText(String.valueOf(count));
        reactionTextView.bringToFront();
    }

    private void updateTotalViews(long count) {
        TextView viewsCountTextView = (TextView) getView().findViewById(R.id.configure_screen_live_viewers_count);
        viewsCountTextView.setText(String.valueOf(count));
    }

    /**
     * Attached to the two resize dots. On ACTION_DOWN it starts a drag whose local state is the
     * dot itself and hides the dot with GONE. The drop code tells a dot from an image by its tag
     * type.
     */
    private View.OnTouchListener resizeOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (currentState == 3) {
                return false;
            }

            view.bringToFront();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                view.setVisibility(View.GONE);
                return true;
            }

            return false;
        }
    };

    /**
     * Location updates and drops both go to handleDropEvent, so dots can preview a resize while
     * moving. Returning true keeps this view receiving events for the drag.
     */
    private View.OnDragListener mainScreenOnDragListener = new View.OnDragListener() {

        public boolean onDrag(View imageHolderContent, DragEvent event) {
            if (currentState == 3) {
                // In step 3 it still returns true, so it keeps taking the drag events but ignores
                // them.
                return true;
            }

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DROP:
                    handleDropEvent(event);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Released outside any target: the hidden image or dot shows again.
                    if (!event.getResult()) {
                        ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Set on the three lists, which makes any list a removal target. An image placed on the
     * preview is dropped there and taken out of the layout and the keeper. Anything else dropped
     * on a list only closes resize mode.
     */
    private View.OnDragListener listViewOnDragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View view, DragEvent event) {
            if (currentState == 3) {
                return true;
            }

            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    ImageView v = (ImageView) event.getLocalState();
                    // Only a view with a RelativeLayout parent that is not one of the two resize
                    // dots is removed. A dot dropped here closes the overlay instead.
                    if (v.getParent() != null && v.getParent() instanceof RelativeLayout
                            && v.getId() != R.id.configure_screen_resize_dot_top && v.getId() != R.id.configure_screen_resize_dot_bottom) {
                        ((ViewGroup) v.getParent()).removeView(v);
                        // The tag is the keeper key string, so this drops the image's record from
                        // ScreenDataKeeper along with its view.
                        ScreenDataKeeper.getInstance().unregisterUri(v.getTag().toString());
                    } else {
                        resetResizeView(getView());
                    }
                    break;
            }

            return true;
        }
    };




    /**
     * Starts a move drag. The image becomes INVISIBLE, which keeps its space, unlike the dots,
     * which go GONE. If nothing accepts the drop, ACTION_DRAG_ENDED shows it again.
     */
    private View.OnLongClickListener mainScreenOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (currentState == 3) {
                return true;
            }

            // If the image being moved is the one in resize mode, the overlay and dots are closed
            // first, because they stay where they are while the image moves.
            if (ScreenDataKeeper.getInstance().isImageInResizeMode(v.getTag().toString())) {
                resetResizeView(getView());
            }

            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
            v.startDrag(data, shadowBuilder, v, 0);
            v.setVisibility(View.INVISIBLE);
            return true;
        }
    };

    /**
     * Toggles resize mode. A tap on a new image closes any other resize and lays the overlay and
     * dots over this image, and a second tap closes it.
     */
    private View.OnClickListener mainScreenOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (currentState == 3) {
                return;
            }

            if (!ScreenDataKeeper.getInstance().isImageInResizeMode(view.getTag().toString())) {
                resetResizeView(getView());
                view.bringToFront();

                ScreenDataKeeper.getInstance().onResizeImage(view.getTag().toString());

                ImageView resizeView = (ImageView) getView().findViewById(R.id.configure_screen_resize);
                resizeView.setVisibility(View.VISIBLE);
                resizeView.bringToFront();
                // The overlay and both dots carry the target view as their tag. That non-String
                // tag is what handleDropEvent uses to send a dot drag to resizeImage.
                resizeView.setTag(view);

                // The overlay takes the image's current size and top-left corner so it covers the
                // image exactly.
                resizeView.getLayoutParams().width = view.getWidth();
                resizeView.getLayoutParams().height = view.getHeight();

                resizeView.setX(view.getX());
                resizeView.setY(view.getY());

                ImageView v = (ImageView) getView().findViewById(R.id.configure_screen_resize_dot_bottom);
                v.setVisibility(View.VISIBLE);
                v.bringToFront();
                v.setTag(view);

                final float dotSize = getContext().getResources().getDimension(R.dimen.resize_dot_size);
                // Each dot is centred on a corner. With dotSize 24 px and an image at x=100 that
                // is 200 wide, the bottom dot's x is 100+200-12 = 288.
                v.setX(view.getX() + view.getWidth() - dotSize / 2);
                v.setY(view.getY() + view.getHeight() - dotSize / 2);

                ImageView topV = (ImageView) getView().findViewById(R.id.configure_screen_resize_dot_top);
                topV.setVisibility(View.VISIBLE);
                topV.bringToFront();
                topV.setTag(view);

                topV.setX(view.getX() - dotSize / 2);
                topV.setY(view.getY() - dotSize / 2);
            } else {
                resetResizeView(getView());
            }
        }
    };

    /**
     * For images only the drop counts and location events are ignored. Dots get both kinds, which
     * lets the overlay follow the pointer.
     */
    private void handleDropEvent(DragEvent event) {
        ImageView v = (ImageView) event.getLocalState();
        v.bringToFront();
        // images carry their key as a String tag, resize dots carry the resized view
        if (v.getTag() instanceof String) {

            if (event.getAction() == DragEvent.ACTION_DROP) {
                dropMovedImage(v, event);
            }
        } else {
            resizeImage(v, event);
        }
    }

    /**
     * The bottom dot measures the new size from the image's top-left corner to the pointer. The
     * top dot measures from the bottom-right corner. For example, an image at (100,100) dropped at
     * (260,220) with the bottom dot gives a raw size of 160x120.
     */
    private void resizeImage(ImageView v, DragEvent event) {
        ImageView imageViewToBeResized = (ImageView) v.getTag();

        int newWidth;
        int newHeight;

        if (v.getId() == R.id.configure_screen_resize_dot_bottom) {
            newWidth = (int) Math.abs(imageViewToBeResized.getX() - event.getX());
            newHeight = (int) Math.abs(imageViewToBeResized.getY() - event.getY());
        } else {
            newWidth = (int) Math.abs(imageViewToBeResized.getX() + imageViewToBeResized.getWidth() - event.getX());
            newHeight = (int) Math.abs(imageViewToBeResized.getY() + imageViewToBeResized.getHeight() - event.getY());
        }

        // On drop the raw size is clamped and set back to the old aspect ratio. During the drag
        // only the overlay follows the raw size.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            final float dotSize = getContext().getResources().getDimension(R.dimen.resize_dot_size);
            // The ratio is taken from the image's size before any change. The min size is a pixel
            // dimension resource.
            final float aspectRatio = (float) imageViewToBeResized.getWidth() / imageViewToBeResized.getHeight();
            final int minSize = getResources().getDimensionPixelSize(R.dimen.min_image_size);

            // If either side is below the minimum, the shorter side of the current image is set to
            // the minimum and the other is scaled. For example, minSize 48 on a 200x100 image
            // (ratio 2) gives 96x48.
            if (newWidth < minSize || newHeight < minSize) {
                if (imageViewToBeResized.getWidth() > imageViewToBeResized.getHeight()) {
                    newHeight = minSize;
                    newWidth = (int) (newHeight * aspectRatio);
                } else {
                    newWidth = minSize;
                    newHeight = (int) (newWidth / aspectRatio);
                }
            } else {
                // Otherwise the larger raw side drives, and the other side is recomputed from the
                // ratio. For example, raw 160x120 at ratio 4/3 gives a height of 160/(4/3) = 120.
                if (newWidth < newHeight) {
                    newWidth = (int) (newHeight * aspectRatio);
                } else {
                    newHeight = (int) (newWidth / aspectRatio);
                }
            }

            // This makes the dragged dot visible again after its touch handler set it GONE. Both
            // dots are placed again below from the final bounds.
            v.setX(event.getX() - dotSize / 2);
            v.setY(event.getY() - dotSize / 2);
            v.setVisibility(View.VISIBLE);
            v.bringToFront();

            if (v.getId() == R.id.configure_screen_resize_dot_top) {
                // A top-dot resize keeps the bottom-right corner fixed, so the origin moves by the
                // change in size. For example, x=100 with width 200 resized to 160 gives x=140.
                // Only this branch moves the image, so only it updates the stored position.
                imageViewToBeResized.setX(imageViewToBeResized.getX() + (imageViewToBeResized.getWidth() - newWidth));
                imageViewToBeResized.setY(imageViewToBeResized.getY() + (imageViewToBeResized.getHeight() - newHeight));
                ScreenDataKeeper.getInstance().registerImagePosition(imageViewToBeResized.getTag().toString(),
                        imageViewToBeResized.getX(), imageViewToBeResized.getY());
            }

            // Layout params are changed here but not re-laid out here; the keeper is updated with
            // the same size (and above, position) so the live capture and later rebuilds match.
            imageViewToBeResized.getLayoutParams().width = newWidth;
            imageViewToBeResized.getLayoutParams().height = newHeight;

            ScreenDataKeeper.getInstance().registerImageSize(imageViewToBeResized.getTag().toString(), newWidth, newHeight);

            // The overlay is resized to match the final size of the image.
            ImageView overlayImg = (ImageView) getView().findViewById(R.id.configure_screen_resize);
            overlayImg.getLayoutParams().width = newWidth;
            overlayImg.getLayoutParams().height = newHeight;

            // Only a top-dot resize moves the origin. After a bottom-dot resize the overlay keeps
            // its top-left corner.
            if (v.getId() == R.id.configure_screen_resize_dot_top) {
                overlayImg.setX(imageViewToBeResized.getX());
                overlayImg.setY(imageViewToBeResized.getY());
            }

            // Both dots are moved back onto the corners of the final image, centred by half a dot.
            ImageView vDot = (ImageView) getView().findViewById(R.id.configure_screen_resize_dot_bottom);
            vDot.setX(imageViewToBeResized.getX() + newWidth - dotSize / 2);
            vDot.setY(imageViewToBeResized.getY() + newHeight - dotSize / 2);

            ImageView vDotTop = (ImageView) getView().findViewById(R.id.configure_screen_resize_dot_top);
            vDotTop.setX(imageViewToBeResized.getX() - dotSize / 2);
            vDotTop.setY(imageViewToBeResized.getY() - dotSize / 2);
        } else if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            // While dragging, only the overlay previews the new size. With the top dot, the
            // overlay's top-left corner follows the pointer.
            ImageView overlayImg = (ImageView) getView().findViewById(R.id.configure_screen_resize);

            overlayImg.getLayoutParams().width = newWidth;
            overlayImg.getLayoutParams().height = newHeight;

            if (v.getId() == R.id.configure_screen_resize_dot_top) {
                overlayImg.setX(event.getX());
                overlayImg.setY(event.getY());
            }

            // Changing layout params alone does not re-measure the view. requestLayout makes the
            // overlay resize on screen during the drag.
            overlayImg.requestLayout();
        }
    }

    /**
     * The drop either moves an image already on the preview or places a copy of a list image. In
     * both cases the final position is written to the keeper under the tag key.
     */
    private void dropMovedImage(ImageView v, DragEvent event) {
        RelativeLayout screen = (RelativeLayout) getView().findViewById(R.id.configure_screen_content);
        // A null or RelativeLayout parent is taken as an image already on the preview.
        if (v.getParent() == null || v.getParent() instanceof RelativeLayout) {
            v.setVisibility(View.VISIBLE);
            // The image is centred on the drop point. For example, a 100x80 image dropped at
            // (300,200) lands at (250,160).
            v.setX(event.getX() - v.getWidth() / 2);
            v.setY(event.getY() - v.getHeight() / 2);
        } else {
            // dragged from a list: place a new copy on the screen
            ImageView tempImg = new ImageView(getContext());
            tempImg.setOnLongClickListener(mainScreenOnLongClickListener);
            tempImg.setOnClickListener(mainScreenOnClickListener);

            screen.addView(tempImg);
            // The copy takes the same keeper key as its tag, so later lookups by tag find this
            // view.
            tempImg.setTag(v.getTag());

            tempImg.setVisibility(View.VISIBLE);
            tempImg.setX(event.getX() - v.getWidth() / 2);
            tempImg.setY(event.getY() - v.getHeight() / 2);

            // Picasso loads the image by the key's Uri. It fixes the width to the preview
            // dimension, and a height of 0 keeps the aspect ratio.
            RequestCreator creator =
                    Picasso.with(getContext())
                            .load(ScreenDataKeeper.getInstance().getImageUriByKey((String) v.getTag()));

            creator = creator.resize(getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.configure_screen_image_preview_width), 0);
            creator.into(tempImg);
            // The size recorded is the list item's size, not that of the loaded bitmap.
            ScreenDataKeeper.getInstance().registerImageSize(
                    tempImg.getTag().toString(),
                    v.getWidth(), v.getHeight());

            // v is reassigned so the position stored below is that of the new view.
            v = tempImg;
        }

        ScreenDataKeeper.getInstance().registerImagePosition(v.getTag().toString(), v.getX(), v.getY());
    }


    /**
     * Clears the keeper's resize mode and hides the overlay and both dots. This runs before a new
     * resize, when a resizing image is moved, when the background is tapped and on entering step
     * 3.
     */
    private void resetResizeView(View v) {
        ScreenDataKeeper.getInstance().resetResizeImage();
        ImageView overlayImg = (ImageView) v.findViewById(R.id.configure_screen_resize);
        overlayImg.setVisibility(View.GONE);

        ImageView vDot = (ImageView) v.findViewById(R.id.configure_screen_resize_dot_bottom);
        vDot.setVisibility(View.GONE);

        ImageView vDotTop = (ImageView) v.findViewById(R.id.configure_screen_resize_dot_top);
        vDotTop.setVisibility(View.GONE);
    }

    /**
     * currentState is restored before initWidgets, so configureNextScreen opens on the saved step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_configure_screen, container, false);

        if (savedInstanceState != null) {
            currentState = savedInstanceState.getInt("CURRENT_STATE");
        }
        // UTC keeps the local zone offset out of the elapsed-time display.
        timeDurationFormat = new SimpleDateFormat("HH:mm:ss");
        timeDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        initWidgets(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the callbacks stops the self-rescheduling timer and the pending capture from
        // acting after this view is gone.
        handler.removeCallbacksAndMessages(null);
        // The dialog belongs to this view's activity, which a retained fragment can outlive.
        notificationDialog = null;
    }

    /**
     * The receiver is registered here rather than with the view, so it persists across view
     * rebuilds of this retained instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including currentState and backgroundPicasso,
        // through configuration changes while its view is rebuilt.
        setRetainInstance(true);
        IntentFilter filter = new IntentFilter("com.talvevel.live.common.FRAGMENT_STREAM_INIT");
        filter.addAction("com.talvevel.live.common.BACKGROUND_CHANGED");
        filter.addAction("com.talvevel.live.common.TOTAL_VIEWS");
        filter.addAction("com.talvevel.live.common.WEAK_NETWORK");
        filter.addAction("com.talvevel.live.common.REACTIONS");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        if (backgroundPicasso != null) {
            backgroundPicasso.shutdown();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_STATE", currentState);
    }

    /**
     * The order matters. The lists are built first, then resetView hides every panel, then
     * configureNextScreen shows the current step, and then the background and stored images are
     * restored. FRAGMENT_STREAM_INIT reruns this on the current view.
     */
    private void initWidgets(final View rootView) {
        initBackGroundImagesListView(rootView);
        initUserPicturesListView(rootView);
        initReactionsListView(rootView);

        resetView(rootView);
        configureNextScreen(rootView);
        setBackground(ScreenDataKeeper.getInstance().getBackgroundImageUri(), rootView);
        initScreenConfiguration(rootView);

        rootView.findViewById(R.id.configure_screen_resize_dot_bottom).setOnTouchListener(resizeOnTouchListener);
        rootView.findViewById(R.id.configure_screen_resize_dot_top).setOnTouchListener(resizeOnTouchListener);

        // The title is restored after resetView has cleared the field.
        if (ScreenDataKeeper.getInstance().getTitle() != null) {
            EditText title = (EditText) rootView.findViewById(R.id.configure_screen_title);
            title.setText(ScreenDataKeeper.getInstance().getTitle());

            TextView preview = (TextView) rootView.findViewById(R.id.configure_screen_title_label);
            preview.setText(ScreenDataKeeper.getInstance().getTitle());
        }

        RelativeLayout screen = (RelativeLayout) rootView.findViewById(R.id.configure_screen_content);
        screen.setOnDragListener(mainScreenOnDragListener);
        rootView.findViewById(R.id.configure_screen_next).setOnClickListener(this);
        rootView.findViewById(R.id.configure_screen_prev).setOnClickListener(this);
        rootView.findViewById(R.id.configure_screen_finish_stream).setOnClickListener(this);
        rootView.findViewById(R.id.configure_screen_load_pictures).setOnClickListener(this);
        rootView.findViewById(R.id.configure_screen_background_image).setOnClickListener(this);

        rootView.findViewById(R.id.configure_screen_load_backgrounds).setOnClickListener(this);

        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // keep the preview area at a 4:3 aspect ratio
        int previewWidth = getResources().getDimensionPixelSize(R.dimen.configure_screen_preview_width);
        RelativeLayout previewWrapper = (RelativeLayout) rootView.findViewById(R.id.configure_screen_content);
        // For example, a 1280 px display with a 320 px preview column gives (1280-320)/4*3 = 720
        // px of height.
        previewWrapper.getLayoutParams().height = (int) ((size.x - previewWidth) / 4.0F * 3.0F);

    }

    /**
     * Rebuilds one ImageView per image stored in the keeper, using the stored size and position.
     */
    private void initScreenConfiguration(View v) {
        Map<Uri, ScreenDataKeeper.ImageInfo> images = ScreenDataKeeper.getInstance().getImagesUriWithInfo();
        for (Map.Entry<Uri, ScreenDataKeeper.ImageInfo> entry : images.entrySet()) {
            Uri imageUri = entry.getKey();
            // registerUri returns the key that serves as the view's tag and links the view to its
            // keeper record.
            String key = ScreenDataKeeper.getInstance().registerUri(imageUri);
            ScreenDataKeeper.ImageInfo imageInfo = entry.getValue();
            RelativeLayout screen = (RelativeLayout) v.findViewById(R.id.configure_screen_content);
            // a view that already shows this image gives way to the rebuilt one
            screen.removeView(screen.findViewWithTag(key));
            ImageView view = new ImageView(getContext());
            view.setOnLongClickListener(mainScreenOnLongClickListener);
            view.setOnClickListener(mainScreenOnClickListener);

            screen.addView(view);
            view.setTag(key);

            Picasso.with(getContext())
                    .load(imageUri)
                    .resize(imageInfo.getWidth(), imageInfo.getHeight())
                    .into(view);

            view.setX(imageInfo.getX());
            view.setY(imageInfo.getY());
        }
    }

    /**
     * Returns every panel to its base state: the editor wrapper is shown, the lists and stream
     * panel are hidden, the title is emptied and the background image is cleared.
     */
    private void resetView(View rootView) {

        rootView.findViewById(R.id.configure_screen_wrapper).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.configure_screen_background_images_wrapper).setVisibility(View.GONE);
        rootView.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.GONE);
        rootView.findViewById(R.id.configure_screen_reactions).setVisibility(View.GONE);
        rootView.findViewById(R.id.configure_screen_stream_panel).setVisibility(View.GONE);
        rootView.findViewById(R.id.company_name).setVisibility(View.GONE);

        EditText title = (EditText) rootView.findViewById(R.id.configure_screen_title);
        title.setText("");
        title.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.configure_screen_title_label).setVisibility(View.GONE);
        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.configure_screen_background_image);
        backgroundImage.setImageBitmap(null);

        Button button = (Button) rootView.findViewById(R.id.configure_screen_next);
        button.setText(getText(R.string.configure_screen_next));
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Each list is given listViewOnDragListener, so each of the three lists accepts drops for
     * removal.
     */
    private void initReactionsListView(View rootView) {
        reactionsListView = (ListView) rootView.findViewById(R.id.configure_screen_reactions);
        reactionsListView.setAdapter(new ReactionListAdapter(getContext()));
        reactionsListView.setOnDragListener(listViewOnDragListener);
    }

    private void initUserPicturesListView(View rootView) {
        userPicturesListView = (ListView) rootView.findViewById(R.id.configure_screen_user_pictures);
        userPicturesAdapter = new UserPicturesListAdapter(getContext());
        userPicturesListView.setAdapter(userPicturesAdapter);
        userPicturesListView.setOnDragListener(listViewOnDragListener);
    }


    private void initBackGroundImagesListView(View rootView) {
        backgroundImagesListView = (ListView) rootView.findViewById(R.id.configure_screen_background_images);
        backgroundImagesListAdapter = new BackgroundImagesListAdapter(getContext());
        backgroundImagesListView.setAdapter(backgroundImagesListAdapter);
        backgroundImagesListView.setOnDragListener(listViewOnDragListener);
    }

    /**
     * The choice is stored in the keeper first, so later rebuilds and setBackground calls find it.
     */
    private void changeBackground(Uri uri) {
        ScreenDataKeeper.getInstance().onBackGroundImageSelected(uri);
        setBackground(uri, getView());

    }

    /**
     * A null Uri is ignored. The target area is the display minus the preview column, at full
     * height, and centerInside fits the whole image inside it. For example, a 1280x800 display
     * with 320 px gives 960x800.
     */
    private void setBackground(Uri uri, View rootView) {
        if (uri != null) {
            ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.configure_screen_background_image);
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            final int screenHeight = size.y;
            int previewWidth = getResources().getDimensionPixelOffset(R.dimen.configure_screen_preview_width);
            final int screenWidth = size.x - previewWidth;

            if (backgroundPicasso == null) {
                backgroundPicasso = new Picasso.Builder(getContext().getApplicationContext())
                        .downloader(new OkHttpDownloader(getCacheDirectory())).build();
            }
            backgroundPicasso.load(uri)
                    .resize(screenWidth, screenHeight)
                    .centerInside()
                    .into(backgroundImage);
        }
    }

    /**
     * Cache folder for the OkHttp downloader, under the external storage root. The first call to
     * setBackground builds this fragment's Picasso instance with it.
     */
    private File getCacheDirectory() {
        File rootDirectory = Environment.getExternalStorageDirectory();
        File file = new File(rootDirectory, "com.talvevel.live");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_notification_cancel:
                // notificationDialog is not null here, since this button exists only inside it.
                CheckBox dontShowAgainCheckBox = (CheckBox) notificationDialog.findViewById(R.id.dialog_notification_dont_show_again);
                dontShowAgain.set(dontShowAgainCheckBox.isChecked());
                chooseBackgroundImage();
                break;
            case R.id.configure_screen_load_backgrounds:
                // The dialog appears before each pick until its checkbox has been checked once on
                // cancel.
                if (!dontShowAgain.get()) {
                    showNotificationDialog();
                } else {
                    chooseBackgroundImage();
                }
                break;
            case R.id.configure_screen_load_pictures:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_USER_PHOTO);
                break;
            case R.id.configure_screen_background_image:
                resetResizeView(getView());
                break;
            case R.id.configure_screen_next:
                // The next button is hidden in step 3 by configureNextScreen, so the steps run
                // from 0 to 3.
                currentState++;
                configureNextScreen(getView());
                break;
            case R.id.configure_screen_prev:
                // From step 0, back clears the title and background and asks, by broadcast, for
                // the user-info screen.
                if (currentState > 0) {
                    currentState--;
                    configureNextScreen(getView());
                } else {
                    ScreenDataKeeper.getInstance().setTitle(null);
                    ScreenDataKeeper.getInstance().onBackGroundImageSelected(null);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.GO_TO_USER_INFO"));
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.FRAGMENT_USER_INFO_INIT"));
                }
                break;

            // Finishing stops the timer, broadcasts the stop and the screen change, and returns
            // the wizard to step 0 with reactions, images and background cleared.
            case R.id.configure_screen_finish_stream:
                streamInProgress.set(false);
                time = 0L;
                handler.removeCallbacksAndMessages(null);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.STOP_BROADCAST"));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.GO_TO_USER_INFO"));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.FRAGMENT_USER_INFO_INIT"));

                currentState = 0;
                ScreenDataKeeper.getInstance().setTitle(null);

                resetView(getView());
                configureNextScreen(getView());

                resetTextViewForReactions();
                resetImagesAndBackGround();
                break;
        }
    }

    /**
     * The dialog is built once per view and reused. Its cancel button routes back to this
     * fragment's onClick.
     */
    private void showNotificationDialog() {
        if (notificationDialog == null) {
            notificationDialog = new Dialog(getActivity());
            notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            notificationDialog.setContentView(R.layout.dialog_notification);
            notificationDialog.findViewById(R.id.dialog_notification_cancel).setOnClickListener(this);
        }
        notificationDialog.show();
    }

    /**
     * The dismiss is wrapped because this method also runs when the dialog was never built or
     * shown.
     */
    private void chooseBackgroundImage() {
        try {
            notificationDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_BACKGROUND_PHOTO);
    }

    /**
     * The views are removed by keeper key before unregisterAll, since the keys are needed to find
     * them. The stored bitmap and background are cleared afterwards.
     */
    private void resetImagesAndBackGround() {
        ImageView backgroundImage = (ImageView) getView().findViewById(R.id.configure_screen_background_image);
        backgroundImage.setImageDrawable(null);

        Set<String> imageKeys = ScreenDataKeeper.getInstance().getRegisteredImages();
        RelativeLayout screen = (RelativeLayout) getView().findViewById(R.id.configure_screen_content);
        for (String key : imageKeys) {
            View v = screen.findViewWithTag(key);
            if (v != null) {
                screen.removeView(v);
            }
        }

        ScreenDataKeeper.getInstance().unregisterAll();
        ScreenDataKeeper.getInstance().setMainBitmap(null);
        ScreenDataKeeper.getInstance().onBackGroundImageSelected(null);
    }

    /**
     * Sets what is visible for the current step. Step 3 also starts or resumes the live session
     * and schedules the first capture.
     */
    private void configureNextScreen(final View rootView) {
        switch (currentState) {
            case 0:
                rootView.findViewById(R.id.configure_screen_background_images_wrapper).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.configure_screen_prev).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.GONE);

                rootView.findViewById(R.id.configure_screen_title).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.configure_screen_title_label).setVisibility(View.GONE);

                rootView.findViewById(R.id.company_name).setVisibility(View.GONE);
                break;

            case 1:
                // showTitle saves a non-empty title into the keeper before the label replaces the
                // field.
                showTitle(rootView);
                reactionsListView.setVisibility(View.GONE);
                rootView.findViewById(R.id.configure_screen_background_images_wrapper).setVisibility(View.GONE);
                rootView.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.VISIBLE);
                Button button = ((Button) rootView.findViewById(R.id.configure_screen_next));
                button.setText(getString(R.string.configure_screen_next));
                break;
            case 2:
                showTitle(rootView);
                rootView.findViewById(R.id.configure_screen_user_pictures_wrapper).setVisibility(View.GONE);

                reactionsListView.setVisibility(View.VISIBLE);
                button = ((Button) rootView.findViewById(R.id.configure_screen_next));
                button.setText(getString(R.string.go_to_live));
                break;
            case 3:
                showTitle(rootView);
                reactionsListView.setVisibility(View.GONE);
                rootView.findViewById(R.id.configure_screen_wrapper).setVisibility(View.GONE);
                rootView.findViewById(R.id.configure_screen_next).setVisibility(View.GONE);
                rootView.findViewById(R.id.configure_screen_stream_panel).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.company_name).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.configure_screen_prev).setVisibility(View.GONE);

                // If the stream is already in progress, as after a view rebuild, the finish button
                // and timer come back at once. A non-zero start time is kept.
                if (streamInProgress.get()) {
                    rootView.findViewById(R.id.configure_screen_finish_stream).setVisibility(View.VISIBLE);
                    if (time == 0L) {
                        time = System.currentTimeMillis();
                    }
                    updateCurrentTime(0L);
                } else {
                    rootView.findViewById(R.id.configure_screen_finish_stream).setVisibility(View.GONE);
                    // On the first entry, the delay message shows and the timer waits for it.
                    streamInProgress.set(true);
                    showDelayMessage(rootView);
                }

                showTitle(rootView);

                resetResizeView(rootView);
                rootView.requestLayout();

                // The 1500 ms delay lets the layout settle. A zero width skips the capture, while
                // reaction placement and START_BROADCAST still run, and they run on every entry to
                // step 3.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView.getWidth() > 0) {
                            updateStreamBitmap(rootView);
                        }
                        updateTextViewForReactions(rootView);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.START_BROADCAST"));
                    }
                }, 1500);
                break;
        }
    }

    /**
     * After 10 s the message hides. The timer and finish button start only if no start time was
     * set in the meantime.
     */
    private void showDelayMessage(final View rootView) {
        rootView.findViewById(R.id.delay_message).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.current_time).setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.delay_message).setVisibility(View.GONE);

                if (time == 0L) {
                    time = System.currentTimeMillis();
                    rootView.findViewById(R.id.configure_screen_finish_stream).setVisibility(View.VISIBLE);
                    updateCurrentTime(0L);
                }
            }
        }, 10_000L);
    }

    /**
     * Reschedules itself every 1000 ms after the first delay. It keeps posting even without a view
     * and stops only when the handler's callbacks are removed.
     */
    private void updateCurrentTime(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (StreamFragment.this.getView() != null) {
                    TextView currentTime = (TextView) StreamFragment.this.getView().findViewById(R.id.current_time);
                    currentTime.setVisibility(View.VISIBLE);
                    // For example, a start 65,000 ms ago shows 00:01:05.
                    currentTime.setText(timeDurationFormat.format(new Date(System.currentTimeMillis() - time)));
                }
                updateCurrentTime(1000L);
            }
        }, delay);
    }

    /**
     * Only non-empty text overwrites the keeper title, so an emptied field keeps the previous
     * title for the label.
     */
    private void showTitle(View view) {
        EditText title = (EditText) view.findViewById(R.id.configure_screen_title);
        if (title.getText().length() > 0) {
            ScreenDataKeeper.getInstance().setTitle(title.getText().toString());
        }
        title.setVisibility(View.GONE);
        TextView preview = (TextView) view.findViewById(R.id.configure_screen_title_label);
        preview.setText(ScreenDataKeeper.getInstance().getTitle());
        preview.setVisibility(View.VISIBLE);
        preview.bringToFront();
    }

    /**
     * Brings each reaction counter above the images when the fragment returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        List<String> reactions = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reaction : reactions) {
            TextView textView = (TextView) getView().findViewWithTag(reaction);
            textView.bringToFront();
        }
    }
    /**
     * Lays each reaction's counter over the lower part of its image: height 30%, bottom margin
     * 18%, text 15% of the image height. For example, y=100 and height 200 give a margin of 36, a
     * height of 60 and a counter y of 204. Counts come from BroadcastService.reactionsCount, or
     * "0" if the reaction is absent.
     */
    private void updateTextViewForReactions(View view) {
        List<String> reactions = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reaction : reactions) {
            String key = ScreenDataKeeper.getInstance().getKeyByReaction(reaction);
            ScreenDataKeeper.ImageInfo info = ScreenDataKeeper.getInstance().getImageInfoByKey(key);

            TextView textView = (TextView) view.findViewWithTag(reaction);
            textView.setVisibility(View.VISIBLE);
            textView.setX(info.getX());
            int marginBottom = (int) (info.getHeight() * 0.18);
            textView.setY(info.getY() + info.getHeight() - info.getHeight() * 0.30f - marginBottom);

            textView.setWidth(info.getWidth());
            textView.setHeight((int) (info.getHeight() * 0.30f));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.getHeight() * 0.15f);
            if (BroadcastService.reactionsCount.containsKey(reaction)) {
                textView.setText(String.valueOf(BroadcastService.reactionsCount.get(reaction)));
            } else {
                textView.setText("0");
            }

            textView.bringToFront();
        }
    }

    /**
     * Hides each counter and sets it to 0.
     */
    private void resetTextViewForReactions() {
        List<String> reactions = ScreenDataKeeper.getInstance().getUserReactions();
        for (String reaction : reactions) {
            TextView textView = (TextView) getView().findViewWithTag(reaction);
            textView.setVisibility(View.INVISIBLE);
            textView.setText(String.valueOf(0));
        }
    }

    /**
     * On failure the stack trace is printed and the keeper keeps whatever bitmap it held before.
     */
    private void updateStreamBitmap(View root) {
        try {
            Bitmap bitmap = getBitmapFromView(root.findViewById(R.id.configure_screen_content));
            ScreenDataKeeper.getInstance().setMainBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its size, over its background or white.
     * Bitmap.createBitmap throws for a zero width or height, which the caller's width check and
     * catch cover.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * New picks go to the top of their list. User photos are also registered with the keeper.
     * Background picks are only listed here, and the background itself changes through
     * BACKGROUND_CHANGED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {

            Uri selectedImage = data.getData();
            if (requestCode == SELECT_USER_PHOTO) {
                userPicturesAdapter.insert(selectedImage, 0);
                ScreenDataKeeper.getInstance().onUserPictureLoaded(selectedImage);
            } else if (requestCode == SELECT_BACKGROUND_PHOTO) {
                backgroundImagesListAdapter.insert(selectedImage, 0);

            }
        }
    }
}
