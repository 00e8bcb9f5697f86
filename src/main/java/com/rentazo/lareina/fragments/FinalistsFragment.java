/*
 * Shows a list of tracks from the "list" argument in a fixed-size dialog and lets a tap on a row
 * play, pause or switch tracks. Each tap sends an intent to RadioService and posts a
 * RadioToViewEvent. The intent carries either an action alone or ACTION_SWITCH with a url and
 * position. pos_playing holds the row shown as playing and starts from the service's topPosition.
 * While started, the fragment listens for RadioToViewEvent; when the service reports streaming, it
 * clears that mark.
 */
package com.rentazo.lareina.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentazo.lareina.R;
import com.rentazo.lareina.activities.MainActivity;
import com.rentazo.lareina.adapters.TrackViewAdapter;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.helpers.RadioToViewEvent;
import com.rentazo.lareina.helpers.SimpleDividerItemDecoration;
import com.rentazo.lareina.models.Track;
import com.rentazo.lareina.services.RadioService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FinalistsFragment extends DialogFragment

{

    MainActivity mainActivity;
    TrackViewAdapter adapter;
    RecyclerView rv;
    String date;
    TextView dateTv;
    ArrayList<Track> tracksList;
    LinearLayoutManager llm;
    TextView titleTv;
    /**
     * Index of the row marked as playing, or -1 when none is. Both the click handler and the event
     * handler read and change it.
     */
    int pos_playing;
    /**
     * Set by the click listener just before updateListItem runs, because that method reads this
     * field rather than a parameter.
     */
    int sent_position;

    public FinalistsFragment() {
        // Required empty public constructor
    }

    public static FinalistsFragment newInstance(Bundle args) {
        FinalistsFragment fragment = new FinalistsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llm = new LinearLayoutManager(getActivity());
        mainActivity = (MainActivity)getActivity();
        // Starting from the service's topPosition keeps a track already playing from this list
        // marked when the dialog reopens.
        pos_playing = mainActivity.getMyService().topPosition;
        if (getArguments() != null) {
            date = getArguments().getString("date");
            tracksList = getArguments().getParcelableArrayList("list");
        }


    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_finalists, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_corners);
        initializeViews(view);
        return view;
    }



    private void initializeViews(View view) {

        adapter = new TrackViewAdapter(tracksList, mainActivity, new TrackViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Track track, int position) {
                // The position must be stored before updateListItem, or the method would compare
                // against the previous tap.
                sent_position=position;
                updateListItem(track);
            }
        });

        dateTv = view.findViewById(R.id.date_tv);
        titleTv = view.findViewById(R.id.titleTv);
        rv = view.findViewById(R.id.rv);


        rv.setAdapter(adapter);
        rv.setLayoutManager(llm);
        rv.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        dateTv.setText(date);
        FontClass.setFont(dateTv, FontClass.MEDIUM_SOURCE,mainActivity);
        FontClass.setFont(titleTv,FontClass.BOLD_SOURCE,mainActivity);
    }



    /**
     * Picks the command from pos_playing and the tapped row. For example, with nothing playing, a
     * tap on row 3 sends ACTION_SWITCH for row 3 and marks it. Tapping row 3 again sends PAUSE or
     * PLAY, depending on the service. A later tap on row 5 unmarks row 3, marks row 5 and sends
     * ACTION_SWITCH.
     */
    private void updateListItem(Track track) {
        Intent i = new Intent(getActivity(), RadioService.class);
        // EventBus delivers @Subscribe handlers on the posting thread before post returns. So if
        // the service is streaming, this fragment's own handler resets pos_playing to -1 here, and
        // the tap takes the first branch.
        EventBus.getDefault().post(new RadioToViewEvent(2, "play"));

        if (pos_playing == -1) {
            pos_playing = sent_position;
            track.setIsPlaying(true);
            i.setAction(RadioService.ACTION_SWITCH);
            i.putExtra("url", track.getUrl());
            i.putExtra("position", pos_playing);
            adapter.notifyItemChanged(sent_position);
        } else {
            if (pos_playing == sent_position) {
                if (mainActivity.getMyService().isPlaying) {
                    i.setAction(RadioService.ACTION_PAUSE);
                } else {
                    i.setAction(RadioService.ACTION_PLAY);
                }
                // The service's isPlaying is read before the intent is handled, so negating it
                // gives the state after the toggle: playing becomes not marked, and paused becomes
                // marked.
                adapter.data.get(pos_playing).setIsPlaying(!mainActivity.getMyService().isPlaying);
                adapter.notifyItemChanged(sent_position);
            } else {
                adapter.data.get(pos_playing).setIsPlaying(false);
                track.setIsPlaying(true);
                adapter.notifyItemChanged(sent_position);
                // Both the newly marked row and the previously marked row are redrawn, and only
                // then is pos_playing moved.
                adapter.notifyItemChanged(pos_playing);
                pos_playing = sent_position;
                i.setAction(RadioService.ACTION_SWITCH);
                i.putExtra("url", track.getUrl());
                i.putExtra("position", pos_playing);
            }
        }
        // These extras tell the service the command came from the app and from this list, whatever
        // action was chosen above.
        i.putExtra("fromApp", true);
        i.putExtra("fromTop", true);
        i.putExtra("fromHot", false);

        mainActivity.startService(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fixed 350 x 700 dp window size is set each time the dialog resumes, after the window
        // exists.
        getDialog().getWindow().setLayout(dpToPx(350), dpToPx(700));
    }

    public int dpToPx(int dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Uses the density bucket, as dp are defined; e.g. densityDpi 320 gives 350dp * 2 = 700px.
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        // Rounds to the nearest pixel. For example, densityDpi 213 gives 350 * 1.33125 = 465.94,
        // which rounds to 466 px.
        return Math.round(px);
    }

    /**
     * Handles any RadioToViewEvent with a non-null action. It only acts while the service is
     * streaming and a row is marked: it unmarks that row, redraws it and sets pos_playing to -1.
     */
    @Subscribe
    public void onMessageEvent(RadioToViewEvent event) {
        if (event.getAction() != null) {
            if (mainActivity.getMyService().isStreaming) {
                if (pos_playing != -1) {
                    Track track = adapter.data.get(pos_playing);
                    // Boolean.TRUE.equals tolerates a null flag, which counts as not playing.
                    if (Boolean.TRUE.equals(track.getIsPlaying())) {
                        track.setIsPlaying(false);
                    }
                    adapter.notifyItemChanged(pos_playing);
                    pos_playing = -1;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so events only reach the list while the
        // dialog is started.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }




}
