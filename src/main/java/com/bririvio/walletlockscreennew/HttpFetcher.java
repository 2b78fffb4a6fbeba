/*
 * Sends an HTTP POST with an empty form body to a URL and returns the whole response body as text,
 * or throws RuntimeException on any failure. The call blocks, so it is run from a background task.
 * The stream and the last body sit in static fields that every instance shares.
 */
package com.bririvio.walletlockscreennew;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpFetcher {

	/**
	 * Static, so every instance writes the same stream and text. lastResponse keeps the previous
	 * body until a later read finishes.
	 */
	static InputStream responseStream = null;
	static JSONObject jsonResult = null;
	static String lastResponse = "";

	public HttpFetcher() {

	}

	public String getDataFromUrl(String url){
		// Left empty, so the request body is an empty url-encoded form.
		ArrayList<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			HttpParams httpParams = new BasicHttpParams();
			// 6000 ms limits each socket read. No connection timeout is set.
			int socketTimeout = 6000;
			HttpConnectionParams.setSoTimeout(httpParams,socketTimeout);
			httpPost.setParams(httpParams);
			httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			responseStream = entity.getContent();
		} catch(Exception e){
			Log.e("POPO", e.getMessage() + " getDataFromUrl");
			// Only the message is kept, so the caller sees a RuntimeException without the original
			// cause.
			throw new RuntimeException(e.getMessage());
		}
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(responseStream, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Every line gets "\n", including a last line that had none, and "\r\n" line
				// endings come back as "\n".
				sb.append(line + "\n");
			}
			responseStream.close();
			// convert response to string
			lastResponse = sb.toString();
		} catch (Exception e) {
			Log.e("POPO Buffer Error", e.toString() + " getDataFromUrl");
			try {
				responseStream.close();
			} catch (Exception closeError) {
			}
			throw new RuntimeException(e.getMessage());
		}
		
		return lastResponse;

	}
}
