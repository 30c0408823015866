/*
 * Shows and edits a subscriber profile form. On creation it fills the form from a JSON copy cached
 * in shared preferences, then requests fresh details by token with a GET and re-renders the form
 * on success. Server details pass through normalizeJSONObject and are copied into the param_
 * fields, then from those fields into the widgets; sending copies the widgets back into the fields
 * and POSTs them as JSON. Each request has its own handler, which maps the status and error_code
 * values to toasts and, on success, re-renders the form and overwrites the cache. The birth date
 * and its label are static so the nested date dialog can read and write them.
 */
package ch.lordaro.mtel.selfcare.fragments.selfcare;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.MTelClient;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.gui.GUIUtils;
import ch.lordaro.mtel.selfcare.network.AsyncHttpClient;
import ch.lordaro.mtel.selfcare.network.AsyncHttpListener;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.JSONHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// -----------------------------------------------
// ---------------------- B ----------------------
// -----------------------------------------------
public class ProfileFragmentB extends Fragment implements View.OnClickListener
{
	/**
	 * Birth date as "dd.MM.yyyy", static so DatePickerFragment can reach it; it is set from server
	 * details or from the dialog and sent unchanged as birth_date. Being static, it is shared by
	 * every instance of this fragment.
	 */
	private static String param_prB_date_str;
	
	/**
	 * Application context taken in onCreateView; used for toasts, shared preferences and clearing
	 * the token from network callbacks.
	 */
	private Context context;
	private View mainView;
	private EditText et_prB_ime;
	private EditText et_prB_prezime;
	private EditText et_prB_ulica;
	private EditText et_prB_broj;
	private EditText et_prB_mjesto;
	private EditText et_prB_posbroj;
	private EditText et_prB_email;
	private EditText et_prB_fixtel;
	private EditText et_prB_mobtel;
	private Button btn_SEND_prB;
	private LinearLayout datePicker_dy;
	/**
	 * Static for the same reason as the date string; both places that write its text check it for
	 * null first.
	 */
	private static TextView datePicker_widget_textview;
	
	private RadioGroup radio_group_gender;
	// Request data
	private String param_prB_ime;
	private String param_prB_prezime;
	private String param_prB_ulica;
	private String param_prB_broj;
	private String param_prB_mjesto;
	private String param_prB_posbr;
	private String param_prB_email;
	private String param_prB_fixtel;
	private String param_prB_mobtel;
	/**
	 * Kept outside any text widget: the radio listener and the details response write it, and it
	 * stays "M" if neither ever does.
	 */
	private String param_prB_sex = "M"; // default gender
	
	// Vrijeme trajanje request-a
	private long startTime;
	/**
	 * Both request paths write startTime and endTime, so only the most recently started request is
	 * timed.
	 */
	private long endTime;
	
	//-------------------------------------------------------------------------------------------------------||
	//-----------------------------------------| FRAGMENT METHODS |------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______FRAGMENT_METHODS______(){}
	
	public ProfileFragmentB()
	{
		// Empty constructor required for fragment subclasses
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		// Without a container no view is built, nothing is bound and no request is sent; the
		// fragment then shows no UI.
		if (container != null)
		{
			// Taken here rather than in onAttach, so it is set only when a view is actually
			// created.
			context = getActivity().getApplicationContext();
			mainView = inflater.inflate(R.layout.fragment_profile_b, container, false);
			
			// Order matters: views must be found before listeners attach, and the gender listener
			// must exist before cached data checks a radio button, so that check can also update
			// param_prB_sex.
			connect2XML();
			defineClickListeners();
			// Cached details appear at once; the request below replaces them when its answer
			// arrives with status ok.
			loadCachedData();
			
			// poziv za dohvat podataka
			requestPROFILE_DETAILS();
			
			view = mainView;
		}
		return view;
	}
	
	@Override
	public void onAttach(Context context)
	{
		DLog("onAttach");
		super.onAttach(context);
	}
	
	//-------------------------------------------------------------------------------------------------------||
	//-----------------------------------------| GUI METHODS |-----------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______GUI_METHODS______(){}

