/*
 * Runs one of two server requests off the UI thread, chosen by the index given to the constructor:
 * 0 sends the registration details from Registration's static fields as a GET query, and 1 posts
 * the device id and UserLoginActivity.password as a form body. doInBackground dispatches to the
 * matching method. That method turns the first line of the server's answer into a user message in
 * msg and sets the static HIT and RESULT flags, which every instance shares. onPostExecute then
 * closes the progress dialogs and shows msg as an alert in TSASUtil's current activity, or as a
 * toast when there is none.
 */
package com.bellebex.tsas.webservice.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.bellebex.tsas.settings.Registration;
import com.bellebex.tsas.textspeech.UserLoginActivity;
import com.bellebex.tsas.util.TSASUtil;
import com.bellebex.tsas.webservice.HttpConnection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The String passed to execute is ignored; the String result is the server's first answer line, or
 * null.
 */
public class TSASAsync extends AsyncTask<String, String, String>{
	
	/**
	 * Registration message for the server answer 104.
	 */
	public static final String NEW_EMAIL_ID = "Your registeration has done successfully. Password will be send to your New Mail ID and to your Mobile Number\nPlease get the password then login into TSAS app";
	
	/**
	 * Registration message for the server answer 103.
	 */
	public static final String NEW_MOBILE_NO = "Your registeration has done successfully. Password will be send to your Mail ID and to your New Mobile Number\nPlease get the password then login into TSAS app";
	
	/**
	 * Registration message for the server answer 105.
	 */
	public static final String NEW_MOBILE_NO_AND_EMAIL_ID = "Your registeration has done successfully. Password will be send to your New Mail ID and to your New Mobile Number\nPlease get the password then login into TSAS app";
	
	/**
	 * Registration message for the server answer 102.
	 */
	public static final String NO_CHANGE = "Your registeration has done successfully. Password will be send to your Mail ID and to your Mobile Number\nPlease get the password then login into TSAS app";
	
	public static final String ALREADY_REGISTERED = "You are already registered with another email id. \n To get new password go through the new mail";
	
	/**
	 * Set before any request is made when TSASUtil.isNetworkAvailable is false.
	 */
	public static final String NO_INTERNET_CONNECTION = "No Internet Connection Available. Do you want to try again?";
	
	/**
	 * Any value other than 0 or 1 makes doInBackground return null without a request, and a fresh
	 * task then shows msg as "".
	 */
	public int REPORTS_INDEX = 0;
	/**
	 * Each request clears its own RESULT flag when it starts and sets it true only on a "success"
	 * answer.
	 */
	public static boolean REGISTRATION_RESULT = false;
	public static boolean LOGIN_RESULT = false;
	public static boolean RESULT = false;
	/**
	 * Cleared in onPostExecute.
	 */
	public static boolean asyncFlag = false;
	
	/**
	 * Shown both for a null answer and for any exception during a request.
	 */
	public static String NETWORK_BUSY = "Network connection failed, Please try again";
	
	/**
	 * Stays as it was when the answer matches none of the known codes, which for a fresh task is
	 * "".
	 */
	String msg = "";
	
	/**
	 * Set true when the matching request starts and never reset in this class.
	 */
	public static boolean REGISTRATION_HIT = false;
	public static boolean LOGIN_HIT = false;
	
	ArrayList<String> vehiclesData = null;
	
	/**
	 * The last answer line read, which is null when sendData failed.
	 */
	String data = "";
	
	public ProgressDialog Dialog1 = null;
	
	Activity activity;
	
	HashMap<String, String> urlParameters = null;
	
	public TSASAsync(Activity act, int REPORT_INDEX, HashMap<String, String> params, boolean loadingFlag)
	{
		urlParameters = params;
		activity = act;
		REPORTS_INDEX = REPORT_INDEX;
		
		// With no activity, or with loadingFlag false, no progress dialog is made, and
		// onPreExecute and closeDialog then do nothing with it.
		if(activity != null && loadingFlag)
			Dialog1 = new ProgressDialog(act);
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		if(activity != null && Dialog1 != null)
		{
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			Dialog1.setCancelable(false);
			Dialog1.setMessage("Loading");
			Dialog1.show();
		}
	}
	
	public void setAlertMsg(String m)
	{
		msg = m;
	}
	
	public String getMessage()
	{
		return msg;
	}
	
	public ProgressDialog getDialog()
	{
		return Dialog1;
	}
	
	public void closeDialog()
	{
		// Setting the field to null after dismissing makes a second call do nothing.
		if(Dialog1 != null)
		{
			Dialog1.dismiss();
			Dialog1 = null;
		}
	}
	
