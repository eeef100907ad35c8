/*
 * Builds one list row for a media node and wires every control on it to the node, the hosting
 * fragment and the shared playback state. The title, the length or progress text and the play
 * control are chosen from the node's label, duration and progress, and from whether it or a child
 * is the media now playing, read from Playback's static fields. A sliding overlay hides a tray of
 * favorite, download and trash buttons; the options button works out which of them apply, makes
 * them clickable and slides the overlay. Writes go through Realm transactions and the node's
 * download and delete methods, while play and pause go to the fragment listener or the media
 * controller.
 */
package com.nortenex.audioscriptureministries.inner_media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.nortenex.audioscriptureministries.AccessibilityPlayer;
import com.nortenex.audioscriptureministries.CommunicationManager;
import com.nortenex.audioscriptureministries.MediaHunterGatherer;
import com.nortenex.audioscriptureministries.Playback;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.HUMNode;

import io.realm.Realm;

import java.util.Objects;

public class MediaRowBuilder {

    /**
     * Inflates a fresh row on each call; the favorite handler writes through the node's own Realm,
     * so the node must be a managed object.
     */
    public static View buildMediaRowForHUMNode(final HUMNode humNode, final ASMListBaseFragment parentFrag, final Context context, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Objects.requireNonNull(inflater);
        View rowView = inflater.inflate(R.layout.media_item_row, parent, false);

        final RelativeLayout mainRowOverlay = rowView.findViewById(R.id.mainOverlay);
        final TextView cancelText = rowView.findViewById(R.id.cancelText);

        // Played titles use the secondary text color at alpha 67 of 255, keeping its red, green
        // and blue.
        @ColorInt int originalColor = ContextCompat.getColor(context, android.R.color.secondary_text_light);
        @ColorInt int lightColor = Color.argb(67, Color.red(originalColor), Color.green(originalColor), Color.blue(originalColor));

        cancelText.setVisibility(View.GONE);

        ImageButton accessibilityButton = rowView.findViewById(R.id.accessibility_button);
        // A helper counts as missing when it is null, empty or the literal text "null"; INVISIBLE
        // rather than GONE keeps the button's space in the layout.
        if (humNode.realmGet$audioHelper() == null || humNode.realmGet$audioHelper().isEmpty() || humNode.realmGet$audioHelper().equals("null")) {
            accessibilityButton.setVisibility(View.INVISIBLE);
            accessibilityButton.setClickable(false);
        } else {
            accessibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same check is repeated at click time, since the managed node can change
                    // after the row is built.
                    if (humNode.realmGet$audioHelper() != null && !humNode.realmGet$audioHelper().isEmpty() && !humNode.realmGet$audioHelper().equals("null")) {
                        AccessibilityPlayer.getInstance().play(context, Uri.parse(humNode.realmGet$audioHelper()));
                    }
                }
            });
        }


        TextView titleTextView = rowView.findViewById(R.id.mediaTitle);
        titleTextView.setText(humNode.realmGet$name());
        titleTextView.setElegantTextHeight(true);
        titleTextView.setTextColor(humNode.realmGet$played() ? lightColor: originalColor);



        TextView lengthOrPlaytime = rowView.findViewById(R.id.length_or_position_text);

        // Stays true only when a child of this collection is currently playing
        boolean arePlayButtonsVisible = true;
        // A non-empty label replaces all computed text and marks the row as not playing.
        if (humNode.realmGet$label() != null && humNode.realmGet$label().length() > 0 ) {
            lengthOrPlaytime.setText(humNode.realmGet$label());
            arePlayButtonsVisible = false;
        } else {

            int duration = humNode.getDuration().intValue();
            if (humNode.getIsACollection()) {
                // An empty title means no child is playing; the collection then shows its total
                // length instead.
                String titleIfChildIsPlaying = MediaHunterGatherer.getActivelyPlayingChildTitleForCollection(humNode.realmGet$identifier());
                if (!titleIfChildIsPlaying.equals("")) {
                    lengthOrPlaytime.setText(parentFrag.getString(R.string.now_playing) +  " " + titleIfChildIsPlaying);
                } else {
                    lengthOrPlaytime.setText(formatMillisecondsToPrettyTime(duration));
                    arePlayButtonsVisible = false;
                }
            } else {
                lengthOrPlaytime.setText(formatMillisecondsToPrettyTime(duration));
                arePlayButtonsVisible = false;
            }

            // Partial progress overrides the text chosen above, even the now-playing text, when
            // more than 900 remains; for example duration 600000 and progress 120000 pass, since
            // 120900 < 600000, and 480000 is shown as "8m 0s" followed by the remaining string
            // resource.
            long rawProgress = humNode.getRawProgress();
            if (rawProgress > 0 && rawProgress + 15*60 < humNode.getDuration()) {
                lengthOrPlaytime.setText(formatMillisecondsToPrettyTime((int)(humNode.getDuration() - rawProgress)) + " " + parentFrag.getString(R.string.remaining));
            }
        }

        final ImageButton playArrow = rowView.findViewById(R.id.play_arrow_row);
        // Only nodes without children get a play control; the others get a next arrow that is not
        // clickable.
        if (humNode.getChildren().size() == 0) {
            // The equalizer icon shows while this node is the current media and playing, or while
            // a child of this collection is playing.
            if ((Playback.CurrentMediaId != null &&
                    Playback.CurrentMediaId.equals(humNode.realmGet$identifier()) &&
                    Playback.CurrentState == PlaybackStateCompat.STATE_PLAYING)
                    ||
                    (arePlayButtonsVisible && Playback.CurrentState == PlaybackStateCompat.STATE_PLAYING))
            {
                playArrow.setImageResource(R.drawable.equalizer_orange);
            } else {
                playArrow.setImageResource(R.drawable.mi_play_arrow);
            }
            playArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State is read again at click time: if this node or one of its children is
                    // playing, the tap pauses through the activity's media controller, so the
                    // view's context must be an Activity; otherwise the fragment listener starts
                    // the node.
                    String titleIfChildIsPlaying = MediaHunterGatherer.getActivelyPlayingChildTitleForCollection(humNode.realmGet$identifier());
                    if ((Playback.CurrentMediaId != null &&
                            Playback.CurrentMediaId.equals(humNode.realmGet$identifier()) &&
                            Playback.CurrentState == PlaybackStateCompat.STATE_PLAYING)
                            ||
                            (!titleIfChildIsPlaying.equals("")) && Playback.CurrentState == PlaybackStateCompat.STATE_PLAYING)
                    {
                        Activity controlling = (Activity)v.getContext();
                        MediaControllerCompat.getMediaController(controlling).getTransportControls().pause();
                    } else {
                        parentFrag.tellListenerWeClicked(humNode, false, true);
                    }
                }
            });
        } else {
            playArrow.setImageResource(R.drawable.ic_arrow_next_orange_24_px);
            playArrow.setClickable(false);
        }

        final ImageButton favoriteButton = rowView.findViewById(R.id.favorite_button);
        favoriteButton.setImageResource(humNode.realmGet$favorite() ? R.drawable.star_white_filled : R.drawable.ic_star_border_white_24_px_54opacity);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Managed objects may only be written inside a transaction, so the toggle joins
                // one already open or runs its own; the icon is then redrawn from the stored
                // value.
                Realm realm = humNode.getRealm();
                if (realm.isInTransaction()) {
                    humNode.realmSet$favorite(!humNode.realmGet$favorite());
                } else {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            humNode.realmSet$favorite(!humNode.realmGet$favorite());
                        }
                    });
                }
                favoriteButton.setImageResource(humNode.realmGet$favorite() ? R.drawable.star_white_filled: R.drawable.ic_star_border_white_24_px_54opacity);
            }
        });


        ImageButton trashButton = rowView.findViewById(R.id.trash_button);
        // Alpha 40 of 255 draws the tray icons faint.
        trashButton.setImageAlpha(40);
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                    .setTitle(parentFrag.getString(R.string.delete))
                    .setMessage(parentFrag.getString(R.string.delete_message))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Confirming deletes the audio and slides the overlay back to 0, closing
                        // the tray; choosing no only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            humNode.deleteAudio();
                            mainRowOverlay.animate().translationX(0).setDuration(500);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            }
        });
        final ImageButton downloadButton = rowView.findViewById(R.id.download_button);
        downloadButton.setImageAlpha(40);
        // A row built while its node is downloading starts with the cancel icon.
        if (humNode.realmGet$downloading()) {
            downloadButton.setImageResource(R.drawable.cancel_download);
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap closes the tray before acting.
                mainRowOverlay.animate().translationX(0).setDuration(500);
                if (humNode.realmGet$downloading()) {
                    humNode.cancelDownload();
                    downloadButton.setImageResource(R.drawable.download_cloud_black);
                } else if (humNode.getIsACollection() || humNode.isDownloaded()) {
                    downloadButton.setImageResource(R.drawable.cancel_download);
                    humNode.downloadCollection(new CommunicationManager.DownloadCompletion() {
                        @Override
                        public void onDownloadComplete() {
                            downloadButton.setImageResource(R.drawable.download_cloud_black);
                            downloadButton.setClickable(false);
                            downloadButton.setVisibility(View.GONE);
                        }
                    });
                } else {
                    downloadButton.setImageResource(R.drawable.cancel_download);
                    humNode.downloadTrack(new CommunicationManager.DownloadCompletion() {
                        @Override
                        public void onDownloadComplete() {
                            downloadButton.setImageResource(R.drawable.download_cloud_black);
                            downloadButton.setClickable(false);
                            downloadButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        ImageButton expander = rowView.findViewById(R.id.media_options);
        // Tray buttons start unclickable; only the expander enables them, and only while opening.
        favoriteButton.setClickable(false);
        downloadButton.setClickable(false);
        trashButton.setClickable(false);
        final float scale = context.getResources().getDisplayMetrics().density;
        expander.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An overlay resting at x 0 means the tray is closed, so isOpen is true when this
                // tap opens it; tray buttons are made clickable only in that case.
                boolean isOpen = mainRowOverlay.getX() == 0;
                // The expander stays disabled until the slide ends, so a second tap cannot start
                // another slide mid-animation.
                v.setClickable(false);
                favoriteButton.setClickable(isOpen);
                boolean shouldPresentDownloading = (!humNode.isDownloaded() &&
                        humNode.realmGet$isDownloadable());
                // A node with a non-null uri always shows the download button, whatever its
                // downloaded state.
                if (humNode.realmGet$uri() != null) {
                    shouldPresentDownloading = true;
                }
                downloadButton.setClickable(shouldPresentDownloading && isOpen);
                downloadButton.setVisibility(shouldPresentDownloading ? View.VISIBLE: View.GONE );

                // Trash appears only for downloadable nodes that are at least partially
                // downloaded.
                boolean isAudioDeletable = (humNode.realmGet$isDownloadable() && humNode.isAtLeastPartiallyDownloaded());
                trashButton.setClickable(isAudioDeletable && isOpen);
                trashButton.setVisibility(isAudioDeletable ? View.VISIBLE : View.GONE);

                // The slide distance is 54 plus 56 for each visible tray button, in dp, then
                // multiplied by density; with both visible, 54 + 56 + 56 = 166, or 332 pixels at
                // density 2.
                int hiddenX = 54;
                if (downloadButton.getVisibility() == View.VISIBLE) {
                    hiddenX += 56;
                }
                if (trashButton.getVisibility() == View.VISIBLE) {
                    hiddenX += 56;
                }

                // Opening moves the overlay left by that distance; closing returns it to 0.
                mainRowOverlay.animate().translationX(isOpen ? -(float)hiddenX * scale : 0).setDuration(500).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                });
            }
        });

        return rowView;
    }

    private static String formatMillisecondsToPrettyTime(int timeInMillis) {
        // Zero or negative times show as three dashes.
        if (timeInMillis <= 0) {
            return "---";
        }
        // Whole seconds only: 125000 gives 125 s, 0 h, 2 m, 5 s, so "2m 5s"; 3725000 gives 1 h and
        // 2 m and drops the seconds, so "1h 2m " with a trailing space.
        int secondsTime = timeInMillis / 1000;
        int hours = secondsTime / 3600;
        int minutes = (secondsTime - hours * 3600) / 60;
        int seconds = secondsTime % 60;
        return (hours > 0 ? hours + "h " : "") + minutes + "m " + (hours < 1 ? seconds + "s" : "");

    }
}
