/*
 * Shows a paged news feed fetched through Retrofit and controls a radio stream played by
 * RadioService. onCreate starts the service with ACTION_INIC, binds to it and loads page 0. When
 * page 0 succeeds, the adapter is created or notified, and three more requests insert extra cards
 * (finalists, newest music, contest) into the adapter's data; tapping a card opens a dialog
 * fragment or NewsDisplayActivity, depending on its tag. The play button reads the saved city and
 * the bound service's fields to decide which action intent to send. EventBus messages from the
 * radio update the play button icon between onStart and onStop.
 */
package com.rentazo.lareina.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rentazo.lareina.R;
import com.rentazo.lareina.adapters.NewsViewAdapter;
import com.rentazo.lareina.fragments.ContestFragment;
import com.rentazo.lareina.fragments.FinalistsFragment;
import com.rentazo.lareina.fragments.HotMusicFragment;
import com.rentazo.lareina.helpers.EndlessRecyclerViewScrollListener;
import com.rentazo.lareina.helpers.RadioToViewEvent;
import com.rentazo.lareina.models.News;
import com.rentazo.lareina.models.Track;
import com.rentazo.lareina.requestImpl.ApiClient;
import com.rentazo.lareina.requestImpl.ApiInterface;
import com.rentazo.lareina.services.RadioService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    RecyclerView rv;
    NewsViewAdapter adapter;
    ApiInterface apiService;
    /**
     * call is shared by the news and contest requests, and call2 by the tracks and hot-music
     * requests; each new enqueue overwrites the stored reference.
     */
    Call<ArrayList<News>> call;
    Call<ArrayList<Track>> call2;
    LinearLayoutManager llm;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBar bar;
    FloatingActionButton playButton;
    RadioService mMyService;
    /**
     * Holds the result of bindService and is unboxed in onStop. It is always assigned in onCreate,
     * so it is never null when onStop reads it.
     */
    Boolean mBound;
    RelativeLayout error_layout;
    /**
     * The same list instance is passed to NewsViewAdapter, so clearing or adding items here
     * changes what the adapter shows once it is notified.
     */
    ArrayList<News> newsList;
    ArrayList<Track> tracksList,hotTracksList;
    News contest;

    EndlessRecyclerViewScrollListener scrollListener;

    private ServiceConnection mConnection = new ServiceConnection() {


        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The connection with the service has been established, giving us
            // the service object we can use to interact with the service.
            mMyService = ((RadioService.ServiceBinder)service).getService();

            // Once connected, an ACTION_REQUEST intent marked fromApp is sent to the service. The
            // icon switches to pause only if the service reports that it is playing a stream and
            // has a stream position other than -1.
            Intent stateIntent = new Intent(getApplicationContext(), RadioService.class);
            stateIntent.putExtra("fromApp", true);
            startService(stateIntent.setAction(RadioService.ACTION_REQUEST));
            if (mMyService.isPlaying&&mMyService.isStreaming&&mMyService.streamingPosition!=-1) {
                switchPlayState(true);
            }

            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mMyService = null;
            mBound = false;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // In a new instance mMyService is still null here, because only onServiceConnected sets it
        // and binding starts below. So the ACTION_INIC intent is sent on every creation.
        if (mMyService==null){
            Intent messageIntent = new Intent(this, RadioService.class);
            messageIntent.putExtra("fromStreaming", false);
            messageIntent.putExtra("fromHot", false);
            messageIntent.putExtra("fromTop", false);
            messageIntent.putExtra("fromApp", true);
            messageIntent.setAction(RadioService.ACTION_INIC);
            startService(messageIntent);
        }
        // Binding here and again in onStart can bind twice; onStop's one unbind releases both.
        doBindService();
        apiService = ApiClient.getClient().create(ApiInterface.class);
        llm = new LinearLayoutManager(this);
        newsList = new ArrayList<>();
        tracksList = new ArrayList<>();
        initializeViews();
        initializeListeners();
        // A non-refresh page 0 shows the progress bar, and its first success creates the adapter.
        loadNextDataFromApi(0,false);
    }
    void doBindService() {
        // Establish a connection with the service; it stays registered, to be unbound, even
        // before onServiceConnected runs.
        mBound = bindService(new Intent(this,
                RadioService.class), mConnection, Context.BIND_AUTO_CREATE);

    }

    void doUnbindService() {

            // Detach our existing connection.
            unbindService(mConnection);

    }

    /**
     * Routes a tap by the card's tag text, compared case-insensitively. The three special tags are
     * the ones set by loadTracks, loadHotTracks and loadContest; any other item is treated as a
     * news article.
     */
    void handleClick(int pos, News newsItem, ImageView sharedView) {
        if (newsItem.getTagText().equalsIgnoreCase("Las Finalistas")){
            Bundle args = new Bundle();
            args.putParcelableArrayList("list", tracksList);
            // The date comes from the first news item, and newsList is non-empty whenever these
            // cards exist, because they are added only after a non-empty page 0.
            args.putString("date", newsList.get(0).getDate());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            FinalistsFragment finalistsFragment = FinalistsFragment.newInstance(args);
            finalistsFragment.show(getSupportFragmentManager(), "dialog");
        }
        else if (newsItem.getTagText().equalsIgnoreCase("Lo + Nuevo")){
            Bundle args = new Bundle();
            // hotTracksList is only non-null once loadHotTracks has returned, and that is the only
            // time this card exists.
            args.putParcelableArrayList("list", hotTracksList);
            args.putString("date", newsList.get(0).getDate());
            HotMusicFragment.newInstance(args).show(getSupportFragmentManager(), "dialog");
        }
        else if(newsItem.getTagText().equalsIgnoreCase("Concurso")){
            Bundle args = new Bundle();
            // A contest card passes the News object itself, which the contest request retagged as
            // "Concurso".
            args.putParcelable("contest", newsItem);
            ContestFragment.newInstance(args).show(getSupportFragmentManager(), "dialog");
        }
        else {
            // An article opens NewsDisplayActivity with the whole list and the tapped position. A
            // shared-element transition uses the tapped image's transition name, which is also
            // passed on so the target can match it.
            Intent intent = new Intent(this, NewsDisplayActivity.class);
            intent.putParcelableArrayListExtra("list", newsList);
            intent.putExtra("position", pos);
            intent.putExtra("EXTRA_NEWS_ITEM", newsItem);
            intent.putExtra("EXTRA_NEWS_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(sharedView));

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    sharedView,
                    ViewCompat.getTransitionName(sharedView));
            startActivity(intent, options.toBundle());
        }
    }
    void initializeListeners(){
        // Retry reloads page 0 as a non-refresh, so a success builds the list view and a failure
        // shows this error layout again.
        error_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_layout.setVisibility(View.GONE);
                bar.setVisibility(View.VISIBLE);
                loadNextDataFromApi(0,false);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service's state is unknown until the binding connects, so a tap before that
                // does nothing.
                if (mMyService == null) return;
                Intent messageIntent = new Intent(MainActivity.this, RadioService.class);
                String action;

                messageIntent.putExtra("fromStreaming", true);
                messageIntent.putExtra("fromHot", false);
                messageIntent.putExtra("fromTop", false);
                messageIntent.putExtra("fromApp", true);
                SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                // Maps the city to a stream position: "Barranquilla", or a missing key, gives 0,
                // and any other city gives 1. For example, "Cartagena" gives 1.
                int newPos = !prefs.getString(getString(R.string.current_city_key),"Barranquilla").equalsIgnoreCase("Barranquilla")? 1:0;

                messageIntent.putExtra("position", newPos);
                // If the service is already streaming the selected city's position, the tap
                // toggles between play and pause. Otherwise a switch is sent.
                if (mMyService.isStreaming){
                    if (newPos==mMyService.streamingPosition){
                        if (!mMyService.isPlaying){
                            action=RadioService.ACTION_PLAY;
                            switchPlayState(true);
                        }else {
                            action = RadioService.ACTION_PAUSE;
                            switchPlayState(false);
                        }
                    }else {
                        // When switching, the icon shows play if the service already has a stream
                        // position and pause if it has none (-1). Every track in both lists is
                        // marked as not playing.
                        action=RadioService.ACTION_SWITCH;
                        if (mMyService.streamingPosition!=-1)
                            switchPlayState(false);
                        else switchPlayState(true);
                        if (tracksList != null) {
                            for (Track track:tracksList) {
                                track.setIsPlaying(false);
                            }
                        }
                        if (hotTracksList != null) {
                            for (Track track:hotTracksList) {
                                track.setIsPlaying(false);
                            }
                        }
                    }
                }else {
                    // If the service is not streaming, for example while a track plays, the same
                    // switch branch runs.
                    action=RadioService.ACTION_SWITCH;
                    if (mMyService.streamingPosition!=-1)
                        switchPlayState(false);
                    else switchPlayState(true);
                    if (tracksList != null) {
                        for (Track track:tracksList) {
                            track.setIsPlaying(false);
                        }
                    }
                    if (hotTracksList != null) {
                        for (Track track:hotTracksList) {
                            track.setIsPlaying(false);
                        }
                    }
                }

                messageIntent.setAction(action);
                // The chosen action is delivered through startService, while the binding is used
                // only to read the service's state.
                startService(messageIntent);

            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh reloads page 0 with isRefresh set: no progress bar is shown, a success
                // calls notifyDataSetChanged, and a failure only stops the spinner and shows a
                // toast.
                loadNextDataFromApi(0,true);

            }
        });

    }
    void initializeViews(){
        bar = findViewById(R.id.progressBar);
        // Tints the spinner white.
        bar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
        bar.setVisibility(View.VISIBLE);
        error_layout = findViewById(R.id.error_layout);
        playButton = findViewById(R.id.radioPlay);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The list stays hidden until the first page arrives.
        mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
        rv = findViewById(R.id.rv);
            // Each page loaded on scroll asks the API for offset page*20, see loadNextDataFromApi.
            scrollListener = new EndlessRecyclerViewScrollListener(llm) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Triggered only when new data needs to be appended to the list
                    loadNextDataFromApi(page,false);
                }
            };
            rv.addOnScrollListener(scrollListener);
        // The scroll listener and the RecyclerView share the same LinearLayoutManager.
        rv.setLayoutManager(llm);
    }
    void loadHotTracks(){
        call2 = apiService.getHotMusic();
        call2.enqueue(new retrofit2.Callback<ArrayList<Track>>() {
            @Override
            public void onResponse(Call<ArrayList<Track>> call, Response<ArrayList<Track>> response) {
                // body() is null for an HTTP error response, and in that case no card is added.
                hotTracksList = response.body();
                if (hotTracksList!=null&&hotTracksList.size()>0){
                        News tempNew = new News();
                    tempNew.setTagText("Lo + Nuevo");
                    tempNew.setTitle("Escucha lo más nuevo del Vallenato");
                    // The card uses the first track's image and the date of the first news item.
                    tempNew.setPhotoURL(hotTracksList.get(0).getImageUrl());
                    tempNew.setDate(newsList.get(0).getDate());
                    // The card goes in at index 4 of the adapter's data. The finalists and contest
                    // cards go in at indices 2 and 3, so whichever of them arrives later pushes
                    // this card down, and its final position depends on the order in which the
                    // responses arrive.
                    adapter.data.add(4,tempNew);
                    adapter.notifyItemInserted(4);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Track>> call, Throwable t) {

            }
        });
    }
    void loadContest(){
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Uses the city saved by HomeActivity, or "Barranquilla" when none is stored.
        String city = prefs.getString(getString(R.string.current_city_key),"Barranquilla");
        call = apiService.getContest(city);
        call.enqueue(new retrofit2.Callback<ArrayList<News>>() {
            @Override
            public void onResponse(Call<ArrayList<News>> call, Response<ArrayList<News>> response) {
                if (response.body()!=null&&response.body().size()>0){
                    // Only the first contest returned is used. Retagging it as "Concurso" makes
                    // handleClick open ContestFragment for it.
                    News tempNew = response.body().get(0);
                    tempNew.setTagText("Concurso");
                    adapter.data.add(3,tempNew);
                    adapter.notifyItemInserted(3);


                }


            }

            @Override
            public void onFailure(Call<ArrayList<News>> call, Throwable t) {

            }
        });
    }
    /**
     * offset is a page number; the API gets offset*20, its page size, e.g. page 2 asks for items
     * from 40. Offset 0 replaces the list, later pages append.
     */
    void loadNextDataFromApi(final int offset, final boolean isRefresh){
        call = apiService.getNews(offset*20);
        // Only the first non-refresh load shows the progress bar. A refresh relies on the swipe
        // spinner, and later pages show no indicator.
        if (!isRefresh && offset==0) bar.setVisibility(View.VISIBLE);
        call.enqueue(new retrofit2.Callback<ArrayList<News>>() {
            @Override
            public void onResponse(Call<ArrayList<News>> call, Response<ArrayList<News>> response) {
                if (response.body()!=null&&response.body().size()>0) {
                    // Page 0 replaces the list, which also removes any extra cards added by an
                    // earlier page 0.
                    if (offset==0){newsList.clear();}
                    newsList.addAll(response.body());
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (adapter!=null){
                        // For appended pages only the new range is notified. For example, with 20
                        // items already shown, page 1 adding 20 gives notifyItemRangeInserted(20,
                        // 20).
                        if (!isRefresh)
                            adapter.notifyItemRangeInserted(newsList.size()-response.body().size(),response.body().size());
                        else adapter.notifyDataSetChanged();
                    }else {
                        // The first successful load creates the adapter, hides the progress bar
                        // and reveals the list; later loads only notify the adapter.
                        adapter = new NewsViewAdapter(newsList, MainActivity.this,new NewsViewAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(News item, int pos, ImageView sharedView) {
                                handleClick(pos, item, sharedView   );
                            }
                        });
                        bar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        rv.setAdapter(adapter);
                    }
                    // The extra cards are fetched only with page 0, which cleared the list above.
                    if (offset==0) {
                        loadHotTracks();
                        loadTracks();
                        loadContest();
                    }
                } else if (offset==0) {
                    // An HTTP error or an empty first page is a failed load.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<News>> call, Throwable t) {
                // On page 0, a failed first load swaps the list for the error layout, while a
                // failed refresh stops the spinner and shows a toast. On later pages, a failure
                // shows only the toast. This path is also reached from onResponse with a null
                // Throwable.
                if (offset==0) {
                    if (!isRefresh) {
                        bar.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
                        error_layout.setVisibility(View.VISIBLE);
                    }else {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(MainActivity.this, "No se pudo cargar más noticias.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(MainActivity.this, "No se pudo cargar más noticias.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    void loadTracks(){
        call2 = apiService.getTracks();
        call2.enqueue(new retrofit2.Callback<ArrayList<Track>>() {
            @Override
            public void onResponse(Call<ArrayList<Track>> call, Response<ArrayList<Track>> response) {
                // tracksList is replaced by the response and becomes null on an HTTP error; the
                // play button's null checks allow for this.
                tracksList = response.body();
                if (tracksList!=null&&tracksList.size()>0){
                    News tempNew = new News();
                    tempNew.setTagText("Las Finalistas");
                    tempNew.setTitle("Mira Las Finalistas de la semana");
                    tempNew.setPhotoURL(tracksList.get(0).getImageUrl());
                    tempNew.setDate(newsList.get(0).getDate());
                    // The finalists card is placed at index 2 of the adapter's data.
                    adapter.data.add(2,tempNew);
                    adapter.notifyItemInserted(2);

                }

            }

            @Override
            public void onFailure(Call<ArrayList<Track>> call, Throwable t) {

            }
        });
    }

    /**
     * Events arrive only between register in onStart and unregister in onStop.
     */
    @Subscribe
    public void onMessageEvent(RadioToViewEvent event) {
        // Actions are compared case-insensitively: "play" shows the play drawable, "pause" shows
        // the pause drawable, and any other action is ignored.
        if (event.getAction()!=null) {
            if (event.getAction().equalsIgnoreCase("play")) {
                switchPlayState(false);
            }
            if (event.getAction().equalsIgnoreCase("pause")) {
                switchPlayState(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
       // Binding again here pairs with the unbind in onStop each time the activity becomes
       // visible.
       doBindService();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // mBound is set by the bind in onCreate and onStart, so a binding that has not connected yet
        // is released too.
        if (mBound) {
            doUnbindService();
            mBound = false;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns null until the binding connects and again after the service disconnects.
     */
    public RadioService getMyService(){
        return mMyService;
    }

    /**
     * true shows the pause drawable and false shows the play drawable. The Boolean is unboxed, so
     * a null argument would throw a NullPointerException.
     */
    void switchPlayState(Boolean isPlaying){

        if (!isPlaying) {

            playButton.setImageResource(R.drawable.black_play);

        } else {

            playButton.setImageResource(R.drawable.black_pause);


        }
    }
}
