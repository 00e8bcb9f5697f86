/*
 * Shows two city choices over a looping, muted background video and, when one is tapped, saves
 * that city and opens MainActivity. The city is stored as a string under current_city_key in the
 * private "preferences" file, which MainActivity later reads to choose the contest city and the
 * radio stream. onCreate starts the video, onStop pauses it and onStart resumes it.
 */
package com.rentazo.lareina.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentazo.lareina.R;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.helpers.MutedVideoView;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    TextView baqOption, carOption;
    MutedVideoView videoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Judging by the city that onClick saves, textView2 is the Barranquilla option and
        // textView is the Cartagena option.
        baqOption = findViewById(R.id.textView2);
        carOption = findViewById(R.id.textView);
        FontClass.setFont(baqOption, FontClass.HOME_SOURCE, this);
        FontClass.setFont(carOption, FontClass.HOME_SOURCE, this);

        carOption.setOnClickListener(this);
        baqOption.setOnClickListener(this);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) carOption.getLayoutParams();
        RelativeLayout.LayoutParams textViewParams2 = (RelativeLayout.LayoutParams) findViewById(R.id.cartagena_option).getLayoutParams();
        // The bottom margin is 10% of the screen height. Multiplying before dividing keeps integer
        // math from truncating: 10 * 1920 / 100 = 192px, whereas 10/100 alone would give 0.
        textViewParams.bottomMargin = 10 * metrics.heightPixels/100;
        textViewParams2.bottomMargin = 10 * metrics.heightPixels/100;

        carOption.setLayoutParams(textViewParams);
        findViewById(R.id.cartagena_option).setLayoutParams(textViewParams2);
        videoView = findViewById(R.id.videoView);

        // The flag is set only on API levels above KitKat (19).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // Let the window extend beyond the screen edges
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // Plays a raw resource addressed by its numeric id in the URI.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.background_video);
        videoView.setVideoURI(uri);
        // Looping is set in the prepared callback because that is the first point where the
        // MediaPlayer is available.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        videoView.start();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // On first launch, start() is called both in onCreate and here; on later returns this call
        // resumes the video that onStop paused.
        videoView.start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        videoView.pause();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this,MainActivity.class);
        // MainActivity reads this same file and key, and falls back to "Barranquilla" when the key
        // is missing.
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // If the id matches neither case, the editor is applied unchanged and MainActivity still
        // opens with the previously saved city.
        switch (view.getId()){
            case R.id.textView:
                editor.putString(getString(R.string.current_city_key),"Cartagena");
                break;
            case R.id.textView2:
                editor.putString(getString(R.string.current_city_key),"Barranquilla");

                break;
        }
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so MainActivity sees the new city as soon as it starts.
        editor.apply();
        startActivity(intent);
    }




}
