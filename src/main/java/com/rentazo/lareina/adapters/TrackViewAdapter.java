/*
 * Shows Track items as numbered rows with name, author and a play/pause button in a RecyclerView.
 * onBindViewHolder first stores false on any track whose playing flag is null, then bindTrack sets
 * the texts, fonts, a one-based number and the button icon from that flag. Only the play button,
 * not the row, is wired to the OnItemClickListener, which receives the track and its position. The
 * icon follows the flag only at bind time, so a row must be bound again for a changed flag to
 * show.
 */
package com.rentazo.lareina.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentazo.lareina.R;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.models.Track;
import com.scalified.fab.ActionButton;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackViewAdapter extends RecyclerView.Adapter<TrackViewAdapter.TrackViewHolder>{
    public ArrayList<Track> data;
    public Context context;
    private final OnItemClickListener listener;
    /**
     * Starts at -1 so that position 0 counts as new and is the first to animate in setAnimation.
     */
    private int lastPosition = -1;

    public interface OnItemClickListener{
        void onItemClick(Track item,int position);
    }

    public TrackViewAdapter(ArrayList<Track> data, Context context, OnItemClickListener listener){
        this.data = data;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.track_item, viewGroup, false);
        return new TrackViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        Track track = data.get(position);
        // A null playing flag is stored back onto the track as false, so the Boolean can be
        // unboxed safely in bindTrack.
        if (track.getIsPlaying() == null) {
            track.setIsPlaying(false);
        }
        holder.bindTrack(track, context, listener, position,track.getIsPlaying());
    }
    /**
     * Animates a row only if its position is past the furthest one animated so far, delaying it by
     * 400 ms per position; position 2, for example, starts after 800 ms and sets lastPosition to
     * 2.
     */
    private void setAnimation(View view, int position) {
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context,
                    android.R.anim.slide_in_left);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setStartOffset(position * 400);
            view.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as view type keeps a separate holder pool per position, so a holder
        // is never rebound to another row.
        return position;
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout cv;
        String url;
        private TextView title;
        private TextView author;
        private ActionButton play_button;
        private TextView position;

        /**
         * Any entity such as "&amp;" or "&#8220;" in the track name is replaced with a double quote.
         */
        private static final Pattern WEIRD_TEXT = Pattern.compile("&(#?\\w+);");
        private String removeWeirdText(String text){
            Matcher m = WEIRD_TEXT.matcher(text);
            return m.replaceAll("\"");
        }

        TrackViewHolder(View v){
            super(v);
            cv = (RelativeLayout) v;
            title = v.findViewById(R.id.title_item);
            author = v.findViewById(R.id.author_item);
            play_button = v.findViewById(R.id.item_play);
            position = v.findViewById(R.id.position_item);
        }

        /**
         * isPlaying is unboxed below, which relies on onBindViewHolder having replaced a null flag
         * with false.
         */
        void bindTrack(final Track track, final Context context, final OnItemClickListener listener, final int pos, Boolean isPlaying){
            title.setText(removeWeirdText(track.getName()));
            title.bringToFront();
            author.setText(track.getAuthor());
            author.bringToFront();

            FontClass.setFont(title, FontClass.BOLD_SOURCE, context);
            FontClass.setFont(author, FontClass.MEDIUM_SOURCE, context);

            position.bringToFront();
            // Rows are numbered from one, so position 0 shows "1".
            position.setText(String.valueOf(pos+1));
            FontClass.setFont(position, FontClass.BOLD_SOURCE, context);

            url = track.getImageUrl();

            // A playing track shows the pause icon and any other track the play icon.
            if(isPlaying){
                play_button.setImageResource(R.drawable.yellow_pause);
            } else {
                play_button.setImageResource(R.drawable.yellow_play);
            }

            //OnClick listener
            play_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // pos is the position captured at bind time and is passed with the track to
                    // the listener.
                    listener.onItemClick(track, pos);
                }
            });

        }
    }
}
