/*
 * Lets the user take a camera photo or pick a gallery image, crop it to the screen's aspect ratio
 * and save it as the custom wallpaper. onCreate measures the screen, fixes the crop ratio and
 * wires a chooser dialog that starts activities with request codes 1 and 3. onActivityResult sets
 * fromCamera and imageUri, then calls loadSelectedImage, which resolves a file path and shows the
 * bitmap produced by decodeScaledBitmap. The crop button writes a screen-sized JPEG to external
 * storage, sets lock_list to custom and returns to Preferences.
 */
package com.bririvio.walletlockscreennew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity {
	
	// Screen size; the crop window is fixed to the screen's aspect ratio.
	int screenWidth,screenHeight;
	private CropImageView cropImageView;
	private Uri imageUri;

	/**
	 * fromCamera picks the path source in loadSelectedImage and the rotation source in
	 * decodeScaledBitmap, so it must be set before loadSelectedImage runs.
	 */
	private boolean fromCamera=false;
	/**
	 * The 9:16 defaults are replaced in onCreate by the reduced screen ratio, and they are saved
	 * across recreation.
	 */
	private int aspectRatioX = 9;
	private int aspectRatioY = 16;
	Bitmap wallpaperBitmap;
	/**
	 * Euclid's algorithm, e.g. gcd(1080, 1920) -> gcd(1920, 1080) -> gcd(1080, 840) -> gcd(840,
	 * 240) -> gcd(240, 120) -> gcd(120, 0) = 120.
	 */
	private int gcd(int a, int b) { return b==0 ? a : gcd(b, a%b); }
	/**
	 * Reads the orientation in degrees that the media provider stores for photoUri, and returns -1
	 * unless exactly one row matches.
	 */
	public static int getOrientation(Context context, Uri photoUri) {

	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    try {
	        if (cursor.getCount() != 1) {
	            return -1;
	        }
	        cursor.moveToFirst();
	        return cursor.getInt(0);
	    } finally {
	        // The finally block closes the cursor on the -1 return as well as on the normal one.
	        cursor.close();
	    }
	}
	private void loadSelectedImage()
	{
		try
		{
			// For camera results imageUri is the file Uri created before launch, so getPath gives
			// the file path directly.
			if(fromCamera == true)
			{
				Bitmap bitmap = decodeScaledBitmap(imageUri.getPath(), screenWidth, screenHeight);
				cropImageView.setImageBitmap(bitmap);
				// The temporary camera file is deleted once it has been decoded, because the
				// bitmap now holds the pixels.
				File f = new File(imageUri.getPath());
				
				if(f.exists()) {
				    f.delete();
				}
				
				// This is reset only after decoding, because decodeScaledBitmap reads fromCamera
				// to choose EXIF rotation.
				fromCamera = false;
			}
			else
			{
				// Gallery results are content Uris, so the DATA column is queried to get a file
				// path that BitmapFactory and ExifInterface can open.
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query( imageUri, projection, null, null, null);
				String picturePath;
				try {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(projection[0]);
					picturePath = cursor.getString(columnIndex);
				} finally {
					cursor.close();
				}
				Bitmap bitmap = decodeScaledBitmap(picturePath, screenWidth, screenHeight);
				cropImageView.setImageBitmap(bitmap);
			}
		}
		catch(Exception e)
		{
			// A failure in either branch, including the RuntimeException from decodeScaledBitmap,
			// shows a toast and closes the screen.
			Toast.makeText(getApplicationContext(), "Failed to load Image", Toast.LENGTH_LONG).show();
			finish();
		}		
	}
	/**
	 * Decodes filePath so that, after rotation, it fits targetWidth x targetHeight with its aspect
	 * ratio kept. If the file can't be read or decoded, it throws, and the caller reports it.
	 */
	public Bitmap decodeScaledBitmap(String filePath, int targetWidth, int targetHeight) {
		Bitmap bitmap = null;
		try {
	    // First, find the dimensions of the image.
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
	    // allocated.
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, opts);

	    // We need to possibly pre-rotate the image.
	    ExifInterface ei = new ExifInterface(filePath);
	    
	    int rotation = 0;
	    // Camera files carry their orientation in EXIF, while gallery images use the provider
	    // column. That column can give -1, which fails the rotation > 0 test and leaves the bitmap
	    // unrotated.
	    if(fromCamera == true)
	    {
	      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	      switch(orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	          rotation = 90;
	          break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	          rotation = 180;
	          break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	          rotation = 270;
	          break;
	      }
	    }
	    else
	    {
	    	rotation = getOrientation(this, imageUri);
	    }
	  
	    
	    int width, height;
	    // Swapping the sides makes the size checks below compare the image as it will look after
	    // rotation.
	    if (rotation == 90 || rotation == 270) {
	      // We will rotate, so rotate the height and width.
	      width = opts.outHeight;
	      height = opts.outWidth;
	    } else {
	      width = opts.outWidth;
	      height = opts.outHeight;
	    }

	    // Calculate how much to scale down.
	    if (width > targetWidth || height > targetHeight) {
	      // We will resize it.
		  float widthRatio = (float)width / (float)targetWidth;
		  float heightRatio = (float)height / (float)targetHeight;
		  // The larger overshoot wins; e.g. 3024x4032 against 1080x1920 gives ratios 2.8 and 2.1,
		  // so 2.8 is used.
		  float extraPixelReductionRatio = Math.max(widthRatio, heightRatio);
				opts.inJustDecodeBounds = false;
				// The int cast truncates, giving an inSampleSize of 2 in that example, which
				// decodes at 1512x2016, still larger than the target and fixed below.
				opts.inSampleSize = (int) extraPixelReductionRatio;
				bitmap =  BitmapFactory.decodeFile(filePath, opts);
	    } else {
	      // We don't need to resize.
	      bitmap = BitmapFactory.decodeFile(filePath);
	    }

	    // Rotate the bitmap if we need to.
	    if (rotation > 0) {
	      Matrix matrix = new Matrix();
	      matrix.postRotate(rotation);
	      // createBitmap with the matrix returns the rotated copy, so the size is read from it
	      // afterwards.
	      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
	          bitmap.getHeight(), matrix, true);
	    }
	
	    width = bitmap.getWidth();
	    height = bitmap.getHeight();

	    // Fix the size if it's not exact. 
	    if (width != targetWidth || height != targetHeight) {
	      float widthRatio = (float)width / (float)targetWidth;
	      float heightRatio = (float)height / (float)targetHeight;
	      // This pass scales exactly. Continuing the example, 1512x2016 gives ratios 1.4 and 1.05,
	      // so the result is 1080x1440, which fits the target with the aspect ratio kept. Images
	      // smaller than the target get a ratio below 1 and are enlarged.
	      float extraPixelReductionRatio = Math.max(widthRatio, heightRatio);
	      // The compound division by a float converts back to int, which truncates any fraction.
	      width /= extraPixelReductionRatio;
	  	  height /= extraPixelReductionRatio;
	      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	    }

	    return bitmap;
		}
		catch(Exception e)
		{
			// Checked exceptions, such as the IOException from ExifInterface, are wrapped here so
			// the catch in loadSelectedImage handles them.
			throw new RuntimeException(e);
		}
	  }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  
		  // A cancelled or failed pick leaves the crop view unchanged.
		  if (resultCode == RESULT_OK) {
		      	        
		      switch (requestCode) {
		      // Request code 1 is the camera capture. The image is at the imageUri chosen before
		      // launch, so data is not read.
		      case 1:
		    	  fromCamera = true;
		    	  loadSelectedImage();
		    	  
		          break;

		          // Request code 3 is the gallery chooser, which returns the picked content Uri in
		          // data.
		          case 3:
		        	  fromCamera = false;
		        	  imageUri = data.getData();
		        	  loadSelectedImage();
		          
		          break;
		          
		      }
		  }
		}
	
	@Override
    public void onBackPressed() {
		// Back does not return to an earlier screen here; it opens a fresh Preferences, the same
		// as the cancel button.
		finish();
		Intent intent = new Intent(MainActivity.this, Preferences.class);
			        		        
		startActivity(intent);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		cropImageView = (CropImageView) findViewById(R.id.CropImageView);
     
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
	
		screenWidth = size.x;
		screenHeight = size.y;
		cropImageView.setGuidelines(2);
        // Dividing both sides by their gcd keeps the ratio exact, e.g. 1080x1920 becomes 9:16.
        int gcd = gcd(screenWidth, screenHeight);
        aspectRatioX = screenWidth / gcd;
        aspectRatioY = screenHeight / gcd;
        cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
        cropImageView.setFixedAspectRatio(true);
		Button cropButton = (Button) findViewById(R.id.Button_crop);
		cropButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The cropped region has the screen's ratio, so scaling it to screenWidth x
					// screenHeight below keeps its proportions.
					wallpaperBitmap = cropImageView.getCroppedImage();
					FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator + "WalletWallpaper.jpg");
					wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap,screenWidth,screenHeight, false);
				    wallpaperBitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
				    out.close();
				    SharedPreferences.Editor listingEdit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

        			// lock_list is set to custom only after the JPEG has been written and closed.
        			listingEdit.putString("lock_list", "custom");
        			listingEdit.commit();
				    Toast.makeText(getApplicationContext(), "Custom wallpaper saved!", Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "Image cropping failed", Toast.LENGTH_LONG).show();
				}
				// Success and failure both return to Preferences; the extra asks it to show an
				// interstitial as soon as one loads.
				finish();
				Intent intent = new Intent(MainActivity.this, Preferences.class);
				intent.putExtra("show_ad_after_load", true);
    			startActivity(intent);	
				
				
			}
		});
		Button cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				finish();
				Intent intent = new Intent(MainActivity.this, Preferences.class);        			
    			startActivity(intent);				
			}
		});
		final String [] items			= new String [] {"Take from camera", "Select from gallery"};				
		ArrayAdapter<String> adapter	= new ArrayAdapter<String> (this , android.R.layout.select_dialog_item,items);
		AlertDialog.Builder builder		= new AlertDialog.Builder(this);
		
		builder.setTitle("Select Image");
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);                     

                    // A timestamped file on external storage receives the camera output through
                    // EXTRA_OUTPUT. imageUri must be set before launch because the handler for
                    // request 1 reads it.
                    File file = new File(Environment.getExternalStorageDirectory(),
                            "tmp_wallet_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
                    imageUri = Uri.fromFile(file);

                    try {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent();

                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), 3);
                }
			}
		} );
		
		final AlertDialog dialog = builder.create();
	 
		Button btn_select = (Button) findViewById(R.id.btn_selectImage);
		btn_select.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
	
	 
		
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restoring imageUri matters if the activity is recreated while the camera is open, since
	    // the request 1 handler reads it on return.
	    aspectRatioX = savedInstanceState.getInt("ASPECT_RATIO_X");
	    aspectRatioY = savedInstanceState.getInt("ASPECT_RATIO_Y");
	    imageUri = savedInstanceState.getParcelable("IMAGE_URI");
	}

	// Saves the state upon rotating the screen/restarting the activity
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
	  super.onSaveInstanceState(bundle);
	  bundle.putInt("ASPECT_RATIO_X", aspectRatioX);
	  bundle.putInt("ASPECT_RATIO_Y", aspectRatioY);
	  bundle.putParcelable("IMAGE_URI", imageUri);
	}
}
