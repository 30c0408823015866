/*
 * Shows a dialog with details for one movie or show, chosen by an ID and a type passed in through
 * the fragment arguments. onCreate reads those arguments. onCreateView builds the view and asks
 * NetFilmClient for the details, and for the type "show" it also asks for the episode list that
 * fills the spinner. When the stream button is pressed, a links request is sent for the movie ID
 * or for the selected episode's ID, and on a reply the player activity starts only if the active
 * network is Wi-Fi. The episode list, the title and the progress dialog flag are fields shared by
 * the asynchronous callbacks and the click handler.
 */
package ch.lordaro.mtel.selfcare.fragments.netfilm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.NetFilmClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.VideoPlayerActivity;
import ch.lordaro.mtel.selfcare.data.EpisodeBean;
import ch.lordaro.mtel.selfcare.data.VideoDetailsBean;
import ch.lordaro.mtel.selfcare.data.VideoLinksBean;
import ch.lordaro.mtel.selfcare.util.BasicUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click listener for the close and stream buttons, so onClick chooses what
 * to do by the ID of the clicked view.
 */
public class VideoDetailDialogFragment extends DialogFragment implements View.OnClickListener
{

    // -----------------------------------------------------------------------------------------------------------------
    // GLOBAL VARIABLES
    // -----------------------------------------------------------------------------------------------------------------

    private LinearLayout llVideoDetailsContent;
    private ImageButton ibClose;
    private Button btnStartStreaming;
    private TextView tvTitle;
    private ImageView ivCover;
    private Spinner spShowEpisodes;
    /**
     * Rebuilt on each episode reply from episodesList in the same order, so a spinner position is
     * also an index into episodesList; onClick relies on this to find the episode ID.
     */
    private ArrayAdapter<String> spinnerEpisodesAdapter;
    private TextView tvRatingValue, tvGlumci, tvProducent, tvScenario, tvDescription;

    /**
     * Set from the arguments in onCreate, or -1 if the key is absent; used for the details request
     * and, as a string, for the episodes request.
     */
    private int videoID;
    /**
     * Compared case-insensitively with "show" and "movie"; when streaming, any value other than
     * "movie" is treated as a show.
     */
    private String videoTYPE;
    /**
     * Set by updateGUIWithData and sent to the player as the title; it is still null if streaming
     * starts before the details reply.
     */
    private String videoTitle;

    private ProgressDialog progressDialog;
    /**
     * Stops a second progress dialog from being stacked; only stopProgressDialog resets it, and
     * the details, links and episode callbacks call that.
     */
    private boolean isProgressDialogRunning = false;
    /**
     * Starts empty rather than null, so the size check in onClick already works before the episode
     * reply replaces it.
     */
    private List<EpisodeBean> episodesList = new ArrayList<>();
    private List<String> spinnerList = new ArrayList<>();


    // -----------------------------------------------------------------------------------------------------------------
    // CONTRUCTORS / RETURN NEW INSTANCE
    // -----------------------------------------------------------------------------------------------------------------