	public void showAlertMsg()
	{
		// Builds its dialog on activity, so it needs a non-null activity and has to run on the UI
		// thread.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                activity);
  
            // set title
            alertDialogBuilder.setTitle("TSAS Alert");
  
            // set dialog message
            alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, close the dialog
                        dialog.cancel();
                    }
                });
  
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
  
                // show it
                alertDialog.show();
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		String result = null;
		if(REPORTS_INDEX == 0)
		{
			result = getRegistrationURL();
		}else if(REPORTS_INDEX == 1)
		{
			result =  getLoginURL();
		}
		return result;
	}
	
	/** The registration server; the system property tsas.server points both calls at another one */
	private static String server()
	{
		return System.getProperty("tsas.server", "https://203.0.113.10");
	}

	private String getLoginURL()
	{
		LOGIN_HIT = true;
		LOGIN_RESULT = false;
		
		try
		{
			// The password goes in the body of a POST over HTTPS, so that it is in no URL and
			// unreadable on the way.
			String urlstring = server()+"/apps_service/TSAS/tsas_authentication.php";
			// Builds a form body such as "imei_no=…&password=a+b&app_info=AndroidApp" for the
			// password "a b", since URLEncoder turns a space into '+'.
			String body = URLEncoder.encode("imei_no", "UTF-8") + "=" + URLEncoder.encode(TSASUtil.getIMEINo(activity), "UTF-8")+"&"
					+URLEncoder.encode("password", "UTF-8")+"="+URLEncoder.encode(UserLoginActivity.password, "UTF-8")+"&app_info=AndroidApp";
			// This check comes after the body is built, so an encoding error is still caught
			// below, but no request is sent when the network is down.
			if(!TSASUtil.isNetworkAvailable(activity)){
				msg = NO_INTERNET_CONNECTION;
				setAlertMsg(msg);
				return null;
			}
			if(urlstring != null)
				data = HttpConnection.sendData(urlstring, body);
			Log.d("DATA", data);
			// Answers are compared ignoring case; any answer other than the four handled here
			// leaves msg unchanged and LOGIN_RESULT false.
			if(data == null)
			{
				msg = NETWORK_BUSY;
				setAlertMsg(msg);
			}else if(data.equalsIgnoreCase("fail"))
	        {
				msg = "Invalid Password";
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("102"))
	        {
	        	msg = "Authetication fail, please register your self";
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("success"))
	        {
	        	msg = "Authenitication successfull";
				setAlertMsg(msg);
				LOGIN_RESULT = true;
	        }
		}catch(UnsupportedEncodingException e)
		{
			msg = NETWORK_BUSY;
			setAlertMsg(msg);
			Log.d("EXCEPTION", "UN");
		}catch(Exception ex)
		{
			msg = NETWORK_BUSY;
			setAlertMsg(msg);
			Log.d("EXCEPTION", "EX"+ex.getMessage());
		}
		
		
		return data;	
	}
	
	private String getRegistrationURL()
	{
		REGISTRATION_HIT = true;
		REGISTRATION_RESULT = false;
		
		try
		{
			// The trailing '?' lets the encoded parameters be appended straight onto the path.
			String urlstring = server()+"/apps_service/TSAS/tsas_registration.php?";
			urlstring = urlstring + URLEncoder.encode("imei_no", "UTF-8") + "=" + URLEncoder.encode(TSASUtil.getIMEINo(activity), "UTF-8")+"&"
					+URLEncoder.encode("name", "UTF-8")+"="+URLEncoder.encode(Registration.userName, "UTF-8")+"&"
					+URLEncoder.encode("email_id", "UTF-8")+"="+URLEncoder.encode(Registration.email, "UTF-8")+"&"
					+URLEncoder.encode("mobile_no", "UTF-8")+"="+URLEncoder.encode(Registration.mobileNo, "UTF-8")+"&"
					+URLEncoder.encode("organization", "UTF-8")+"="+URLEncoder.encode(Registration.organization, "UTF-8")+"&app_info=AndroidApp";
			Log.d("URL", urlstring);
			if(!TSASUtil.isNetworkAvailable(activity)){
				msg = NO_INTERNET_CONNECTION;
				setAlertMsg(msg);
				return null;
			}
			if(urlstring != null)
				data = HttpConnection.sendData(urlstring, null);
			Log.d("DATA", data);
			if(data == null)
			{
				msg = NETWORK_BUSY;
				setAlertMsg(msg);
			}else if(data.equalsIgnoreCase("fail"))
	        {
	        	msg = "Registration Fail";
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("102"))
	        {
	        	msg = NO_CHANGE;
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("103"))
	        {
	        	msg = NEW_MOBILE_NO;
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("104"))
	        {
	        	msg = NEW_EMAIL_ID;
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("105"))
	        {
	        	msg = NEW_MOBILE_NO_AND_EMAIL_ID;
				setAlertMsg(msg);
	        }else if(data.equalsIgnoreCase("success"))
	        {
	        	msg = "You are registeration has done successfully.\nPlease get the password then login into TSAS app";
				setAlertMsg(msg);
				REGISTRATION_RESULT = true;
	        }
		}catch(UnsupportedEncodingException e)
		{
			msg = NETWORK_BUSY;
			setAlertMsg(msg);
			Log.d("EXCEPTION", "UN");
		}catch(Exception ex)
		{
			msg = NETWORK_BUSY;
			setAlertMsg(msg);
			Log.d("EXCEPTION", "EX"+ex.getMessage());
		}
		
		return data;
	}
	
	/**
	 * Runs on the UI thread once the request is done; it closes TSASUtil's dialog and this task's
	 * own dialog before showing msg.
	 */
	@Override
	protected void onPostExecute(String result) 
	{
		TSASUtil.closeDialog();
		asyncFlag = false;
		closeDialog();
		super.onPostExecute(result);
		if(TSASUtil.getCurrentActivity() != null)
			TSASUtil.showAlertDialog(TSASUtil.getCurrentActivity(), Registration.alertDialog, getMessage());
		else
			Toast.makeText(activity, ""+getMessage(), Toast.LENGTH_LONG).show();
	}	
}
