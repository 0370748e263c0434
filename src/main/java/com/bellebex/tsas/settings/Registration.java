/*
 * Collects name, email, mobile number and organization, stopping at the first empty field, and
 * with network available runs a TSASAsync request whose result picks the next screen. On
 * "success", or one of four exact server messages, the entered details are written to user_master
 * and RegistrationDetails opens; any other message is shown in an alert. The entered values,
 * orientation, dialog and TSASAsync.asyncFlag are static, so they outlive an instance: a new
 * instance created while a request is still running reshows the loading dialog. clearFlags resets
 * them before leaving. Opened without the "registeration" extra while a user row exists, the
 * screen forwards straight to TSASLogo.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASLogo;
import com.bellebex.tsas.textspeech.UserLoginActivity;
import com.bellebex.tsas.util.TSASUtil;
import com.bellebex.tsas.webservice.async.TSASAsync;

import java.util.ArrayList;
import java.util.List;

public class Registration extends Activity{
	EditText userNameEditText;
	EditText emailEditText;
	EditText mobileNoEditText;
	EditText organizationEditText;

	/**
	 * Filled by fillValues, read by the validation and by savePassword, and set to null by
	 * clearFlags.
	 */
	public static String userName;
	public static String email;
	public static String mobileNo;
	public static String organization;
	TSASAsync registrationAsync;
	public static AlertDialog  alertDialog;
	/**
	 * -1 means no orientation has been recorded yet; orientationFlag is true only when a new
	 * instance finds an orientation different from the recorded one.
	 */
	public static int orientation=-1;
	public static boolean orientationFlag=false;
	TSASUtil util;
	/**
	 * Holds the "registeration" intent extra. Null triggers the already-registered redirect, and
	 * "new" makes back return to UserLoginActivity.
	 */
	String registeration = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
        		findViewById(R.id.curDate));
		Intent intent = getIntent();
		if(intent.hasExtra("registeration")){
			registeration = intent.getStringExtra("registeration");
		}
		// finish() does not return early, so the rest of onCreate still runs after the TSASLogo
		// redirect.
		if(registeration==null){
			DatabaseHandler dbObj = new DatabaseHandler(Registration.this);
			//sql Query
			String query = "SELECT login_password from user_master";
			ArrayList<List<String>> result = dbObj.getDetails(query);
			if(result!=null && result.size()>0){
				Intent intent1 = new Intent(this,TSASLogo.class);
				startActivity(intent1);
				finish();
			}
		}

		util= TSASUtil.getInstance(this);
		if(util!=null)
		{
			// For example, a recorded 0 and a current 1 set the flag; the first run, with -1
			// recorded, never sets it.
			if(orientation!=-1 && orientation!= util.getOrientation())
				orientationFlag=true;
			else
				orientationFlag=false;
			orientation = util.getOrientation();
		}
		else
		{
			// Fallback used when TSASUtil.getInstance returns null; it records the orientation but
			// leaves orientationFlag unchanged.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			orientation=display.getOrientation();
		}

		TSASUtil.addActivity(TSASUtil.REGISTRATION, this);

		userNameEditText = (EditText)findViewById(R.id.name);
		emailEditText = (EditText)findViewById(R.id.email);
		mobileNoEditText = (EditText)findViewById(R.id.mobileno);
		organizationEditText = (EditText)findViewById(R.id.organization);
		// asyncFlag still true means a request started by an earlier instance has not finished, so
		// the loading dialog is shown again.
		if(TSASAsync.asyncFlag){
			TSASUtil.launchDialog(this,"Loading");

		}else{
			TSASUtil.closeDialog();
		}
		TextView textView = (TextView) findViewById(R.id.nameLabel);
		// Each label's last character is colored red to mark the field as mandatory.
		setMandatory(textView);
		TextView textView1 = (TextView) findViewById(R.id.emailLabel);
		setMandatory(textView1);
		TextView textView2 = (TextView) findViewById(R.id.mobileLabel);
		setMandatory(textView2);
		TextView textView3 = (TextView) findViewById(R.id.organizationLabel);
		setMandatory(textView3);


	}

	@SuppressWarnings("deprecation")
	public void sendRegistrationDetails(View view){

		// Ignores calls while a request is in flight, so repeated taps cannot start a second
		// request.
		if(view!=null && (view instanceof Button) && !TSASAsync.asyncFlag){

			fillValues();
			// Checks run in field order and only the first empty field is reported;
			// whitespace-only input passes, because only length is tested.
			if(userName.length()<1){
				alertDialog = TSASUtil.showAlertDialog(this, alertDialog, "Please enter your name");
			}else if(email.length()<1){
				alertDialog = TSASUtil.showAlertDialog(this, alertDialog, "Please enter your email id");
			}else if(mobileNo.length()<1){
				alertDialog = TSASUtil.showAlertDialog(this, alertDialog, "Please enter your mobile number");
			}else if(organization.length()<1){
				alertDialog = TSASUtil.showAlertDialog(this, alertDialog, "Please enter your organization");
			}else{
				boolean b = TSASUtil.isNetworkAvailable(this);
				if(b){
					TSASUtil.launchDialog(this,"Loading");
					registrationAsync = new TSASAsync(this,0,null,false){
						@Override
						protected void onPostExecute(String result){

							TSASUtil.closeDialog();
							// Resets the static flag so a later tap can send again, and closes
							// both the TSASUtil dialog and the task's own dialog.
							asyncFlag=false;
							closeDialog();
							if(Registration.this!=null)
							{

								// On success the entered details are saved, then clearFlags resets
								// the statics before this activity finishes.
								if(result!=null && result.equals("success")){
									savePassword(result);
									Intent intent = new Intent(Registration.this,RegistrationDetails.class);
									startActivity(intent);
									clearFlags();
									finish();
								}else if(getMessage().equals("Your registeration has done successfully. Password will be send to your Mail ID and to your Mobile Number\nPlease get the password then login into TSAS app")||
										getMessage().equals("Your registeration has done successfully. Password will be send to your Mail ID and to your New Mobile Number\nPlease get the password then login into TSAS app")||
										getMessage().equals("Your registeration has done successfully. Password will be send to your New Mail ID and to your Mobile Number\nPlease get the password then login into TSAS app")||
										getMessage().equals("Your registeration has done successfully. Password will be send to your New Mail ID and to your New Mobile Number\nPlease get the password then login into TSAS app")){
									savePassword(result);
									Intent intent = new Intent(Registration.this,RegistrationDetails.class);
									startActivity(intent);
									clearFlags();
									finish();
								}else{
									// ""+ turns a null message into the text "null" instead of
									// throwing.
									alertDialog = TSASUtil.showAlertDialog(Registration.this, alertDialog, ""+getMessage());
								}

							}
							else
							{
								Toast toast=Toast.makeText(Registration.this, ""+getMessage(),Toast.LENGTH_LONG);

								toast.show();
							}
						}




					};
					// Set before execute, so an instance created while the request runs sees it in
					// onCreate.
					TSASAsync.asyncFlag = true;
					registrationAsync.execute(new String[]{""});
				}else{
					// Without network nothing is sent; only the network alert is shown.
					alertDialog = TSASUtil.showNetworkAlertMessage(this, alertDialog, view);	
				}

			}
		}

	}
	/**
	 * Returns the statics to their start state (orientation -1, flags false, values null) so the
	 * next Registration instance starts fresh.
	 */
	private void clearFlags(){
		orientation=-1;
		orientationFlag=false;
		TSASAsync.asyncFlag = false;
		userNameEditText = null;
		emailEditText = null;
		mobileNoEditText = null;
		organizationEditText = null;

		userName = null;
		email = null;
		mobileNo = null;
		organization = null;
	}

	/**
	 * Unlike showAlertDialog, OK here opens RegistrationDetails without calling clearFlags.
	 */
	public void showAlertDialog2(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("TSAS");
		alertDialogBuilder.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent(Registration.this,RegistrationDetails.class);
				startActivity(intent);
				finish();
			}
		});
		// create alert dialog
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * To show Alert dialog 
	 * @param str
	 */
	public void showAlertDialog(String str)
	{

		// A null message shows nothing.
		if(str!=null){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set title
			alertDialogBuilder.setTitle("TSAS alert message");
			alertDialogBuilder.setMessage(str)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Intent intent = new Intent(Registration.this,RegistrationDetails.class);
					startActivity(intent);
			
					clearFlags();
					finish();
				}
			});
			// create alert dialog
			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	/**
	 * Saves the user details and the default password to the database
	 * @param password
	 */
	private void savePassword(String password){
		// If any user row exists it is updated, otherwise one is inserted. The UPDATE has no WHERE
		// clause, so it rewrites every row. login_password is written from a fixed literal in both
		// cases.
		DatabaseHandler dbObj = new DatabaseHandler(Registration.this);
		// update the existing user row, otherwise insert a new one
		String query = "SELECT login_password from user_master";
		ArrayList<List<String>> result = dbObj.getDetails(query);
		if(result!=null && result.size()>0){
			query = "UPDATE user_master SET name='"+escapeSql(userName)+"',email_id='"+escapeSql(email)+"',mobile_no='"+escapeSql(mobileNo)+
					"',organization='"+escapeSql(organization)+"',login_password='"+"12345"+"'";
		}else{
			query = "INSERT INTO user_master (name,email_id,mobile_no,organization,login_password)"+
					" VALUES('"+escapeSql(userName)+"','"+escapeSql(email)+"','"+escapeSql(mobileNo)+"','"+escapeSql(organization)+"','"+"12345"+"')";
		}
		dbObj.executeQuery(query);
	}

	/**
	 * Doubles single quotes so a value can be placed inside a SQL string literal
	 */
	private static String escapeSql(String value){
		// For example, it's becomes it''s, which SQL reads back as a single quote inside the
		// literal; null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * fill value to the fields
	 */
	private void fillValues(){
		// Missing views or text give "", so the length checks in sendRegistrationDetails never see
		// null.
		userName = (userNameEditText!=null && userNameEditText.getText()!=null)?userNameEditText.getText().toString():"";
		email = (emailEditText!=null && emailEditText.getText()!=null)?emailEditText.getText().toString():"";;
		mobileNo = (mobileNoEditText!=null && mobileNoEditText.getText()!=null)?mobileNoEditText.getText().toString():"";;
		organization = (organizationEditText!=null && organizationEditText.getText()!=null)?organizationEditText.getText().toString():"";;
	}
	@Override
	protected void onPause() {
		super.onPause();

		// Closes the task's dialog and dismisses any alert, so no dialog stays attached once the
		// activity leaves the foreground.
		if (registrationAsync != null) {
			registrationAsync.closeDialog();
		}
		if( alertDialog !=null)
		{
			alertDialog.dismiss();
			alertDialog=null;
		}

	} 

	public void setMandatory(TextView textView) {
		String word = textView.getText().toString();
		Spannable wordtoSpan = new SpannableString(word);        
		// Spans only the last character, for example the asterisk in a label such as Name*; an
		// empty label gives start index -1 and setSpan throws.
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), word.length()-1, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
		textView.setText(wordtoSpan);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Either way clearFlags runs and the activity finishes; only a "new" registration
			// first opens UserLoginActivity.
			if(registeration!=null && registeration.equalsIgnoreCase("new")){
				Intent intent = new Intent(this,UserLoginActivity.class);
				startActivity(intent);
				clearFlags();
				finish();
			}else{
				clearFlags();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the screen mode each time the activity returns to the foreground.
		TSASUtil.setScreenMode(this, findViewById(R.id.widget),
        		findViewById(R.id.curDate));
		
	}


}