    public static VideoDetailDialogFragment newInstance(int videoID, String videoTYPE)
    {
        VideoDetailDialogFragment dialogFragment = new VideoDetailDialogFragment();
        // Passing the values in a Bundle lets the framework recreate the fragment with the same ID
        // and type; the keys must match the ones read in onCreate.
        Bundle args = new Bundle();
        args.putInt("ARG_VIDEO_ID", videoID);
        args.putString("ARG_VIDEO_TYPE", videoTYPE);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // ON CREATE
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DLog("onCreateView");

        // Without arguments, the ID stays 0 and the type stays null.
        if (getArguments() != null)
        {
            videoID = getArguments().getInt("ARG_VIDEO_ID", -1);
            videoTYPE = getArguments().getString("ARG_VIDEO_TYPE", null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The details request is sent on each view creation, so it runs again if the view is
        // rebuilt.
        View view = inflater.inflate(R.layout.dialog_fragment_video_details, container, false);
        initGUI(view);
        startGETRequest_VideoDetails(videoID, videoTYPE);

        // The type is dereferenced here, so the arguments must carry a non-null type.
        if (videoTYPE.equalsIgnoreCase("show"))
        {
            spShowEpisodes.setVisibility(View.VISIBLE);
            // The episodes request takes the ID as a string, so 42 is sent as "42".
            startGETRequest_ShowEpisodes( "" + videoID );
        }
        else
        {
            setGUIForNoEpisodes();
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; this runs on the dialog before its content view is set, which
        // requestWindowFeature requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    // -----------------------------------------------------------------------------------------------------------------
    // HANDLE EVENTS
    // -----------------------------------------------------------------------------------------------------------------

    private void ____________HANDLE_EVENTS____________(){}

    @Override
    public void onClick(View view)
    {
        // Dispatch by view ID works only because initGUI registers this listener on exactly these
        // two buttons.
        switch (view.getId())
        {
            case R.id.ibCloseDetail:
                DLog("onClick -> btnStartStreaming");
                dismiss();
                break;

            case R.id.btnStartStreamingDetail:
                DLog("onClick -> btnStartStreaming");
                // A movie streams under its own ID, while a show streams under the ID of one
                // episode.
                if(videoTYPE.equalsIgnoreCase("movie"))
                {
                    startGETRequest_VideoLinks(videoID, videoTYPE);
                }
                else // Show episode
                {
                    // Returns -1 when nothing is selected, which the check below rejects.
                    int position = spShowEpisodes.getSelectedItemPosition();
                    // If the episodes have not loaded yet or came back empty, the press is ignored
                    // and only logged.
                    if(episodesList != null && episodesList.size() > 0 && position >= 0)
                    {
                        // Index works because the spinner adapter was built from episodesList in
                        // the same order.
                        int episodeID = episodesList.get(position).getId();
                        startGETRequest_VideoLinks(episodeID, videoTYPE);
                    }
                    else
                    {
                        DLog("ERR-7532 - episodesList not loaded yet!");
                    }

                }



                break;
        }
    }



    // -----------------------------------------------------------------------------------------------------------------
    // GUI
    // -----------------------------------------------------------------------------------------------------------------

    private void ____________GUI____________(){}


    private void initGUI(View view)
    {
        llVideoDetailsContent = view.findViewById(R.id.llVideoDetailsContent);
        ibClose = view.findViewById(R.id.ibCloseDetail);
        btnStartStreaming = view.findViewById(R.id.btnStartStreamingDetail);
        tvTitle = view.findViewById(R.id.tvTitleDetail);
        tvRatingValue = view.findViewById(R.id.tvRatingValueDetails);
        tvGlumci = view.findViewById(R.id.tvGlumciDetails);
        tvProducent = view.findViewById(R.id.tvProducentDetails);
        tvScenario = view.findViewById(R.id.tvScenarioDetails);
        tvDescription = view.findViewById(R.id.tvDescriptionDetail);
        ivCover = view.findViewById(R.id.ivCoverDetail);
        spShowEpisodes = view.findViewById(R.id.spShowEpisodes);

        // INVISIBLE keeps the layout space but hides the empty fields until updateGUIWithData
        // shows them; the texts and cover are cleared so nothing stale appears.
        llVideoDetailsContent.setVisibility(View.INVISIBLE);
        tvTitle.setText("");
        tvRatingValue.setText("");
        tvGlumci.setText("");
        tvProducent.setText("");
        tvScenario.setText("");
        tvDescription.setText("");
        ivCover.setImageDrawable(null);

        ibClose.setOnClickListener(this);
        btnStartStreaming.setOnClickListener(this);

    }

    private void updateGUIWithData( VideoDetailsBean videoDetails )
    {

        // A null bean leaves the content hidden, because the visibility change is inside this
        // check.
        if(videoDetails != null)
        {
            llVideoDetailsContent.setVisibility(View.VISIBLE);

            String title = videoDetails.getTitle();
            String year = "" + (videoDetails.getYear() <= 0 ? "-" : videoDetails.getYear());
            String rating = videoDetails.getRate_value();
            String glumci = videoDetails.getGlumci();
            String producent = videoDetails.getProducent();
            String scenario = videoDetails.getScenario();
            String descStr = videoDetails.getDescription();
            String cover_url = videoDetails.getCover();

            // Missing or empty text fields are shown as "-" instead of a blank, for example a null
            // rating shows "-".
            if(title == null || title.isEmpty())
                title = "-";

            if(rating == null || rating.isEmpty())
                rating = "-";

            if(glumci == null || glumci.isEmpty())
                glumci = "-";

            if(producent == null || producent.isEmpty())
                producent = "-";

            if(scenario == null || scenario.isEmpty())
                scenario = "-";

            // fromHtml turns markup in the description into styled text; a null description clears
            // the view instead.
            if(descStr != null)
            {
                Spanned description = android.text.Html.fromHtml(descStr);
                tvDescription.setText(description);
            }
            else
                tvDescription.setText("");


            // Get string resources
            String text_GLUMCI = getResources().getString(R.string.text_GLUMCI);
            String text_PRODUCENT = getResources().getString(R.string.text_PRODUCENT);
            String text_SCENARIO = getResources().getString(R.string.text_SCENARIO);

            // Stored so the player can receive the title later, including "-" when the title was
            // missing.
            videoTitle = title;
            tvTitle.setText( title );
            tvRatingValue.setText( rating );
            // Each label comes from a string resource and is joined to its value with a space, for
            // example label plus " -" when the value is missing.
            tvGlumci.setText( text_GLUMCI + " " + glumci );
            tvProducent.setText( text_PRODUCENT + " " + producent );
            tvScenario.setText( text_SCENARIO + " " + scenario );

            // The cover value is a file name that gets appended to a fixed base address; when it
            // is null, ivCover stays empty.
            if( cover_url != null )
            {
                String coverUrl = "http://www.videoservice.example/covers/" + cover_url;

                if (ivCover != null)
                {
                    // Picasso loads the image asynchronously and shows the placeholder drawable
                    // until the download finishes.
                    Picasso.with(ivCover.getContext())
                            .load(coverUrl)
                            .placeholder(R.drawable.main_netfilm)
                            .into(ivCover);
                }
            }

        }

    }

    private void setGUIForNoEpisodes()
    {
        // GONE removes the spinner from the layout, so no space is kept for it when there are no
        // episodes.
        spShowEpisodes.setVisibility(View.GONE);
    }


    private void showMessageWiFiNotAvailable()
    {
        // getContext is null when the fragment is detached; in that case no alert is shown.
        Context context = getContext();

        if(context != null)
        {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
            dlgAlert.setTitle(context.getString(R.string.dialog_title_info));
            dlgAlert.setMessage("WiFi NOT connected! Streaming is available throw WiFi Only!");
            dlgAlert.setPositiveButton(context.getString(R.string.btn_OK), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The OK button only closes the alert; nothing else happens.
                    dialog.cancel();
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();
        }

    }

    // -----------------------------------------------------------------------------------------------------------------
    // OTHER
    // -----------------------------------------------------------------------------------------------------------------

    private void ____________OTHER____________(){}

    private void startGETRequest_VideoDetails(final int videoID, final String videoTYPE)
    {
        DLog("startGETRequest_VideoDetails");

        // The reply comes back through the callback; the fragment may no longer be attached by
        // then.
        NetFilmClient.getInstance().request_VIDEO_DETAILS(videoID, videoTYPE, new NetFilmClient.OnResponse_VIDEO_DETAILS()
        {
            @Override
            public void onResponse_VIDEO_DETAILS(VideoDetailsBean videoDetails)
            {
                // Runs before the isAdded check, so the progress dialog closes even if the
                // fragment has been detached.
                stopProgressDialog();

                DLog("onResponse_VIDEO_DETAILS");

                // Touching views or resources after detaching would fail, so both the update and
                // the error alert are skipped then.
                if(isAdded())
                {
                    if (videoDetails != null)
                    {
                        updateGUIWithData(videoDetails);
                    }
                    else
                    {
                        // An empty details reply shows an alert with code 8001 and the no-details
                        // message.
                        Context context = getContext();

                        // Show message to the user
                        new BasicUtils().showAlertMessage(context, 8001, R.string.err_msg_noDetailsForVideo, null);
                        DLog("ERROR for videoID " + videoID + ", Ne postoje detalji o odabranome filmu ili seriji!");
                    }
                }

            }


        });

    }


    private void startGETRequest_VideoLinks(final int videoID, final String videoTYPE)
    {
        DLog("startGETRequest_VideoLinks");

        // The ID is the movie ID or the selected episode ID, depending on where onClick called
        // this.
        NetFilmClient.getInstance().request_VIDEO_LINKS(videoID, videoTYPE, new NetFilmClient.OnResponse_VIDEO_LINKS()
        {
            @Override
            public void onResponse_VIDEO_LINKS(VideoLinksBean videoLinksBean)
            {
                // Unlike the details callback, this one has no isAdded check, so the code below
                // can run after detaching.
                stopProgressDialog();
                DLog("onResponse_VIDEO_LINKS");

                if(videoLinksBean != null)
                {
                    // Streaming is allowed over WiFi only
                    if(isWiFiConnected())
                    {
                        // Only the HLS link from the reply is passed on to the player.
                        startVideoPlayerActivity( videoLinksBean.getHls_link() );
                    }
                    else
                    {
                        showMessageWiFiNotAvailable();
                    }

                } // if
                else
                {
                    // An empty links reply is only logged; the user gets no message.
                    Context context = getContext();
                    if (context == null)
                        DLog("context == NULL");
                }

            } // onResponse_VIDEO_LINKS

            @Override
            public void onResponse_VIDEO_LINKS_NOTLOGEDIN()
            {
                // This callback does not close the progress dialog; it only shows the
                // not-logged-in alert with code 8001.
                Context context = getContext();

                // Show message to the user
                new BasicUtils().showAlertMessage(context, 8001, R.string.err_msg_notLogedIN, null);
                DLog("ERROR for videoID " + videoID + ", Trebate biti prijavljeni da biste mogli gledati video!");
            } // onResponse_VIDEO_LINKS_NOTLOGEDIN

        });

    }


    private void startGETRequest_ShowEpisodes(String videoID)
    {
        DLog("startGETRequest_ShowEpisodes");

        // The episodes reply arrives on the callback after the details request, in no fixed order
        // relative to it.
        NetFilmClient.getInstance().request_SHOW_EPISODES(videoID, new NetFilmClient.OnResponse_SHOW_EPISODES()
        {
            @Override
            public void onResponse_SHOW_EPISODES(List<EpisodeBean> _episodesList)
            {
                stopProgressDialog();

                DLog("onResponse_SHOW_EPISODES");

                // A null or empty list hides the spinner through setGUIForNoEpisodes, so a show
                // with no episodes looks like a movie.
                if (_episodesList != null && _episodesList.size() > 0 )
                {
                    // Stored before the context check, so onClick can use the list even if the
                    // spinner could not be filled.
                    episodesList = _episodesList;

                    Context context = getContext();
                    // A null context means the fragment is detached; the adapter is not built
                    // then.
                    if(context != null)
                    {
                        DLog("startGETRequest_ShowEpisodes context: " + context.getClass().getSimpleName());


                        // Load episodes into the spinner
                        spinnerList = new ArrayList<>();
                        for(EpisodeBean epBean : episodesList)
                        {
                            spinnerList.add(epBean.getTitle());
                        }

                        // A fresh adapter over a new list replaces any earlier one, so a second
                        // reply does not append duplicates.
                        spinnerEpisodesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerList);
                        spShowEpisodes.setAdapter(spinnerEpisodesAdapter);
                        // The adapter was just attached, so this call only asks the spinner to
                        // redraw.
                        spinnerEpisodesAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        DLog("startGETRequest_ShowEpisodes context: NULL");
                    }

                }
                else
                {
                    DLog("ERROR: episodesList is null or  EMPTY");

                    // Set GUI components
                    setGUIForNoEpisodes();
                }

            } // onResponse_SHOW_EPISODES

        });

    }


    private void startVideoPlayerActivity(String hls_link)
    {
        // The player receives the HLS link and the stored title as extras under these two keys.
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        intent.putExtra("KEY_VIDEO_LINK", hls_link);
        intent.putExtra("KEY_VIDEO_TITLE", videoTitle);
        startActivity(intent);
        // Closes the dialog after the player starts; the state-loss variant avoids an exception
        // when state has already been saved.
        dismissAllowingStateLoss();
    }

    private boolean isWiFiConnected()
    {
        // Starts as true, and every branch except an active Wi-Fi network sets it to false. For
        // example, mobile data gives false and Wi-Fi gives true.
        boolean connected = true;
        Context context = getActivity();

        // With no hosting activity there is nothing to ask for connectivity, so the answer is
        // false.
        if(context != null && context instanceof Activity)
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only the active network counts, so an idle Wi-Fi link does not help while mobile
            // data is active.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null)
            {
                // connected to the internet
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    DLog("connected to wifi: " + activeNetwork.getTypeName());
                } else
                {
                    // Mobile data is only logged separately; any other non-Wi-Fi type also gives
                    // false.
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        DLog("connected to the mobile provider's data plan: " + activeNetwork.getTypeName());
                    }

                    connected = false;
                }
            }
            else
            {
                DLog("Not connected to the internet!");
                connected = false;
            }
        }
        else
        {
            DLog("ERR-09846");
            connected = false;
        }

        return connected;
    }


    public void startProgressDialog()
    {
        // The flag is set inside the runnable, so two calls made before it runs can both create a
        // dialog.
        if(!isProgressDialogRunning)
        {
            // getActivity must be non-null here; the dialog is built on the UI thread because it
            // creates views.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressDialog = new ProgressDialog(getContext());
                    String msg = getResources().getString(R.string.progressDialogMsg);
                    progressDialog.setMessage( msg );
                    progressDialog.show();
                    isProgressDialogRunning = true;

                }
            });
        }
    }


    public void stopProgressDialog()
    {
        // Does nothing unless a dialog was started and is still showing, so callbacks can call it
        // even when none is open.
        if(isProgressDialogRunning && progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            // Reset after dismiss so a later startProgressDialog can show a new dialog.
            isProgressDialogRunning = false;
        }
    }


    private void DLog(String msg)
    {
    }

}
