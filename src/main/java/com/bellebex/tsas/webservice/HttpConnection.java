package com.bellebex.tsas.webservice;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnection {

	@SuppressLint("NewApi")
	/** Sends a GET, or a form POST where a body is given, and returns the answer's first line. */
	public static String sendData(String url, String body) {
		
		BufferedReader reader = null;
		String data = null;
		
        try
        { 
	        // Defined URL  where to send data
	        URL Url = new URL(url);
	
	        URLConnection conn = Url.openConnection();
	        conn.setConnectTimeout(5000);
	        conn.setReadTimeout(10000);
	        if(body != null)
	        {
	        	conn.setDoOutput(true);
	        	OutputStream out = conn.getOutputStream();
	        	out.write(body.getBytes("UTF-8"));
	        	out.close();
	        }
	
	        // Get the server response
	        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		
	        // Read Server Response
			if(reader != null)
				data = reader.readLine();
	
        }catch(MalformedURLException ex)
        {
        	Log.d("URL EX1", ex.getMessage());
        }catch(IOException ex)
        {
        	Log.d("URL EX2", ex.getMessage());
        }finally
        {
        	try
        	{
        		if(reader != null)
        			reader.close();
        	}catch(Exception ex){
        	
        		Log.d("URL CL", ex.getMessage());
        	}
        }
        return data;
	}
}
