/*
 * Turns media-browser items into list rows. Each item's media id is parsed as an integer and
 * looked up through DataController, and the resulting node is inflated as either a plain title row
 * or a featured card. Featured cards get an overlay colour from a rotating counter kept on the
 * adapter, a background image loaded with Glide, and a play button that hands the node to the
 * hosting context. Both kinds of row get an accessibility button that plays the node's audio
 * helper URI through AccessibilityPlayer, or hides it when there is none.
 */
package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortenex.audioscriptureministries.models.HUMImage;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.ArrayList;
import java.util.Objects;

class BaseScreenListAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {


    /**
     * Used for inflating, resource lookups and Glide, and cast to
     * BaseScreenFragment.OnFragmentInteractionListener when a featured play button is tapped.
     */
    private final Context context;
    /**
     * Advanced once for each featured row built, so colours follow the order in which getView
     * builds rows, not list positions.
     */
    private int featuredColorPick = 0;

    private ArrayList<HUMNode> listOfItems;

    public BaseScreenListAdapter(Context context) {

        super(context, R.layout.base_medialist_item);
        this.context = context;
    }

    /**
     * Increments first and wraps anything above 3 back to 1, so from 0 the calls give 1, 2, 3, 1,
     * 2, 3: purple, sky blue, sky blue, purple, and so on.
     */
    private int getFeaturedColor() {
        featuredColorPick++;
        featuredColorPick = (featuredColorPick > 3) ? 1 : featuredColorPick;
        switch (featuredColorPick) {
            case 1:
            default: {
                return R.color.purpleFeature;
            }
            case 2:
            case 3: {
                return R.color.skyBlueFeature;
            }
        }
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        View rowView;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DataController dc = new DataController();
        // The media id must be a decimal integer string, or parseInt throws NumberFormatException.
        final HUMNode currentItem = dc.humNode(Integer.parseInt(getItem(position).getMediaId()));

        // A null featured flag is treated the same as false.
        if (currentItem.realmGet$featured() == null || !currentItem.realmGet$featured()) {
            // convertView is not reused, so every call inflates a new row.
            rowView = Objects.requireNonNull(inflater).inflate(R.layout.base_medialist_item, parent, false);
            TextView mediaSectionTitle = rowView.findViewById(R.id.mediaSectionTitle);
            mediaSectionTitle.setText(currentItem.realmGet$name());
            mediaSectionTitle.setElegantTextHeight(true);
        } else {
            rowView = Objects.requireNonNull(inflater).inflate(R.layout.featured_item_row, parent, false);

            View colorOverlay = rowView.findViewById(R.id.color_overlay);
            int overlayColor = getFeaturedColor();
            colorOverlay.setBackgroundColor(context.getResources().getColor(overlayColor));

            ImageView backgroundImageView = rowView.findViewById(R.id.background_image);
            HUMImage iconImage = currentItem.getFeaturedImage(dc);
            // Without an image URI the background stays empty and only the node name is logged.
            if (iconImage != null && iconImage.getUri() != null) {
                Glide.with(context).load(iconImage.getUri()).into(backgroundImageView);
            } else {
                Log.d("No image", currentItem.realmGet$name());
            }

            TextView bibleListCategory = rowView.findViewById(R.id.category);
            // Falls back to the bible_audio string when the parent's name is null; the parent node
            // itself must be non-null.
            bibleListCategory.setText(currentItem.realmGet$parent().realmGet$name() == null ? context.getString(R.string.bible_audio) : currentItem.realmGet$parent().realmGet$name());
            TextView title = rowView.findViewById(R.id.featuretitle);
            title.setText(currentItem.realmGet$name());
            TextView author = rowView.findViewById(R.id.author);
            author.setText(currentItem.realmGet$author());
            ImageButton ib = rowView.findViewById(R.id.interaction_button);
            ib.setImageResource(R.drawable.circleplay);
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseScreenFragment.OnFragmentInteractionListener) context).playFeaturedItem(currentItem);
                }
            });
        }

        // Looked up after either branch, so both layouts must contain a view with this id.
        ImageButton ib = rowView.findViewById(R.id.accessibility_button);

        // The literal string "null" counts as absent, just like null or empty.
        if (currentItem.realmGet$audioHelper() == null || currentItem.realmGet$audioHelper().isEmpty() || currentItem.realmGet$audioHelper().equals("null")) {
            ib.setClickable(false);

            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // they have audio.
            ib.setVisibility(View.INVISIBLE);
        } else {
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the value at tap time because the node is read again when the
                    // click happens, not when the row was built.
                    if (!(currentItem.realmGet$audioHelper() == null || currentItem.realmGet$audioHelper().isEmpty() || currentItem.realmGet$audioHelper().equals("null")))
                        AccessibilityPlayer.getInstance().play(context, Uri.parse(currentItem.realmGet$audioHelper()));
                }
            });
        }
        return rowView;
    }
}
