/*
 * Shows one news item inside the host activity. onCreate unpacks a Parcelable News, and
 * initializeViews turns its text into a column of alternating text blocks and WebView blocks. The
 * text is split at a divider marker, and each piece is paired with the entry at the same position
 * in the item's web content list. Each web entry is shown as an Instagram embed, a YouTube iframe
 * or HTML with its widths adjusted. The header image loads into a view owned by the activity, and
 * the left, right and share controls either post EventBus messages or send the news URL.
 */
package com.rentazo.lareina.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.rentazo.lareina.R;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.helpers.MessageEvent;
import com.rentazo.lareina.models.News;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class NewsDisplayFragment extends Fragment implements View.OnClickListener {
    /**
     * Matches any HTML entity, named or numeric, such as "&amp;" or "&#8220;". removeWeirdText
     * turns each one into a double quote, so "&#8220;Hola&#8221;" becomes "\"Hola\"".
     */
    private static final Pattern WEIRD_TEXT = Pattern.compile("&(#?\\w+);");
    private static final Pattern DIVIDER_TEXT = Pattern.compile("ESPACIOWEB");
    /**
     * Matches from "width" up to the next space, so in <img width="640" height="360"> it covers
     * width="640" plus the space after it.
     */
    private static final Pattern WIDTH_PATTERN = Pattern.compile("width(.+?) ");
    /**
     * Matches each bracketed run such as "[gallery ids=1,2]". The trailing lazy group adds
     * nothing, so removing matches turns "a [x] b" into "a  b".
     */
    private static final Pattern GALLERY_PATTERN = Pattern.compile("(\\[(.*?)\\].*?)");
    /**
     * Group 1 is the src value up to the first whitespace or '>', with any quotes kept.
     */
    private static final Pattern VIDEO_REGEX = Pattern.compile("src=(.+?)[\\s>]",Pattern.CASE_INSENSITIVE);
    private static final Pattern INSTAGRAM_REGEX = Pattern.compile("https://www\\.instagram\\.com/p/(.+?)/",Pattern.CASE_INSENSITIVE);
    /**
     * Set only when the arguments hold a non-null "current_news"; otherwise the content fields
     * below stay null.
     */
    News this_news;
    private int position;
    TextView titleTv, dateTv, contentTv;
    LinearLayout linear;
    ImageView news_image, next, prev;
    Button shareButton;
    String content, title, url;
    String photo_url;
    String date;
    /**
     * Web blocks, in order, one for each place where the divider marker splits the text.
     */
    ArrayList<String> webContents;
    public NewsDisplayFragment() {
        // Required empty public constructor
    }


    /**
     * Copies the caller's bundle into a fresh one, so later puts or removals on the caller's
     * bundle do not change this fragment's arguments.
     */
    public static NewsDisplayFragment newInstance(Bundle args) {
        NewsDisplayFragment fragment = new NewsDisplayFragment();
        Bundle arguments = new Bundle();
        arguments.putAll(args);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this_news = getArguments().getParcelable("current_news");

            if(this_news!= null) {
                photo_url = this_news.getPhotoURL();
                url = this_news.getNewsURL();
                title = this_news.getTitle();
                content = this_news.getContent();
                date = this_news.getDate();
                position = getArguments().getInt("position");
                webContents = this_news.getContentWeb();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news_display, container, false);
        // Must run before initializeListeners, which reads the shareButton field assigned here.
        initializeViews(view);
        initializeListeners(view);
        return view;
    }

    private String removeWeirdText(String text){
        return WEIRD_TEXT.matcher(text).replaceAll("\"");
    }

    public void initializeListeners(View view){
        view.findViewById(R.id.left).setOnClickListener(this);
        view.findViewById(R.id.right).setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    public void initializeViews(View view){
        // init views

        dateTv = view.findViewById(R.id.news_date);
        dateTv.setText(date);
        linear = view.findViewById(R.id.linear);

        // Looked up in the activity rather than in this fragment's view, so the header image
        // belongs to the host layout.
        news_image = getActivity().findViewById(R.id.news_image_im);

        shareButton = view.findViewById(R.id.shareButton);
        titleTv = view.findViewById(R.id.news_title);

        titleTv.setText(removeWeirdText(title));
        String weird = removeWeirdText(content).trim();
        // Entities are replaced first, then surrounding whitespace is trimmed, then bracketed runs
        // are stripped.
        String contentWithoutGallery = GALLERY_PATTERN.matcher(weird).replaceAll("");

        // Counts every divider occurrence; the count picks one of the three layouts below.
        Matcher divMatcher = DIVIDER_TEXT.matcher(contentWithoutGallery);

        int count = 0;

        while(divMatcher.find()){
            count++;
        }


        // String.split drops trailing empty strings, so there can be fewer parts than markers plus
        // one: "x ESPACIOWEB y" gives ["x ", " y"], but "x ESPACIOWEB" gives only ["x "].
        String[] contentParts = contentWithoutGallery.split("ESPACIOWEB");



        // With exactly one marker, each web content entry is placed and paired with the text part
        // at the same position.
        if(count == 1){
            for(int i =0; i < webContents.size(); i++){
                // Both blocks are inserted at childCount minus two, and the text goes in second,
                // so it lands before its web block. With existing children A and B, the first pass
                // gives [T, W, A, B] and the next gives [T, W, T2, W2, A, B].
                int index = linear.getChildCount();

                loadContentWv(webContents.get(i), index);
                if(contentParts.length > 0){
                    loadContentTv(contentParts[i], index);
                }
            }
            // The text after the last web block.
            if(contentParts.length > webContents.size()){
                // A part left after the paired ones goes just before the last two children.
                loadContentTv(contentParts[webContents.size()], linear.getChildCount());
            }
        }else if(count == 0){
                // With no marker, the whole cleaned text becomes one text block.
                int index = linear.getChildCount();

                loadContentTv(contentWithoutGallery, index);
        }else {


        // With several markers, this expects at least count web content entries, one for each
        // marker.
        for(int i = 0; i < count ; i++){
            int index = linear.getChildCount();
            loadContentWv(webContents.get(i), index);
            loadContentTv(contentParts[i], index);

        }
        // The text after the last divider.
        if(contentParts.length > count){
            // Same rule for the text after the last pair, indexed by the marker count.
            loadContentTv(contentParts[count], linear.getChildCount());
        }}

        // Load Image
        Picasso.with(getActivity()).load(photo_url).memoryPolicy(MemoryPolicy.NO_CACHE).into((news_image), new Callback() {
            @Override
            public void onSuccess() {
                // Success and failure both release the activity's postponed enter transition, so
                // it starts whether or not the image loads.
                scheduleStartPostponedTransition();
            }
            @Override
            public void onError() {
                scheduleStartPostponedTransition();
            }
        });

        //Set font to textviews
        FontClass.setFont(titleTv, FontClass.BOLD_SOURCE, getActivity());
        FontClass.setFont(dateTv, FontClass.MEDIUM_SOURCE, getActivity());
        FontClass.setFont(contentTv, FontClass.REGULAR_SOURCE, getActivity());
        next = view.findViewById(R.id.nextImage);
        prev = view.findViewById(R.id.prevImage);

        TextView prev_title = view.findViewById(R.id.prevTitle);
        // The neighbor titles come straight from the arguments and get the same entity cleanup as
        // the main title.
        String prev_text = getArguments().getString("prev_title");
        prev_title.setText(removeWeirdText(prev_text));

        TextView next_title = view.findViewById(R.id.nextTitle);
        String next_text = getArguments().getString("next_title");
        next_title.setText(removeWeirdText(next_text));

        FontClass.setFont(view.findViewById(R.id.prevTitle), FontClass.BOLD_SOURCE, getActivity());
        FontClass.setFont(view.findViewById(R.id.prevText), FontClass.BOLD_SOURCE, getActivity());
        FontClass.setFont(view.findViewById(R.id.nextTitle), FontClass.BOLD_SOURCE, getActivity());
        FontClass.setFont(view.findViewById(R.id.nextText), FontClass.BOLD_SOURCE, getActivity());

        // One transparent rounded rectangle with a corner radius of 10 pixels is shared as the
        // background of both neighbor thumbnails.
        GradientDrawable shape =  new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.TRANSPARENT);
        shape.setCornerRadius(10);
        prev.setBackground(shape);
        next.setBackground(shape);

        String url = getArguments().getString("prev_photo");
        // Neighbor thumbnails load with Picasso's default caching, while the header image skips
        // the memory cache.
        Picasso.with(getActivity()).load(url).into(prev);

        String url2 = getArguments().getString("next_photo");
        Picasso.with(getActivity()).load(url2).into(next);
    }

    @Override
    public void onClick(View v) {
        // Both arrows post a type-0 MessageEvent; the confirmation flag is false for left and true
        // for right, and subscribers read direction from that flag.
        switch (v.getId()){
            case R.id.left:
                EventBus.getDefault().post(new MessageEvent(0, false));
                break;
            case R.id.right:
                EventBus.getDefault().post(new MessageEvent(0, true));
                break;
            case R.id.shareButton:
                // Sends the news URL as plain text through a chooser, so the user picks the target
                // app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share URL");
                sendIntent.putExtra(Intent.EXTRA_TEXT, this.url);
                startActivity(Intent.createChooser(sendIntent, "Comparte esta noticia"));
                break;
        }
    }

    private void scheduleStartPostponedTransition() {
        // Resumes the enter transition that the host FragmentActivity postponed.
        getActivity().supportStartPostponedEnterTransition();
    }

    /**
     * Inflates a new TextView for each block and inserts it at index minus two, the same slot rule
     * that loadContentWv uses.
     */
    void loadContentTv(String content, int index){
        TextView contentTv = (TextView) View.inflate(getActivity(), R.layout.content_textview, null);
        contentTv.setText(content);
        FontClass.setFont(contentTv, FontClass.REGULAR_SOURCE, getActivity());

        linear.addView(contentTv, index - 2);
    }

    /**
     * JavaScript is enabled so that embed scripts and player iframes in the loaded HTML can run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void loadContentWv(String content, int index){
        WebView contentWv = (WebView) View.inflate(getActivity(), R.layout.content_webview, null);

        contentWv.getSettings().setJavaScriptEnabled(true);

        // Instagram post HTML gets the platform embed script appended so it renders as an embedded
        // post.
        if(content.contains("https://www.instagram.com/p/")){
            contentWv.loadDataWithBaseURL(null, content + "<script async defer src=\"https://platform.instagram.com/en_US/embeds.js\"></script>" , "text/html", "UTF-8", null);


        }else if(content.contains("youtube.com")){
                // Builds a full-width, 200-pixel-high iframe whose src is the first VIDEO_REGEX
                // capture in the block.
                contentWv.loadDataWithBaseURL(null, "<iframe  class=\"youtube-player\" " +
                        "width=\"100%\" height=\"200\" " +
                        "src=" + getTagValues(content, VIDEO_REGEX).get(0) +" gesture=\"media\" " + "allow=\"encrypted-media\"" +
                        " frameborder=\"0\" allowfullscreen=\"0\"/>", "text/html", "UTF-8", null);

        }else{
            // Change width for image size
            Matcher widthMatcher = WIDTH_PATTERN.matcher(content);
            // For any other HTML, each width attribute is forced to 100% so it fits the WebView.
            String newContent = widthMatcher.replaceAll("width=\"100%\" ");
            contentWv.loadDataWithBaseURL(null, newContent, "text/html", "UTF-8", null);

        }
        linear.addView(contentWv, index - 2);
    }

    /**
     * Returns group 1 of every match in order, or an empty list when nothing matches.
     */
    private static List<String> getTagValues(final String str, final Pattern pattern) {
        final List<String> tagValues = new ArrayList<String>();
        final Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            tagValues.add(matcher.group(1));
        }
        return tagValues;
    }

}
