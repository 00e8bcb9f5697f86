/*
 * Shows one contest item in a title-less dialog. The item comes from the "contest" parcelable in
 * the arguments, and onCreate caches its date and content. onCreateView then fills a text view
 * with the title and content, and loads the first entry of the item's web content into a
 * JavaScript-enabled web view. A checkbox fades that web view in and out. A terms link is added
 * when terms are present. onCreateView reads the contest without a null check, so the arguments
 * are expected to carry it.
 */
package com.rentazo.lareina.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.rentazo.lareina.R;
import com.rentazo.lareina.activities.MainActivity;
import com.rentazo.lareina.helpers.FontClass;
import com.rentazo.lareina.models.News;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContestFragment extends DialogFragment  {

    MainActivity mainActivity;
    News contest;
    String date, content;
    TextView titleTv, contentTv, dateTv;
    WebView contentWv;
    AppCompatCheckBox checkBox;

    /**
     * Lazily matches "width" plus the shortest run up to the next space. For example, in `<iframe
     * width="560" height="315" ...>` it matches `width="560" `, and the replaceAll below turns
     * that into `width="100%" `. An attribute with no space after it is not matched.
     */
    private static final Pattern WIDTH_PATTERN = Pattern.compile("width(.+?) ");
    private static final Pattern HEIGHT_PATTERN = Pattern.compile("height(.+?) ");



    public ContestFragment() {
        // Required empty public constructor
    }


    /**
     * The bundle is kept as the fragment's arguments, so it survives re-creation; onCreate reads
     * the "contest" key from it.
     */
    public static ContestFragment newInstance(Bundle args) {
        ContestFragment fragment = new ContestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast assumes the host activity is MainActivity; any other host throws
            // ClassCastException here.
            mainActivity = (MainActivity) getActivity();
            if(getArguments()!=null){
                contest = getArguments().getParcelable("contest");
                if(contest!=null){
                    date = contest.getDate();
                    content = contest.getContent();
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contest, container, false);

        // A window feature must be requested before the window gets its content, which is why this
        // happens while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.rounded_corners);

        checkBox = view.findViewById(R.id.checkBox);
        contentWv = view.findViewById(R.id.webView);
        contentTv = view.findViewById(R.id.content_contest);
        dateTv = view.findViewById(R.id.date_tv);
        titleTv = view.findViewById(R.id.titleTv);

        contentTv.setText(content);
        dateTv.setText(date);

        FontClass.setFont(dateTv, FontClass.MEDIUM_SOURCE, mainActivity);
        FontClass.setFont(titleTv, FontClass.BOLD_SOURCE, mainActivity);
        LinearLayout contestForm = view.findViewById(R.id.contest_form);

        // The getContent() value is read again here rather than reusing the cached field, with the
        // "ESPACIOWEB" marker removed. For example, content "Premios ESPACIOWEB" becomes "Premios
        // ", and trim() drops that trailing space from the joined text.
        String title = contest.getTitle();
        String awards = contest.getContent();
        awards = awards.replace("ESPACIOWEB", "");

        contentTv.setText((title + "\n\n" + awards).trim());

        // JavaScript is turned on so scripts in the embedded markup can run.
        contentWv.getSettings().setJavaScriptEnabled(true);
        // Only the first string of the web content list is shown; the rest are ignored.
        if (contest.getContentWeb() != null && !contest.getContentWeb().isEmpty()) {
            String webData = contest.getContentWeb().get(0);
            Matcher matcher = WIDTH_PATTERN.matcher(webData);
            webData = matcher.replaceAll("width=\"100%\" ");
            Matcher heightMatcher = HEIGHT_PATTERN.matcher(webData);
            webData = heightMatcher.replaceAll("height=\"500\"");
            // A body tag with a background colour is put in front, since the stored markup is a
            // fragment rather than a full page.
            webData = "<body bgcolor=\"#F0CD00\">" + webData;
            // Loaded with a base URL, so a '#' or '%' in the markup is taken as it is and does not
            // cut or alter the page as it would in loadData's data: URL.
            contentWv.loadDataWithBaseURL(null, webData, "text/html", "UTF-8", null);
        } else {
            // With no web content there is nothing to reveal, so the toggle is hidden.
            checkBox.setVisibility(View.GONE);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking fades the web view in and shows it, while unchecking fades it out
                    // and removes it from the layout.
                    contentWv.setAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                    contentWv.setVisibility(View.VISIBLE);
                } else {
                    contentWv.setAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                    contentWv.setVisibility(View.GONE);
                }
            }
        });


        TextView termsTv = view.findViewById(R.id.termsTv);
        FontClass.setFont(termsTv, FontClass.BOLD_SOURCE, getActivity());

        // The terms row is hidden when there is no value to link to.
        if (contest.getContestTerms() == null || contest.getContestTerms().isEmpty()) {
            termsTv.setVisibility(View.GONE);
        } else {
            // Without LinkMovementMethod the anchor would be drawn but would not respond to taps.
            termsTv.setMovementMethod(LinkMovementMethod.getInstance());
            String text = "<a href=\"https://" + contest.getContestTerms() + "\">Términos y Condiciones</a>";
            // The flags overload of Html.fromHtml exists only from API 24 (N); older devices use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                termsTv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else {
                termsTv.setText(Html.fromHtml(text));
            }
        }

        return view;
    }

}