	/**
	 * Binds every widget from mainView; must run after inflation, since every later method reads
	 * these fields.
	 */
	private void connect2XML()
	{
		datePicker_dy = mainView.findViewById(R.id.date_picker_widget_container);
		datePicker_widget_textview = mainView.findViewById(R.id.date_picker_widget_text);
		radio_group_gender = mainView.findViewById(R.id.radio_group_gender);
		btn_SEND_prB = mainView.findViewById(R.id.btn_send_pbB);
		et_prB_ime = mainView.findViewById(R.id.et_prB_ime);
		et_prB_prezime = mainView.findViewById(R.id.et_prB_prezime);
		et_prB_ulica = mainView.findViewById(R.id.et_prB_ulica);
		et_prB_broj = mainView.findViewById(R.id.et_prB_broj);
		et_prB_mjesto = mainView.findViewById(R.id.et_prB_mjesto);
		et_prB_posbroj = mainView.findViewById(R.id.et_prB_posbr);
		et_prB_email = mainView.findViewById(R.id.et_prB_email);
		et_prB_fixtel = mainView.findViewById(R.id.et_prB_fixtel);
		et_prB_mobtel = mainView.findViewById(R.id.et_prB_mobtel);
	}
	
	//-------------------------------------------------------------------------------------------------------||
	//-----------------------------------------| CLICK - LISTENER |------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______CLICK_LISTENER______(){}

