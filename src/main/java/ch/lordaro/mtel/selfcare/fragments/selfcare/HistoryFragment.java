/*
 * Shows a paged call, message and data history for a date range the user picks, in a list under a
 * collapsible panel that holds two date widgets and a button. The date widgets open dialogs that
 * report the chosen dates back through setDates. The button checks both dates, clears the list and
 * paging state, and posts the first page request with the session token, the converted dates, an
 * offset and a page size. An ok reply is turned into HistoryBean rows appended to history_List,
 * after which the adapter is rebuilt on the UI thread and the panel collapses. Scrolling to the
 * end of the list asks for the next page by raising the offset by the page size, until a short or
 * empty page sets noMorePages.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.data.HistoryBean;
import ch.lordaro.mtel.selfcare.fragments.DatePickerFragment;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.interfaces.DateHistoryInterface;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, scroll and date callback listener, so onClick, onScroll and setDates all
 * work on the fields below.
 */
public class HistoryFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, DateHistoryInterface
{
    /**
     * Each tag both names its date dialog in the fragment manager and travels in that dialog's
     * arguments, so setDates can tell which date came back.
     */
    private static final String DIALOG_FROM = "DIALOG_FROM";
    private static final String DIALOG_TO = "DIALOG_TO";

    private          View          mainView;
    private          Context       context;
    private          LinearLayout  ll_expandable_container_hf;
    private          LinearLayout  ll_click_holder_hf;
    private          Button        btn_prepare_hf;
    private          ImageView     iv_expand_hf;
    private          ListView      lv_history;
    private          HistoryAdapter            adapterHistory;
    private          ArrayList<HistoryBean>    history_List;
    private          LinearLayout datePickerWidget1_hf;
    private          LinearLayout datePickerWidget2_hf;
    /**
     * These views and the two date strings are static, so every instance of the fragment shares
     * them; setDates checks the views for null before writing.
     */
    private static   TextView      datePicker_widget_textview_from;
    private static   TextView      datePicker_widget_textview_to;
    /**
     * Placeholders only: initVAR in onCreateView overwrites both dates with a month ago and today.
     */
    private static   String        param_date_from = "20.02.2000";
    private static   String         param_date_to = "20.02.2016";
    /**
     * Row offset of the next page request; it starts at 0, grows by param_page_size on each scroll
     * load and goes back to 0 in resetDataSet.
     */
    private          int            param_offset = 0;
    /**
     * Rows asked for per request; a reply with fewer rows than this is taken as the last page.
     */
    private          int            param_page_size = 100;
    /**
     * Set once a short or empty page arrives; while it is true, calculateAndLoadMoreData sends
     * nothing.
     */
    private          boolean        noMorePages = false;
    /**
     * The last lastItem value that started a load in onScroll, so repeated scroll events at the
     * same bottom position start only one request. Its default of 0 also keeps the empty list (0
     * of 0 rows visible) from loading at startup.
     */
    private          int preLast;

    /**
     * One dialog fragment per date field, reused on every open and released in onPause.
     */
    private          DatePickerFragment datePickerFragmentFROM = new DatePickerFragment();
    private          DatePickerFragment datePickerFragmentTO = new DatePickerFragment();

    /**
     * Time stamps around a request, used only for the logged duration.
     */
    private          long startTime;
    private          long endTime;

    //----------------------------------------------------------------------------------------------
    // INTERNAL CLASSES
    //----------------------------------------------------------------------------------------------
    private enum ContainerAction
    {
        /**
         * Expand shows the date panel and Collapse hides it; the current state is kept in
         * containerAction.
         */
        Expand, Collapse
    };

    //----------------------------------------------------------------------------------------------
    // Fragment METHODES
    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Android passes a null container when the fragment has no parent view, so no layout is
        // built.
        if (container == null)
        {
            return null;
        }

        // The application context, not the activity, is what the adapter and some of the toasts
        // receive.
        context = getActivity().getApplicationContext();
        mainView = inflater.inflate(R.layout.fragment_history, container, false);

        // connect2XML must run first, because the listener setup and initVAR both use the views it
        // looks up.
        connect2XML();
        defineClickListeners();

        // Sets the default dates and writes them into the date text views found above.
        initVAR();

