package com.talvevel.live.ui.fragment.adapter;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.ui.custom.ScreenDataKeeper;

/**
 * Pictures picked from the gallery, dragged onto the screen like the reactions.
 */
public class UserPicturesListAdapter extends ArrayAdapter<Uri> {

    private LayoutInflater layoutInflater;

    private Context context;

    public UserPicturesListAdapter(Context context) {
        // Backed by the keeper's list, so pictures picked earlier are listed again.
        super(context, -1, ScreenDataKeeper.getInstance().getUserImages());
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (result == null) {
            result = layoutInflater.inflate(R.layout.list_item_reactions, parent, false);
        }

        ImageView imageView = (ImageView) result.findViewById(R.id.list_item_reactions_image);
        Uri uri = getItem(position);
        // The key travels on the view as the drag's local state, as for reactions.
        imageView.setTag(ScreenDataKeeper.getInstance().registerUri(uri));
        Picasso
                .with(context)
                .load(uri)
                .resize(context.getResources().getDimensionPixelSize(R.dimen.configure_screen_image_preview_width), 0)
                .into(imageView);

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipData data = ClipData.newPlainText("", "");
                v.startDrag(data, new View.DragShadowBuilder(v), v, 0);
                return true;
            }
        });

        return result;
    }
}
