/*
 * Lists the account's documents for a chosen date range and downloads a tapped one as a PDF.
 * onCreateView binds the views, sets the range to the past year and opens the filter form. The
 * prepare button sends a GET with the token and both dates, and handleResponseACCOUNT_DOCUMENTS
 * then either fills the shared list through prepareJSON4Screen or shows an error toast. Tapping a
 * row needs storage write permission, then downloads Downloads/<ref>.pdf and passes it to a PDF
 * viewer. The two dates and their labels are static so the static DatePickerFragment can write
 * them directly, and the host's progress dialog is shown before each request and hidden from its
 * callbacks.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpDownloadListener;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    /**
     * Application context from the host activity, set in onCreateView and again in
     * onActivityCreated, and used for toasts, alerts and token clearing.
     */
    private Context context;
    private View mainView;
    /**
     * Set when either request starts and read by both response handlers to log the elapsed time,
     * so the two requests share these values.
     */
    private long startTime, endTime;
    /**
     * The same list instance is handed to adapterDoc, so prepareJSON4Screen edits it in place and
     * calls notifyDataSetChanged; assigning a new list here would leave the adapter showing the
     * old one.
     */
    public ArrayList<T_docBean> documents_arrList;
    private LinearLayout ll_click_holder_ac, datePickerWidget1_ac, datePickerWidget2_ac;
    private LinearLayout ll_expandable_container_ac;
    private ImageView iv_expand_ac;
    /**
     * Tracks whether the filter form is open; onClick reads it to decide which way to toggle.
     */
    private ContainerAction containerAction = ContainerAction.Expand;
    private ListView lv_documents_ac;
    private DocumentsAdapter adapterDoc;
    private Button btn_prepare_ac;
    private TextView tv_acc_num_ac;
    /**
     * Dates in dd.MM.yyyy form that go straight into the request path; initVAR overwrites these
     * start values with a range from one year ago to today.
     */
    private static String param_date_from = "20.02.2000";
    private static String param_date_to = "20.02.2016";
    /**
     * Static so the static DatePickerFragment can update the labels after a date is picked;
     * connect2XML binds them each time the view is created.
     */
    private static TextView datePicker_widget_textview_from, datePicker_widget_textview_to;
    /**
     * Kept in a field only so closeAsyncHttpClientForRequestDownloadPDF can cancel the
     * document-list request.
     */
    private AsyncHttpClient asyncHttpClientForRequestACCOUNT_DOCUMENTS;
    /**
     * Used both as the dialog's fragment tag and as the TAG argument that tells DatePickerFragment
     * which date to write.
     */
    private static final String DIALOG_FROM = "DIALOG_FROM";
    private static final String DIALOG_TO = "DIALOG_TO";


    /**
     * Empty marker method; it only groups the members that follow.
     */
    private void _____________FRAGMENT_METHODS_____________() {
    }

    /**
     * With no parent container no view is built and null is returned. Otherwise views are bound
     * before listeners and initial dates are set, because both steps use the fields connect2XML
     * fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        // The application context is kept rather than the activity.
        context = getActivity().getApplicationContext();
        mainView = inflater.inflate(R.layout.fragment_account, container, false);
        connect2XML();
        defineClickListeners();
        initVAR();

        // Created before the adapter so the adapter and prepareJSON4Screen share one list.
        documents_arrList = new ArrayList<T_docBean>();

        adapterDoc = new DocumentsAdapter(context, documents_arrList);
        lv_documents_ac.setAdapter(adapterDoc);

        // Starts with the filter form open so the user can pick dates before any list is shown.
        expandContainer(ContainerAction.Expand);

        if (tv_acc_num_ac != null) {
            String phNum = MTelClient.getPhoneNumber(getContext());
            tv_acc_num_ac.setText(phNum);
        }

        return mainView;
    }

    @Override
    public void onAttach(Context context) {
        DLog("onAttach");
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        if (context == null) {

        }
    }



    private void _____________GUI_METHODS_____________() {
    }

    /**
     * Binds every view field from the inflated layout. Both date widgets include the same label
     * id, so each label is looked up inside its own widget rather than in mainView.
     */
    private void connect2XML() {
        ll_expandable_container_ac = mainView.findViewById(R.id.ll_expandable_container_ac);
        ll_click_holder_ac = mainView.findViewById(R.id.ll_click_holder_ac);
        btn_prepare_ac = mainView.findViewById(R.id.btn_prepare_ac);
        iv_expand_ac = mainView.findViewById(R.id.iv_expand_ac);
        lv_documents_ac = mainView.findViewById(R.id.lv_documents_ac);

        datePickerWidget1_ac = mainView.findViewById(R.id.dp_widget_1);
        datePickerWidget2_ac = mainView.findViewById(R.id.dp_widget_2);
        datePicker_widget_textview_from = datePickerWidget1_ac.findViewById(R.id.date_picker_widget_text);
        datePicker_widget_textview_to = datePickerWidget2_ac.findViewById(R.id.date_picker_widget_text);

        tv_acc_num_ac = mainView.findViewById(R.id.tv_acc_num_ac);
    }

    /**
     * The fragment itself handles all clicks, and onClick tells them apart by view id.
     */
    private void defineClickListeners() {
        datePickerWidget1_ac.setOnClickListener(this);
        datePickerWidget2_ac.setOnClickListener(this);
        ll_click_holder_ac.setOnClickListener(this);
        btn_prepare_ac.setOnClickListener(this);
        lv_documents_ac.setOnItemClickListener(this);
    }

    /**
     * Records the new state, then shows or hides the form. The arrow shows the collapse icon while
     * the form is open and the expand icon while it is closed.
     */
    private void expandContainer(ContainerAction cAction) {
        Drawable img_expand = getResources().getDrawable(R.drawable.ic_expand);
        Drawable img_collapse = getResources().getDrawable(R.drawable.ic_collapse);

        containerAction = cAction;
        if (cAction == ContainerAction.Expand) {
            ll_expandable_container_ac.setVisibility(View.VISIBLE);
            iv_expand_ac.setImageDrawable(img_collapse);
        } else {
            ll_expandable_container_ac.setVisibility(View.GONE);
            iv_expand_ac.setImageDrawable(img_expand);
        }
    }

    /**
     * Rebuilds the list from a reply whose status was ok. A null reply changes nothing. If the
     * documents key is missing, the list is left cleared and the form still collapses.
     */
    private void prepareJSON4Screen(final JSONObject response) {

        if (response != null) {
            // Cleared first so a new search replaces the old rows instead of adding to them.
            documents_arrList.clear();
            JSONArray documents_ja;
            try {
                if (response.has("documents")) {
                    documents_ja = response.getJSONArray("documents");
                    // An empty array shows an empty list and a toast, then returns early, so the
                    // form stays open for a new range.
                    if (documents_ja.length() == 0) {
                        adapterDoc.notifyDataSetChanged();

                        if (context == null) {
                            context = getActivity().getApplicationContext();
                        }
                        if (getActivity() != null) {
                            GUIUtils.DToast(getActivity(), R.string.toast_msg_EMPTY_DATA, null);
                        }

                        return;
                    }

                    JSONObject item_jo;
                    T_docBean docBean;
                    // Each array item becomes one bean. A key that is missing leaves that field
                    // null, and ref is later used as the download file name.
                    for (int i = 0; i < documents_ja.length(); i++) {
                        item_jo = documents_ja.getJSONObject(i);
                        docBean = new T_docBean();

                        if (item_jo.has("id")) {
                            docBean.id = JSONHelper.getJSONValue(item_jo, "id");
                        }
                        if (item_jo.has("date")) {
                            docBean.date = JSONHelper.getJSONValue(item_jo, "date");
                        }
                        if (item_jo.has("ref")) {
                            docBean.ref = JSONHelper.getJSONValue(item_jo, "ref");
                        }
                        if (item_jo.has("name")) {
                            docBean.name = JSONHelper.getJSONValue(item_jo, "name");
                        }

                        documents_arrList.add(docBean);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            adapterDoc.notifyDataSetChanged();
            //collapse
            expandContainer(ContainerAction.Collapse);
        }
    }



    private void _____________HANDLE_EVENTS_____________() {
    }

    /**
     * Dispatches by view id: the header toggles the form, the button starts the search, and each
     * date widget opens a picker preset to its current date.
     */
    @Override
    public void onClick(View view) {

        int vID = view.getId();

        if (vID == R.id.ll_click_holder_ac) {

            if (containerAction == ContainerAction.Expand) {
                containerAction = ContainerAction.Collapse;
                expandContainer(ContainerAction.Collapse);
            } else {
                containerAction = ContainerAction.Expand;
                expandContainer(ContainerAction.Expand);
            }

        } else if (vID == R.id.btn_prepare_ac) {

            handlePrepareBtnClick();

        } else if (vID == R.id.dp_widget_1) {

            DLog("onClick: dp_widget_1");

            // The picker gets the current date as text, and its TAG argument decides whether the
            // result goes to the from or to date.
            DatePickerFragment dpf = new DatePickerFragment();
            Bundle bundle = new Bundle(2);
            bundle.putString("TAG", DIALOG_FROM);
            bundle.putString("PARAM_DATE", param_date_from);
            dpf.setArguments(bundle);

            dpf.show(getActivity().getSupportFragmentManager(), DIALOG_FROM);

        } else if (vID == R.id.dp_widget_2) {

            DLog("onClick: dp_widget_2");

            DatePickerFragment dpf = new DatePickerFragment();
            Bundle bundle = new Bundle(2);
            bundle.putString("TAG", DIALOG_TO);
            bundle.putString("PARAM_DATE", param_date_to);
            dpf.setArguments(bundle);

            dpf.show(getActivity().getSupportFragmentManager(), DIALOG_TO);
        }

    }

    /**
     * If write permission is missing, a permission request is started and the tap is dropped, so
     * the user has to tap the row again after granting.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        DLog("onItemClick: "+ position);

        boolean permisionRW = verifyStoragePermissions(getActivity());
        if (permisionRW) {
            T_docBean docBean = documents_arrList.get(position);
            requestDownloadPDF(docBean.ref);
        }
    }



    private void _____________HANDLE_PERMISSIONS_____________() {
    }

    /**
     * Request code that links requestPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only write permission but asks for both read and write. It returns true only when
     * write permission is already granted.
     */
    public static boolean verifyStoragePermissions(FragmentActivity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {

            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            return false;
        }
    }

    /**
     * Shows the request code as a toast, then reports granted or denied from the first result
     * entry, which matches READ_EXTERNAL_STORAGE because that is listed first in
     * PERMISSIONS_STORAGE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        String toastMsg = "onRequestPermissionsResult requestCode: "+ requestCode +" permissions: "+ permissions;
        GUIUtils.DToast(context, toastMsg);

        switch (requestCode) {

            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permission Granted!", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getActivity(), "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }







    /**
     * Requires both dates to be non-null and non-empty before sending the request; otherwise it
     * shows the invalid-date alert. Their order is not checked here, and the server reports a
     * wrong order as ERR_CODE_INVALID_PERIOD.
     */
    private void handlePrepareBtnClick() {
        if (param_date_from != null && param_date_from.length() > 0) {
            if (param_date_to != null && param_date_to.length() > 0) {
                //ok
                requestAccountDocuments();
            } else {
                new BasicUtils().showAlertMessage(context, 8002, R.string.toast_msg_date_not_valid, null);
            }
        } else {
            new BasicUtils().showAlertMessage(context, 8002, R.string.toast_msg_date_not_valid, null);
        }
    }



    private void _____________REST_____________() {
    }

    /**
     * Cancels only the document-list client held in the field, because the download client is a
     * local variable inside requestDownloadPDF.
     */
    public void closeAsyncHttpClientForRequestDownloadPDF() {

        DLog("closeAsyncHttpClientForRequestDownloadPDF");

        if (asyncHttpClientForRequestACCOUNT_DOCUMENTS != null) {
            asyncHttpClientForRequestACCOUNT_DOCUMENTS.cancel();
        }
    }

    /**
     * format datuma je dd.mm.gggg
     */
    private void requestAccountDocuments() {
        // The path carries the token id followed by the from and to dates, each in dd.MM.yyyy
        // form.
        DLog("Sending request for ACCOUNT_DOCUMENTS....");

        startTime = System.currentTimeMillis();
        String reqURL = "https://selfcare.example/selfcare/api/profile/documents/"
                + MTelClient.getTokenID() + "/"
                + param_date_from + "/"
                + param_date_to;

        DLog("reqURL: "+ reqURL);

        showProgressDialog(true);

        // A new client is made for each search and replaces the reference kept for cancelling.
        asyncHttpClientForRequestACCOUNT_DOCUMENTS = new AsyncHttpClient();
        asyncHttpClientForRequestACCOUNT_DOCUMENTS.get(reqURL, new AsyncHttpListener() {
            @Override
            public void onGetDone(final JSONObject object) {
                handleResponseACCOUNT_DOCUMENTS(object);
            }

            @Override
            public void onPostDone(JSONObject object) {

            }

            // A network failure is turned into a reply with status neterror, so every outcome goes
            // through one handler.
            @Override
            public void onError(Exception e) {
                JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                handleResponseACCOUNT_DOCUMENTS(response);
            }
        });
    }

    private void requestDownloadPDF(String doc_ref) {

        DLog("Sending request for DOWNLOAD_PDF....");

        startTime = System.currentTimeMillis();
        String reqURL = "https://selfcare.example/selfcare/api/profile/download/"
                + MTelClient.getTokenID() + "/"
                + doc_ref;

        // The target is <ref>.pdf inside the public Downloads directory. File joins the child path
        // below the parent even though the child starts with a separator.
        File downloadsBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File downloadFile = new File(
                downloadsBase,
                "/" + doc_ref + ".pdf");

        // Stops a ref whose path resolves outside Downloads, such as one with ".." segments,
        // before any request is sent or the progress dialog is shown.
        if (!isInsideDirectory(downloadsBase, downloadFile)) {
            DLog("invalid document ref: "+ doc_ref);
            GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
            return;
        }

        DLog("downloadFile: "+ downloadFile.getAbsolutePath());

        showProgressDialog(true);

        AsyncHttpClient asyncHttpClientForDownloadFile = new AsyncHttpClient();
        asyncHttpClientForDownloadFile.download(reqURL, downloadFile, new AsyncHttpDownloadListener() {
            @Override
            public void onDownloadDone(String filePath) {

                showProgressDialog(false);

                if (filePath != null && filePath.length() > 0) {
                    openFileOnDownloadDone(filePath);
                }
            }

            @Override
            public void onDownloadDone(JSONObject object) {

                showProgressDialog(false);

                if (object != null) {
                    handleResponseDOWNLOAD_PDF(object);

                } else {
                    JSONObject response = JSONHelper.setJSONValue("status", "empty_response");
                    handleResponseDOWNLOAD_PDF(response);
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
            }

            @Override
            public void onError(Exception e) {
                showProgressDialog(false);
                JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                handleResponseDOWNLOAD_PDF(response);
            }
        });
    }

    /**
     * error_codes:
     * ERR_CODE_INVALID_REQ_PARAMS
     * ERR_CODE_INVALID_TOKEN
     * ERR_CODE_SYSTEM_ERROR
     * ERR_CODE_INVALID_PERIOD
     */
    private void handleResponseACCOUNT_DOCUMENTS(JSONObject response) {
        // Elapsed time since requestAccountDocuments set startTime; it only feeds the log line,
        // and DLog's body is empty.
        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime - startTime) / 1000);
        long millis = (endTime - startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("Request took ------------------> " + duration + " seconds.");

        // Hidden for every outcome, including a null reply, because every reply path comes through
        // here.
        showProgressDialog(false);

        if (response != null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");
            // Only ok, neterror and error are handled. Any other status only hides the progress
            // dialog.
            if (statusValue.equalsIgnoreCase("ok")) {

                DLog("RESPONSE for ACCOUNT_DOCUMENTS request (ok)");
                prepareJSON4Screen(response);

            } else if (statusValue.equalsIgnoreCase("neterror")) {

                DLog("RESPONSE ERROR for ACCOUNT_DOCUMENTS request (neterror)");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);

            } else if (statusValue.equalsIgnoreCase("error")) {
                /*ERROR sa servera...provjeriti uzrok
                 * ERR_CODE_INVALID_REQ_PARAMS
                 * ERR_CODE_INVALID_TOKEN
                 * ERR_CODE_SYSTEM_ERROR
                 * ERR_CODE_INVALID_PERIOD
                 */
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                // Each known server error code gets its own toast, and any other code gets the
                // general error toast.
                if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
                    DLog("Nevazeci parametri u json objektu iz zahtjeva");

                } else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    //clear token and msisdn from cache
                    Token.clearTokenAndMSISDN(context);

                } else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
                    DLog("greška u sustavu, npr. prilikom upisa u bazu");

                } else if (strErr_CODE.equals("ERR_CODE_INVALID_PERIOD")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_PERIOD, null);
                    DLog("odabrani datum \"TO\" mora biti veći od datuma \"FROM\"");

                } else {
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                    DLog("RESPONSE for ACCOUNT_DOCUMENTS request (error - unknown err_code: "+ strErr_CODE +")");
                }
            }

        } else {
            DLog("RESPONSE for ACCOUNT_DOCUMENTS request (NULL)");
        }
    }

    /**
     * error_codes:
     * ERR_CODE_INVALID_REQ_PARAMS
     * ERR_CODE_INVALID_TOKEN
     * ERR_CODE_DOWNLOAD_ERROR
     */
    private void handleResponseDOWNLOAD_PDF(JSONObject response) {
        // No ok branch is needed here because a successful download goes to
        // openFileOnDownloadDone; this handler only receives error and synthetic statuses, and its
        // caller has already hidden the progress dialog.
        endTime = System.currentTimeMillis();
        long second = (long) Math.ceil((endTime - startTime) / 1000);
        long millis = (endTime - startTime);
        String duration = String.format("%d.%d", second, millis);
        DLog("Request took ------------------> " + duration + " seconds.");

        if (response != null) {
            String statusValue = JSONHelper.getJSONValue(response, "status");

            if (statusValue.equalsIgnoreCase("neterror")) {

                DLog("RESPONSE ERROR for DOWNLOAD_PDF request (neterror)");
                GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);

            } else if (statusValue.equalsIgnoreCase("empty_response")) {

                DLog("RESPONSE for DOWNLOAD_PDF request (empty_response)");
                GUIUtils.DToast(context, R.string.toast_msg_error_empty_response, null);

            } else if (statusValue.equalsIgnoreCase("error")) {
                /*ERROR sa servera...provjeriti uzrok
                 * ERR_CODE_INVALID_REQ_PARAMS
                 * ERR_CODE_INVALID_TOKEN
                 * ERR_CODE_DOWNLOAD_ERROR
                 */
                String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
                if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
                    DLog("Nevazeci parametri u json objektu iz zahtjeva");

                } else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
                    DLog("token je ili krivi ili je korisniku istekao application session");
                    //clear token and msisdn from cache
                    Token.clearTokenAndMSISDN(context);

                } else if (strErr_CODE.equals("ERR_CODE_DOWNLOAD_ERROR")) {

                    GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_DOWNLOAD_ERROR, null);
                    DLog("greška prilikom downloada iz DMS sustava");

                } else {
                    GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
                    DLog("RESPONSE for DOWNLOAD_PDF request (error - unknown err_code)");
                }
            }
        } else {
            DLog("RESPONSE for DOWNLOAD_PDF request (NULL)");
        }
    }


    private void _____________OTHER_METHODS_____________() {
    }

    /**
     * Sets the default range from the same day one year ago up to today, written as dd.MM.yyyy and
     * shown in both labels. Calendar months start at 0, so month index 2 becomes "03".
     */
    private void initVAR() {

        //prije godinu dana
        Calendar calFROM = Calendar.getInstance();
        calFROM.add(Calendar.YEAR, -1);
        int year = calFROM.get(Calendar.YEAR);
        int month = calFROM.get(Calendar.MONTH);
        int day = calFROM.get(Calendar.DAY_OF_MONTH);
        String dayS = String.format("%02d", day);
        String monthS = String.format("%02d", (month + 1));
        String yearS = "" + year;
        param_date_from = dayS + "." + monthS + "." + yearS;
        if (datePicker_widget_textview_from != null) {
            datePicker_widget_textview_from.setText(param_date_from);
        }

        //danas
        Calendar calTO = Calendar.getInstance();
        year = calTO.get(Calendar.YEAR);
        month = calTO.get(Calendar.MONTH);
        day = calTO.get(Calendar.DAY_OF_MONTH);
        dayS = String.format("%02d", day);
        monthS = String.format("%02d", (month + 1));
        yearS = "" + year;
        param_date_to = dayS + "." + monthS + "." + yearS;
        if (datePicker_widget_textview_to != null) {
            datePicker_widget_textview_to.setText(param_date_to);
        }
    }

    /**
     * Forwards to the host activity, which must be an MSelfcareActivity. It does nothing once the
     * fragment is detached and getActivity returns null.
     */
    private void showProgressDialog(boolean show) {
        MSelfcareActivity selfcareActivity = (MSelfcareActivity) getActivity();
        if (selfcareActivity != null) {
            selfcareActivity.showProgressDialog(show);
        }
    }



    private void _____________DOWNLOAD_HANDLER_____________() {
    }

    /**
     * Compares canonical paths so ".." and links are resolved first. The separator is appended so
     * a sibling such as Downloads2 does not count as being inside Downloads.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory, so the download is
            // refused.
            return false;
        }
    }

    /**
     * Asks the user to choose a PDF viewer for the file. NO_HISTORY keeps the viewer out of the
     * back stack, and if no app can open it the exception is swallowed and nothing is shown.
     */
    private void openFileOnDownloadDone(String filePath) {
        DLog("openFileOnDownloadDone");

        File file = new File(filePath);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.fromFile(file), "application/pdf");
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent intent = Intent.createChooser(target, "Open File");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }





    private void _____________LOG_MESSAGES_____________() {
    }

    /**
     * Empty body, so every log message passed here is dropped.
     */
    private void DLog(String msg) {
    }


    /**
     * The two states of the filter form, used by expandContainer and onClick.
     */
    private enum ContainerAction {
        Expand,
        Collapse
    }

    /**
     * One document row. id, date and name are shown in the list, and ref names the file to
     * download.
     */
    private class T_docBean {
        private String id;
        private String date;
        private String ref;
        private String name;
    }

    /**
     * Renders each bean as a row showing its id, date and name. It reads from the same list the
     * fragment fills.
     */
    public class DocumentsAdapter extends ArrayAdapter<T_docBean> {

        private final Context context;
        private ArrayList<T_docBean> documents_arrList;

        public DocumentsAdapter(Context context, ArrayList<T_docBean> _documents_arrList) {
            super(context, R.layout.listview_item_documents, _documents_arrList);
            this.context = context;
            documents_arrList = _documents_arrList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // New row views are inflated once and their text views cached in a ViewHolder tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_documents, parent, false);
                holder = new ViewHolder();

                holder.tv_holder_id_ac = convertView.findViewById(R.id.tv_lv_id_ac);
                holder.tv_holder_date_ac = convertView.findViewById(R.id.tv_lv_date_ac);
                holder.tv_holder_name_ac = convertView.findViewById(R.id.tv_lv_name_ac);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            T_docBean docBean = documents_arrList.get(position);
            holder.tv_holder_id_ac.setText(docBean.id);
            holder.tv_holder_date_ac.setText(docBean.date);
            holder.tv_holder_name_ac.setText(docBean.name);

            return convertView;
        }

        private class ViewHolder {
            private TextView tv_holder_id_ac;
            private TextView tv_holder_date_ac;
            private TextView tv_holder_name_ac;
        }
    }

    /**
     * Static so the fragment manager can recreate it without an outer instance, which is why it
     * writes the static date fields and labels directly.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private String dailogTAG;
        private String param_date;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Reads which date is being edited and its current text, both set by onClick before
            // show().
            dailogTAG = this.getArguments().getString("TAG");
            param_date = getArguments().getString("PARAM_DATE");

            int day = 1;
            int month = 1;
            int year = 2015;
            // Parses fixed positions of dd.MM.yyyy: characters 0–1 are the day, 3–4 the month and
            // 6–9 the year. With no date given, the set default date is used.
            if (param_date != null && param_date.length() > 0) {
                day = Integer.valueOf(param_date.substring(0, 2));
                month = Integer.valueOf(param_date.substring(3, 5));
                year = Integer.valueOf(param_date.substring(6, 10));
            }

            // DatePickerDialog takes a zero-based month, so the parsed month is reduced by one.
            return new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month-1, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            //ToDate and FromDate should be in format: dd.MM.yyyy
            String dayS = String.format("%02d", day);
            String monthS = String.format("%02d", (month + 1));
            String yearS = "" + year;
            param_date = dayS + "." + monthS + "." + yearS;

            Log.d("DTag", "selected date: " + param_date);

            if (dailogTAG.equals(DIALOG_FROM)) {

                param_date_from = param_date;
                if (datePicker_widget_textview_from != null) {
                    datePicker_widget_textview_from.setText(param_date_from);
                }

            } else {

                param_date_to = param_date;
                if (datePicker_widget_textview_to != null) {
                    datePicker_widget_textview_to.setText(param_date_to);
                }
            }
        }
    }

}
