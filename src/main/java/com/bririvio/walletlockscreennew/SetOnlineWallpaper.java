/*
 * Loads the wallpaper whose URL arrives in the "url" extra, shows it in a crop view locked to the
 * screen's aspect ratio, and on "crop" saves the crop as a JPEG at screen size. It then sets the
 * lock_list preference to "custom" and goes to Preferences. Cancel also goes to Preferences, while
 * back and a failed load go to WallpaperOnlineActivity.
 */
package com.bririvio.walletlockscreennew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SetOnlineWallpaper extends Activity {

	//screen width
	private int screenWidth;
	//screen height
	private int screenHeight;
	Bitmap croppedBitmap;

	private CropImageView cropImageView;

	/**
	 * These 9:16 defaults are replaced in onCreate by the reduced screen ratio.
	 */
	private int aspectRatioX = 9;
	private int aspectRatioY = 16;

	/**
	 * Euclid's algorithm. For example, gcd(1080, 1920) passes through (1920,1080), (1080,840),
	 * (840,240), (240,120) and (120,0), which gives 120.
	 */
	private int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}

	@Override
	public void onBackPressed() {
		finish();
		Intent intent = new Intent(this, WallpaperOnlineActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_set_online_wallpaper);
		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		//retrieve screen width and height
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		cropImageView.setGuidelines(2);

		// lock the crop frame to the screen's aspect ratio
		int g = gcd(screenWidth, screenHeight);
		aspectRatioX = screenWidth/g;
		aspectRatioY = screenHeight/g;
		cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
		cropImageView.setFixedAspectRatio(true);

		Button btnCrop = (Button) findViewById(R.id.Button_crop);
		btnCrop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					croppedBitmap = cropImageView.getCroppedImage();

					// The file name never changes, so each save replaces the last wallpaper.
					FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()
							+ File.separator + "WalletWallpaper.jpg");
					// Scaled to exactly the screen's pixels without filtering. Because of the
					// fixed ratio this changes only the size, not the shape.
					croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, screenWidth, screenHeight, false);
					croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();

					SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(SetOnlineWallpaper.this);
					SharedPreferences.Editor editor = defaultPrefs.edit();
					// Wallet maps every lock_list value other than red, brown, white or yellow to
					// the "Prison" theme, so "custom" gets Prison colours.
					editor.putString("lock_list", "custom");
					editor.commit();
					Toast.makeText(getApplicationContext(), "Wallpaper saved!", Toast.LENGTH_LONG).show();
				}
				catch(IOException e){
					Toast.makeText(getApplicationContext(), "Image cropping failed", Toast.LENGTH_LONG).show();
				}
				
				Intent intent = new Intent(SetOnlineWallpaper.this, Preferences.class);
				// Only the crop path sets this extra. Cancel starts Preferences without it.
				intent.putExtra("show_ad_after_load", true);
				startActivity(intent);
				finish();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(SetOnlineWallpaper.this, Preferences.class);
				startActivity(intent);
			}
		});

		String url = getIntent().getStringExtra("url");

		final ImageView imgView = (ImageView) cropImageView.findViewById(R.id.ImageView_image);
		// Picasso first fits the image to the screen size into the crop view's inner ImageView and
		// shows the loader drawable meanwhile. On success, the bitmap it placed is handed back to
		// cropImageView, so that cropping works on that image.
		Picasso.with(this).load(url+"o").resize(screenWidth, screenHeight).placeholder(R.drawable.loader).centerCrop().into(imgView, new Callback() {

			@Override
			public void onSuccess() {
				Bitmap mBitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
				cropImageView.setImageBitmap(mBitmap);
			}

			@Override
			public void onError() {

				AlertDialog alertDialog = new AlertDialog.Builder(SetOnlineWallpaper.this).create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Failed to load wallpaper!");

				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						Intent intent = new Intent(SetOnlineWallpaper.this, WallpaperOnlineActivity.class);
						startActivity(intent);
					}
				});
				alertDialog.show();


			}
		});



	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// This runs after onCreate has already given the crop view its ratio, so the restored
		// values change only these fields.
		aspectRatioX = state.getInt("ASPECT_RATIO_X");
		aspectRatioY = state.getInt("ASPECT_RATIO_Y");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ASPECT_RATIO_X", aspectRatioX);
		outState.putInt("ASPECT_RATIO_Y", aspectRatioY);
	}
}
