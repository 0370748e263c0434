/*
 * Gates entry to the home screen behind a password kept in the local user_master table. When Enter
 * is pressed, the typed text is compared with the stored value. When nothing is stored yet, a
 * TSASAsync task checks the password online, and on "success" it saves the password and opens the
 * home screen. Static fields carry the last password, the open alert and the screen orientation
 * across recreated instances. TSASAsync.asyncFlag tells a new instance to show the loading dialog
 * while a check is still running. When there is no user_master row, or authentication fails, the
 * user is sent to Registration.
 */
package com.bellebex.tsas.textspeech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.settings.Registration;
import com.bellebex.tsas.util.TSASUtil;
import com.bellebex.tsas.webservice.async.TSASAsync;

import java.util.ArrayList;
import java.util.List;

public class UserLoginActivity extends Activity
{
	EditText passWordEditText;
	Button enterBtn,registration;
	/**
	 * Set on each Enter press and read back by the async callback, which saves it after a
	 * successful online check.
	 */
	public static String password ;
	/**
	 * Shared across instances so onPause can dismiss whichever alert is on screen; each show path
	 * replaces it.
	 */
	static AlertDialog alertDialog;
	/**
	 * -1 means no orientation has been recorded yet; clearFlags puts it back to -1.
	 */
	public static int orientation=-1;
	public static boolean orientationFlag=false;
	TSASUtil util;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_login);
		TSASUtil.setScreenMode(UserLoginActivity.this, findViewById(R.id.top), null);
		Log.d("LOGIN", "YES");
		enterBtn = (Button)findViewById(R.id.enter);
		registration = (Button)findViewById(R.id.registration);
		passWordEditText = (EditText)findViewById(R.id.pwdedit);
		util=TSASUtil.getInstance(this);
		if(util!=null)
		{
			// Example: an earlier instance recorded 0 and the device now reports 1, so the flag
			// becomes true. On the first creation orientation is -1 and the flag stays false.
			if(orientation!=-1 && orientation!=util.getOrientation())
			{
				orientationFlag=true;
			}
			else
			{
				orientationFlag=false;
			}
			orientation=util.getOrientation();
		}
		else
		{
			// Fallback that reads the display directly; orientationFlag keeps its previous value
			// on this path.
			Display getOrientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			orientation=getOrientation.getOrientation();
		}
		// A check started by an earlier instance may still be running, since the flag is set
		// before execute and cleared in onPostExecute, so the loading dialog is shown again for
		// this instance.
		if(TSASAsync.asyncFlag)
		{
			TSASUtil.launchDialog(UserLoginActivity.this, TSASUtil.LOADING_MESSAGE);
		}
		else
		{
			TSASUtil.closeDialog();
		}
		registration.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent intent= new Intent(UserLoginActivity.this,Registration.class);
				intent.putExtra("registeration", "new");
				startActivity(intent);
				// The login screen is finished so it does not stay beneath Registration.
				finish();
			}
		});
		enterBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{	
				password   = (passWordEditText != null) ? (passWordEditText.getText().toString()) : null;
				if(password !=null && password.length() > 0)
				{
					DatabaseHandler dbObj= new DatabaseHandler(UserLoginActivity.this);
					String query="SELECT login_password from user_master";
					ArrayList<List<String>> result=dbObj.getDetails(query);
					if(result!=null && result.size()>0)
					{
						// Only the first column of the first row is used, that is the
						// login_password of the first user_master row.
						String s=result.get(0).get(0);
						// No stored password yet: the first login is verified online
						if(s.equalsIgnoreCase(""))
						{
							if(!TSASUtil.isNetworkAvailable(UserLoginActivity.this))
							{
								showAlertDialog2("To verify your password for the first time, please enable internet connection");
							}
							else
							{
								TSASUtil.launchDialog(UserLoginActivity.this,TSASUtil.LOADING_MESSAGE);
								registrationAsync  = new TSASAsync(UserLoginActivity.this,1,null,false)
								{
					
									@Override
									protected void onPostExecute(String result) 
									{
										// Both the shared progress dialog and the task's own
										// dialog are closed, and asyncFlag is cleared so a
										// recreated screen stops showing loading.
										TSASUtil.closeDialog();
										TSASAsync.asyncFlag=false;
										closeDialog();
										Log.d("RESULT", result+"");
										// A null result means the call failed and getMessage holds
										// the error text. The exact registration-failure text
										// sends the user to Registration through this class's
										// showAlertDialog instead of a plain alert.
										if(result!=null)
										{
											if(result.equalsIgnoreCase("success"))
											{
												UserLoginActivity.this.savePassword(UserLoginActivity.password);
												Intent intent= new Intent(UserLoginActivity.this,TSASHomeScreenActivity.class);
												startActivity(intent);
												clearFlags();
												finish();
											}	
											else if(result.equalsIgnoreCase("fail"))
											{
												alertDialog = TSASUtil.showAlertDialog(UserLoginActivity.this, alertDialog, "Invalid Password.Please try again");
											}
										}
										else
										{
											
											if(getMessage().equals("Authetication fail, please register your self"))
											{
												UserLoginActivity.this.showAlertDialog(getMessage());
											}
											else
											{
												alertDialog = TSASUtil.showAlertDialog(UserLoginActivity.this, alertDialog, getMessage());
											}
										}
									}
								};
								// Set before execute so an instance recreated while the task runs
								// knows to show the loading dialog.
								TSASAsync.asyncFlag=true;
								registrationAsync.execute("");
							}
						}
						else if(passWordEditText.getText().toString().equals(s))
						{
							// This offline comparison is case-sensitive. Request code 1 pairs with
							// onActivityResult, which finishes this screen when the home screen
							// returns result code 1.
							Intent intent= new Intent(UserLoginActivity.this, TSASHomeScreenActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(intent, 1);
						}
						else
						{
							alertDialog = TSASUtil.showAlertDialog(UserLoginActivity.this, alertDialog, "Incorrect Password..");
							// The field is cleared after a wrong password so the next attempt
							// starts empty.
							passWordEditText.setText("");
						}
					}
					else
					{
						// No user_master row at all; the OK button of this dialog opens
						// Registration.
						showAlertDialog("To login in to app please register your details");
					}
				}
				else
				{	
					alertDialog = TSASUtil.showAlertDialog(UserLoginActivity.this, alertDialog, "Please enter password");
				}
			}
		});
	}
	
	TSASAsync registrationAsync;
	
	/**
	 * Unlike showAlertDialog2 and TSASUtil.showAlertDialog, OK here also opens Registration and
	 * finishes this screen.
	 */
	public void showAlertDialog(String msg)
	{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserLoginActivity.this);
			alertDialogBuilder.setTitle("TSAS alert message");
			alertDialogBuilder.setMessage(msg).
			setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) 
				{
					dialog.cancel();
					Intent intent = new Intent(UserLoginActivity.this,Registration.class);
					startActivity(intent);
					finish();
				}
			});
			alertDialog =  alertDialogBuilder.create();
			alertDialog.show();
	}
	/**
	 * Informational only; OK just closes the dialog and the user stays on the login screen.
	 */
	public void showAlertDialog2(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UserLoginActivity.this);
        alertDialogBuilder.setTitle("TSAS alert message");
        alertDialogBuilder.setMessage(msg).
        setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
        alertDialog =  alertDialogBuilder.create();
        alertDialog.show();
	}
	/**
	 * Runs the same query as login to choose between the two statements. When any row exists, the
	 * UPDATE, having no WHERE clause, overwrites login_password in every row; otherwise a new row
	 * is inserted.
	 */
	private void savePassword(String password)
	{
		 DatabaseHandler dbObj= new DatabaseHandler(UserLoginActivity.this);
		 String query="SELECT login_password from user_master";
		 ArrayList<List<String>> result=dbObj.getDetails(query);
		 // Quotes are doubled so the value stays inside the SQL string literal
		 String safePassword = (password != null) ? password.replace("'", "''") : null;
		 if(result!=null && result.size()>0)
		 {
			 query="UPDATE user_master SET login_password='"+safePassword+"'";
		 }
		 else
		 {
			 query="INSERT INTO user_master (login_password) VALUES('"+safePassword+"')";
		 }
		 dbObj.executeQuery(query);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the home screen is passed on to this screen's caller with the same
        // code before finishing.
        if (resultCode == 1) 
        {
	        	 Intent intent = new Intent();
	             setResult(1, intent);
	             finish();
             }
      }
	
	@Override
    public void onStop() 
	{
        super.onStop();
        // Finishing on every stop means the login screen is not kept once it is hidden.
        finish();
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Dialogs are closed on pause. The static alertDialog is also set to null so a later
		// instance does not try to dismiss a stale one.
		if(registrationAsync!=null)
		{
			registrationAsync.closeDialog();
		}
		if(alertDialog!=null)
		{
			alertDialog.dismiss();
			alertDialog=null;
		}
	}
	
	
	/**
	 * Resets the shared static state after a successful online login so the next login screen
	 * starts as on a first creation.
	 */
	private void clearFlags()
	{
		orientation=-1;
		orientationFlag=false;
		TSASAsync.asyncFlag=false;
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Full-screen mode is applied again each time the screen comes back to the front,
		// following TSASLogo.TL's current screensize.
		TSASUtil.setScreenMode(UserLoginActivity.this, findViewById(R.id.top),null);
	}
}
