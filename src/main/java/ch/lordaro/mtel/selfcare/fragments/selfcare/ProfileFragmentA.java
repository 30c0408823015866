package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for displaying Profile section (Promjena lozinka - CHANGE PASSWORD)
 * 
 */
public class ProfileFragmentA extends Fragment implements View.OnClickListener {

	// CONSTANTS:
	private enum ChangeType { msisdn_puk, old_pass };
	
	// VARIABLES:
	private Context context;
	private View mainView;
	/**
	 * Set when a request starts and when its response arrives, to compute the logged request
	 * duration.
	 */
	private long startTime, endTime;
	/**
	 * Set by the send handlers. requestChangePass takes the type as a parameter rather than
	 * reading this field.
	 */
	private ChangeType changeType;

	// GUI ELEMENTS:
	private TextView 
			tv_prA_nacin_a,
			tv_prA_nacin_b;
	private Button 
			btn_prA_SEND1,
			btn_prA_SEND2;
	private EditText 
			et_prA_msisdn, 
			et_prA_puk,
			et_prA_newpass1,
			et_prA_newpass1againg,
			et_prA_oldpass2,
			et_prA_newpass2,
			et_prA_newpass2again;
	private LinearLayout 
			ll_content1_prA,
			ll_content2_prA,
			ll_prA_click_holder1,
			ll_prA_click_holder2;
	private ImageView
			iv_expand1_prA, 
			iv_expand2_prA;

