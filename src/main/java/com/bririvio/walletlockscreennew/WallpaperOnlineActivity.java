/*
 * Fetches a JSON list of wallpaper URLs in a background task while a progress dialog shows, then
 * fills the grid with a WallpaperAdapter. Tapping a thumbnail opens SetOnlineWallpaper with that
 * URL and closes this screen. A fetch or parse failure shows a toast and returns to Preferences.
 */
package com.bririvio.walletlockscreennew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperOnlineActivity extends Activity {

	/**
	 * Kept in fields so that onDestroy can cancel the task and close its dialog.
	 */
	private AsyncTask<String, Void, String> loadTask;
	private ProgressDialog dialog;

	@Override
	public void onBackPressed() {
		finish();
		Intent intent = new Intent(this, Preferences.class);
		startActivity(intent);
	}

	// Tells the user and goes back to the settings screen.
	private void fetchFailed() {
		Toast.makeText(getApplicationContext(), "Failed to fetch wallpapers!", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(WallpaperOnlineActivity.this, Preferences.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper_online);

		final GridView gridview = (GridView) findViewById(R.id.gridview);

		class WallpaperLoadTask extends AsyncTask<String, Void, String>{

			@Override
			protected void onPreExecute(){
				dialog = new ProgressDialog(WallpaperOnlineActivity.this);
				dialog.setMessage("Please Wait...");
				dialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				// The URL is fixed here, and the task's params are never read.
				String url = "http://www.wallpapers.example/WalletWallpaper/WalletGetPics.php";
				String json = null;

				try {
					HttpFetcher fetcher = new HttpFetcher();
					json = fetcher.getDataFromUrl(url);
				} catch (Exception e) {
					Log.e("POPO", e.getMessage() + " doInBackground/GetDataJSON");
				}
				return json;
			}

			protected void onPostExecute(String json) {
				dialog.dismiss();
				if(json==null){
					fetchFailed();
				}
				else{
					try {
						// Expects an object whose "urls" array holds objects with a "destination"
						// string. Bad JSON or a missing key throws here and goes to fetchFailed.
						JSONObject object = new JSONObject(json);
						JSONArray jArray = object.getJSONArray("urls");
						int size = jArray.length();
						String urls[] = new String[size];
						for(int i=0; i<size; i++){
							urls[i] = jArray.getJSONObject(i).getString("destination");
						}
						WallpaperAdapter wa = new WallpaperAdapter(WallpaperOnlineActivity.this,
								urls, size);
						gridview.setAdapter(wa);
						gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v,
									int position, long id) {
								Intent intent = new Intent(getApplicationContext(),
										SetOnlineWallpaper.class);
								intent.putExtra("url", ((WallpaperAdapter)parent.getAdapter()).getUrl(position));
								startActivity(intent);
								// Finishing here means that back from SetOnlineWallpaper starts
								// this activity afresh, which fetches the list again.
								finish();
							}
						});
					} catch (Exception e) {
						Log.e("POPO", e.getMessage() + " onPostExecute/GetDataJSON");
						fetchFailed();
					}
				}
			}
		}

		loadTask = new WallpaperLoadTask();
		loadTask.execute();
	}

	@Override
	protected void onDestroy() {
		// A fetch still running would come back to this closed screen: drop it, with its dialog.
		loadTask.cancel(true);
		dialog.dismiss();
		super.onDestroy();
	}
}