        // The adapter wraps this same list object, so rows appended to history_List later show
        // once the adapter is rebuilt.
        history_List = new ArrayList<>();
        adapterHistory = new HistoryAdapter(context, history_List);
        lv_history.setAdapter(adapterHistory);
        // The list is still empty here, so the first onScroll sees 0 of 0 rows and, with preLast
        // at 0, requests nothing.
        lv_history.setOnScrollListener(this);

        // The panel starts open so a range can be chosen before any data is shown.
        expandContainer(ContainerAction.Expand);

        return mainView;
    }

    @Override
    public void onAttach(Context context)
    {
        DLog("onAttach");
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Takes the context again from the activity once it has been created.
        context = getActivity().getApplicationContext();
        if (context == null)
        {
            return;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // dismiss open date picker dialogs
        datePickerFragmentFROM.releaseDatePicker();
        datePickerFragmentTO.releaseDatePicker();
    }

    //----------------------------------------------------------------------------------------------
    // GUI METHODES
    //----------------------------------------------------------------------------------------------
    private void connect2XML()
    {
        // Each view is looked up once and kept, so later methods do not search the layout again.
        ll_expandable_container_hf = mainView.findViewById(R.id
                .ll_expandable_container_hf);
        ll_click_holder_hf = mainView.findViewById(R.id.ll_click_holder_hf);

        btn_prepare_hf = mainView.findViewById(R.id.btn_prepare_hf);
        iv_expand_hf = mainView.findViewById(R.id.iv_expand_hf);

        lv_history = mainView.findViewById(R.id.lv_history_hf);

        datePickerWidget1_hf = mainView.findViewById(R.id.dp_widget_1_hf);
        datePickerWidget2_hf = mainView.findViewById(R.id.dp_widget_2_hf);

        // setting text
        datePicker_widget_textview_from = datePickerWidget1_hf.findViewById(R.id
                .date_picker_widget_text);
        // Both widgets use the same inner id, so each text view is looked up inside its own widget
        // rather than in mainView.
        datePicker_widget_textview_to = datePickerWidget2_hf.findViewById(R.id
                .date_picker_widget_text);
    }

    /**
     * All four clickable views go to onClick, which tells them apart by view id.
     */
    private void defineClickListeners()
    {
        datePickerWidget1_hf.setOnClickListener(this);
        datePickerWidget2_hf.setOnClickListener(this);

        ll_click_holder_hf.setOnClickListener(this);
        btn_prepare_hf.setOnClickListener(this);
    }

    /**
     * Besides showing or hiding the panel, this stores the new state in containerAction so the
     * next header click can toggle it. The arrow shows the collapse icon while the panel is open
     * and the expand icon while it is closed.
     */
    private void expandContainer(ContainerAction cAction)
    {
        Drawable img_expand = getResources().getDrawable(R.drawable.ic_expand);
        Drawable img_collapse = getResources().getDrawable(R.drawable.ic_collapse);

        if (cAction == ContainerAction.Expand)
        {
            ll_expandable_container_hf.setVisibility(View.VISIBLE);
            iv_expand_hf.setImageDrawable(img_collapse);
            containerAction = ContainerAction.Expand;
        }
        else
        {
            ll_expandable_container_hf.setVisibility(View.GONE);
            iv_expand_hf.setImageDrawable(img_expand);
            containerAction = ContainerAction.Collapse;
        }
    }

    /**
     * expandContainer keeps this in step with the panel, and onClick reads it to choose the
     * opposite action.
     */
    private ContainerAction containerAction = ContainerAction.Expand;

    /**
     * The date picker dialogs call this through DateHistoryInterface, passing the tag from their
     * arguments; any tag other than DIALOG_FROM is taken as the end date. The new date is only
     * used by the next request, not sent at once.
     */
    @Override
    public void setDates(String dialogTag, String param_date)
    {
        if (dialogTag.equals(DIALOG_FROM))
        {
            //DatePickerDialog -> FROM
            param_date_from = param_date;
            if (datePicker_widget_textview_from != null)
            {
                datePicker_widget_textview_from.setText(param_date_from);
            }
        }
        else
        {
            //DatePickerDialog -> TO
            param_date_to = param_date;
            if (datePicker_widget_textview_to != null)
            {
                datePicker_widget_textview_to.setText(param_date_to);
            }
        }
    }

    /**
     * Returns paging to its start: offset 0, no end reached, and preLast at -1, which matches no
     * lastItem value, so the first bottom position after new data can load again.
     */
    @Override
    public void resetDataSet()
    {
        DLog("resetDataSet");

        noMorePages = false;
        preLast = -1;
        param_offset = 0;

        // detach "scroll" listener while the list is cleared
        lv_history.setOnScrollListener(null);

        // The adapter was built on history_List, so clearing it empties that list too, and
        // prepareJSON4Screen then counts from zero.
        adapterHistory.clear();
        adapterHistory.notifyDataSetChanged();
    }


    //----------------------------------------------------------------------------------------------
    // HANDLE EVENTS
    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // The header toggles the panel, the button starts a search, and each date widget opens its
        // own dialog.
        int vID = view.getId();
        if (vID == R.id.ll_click_holder_hf)
        {
            if (containerAction == ContainerAction.Expand)
            {
                expandContainer(ContainerAction.Collapse);
            }
            else
            {
                expandContainer(ContainerAction.Expand);
            }

        }
        else if (vID == R.id.btn_prepare_hf)
        {
            handlePrepareBtnClick();

        }
        else if (vID == R.id.dp_widget_1_hf)
        {
            DLog("onClick: dp_widget_1, passing param: " + param_date_from);
            // The dialog gets this fragment as its callback and the current start date as its
            // preset value; the tag under "TAG" is what setDates receives back.
            datePickerFragmentFROM.setInterfce(this);
            Bundle bundle = new Bundle(2);
            bundle.putString("TAG", DIALOG_FROM);
            bundle.putString("PARAM_DATE", param_date_from);
            datePickerFragmentFROM.setArguments(bundle);

            // The dialog is shown through the host activity's support fragment manager, under the
            // same tag.
            datePickerFragmentFROM.show(getActivity().getSupportFragmentManager(), DIALOG_FROM);
        }
        else if (vID == R.id.dp_widget_2_hf)
        {
            DLog("onClick: dp_widget_2, passing param: " + param_date_to);
            // Same steps as the start-date branch, but with the end-date tag and value.
            datePickerFragmentTO.setInterfce(this);
            Bundle bundle = new Bundle(2);
            bundle.putString("TAG", DIALOG_TO);
            bundle.putString("PARAM_DATE", param_date_to);
            datePickerFragmentTO.setArguments(bundle);

            datePickerFragmentTO.show(getActivity().getSupportFragmentManager(), DIALOG_TO);
        }
    }

    /**
     * Both dates must be non-empty before anything is sent; their order is not checked here.
     */
    private void handlePrepareBtnClick()
    {
        // Null and empty date strings end up here; the end date gets the same toast below.
        if (param_date_from == null || param_date_from.length() <= 0)
        {
            DLog("Ili niste odabrali datum ili on nije valjani!");
            // data NOT valid -> display MSG
            GUIUtils.DToast(context, R.string.toast_msg_date_not_valid, null);
        }
        else if (param_date_to == null || param_date_to.length() <= 0)
        {
            DLog("Ili niste odabrali datum ili on nije valjani!");
            // data NOT valid -> display MSG
            GUIUtils.DToast(context, R.string.toast_msg_date_not_valid, null);
        }
        else
        {
            // Always asks for the first page, with offset 0, into an empty list.
            resetDataSet();
            // data valid -> sending http request
            request_HISTORYPAGE(param_offset, param_page_size);
        }
    }

    //----------------------------------------------------------------------------------------------
    // REST
    //----------------------------------------------------------------------------------------------
    private void request_HISTORYPAGE(int par_offset, int par_page_size)
    {
        DLog("Sending request for HistoryPage.... offset: " + par_offset + ", page_size: " + par_page_size);
        // Start time for the duration logged when the reply is handled.
        startTime = System.currentTimeMillis();

        String reqURL = "https://selfcare.example/selfcare/api/profile/history/page";
        DLog("reqURL: " + reqURL);

        String prepared_tokenID = MTelClient.getTokenID();
        // The start date is sent as is, while the end date goes out as the following day; for
        // example, the range 01.02.2016 to 29.02.2016 is sent as 2016-02-01 and 2016-03-01.
        String prepared_dateForm = convertDateToServerFormat(param_date_from, false);
        String prepared_dateTo = convertDateToServerFormat(param_date_to, true);

        // A JSONException here is only printed, so the request is still sent with whatever keys
        // were added.
        JSONObject json = new JSONObject();
        try
        {
            json.put("token", prepared_tokenID);
            json.put("start_date", prepared_dateForm);
            json.put("end_date", prepared_dateTo);
            json.put("offset", par_offset);
            json.put("page_size", par_page_size);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Each callback hides the progress dialog again before the reply is handled.
        showProgressDialog(true);
        // A reply goes to the handler as is, and a failure becomes a reply with a neterror status,
        // so one handler covers both paths.
        new AsyncHttpClient().post(reqURL, json, new AsyncHttpListener()
        {
            @Override
            public void onGetDone(JSONObject response)
            {
                // not used
            }

            @Override
            public void onPostDone(JSONObject response)
            {
                showProgressDialog(false);
                handleResponse_HISTORYPAGE(response);
            }

            @Override
            public void onError(Exception e)
            {
                showProgressDialog(false);
                // The neterror status sends the failure through the handler's usual
                // connection-error branch.
                JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                handleResponse_HISTORYPAGE(response);
            }
        });
    }

    /**
     * An ok reply is parsed only if the fragment is still attached; neterror and the four known
     * error codes show toasts, and any other status does nothing. An invalid token also clears the
     * stored token and number.
     */
    private void handleResponse_HISTORYPAGE(JSONObject response)
    {
        // Logs the time elapsed since request_HISTORYPAGE set startTime.
        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime - startTime) / 1000L);
        long millis = endTime - startTime;
        String duration = String.format("%d.%d", second, millis);
        DLog("Request took ------------------> " + duration + " seconds.");

        showProgressDialog(false);

        if (response != null)
        {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            // getContext() gives the host's context rather than the application context and is
            // null once detached; the instanceof checks below rely on that.
            Context context = getContext();

            if (statusValue.equalsIgnoreCase("ok"))
            {
                DLog("RESPONSE for HISTORYPAGE request (ok)");

                // Parsing calls getActivity and getResources, so it is skipped once the fragment
                // has left its activity.
                if (getActivity() != null && isAdded())
                {
                    // we will process and prepare JSON array for screen (adapter)
                    prepareJSON4Screen(response);
                }
            }
            else if (statusValue.equalsIgnoreCase("neterror"))
            {
                DLog("RESPONSE ERROR for HISTORYPAGE request (neterror)");

                // The toast is shown only while the fragment is attached to an activity.
                if (context != null && context instanceof Activity)
                {
                    GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
                }

            }
            else if (statusValue.equalsIgnoreCase("error"))
            {
                // filiter all error codes
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                // error_code chooses the message; any code not listed here falls through to the
                // general error toast.
                if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS"))
                {
                    DLog("Nevazeci parametri u json objektu iz zahtjeva");
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN"))
                {
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    // The token and number are cleared only while getContext() is an activity, so
                    // a reply that arrives after detach leaves them in place.
                    if (context != null && context instanceof Activity)
                    {
                        GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                        Token.clearTokenAndMSISDN(context);
                    }
                }
                else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR"))
                {
                    DLog("greška u sustavu, npr. prilikom upisa u bazu");
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_PERIOD"))
                {
                    DLog("odabrani datum \"TO\" mora biti veći od datuma \"FROM\"");
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_PERIOD, null);
                }
                else
                {
                    DLog("RESPONSE for HISTORYPAGE request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
        }
        else
        {
            // A null reply is only logged; no toast is shown.
            DLog("RESPONSE for HISTORYPAGE request (NULL)");
        }
    }

    //----------------------------------------------------------------------------------------------
    // HANDLING DATA
    //----------------------------------------------------------------------------------------------
    private void prepareJSON4Screen(JSONObject response)
    {
        // Appends one reply's details array to history_List, then rebuilds the adapter on the UI
        // thread. A reply without details still leads to that rebuild, and so does a
        // JSONException, which is only printed.
        if (response != null)
        {
            JSONArray history_ja;
            try
            {
                if (response.has("details"))
                {
                    history_ja = response.getJSONArray("details");
                    // Number of rows in this page, compared against the page size further down.
                    int historyItemsCnt = history_ja.length();

                    DLog("response: -> fresh items: " + historyItemsCnt + ", current items: " + history_List.size());

                    // An empty page arriving while the list already holds items marks the end: it
                    // sets noMorePages, collapses the container and returns before the loop and the
                    // adapter update below. A short page is added below and marks the end there.
                    if (historyItemsCnt <= 0 && history_List.size() > 0)
                    {
                        noMorePages = true;
                        DLog("No more data to load!");

                        // collapse the container on the UI thread
                        Activity activity = getActivity();
                        if (activity != null)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    expandContainer(ContainerAction.Collapse);
                                }
                            });
                        }

                        return;
                    }

                    // it seems like server didn't return any data and we didn't get any data
                    if (historyItemsCnt == 0 && history_List.size() <= 0)
                    {
                        // The first page came back empty, so only a toast is shown; the panel
                        // stays open and the adapter is not rebuilt.
                        GUIUtils.DToast(context, R.string.toast_msg_EMPTY_DATA, null);
                        return;
                    }

                    // Rows are appended in reply order, after those of earlier pages.
                    for (int i = 0; i < historyItemsCnt; i++)
                    {
                        JSONObject item_jo = history_ja.getJSONObject(i);

                        // Converting JSON value/object into data print
                        // then we add new data to current arrayList
                        history_List.add(parseItem2HistoryBean(item_jo));
                    }

                    // we reached last page of data
                    if (historyItemsCnt < param_page_size)
                    {
                        // With a page size of 100, pages of 100 and then 37 rows end paging at 137
                        // rows, and a further scroll to the bottom sends nothing.
                        noMorePages = true;
                    }

                    DLog("response: -> fresh items: " + historyItemsCnt + ", total items: " + history_List.size());
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // runOnUiThread moves the view work onto the UI thread, whichever thread delivered the
            // reply.
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateHistoryAdapter();

                        // lets collapse container first time we have data
                        expandContainer(ContainerAction.Collapse);
                    }
                });
            }

        }
    }

    /**
     * Replaces the adapter with a new one over the same history_List instead of only notifying the
     * old one. It then reattaches the scroll listener that resetDataSet removed, and scrolls to
     * the newest page.
     */
    private void updateHistoryAdapter()
    {
        DLog("updateHistoryAdapter");

        if (adapterHistory != null)
        {
            adapterHistory = null;
            adapterHistory = new HistoryAdapter(context, history_List);
            lv_history.setAdapter(adapterHistory);
            adapterHistory.notifyDataSetChanged();

            // on every change of the dataSet we reattach our onScroll listener for the loading mechanism
            lv_history.setOnScrollListener(this);

            // Definiramo poziciju na koju idemo nakon novih podataka
            lv_history.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // param_offset is the index of the first row of the newest page, so after rows
                    // 100 to 199 load the list jumps to row 100, and after a new search it jumps
                    // to 0, the top. Posting defers the jump until after the current UI work, so
                    // it applies to the new adapter.
                    lv_history.setSelection(param_offset);
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    // DATA LOADING MECHANISM
    //----------------------------------------------------------------------------------------------
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // our ListView ID on HistoryFragment
        if (view.getId() == R.id.lv_history_hf)
        {
            // Index just past the last visible row, which equals totalItemCount when the bottom
            // row is on screen; for example, rows 80 to 99 visible out of 100 gives 80 + 20 = 100.
            int lastItem = firstVisibleItem + visibleItemCount;
            if (lastItem == totalItemCount)
            {
                // onScroll fires many times at the same bottom position, but only a new lastItem
                // value loads. So 100 starts one request, and the next load waits until the list
                // has grown and its new bottom is reached.
                if (preLast != lastItem)
                {
                    preLast = lastItem;

                    calculateAndLoadMoreData();
                }
            }
        }
    }

    private void calculateAndLoadMoreData()
    {
        // Once noMorePages is set, later bottom positions send nothing.
        if (!noMorePages)
        {
            // The offset is raised before the request, so the second page asks for offset 100 and
            // the third for 200.
            param_offset += param_page_size; // next set of data
            request_HISTORYPAGE(param_offset, param_page_size);
        }
    }

    //----------------------------------------------------------------------------------------------
    // OTHER METHODES
    //----------------------------------------------------------------------------------------------
    private void initVAR()
    {
        // display default dates: "param_date_from" is set to current date from a month ago and "param_date_to" holds current date

        // prepare "FROM" date and display it in UI
        Calendar calFROM = Calendar.getInstance();
        // Calendar.add keeps the day within the target month, so on 31.03.2016 the start date
        // becomes 29.02.2016.
        calFROM.add(Calendar.MONTH, -1);
        int year  = calFROM.get(Calendar.YEAR);
        int month = calFROM.get(Calendar.MONTH); // Note: zero based!
        int day = calFROM.get(Calendar.DAY_OF_MONTH);

        // Day and month are zero-padded to two digits, so the string matches the dd.MM.yyyy layout
        // that convertDateToServerFormat reads by position; 5 March gives "05.03.2016".
        String dayS = String.format("%02d",day);
        String monthS = String.format("%02d",(month+1));
        String yearS = "" + year;
        param_date_from = dayS + "." + monthS + "." + yearS;
        // The text views are found in connect2XML, which onCreateView calls first; the check
        // covers any other call order.
        if (datePicker_widget_textview_from != null)
        {
            datePicker_widget_textview_from.setText(param_date_from);
        }

        // prepare "TO" date and display it in UI
        Calendar calTO = Calendar.getInstance();
        // The end date is today, built the same way.
        year  = calTO.get(Calendar.YEAR);
        month = calTO.get(Calendar.MONTH); // Note: zero based!
        day = calTO.get(Calendar.DAY_OF_MONTH);

        dayS = String.format("%02d",day);
        monthS = String.format("%02d",(month+1));
        yearS = "" + year;
        param_date_to = dayS + "." + monthS + "." + yearS;
        if (datePicker_widget_textview_to != null)
        {
            datePicker_widget_textview_to.setText(param_date_to);
        }
    }

    private void initBasicScreenData()
    {
        String phoneNumber = MTelClient.getPhoneNumber(getContext());

        if (phoneNumber != null && phoneNumber.length() > 0)
        {

        }
    }

    private void showProgressDialog(boolean show)
    {
        // Forwards to the host activity, which must be an MSelfcareActivity; nothing happens when
        // the fragment has no activity.
        MSelfcareActivity selfcareActivity = (MSelfcareActivity)getActivity();
        if (selfcareActivity != null)
        {
            selfcareActivity.showProgressDialog(show);
        }
    }

    /**
     * Turns dd.MM.yyyy into the server's yyyy-MM-dd. With addOneDay set, one day is added first:
     * "31.01.2016" gives "2016-02-01", and "05.03.2016" without the flag gives "2016-03-05". A
     * null or empty input returns null.
     */
    private String convertDateToServerFormat(String param_date, boolean addOneDay)
    {
        String result = null;

        if (param_date != null && param_date.length() > 0)
        {
            if (addOneDay)
            {
                Calendar calDate = Calendar.getInstance();

                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                try
                {
                    // If parsing fails, calDate keeps the current time, so the result becomes
                    // tomorrow's date.
                    calDate.setTime(sdf.parse(param_date));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                calDate.add(Calendar.DATE, 1);
                int year  = calDate.get(Calendar.YEAR);
                int month = calDate.get(Calendar.MONTH); // Note: zero based!
                int day = calDate.get(Calendar.DAY_OF_MONTH);

                String dayS = String.format("%02d",day);
                String monthS = String.format("%02d",(month+1));
                String yearS = "" + year;

                result = yearS + "-" + monthS + "-" + dayS;
            }
            else
            {
                // Reads fixed positions, so the input must be exactly dd.MM.yyyy with a two-digit
                // day and month; a string under 10 characters makes substring throw.
                String day = param_date.substring(0,2);
                String mont = param_date.substring(3,5);
                String year = param_date.substring(6,10);

                result = year + "-" + mont + "-" + day;
            }
        }
        return result;
    }

    private HistoryBean parseItem2HistoryBean(JSONObject item_jo)
    {
        // Builds one bean from a details entry: the raw fields first, then the display strings for
        // the date, number, amount, price and type columns. Absent keys stay as empty strings.
        HistoryBean historyBean = new HistoryBean();

        // check if tags exists in item_jo - use empty string if not available
        String timestamp = "";
        String callee = "";
        String unitval = "";
        String charged = "";
        String action = "";
        String unit = "";
        String caller = "";
        String roaming = "";

        if (item_jo.has("timestamp")){timestamp = JSONHelper.getJSONValue(item_jo, "timestamp");}
        if (item_jo.has("callee")){callee = JSONHelper.getJSONValue(item_jo, "callee");}
        if (item_jo.has("unitval")){unitval = JSONHelper.getJSONValue(item_jo, "unitval");}
        if (item_jo.has("charged")){charged = JSONHelper.getJSONValue(item_jo, "charged");}
        if (item_jo.has("action")){action = JSONHelper.getJSONValue(item_jo, "action");}
        if (item_jo.has("unit")){unit = JSONHelper.getJSONValue(item_jo, "unit");}
        if (item_jo.has("caller")){caller = JSONHelper.getJSONValue(item_jo, "caller");}
        if (item_jo.has("roaming")){roaming = JSONHelper.getJSONValue(item_jo, "roaming");}

        // USE data from item_jo to populate historyBean members
        historyBean.setTimestamp(timestamp);
        historyBean.setCallee(callee);
        historyBean.setUnitval(unitval);
        historyBean.setCharged(charged);
        historyBean.setAction(action);
        historyBean.setUnit(unit);
        historyBean.setCaller(caller);
        // Only the text "true", in any case, counts as roaming; an absent or different value gives
        // false.
        historyBean.setRoaming(roaming.equalsIgnoreCase("true"));

        // values prepared for display
        String datumP = timestamp;
        String brojP = parseActionToBroj(action, callee, caller);
        // The amount column shows the raw unitval unchanged.
        String kolicinaP = unitval;
        String cijenaP = parseCijena(charged, unit, unitval);
        String vrstaP = parseActionToVrsta(action, roaming.equalsIgnoreCase("true"));

        historyBean.setDatumP(datumP);
        historyBean.setBrojP(brojP);
        historyBean.setKolicinaP(kolicinaP);
        historyBean.setCijenaP(cijenaP);
        historyBean.setVrstaP(vrstaP);

        return historyBean;
    }

    private String parseCijena(String charged, String unit, String unitval)
    {
        String result;

        // Euro amounts are shown as given, followed by the euro sign. Any other unit is read as
        // minutes.seconds; for example, "3.07" is shown as "03:07" followed by the unit. A value
        // that does not read so is shown as given.
        if (unit.equalsIgnoreCase("Euro"))
        {
            result = charged + " €";
        }
        else
        {
            // "charged" holds minutes.seconds, shown as mm:ss
            SimpleDateFormat format = new SimpleDateFormat("m.ss");
            Date date = null;
            try {
                date = format.parse(charged);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Formatting in the same default time zone as the parse gives back the minutes and
            // seconds that were read, zero-padded to two digits.
            SimpleDateFormat df = new SimpleDateFormat("mm:ss");
            result = date != null ? df.format(date) : charged;

            result = result + " " + unit;
        }

        return result;
    }

    private String parseActionToBroj(String action, String callee, String caller)
    {
        String result;

        // Uses the last two characters of action. For "VOICE_MT" that is "MT", which shows the
        // caller; "DATA" yields "TA", which shows the callee. A missing or shorter action shows
        // the callee.
        String action_specifier = action.substring(Math.max(action.length()-2, 0), action.length());

        // The match ignores case, so "voice_mt" also shows the caller.
        if (action_specifier.equalsIgnoreCase("MT"))
        {
            result = caller;
        }
        else
        {
            result = callee;
        }

        return result;
    }

    private String parseActionToVrsta(String action, boolean roaming)
    {
        // Only VOICE_MO is matched in any case; the other codes must match exactly. An unknown
        // action gives an empty label, so with roaming it shows just " - R", while a roaming
        // "SMS_MO" shows the SMS_MO label followed by " - R".
        String result = "";

        if (action.equalsIgnoreCase("VOICE_MO"))
        {
            result = getResources().getString(R.string.VOICE_MO);
        }
        else if (action.equals("VOICE_MT"))
        {
            result = getResources().getString(R.string.VOICE_MT);
        }
        else if (action.equals("VOICE_MF"))
        {
            result = getResources().getString(R.string.VOICE_MF);
        }
        else if (action.equals("VIDEO_MO"))
        {
            result = getResources().getString(R.string.VIDEO_MO);
        }
        else if (action.equals("VIDEO_MT"))
        {
            result = getResources().getString(R.string.VIDEO_MT);
        }
        else if (action.equals("VIDEO_MF"))
        {
            result = getResources().getString(R.string.VIDEO_MF);
        }
        else if (action.equals("SMS_MO"))
        {
            result = getResources().getString(R.string.SMS_MO);
        }
        else if (action.equals("SMS_MT"))
        {
            result = getResources().getString(R.string.SMS_MT);
        }
        else if (action.equals("MMS_MO"))
        {
            result = getResources().getString(R.string.MMS_MO);
        }
        else if (action.equals("MMS_MT"))
        {
            result = getResources().getString(R.string.MMS_MT);
        }
        else if (action.equals("DATA"))
        {
            result = getResources().getString(R.string.DATA);
        }

       if (roaming)
       {
           result = result + " - R";
       }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    private void DLog(String msg)
    {
    }


    //----------------------------------------------------------------------------------------------
    // CLASS HistoryAdapter
    //----------------------------------------------------------------------------------------------
    public class HistoryAdapter extends ArrayAdapter<HistoryBean>
    {
        private final Context                 context;
        /**
         * Same list object as the fragment's history_List; getView reads rows from it by position.
         */
        private ArrayList<HistoryBean> historyList;

        public HistoryAdapter(Context context, ArrayList<HistoryBean> _history_List)
        {
            super(context, R.layout.row_history, _history_List);
            this.context = context;
            historyList = _history_List;
        }

        /**
         * A new row is inflated and its six text views are stored in a ViewHolder tag, while a
         * recycled row gets them back from that tag, so only new rows search the layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // ViewHolder pattern
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.row_history, parent, false);

                holder = new ViewHolder();

                holder.tv_holder_datum_date = convertView.findViewById(R.id
                        .tv_datum_date_row_his);
                holder.tv_holder_datum_time = convertView.findViewById(R.id
                        .tv_datum_time_row_his);
                holder.tv_holder_broj = convertView.findViewById(R.id.tv_broj_row_his);
                holder.tv_holder_kolicina = convertView.findViewById(R.id
                        .tv_kolicina_row_his);
                holder.tv_holder_cijena = convertView.findViewById(R.id
                        .tv_cijena_row_his);
                holder.tv_holder_vrsta = convertView.findViewById(R.id.tv_vrsta_row_his);

                // store the holder with the view.
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // init
            HistoryBean historyBean = historyList.get(position);
            historyBean.toStringPreview();

            // datumP holds the raw timestamp copied in parseItem2HistoryBean.
            String datum = historyBean.getDatumP();
            Date date = null;
            try
            {
                // The timestamp is expected as yyyy-MM-dd HH:mm:ss. It is split into a date column
                // (dd.MM.yyyy) and a time column (HH:mm:ss). Any other timestamp is shown as given
                // in the date column.
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datum);
            } catch (ParseException e)
            {
                e.printStackTrace();
            }

            // For "2016-02-20 14:05:09" the date column shows "20.02.2016" and the time column
            // "14:05:09"; a timestamp that does not parse leaves the time column empty.
            String datum_date = date != null ? new SimpleDateFormat("dd.MM.yyyy").format(date) : datum;
            String datum_time = date != null ? new SimpleDateFormat("HH:mm:ss").format(date) : "";

            holder.tv_holder_datum_date.setText(datum_date);
            holder.tv_holder_datum_time.setText(datum_time);
            holder.tv_holder_broj.setText(historyBean.getBrojP());
            holder.tv_holder_kolicina.setText(historyBean.getKolicinaP());
            holder.tv_holder_cijena.setText(historyBean.getCijenaP());
            holder.tv_holder_vrsta.setText(historyBean.getVrstaP());

            // return view
            return convertView;

        }

        /**
         * One holder per inflated row, keeping its text views so recycled rows need no lookup.
         */
        private class ViewHolder
        {
            private TextView tv_holder_datum_date;
            private TextView tv_holder_datum_time;
            private TextView tv_holder_broj;
            private TextView tv_holder_kolicina;
            private TextView tv_holder_cijena;
            private TextView tv_holder_vrsta;
        }
    }

}
