/*
 * Plays radio streams and individual tracks through one ExoPlayer, driven by action intents and
 * read directly by bound clients through ServiceBinder. At creation it requests audio focus,
 * builds the player, and starts a background task that fills radioUrls from a remote XML file, or
 * from two fixed stream URLs if that fails. onStartCommand first reads extras to choose the source
 * (top, hot or streaming) and its URL, then acts on the intent's action. Shared flags (isPrepared,
 * isPlaying, isStreaming, fromApp, isException) tie together the command handler, the player
 * listener and the focus callbacks, and views are updated through EventBus events.
 */
package com.rentazo.lareina.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.rentazo.lareina.App;
import com.rentazo.lareina.helpers.MessageEvent;
import com.rentazo.lareina.helpers.RadioToViewEvent;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RadioService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnErrorListener {
    /**
     * Action strings compared by value in onStartCommand's switch; an intent with any other action
     * only has its extras applied.
     */
    public final static String ACTION_PAUSE = "com.rentazo.lareina.Services.action.PAUSE";
    public final static String ACTION_STOP = "com.rentazo.lareina.Services.action.STOP";
    public final static String ACTION_SWITCH = "com.rentazo.lareina.Services.action.SWITCH";
    public final static String ACTION_PLAY = "com.rentazo.lareina.Services.action.PLAY";
    public final static String ACTION_INIC = "com.rentazo.lareina.Services.action.INIC";
    public final static String ACTION_SEEK = "com.rentazo.lareina.Services.action.EXCEPTION";
    public final static String ACTION_REQUEST = "com.rentazo.lareina.Services.action.REQUEST";

    private final IBinder mBinder = new ServiceBinder();
    private static final String TAG = "xx";
    /**
     * Filled on the getXML worker thread through addUrl and read on the main thread in
     * onStartCommand, hence the synchronized wrapper.
     */
    List<String> radioUrls;
    AudioManager am;
    /**
     * Index into radioUrls of the current stream, or -1 when none; each source flag in
     * onStartCommand sets its own position and resets the other two to -1.
     */
    public int streamingPosition;

    public int hotPosition;
    public int topPosition;
    public ExoPlayer exoPlayer;
    /**
     * True from the first STATE_READY after a prepare until stop, error or focus loss; it decides
     * whether ACTION_PLAY only resumes or prepares a new source.
     */
    public boolean isPrepared;
    public boolean isStreaming;
    /**
     * Recomputed from the extras on each start and cleared after most actions; while true, a focus
     * gain does not resume playback.
     */
    public boolean fromApp;
    public boolean isPlaying;
    /**
     * Set when a transient focus loss pauses playback, so the next focus gain may resume even with
     * no activity visible.
     */
    public boolean isException;
    /**
     * Checked on focus gain: with an activity visible, playback resumes only while this is false.
     */
    public boolean canDuck;
    String audio_streaming;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service Started.");
        // Station URLs load asynchronously on a worker thread; radioUrls can still be empty when
        // the first streaming start arrives.
        radioUrls = Collections.synchronizedList(new ArrayList<>());
        new getXML().execute();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once here; ACTION_REQUEST asks again after ACTION_STOP or a full
        // focus loss has abandoned it.
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        audio_streaming = "";
        canDuck = false;
        fromApp = false;
        isStreaming = false;
        isPrepared = false;
        isException = false;

        hotPosition = -1;
        streamingPosition = -1;
        topPosition = -1;

        TrackSelector trackSelector = new DefaultTrackSelector();
        LoadControl loadControl = new DefaultLoadControl();
        // Created here and released only in onDestroy, so the null checks further down always see
        // this instance.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this), trackSelector, loadControl);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Acts only on the first READY after each prepare; later buffering and ready
                // transitions change nothing here.
                if (!isPrepared) {
                    if (playbackState == Player.STATE_READY) {
                        //the player will transition from a BUFFERING state to a READY state
                        isPrepared = true;
                        isPlaying = true;
                        exoPlayer.setPlayWhenReady(true);
                        if (isStreaming) {
                            Toast.makeText(getApplicationContext(), "Conectado", Toast.LENGTH_LONG).show();
                            EventBus.getDefault().post(new RadioToViewEvent(1, "pause"));
                        }
                        // Duration is in milliseconds, narrowed from long to int for the event.
                        EventBus.getDefault().post(new MessageEvent((int) exoPlayer.getDuration(), "ready"));
                    }
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The player is idle after an error, so the next play prepares the source again.
                isPrepared = false;
                isPlaying = false;
                if (isStreaming)
                    Toast.makeText(getApplicationContext(), "No se pudo conectar", Toast.LENGTH_LONG).show();
                EventBus.getDefault().post(new RadioToViewEvent(1, "play"));
            }

        });

    }

    /**
     * Prepares with the position reset and state kept; playWhenReady is turned on by the listener
     * once READY arrives. An empty url fails inside the player and reaches onPlayerError.
     */
    private void initializeMediaPlayer(String url) {
        MediaSource mediaSource = buildMediaSource(Uri.parse(url));
        //Prepare MediaSource.
        exoPlayer.prepare(mediaSource, true, false);
        if (isStreaming)
            Toast.makeText(getApplicationContext(), "Conectando, por favor espere!", Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent needs an action, since switching on a null String throws
        // NullPointerException.
        String action = intent.getAction();

        Bundle b = intent.getExtras();
        String url = "";
        if (b != null) {
            // getBoolean returns false for a missing key, so fromApp is true only when the extra
            // exists and is true.
            fromApp = b.containsKey("fromApp") && b.getBoolean("fromApp");
            if (b.getBoolean("fromApp")) {
                // The three flags are checked in turn, so if several are true the last one sets
                // url and isStreaming, e.g. fromTop plus fromStreaming plays the stream.
                if (b.getBoolean("fromTop")) {
                    hotPosition = -1;
                    streamingPosition = -1;
                    topPosition = b.getInt("position");
                    isStreaming = false;
                    url = b.getString("url");
                }
                if (b.getBoolean("fromHot")) {
                    streamingPosition = -1;
                    topPosition = -1;
                    hotPosition = b.getInt("position");
                    isStreaming = false;
                    url = b.getString("url");
                }
                if (b.getBoolean("fromStreaming")) {
                    hotPosition = -1;
                    topPosition = -1;
                    streamingPosition = b.getInt("position");
                    isStreaming = true;
                    // Index 0 is the "ubar" station and 1 is "ucar"; before the list is filled
                    // there is no URL, and the player reports the error.
                    url = streamingPosition < radioUrls.size() ? radioUrls.get(streamingPosition) : "";
                }
            }
        } else fromApp = false;

        switch (action) {
            case ACTION_PLAY:
                // Once prepared, play only resumes; otherwise a new source is built from url,
                // which is empty without a fromApp extra.
                if (isPrepared) {
                    isPlaying = true;
                    exoPlayer.setPlayWhenReady(true);
                    EventBus.getDefault().post(new MessageEvent(1, "play"));
                    if (isStreaming) {
                        EventBus.getDefault().post(new RadioToViewEvent(1, "pause"));
                    } else {

                        EventBus.getDefault().post(new RadioToViewEvent(1, "play"));
                    }

                } else {
                    initializeMediaPlayer(url);

                }
                fromApp = false;
                break;
            case ACTION_PAUSE:
                if (exoPlayer != null) {
                    isPlaying = false;
                    exoPlayer.setPlayWhenReady(false);
                    fromApp = false;
                    isException = false;
                } else fromApp = false;
                break;

            // Stopping requires a new prepare before playing again; only the position of the
            // active kind is reset to -1, and hotPosition always is.
            case ACTION_STOP:
                if (exoPlayer != null) {
                    exoPlayer.stop();
                    isPlaying = false;
                    isPrepared = false;
                    am.abandonAudioFocus(this);
                    if (isStreaming) {
                        streamingPosition = -1;
                    } else {
                        topPosition = -1;
                    }
                    hotPosition = -1;
                    fromApp = false;

                }
                break;

            // Unlike ACTION_PLAY, this prepares the new url even when a source is already
            // prepared, stopping the current one first.
            case ACTION_SWITCH:
                if (exoPlayer != null) {

                    exoPlayer.stop();
                    isPlaying = false;
                    isPrepared = false;
                    initializeMediaPlayer(url);
                    fromApp = false;
                }
                break;

            case ACTION_INIC:
                fromApp = false;

                break;
            case ACTION_SEEK:
                // Seek target in milliseconds; without the extra it seeks to the start.
                exoPlayer.seekTo(intent.getIntExtra("position_to_seek", 0));
                Log.d(TAG, "sent pos: " + intent.getIntExtra("position_to_seek", 0));
                break;

            // Looks up the AudioManager again and requests focus, which may deliver
            // AUDIOFOCUS_GAIN to onAudioFocusChange.
            case ACTION_REQUEST:
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                fromApp = false;
                am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                break;
        }

        // The system will not recreate the service after killing it; a new start intent is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The released player cannot be used again, which matches the service ending here.
        exoPlayer.release();
        am.abandonAudioFocus(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        if (exoPlayer != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only if playback is paused and not just commanded from the app:
                    // immediately when an activity is visible and ducking is off, otherwise only
                    // after a transient loss flagged isException.
                    if (!isPlaying && !fromApp) {
                        if (App.isActivityVisible()) {
                            if (!canDuck) {
                                isPlaying = true;
                                exoPlayer.setPlayWhenReady(true);
                                if (isStreaming) {
                                    EventBus.getDefault().post(new RadioToViewEvent(1, "pause"));
                                } else {

                                    EventBus.getDefault().post(new RadioToViewEvent(1, "play"));
                                }
                            }
                        } else if (isException) {
                            isPlaying = true;
                            exoPlayer.setPlayWhenReady(true);
                            if (isStreaming) {
                                EventBus.getDefault().post(new RadioToViewEvent(1, "pause"));
                            } else {
                                EventBus.getDefault().post(new RadioToViewEvent(1, "play"));
                            }
                            isException = false;

                        }
                    }
                    fromApp = false;
                    break;
                // A permanent loss stops the player and drops preparation, so the next ACTION_PLAY
                // prepares the source again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    exoPlayer.stop();
                    isPlaying = false;
                    isPrepared = false;
                    am.abandonAudioFocus(this);
                    EventBus.getDefault().post(new RadioToViewEvent(1, "play"));
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only a loss that actually paused playback marks isException, so focus gain
                    // later resumes what was playing and nothing else.
                    if (isPlaying) {
                        exoPlayer.setPlayWhenReady(false);
                        isPlaying = false;
                        EventBus.getDefault().post(new RadioToViewEvent(1, "play"));
                        isException = true;
                    } else {
                        fromApp = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Only clears canDuck; the player keeps playing.
                    canDuck = false;
                    break;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Returned by onBind so bound clients reach this service's public fields and player directly.
     */
    public class ServiceBinder extends Binder {
        public RadioService getService() {
            // Return this instance of RadioService so clients can call public methods
            return RadioService.this;
        }
    }

    //Builds an extractor-based MediaSource for the given uri
    private MediaSource buildMediaSource(Uri uri) {
        // Sends "ua" as the HTTP user agent; the null handler and listener mean no load events are
        // reported.
        return new ExtractorMediaSource(uri, new DefaultHttpDataSourceFactory("ua"),
                new DefaultExtractorsFactory(), null, null);
    }

    /**
     * A missing node still adds an entry (the given url), so each station keeps its index; e.g. a
     * file without "ubar" puts "" at index 0 and the "ucar" URL at index 1.
     */
    public void addUrl(Node radios, String url) {
        if (radios != null) {
            String station = radios.getTextContent();
            radioUrls.add(station);
        } else {
            radioUrls.add(url);
        }
    }

    /**
     * AsyncTask whose doInBackground runs off the main thread; it fills radioUrls and returns
     * nothing.
     */
    private class getXML extends AsyncTask<Object, Object, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... values) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations so the remote file cannot pull in external entities
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Fallback when the parser lacks the DOCTYPE feature: entity references are at
                // least left unexpanded.
                dbf.setExpandEntityReferences(false);
            }

            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                URL url = new URL("https://radio-station.example/appmovil/stations.xml");

                Document doc;
                // try-with-resources closes the network stream even if parsing throws.
                try (InputStream in = url.openStream()) {
                    doc = db.parse(new InputSource(in));
                }

                // item(0) returns null when the tag is absent, and addUrl then stores "".
                Node radio1 = doc.getElementsByTagName("ubar").item(0);
                addUrl(radio1, "");
                Node radio2 = doc.getElementsByTagName("ucar").item(0);
                addUrl(radio2, "");
                Log.d("Service Log", "I'm here");

            } catch (ParserConfigurationException | IOException | SAXException e) {
                e.printStackTrace();
                // On any fetch or parse failure no station has been added yet, so these two fixed
                // URLs become indexes 0 and 1; both paths leave exactly two entries.
                addUrl(null, "https://master.letio.com/getMD.aspx?gs=9106&streamType=iceDirectMP3&redir=1");
                addUrl(null, "https://master.letio.com/getMD.aspx?gs=9152&streamType=iceDirectMP3&redir=1");
                Log.e("Service Log", e.getMessage());

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

        }

        @Override
        protected void onCancelled() {

        }
    }
}
