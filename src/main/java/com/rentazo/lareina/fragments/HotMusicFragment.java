/*
 * A single-track player dialog over the "list" tracks. Back and forward move currentPosition and
 * send ACTION_SWITCH to RadioService, the play button runs changePlayState, and the seek bar both
 * sends seeks and shows progress. currentPosition starts from the service's hotPosition, where -1
 * means nothing is selected. A MessageEvent with action "ready" supplies the track length. Every
 * MessageEvent also schedules a runnable that reads the player position every 100 ms until the
 * view is destroyed.
 */
package com.rentazo.lareina.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rentazo.lareina.R;
import com.rentazo.lareina.activities.MainActivity;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.helpers.MessageEvent;
import com.rentazo.lareina.helpers.RadioToViewEvent;
import com.rentazo.lareina.models.Track;
import com.rentazo.lareina.services.RadioService;
import com.scalified.fab.ActionButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HotMusicFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    TextView dateTv, titleTv, authorTv, remainingTv, progressTv;
    ImageButton backward, forward;
    ActionButton playButton;
    SeekBar seekBar;
    String date;
    /**
     * Index into tracksList of the shown track, or -1 when the service has no hot track selected
     * yet.
     */
    int currentPosition;
    MainActivity mainActivity;
    /**
     * Last player position read, in milliseconds, as ExoPlayer reports it; the seek bar is set to
     * it.
     */
    double timeStart = 0.0;
    /**
     * Track length in milliseconds, taken from a "ready" event. It stays 0 until one arrives, so
     * remaining time shows negative seconds before that.
     */
    int maxDuration;
    private static final String TAG = "HotMusicTag";
    ArrayList<Track> tracksList;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; the runnable below
     * runs there.
     */
    Handler durationHandler = new Handler();

    public HotMusicFragment() {
        // Required empty public constructor
    }

    public static HotMusicFragment newInstance(Bundle args) {
        HotMusicFragment fragment = new HotMusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        // The same value is read again in initializeViews, which sets what the dialog first shows.
        currentPosition = mainActivity.getMyService().hotPosition;

        if (getArguments() != null) {
            date = getArguments().getString("date");
            tracksList = getArguments().getParcelableArrayList("list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_hot_music, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_corners);
        initializeViews(view);
        initializeListeners();
        return view;
    }

    private void initializeListeners() {

        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Backward is faded out at index 0; a tap there during the fade, or with nothing
                // selected (-1), has no track before it and does nothing.
                int newPosition = currentPosition - 1;
                if (newPosition < 0) return;

                // Moving back always leaves a next track, so a forward button hidden at the last
                // index is faded back in.
                if (!forward.isShown()) {
                    doFadeInAnimation(forward);
                }
                if (newPosition == 0) {
                    doFadeOutAnimation(backward);
                }

                // The pulse fades the old text out, and only when that fade ends is the new author
                // and name shown.
                doPulseAnimation(authorTv, tracksList.get(newPosition).getAuthor());
                doPulseAnimation(titleTv, tracksList.get(newPosition).getName());

                currentPosition = newPosition;

                Intent i = new Intent(mainActivity, RadioService.class);
                i.setAction(RadioService.ACTION_SWITCH);
                i.putExtra("fromApp", true);
                i.putExtra("fromHot", true);
                i.putExtra("url", tracksList.get(currentPosition).getUrl());
                i.putExtra("position", currentPosition);
                // The pause icon is set before the service acts, on the assumption that switching
                // starts playback.
                playButton.setImageResource(R.drawable.yellow_pause);

                mainActivity.startService(i);

            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int newPosition = currentPosition + 1;
                // newPosition is 0 here only when currentPosition was -1. It is bumped to 1, so
                // the first forward tap with no selection lands on index 1.
                if(newPosition==0)
                    newPosition+=1;

                if (!backward.isShown()) {
                    doFadeInAnimation(backward);
                }
                // Forward fades out on reaching the last index; a tap past the end (during the fade,
                // or in a dialog opened on the last track) does nothing.
                if (newPosition >= tracksList.size()) return;
                // Reaching the last index fades forward out, which blocks further steps past the
                // end.
                if (newPosition == tracksList.size() - 1) {
                    doFadeOutAnimation(forward);
                }
                doPulseAnimation(authorTv, tracksList.get(newPosition).getAuthor());
                doPulseAnimation(titleTv, tracksList.get(newPosition).getName());

                currentPosition = newPosition;

                Intent i = new Intent(mainActivity, RadioService.class);
                i.setAction(RadioService.ACTION_SWITCH);
                i.putExtra("fromApp", true);
                i.putExtra("fromHot", true);
                i.putExtra("url", tracksList.get(currentPosition).getUrl());
                i.putExtra("position", currentPosition);
                playButton.setImageResource(R.drawable.yellow_pause);

                mainActivity.startService(i);
            }
        });

        seekBar.setOnSeekBarChangeListener(this);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                changePlayState();
            }
        });
    }


    /**
     * Chooses the command from currentPosition and the service's hotPosition. With -1, it switches
     * to index 0. When the shown track is the service's hot track, it sends PAUSE or PLAY based on
     * isPlaying and flips the icon. Otherwise it switches to the shown track.
     */
    private void changePlayState() {
        Intent i = new Intent(getActivity(), RadioService.class);
        // Announces playback to RadioToViewEvent subscribers; this fragment itself only subscribes
        // to MessageEvent.
        EventBus.getDefault().post(new RadioToViewEvent(2,"play"));
        if (currentPosition == -1) {

            currentPosition = 0;
            Track track = tracksList.get(currentPosition);
            i.setAction(RadioService.ACTION_SWITCH);
            i.putExtra("url", track.getUrl());
            i.putExtra("position", currentPosition);
            currentPosition = 0;
            playButton.setImageResource(R.drawable.yellow_pause);
        } else {

            if (mainActivity.getMyService().hotPosition == currentPosition) {
                if (mainActivity.getMyService().isPlaying) {
                    i.setAction(RadioService.ACTION_PAUSE);
                    playButton.setImageResource(R.drawable.yellow_play);
                } else {
                    i.setAction(RadioService.ACTION_PLAY);
                    playButton.setImageResource(R.drawable.yellow_pause);
                }
            } else {
                Track track = tracksList.get(currentPosition);
                i.setAction(RadioService.ACTION_SWITCH);
                i.putExtra("url", track.getUrl());
                i.putExtra("position", currentPosition);
                playButton.setImageResource(R.drawable.yellow_pause);
            }
        }
        i.putExtra("fromApp", true);
        i.putExtra("fromTop", false);
        i.putExtra("fromHot", true);
        // The origin extras mark the command as coming from this dialog, not from the top list or
        // streaming.
        i.putExtra("fromStreaming", false);

        mainActivity.startService(i);
    }

    /**
     * The view becomes VISIBLE only when the fade ends, so isShown() stays false while the fade
     * runs.
     */
    public void doFadeInAnimation(final View view) {
        Animation fade = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fade);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the other controls do not shift, and
     * isShown() returns false for it.
     */
    public void doFadeOutAnimation(final View view) {
        Animation fade = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fade);
    }


    /**
     * Fades the text view out, swaps in the new text when that ends, then fades it back in through
     * doFadeInAnimation.
     */
    public void doPulseAnimation(final TextView view, final String text) {
        Animation fade = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setText(text);
                doFadeInAnimation(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(fade);
    }

    private void initializeViews(View view) {

        authorTv = view.findViewById(R.id.authorTv);
        backward = view.findViewById(R.id.backward);
        dateTv = view.findViewById(R.id.date_tv);
        playButton = view.findViewById(R.id.play);
        forward = view.findViewById(R.id.forward);
        progressTv = view.findViewById(R.id.progress_tv);
        titleTv = view.findViewById(R.id.titleTv);
        remainingTv = view.findViewById(R.id.remaining_tv);
        seekBar = view.findViewById(R.id.seekBar);
        int myColor = Color.parseColor("#FFFFFF");
        // SRC_ATOP tints only the thumb's drawn pixels white and keeps its shape.
        seekBar.getThumb().setColorFilter(myColor, PorterDuff.Mode.SRC_ATOP);

        currentPosition = mainActivity.getMyService().hotPosition;
        dateTv.setText(date);
        // With a hot track, the dialog shows that track and matches the icon to isPlaying.
        // Otherwise it shows the first track and leaves the layout's default icon, so the list
        // must not be empty.
        if (currentPosition >= 0) {
            authorTv.setText(tracksList.get(currentPosition).getAuthor());
            titleTv.setText(tracksList.get(currentPosition).getName());
            if (mainActivity.getMyService().isPlaying)
                playButton.setImageResource(R.drawable.yellow_pause);
            else
                playButton.setImageResource(R.drawable.yellow_play);
        } else {
            authorTv.setText(tracksList.get(0).getAuthor());
            titleTv.setText(tracksList.get(0).getName());
        }

        FontClass.setFont(dateTv, FontClass.MEDIUM_SOURCE, mainActivity);
        FontClass.setFont(authorTv, FontClass.BOLD_SOURCE, mainActivity);
        FontClass.setFont(titleTv, FontClass.BOLD_SOURCE, mainActivity);
        FontClass.setFont(remainingTv, FontClass.REGULAR_SOURCE, mainActivity);
        FontClass.setFont(progressTv, FontClass.REGULAR_SOURCE, mainActivity);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags send a seek; the runnable's setProgress calls arrive with fromUser false
        // and just refresh the labels.
        if (fromUser) {

            Intent i = new Intent(getActivity(), RadioService.class);
            i.setAction(RadioService.ACTION_SEEK);
            i.putExtra("position_to_seek", progress);
            mainActivity.startService(i);
        }
        // Progress is in milliseconds and is turned into whole seconds. For example, 75500 gives
        // 75, shown as "1:15". With maxDuration 200000, the remaining 124500 gives 124, shown as
        // "2:04".
        progressTv.setText(getSongTime(progress / 1000));
        remainingTv.setText(getSongTime((maxDuration - progress) / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the runnable stops later scheduling by reference; a callback already posted is
        // removed here, or it would keep posting itself.
        updateSeekBarTime = null;
        // Passing null removes every pending callback and message on this handler.
        durationHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Once this is nulled, a later MessageEvent posts a null runnable, so no new polling chain
        // starts after onStop.
        updateSeekBarTime = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent message) {
        // Only "ready" events carry the duration, in their type field; any event also resyncs the
        // bar and schedules the poller again.
        if (message.getAction().equalsIgnoreCase("ready")) {
            maxDuration = message.getType();
            seekBar.setMax(maxDuration);
            seekBar.setClickable(true);
        }
        timeStart = mainActivity.getMyService().exoPlayer.getCurrentPosition();
        seekBar.setProgress((int) timeStart);
        durationHandler.postDelayed(updateSeekBarTime, 100);
    }

    /**
     * Reposts itself every 100 ms while the service has a player, and stops once exoPlayer is
     * null.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
            if (mainActivity.getMyService().exoPlayer != null) {
                timeStart = mainActivity.getMyService().exoPlayer.getCurrentPosition();
                seekBar.setProgress((int) timeStart);
                durationHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Formats whole seconds as minutes and zero-padded seconds, with no hour field. For example, 5
     * gives "0:05", 125 gives "2:05", and 3725 gives "62:05".
     */
    public String getSongTime(int seconds) {
        if (seconds < 60) {
            return "0:" + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
        } else {
            String sec_string;
            String min_string = String.valueOf(seconds / 60);
            int sec = seconds % 60;
            sec_string = sec < 10 ? "0" + sec : String.valueOf(sec);
            return min_string + ":" + sec_string;
        }

    }
}
