/*
 * Shows background image Uris taken from ConfigKeeper when the adapter is built, each as a
 * center-cropped preview. All instances share one Picasso whose OkHttp downloader caches into a
 * folder on external storage. Tapping a preview sends a local broadcast that carries the chosen
 * Uri as an extra keyed by the same string as the action.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.common.ConfigKeeper;

import java.io.File;

/**
 * Background images adapter.
 */
public class BackgroundImagesListAdapter extends ArrayAdapter<Uri> {

    /**
     * Static and shared by every instance of this adapter, so the disk cache and its Picasso are
     * set up once per process.
     */
    private static Picasso picasso;
    /**
     * Layout inflater for List item.
     */
    private LayoutInflater layoutInflater;
    /**
     * Application context.
     */
    private Context context;

    /**
     * Create adapter for background list screen.
     *
     * @param context Context of application.
     */
    public BackgroundImagesListAdapter(Context context) {
        super(context, -1, ConfigKeeper.getInstance(context).getBackgroundImages());

        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (result == null) {
            result = layoutInflater.inflate(R.layout.list_item_background_image, parent, false);
        }

        ImageView imageView = (ImageView) result.findViewById(R.id.list_background_image);

        // Created lazily on the first bind, using the application context so the shared instance
        // does not keep a reference to this adapter's context.
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttpDownloader(getCacheDirectory())).build();
        }

        // resizeDimen reads the target width and height from dimension resources, and centerCrop
        // fills that box, trimming whatever overflows.
        picasso
                .load(getItem(position))
                .resizeDimen(R.dimen.configure_screen_image_preview_width, R.dimen.configure_screen_image_preview_height)
                .centerCrop()
                .into(imageView);

        // Reset on every bind, and position is final, so the item is looked up when the click
        // happens, for the row's current position.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.talvevel.live.common.BACKGROUND_CHANGED");
                // The Uri is Parcelable, so it travels in the intent; receivers read it under the
                // action string used as the key.
                intent.putExtra("com.talvevel.live.common.BACKGROUND_CHANGED", getItem(position));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        return result;
    }

    /**
     * Method that creates or returns cache directory for images.
     *
     * @return Directory.
     */
    private File getCacheDirectory() {
        // The cache folder is "com.talvevel.live" at the external storage root, created on first
        // use.
        File rootDirectory = Environment.getExternalStorageDirectory();
        File cacheDirectory = new File(rootDirectory, "com.talvevel.live");
        // mkdir creates only this last folder, which is enough because the external storage root
        // already exists.
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdir();
        }
        return cacheDirectory;
    }
}
