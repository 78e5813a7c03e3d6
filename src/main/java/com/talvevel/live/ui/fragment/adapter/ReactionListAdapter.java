/*
 * Shows a fixed set of six reaction icons taken from drawables, one per position. Each drawable is
 * turned into an android.resource Uri, which is registered with ScreenDataKeeper under a reaction
 * tag string; the key this returns becomes the ImageView's tag. A long press on the icon starts a
 * drag whose local state is the ImageView itself, so whatever handles the drop gets the view along
 * with that tag. Picasso loads each icon at the preview width, keeping its aspect ratio.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

/**
 * Reaction list adapter.
 */
public class ReactionListAdapter extends BaseAdapter {

    /**
     * Layout inflater for List item.
     */
    private LayoutInflater layoutInflater;

    /**
     * Application context.
     */
    private Context context;

    /**
     * Create adapter for reactions list screen.
     *
     * @param context Context of application.
     */
    public ReactionListAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Fixed at six, matching cases 0 to 5 in the switch in getView.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the set of items never changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        if (result == null) {
            result = layoutInflater.inflate(R.layout.list_item_reactions, parent, false);
        }

        ImageView imageView = (ImageView)result.findViewById(R.id.list_item_reactions_image);

        // -1 marks "no icon", since real resource ids are positive; any position outside 0 to 5
        // keeps it and skips the load below.
        int resource = -1;
        String tag = null;

        switch (position) {
            case 0:
                resource = R.drawable.ic_haha;
                tag = "com.talvevel.live.common.REACTIONS.HAHA";
                break;
            case 1:
                resource = R.drawable.ic_like;
                tag = "com.talvevel.live.common.REACTIONS.LIKE";
                break;
            case 2:
                resource = R.drawable.ic_angry;
                tag = "com.talvevel.live.common.REACTIONS.ANGRY";
                break;
            case 3:
                resource = R.drawable.ic_love;
                tag = "com.talvevel.live.common.REACTIONS.LOVE";
                break;
            case 4:
                resource = R.drawable.ic_sad;
                tag = "com.talvevel.live.common.REACTIONS.SAD";
                break;
            case 5:
                resource = R.drawable.ic_wow;
                tag = "com.talvevel.live.common.REACTIONS.WOW";
                break;
        }

        // Only positions with a matching case reach this branch, so tag is never null when
        // registerUri is called.
        if (resource > 0) {
            Uri uri = getUriFromDrawable(resource);
            // The key returned by registerUri, not the raw reaction string, is stored as the
            // view's tag.
            String uri_tag = ScreenDataKeeper.getInstance().registerUri(uri, tag);
            imageView.setTag(uri_tag);
            // A target height of 0 makes Picasso scale the height to keep the image's aspect ratio
            // at the given width.
            Picasso
                    .with(context)
                    .load(uri)
                    .resize(context.getResources().getDimensionPixelSize(R.dimen.configure_screen_image_preview_width), 0)
                    .into(imageView);
        }

        // Attached to the image rather than the whole row, so only the icon starts a drag.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The clip data is empty; the dragged ImageView passed as local state below is the
                // payload, and flags 0 request a plain in-app drag.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                v.startDrag(data, shadowBuilder, v, 0);
                // Returning true consumes the long press, so no click or other long-click handling
                // follows.
                return true;
            }
        });

        return result;
    }

    /**
     * Return URI for drawable.
     * @param drawable Res id of drawable.
     * @return URI.
     */
    private Uri getUriFromDrawable(int drawable) {
        Resources resources = context.getResources();

        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + resources.getResourcePackageName(drawable)
                + '/' + resources.getResourceTypeName(drawable) + '/' + resources.getResourceEntryName(drawable) );
    }


}
