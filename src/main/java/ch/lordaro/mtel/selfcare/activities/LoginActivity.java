/*
 * Reads a phone number and password, posts them as JSON to the login endpoint and reacts to the
 * single reply. The click handler normalises the number and checks both fields. requestLogin shows
 * a blocking progress dialog and sends the request. Both network callbacks funnel into
 * handleResponse_LOGIN, which closes the dialog and then either stores the session and opens the
 * main screen, or shows a toast for the failure. param_msisdn is set on click and read again when
 * the reply arrives.
 */
package ch.lordaro.mtel.selfcare.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.lordaro.mtel.selfcare.ContactsClient;
import ch.lordaro.mtel.selfcare.MTelApp;
import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.helpers.FirebaseHelper;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with phone number and password. A successful reply stores the token with the MSISDN,
 * clears the logout state and opens the main screen.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText etMsisdn;
    private EditText etPassword;
    private ProgressDialog progressDialog;

    /**
     * Held from the click until the reply, so the number stored on success is exactly the one that
     * was sent.
     */
    private String param_msisdn;
    /**
     * Set just before sending. It is only used to log the round-trip time.
     */
    private long startTime;

    private void _____________ACTIVITY_METHODS_____________(){}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        DLog("onCreate");

        // Also here, not only in SplashActivity: a restored task can start on this screen.
        FirebaseHelper fb = new FirebaseHelper(this);

        etMsisdn = findViewById(R.id.et_login_msisdn);
        etPassword = findViewById(R.id.et_login_password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DLog("onResume");
        ((MTelApp)getApplication()).setCurrentActivityID(8);
    }

    @Override
    protected void onDestroy() {
        DLog("onDestroy");
        // Closes a dialog that is still showing before the activity's window goes away. A dialog
        // left attached to a destroyed activity leaks its window.
        showProgressDialog(false);
        super.onDestroy();
    }

    private void _____________EVENT_HANDLERS_____________(){}

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_login){
            // Sent and stored in the "43..." form the rest of the app uses ("" if no digits).
            param_msisdn = ContactsClient.getInstance().fixNumberToMtelFormat(etMsisdn.getText().toString());
            String password = etPassword.getText().toString();
            // Both fields are required; nothing is sent otherwise.
            if(param_msisdn.length() > 0 && password.length() > 0){
                requestLogin(param_msisdn, password);
            }else{
                GUIUtils.DToast(this, R.string.toast_msg_validation_empty, null);
            }
        }
    }

    private void _____________REST_____________(){}

    private void requestLogin(String msisdn, String password) {
        DLog("Sending LOGIN request...");
        startTime = System.currentTimeMillis();

        JSONObject json = new JSONObject();
        try {
            json.put("msisdn", msisdn);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgressDialog(true);
        // Success and failure both end in handleResponse_LOGIN, so the dialog is always closed.
        new AsyncHttpClient().post("https://api.example/selfcare/api/login", json, new AsyncHttpListener() {
            @Override
            public void onGetDone(JSONObject response) {
            }
            @Override
            public void onPostDone(JSONObject response) {
                handleResponse_LOGIN(response);
            }
            @Override
            public void onError(Exception e) {
                // A transport failure becomes a synthetic reply with status "neterror", so the
                // handler below has only one format to deal with.
                JSONObject response = JSONHelper.setJSONValue("status", "neterror");
                handleResponse_LOGIN(response);
            }
        });
    }

    private void handleResponse_LOGIN(JSONObject response) {
        // Dismissed before the finishing check, so the dialog closes even when the screen is
        // already going away.
        showProgressDialog(false);
        DLog("Request took ------------------> " + (System.currentTimeMillis() - startTime) + " ms.");
        // A reply that arrives after the user has left is dropped: nothing is stored and no toast
        // is shown.
        if(isFinishing()){
            return;
        }

        if(response == null) {
            DLog("RESPONSE for LOGIN request (NULL)");
            GUIUtils.DToast(this, R.string.toast_msg_error_empty_response, null);
            return;
        }
        String statusValue = JSONHelper.getJSONValue(response, "status");
        String token = JSONHelper.getJSONValue(response, "token");
        // Success needs both an "ok" status and a non-empty token. "ok" without a token falls
        // through to the general error toast.
        if (statusValue.equalsIgnoreCase("ok") && token != null && !token.isEmpty()) {
            DLog("RESPONSE for LOGIN request (ok)");
            FirebaseHelper.FLogEvent(FirebaseHelper.EVENT_LOGIN_SUCCESS);
            MTelClient.setPhoneNumber(this, param_msisdn);
            // The token is persisted together with the MSISDN and set in memory right after, so
            // requests made before the next launch already carry it.
            Token.storeTokenAndMSISDN(this, token, param_msisdn);
            MTelClient.setTokenID(token);
            // Both logout markers are reset. SplashActivity treats either the flag or
            // GUI_LOGIN_STATE "CLEAR" as logged out and would otherwise ignore the stored session
            // at the next start.
            BasicUtils.setLOGOUTFLAGToSharedPrefs(this, false);
            BasicUtils.setStringVALUEToSharedPrefs(this, "GUI_LOGIN_STATE", "LOGGED_IN");
            // Returns right after navigation, so the failure event below is not logged.
            gotoMainActivity();
            return;
        }

        // Logged for every non-null reply that fails, network errors included.
        FirebaseHelper.FLogEvent(FirebaseHelper.EVENT_LOGIN_FAILED);
        if (statusValue.equalsIgnoreCase("neterror")) {
            DLog("RESPONSE ERROR for LOGIN request (neterror)");
            GUIUtils.DToast(this, R.string.toast_msg_error_connection, null);
        } else if (statusValue.equalsIgnoreCase("error")) {
            // Known codes map to their own toasts. Any other code gets the general toast and is
            // logged.
            String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
            if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS")) {
                GUIUtils.DToast(this, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
            } else if (strErr_CODE.equals("ERR_CODE_CHANGEPWD_WRONG_PASS")) {
                // wrong number or password
                GUIUtils.DToast(this, R.string.toast_msg_login_wrong_msisdn_or_pass, null);
            } else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
                GUIUtils.DToast(this, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
            } else {
                GUIUtils.DToast(this, R.string.toast_msg_error_general, null);
                DLog("RESPONSE for LOGIN request (error - unknown err_code: " + strErr_CODE + ")");
            }
        } else {
            // "ok" without a token, or an unknown status
            GUIUtils.DToast(this, R.string.toast_msg_error_general, null);
        }
    }

    private void _____________OTHER_____________(){}

    private void showProgressDialog(boolean show) {
        if(show) {
            progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage(getResources().getString(R.string.progressDialogMsg));
            // Back and outside taps cannot close it; only showProgressDialog(false) does. The
            // screen therefore stays blocked until the reply is handled.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing takes login off the back stack, so Back from the main screen does not return
        // here.
        finish();
    }

    private void DLog(String msg){
    }
}
