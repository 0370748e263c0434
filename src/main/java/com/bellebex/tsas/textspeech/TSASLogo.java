package com.bellebex.tsas.textspeech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bellebex.tsas.db.AnyDBAdapter;
import com.bellebex.tsas.db.VehiclesData;
import com.bellebex.tsas.util.TSASUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The splash screen: opens the database, sets the statics that every screen reads, applies the
 * kept display mode and goes on to the login screen.
 */
public class TSASLogo extends Activity {

	public static AnyDBAdapter dbadapter;
	public static TSASLogo TL;
	public static VehShortCuts VSC;
	public static DateTime DT;

	/** 0 saves to internal storage, 1 to external storage */
	public int Memory = 0;
	public String Directory;
	/** 1 is full screen */
	public int screensize = 0;

	public static class DateTime {
		public String date() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);

		dbadapter = new AnyDBAdapter(this);
		new VehiclesData(dbadapter).createRequireddata(dbadapter);
		TL = this;
		VSC = new VehShortCuts();
		DT = new DateTime();

		// DisplaySettings keeps "Normal" or "Full" in screensettings.txt
		File file = new File(getFilesDir(), "screensettings.txt");
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line = reader.readLine();
				screensize = (line != null && line.trim().equalsIgnoreCase("Full")) ? 1 : 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TSASUtil.setScreenMode(this, null, null);

		startActivity(new Intent(this, UserLoginActivity.class));
		finish();
	}
}
