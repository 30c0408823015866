/*
 * Shows the account status screen: phone number, credit, an optional loyalty credit and a list of
 * usage items, each with a text and an animated progress bar, above a ViewPager slider whose texts
 * and link change with the page. onCreateView inflates and blanks the widgets, then starts a
 * thread that waits 100 ms and posts requestStatusDetails to the UI thread. That request builds a
 * URL from the client's token and language and hands both success and network failure to
 * handleResponse, which either shows a toast or passes the JSON to renderScreenWithData.
 * renderScreenWithData parses the items into creditItems_arrList, and connectWidgetsWithData
 * rebuilds the item rows when their count differs and animates each bar to its new value.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.adapters.MainScreenSliderAdapter;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.gui.ProgressBarAnimation;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditFragment extends Fragment {

    private Context context;
    /**
     * Data-source flags for connectWidgetsWithData: FROM_CACHE starts every bar at 0, while
     * FROM_SERVER animates from the bar's current progress.
     */
    private final int FROM_CACHE = 0,
            FROM_SERVER = 1;
    /**
     * startTime is set when the request is sent and endTime when handleResponse runs, and the two
     * are used only for the duration log.
     */
    private long startTime, endTime;

    private View mainView;
    private TextView tv_cr_credit, tv_cr_number,
            tv_cr_sms, tv_cr_mobnet,
            tv_cr_groupsms, tv_cr_minutes, tvLoyaltyCredit;
    private LinearLayout ll_items_container, llLoyaltyHolder;

    private String json_str;

    /**
     * Parsed items of the last response, which renderScreenWithData clears and refills. Its order
     * matches widgetHolder_arrList index by index.
     */
    private ArrayList<T_creditItem> creditItems_arrList;
    /**
     * One holder per inflated item row in ll_items_container. The rows are regenerated only when
     * the item count changes, so the same bars are reused and animate from their previous
     * progress.
     */
    private ArrayList<WidgetHolder> widgetHolder_arrList;

    // slider elements
    private TextView tvText01_self, tvText02_self, tvText03_self;

    public CreditFragment() {

    }

    private void _____________FRAGMENT_METHODS_____________() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (container == null) {
            // Without a container the view hierarchy would never be displayed.
            return null;
        }
        // The application context is stored in the field that handleResponse and generateWidgets
        // use for toasts and inflation.
        context = getActivity().getApplicationContext();

        mainView = inflater.inflate(R.layout.fragment_credit, container, false);

        // connect2XML must run before setWidgets, which writes to the views it finds.
        connect2XML();
        setWidgets();

        // Both lists are created anew on each view creation, so holders from an earlier view are
        // not reused.
        creditItems_arrList = new ArrayList<CreditFragment.T_creditItem>();
        widgetHolder_arrList = new ArrayList<CreditFragment.WidgetHolder>();

        // Fills the slider views with page 0's texts, since the listener below reacts only to page
        // changes.
        initSliderElements();
        ViewPager mViewPager = null;
        MainScreenSliderAdapter adapterView = null;
        mViewPager = mainView.findViewById(R.id.viewPage_slider);
        adapterView = new MainScreenSliderAdapter(getContext());
        mViewPager.setAdapter(adapterView);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int newPagerPosition) {
                // Each selected page swaps the three slider texts, including the link tag, for
                // that position's resources.
                changeSliderText(newPagerPosition);
            }
        });

        // use thread to delay creating of ui-content
        Thread th = new Thread() {
            public void run() {
                try {
                    // A 100 ms pause. If the thread is interrupted, the trace is printed and the
                    // request still goes ahead.
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FragmentActivity fActivity = CreditFragment.this.getActivity();
                if (fActivity != null) {
                    // The activity checked above is used, as the fragment may be detached by now.
                    fActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Runs on the UI thread, so the request is started from there.
                            requestStatusDetails();
                        }
                    });
                }
            }
        };
        th.start();

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Locale locale = context.getResources().getConfiguration().locale;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void _____________REST_____________() {
    }

    /**
     * Records startTime, then sends a GET for the status details. A missing or empty token is sent
     * as "0", so the path segment is never empty. onGetDone forwards the JSON unchanged, and
     * onError replaces the failure with a {"status":"neterror"} object, so both outcomes go
     * through handleResponse.
     */
    private void requestStatusDetails() {
        DLog("Sending request for STATUS DETAILS....");
        startTime = System.currentTimeMillis();

        String token = MTelClient.getTokenID();
        if (token == null || token.isEmpty()) {
            token = "0";
        }

        // For token "abc" and language "en" the path ends in /status/details/abc/en.
        String reqURL = "https://selfcare.example/selfcare/api/status/details/" + token + "/" + MTelClient.getLanguage();
        DLog("reqURL: " + reqURL);

        AsyncHttpClient ahc = new AsyncHttpClient();
        ahc.get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
                handleResponse(response);
            }

            @Override
            public void onPostDone(JSONObject response) {

            }

            @Override
            public void onError(Exception e) {
                JSONObject temJObj = JSONHelper.setJSONValue("status", "neterror");
                handleResponse(temJObj);
            }
        });
    }

    // slider
    private void initSliderElements() {
        // The third view keeps its link in the view tag instead of showing it. The click listener
        // reads the tag at click time, so page changes retarget the click without a new listener.
        tvText01_self = mainView.findViewById(R.id.tvText01_slider);
        tvText02_self = mainView.findViewById(R.id.tvText02_slider);
        tvText03_self = mainView.findViewById(R.id.tvText03_slider);

        tvText01_self.setText(getResources().getString(R.string.mainSliderText0a));
        tvText02_self.setText(getResources().getString(R.string.mainSliderText0b));
        tvText03_self.setTag(getResources().getString(R.string.mainSliderText0c));

        tvText03_self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = (String) tvText03_self.getTag();
                Intent intent;
                // A tag of "mradio" in any letter case opens the in-app radio activity. Any other
                // tag is parsed as a URI and opened with ACTION_VIEW.
                if (link.equalsIgnoreCase("mradio")) {
                    intent = new Intent(getActivity(), MRadioActivity.class);
                } else {
                    Uri uri = Uri.parse(link);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Sets the three slider views for pages 0 to 5 from their a, b and c resources, and leaves
     * them unchanged for any other position. Nothing happens when the fragment has no context,
     * when that context is not an Activity, or when the views have not been looked up yet.
     */
    private void changeSliderText(int currentPage) {
        Context context = getContext();
        if (context != null) {
            if (context instanceof Activity) {
                if (tvText01_self != null && tvText02_self != null && tvText03_self != null) {
                    switch (currentPage) {
                        case 0:
                            tvText01_self.setText(context.getResources().getString(R.string.mainSliderText0a));
                            tvText02_self.setText(context.getResources().getString(R.string.mainSliderText0b));
                            tvText03_self.setTag(context.getResources().getString(R.string.mainSliderText0c));
                            break;
                        case 1:
                            tvText01_self.setText(context.getResources().getString(R.string.mainSliderText1a));
                            tvText02_self.setText(context.getResources().getString(R.string.mainSliderText1b));
                            tvText03_self.setTag(context.getResources().getString(R.string.mainSliderText1c));
                            break;
                        case 2:
                            tvText01_self.setText(context.getResources().getString(R.string.mainSliderText2a));
                            tvText02_self.setText(context.getResources().getString(R.string.mainSliderText2b));
                            tvText03_self.setTag(context.getResources().getString(R.string.mainSliderText2c));
                            break;
                        case 3:
                            tvText01_self.setText(context.getResources().getString(R.string.mainSliderText3a));
                            tvText02_self.setText(context.getResources().getString(R.string.mainSliderText3b));
                            tvText03_self.setTag(context.getResources().getString(R.string.mainSliderText3c));
                            break;
                        case 4:
                            tvText01_self.setText(context.getResources().getString(R.string.mainSliderText4a));
                            tvText02_self.setText(context.getResources().getString(R.string.mainSliderText4b));
                            tvText03_self.setTag(context.getResources().getString(R.string.mainSliderText4c));
                            break;
                        case 5:
                            tvText01_self.setText(context.getResources().getString(R.string.mainSliderText5a));
                            tvText02_self.setText(context.getResources().getString(R.string.mainSliderText5b));
                            tvText03_self.setTag(context.getResources().getString(R.string.mainSliderText5c));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Logs the request duration, then branches on the "status" field. "ok" renders the data,
     * "neterror" and unknown values show a connection toast, and "error" picks a toast by
     * "error_code". A null response shows nothing.
     */
    private void handleResponse(JSONObject response) {
        endTime = System.currentTimeMillis();
        long requestDurationInSEC = (long) Math.ceil((endTime - startTime) / 1000);
        long requestDurationInMSEC = endTime - startTime;
        String _reqDuration = String.format("%d.%d", requestDurationInSEC, requestDurationInMSEC);
        DLog("Request took ------------------> " + _reqDuration + " seconds.");

        // Falls back to the fragment's current context when the field is unset, because the toasts
        // below need one.
        if (context == null) {
            context = getContext();
        }

        if (response != null) {
            // status is compared without regard to letter case, while error_code must match
            // exactly, in letter case too.
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {                // statusOK
                DLog("RESPONSE for STATUS_DETAILS request: statusOK");
                renderScreenWithData(response, FROM_SERVER);
            } else if (statusValue.equalsIgnoreCase("neterror")) {     // statusNETERROR
                DLog("RESPONSE for STATUS_DETAILS request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            } else if (statusValue.equalsIgnoreCase("error")) {     // statusERROR
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for STATUS_DETAILS request: ERR_CODE_SYSTEM_ERROR");
                } else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                } else {
                    DLog("RESPONSE for STATUS_DETAILS request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            } else {                                                                // statusUNKNOWN
                DLog("RESPONSE for STATUS_DETAILS request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    private void _____________ANIMATIONS_____________() {
    }

    /**
     * Animates the bar from 'from' to 'to' over 800 ms, slowing down toward the end.
     */
    private void createAndStartAnimationFor(ProgressBar progressBar, float from, float to, int dataSource) {
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, from, to);
        anim.setDuration(800);
        anim.setInterpolator(new DecelerateInterpolator());
        progressBar.startAnimation(anim);
    }

    private void _____________GUI_METHODS_____________() {
    }

    /**
     * Must run after mainView is inflated. The fields set here are used by setWidgets and
     * renderScreenWithData.
     */
    private void connect2XML() {
        tv_cr_number = mainView.findViewById(R.id.tv_cr_number);
        tv_cr_credit = mainView.findViewById(R.id.tv_cr_credit);
        tvLoyaltyCredit = mainView.findViewById(R.id.tvLoyaltyCredit);
        tv_cr_sms = mainView.findViewById(R.id.tv_cr_sms);
        tv_cr_mobnet = mainView.findViewById(R.id.tv_cr_mobnet);
        tv_cr_groupsms = mainView.findViewById(R.id.tv_cr_groupsms);
        tv_cr_minutes = mainView.findViewById(R.id.tv_cr_minutes);

        ll_items_container = mainView.findViewById(R.id.ll_items_container);
        llLoyaltyHolder = mainView.findViewById(R.id.llLoyaltyHolder);
    }

    /**
     * Empties the header texts until renderScreenWithData fills them from a response.
     */
    private void setWidgets() {
        tv_cr_number.setText("");
        tv_cr_credit.setText("");
        tvLoyaltyCredit.setText("");
        tv_cr_sms.setText("");
        tv_cr_mobnet.setText("");
        tv_cr_groupsms.setText("");
        tv_cr_minutes.setText("");
    }

    /**
     * Clears the item list, fills the header fields from the "details" object and turns each
     * element of details.items into a T_creditItem, then calls connectWidgetsWithData. A
     * JSONException, for example from a "details" value that is not an object, stops parsing and
     * skips the widget update. Items added before the exception stay in the list.
     */
    private void renderScreenWithData(JSONObject response, int dataSorce) {
        if (response != null) {
            creditItems_arrList.clear();
            try {

                if (response.has("details")) {
                    JSONObject details_jo = response.getJSONObject("details");
                    if (details_jo.has("msisdn")) {
                        String phoneNum = details_jo.getString("msisdn");
                        tv_cr_number.setText(phoneNum);
                    }
                    if (details_jo.has("credit")) {
                        // The credit is always shown with a euro sign appended.
                        tv_cr_credit.setText(details_jo.getString("credit") + "€");
                    }

                    // The loyalty row is shown only when the value is non-empty and its unit is
                    // exactly "€"; otherwise it is hidden and blanked. If "loyaltyCredit" is
                    // present but "loyaltyCreditUnit" is missing, getString throws a
                    // JSONException, which ends the parse.
                    if (details_jo.has("loyaltyCredit")) {
                        String loyaltyCreditStr = details_jo.getString("loyaltyCredit");
                        String loyaltyCreditUnit = details_jo.getString("loyaltyCreditUnit");

                        if (loyaltyCreditStr != null && !loyaltyCreditStr.isEmpty() && loyaltyCreditUnit != null && loyaltyCreditUnit.equals("€")) {
                            llLoyaltyHolder.setVisibility(View.VISIBLE);
                            tvLoyaltyCredit.setText(loyaltyCreditStr + loyaltyCreditUnit);
                        } else {
                            llLoyaltyHolder.setVisibility(View.GONE);
                            tvLoyaltyCredit.setText("");
                        }
                    } else {
                        llLoyaltyHolder.setVisibility(View.GONE);
                        tvLoyaltyCredit.setText("");
                    }

                    // isPrepaid is stored in MTelClient and passed to the selfcare activity's
                    // disableAccountMenuItem. Any exception here, such as a non-boolean value, is
                    // only logged, so item parsing continues.
                    if(details_jo.has("isPrepaid")) {
                        try {
                            if (context != null) {
                                String information = "";
                                boolean isPrepaid = details_jo.getBoolean("isPrepaid");
                                MTelClient.setIsPrepaid(isPrepaid);

                                if (getActivity() instanceof MSelfcareActivity) {
                                    MSelfcareActivity selfcareActivity = (MSelfcareActivity)
                                            getActivity();
                                    if (selfcareActivity != null) {
                                        selfcareActivity.disableAccountMenuItem(isPrepaid);
                                    }
                                }

                                if (isPrepaid) {
                                    information = context.getResources().getString(
                                            R.string.credit_balance_pre);
                                } else {
                                    information = context.getResources().getString(
                                            R.string.credit_consumption_post);
                                }
                            }
                        } catch (Exception e) {
                            Log.d("Translate exeption", "renderScreenWithData: " + e.toString());
                        }
                    }

                    if (details_jo.has("items")) {
                        JSONArray items_ja = details_jo.getJSONArray("items");
                        // visual_status stays 0 unless "max" is present and numeric. With "max"
                        // but no "current", cur stays 1, so a max of 4 gives 1/4 × 1000 = 250.
                        for (int i = 0; i < items_ja.length(); i++) {

                            T_creditItem creditItem = new T_creditItem();

                            float cur = 1.0f;
                            float max = 1.0f;
                            // param builds up the credit text. A current of "2", a max of "5" and
                            // a unit of "GB" give "2 / 5 GB". Without "current" the text starts
                            // with " / ".
                            String param = "";

                            if (items_ja.getJSONObject(i).has("current")) {
                                param = JSONHelper.getJSONValue(items_ja.getJSONObject(i), "current");
                                // A non-numeric "current" counts as 0 for the bar; the text still
                                // shows it as it came.
                                try {
                                    cur = Float.valueOf(param);
                                } catch (NumberFormatException e) {
                                    cur = 0f;
                                }
                            }

                            if (items_ja.getJSONObject(i).has("max")) {
                                param += " / " + JSONHelper.getJSONValue(items_ja.getJSONObject(i), "max");
                                // Progress is scaled to 0..1000; for current 250 and max 1000 this
                                // gives 250, and a max of 0 gives infinity or NaN. A non-numeric
                                // "max" leaves the bar empty.
                                try {
                                    max = Float.valueOf(JSONHelper.getJSONValue(items_ja.getJSONObject(i), "max"));
                                    creditItem.visual_status = ((cur / max) * 1000f);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (items_ja.getJSONObject(i).has("unit")) {
                                param += " " + JSONHelper.getJSONValue(items_ja.getJSONObject(i), "unit");
                            }
                            // The credit text shows whatever of current, max and unit was read.
                            creditItem.txt_credit = param;

                            // param is reused for the description. Without "description",
                            // txt_description stays null, and setText(null) then shows empty text.
                            if (items_ja.getJSONObject(i).has("description")) {
                                param = JSONHelper.getJSONValue(items_ja.getJSONObject(i), "description");
                                creditItem.txt_description = param;
                            }

                            creditItems_arrList.add(creditItem);
                        }
                    }
                }

                connectWidgetsWithData(dataSorce);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



    }

    /**
     * Regenerates the item rows when the count differs, then walks the holders by index, setting
     * their texts and animating each bar. With FROM_SERVER the animation starts at the bar's
     * current progress, so reused bars move on from their last value; with FROM_CACHE they start
     * at 0.
     */
    private void connectWidgetsWithData(int from) {
        int numOfResponseItems = creditItems_arrList.size();
        int numOfWidgets = widgetHolder_arrList.size();
        if (numOfResponseItems != numOfWidgets) {
            generateWidgets(numOfResponseItems);
        }

        int i = 0;
        for (WidgetHolder wh : widgetHolder_arrList) {
            String txt_description = creditItems_arrList.get(i).txt_description;
            String txt_credit = creditItems_arrList.get(i).txt_credit;
            // The float is truncated toward zero, so 666.67 becomes 666.
            int visual_status = (int) creditItems_arrList.get(i).visual_status;
            wh.tv_description.setText(txt_description);
            wh.tv_credit.setText(txt_credit);

            int startProgress = 0;
            if(from == FROM_CACHE) {
                startProgress =  0;
            } else {
                startProgress = wh.progressBar.getProgress();
            }

            createAndStartAnimationFor(wh.progressBar, startProgress, visual_status, from);
            i++;
        }
    }

    /**
     * Clears the holder list and inflates numOfWidgets item rows into ll_items_container. It keeps
     * one holder per row, in the same order as the items.
     */
    private void generateWidgets(int numOfWidgets) {
        widgetHolder_arrList.clear();
        for (int i = 0; i < numOfWidgets; i++) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the container as parent with attachToRoot false gives the row layout params
            // from the container. The row is then added explicitly below.
            LinearLayout ll_item = (LinearLayout) inflater.inflate(R.layout.credit_item, ll_items_container, false);

            WidgetHolder widgetHolder = new WidgetHolder();
            widgetHolder.tv_description = ll_item.findViewById(R.id.tv_description_xx);
            widgetHolder.tv_credit = ll_item.findViewById(R.id.tv_credit_xx);
            widgetHolder.progressBar = ll_item.findViewById(R.id.progressbar_xx);

            widgetHolder_arrList.add(widgetHolder);
            ll_items_container.addView(ll_item);
        }
    }

    private void _____________OTHER_METHODS_____________() {
    }

    private void _____________LOG_MESSAGES_____________() {
    }

    private void DLog(String xx) {
    }

    /**
     * Views of one inflated item row, filled by connectWidgetsWithData.
     */
    class WidgetHolder {
        private TextView tv_description, tv_credit;
        private ProgressBar progressBar;

        WidgetHolder() {

        }
    }

    /**
     * Parsed values of one item: the description, the combined credit text and the bar progress on
     * a 0 to 1000 scale.
     */
    class T_creditItem {
        private String txt_description, txt_credit;
        private float visual_status;

        T_creditItem() {

        }
    }
}