	/**
	 * Routes the date row and the send button to onClick; gender is tracked separately through the
	 * radio listener.
	 */
	private void defineClickListeners()
	{
		datePicker_dy.setOnClickListener(this);
		btn_SEND_prB.setOnClickListener(this);
		
		radio_group_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Any id other than the male button, including -1 when the group is cleared,
				// records "F".
				if(checkedId == R.id.rb_gender_m)
					param_prB_sex = "M";
				else
					param_prB_sex = "F";
			}
		});
		
	}

	@Override
	public void onClick(View v)
	{
		// Single handler for both registered views; any other id does nothing.
		switch (v.getId())
		{
			case R.id.date_picker_widget_container:
			{
				// The dialog reads and writes the static date fields, so no arguments are passed
				// to it.
				DatePickerFragment dpf = new DatePickerFragment();
				dpf.show(getActivity().getSupportFragmentManager(), "dialog1");
				break;
			}
			case R.id.btn_send_pbB:
			{
				// Text fields are copied first because requestPROFILE_EDIT sends the fields, not
				// the widgets; date and gender are already kept current by the dialog and the
				// radio listener.
				prepareData();
				requestPROFILE_EDIT();
				break;
			}
		}	
	}
	
	//-------------------------------------------------------------------------------------------------------||
	//-----------------------------------------| EVENT HANDLER |---------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______EVENT_HANDLER______(){}
	
	/**
	 * Copies the nine text widgets into their request fields, overwriting whatever the last render
	 * stored there.
	 */
	private void prepareData()
	{
		param_prB_ime = et_prB_ime.getText().toString();
		param_prB_prezime = et_prB_prezime.getText().toString();
		param_prB_ulica = et_prB_ulica.getText().toString();
		param_prB_broj = et_prB_broj.getText().toString();
		param_prB_mjesto = et_prB_mjesto.getText().toString();
		param_prB_posbr = et_prB_posbroj.getText().toString();
		param_prB_email = et_prB_email.getText().toString();
		param_prB_fixtel = et_prB_fixtel.getText().toString();
		param_prB_mobtel = et_prB_mobtel.getText().toString();
	}
	
	//-------------------------------------------------------------------------------------------------------||
	//-----------------------------------------------| REST |------------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______REST______(){}
	
	/**
	 * GET with the token as the last path segment; unlike the edit request, no progress dialog is
	 * shown.
	 */
	private void requestPROFILE_DETAILS()
	{
		DLog("Sending PROFILE_DETAILS request...");
		startTime = System.currentTimeMillis();
		
		String reqURL = "https://api.example/selfcare/api/profile/details/" + MTelClient.getTokenID();
		DLog("full PROFILE_DETAILS_URL: " + reqURL);
		new AsyncHttpClient().get(reqURL, new AsyncHttpListener()
		{
			@Override
			public void onGetDone(JSONObject response)
			{
				handleResponsePROFILE_DETAILS(response);
			}

			@Override
			public void onPostDone(JSONObject response){/* not use here */}

			@Override
			public void onError(Exception e)
			{
				// A failure becomes a synthetic {"status":"neterror"} object, so the same handler
				// shows the connection toast.
				JSONObject response = JSONHelper.setJSONValue("status", "neterror");
				handleResponsePROFILE_DETAILS(response);
			}
		});
	}
	
	/**
	 * POSTs the request fields as JSON; the value of the et_prB_broj widget goes out under the key
	 * bezirk.
	 */
	private void requestPROFILE_EDIT()
	{
		DLog("Sending PROFILE_EDIT request...");
		startTime = System.currentTimeMillis();
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("token", MTelClient.getTokenID());
			json.put("firstname", param_prB_ime);
			json.put("lastname", param_prB_prezime);
			json.put("birth_date", param_prB_date_str);
			json.put("sex", param_prB_sex);
			json.put("street", param_prB_ulica);
			json.put("bezirk", param_prB_broj);
			json.put("city", param_prB_mjesto);
			json.put("postal_code", param_prB_posbr);
			json.put("email", param_prB_email);
			json.put("phone", param_prB_fixtel);
			json.put("mobile", param_prB_mobtel);
		}
		catch (JSONException e)
		{
			// A put failure is only printed; the request is still sent with whatever keys were
			// added before it.
			e.printStackTrace();
		}
		
		// Shown before posting and hidden first thing in handleResponsePROFILE_EDIT, which both
		// onPostDone and onError reach.
		showProgressDialog(true);
		
		new AsyncHttpClient().post("https://api.example/selfcare/api/profile/edit", json, new AsyncHttpListener()
		{
			@Override
			public void onGetDone(JSONObject response){}
			
			@Override
			public void onPostDone(JSONObject response)
			{
				handleResponsePROFILE_EDIT(response);
			}

			@Override
			public void onError(Exception e)
			{
				JSONObject response = JSONHelper.setJSONValue("status", "neterror");
				handleResponsePROFILE_EDIT(response);
			}
		});
	}
	
	/**
	 * Logs the elapsed time, then branches on status: ok renders and caches, neterror and error
	 * show toasts, and any other status or a null response only logs.
	 */
	private void handleResponsePROFILE_DETAILS(JSONObject response)
	{
		// Vrijeme trajanje request-a
		endTime = System.currentTimeMillis();
		// Worked example: for 2500 ms, seconds is 2 and milis 2500, logged as "2.2500".
		long seconds = (long) Math.ceil((endTime - startTime) / 1000L);
		long milis = endTime - startTime;
		String rTime_tatal = String.format("%d.%d", seconds, milis);
		DLog("Request took ------------------> " + rTime_tatal + " seconds.");
		
		if (response != null)
		{
			String statusValue = JSONHelper.getJSONValue(response, "status");

			// Status is compared case-insensitively; error_code below is compared exactly.
			if (statusValue.equalsIgnoreCase("ok"))
			{
				DLog("RESPONSE for PROFILE_DETAILS request (ok)");
				renderScreenWith_PROFILE_DETAILS(response);
				// Saved after rendering, so the cache holds the response as normalizeJSONObject
				// left it, with non-string values already blanked.
				saveCachedData(response);
			}
			else if (statusValue.equalsIgnoreCase("neterror"))
			{
				DLog("RESPONSE ERROR for PROFILE_DETAILS request (neterror)");
				GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
			}
			else if(statusValue.equalsIgnoreCase("error"))
			{
				// error_code picks the toast; an unrecognized code falls back to the general error
				// message.
				String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");

				// mapiranje statusa
				if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
					DLog("Nevazeci parametri u json objektu iz zahtjeva");
				}
				else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
					DLog("token je ili krivi ili je korisniku istekao application session");
					
					// Of the error codes handled here, only this one also changes stored state,
					// through Token.
					Token.clearTokenAndMSISDN(context);
				}
				else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
					DLog("greška u sustavu, npr. prilikom upisa u bazu");
				}
				else
				{
					GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
					DLog("RESPONSE for PROFILE_DETAILS request (error - unknown err_code: " + strErr_CODE + ")");
				}
			}
		}
		else
		{
			DLog("RESPONSE for PROFILE_DETAILS request (NULL)");
		}
	}
	
	/**
	 * Same flow as the details handler, but it first hides the progress dialog and also maps the
	 * field-validation error codes.
	 */
	private void handleResponsePROFILE_EDIT(JSONObject response)
	{
		// Vrijeme trajanje request-a
		endTime = System.currentTimeMillis();
		long seconds = (long) Math.ceil((endTime - startTime) / 1000L);
		long milis = endTime - startTime;
		String rTime_tatal = String.format("%d.%d", seconds, milis);
		DLog("Request took ------------------> " + rTime_tatal + " seconds.");
		
		showProgressDialog(false);
		
		if (response != null)
		{
			String statusValue = JSONHelper.getJSONValue(response, "status");

			if (statusValue.equalsIgnoreCase("ok"))
			{
				DLog("RESPONSE for PROFILE_EDIT request (ok)");
				// If the response has no details object, rendering just rewrites the widgets from
				// the fields prepareData filled, so the form keeps what was sent.
				renderScreenWith_PROFILE_DETAILS(response);
				saveCachedData(response);
				// prikazi obavijest korisniku
				GUIUtils.DToast(context, R.string.toast_msg_PROFILE_EDIT_SUCCESS, null);
				
			}
			else if (statusValue.equalsIgnoreCase("neterror"))
			{
				DLog("RESPONSE ERROR for PROFILE_EDIT request (neterror)");
				GUIUtils.DToast(context, R.string.toast_msg_error_connection, null);
			}
			else if(statusValue.equalsIgnoreCase("error"))
			{
				String strErr_CODE = JSONHelper.getJSONValue(response, "error_code");

				// mapiranje statusa
				if (strErr_CODE.equals("ERR_CODE_INVALID_REQ_PARAMS"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_REQ_PARAMS, null);
					DLog("Nevazeci parametri u json objektu iz zahtjeva");
				}
				else if (strErr_CODE.equals("ERR_CODE_INVALID_TOKEN"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_INVALID_TOKEN, null);
					DLog("token je ili krivi ili je korisniku istekao application session");
					
					Token.clearTokenAndMSISDN(context);
				}
				else if (strErr_CODE.equals("ERR_CODE_SYSTEM_ERROR"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SYSTEM_ERROR, null);
					DLog("greška u sustavu, npr. prilikom upisa u bazu");
				}
				else if (strErr_CODE.equals("ERR_CODE_FIRST_NAME_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_FIRST_NAME_EMPTY, null);
					DLog("firstname parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_LAST_NAME_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_LAST_NAME_EMPTY, null);
					DLog("lastname parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_BIRTH_DATE_INVALID"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_BIRTH_DATE_INVALID, null);
					DLog("prazan ili nevalidan birth_date parametar");
				}
				else if (strErr_CODE.equals("ERR_CODE_SEX_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SEX_EMPTY, null);
					DLog("sex parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_SEX_INVALID"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_SEX_INVALID, null);
					DLog("sex parametar nije M ili F");
				}
				else if (strErr_CODE.equals("ERR_CODE_STREET_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_STREET_EMPTY, null);
					DLog("street parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_BEZIRK_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_BEZIRK_EMPTY, null);
					DLog("bezirk parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_CITY_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_CITY_EMPTY, null);
					DLog("city parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_POSTAL_CODE_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_POSTAL_CODE_EMPTY, null);
					DLog("postal code parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_EMAIL_EMPTY"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_EMAIL_EMPTY, null);
					DLog("email parametar je prazan");
				}
				else if (strErr_CODE.equals("ERR_CODE_EMAIL_INVALID"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_EMAIL_INVALID, null);
					DLog("email parametar je nevalidan");
				}
				else if (strErr_CODE.equals("ERR_CODE_EMAIL_EXISTS"))
				{
					GUIUtils.DToast(context, R.string.toast_msg_ERR_CODE_EMAIL_EXISTS, null);
					DLog("email već postoji");
				}
				else
				{
					GUIUtils.DToast(context, R.string.toast_msg_error_general, null);
					DLog("RESPONSE for PROFILE_EDIT request (error - unknown err_code: " + strErr_CODE + ")");
				}
			}
		}
		else
		{
			DLog("RESPONSE for PROFILE_EDIT request (NULL)");
		}
	}
	
	//-------------------------------------------------------------------------------------------------------||
	//--------------------------------| PARSE RESPONSE TO THE SCREEN |-------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______PARSE_RESPONSE_TO_SCREEN______(){}
	
	/**
	 * Copies each key present in details into its field and leaves fields for absent keys as they
	 * were, then pushes all fields into the widgets. A response without details still rewrites the
	 * widgets from the current fields.
	 */
	private void renderScreenWith_PROFILE_DETAILS(JSONObject response)
	{
		try
		{
			if(response.has("details"))
			{
				JSONObject details_jo = response.getJSONObject("details");
				
				// Runs first so getJSONValue only meets strings; it changes the response object
				// itself, and that object is what gets cached.
				normalizeJSONObject(details_jo);
				
				if(details_jo.has("firstname"))
					param_prB_ime = JSONHelper.getJSONValue(details_jo, "firstname");
				
				if(details_jo.has("lastname"))
					param_prB_prezime = JSONHelper.getJSONValue(details_jo, "lastname");
				
				if(details_jo.has("birth_date"))
					param_prB_date_str = JSONHelper.getJSONValue(details_jo, "birth_date");
				
				if(details_jo.has("sex"))
					param_prB_sex = JSONHelper.getJSONValue(details_jo, "sex");
				
				if(details_jo.has("street"))
					param_prB_ulica = JSONHelper.getJSONValue(details_jo, "street");
				
				if(details_jo.has("bezirk"))
					param_prB_broj = JSONHelper.getJSONValue(details_jo, "bezirk");
				
				if(details_jo.has("city"))
					param_prB_mjesto = JSONHelper.getJSONValue(details_jo, "city");
				
				if(details_jo.has("postal_code"))
					param_prB_posbr = JSONHelper.getJSONValue(details_jo, "postal_code");
				
				if(details_jo.has("email"))
					param_prB_email = JSONHelper.getJSONValue(details_jo, "email");
				
				if(details_jo.has("phone"))
					param_prB_fixtel = JSONHelper.getJSONValue(details_jo, "phone");
				
				if(details_jo.has("mobile"))
					param_prB_mobtel = JSONHelper.getJSONValue(details_jo, "mobile");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		et_prB_ime.setText(param_prB_ime);
		et_prB_prezime.setText(param_prB_prezime);
		et_prB_ulica.setText(param_prB_ulica);
		et_prB_broj.setText(param_prB_broj);
		et_prB_mjesto.setText(param_prB_mjesto);
		et_prB_posbroj.setText(param_prB_posbr);
		et_prB_email.setText(param_prB_email);
		et_prB_fixtel.setText(param_prB_fixtel);
		et_prB_mobtel.setText(param_prB_mobtel);
		
		// Any non-empty value other than "M" checks the female button; an empty or null sex leaves
		// the radio group untouched.
		if(param_prB_sex != null && !param_prB_sex.isEmpty())
		{
			int rbID;
			if(param_prB_sex.equals("M"))
				rbID = R.id.rb_gender_m;
			else
				rbID = R.id.rb_gender_f;
			radio_group_gender.check(rbID);
		}
		
		// The null check mirrors the one in onDateSet, since the static label is shared with the
		// dialog.
		if(datePicker_widget_textview != null)
			datePicker_widget_textview.setText(param_prB_date_str);
	}
	
	// vrijednosti koje nisu String zamijeni praznim stringom, ugnijezdene objekte obradi rekurzivno
	private void normalizeJSONObject(JSONObject details)
	{
		Log.d("devtag", "normalizeJSONObject: ");
		
		String key;
		Object obj;
		// Example: {"phone": null, "postal_code": 71000, "addr": {"zip": 1}} becomes {"phone": "",
		// "postal_code": "", "addr": {"zip": ""}}; arrays and booleans are blanked as well.
		Iterator<?> iKey = details.keys();
		while(iKey.hasNext())
		{
			key = (String) iKey.next();
			try
			{
				obj = details.get(key);
				
				// Exact class comparison: only values whose class is exactly JSONObject are
				// recursed into, and only exact String values are kept.
				if(obj.getClass() == JSONObject.class)
				{
					normalizeJSONObject((JSONObject) obj);
				}
				else if(obj.getClass() == String.class)
				{
					continue;
				}
				else
				{
					// Overwrites the value under the current key in place; no key is added or
					// removed.
					details.put(key, "");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	//-------------------------------------------------------------------------------------------------------||
	//------------------------------------------| OTHERS METHODS |-------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______OTHER_METHODS______(){}

	/**
	 * Delegates to the host activity, which must be an MSelfcareActivity; when the fragment is
	 * detached, getActivity returns null and the call is skipped.
	 */
	private void showProgressDialog(boolean status)
	{
		MSelfcareActivity selfcareActivity = (MSelfcareActivity) getActivity();
		if(selfcareActivity != null)
		{
			selfcareActivity.showProgressDialog(status);
		}
		
	}
	
	
	private void loadCachedData()
	{
		// Reads the last successful response that saveCachedData stored under JK_PROFILE_DETAILS;
		// nothing is rendered when none is stored.
		JSONObject data_jo = BasicUtils.loadJsonObjectFromSharedPrefs(context, "JK_PROFILE_DETAILS");
		if(data_jo != null)
		{
			renderScreenWith_PROFILE_DETAILS(data_jo);
		}
	}
	
	private void saveCachedData(JSONObject data_jo)
	{
		// Stores the whole response, status included, under the key that loadCachedData reads.
		BasicUtils.saveSharedPreferences(context, "JK_PROFILE_DETAILS", data_jo.toString());
	}
	
	//-------------------------------------------------------------------------------------------------------||
	//--------------------------| calendar-style pocket for DATE_PICKER |------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
	{
		/**
		 * Builds the picker from the static date string, or from a fixed default when none is
		 * known.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Fallback when no birth date is known: 1 January 2015.
			int day = 1;
			int month = 1;
			int year = 2015;
			
			// Parses the fixed "dd.MM.yyyy" layout by position: "07.03.1990" gives day 7, month 3,
			// year 1990. A string shorter than ten characters, or one with non-digits in those
			// positions, throws here.
			if(param_prB_date_str != null && param_prB_date_str.length() > 0)
			{
				day = Integer.valueOf(param_prB_date_str.substring(0, 2));
				month = Integer.valueOf(param_prB_date_str.substring(3, 5));
				year = Integer.valueOf(param_prB_date_str.substring(6, 10));    	
			}
			
			// DatePickerDialog months are zero-based, so March goes in as 2.
			return new DatePickerDialog(getActivity(), R.style.DialogTheme, this, year, month - 1, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// Writes the date back in the layout onCreateDialog parses: day 7, month 2, year 1990
			// gives "07.03.1990".
			String dayS = String.format("%02d", day);
			String monthS = String.format("%02d", (month + 1));
			String yearS = year + "";
			
			// Only the static field and the label change; the date reaches the server when the
			// send button next builds the edit request.
			param_prB_date_str = dayS + "." + monthS + "." + yearS;
			
			Log.d("DTag", "date: " + param_prB_date_str);
			
			if(datePicker_widget_textview != null)
				datePicker_widget_textview.setText(param_prB_date_str);
		}
	}

	//-------------------------------------------------------------------------------------------------------||
	//----------------------------------------| LOG MESSAGES |-----------------------------------------------||
	//-------------------------------------------------------------------------------------------------------||
	private void ______LOG_MESSAGES______(){}

	/**
	 * Every DLog call in this fragment ends here; with an empty body, none of those messages is
	 * output.
	 */
	private void DLog(String msg)
	{
	}
}