	// PARAMETERS:
	private String 
			param_prA_msisdn,
			param_prA_puk,
			param_prA_newpass1,
			param_prA_newpass1again,
			param_prA_oldpass2,
			param_prA_newpass2,
			param_prA_newpass2again;
	
	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// LIFECYCLE METHODS:
	public ProfileFragmentA() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nothing to attach the view to, so no view is built and
		// the field setup below is skipped.
		if (container == null) {
			return null; 
		}
		// The application context is kept because the toasts and token clearing run later from
		// network callbacks.
		context = getActivity().getApplicationContext();
		mainView = inflater.inflate(R.layout.fragment_profile_a, container, false);
		connect2XML();
		defineClickListeners();
		// The screen always opens with both ways of changing the password closed.
		expandLayout(3);
		return mainView;
	}
	
	@Override
	public void onAttach(Context context) {
		DLog("onAttach");
		super.onAttach(context);
	}
	
	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// GUI METHODS:
	private void _____________GUI_METHODS_____________(){};
	
	private void connect2XML(){
		ll_content1_prA = mainView.findViewById(R.id.ll_content1_prA);
		ll_content2_prA = mainView.findViewById(R.id.ll_content2_prA);
		
		iv_expand1_prA = mainView.findViewById(R.id.iv_expand1_prA);
		iv_expand2_prA = mainView.findViewById(R.id.iv_expand2_prA);
		
		ll_prA_click_holder1 = mainView.findViewById(R.id.ll_prA_click_holder1);
		ll_prA_click_holder2 = mainView.findViewById(R.id.ll_prA_click_holder2);
		
		tv_prA_nacin_a = mainView.findViewById(R.id.tv_prA_nacin_a);
		tv_prA_nacin_b = mainView.findViewById(R.id.tv_prA_nacin_b);
		
		btn_prA_SEND1 = mainView.findViewById(R.id.btn_prA_SEND1);
		btn_prA_SEND2 = mainView.findViewById(R.id.btn_prA_SEND2);
		
		et_prA_msisdn = mainView.findViewById(R.id.et_prA_msisdn);
		et_prA_puk = mainView.findViewById(R.id.et_prA_puk);
		et_prA_newpass1 = mainView.findViewById(R.id.et_prA_newpass1);
		et_prA_newpass1againg = mainView.findViewById(R.id.et_prA_newpass1again);
		et_prA_oldpass2 = mainView.findViewById(R.id.et_prA_oldpass2);
		et_prA_newpass2 = mainView.findViewById(R.id.et_prA_newpass2);
		et_prA_newpass2again = mainView.findViewById(R.id.et_prA_newpass2again);
	}
	
	/**
	 * Expand/hide the container layouts/items onClick.
	 * @param section - expand section
	 */
	private void expandLayout(int section) {
		final Drawable img_expand = getResources().getDrawable(R.drawable.ic_expand);
		final Drawable img_collapse = getResources().getDrawable(R.drawable.ic_collapse);
		
		//Hide inactive section and make TextView bold:
		if (section == 0) {
			// Clicking an already open section closes it. The collapse is posted to run after this
			// call, because the lines below would otherwise reopen the section straight away.
			if (ll_content1_prA.getVisibility() == View.VISIBLE) {
				ll_content1_prA.post(new Runnable() {
					@Override
					public void run() {
						expandLayout(3);
					}
				});
			}
			// change icon - show collapse one and collapse the other one:
			tv_prA_nacin_a.setTypeface(null, Typeface.BOLD);
			tv_prA_nacin_b.setTypeface(null, Typeface.NORMAL);
			ll_content1_prA.setVisibility(View.VISIBLE);
			ll_content2_prA.setVisibility(View.GONE);
			iv_expand1_prA.setImageDrawable(img_collapse);
			iv_expand2_prA.setImageDrawable(img_expand);
		} else if (section == 1) {
			// Same toggle for the second section: if it is already open, the posted collapse runs
			// after the lines below have made it visible.
			if (ll_content2_prA.getVisibility() == View.VISIBLE) {
				ll_content2_prA.post(new Runnable() {
					@Override
					public void run() {
						expandLayout(3);
					}
				});
			}
			ll_content1_prA.setVisibility(View.GONE);
			ll_content2_prA.setVisibility(View.VISIBLE);
			tv_prA_nacin_a.setTypeface(null, Typeface.NORMAL);
			tv_prA_nacin_b.setTypeface(null, Typeface.BOLD);
			iv_expand1_prA.setImageDrawable(img_expand);
			iv_expand2_prA.setImageDrawable(img_collapse);
		} else if(section == 3) {
			ll_content1_prA.setVisibility(View.GONE);
			ll_content2_prA.setVisibility(View.GONE);
			tv_prA_nacin_a.setTypeface(null, Typeface.NORMAL);
			tv_prA_nacin_b.setTypeface(null, Typeface.NORMAL);
			iv_expand1_prA.setImageDrawable(img_expand);
			iv_expand2_prA.setImageDrawable(img_expand);
		}
	}
	
	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// CLICK LISTENERS:
	
	private void _____________CLICK_LISTENER_____________(){};
	
	/**
	 * Register this fragment as click listener for the section headers and send buttons.
	 */
	private void defineClickListeners(){
		ll_prA_click_holder1.setOnClickListener(this);
		ll_prA_click_holder2.setOnClickListener(this);
		btn_prA_SEND1.setOnClickListener(this);
		btn_prA_SEND2.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.btn_prA_SEND1:
				handleSEND1();
				break;
			case R.id.btn_prA_SEND2:
				handleSEND2();
				break;
			case R.id.ll_prA_click_holder1:
				expandLayout(0);
				break;
			case R.id.ll_prA_click_holder2:
				expandLayout(1);
				break;
		}
	}
	
	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// PREPARE AND SEND REQUEST METHODS:
	
	private void _____________PREPARE_AND_SEND_REQUEST_____________(){};
	
	/**
	 * Prepare and send request to change password via msisdn-puk ("Nacin A")
	 * Send request on onClick event.
	 */
	private void handleSEND1(){
		// The chosen way is recorded before validation, so it changes even when the input is
		// rejected.
		changeType = ChangeType.msisdn_puk;
		
		param_prA_msisdn = et_prA_msisdn.getText().toString();
		param_prA_puk = et_prA_puk.getText().toString();
		param_prA_newpass1 = et_prA_newpass1.getText().toString();
		param_prA_newpass1again = et_prA_newpass1againg.getText().toString();
		
		// All four fields must be non-empty before the repeats are compared. An empty field shows
		// the "empty" toast whether or not the passwords match.
		if (param_prA_msisdn.length() > 0
				&&	param_prA_puk.length() > 0
				&&	param_prA_newpass1.length() > 0
				&&	param_prA_newpass1again.length() > 0) 
		{
			// A mismatch is caught here before any request is sent. The server can still answer
			// with a retype mismatch error.
			if (!param_prA_newpass1.equals(param_prA_newpass1again)) {
				GUIUtils.DToast(context, R.string.toast_msg_validation_mismatch, null);
			} else {
				// Pokreni postupak:
				requestChangePass(ChangeType.msisdn_puk);
			}
		} else {
			// Greska: Pojedina polja su prazna...
			GUIUtils.DToast(context, R.string.toast_msg_validation_empty, null);
		}
	}
	
	/**
	 * Prepare and send request to change password via old-pass (or "Nacin B")
	 * Send request on onClick event.
	 */
	private void handleSEND2(){
		changeType = ChangeType.old_pass;
		
		param_prA_oldpass2 = et_prA_oldpass2.getText().toString();
		param_prA_newpass2 = et_prA_newpass2.getText().toString();
		param_prA_newpass2again = et_prA_newpass2again.getText().toString();
		
		// The old-password way needs only three fields; the MSISDN and PUK fields are not read
		// here.
		if (param_prA_oldpass2.length() > 0
				&&	param_prA_newpass2.length() > 0
				&&	param_prA_newpass2again.length() > 0) 
		{
			if (!param_prA_newpass2.equals(param_prA_newpass2again)) {
				GUIUtils.DToast(context, R.string.toast_msg_validation_mismatch, null);
			} else {
				// Pokreni postupak:
				requestChangePass(ChangeType.old_pass);
			}
		} else {
			// Greska: Pojedina polja su prazna...
			GUIUtils.DToast(context, R.string.toast_msg_validation_empty, null);
		}
	}

	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// REST:
	
	private void _____________REST_____________(){};
	
	/**
	 * Send the change password request for the given type.
	 */
	private void requestChangePass(ChangeType nacin){
		DLog("Sending CHANGEPASS request...");
		// The start time is read in handleResponse to log how long the request took, so it must be
		// set before the post starts.
		startTime = System.currentTimeMillis();
		
		// JSON parametri za REST request prema aplikaciji:
		JSONObject jsonParam = new JSONObject();
		// Both payloads carry the token and a "type" string that picks the server-side way. The
		// repeat password is sent as well as the new one.
		if (nacin == ChangeType.msisdn_puk) {
			try {
				jsonParam.put("token", MTelClient.getTokenID());
				jsonParam.put("type", "msisdn-puk");
				jsonParam.put("msisdn", param_prA_msisdn);
				jsonParam.put("puk1", param_prA_puk);
				jsonParam.put("new_pwd", param_prA_newpass1);
				jsonParam.put("repeat_pwd", param_prA_newpass1again);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else if (nacin == ChangeType.old_pass) {
			try {
				jsonParam.put("token", MTelClient.getTokenID());
				jsonParam.put("type", "old-pass");
				jsonParam.put("old_pwd", param_prA_oldpass2);
				jsonParam.put("new_pwd", param_prA_newpass2);
				jsonParam.put("repeat_pwd", param_prA_newpass2again);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			DLog("requestChangePass unknown type");
		}
		
		// Prikazi progress dijalog:
		showProgressDialog(true);
		AsyncHttpClient client = new AsyncHttpClient();
		// REST: Pokreni asinkroni zahtjev
		client.post("https://carrier.example/selfcare/api/profile/changepwd", jsonParam,
		new AsyncHttpListener() {
			@Override
			public void onGetDone(JSONObject json) {
			}
			@Override
			public void onPostDone(JSONObject json) {
				handleResponse(json);
			}
			@Override
			public void onError(Exception e) {
				JSONObject jsonError = JSONHelper.setJSONValue("status", "neterror");
				handleResponse(jsonError);
			}
		});
	}
	
	/**
	 * Handle request response.
	 * @param response
	 */
	private void handleResponse(JSONObject response){
		// Izracunaj duljinu trajanja pristupa i zapisi u log:
		endTime = System.currentTimeMillis();
		long second =   (long) Math.ceil((endTime-startTime)/1000);//convert millisecond to second
		long millis = (endTime-startTime);
		String duration = String.format("%d.%d", second, millis);
		DLog("Request took ------------------> "+duration+" seconds.");

		// Makni progress dijalog:
		showProgressDialog(false);
		// Obradi clanove objekta "response":
		if (response != null) {
			// Statuses other than "ok", "neterror" and "error" are ignored apart from the closed
			// dialog.
			String statusValue = JSONHelper.getJSONValue(response, "status");
			if (statusValue.equalsIgnoreCase("ok")) {
				// "ok"
				DLog("RESPONSE for CHANGEPASS request (ok)");
				// Prikazi toast:
				GUIUtils.DToast(context, R.string.toast_msg_CAHNGEPASS_SUCCESS, null);
				// After a successful change both sections are closed again. The entered values
				// stay in the fields. A screen the user has left meanwhile is no longer there.
				if (isAdded()) expandLayout(3);
			} else if (statusValue.equalsIgnoreCase("neterror")) {
				// "neterror"
				DLog("RESPONSE ERROR for CHANGEPASS request (neterror)");
				// Greska koja nastane ako aplikacija ne moze uspostaviti komunikaciju
				// sa serverom (no internet connection)
				GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
			} else if (statusValue.equalsIgnoreCase("error")) {
				// "error"
				String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");
				// Each known server error code maps to its own toast. Any other code falls through
				// to the general error toast.
				if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS")) {
					// Nevazeci parametri u json objektu iz zahtjeva
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
					DLog("Nevazeci parametri u json objektu iz zahtjeva");
				} else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN")) {
					// token je ili krivi ili je korisniku istekao application session
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
					DLog("token je ili krivi ili je korisniku istekao application session");
					// Brisanje tokena i broja:
					Token.clearTokenAndMSISDN(context);
				} else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR")) {
					// greska u sustavu, npr. prilikom upisa u bazu
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
					DLog("gre\u0161ka u sustavu, npr. prilikom upisa u bazu");
				} else if (strErr_CODE.equals("ERR_CODE_CHANGEPWD_RETYPE_MISMATCH")) {
					// password i repeat password se ne podudaraju
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_CHANGEPWD_RETYPE_MISMATCH, null);
					DLog("password i repeat password se ne podudaraju");
				} else if (strErr_CODE.equals("ERR_CODE_CHANGEPWD_WRONG_MSISDN_PUK1")) {
					// pogresni MSISDN ili PUK1 (vrijedi samo za msisdn-puk1 nacin)
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_CHANGEPWD_WRONG_MSISDN_PUK1, null);
					DLog("pogre\u0161ni MSISDN ili PUK1 (vrijedi samo za msisdn-puk1 na\u010din)");
				} else if (strErr_CODE.equals("ERR_CODE_CHANGEPWD_MISSING_DATA")) {
					// password ili repeat password su prazni
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_CHANGEPWD_MISSING_DATA, null);
					DLog("password ili repeat password su prazni");
				} else if (strErr_CODE.equals("ERR_CODE_CHANGEPWD_WRONG_PASS")) {
					// pogresan stari password (vrijedi samo za old password nacin)
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_CHANGEPWD_WRONG_PASS, null);
					DLog("pogre\u0161an stari password (vrijedi samo za old password na\u010din)");
				} else {
					// "error" kod nepoznat
					GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
					DLog("RESPONSE for CHANGEPASS request (error - unknown err_code: "+strErr_CODE+")");
				}
			}
		} else {
			// response je null vrijednost
			DLog("RESPONSE for CHANGEPASS request (NULL)");
		}
	}
	
	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// OTHER METHODS:

	private void _____________OTHER_METHODS_____________(){};
	
	/**
	 * Pokazi/sakrij progress dijalog.
	 * @param show
	 */
	private void showProgressDialog(boolean show){
		// The cast assumes the host activity is an MSelfcareActivity. A detached fragment has no
		// activity, and then the dialog is left as it is.
		MSelfcareActivity selfcareActivity = (MSelfcareActivity) getActivity();
		if (selfcareActivity != null) {
			selfcareActivity.showProgressDialog(show);
		}
	}
	
	
	// ::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	// LOG METHODS:
	
	private void _____________LOG_MESSAGES_____________(){};

	/**
	 * Log messages are discarded; the method body is empty.
	 */
	private void DLog(String msg){
	}
	
}
