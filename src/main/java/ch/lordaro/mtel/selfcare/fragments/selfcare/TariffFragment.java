/*
 * Loads the user's tariff plan and bundle catalogues into the shared TariffData store, shows them
 * in two child tabs, and sends the activation or deactivation requests the user confirms. Loading
 * is a chain: the profile request yields a tariff id, which starts both catalogue requests; each
 * catalogue fills its bean list and asks for descriptions, and once both are read the user's
 * current plan and bundles are requested and merged into the beans. Confirming with the OK button
 * prices the pending changes, then sends at most one plan request and one request per selected
 * bundle. Each response records its outcome in a static map, and a one-second debounced runnable
 * lists all outcomes in a dialog and restarts the chain from the profile request.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.TariffBundleBean;
import ch.lordaro.mtel.selfcare.data.TariffData;
import ch.lordaro.mtel.selfcare.data.TariffPlanBean;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request gets its own AsyncHttpClient and an anonymous AsyncHttpListener whose callback
 * routes the JSON to a matching handleResponse method. That method reads the status field and
 * either passes the details on to an extract or merge step, or shows a toast. The fragment also
 * acts as the click listener of its own OK button.
 */
public class TariffFragment extends Fragment implements View.OnClickListener{

    /**
     * Ready flags for the two catalogues; getUserTariffSettup is called only by the extractor that
     * finds both true. A catalogue request that fails, or whose response has no details array,
     * leaves its flag false for the round, so the user's plan and bundles are not requested then.
     */
    private boolean   tariffPlan_MTELReady  = false;
    private boolean   tariffBundle_MTELReady = false;

    /**
     * -1 means the count is not known yet, which keeps it apart from a real count of 0 in the tab
     * layout checks. Example: plans arrive first with 4 rows while the bundle count is still -1,
     * so neither is 0 and both tabs show; when bundles then arrive with 0 rows the tab strip is
     * hidden and the plan tab is shown alone.
     */
    private int tariffPlanCnt = -1;
    private int tariffBundleCnt = -1;

    // Application context
    private Context context;

    private static final int UI_ANIMATION_DELAY = 300;

    /**
     * Tab indices in the order the two tabs are added in onCreateView; setCurrentTab and the
     * getCurrentTab checks compare against these.
     */
    private final int TAB_PLAN = 0;
    private final int TAB_BUNDLE = 1;

    private FragmentTabHost mFragmentTabHost;
    private TabWidget mTabWidget;
    private Button btn_ok_ft;
    /**
     * Shows the title of the one remaining tab when the other catalogue is empty and the tab strip
     * is hidden.
     */
    private TextView tv_single_tariff;

    /**
     * Shared by every request: each request overwrites startTime, so while catalogue and
     * description requests run together, a logged duration is measured from whichever request
     * started last.
     */
    private long startTime;
    private long endTime;

    /**
     * The id read from the profile response's details. It drives the catalogue and user requests
     * and keeps its last value across reloads when a later profile response lacks it.
     */
    private String globalTariffID;

    private TariffData tariffData;           //singleton

    /**
     * Set by the detect methods and by the activation handlers on success; the dialog's Yes button
     * clears the two activation flags before a new round.
     */
    private boolean ACTIVATION_PLAN_DONE = false;
    private boolean ACTIVATION_BUNDLE_DONE = false;
    private boolean DEACTIVATION_PLAN_DONE = false;

    /**
     * Outcome values stored in the response holders. Being final and initialised with literals,
     * they are constant variables, which is what lets the result runnable use them as switch case
     * labels.
     */
    private final String activateFailed = "activate_failed";
    private final String activateSuccess = "activate_success";
    private final String deactivateFailed = "deactivate_failed";
    private final String deactivateSuccess = "deactivate_success";

    /**
     * Static, so the outcomes belong to the class rather than to one fragment instance, and they
     * outlive a recreated view. Keys are plan ids or bundle codes, and a second response for the
     * same key overwrites the first. HashMap order is not defined, so the result dialog may list
     * its lines in any order.
     */
    private static HashMap<String,String> responsePlanHolder = new HashMap<>();
    private static HashMap<String,String> responseBundleHolder = new HashMap<>();

