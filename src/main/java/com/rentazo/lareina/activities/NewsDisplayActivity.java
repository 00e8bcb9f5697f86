package com.rentazo.lareina.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.rentazo.lareina.R;
import com.rentazo.lareina.fragments.NewsDisplayFragment;
import com.rentazo.lareina.helpers.MessageEvent;
import com.rentazo.lareina.models.News;
import com.rentazo.lareina.services.RadioService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Full-screen detail view of one news item, with a play button for the radio stream and prev/next
 * navigation that wraps around the filtered list.
 */
public class NewsDisplayActivity extends AppCompatActivity {
    ImageView homeAsUpIndicator;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    int current_position;
    News nextNews;
    News prevNews;
    ArrayList<News> list;
    //Boolean variable to see if the activity is bound to the service
    Boolean mBound = false;
    // Button to play audio
    FloatingActionButton playButton;
    //Pointer of the service
    RadioService mMyService;
    //number of items in the list
    int size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_display);
        supportPostponeEnterTransition();

        //We start the service when the activity is created
        if(mMyService == null) {
            Intent intent = new Intent(this, RadioService.class);
            intent.putExtra("fromStreaming", false);
            intent.putExtra("fromHot", false);
            intent.putExtra("fromTop", false);
            intent.putExtra("fromApp", true);
            intent.setAction(RadioService.ACTION_INIC);
            startService(intent);
        }

        doBindService();

        initializeViews();
        initializeListeners();

        playButton = findViewById(R.id.fab);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsDisplayActivity.this, RadioService.class);
                intent.putExtra("fromStreaming", true);
                intent.putExtra("fromHot", false);
                intent.putExtra("fromTop", false);
                intent.putExtra("fromApp", true);
                SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                String city = settings.getString(getString(R.string.current_city_key), "Barranquilla");
                // Maps the chosen city to a stream index: "Barranquilla" (the default when nothing
                // is stored) gives 0 after the XOR below, any other city gives 1.
                int newPos = (city.equalsIgnoreCase("Barranquilla"))?1:0;
                //0 means Barranquilla and 1 means any other city
                newPos = 1 ^ newPos;
                intent.putExtra("position", newPos);
                // mMyService is only set once the binding connects; until then the service's
                // state is unknown and the tap does nothing.
                if (mMyService == null) return;
                if(!mMyService.isStreaming) {
                    intent.setAction(RadioService.ACTION_SWITCH);
                    // A streamingPosition of -1 means no stream is selected yet, so there is no
                    // previous pause icon to reset before showing the new one.
                    if(mMyService.streamingPosition != -1)
                        switchPlayState(false);
                    switchPlayState(true);
                } else {
                    // The same stream toggles between play and pause; a different stream is
                    // switched to and the button shows pause.
                    if(newPos == mMyService.streamingPosition){
                        if(!mMyService.isPlaying) {
                            intent.setAction(RadioService.ACTION_PLAY);
                            switchPlayState(true);
                        } else {
                            intent.setAction(RadioService.ACTION_PAUSE);
                            switchPlayState(false);
                        }
                    } else {
                        intent.setAction(RadioService.ACTION_SWITCH);
                        if(mMyService.streamingPosition != -1)
                            switchPlayState(false);
                        switchPlayState(true);
                    }
                }
                startService(intent);
            }
        });

        Bundle extras = getIntent().getExtras();
        // Reads the index into the unfiltered list; the loop below shifts it so that it points
        // into the filtered list.
        current_position = extras.getInt("position");
        final int selected = current_position;

        ArrayList<News> temp = extras.getParcelableArrayList("list");
        list = new ArrayList<>();
        //Items past position 1 with these tags are left out, shifting the selected position
        for (int i = 0; i < temp.size(); i++) {
            News item = temp.get(i);
            // Only items past index 1 can be dropped (the feed inserts its cards from index 2 on),
            // so the first ones are always kept whatever their tag. A dropped item lowers
            // current_position by one only when it sits before the selected item. For example,
            // with position 3 and dropped items at indexes 2 and 5, the result is 2.
            if(i > 1){
                String categoryText = item.getTagText();
                switch (categoryText){
                    case "Concurso":
                        if (i < selected) current_position--;
                        break;
                    case "Lo + Nuevo":
                        if (i < selected) current_position--;
                        break;
                    case "Las Finalistas":
                        if (i < selected) current_position--;
                        break;
                    default:
                        list.add(item);
                }
            } else
            {
                list.add(item);
            }
        }

        // size is cached for the wraparound in loadExtras and onMessageEvent; it must match
        // list.size() after filtering.
        size = list.size();

        // setTransitionName needs API 21, so on older versions the shared image transition gets no
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String transitionName = extras.getString("EXTRA_NEWS_IMAGE_TRANSITION_NAME");

            findViewById(R.id.news_image_im).setTransitionName(transitionName);
        }

        // Replaces the received index with the one adjusted to the filtered list before the extras
        // are reused as fragment arguments.
        extras.remove("position");
        extras.putInt("position",current_position);
        extras = loadExtras(extras);
        // The full list is removed so it is not handed to the fragment; the fragment gets only the
        // current item and its neighbours.
        extras.remove("list");
        NewsDisplayFragment fragment = NewsDisplayFragment.newInstance(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container2, fragment);
        transaction.commit();
    }

    public void initializeViews(){
        appBarLayout =  findViewById(R.id.appBar);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        homeAsUpIndicator = findViewById(R.id.homeAsUp);
        toolbar = findViewById(R.id.toolbar);

        appBarLayout.bringToFront();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View listView = findViewById(R.id.nested);
        listView.bringToFront();
    }

    /**
     * Adds current_news and, when the list has more than 2 items, the titles and photos of the
     * previous and next items. Navigation wraps, so for size 5: position 0 gives prev 4 and next
     * 1, and position 4 gives prev 3 and next 0. A position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public Bundle loadExtras(Bundle extras){
        extras.putParcelable("current_news",list.get(current_position));

        if(list.size() > 2) {
            if (current_position == 0) {
                prevNews = list.get(size - 1);
                nextNews = list.get(1);
            } else if (current_position == size - 1) {
                prevNews = list.get(current_position - 1);
                nextNews = list.get(0);
            } else {
                prevNews = list.get(current_position - 1);
                nextNews = list.get(current_position + 1);
            }

            extras.putString("prev_title", prevNews.getTitle());
            extras.putString("next_title", nextNews.getTitle());
            extras.putString("prev_photo", prevNews.getPhotoURL());
            extras.putString("next_photo", nextNews.getPhotoURL());
        }

        return extras;
    }

    /**
     * The fragment's left/right events (no action) move the page: a true confirmation moves
     * forward and a false one moves back, both wrapping at the ends of the list. RadioService's
     * events, which carry an action, are not steps. Each step is added to the back stack, so Back
     * returns to the earlier item.
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        if (event.getAction() != null) {
            return;
        }
        // Back may have returned to an earlier item, so the step starts from the one shown.
        current_position = getSupportFragmentManager().findFragmentById(R.id.container2).getArguments().getInt("position");
        // Cambiar el contenido del fragmento
        if (event.getConfirmation()) {
            if(current_position != size -1) {
                current_position++;
            } else {
                current_position = 0;
            }
        } else {
            if (current_position !=0) {
                current_position--;
            } else {
                current_position = size - 1;
            }
        }
        Bundle args = new Bundle();
        args.putInt("position", current_position);

        // Scrolls back to the top and expands the app bar so the new item starts at its header
        // image.
        findViewById(R.id.nested).scrollTo(0,0);
        appBarLayout.setExpanded(true);

        NewsDisplayFragment fragment = NewsDisplayFragment.newInstance(loadExtras(args));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container2, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void initializeListeners(){
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                Log.i("AppBar Tag", "Offset " + String.valueOf(i));
            }
        });

        homeAsUpIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Function that returns the instance of the service to check its status
     * @return instance of the service of this activity
     */
    public RadioService getMyService(){return mMyService;}

    /**
     * Function that binds this activity to the service
     */
    public void doBindService(){
        // BIND_AUTO_CREATE creates the service if it is not running. The connection fires
        // asynchronously, so mMyService stays null until onServiceConnected runs, but the binding
        // is registered, to be unbound, from here on.
        Intent intent =new Intent(this, RadioService.class);
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Function that unbinds the connection
     */
    void doUnbindService(){
        unbindService(mConnection);
    }

    /**
     * Connection that keeps the reference to the service up to date
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be
            // cast to the concrete binder to access it directly.
            mMyService = ((RadioService.ServiceBinder)service).getService();
            Intent intent = new Intent(getApplicationContext(), RadioService.class);
            intent.putExtra("fromApp", true);
            intent.setAction(RadioService.ACTION_REQUEST);
            // The REQUEST action is sent on every connect, after mMyService is set.
            startService(intent);

            // Shows the pause icon only when a selected stream is actually playing.
            if(mMyService.isPlaying && mMyService.isStreaming && mMyService.streamingPosition != -1){
                switchPlayState(true);
            }
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mMyService = null;
            mBound = false;
        }
    };

    /**
     * Method that changes the button behavior
     * @param b State of the button (Play-Pause)
     */
    public void switchPlayState(Boolean b){
        if(!b) {
            playButton.setImageResource(R.drawable.black_play);
        } else {
            playButton.setImageResource(R.drawable.black_pause);
        }
    }

    /**
     * Just onStart, be bound in any case
     */
    @Override
    public void onStart() {
        super.onStart();
        doBindService();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds whenever onStart's bind was registered, connected or not; onStart binds again
        // every time.
        if (mBound) {
            doUnbindService();
            mBound = false;
        }
        EventBus.getDefault().unregister(this);
    }
}
