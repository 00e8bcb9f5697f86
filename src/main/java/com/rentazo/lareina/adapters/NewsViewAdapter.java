/*
 * Shows a list of News items as cards in a RecyclerView, each with a title, date, tag and an image
 * loaded by Picasso. onCreateViewHolder inflates news_item, and onBindViewHolder passes the item,
 * context, listener and position to the holder's bindNews. bindNews fills the views, sets their
 * draw order and wires a tap on the card to the OnItemClickListener, passing the news, its
 * position and the image view. The adapter reads the list it was given directly, so item count and
 * content follow that list.
 */
package com.rentazo.lareina.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rentazo.lareina.R;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.models.News;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsViewAdapter extends RecyclerView.Adapter<NewsViewAdapter.NewsViewHolder> {
        public ArrayList<News> data;
        public Context context;
        private final OnItemClickListener listener;
        /**
         * Starts at -1 so that position 0 is already past it and animates first in setAnimation.
         */
        int lastPosition = -1;

    public static class NewsViewHolder extends RecyclerView.ViewHolder{

        private  TextView txtTitulo;
        private  TextView txtDate;
        private  TextView txtTag;
        private ImageView newsImage;
        RelativeLayout cv;
        RelativeLayout info_layout;
        String url;
        String content;
        /**
         * Stops any slide-in animation still running on the card; the adapter calls it when the
         * holder leaves the window.
         */
        public void clearAnimation()
        {
            cv.clearAnimation();
        }
        /**
         * Replaces each entity, named or numbered, with a double quote; a bare "&" stays. For
         * example, "a &amp; b" becomes "a \" b".
         */
        private static final Pattern WEIRD_TEXT = Pattern.compile("&(#?\\w+);");
        private String removeWeirdText(String text){
            Matcher m = WEIRD_TEXT.matcher(text);
            return m.replaceAll("\"");
        }
        public NewsViewHolder(View itemView) {
            super(itemView);
            cv = (RelativeLayout) itemView;
            info_layout = itemView.findViewById(R.id.relative);
            txtTitulo= itemView.findViewById(R.id.title_tv);
            txtDate = itemView.findViewById(R.id.date_tv);
            txtTag = itemView.findViewById(R.id.category_tv);
            newsImage = itemView.findViewById(R.id.background);
        }
        /**
         * Each bringToFront moves a view to the top of its parent's drawing order, so the later
         * calls win: the info layout and the overlay view, raised last, end up above the image.
         */
        public void bindNews( final News news, final Context context, final OnItemClickListener listener, final int position) {
            //set transition of shared elements
            ViewCompat.setTransitionName(newsImage,news.getNewsURL());

            //Set elements
            //image
            newsImage.bringToFront();
            //Title
            txtTitulo.setText(removeWeirdText(news.getTitle()).trim());
            txtTitulo.bringToFront();
            //Date of publish
            txtDate.setText(news.getDate());
            txtDate.bringToFront();
            //Tag
            txtTag.setText(news.getTagText());
            content = news.getContent();

            FontClass.setFont(txtTitulo,FontClass.BOLD_SOURCE,context);
            FontClass.setFont(txtDate,FontClass.MEDIUM_SOURCE,context);
            FontClass.setFont(txtTag,FontClass.BOLD_SOURCE,context);

            url = news.getPhotoURL();

            // Picasso loads the photo asynchronously and sets it on the image view when it
            // arrives.
            Picasso.with(context).load(url).into(newsImage);

            //on click listener
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one captured when this holder was bound.
                    listener.onItemClick(news,position,newsImage);
                }
            });

            //bring the info layout and the overlay to the front
            info_layout.bringToFront();
            cv.findViewById(R.id.view).bringToFront();

        }
    }

    public interface OnItemClickListener {
        void onItemClick(News item, int position, ImageView image);
    }

    public NewsViewAdapter(ArrayList<News> data, Context context, OnItemClickListener listener) {
        this.data = data;
        this.context=context;
        this.listener = listener;
    }

    @Override
    public void onViewDetachedFromWindow(NewsViewHolder holder)
    {
        holder.clearAnimation();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news_item, viewGroup, false);
        return new NewsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, final int position) {
        holder.bindNews(data.get(position), context, listener, position);
    }

    /**
     * Slides a view in only when its position is beyond the furthest already animated, and delays
     * it by 400 ms per position. For example, position 3 starts after 1200 ms and moves
     * lastPosition to 3, so scrolling back to 3 or lower does not animate again.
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
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position it was created for.
        return position;
    }

}
