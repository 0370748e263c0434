/*
 * Shows the stored registration details and then leads on to TSASLogo. onCreate reads name, email,
 * mobile number, organization and password from the first user_master row into five labels; a null
 * or empty result leaves the layout's default texts.
 */
package com.bellebex.tsas.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellebex.tsas.db.DatabaseHandler;
import com.bellebex.tsas.textspeech.R;
import com.bellebex.tsas.textspeech.TSASLogo;

import java.util.ArrayList;
import java.util.List;

public class RegistrationDetails extends Activity{

	TextView nameValue;
	TextView emailValue;
	TextView mobileNoValue;
	TextView organizationValue;
	TextView passwordTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration_details);
		nameValue = (TextView)findViewById(R.id.nameValue);
		emailValue = (TextView)findViewById(R.id.emailValue);
		mobileNoValue = (TextView)findViewById(R.id.mobileNoValue);
		organizationValue = (TextView)findViewById(R.id.organizationValue);
		passwordTextView = (TextView)findViewById(R.id.passwordTextView);
		DatabaseHandler dbObj = new DatabaseHandler(RegistrationDetails.this);
		String query = "SELECT  name,email_id,mobile_no,organization,login_password" +
				" FROM user_master";

		ArrayList<List<String>> result = dbObj.getDetails(query);
		// Indexes 0 to 4 follow the SELECT column order, so reordering the query changes which
		// label shows which value.
		if(result!=null && result.size()>0){ 
			nameValue.setText(": "+result.get(0).get(0));
			emailValue.setText(": "+result.get(0).get(1));
			mobileNoValue.setText(": "+result.get(0).get(2));
			organizationValue.setText(": "+result.get(0).get(3));
			passwordTextView.setText("Your password: "+result.get(0).get(4));
		}
		Button nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(RegistrationDetails.this,TSASLogo.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so back from TSASLogo does
				// not return here.
				finish();
			}
		});
	}

}