    /**
     * new Handler() binds to the looper of the thread that creates the fragment, so the result
     * runnable runs there. The same Handler is used both to cancel a pending run and to repost it.
     */
    private final Handler handler = new Handler();
    /**
     * Builds one line per recorded outcome: the bean's name, or its description's mtelTitle when a
     * description exists and that title is not empty, followed by the matching result string.
     * Beans are looked up by the holder key, so each key must still have a bean in TariffData when
     * the dialog runs.
     */
    private Runnable showChangeSuccessDialog = new Runnable() {
        @Override
        public void run() {

            // Any exception ends the run silently, with no dialog and no reload. Examples are
            // getResources on a fragment that is no longer attached, or a holder key whose bean is
            // gone.
            try {
                String msgTitle = getResources().getString(R.string.msg_tariff_change_result);
                String msg = "";

                // Plan entries can carry any of the four outcomes, because both plan activation
                // and plan deactivation record here.
                for(String key : responsePlanHolder.keySet()) {

                    DLog("showChangeSuccessDialog: "+key);
                    TariffPlanBean userTariff = TariffData.getInstance().getTariffPlanBeanForID_USER(key);
                    String addMsg = userTariff.getPlan_name();
                    // get("mtelTitle").toString() runs only when a description map exists; a map
                    // without that key throws, and the outer catch then drops the whole dialog.
                    if(userTariff.getDescription()!=null && userTariff.getDescription().get("mtelTitle").toString().length()>0)
                        addMsg = userTariff.getDescription().get("mtelTitle").toString();

                    switch (responsePlanHolder.get(key)) {
                        case activateSuccess:
                            addMsg+=getResources().getString(R.string.msg_tariff_activate_succes);
                            break;
                        case activateFailed:
                            addMsg+=getResources().getString(R.string.msg_tariff_activate_failed);
                            break;
                        case deactivateSuccess:
                            addMsg+=getResources().getString(R.string.msg_tariff_deactivate_succes);
                            break;
                        case deactivateFailed:
                            addMsg+=getResources().getString(R.string.msg_tariff_deactivate_failed);
                            break;
                    }
                    // Each line ends in a newline, so the message reads one outcome per line, with
                    // all plans first and then all bundles.
                    addMsg+="\n";
                    msg+=addMsg;
                }

                // Bundles record only activation outcomes, so the switch below covers just the two
                // activate values.
                for(String key : responseBundleHolder.keySet()) {
                    DLog("showChangeSuccessDialog: "+key);
                    TariffBundleBean userBundle = TariffData.getInstance().getTariffBundleBeanForID_USER(key);

                    String addMsg = userBundle.getBundle_name();
                    if(userBundle.getDescription()!=null && userBundle.getDescription().get("mtelTitle").toString().length()>0)
                        addMsg = userBundle.getDescription().get("mtelTitle").toString();

                    switch (responseBundleHolder.get(key)) {
                        case activateSuccess:
                            addMsg+=getResources().getString(R.string.msg_tariff_activate_succes);
                            break;
                        case activateFailed:
                            addMsg+=getResources().getString(R.string.msg_tariff_activate_failed);
                            break;
                    }
                    addMsg+="\n";
                    msg+=addMsg;
                }

                // getContext() gives the hosting activity, which the dialog builder needs, rather
                // than the application context kept in the context field.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogStyle);
                builder.setTitle(msgTitle);
                builder.setMessage(msg);
                builder.setPositiveButton(getResources().getString(R.string.btn_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton) {
                                dialog.cancel();
                            }
                        });
                // OK only cancels the dialog. The reload below starts as soon as show() returns,
                // not when the user closes the dialog.
                builder.show();

                // Restarting the profile chain clears both holders and reloads the catalogues and
                // user state, so the tabs reflect the server after the change.
                request_TariffProfilePrepaidOrPostpaid();
            }
            catch(Exception ex) {
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                  FRAGMENT METHODS                                         //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________FRAGMENT_METHODS_____________(){}

    /**
     * Returning null when there is no container creates no view and sends no request. Otherwise
     * the tab host is built, the tab strip stays hidden until both catalogues are counted, and the
     * profile request starts the load chain. Every newly created view therefore reloads from the
     * server.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog("onCreateView");

        if (container == null) {
            return null;
        }

        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_tariff, container, false);
        tv_single_tariff = rootView.findViewById(R.id.tv_single_tariff);
        mTabWidget = rootView.findViewById(android.R.id.tabs);
        mFragmentTabHost = rootView.findViewById(android.R.id.tabhost);

        // The child fragment manager owns the tab contents. The tags given to the tabs below are
        // the ones findFragmentByTag uses when a merge refreshes a tab's adapter.
        mFragmentTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        String tabA_title = getResources().getString(R.string.tariff_tabPLAN);
        String tabB_title = getResources().getString(R.string.tariff_tabBUNDLE);

        // This add order makes the plan tab index 0 and the bundle tab index 1, matching TAB_PLAN
        // and TAB_BUNDLE.
        mFragmentTabHost.addTab(mFragmentTabHost.newTabSpec("tariffPLAN").setIndicator(tabA_title), TariffFragmentPlan.class, null);
        mFragmentTabHost.addTab(mFragmentTabHost.newTabSpec("tariffBUNDLE").setIndicator(tabB_title), TariffFragmentBundle.class, null);
        GUIUtils.showTabIndicators(mFragmentTabHost, mTabWidget, tabA_title, tabB_title);

        // Hidden until the catalogue extractors know whether both tabs have content.
        mTabWidget.setVisibility(View.GONE);
        btn_ok_ft = rootView.findViewById(R.id.btn_ok_ft);
        // The fragment handles the click itself; onClick checks the view id.
        btn_ok_ft.setOnClickListener(this);

        tariffData = TariffData.getInstance();
        // Starts the load chain. Because this runs before onActivityCreated, a response can arrive
        // while context is still null.
        request_TariffProfilePrepaidOrPostpaid();
        return rootView;
    }

    /**
     * Keeps the application context for toasts and for clearing the token. Handlers that run
     * before this fetch it themselves.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DLog("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Get the application context
        context = getActivity().getApplicationContext();
        if (context == null) {
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the host reference lets late network callbacks see that the view is gone. The
        // catalogue and description code and the merges check it before they touch the tabs.
        mFragmentTabHost = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                      REST REQUEST                                         //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________REST_REQUEST_____________(){}

    /**
     * Start of every load. It clears the outcome holders before the profile GET, so results from
     * an earlier round cannot appear in a later dialog. Called from onCreateView and from the
     * result dialog runnable.
     */
    private void request_TariffProfilePrepaidOrPostpaid() {
        DLog("request_TariffProfilePrepaidOrPostpaid....");

        startTime = System.currentTimeMillis();
        responseBundleHolder.clear();
        responsePlanHolder.clear();
        // Both catalogues are awaited again before the user's plan and bundles are merged into them.
        tariffPlan_MTELReady = false;
        tariffBundle_MTELReady = false;

        // The token id is appended to the path; the response's details.id becomes globalTariffID.
        String reqURL = "https://tariff-api.example/selfcare/api/profile/tariff/"+MTelClient.getTokenID();
        DLog("reqURL: "+reqURL);

        // onPostDone is left empty because this is a GET; onGetDone carries the server's JSON.
        new AsyncHttpClient().get(reqURL,
            new AsyncHttpListener() {
                @Override
                public void onGetDone(JSONObject response) {
                    handleResponse_TariffProfilePrepaidOrPostpaid(response);
                }

                @Override
                public void onPostDone(JSONObject response) {
                }

                @Override
                public void onError(Exception e) {
                    // A network failure becomes a response whose status is neterror, so the
                    // handler's status branches deal with it the same way as a server answer.
                    // Every request in the class follows this pattern.
                    JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                    handleResponse_TariffProfilePrepaidOrPostpaid(response);
                }
            }
        );
    }

    /**
     * Fetches the plan catalogue for the token; its handler rebuilds the plan beans.
     */
    private void request_TariffPlan_MTEL(String tariffID) {
        DLog("request_TariffPlan_MTEL.... tariffID: "+tariffID);

        startTime = System.currentTimeMillis();

        String reqURL = "https://tariff-api.example/selfcare/api/profile/tariff/plans/"+MTelClient.getTokenID();
        DLog("reqURL: "+reqURL);

        new AsyncHttpClient().get(reqURL,
            new AsyncHttpListener() {
                @Override
                public void onGetDone(JSONObject response) {
                    handleResponse_TariffPlan_MTEL(response);
                }

                @Override
                public void onPostDone(JSONObject response) {
                }

                @Override
                public void onError(Exception e) {
                    JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                    handleResponse_TariffPlan_MTEL(response);
                }
            }
        );
    }

    /**
     * Fetches the bundle catalogue. Unlike the plan catalogue, the path carries the tariff id
     * after the token, so the bundles offered depend on globalTariffID.
     */
    private void request_TariffBundle_MTEL(String tariffID) {
        DLog("request_TariffBundle_MTEL.... tariffID: "+tariffID);

        startTime = System.currentTimeMillis();

        String reqURL = "https://tariff-api.example/selfcare/api/tariff/bundles/"+MTelClient.getTokenID()+"/"+tariffID;
        DLog("reqURL: "+reqURL);

        new AsyncHttpClient().get(reqURL,
                new AsyncHttpListener() {
                    @Override
                    public void onGetDone(JSONObject response) {
                        handleResponse_TariffBundle_MTEL(response);
                    }

                    @Override
                    public void onPostDone(JSONObject response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                        handleResponse_TariffBundle_MTEL(response);
                    }
                }
        );
    }

    /**
     * Fetches the user's current plan from the same endpoint as the profile request. Its details
     * object is read as a single plan row and matched by id against the catalogue beans.
     */
    private void request_TariffPlan_USER(String tariffID) {
        DLog("request_TariffPlan_USER.... tariffID: "+tariffID);

        startTime = System.currentTimeMillis();

        String reqURL = "https://tariff-api.example/selfcare/api/profile/tariff/"+MTelClient.getTokenID();
        DLog("reqURL: "+reqURL);

        new AsyncHttpClient().get(reqURL,
                new AsyncHttpListener() {
                    @Override
                    public void onGetDone(JSONObject response) {
                        handleResponse_TariffPlan_USER(response);
                    }

                    @Override
                    public void onPostDone(JSONObject response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                        handleResponse_TariffPlan_USER(response);
                    }
                }
        );
    }

    /**
     * Fetches the bundles the user has now. The response's details is an array of rows keyed by
     * bundleCode, which are merged into the bundle beans.
     */
    private void request_TariffBundle_USER(String tariffID) {
        DLog("request_TariffBundle_USER.... tariffID: "+tariffID);

        startTime = System.currentTimeMillis();

        String reqURL = "https://tariff-api.example/selfcare/api/profile/bundles/"+MTelClient.getTokenID();
        DLog("reqURL: "+reqURL);

        new AsyncHttpClient().get(reqURL,
                new AsyncHttpListener() {
                    @Override
                    public void onGetDone(JSONObject response) {
                        handleResponse_TariffBundle_USER(response);
                    }

                    @Override
                    public void onPostDone(JSONObject response) {
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                        handleResponse_TariffBundle_USER(response);
                    }
                }
        );
    }

    /**
     * Sends one activation POST carrying the token and the plan id. A null id sends nothing, so no
     * outcome is recorded and no result dialog is scheduled for it.
     */
    private void request_TariffPlan_ACTIVATE(String tariffID) {
        DLog("request_TariffPlan_ACTIVATE.... tariffID: "+tariffID);

        // tariffID is effectively final, so the anonymous listener can capture it and hand it back
        // to the handler, which keys the outcome by it.
        if(tariffID!=null) {

            startTime = System.currentTimeMillis();

            final String tokenID = MTelClient.getTokenID();
            JSONObject json = new JSONObject();
            try {
                json.put("token", tokenID);
                json.put("tariff_plan_id", tariffID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String reqURL = "https://tariff-api.example/selfcare/api/profile/tariff/plan/activate";
            DLog("reqURL: "+reqURL+", json: "+json.toString());

            new AsyncHttpClient().post(reqURL, json,
                new AsyncHttpListener() {
                    @Override
                    public void onGetDone(JSONObject response) {
                    }

                    @Override
                    public void onPostDone(JSONObject response) {
                        handleResponse_TariffPlan_ACTIVATE(response,tariffID);
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                        handleResponse_TariffPlan_ACTIVATE(response,tariffID);
                    }
                }
            );
        }
    }

    /**
     * Same body as activation, posted to the deactivate endpoint; its outcomes are recorded as
     * deactivate values in the plan holder.
     */
    private void request_TariffPlan_DEACTIVATE(String tariffID) {
        DLog("request_TariffPlan_DEACTIVATE.... tariffID: "+tariffID);

        if(tariffID!=null) {

            startTime = System.currentTimeMillis();

            final String tokenID = MTelClient.getTokenID();
            JSONObject json = new JSONObject();
            try {
                json.put("token", tokenID);
                json.put("tariff_plan_id", tariffID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String reqURL = "https://tariff-api.example/selfcare/api/profile/tariff/plan/deactivate";
            DLog("reqURL: "+reqURL+", json: "+json.toString());

            new AsyncHttpClient().post(reqURL, json,
                new AsyncHttpListener() {
                    @Override
                    public void onGetDone(JSONObject response) {
                    }

                    @Override
                    public void onPostDone(JSONObject response) {
                        handleResponse_TariffPlan_DEACTIVATE(response,tariffID);
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                        handleResponse_TariffPlan_DEACTIVATE(response,tariffID);
                    }
                }
            );
        }
    }

    /**
     * Activates one bundle by code. detectAndActivateBUNDLES calls this once per selected bundle,
     * so several of these can be pending at once, each recorded under its own code.
     */
    private void request_TariffBundle_ACTIVATE(String bundleCODE) {
        DLog("request_TariffBundle_ACTIVATE.... bundleCODE: "+bundleCODE);

        if(bundleCODE!=null) {
            startTime = System.currentTimeMillis();

            final String tokenID = MTelClient.getTokenID();
            JSONObject json = new JSONObject();
            try {
                json.put("token", tokenID);
                json.put("bundle_code", bundleCODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String reqURL = "https://tariff-api.example/selfcare/api/profile/bundle/activate";
            DLog("reqURL: "+reqURL+", json: "+json.toString());

            new AsyncHttpClient().post(reqURL, json,
                    new AsyncHttpListener() {
                        @Override
                        public void onGetDone(JSONObject response) {
                        }

                        @Override
                        public void onPostDone(JSONObject response) {
                            handleResponse_TariffBundle_ACTIVATE(response,bundleCODE);
                        }

                        @Override
                        public void onError(Exception e) {
                            JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                            handleResponse_TariffBundle_ACTIVATE(response,bundleCODE);
                        }
                    }
            );
        }
    }

    /**
     * Asks for descriptions of the given plan ids, sent with the token and
     * MTelClient.getLanguage(); an empty list sends nothing. It is called right after the plan
     * catalogue is read, so its response may arrive before or after the user's plan is merged.
     */
    private void request_TariffPlan_DESCRIPTION(ArrayList<String> itemIDs) {
        DLog("request_TariffPlan_DESCRIPTION.... tariffID: "+itemIDs);

        if(itemIDs.size()>0) {
            startTime = System.currentTimeMillis();

            final String tokenID = MTelClient.getTokenID();
            JSONObject json = new JSONObject();
            try {
                json.put("token", tokenID);
                // The id list is copied into a JSON array of strings under tariff_ids.
                JSONArray arrayItems = new JSONArray(itemIDs);
                json.put("tariff_ids", arrayItems);
                json.put("lang", MTelClient.getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String reqURL = "https://tariff-api.example/selfcare/api/tariff/desc";
            DLog("reqURL: "+reqURL+", json: "+json.toString());

            new AsyncHttpClient().post(reqURL, json,
                new AsyncHttpListener() {
                    @Override
                    public void onGetDone(JSONObject response) {

                    }

                    @Override
                    public void onPostDone(JSONObject response) {
                        handleResponse_TariffPlan_DESC(response);
                    }

                    @Override
                    public void onError(Exception e) {
                        JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                        handleResponse_TariffPlan_DESC(response);
                    }
                }
            );
        }
    }

    /**
     * Bundle counterpart of the plan description request: codes go under bundle_codes, and an
     * empty list likewise sends nothing.
     */
    private void request_TariffBundle_DESCRIPTION(ArrayList<String> itemIDs) {
        DLog("request_TariffBundle_DESCRIPTION.... tariffID: "+itemIDs);

        if(itemIDs.size()>0) {
            startTime = System.currentTimeMillis();

            final String tokenID = MTelClient.getTokenID();
            JSONObject json = new JSONObject();
            try {
                json.put("token", tokenID);
                JSONArray arrayItems = new JSONArray(itemIDs);
                json.put("bundle_codes", arrayItems);
                json.put("lang", MTelClient.getLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String reqURL = "https://tariff-api.example/selfcare/api/bundle/desc";
            DLog("reqURL: "+reqURL+", json: "+json.toString());

            new AsyncHttpClient().post(reqURL, json,
                    new AsyncHttpListener() {
                        @Override
                        public void onGetDone(JSONObject response) {

                        }

                        @Override
                        public void onPostDone(JSONObject response) {
                            handleResponse_TariffBundle_DESC(response);
                        }

                        @Override
                        public void onError(Exception e) {
                            JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                            handleResponse_TariffBundle_DESC(response);
                        }
                    }
            );
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                      REST RESPONSE                                        //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________REST_RESPONSE_____________(){}

    /**
     * Profile response. On ok it reads details.id and, if an id is known, requests both catalogues
     * at once; they run in parallel and either may finish first. Errors show an alert dialog and,
     * for some codes, a toast as well, whereas the other handlers only toast. An invalid token
     * also clears the stored token and MSISDN.
     */
    private void handleResponse_TariffProfilePrepaidOrPostpaid(JSONObject response) {

        endTime = System.currentTimeMillis();
        // The integer division runs before Math.ceil, so second is already whole, and the format
        // prints the full millisecond count after the dot: 2350 ms logs as 2.2350. The same
        // pattern repeats in every handler.
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffProfileAll after: "+duration+" seconds.");

        // Covers responses that arrive before onActivityCreated has stored the context.
        if (context == null) context = getActivity().getApplicationContext();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffProfileAll request: statusOK");

                JSONObject jsonObject = JSONHelper.getJSONObject(response, "details");
                try {
                    // If details has no id, the exception is printed and globalTariffID keeps its
                    // previous value. That value is null on the first load, so no catalogue is
                    // requested then.
                    globalTariffID = jsonObject.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(globalTariffID!=null) {
                    // Both catalogue requests go out together; their ready flags later show which
                    // one finished second.
                    request_TariffPlan_MTEL(globalTariffID);
                    request_TariffBundle_MTEL(globalTariffID);
                }
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffProfileAll request: statusNETERROR");
                // A network failure on the profile request only toasts. Nothing further is
                // requested, so the tabs keep whatever they showed before.
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    new BasicUtils().showAlertMessage(getContext(), 8001, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffProfileAll request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    new BasicUtils().showAlertMessage(getContext(), 8001, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    new BasicUtils().showAlertMessage(getContext(), 8001, R.string.toast_msg_error_general, null);
                    DLog("RESPONSE for TariffProfileAll request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                // A status that is none of ok, neterror or error is treated as a connection
                // problem and gets both an alert and a toast.
                new BasicUtils().showAlertMessage(getContext(), 8001, R.string.toast_msg_error_connection, null);
                DLog("RESPONSE for TariffProfileAll request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * Plan catalogue response. On ok it hands the details array to extractData_TariffPlan; any
     * other status only toasts, so the plan ready flag stays false for this round.
     */
    private void handleResponse_TariffPlan_MTEL(JSONObject response) {

        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffPlan_MTEL after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffPlan_MTEL request: statusOK");

                JSONArray details = JSONHelper.getJSONArray(response, "details");
                extractData_TariffPlan(details);
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffPlan_MTEL request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffPlan_MTEL request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffPlan_MTEL request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffPlan_MTEL request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * Bundle catalogue counterpart; a failure here likewise leaves tariffBundle_MTELReady false
     * and holds back the user requests.
     */
    private void handleResponse_TariffBundle_MTEL(JSONObject response) {

        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffBundle_MTEL after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffBundle_MTEL request: statusOK");

                JSONArray details = JSONHelper.getJSONArray(response, "details");
                extractData_TariffBundle(details);
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffBundle_MTEL request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffBundle_MTEL request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffBundle_MTEL request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffBundle_MTEL request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * User plan response. Its details is a single object, wrapped into a one-element array so the
     * merge can loop over rows the same way the bundle merge does.
     */
    private void handleResponse_TariffPlan_USER(JSONObject response) {

        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffPlan_USER after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffPlan_USER request: statusOK");

                JSONArray details = new JSONArray();
                JSONObject object = JSONHelper.getJSONObject(response,"details");
                details.put(object);
                mergeUserData_TariffPlan(details);
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffPlan_USER request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffPlan_USER request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffPlan_USER request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffPlan_USER request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * User bundles response. Its details is already an array, one row per bundle the user has, and
     * is passed straight to the merge.
     */
    private void handleResponse_TariffBundle_USER(JSONObject response) {

        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffBundle_USER after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffBundle_USER request: statusOK");

                JSONArray details = JSONHelper.getJSONArray(response,"details");
                mergeUserData_TariffBundle(details);
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffBundle_USER request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffBundle_MTEL request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffBundle_USER request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffBundle_USER request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * Records activateFailed and schedules the result dialog before looking at the status, so
     * every response gets a line, including network errors and unknown statuses. On ok the entry
     * is overwritten with activateSuccess right after, while the dialog is still waiting out its
     * one-second delay.
     */
    private void handleResponse_TariffPlan_ACTIVATE(JSONObject response, String tariffID) {
        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffPlan_ACTIVATE after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        // default je FAIL
        responsePlanHolder.put(tariffID,activateFailed);
        showChangeSuccessDialog();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffPlan_ACTIVATE request: statusOK");
                responsePlanHolder.put(tariffID,activateSuccess);
                ACTIVATION_PLAN_DONE = true;
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffPlan_ACTIVATE request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffPlan_ACTIVATE request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffPlan_ACTIVATE request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffPlan_ACTIVATE request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * Deactivation result. It is recorded as deactivateFailed, then as deactivateSuccess on ok,
     * with the dialog scheduled early in the same way as for activation.
     */
    private void handleResponse_TariffPlan_DEACTIVATE(JSONObject response, String tariffID) {
        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffPlan_DEACTIVATE after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        responsePlanHolder.put(tariffID,deactivateFailed);
        showChangeSuccessDialog();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffPlan_DEACTIVATE request: statusOK");
                ACTIVATION_PLAN_DONE = true;
                DEACTIVATION_PLAN_DONE = true;
                responsePlanHolder.put(tariffID,deactivateSuccess);
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffPlan_DEACTIVATE request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffPlan_DEACTIVATE request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffPlan_DEACTIVATE request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffPlan_DEACTIVATE request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * Each bundle response records under its own code and restarts the one-second wait, so
     * responses that arrive less than a second apart share one dialog.
     */
    private void handleResponse_TariffBundle_ACTIVATE(JSONObject response, String bundleCODE) {
        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffBundle_ACTIVATE after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        responseBundleHolder.put(bundleCODE,activateFailed);
        showChangeSuccessDialog();

        if(response!=null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            if (statusValue.equalsIgnoreCase("ok")) {
                DLog("RESPONSE for TariffBundle_ACTIVATE request: statusOK");
                ACTIVATION_BUNDLE_DONE = true;
                responseBundleHolder.put(bundleCODE,activateSuccess);
            }
            else if (statusValue.equalsIgnoreCase("neterror")) {
                DLog("RESPONSE for TariffBundle_ACTIVATE request: statusNETERROR");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
            else if (statusValue.equalsIgnoreCase("error")) {
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("RESPONSE for TariffBundle_ACTIVATE request: ERR_CODE_SYSTEM_ERROR");
                }
                else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    Token.clearTokenAndMSISDN(context);
                }
                else {
                    DLog("RESPONSE for TariffBundle_ACTIVATE request (error - unknown err_code: " + strErr_CODE + ")");
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                }
            }
            else {
                DLog("RESPONSE for TariffBundle_ACTIVATE request: statusUNKNOWN");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
            }
        }
    }

    /**
     * Plan description response. On ok it passes details to extractData_TariffPlanDesc. A failure
     * only toasts and leaves the beans without a description map, so the price dialog counts them
     * at zero and the result dialog shows the plain name.
     */
    private void handleResponse_TariffPlan_DESC(JSONObject response) {

        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffPlan_DESC after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        String statusValue = JSONHelper.getJSONValue(response, "status");
        if (statusValue.equalsIgnoreCase("ok")) {
            DLog("RESPONSE for TariffPlan_MTEL request: statusOK");

            JSONArray details = JSONHelper.getJSONArray(response, "details");
            extractData_TariffPlanDesc(details);
        }
        else if (statusValue.equalsIgnoreCase("neterror")) {
            DLog("RESPONSE for TariffPlan_MTEL request: statusNETERROR");
            GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
        }
        else if (statusValue.equalsIgnoreCase("error")) {
            String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
            if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                DLog("RESPONSE for TariffPlan_MTEL request: ERR_CODE_SYSTEM_ERROR");
            }
            else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                DLog("token je ili krivi ili je korisniku istekao application session");
                Token.clearTokenAndMSISDN(context);
            }
            else {
                DLog("RESPONSE for TariffPlan_MTEL request (error - unknown err_code: " + strErr_CODE + ")");
                GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
            }
        }
        else {
            DLog("RESPONSE for TariffPlan_MTEL request: statusUNKNOWN");
            GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
        }
    }

    /**
     * Bundle description counterpart; bundles without a description fall back in the same ways.
     */
    private void handleResponse_TariffBundle_DESC(JSONObject response) {

        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime-startTime)/1000);
        long millis = (endTime-startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("handleResponse_TariffBundle_DESC after: "+duration+" seconds.");

        if (context == null) context = getActivity().getApplicationContext();

        String statusValue = JSONHelper.getJSONValue(response, "status");
        if (statusValue.equalsIgnoreCase("ok")) {
            DLog("RESPONSE for TariffPlan_MTEL request: statusOK");

            JSONArray details = JSONHelper.getJSONArray(response, "details");
            extractData_TariffBundleDesc(details);
        }
        else if (statusValue.equalsIgnoreCase("neterror")) {
            DLog("RESPONSE for TariffPlan_MTEL request: statusNETERROR");
            GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
        }
        else if (statusValue.equalsIgnoreCase("error")) {
            String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
            if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                DLog("RESPONSE for TariffPlan_MTEL request: ERR_CODE_SYSTEM_ERROR");
            }
            else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
                GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                DLog("token je ili krivi ili je korisniku istekao application session");
                Token.clearTokenAndMSISDN(context);
            }
            else {
                DLog("RESPONSE for TariffPlan_MTEL request (error - unknown err_code: " + strErr_CODE + ")");
                GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
            }
        }
        else {
            DLog("RESPONSE for TariffPlan_MTEL request: statusUNKNOWN");
            GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                   REST RESPONSE ACTION                                    //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________REST_RESPONSE_ACTION_____________(){}

    /**
     * The price is amount divided by relation, both read as strings and parsed: amount "30" with
     * relation "3" gives 10.0. A missing key is caught and yields 0.0, which callers treat as no
     * price. The division is in float, so a relation of 0 gives Infinity or NaN instead of
     * throwing.
     */
    private float getPriceForRow(JSONObject row) {

        float retPrice = 0.0f;

        try {
            // Float.valueOf on text that is not a number throws NumberFormatException, which this
            // catch does not cover.
            float amount = Float.valueOf(row.getString("amount"));
            float relation = Float.valueOf(row.getString("relation"));
            retPrice = amount / relation;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retPrice;
    }

    /**
     * Rebuilds the plan beans from the catalogue. Each row becomes an inactive bean and its id is
     * collected for the description request; the count then decides the tab layout, and the ready
     * flag is set. A null details array changes nothing and leaves the ready flag false.
     */
    private void extractData_TariffPlan(JSONArray details) {

        DLog("extractData_TariffPlan");
        if(details==null) {
            DLog("NULL Data for TariffPlan.details");
        }
        else {
            // Clearing first means a reload replaces all beans, dropping any active marks from the
            // previous round until the user merge sets them again.
            TariffData.getInstance().clearTariffPlanBeanLists();
            ArrayList<String> itemIDs = new ArrayList<>();

            for(int i=0;i<details.length();i++) {
                try {
                    // A row missing id, name or a needed charges object throws and is skipped. Its
                    // id may already be in itemIDs, so a description can come back for a plan that
                    // has no bean.
                    JSONObject row = details.getJSONObject(i);
                    // PLAN_ID
                    final String _id = row.getString("id");
                    itemIDs.add(_id);       //pamti id kod za description request... ArrayList
                    // PLAN_NAME
                    final String  _name = row.getString("name");
                    //Active flag
                    Boolean   _active = false;
                    // price from charges.amount/charges.relation, fallback to periodicCharges
                    float      price = getPriceForRow(row.getJSONObject("charges"));
                    // A charges price of exactly 0, including one from a missing amount or
                    // relation, switches to periodicCharges. For example, charges amount 0 and
                    // periodicCharges 25 over 1 give 25.0. A missing periodicCharges object throws
                    // and drops the row.
                    if(price==0)
                        price = getPriceForRow(row.getJSONObject("periodicCharges"));

                    // The bean starts inactive with the computed price; the user merge sets the
                    // active mark later.
                    TariffData.getInstance().addTariffPlanBean2List(_id, _name, _active, price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(details.length()==0) {
                // Nema plan podataka
            }

            if(itemIDs.size()>0) {
                // Descriptions are requested before the ready flag is set, so they travel
                // alongside the user requests and may land in either order.
                request_TariffPlan_DESCRIPTION(itemIDs);
            }

            // The plan count is the size of TariffData's USER plan list after this rebuild.
            tariffPlanCnt = TariffData.getInstance().getTariffPlanBeanList_USER().size();

            // Layout rule: if either count is 0 the tab strip hides, and when plans are the empty
            // side the bundle tab shows with its title in tv_single_tariff. With both counts
            // non-zero, or the other one still -1, both tabs show.
            if(tariffPlanCnt==0 || tariffBundleCnt==0) {
                if (tariffPlanCnt == 0) {
                    // With no plans the view switches to the bundle tab and shows its title
                    // instead of the tab strip, while the view is still there.
                    if (mFragmentTabHost != null) {
                        mFragmentTabHost.setCurrentTab(TAB_BUNDLE);
                        tv_single_tariff.setVisibility(View.VISIBLE);
                        tv_single_tariff.setText(getResources().getString(R.string.tariff_tabBUNDLE));
                    }
                }
                mTabWidget.setVisibility(View.GONE);
            }
            else {
                tv_single_tariff.setVisibility(View.GONE);
                mTabWidget.setVisibility(View.VISIBLE);
            }


            // Whichever catalogue finishes second sets the last ready flag and starts the user
            // state requests.
            tariffPlan_MTELReady = true;
            if (tariffPlan_MTELReady && tariffBundle_MTELReady) {
                getUserTariffSettup();
            }
        }
    }

    /**
     * Applies descriptions to the plan beans. A disabled row removes that plan from TariffData; an
     * enabled row attaches its fields as a map and may replace the price.
     */
    private void extractData_TariffPlanDesc(JSONArray details) {
        DLog("extractData_TariffPlanDesc");
        if(details==null) {
            DLog("NULL Data for TariffPlan.details");
        }
        else {

            for(int i=0;i<details.length();i++) {
                try {
                    JSONObject row = details.getJSONObject(i);

                    // CHECK IF PLAN IS ENABLED
                    boolean planEnabled = (boolean) row.get("enabled");
                    if(!planEnabled) {
                        //
                        // disabled plan
                        //
                        String planID = row.get("id").toString();
                        TariffData.getInstance().removeTarifPlanWithID(planID);
                    }
                    else {
                        //
                        // normal plan
                        //
                        final String _id = row.getString("id");

                        TariffPlanBean bean = TariffData.getInstance().getTariffPlanBeanForID_USER(_id);

                        // A description for an id that no longer has a bean is ignored, here and
                        // in the bundle version below.
                        if(bean!=null) {
                            // Copies the five fields into a raw map. The dialogs and the merge
                            // later read mtelTitle, activation_price and enabled from it by key.
                            Map map = new HashMap();
                            map.put("description",row.get("description"));
                            map.put("activation_price",row.get("activation_price"));
                            map.put("mtelTitle",row.get("mtelTitle"));
                            map.put("id",row.get("id"));
                            map.put("enabled",row.get("enabled"));
                            bean.setDescription(map);

                            // activation price overrides the table price when set
                            float price = Float.valueOf(row.getString("activation_price"));
                            if(price>0.0f)
                                bean.setPrice(price);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A disabled plan removed above shifts the rows after it, so the active plan's row is
            // marked again when the descriptions arrive after the user's plan.
            TariffFragmentPlan fragPlan = mFragmentTabHost == null ? null : (TariffFragmentPlan)getChildFragmentManager().findFragmentByTag("tariffPLAN");
            if (mFragmentTabHost != null && fragPlan != null && mFragmentTabHost.getCurrentTab() == TAB_PLAN) {
                fragPlan.updatePlanAdapter();
            }
        }
    }

    /**
     * Bundle counterpart of the plan extractor: rows are keyed by bundleCode, start unselected,
     * and take their price from initialCharge with no fallback. The bundle count read afterwards
     * is the size of the MTEL bundle list.
     */
    private void extractData_TariffBundle(JSONArray details) {

        if(details==null) {
            DLog("NULL Data for TariffBundle.details");
        }
        else {
            // As with plans, a reload starts from an empty bundle list, and the user merge marks
            // the selections again.
            TariffData.getInstance().clearTariffBundleBeanLists();
            ArrayList<String> itemIDs = new ArrayList<>();

            for(int i=0;i<details.length();i++) {
                try {
                    JSONObject row = details.getJSONObject(i);
                    // BUNDLE_ID
                    final String _id = row.getString("bundleCode");
                    itemIDs.add(_id);       //pamti id kod za description request... ArrayList
                    //Active flag
                    Boolean   _selected = false;
                    // BUNDLE_NAME
                    final String _name = row.getString("name");
                    // description is required here; a row without it throws and is skipped after
                    // its code was already collected.
                    final String _description = row.getString("description");
                    // Only initialCharge is used: a missing object drops the row, and a price of 0
                    // stays 0 with no second source.
                    float      price = getPriceForRow(row.getJSONObject("initialCharge"));
                    TariffData.getInstance().addTariffBundleBean2List(_id,_selected,_name,_description,price);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(details.length()==0) {
                // Nema bundle podataka
            }

            if(itemIDs.size()>0) {
                // Same early description request as for plans, so bundle descriptions may also
                // land before or after the user bundles.
                request_TariffBundle_DESCRIPTION(itemIDs);
            }

            tariffBundleCnt = TariffData.getInstance().getTariffBundleBeanList_MTEL().size();

            if(tariffPlanCnt==0 || tariffBundleCnt==0) {
                if (tariffBundleCnt == 0) {
                    // The tab widget and text view around it are used without a null check after
                    // the view has been destroyed; they still hold the old views.
                    if (mFragmentTabHost != null) {
                        mFragmentTabHost.setCurrentTab(TAB_PLAN);
                        tv_single_tariff.setVisibility(View.VISIBLE);
                        tv_single_tariff.setText(getResources().getString(R.string.tariff_tabPLAN));
                    }
                }
                mTabWidget.setVisibility(View.GONE);
            }
            else {
                mTabWidget.setVisibility(View.VISIBLE);
                tv_single_tariff.setVisibility(View.GONE);
            }

            tariffBundle_MTELReady = true;
            if (tariffPlan_MTELReady && tariffBundle_MTELReady) {
                getUserTariffSettup();
            }
        }
    }

    /**
     * Bundle counterpart of the plan description step, except that it does not refresh the bundle
     * tab afterwards.
     */
    private void extractData_TariffBundleDesc(JSONArray details) {

        if(details==null) {
            DLog("NULL Data for TariffBundle.details");
        }
        else {

            DLog(details.toString());
            for(int i=0;i<details.length();i++) {
                try {
                    JSONObject row = details.getJSONObject(i);

                    // CHECK IF BUNDLE IS ENABLED
                    boolean bundleEnabled = (boolean) row.get("enabled");
                    if(!bundleEnabled) {
                        //
                        // disabled bundle
                        //
                        String bundleID = row.get("id").toString();
                        DLog("bundle: "+bundleID+" is DISABLED!");
                        TariffData.getInstance().removeTarifBundleWithID(bundleID);
                    }
                    else {
                        //
                        // normal bundle
                        //
                        final String _id = row.getString("id");

                        // A code missing from the list, e.g. whose catalogue row could not be read,
                        // has no bean and its description is ignored.
                        TariffBundleBean bean = TariffData.getInstance().getTariffBundleBeanForID_USER(_id);

                        if(bean==null) continue;

                        Map map = new HashMap();
                        map.put("description",row.get("description"));
                        map.put("activation_price",row.get("activation_price"));
                        map.put("mtelTitle",row.get("mtelTitle"));
                        map.put("id",row.get("id"));
                        map.put("enabled",row.get("enabled"));
                        // The map has the same keys as the plan map, so the dialogs can read plan
                        // and bundle descriptions the same way.
                        bean.setDescription(map);

                        // activation price overrides the table price when set
                        float price = Float.valueOf(row.getString("activation_price"));
                        if(price>0.0f)
                            bean.setPrice(price);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Marks the user's current plan active in the catalogue beans and records its id. It then
     * drops inactive beans whose description says they are not enabled, and refreshes the plan tab
     * if it is showing. A plan id the catalogue does not contain finds no bean and marks nothing.
     */
    private void mergeUserData_TariffPlan(JSONArray details) {
        DLog("mergeUserData_TariffPlan");

        if(details==null) {
            DLog("NULL Data for TariffPlan_USER.details");
        }
        else {
            if(details.length()==0) {
                DLog("No Data for TariffPlan_USER.details");
            }
            else {
                for(int i=0;i<details.length();i++) {
                    try {
                        // The single row comes from the profile-style details object; its id must
                        // match a catalogue plan id to have any effect.
                        JSONObject row = details.getJSONObject(i);
                        // PLAN_ID
                        final String _id = row.getString("id");
                        // PLAN_NAME
                        final String _name = row.getString("name");

                        // find object by id in list and set status to ACTIVE
                        TariffPlanBean tpBean = TariffData.getInstance().getTariffPlanBeanForID_USER(_id);
                        if(tpBean!=null) {
                            tpBean.setActive(true);
                            TariffData.getInstance().setTariffActivePlanID(_id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // brisanje tarifPlanBean koji su uklonjeni
                TariffPlanBean planBeanToRemove = null;
                // Walks the list from the end, so removing the bean at index i leaves the indices
                // still to be visited unchanged.
                for(int i=(TariffData.getInstance().getTariffPlanBeanList_USER().size()-1);i>=0;i--) {
                    TariffPlanBean planBean = TariffData.getInstance().getTariffPlanBeanList_USER().get(i);
                    // Boolean.valueOf on the string form is true only for "true" in any letter
                    // case, so any other enabled value counts as not enabled.
                    if(!planBean.getActive()        // ako plan to nije user-ov aktivni...
                            && planBean.getDescription()!=null
                            && !Boolean.valueOf(planBean.getDescription().get("enabled").toString()) ) // i ako nije enabled
                        planBeanToRemove=planBean;  // setuj da moze da se izbbrise iz tarifPlanBeanList_USER
                    if(planBeanToRemove!=null) {
                        // remove(Object) drops the first equal bean, and the variable is reset so
                        // the next index is judged on its own.
                        TariffData.getInstance().getTariffPlanBeanList_USER().remove(planBeanToRemove);
                        planBeanToRemove=null;
                    }
                }

                // A fragment that was left has no child fragments any more, so they are looked up
                // only while the view is there.
                TariffFragmentPlan fragPlan = mFragmentTabHost == null ? null : (TariffFragmentPlan)getChildFragmentManager().findFragmentByTag("tariffPLAN");

                if(mFragmentTabHost!=null) {
                    int curTAB = mFragmentTabHost.getCurrentTab();
                    if (fragPlan != null && curTAB == TAB_PLAN) {
                        fragPlan.updatePlanAdapter();
                    }
                }
            }
        }
    }

    /**
     * Records the user's bundles on their beans. addSelected runs once per row, so a code listed
     * twice calls it twice, but the isBundleWithIDActive check adds the code to the active list
     * only once. Unselected beans whose description is not enabled are then removed, and the
     * bundle tab refreshes if it is showing.
     */
    private void mergeUserData_TariffBundle(JSONArray details) {

        if(details==null) {
            DLog("NULL Data for TariffBundle_USER.details");
        }
        else {
            if(details.length()==0) {
                DLog("No Data for TariffBundle_USER.details");
            }
            else {
                for(int i=0;i<details.length();i++) {
                    try {
                        JSONObject row = details.getJSONObject(i);
                        // BUNDLE_ID
                        final String _id = row.getString("bundleCode");
                        // BUNDLE_SELECTED
                        Boolean _selected = true;
                        // BUNDLE_NAME
                        final String _name = row.getString("name");

                        // find object by id in list and set status to ACTIVE
                        TariffBundleBean tbBean = TariffData.getInstance().getTariffBundleBeanForID_USER(_id);
                        if(tbBean!=null) {
                            tbBean.addSelected();
                            // posto ih ima vise... dodaj u listu samo one
                            if(!TariffData.getInstance().isBundleWithIDActive(_id))   {
                                TariffData.getInstance().addTariffBundlesActive2List(_id);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // brisanje tarifBundleBean koji su uklonjeni
                TariffBundleBean beanToRemove = null;
                // Same backward walk as in the plan merge, with a getSelectedCount() of 0 taking
                // the place of the plan's active flag.
                for(int i=(TariffData.getInstance().getTariffBundleBeanList_USER().size()-1);i>=0;i--) {
                    TariffBundleBean bundleBean = TariffData.getInstance().getTariffBundleBeanList_USER().get(i);
                    if(bundleBean.getSelectedCount()==0       // ako bundle nije user-ov aktivni...
                            && bundleBean.getDescription()!=null
                            && !Boolean.valueOf(bundleBean.getDescription().get("enabled").toString()) ) // i ako nije enabled
                        beanToRemove=bundleBean;    // setuj da moze da se izbbrise iz tarifBundleBeanList_USER
                    if(beanToRemove!=null) {
                        TariffData.getInstance().getTariffBundleBeanList_USER().remove(beanToRemove);
                        beanToRemove=null;
                    }
                }

                TariffFragmentBundle fragBundle = mFragmentTabHost == null ? null : (TariffFragmentBundle)getChildFragmentManager().findFragmentByTag("tariffBUNDLE");

                if(mFragmentTabHost!=null) {
                    int curTAB = mFragmentTabHost.getCurrentTab();
                    if (fragBundle != null && curTAB == TAB_BUNDLE){
                        fragBundle.updateBundleAdapter();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                          OTHER                                            //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________OTHER_____________(){}

    /**
     * Requests the user's plan and bundles together once both catalogues are in; without a tariff
     * id it only logs.
     */
    private void getUserTariffSettup() {
        DLog("getUserTariffSettup");
        if(globalTariffID!=null) {
            request_TariffPlan_USER(globalTariffID);
            request_TariffBundle_USER(globalTariffID);
        }
        else {
            DLog("globalTariffID == NULL!");
        }
    }

    /**
     * Sends at most one plan request per confirmation. The first bean marked active whose id
     * TariffData does not report as active gets an activation. Failing that, the first bean
     * reported active but no longer marked gets a deactivation, but only when nothingToActivate
     * agrees. Example: plan A is reported active and unmarked, plan B is marked but not reported,
     * and A comes first; if nothingToActivate returns false, A is passed over and B is activated.
     */
    private void detectAndActivatePLAN() {

        for(TariffPlanBean tpBean_USER : TariffData.getInstance().getTariffPlanBeanList_USER()) {
            String planID = tpBean_USER.getPlan_id();
            boolean userState = tpBean_USER.getActive();

            if(!TariffData.getInstance().isPlanWithIDActive(planID) && userState) {
                request_TariffPlan_ACTIVATE(planID);
                DEACTIVATION_PLAN_DONE = true;
                return;
            }
            else if(TariffData.getInstance().isPlanWithIDActive(planID) && !userState && TariffData.getInstance().nothingToActivate()) {
                request_TariffPlan_DEACTIVATE(planID);
                ACTIVATION_PLAN_DONE = true;
                return;
            }
        }

        // nije ih ni trebao deaktivirati
        DEACTIVATION_PLAN_DONE = true;
        ACTIVATION_PLAN_DONE = true;
    }

    /**
     * Sends one activation request for every bundle bean whose getSelected is true, all at once.
     * ACTIVATION_BUNDLE_DONE is set as soon as they are sent, not when they are answered.
     */
    private void detectAndActivateBUNDLES() {

        for(TariffBundleBean tbBean_USER : TariffData.getInstance().getTariffBundleBeanList_USER()) {
            // No check against isBundleWithIDActive is made here; the value of getSelected alone
            // decides.
            if(tbBean_USER.getSelected()) {
                String bundleCODE = tbBean_USER.getBundle_id();
                request_TariffBundle_ACTIVATE(bundleCODE);
            }
        }
        ACTIVATION_BUNDLE_DONE = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                      HANDLE EVENTS                                        //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________HANDLE_EVENTS_____________(){}

    /**
     * btn_ok_ft is the only view registered with this listener. runOnUiThread runs the work at
     * once when called on the UI thread, as click callbacks are.
     */
    @Override
    public void onClick(View view) {

        if(view.getId()==R.id.btn_ok_ft) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareChangeTariffDialog();

                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                        OTHER METHODS                                      //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________OTHER_METHODS_____________(){}

    /**
     * Counts and prices the pending changes before asking for confirmation. A plan counts when it
     * is marked active but not reported active; a bundle counts whenever getSelected is true. Each
     * counted item costs its description's activation_price, or its bean price when that is 0, and
     * costs nothing while it has no description. Example: a new plan with activation_price 0 and
     * price 12.5 plus a bundle with activation_price 3 gives 15.50 €.
     */
    private void prepareChangeTariffDialog() {

        int newPlan = 0;
        int newBundle = 0;
        float price = 0.0f;

        for(TariffPlanBean tpBean_USER : TariffData.getInstance().getTariffPlanBeanList_USER()) {
            String planID = tpBean_USER.getPlan_id();
            boolean userState = tpBean_USER.getActive();

            float tPrice = 0.0f;
            if(!TariffData.getInstance().isPlanWithIDActive(planID) && userState) {
                newPlan++;
                if(tpBean_USER.getDescription()!=null) {
                    tPrice = Float.valueOf(tpBean_USER.getDescription().get("activation_price").toString());
                    if(tPrice==0)
                        tPrice = tpBean_USER.getPrice();
                }
            }
            price+=tPrice;
        }

        for(TariffBundleBean tbBean_USER : TariffData.getInstance().getTariffBundleBeanList_USER()) {
            float tPrice = 0.0f;
            if(tbBean_USER.getSelected()) {
                newBundle++;
                if(tbBean_USER.getDescription()!=null) {
                    tPrice = Float.valueOf(tbBean_USER.getDescription().get("activation_price").toString());
                    if(tPrice==0)
                        tPrice = tbBean_USER.getPrice();
                }
            }
            price+=tPrice;
        }

        // A new plan or any selected bundle is enough to ask. With neither, no dialog appears, so
        // deselecting the current plan alone never reaches detectAndActivatePLAN.
        if(newPlan>0 || newBundle>0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogStyle);
            builder.setTitle(getResources().getString(R.string.dialog_pstn_voip_title));

            String msgStr = getResources().getString(R.string.tariff_change_title);
            msgStr+="\n"+getResources().getString(R.string.msg_tariff_change_price);
            // String.format uses the default locale, so the decimal separator follows it, for
            // example 15,50 where a comma is the separator.
            msgStr+=String.format(" %.2f €",price);

            builder.setMessage(msgStr);
            builder.setPositiveButton(getResources().getString(R.string.btn_YES),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            dialog.cancel();

                            // Only the two activation flags are cleared here. The detect calls
                            // below set them again, either directly when no request is needed or
                            // through the handlers on success.
                            ACTIVATION_PLAN_DONE = false;
                            ACTIVATION_BUNDLE_DONE = false;

                            // Plan first, then bundles. Neither waits for a response, so plan and
                            // bundle answers can come back in any order; the result dialog's
                            // debounce gathers them.
                            detectAndActivatePLAN();        // ovde se po potrebi vrsi deaktivacija
                            detectAndActivateBUNDLES();
                        }
                    });
            // No leaves all selections and flags as they are, and nothing is sent.
            builder.setNegativeButton(getResources().getString(R.string.btn_NO),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
        else {
            DLog("NO new tariff selected");
            // nothing to change. everything is the same
        }
    }

    /**
     * Debounce: each call drops a pending run and restarts the one-second wait, so the dialog
     * appears one second after the last response of a burst. For example, responses at 0 ms and
     * 600 ms give one dialog at 1600 ms listing both outcomes.
     */
    private void showChangeSuccessDialog() {
        handler.removeCallbacks(showChangeSuccessDialog);
        handler.postDelayed(showChangeSuccessDialog, 1000);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //                                                                                           //
    //                                         LOG  MESSAGES                                     //
    //                                                                                           //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void _____________LOG_MESSAGES_____________(){}

    /**
     * The body is empty, so every log call in the class discards its message, although the string
     * argument is still built first.
     */
    private void DLog(String msg) {
    }

}
