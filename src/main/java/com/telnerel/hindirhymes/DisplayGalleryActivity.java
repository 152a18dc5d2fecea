/*
 * Shows a carousel of rhyme covers and plays the rhyme the user taps, fetching it first if it is
 * not yet on external storage. A tap stores the position in pos and checks for the expected video
 * file; if it is missing and a network is up, DownloadTask streams a zip into the HindiRhymes
 * folder. The zip is unpacked on the same background thread into a folder named after the zip, and
 * the zip is then deleted. onPostExecute launches MediaPlayerActivity only if the expected video
 * now exists. A screen-dim wake lock is held from onResume to onPause.
 */
package com.telnerel.hindirhymes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.carouseldemo.controls.Carousel;
import com.carouseldemo.controls.CarouselAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DisplayGalleryActivity extends Activity {

	Gallery ga;
	ImageView play;
	Context context;
	/**
	 * Position of the last tapped item; the download steps read it later on, so it selects the
	 * name for the URL, the zip and the success check.
	 */
	int pos;
	int[] imageIDs;
	/**
	 * videoID is indexed by carousel position, and each name's stem names both its zip and its
	 * extraction folder.
	 */
	String videoID[], url[];
	boolean success = false;
	File folder;
	int selectedID;
	/**
	 * Set false after the first .mp4 entry is extracted and not reset in the code shown, so path
	 * keeps that first path for the life of the activity.
	 */
	boolean bool = true;
	String path = "";
	private ProgressDialog mDialog;
	PowerManager.WakeLock mWakeLock;
	
	private static final int FILE_ID = 1;
	/**
	 * Index of the zip path within the params passed to AsyncZipExtractor.doInBackground.
	 */
	private static final int ZIP_FILENAME = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.displaygallery);
		context = this;
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"My Tag");
		
		imageIDs = new int[] { R.drawable.i1, R.drawable.i2, R.drawable.i3,
				R.drawable.i4, R.drawable.i5, R.drawable.i6, R.drawable.i7,
				R.drawable.i8, R.drawable.i9, R.drawable.i10, R.drawable.i11,
				R.drawable.i12, R.drawable.i13, R.drawable.i15, R.drawable.i16,
				R.drawable.i17, R.drawable.i18, R.drawable.i19 };

		videoID = new String[] { "aahatamatar.mp4", "aalopalak.mp4",
				"bandar.mp4", "bandarmama.mp4", "billikalipeelibilli.mp4",
				"chandagol.mp4", "chotisimunni.mp4", "chidiya.mp4",
				"chukchuk.mp4", "chulbuli.mp4", "ekkauuaapyasa.mp4",
				"gaayimg.mp4", "gubbarelo.mp4", "mamabaag.mp4", "merepass.mp4",
				"teentotei.mp4", "titlirani.mp4", "udipatang.mp4" };

		folder = new File(Environment.getExternalStorageDirectory()
				+ "/HindiRhymes");
		if (!folder.exists()) {
			success = folder.mkdir();
		}

		Intent intent = getIntent();
		selectedID = intent.getIntExtra("id", 0);
		
		final Carousel coverFlow;
		coverFlow = (Carousel) findViewById(R.id.carousel);
		coverFlow.setSelection(selectedID);
		coverFlow.setOnItemClickListener(new CarouselAdapter.OnItemClickListener() {

			public void onItemClick(CarouselAdapter<?> parent, View view,
					int position, long id) {
				pos = position;
				Log.d("position", "position : " + pos);
				// Expected layout is HindiRhymes/<stem>/<name>, e.g. "bandar.mp4" gives
				// HindiRhymes/bandar/bandar.mp4, which the zip must hold at its root.
				File videoOnSDCard = new File(Environment
						.getExternalStorageDirectory()
						+ "/HindiRhymes/"
						+ videoID[position].replace(".mp4", "")
						+ "/" + videoID[position]);
				if (videoOnSDCard.exists()) {
					Intent intent = new Intent(DisplayGalleryActivity.this,
							MediaPlayerActivity.class);
					intent.putExtra("path", videoOnSDCard.getAbsolutePath());
					startActivity(intent);
				} else {
					checkInternetConnection();
				}

			}
		});

	}

	public void checkInternetConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			// fetch data
			Log.d("url","!!!!!!!!!!!!!! url : http://media.example/apps/AndroidRhymes/hindi/"
					+ videoID[pos].replace("mp4", "zip"));
			// The zip name is the video name with "mp4" replaced, e.g. "bandar.mp4" becomes
			// "bandar.zip".
			new DownloadTask()
					.execute("http://media.example/apps/AndroidRhymes/hindi/"
							+ videoID[pos].replace("mp4", "zip"));
		} else {
			// display error
			Toast.makeText(getApplicationContext(),
					"Internet Not Present.Please Try Later.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Runs on DownloadTask's background thread and also performs the extraction there. A
	 * FileNotFoundException is logged here; other IOExceptions reach doInBackground's catch.
	 * Success is never returned, because onPostExecute judges it by whether the video file exists.
	 */
	private void downloadUrl(String strUrl) throws IOException {
		String zipOnSDCard = folder.getAbsolutePath() + "/"
				+ videoID[pos].replace("mp4", "zip");
		File downloadedZip = new File(zipOnSDCard);
		try {
			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.connect();
			BufferedInputStream serverZip = new BufferedInputStream(
					url.openConnection().getInputStream(), 8192);
			BufferedOutputStream zipStreamOnSDCard = new BufferedOutputStream(
					new FileOutputStream(downloadedZip.getPath()), 8192);
			byte[] zipBytes = new byte[4096];
			// Copies 4096-byte chunks until read returns -1 at end of stream.
			while (true) {
				int n = serverZip.read(zipBytes, 0, 4096);
				if (n == -1) {
					break;
				}
				zipStreamOnSDCard.write(zipBytes, 0, n);
				zipStreamOnSDCard.flush();
			}
			zipStreamOnSDCard.close();
			serverZip.close();

			String[] params = { downloadedZip.getPath(), "1" };
			AsyncZipExtractor asynzip = new AsyncZipExtractor();
			// AsyncZipExtractor is a plain class, so this call unpacks synchronously before the
			// zip is deleted on the next line.
			asynzip.doInBackground(params);
			downloadedZip.delete();

		} catch (FileNotFoundException e) {
			Log.d("Exception while downloading url", e.toString());
		}

	}

	class DownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("check", "start downloading...");
			mDialog = new ProgressDialog(DisplayGalleryActivity.this);
			mDialog.setTitle("Downloading");
			mDialog.setMessage("This might take few minutes for first time.Please Wait ..."); 
			mDialog.setCancelable(false);
			mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							// After cancel, AsyncTask skips onPostExecute, so no player is
							// launched and no failure toast is shown.
							DownloadTask.this.cancel(true);
						}
					});
			mDialog.show();
		}

		@Override
		protected Void doInBackground(String... url) {
			// Cancellation is checked only once, before the download starts.
			if (isCancelled()) {
				Log.d("check", "inside if");
			} else {
				try {
					Log.d("check", "inside else");
					Log.d("check", "Downloading...");
					downloadUrl(url[0]);
				} catch (Exception e) {
					Log.d("Background Task", e.toString());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			Log.d("check", "Downloading completed...");
			File file = new File(Environment
					.getExternalStorageDirectory()
					+ "/HindiRhymes/"
					+ videoID[pos].replace(".mp4", "")
					+ "/" + videoID[pos]);
			// Whatever failed earlier, only the presence of the expected video decides between the
			// toast and playback.
			if (!file.exists()) {
				Toast.makeText(getApplicationContext(),
						"Download Failed.Please Try Later.", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent intent = new Intent(DisplayGalleryActivity.this,
					MediaPlayerActivity.class);
			intent.putExtra("id", pos);
			intent.putExtra("path", file.getAbsolutePath());
			startActivity(intent);
		}

	}
	
	class AsyncZipExtractor {
		 String fileBeingProcessed;
		 protected  Void doInBackground(String... params) {
		 Log.d("check", String.format("Unzipping %s", params[ZIP_FILENAME]));
		 long ovrStart = System.currentTimeMillis();
		  String fileName = "";
		  try {
		   // Strips ".zip" to name the extraction folder, e.g. ".../HindiRhymes/bandar.zip" gives
		   // ".../HindiRhymes/bandar". A path without ".zip" makes lastIndexOf return -1, so
		   // substring throws, which is caught, and fileName stays empty.
		   if (params[ZIP_FILENAME].length() > 2) {
		    fileName = params[ZIP_FILENAME].substring(0,params[ZIP_FILENAME].lastIndexOf(".zip"));
		   } else {
		    return null;
		   }
		  } catch (IndexOutOfBoundsException e) {
		   Log.v("tag ", "index " + e);
		  }
		  fileBeingProcessed = params[ZIP_FILENAME];
		  Log.d("check", "@@@@@@@@@@@@@@@@@@ params[ZIP_FILENAME]  : "+ params[ZIP_FILENAME]);
		  try {
		   File zipFile = new File(params[ZIP_FILENAME]);
		   ZipInputStream zIn;
		   ZipEntry entry;
		   Log.d("check", "Extracting file %s of size %s to %s");
		   File f = new File(fileName);
		   f.mkdirs();
		   Log.d("check","Directory created ");
		   FileInputStream zipped = new FileInputStream(zipFile.getAbsoluteFile());
		   zIn = new ZipInputStream(zipped);
		   while ((entry = zIn.getNextEntry()) != null) {
		    if (!entry.isDirectory()) {
		     // entryFile rejects names that resolve outside f, which throws into the outer catch
		     // and triggers cleanup.
		     File tFile = entryFile(f, entry.getName());
		     try {
		      Log.d("check", String.format("File %s exists %s", tFile,tFile.exists()));
		      
		      // create the file empty before the entry is extracted into it
		      FileOutputStream tOut = new FileOutputStream(tFile);
		      byte[] dat = "".getBytes();
		      tOut.write(dat);
		      tOut.flush();
		      tOut.close();
		      if (entry.getName().contains(".mp4") && bool) {
					path = tFile.getAbsolutePath();
					Log.d("path", "@@@@@@@@@@@@@@@@@ path : " + path);
					bool = false;
				}
		      Log.d("path", "@@@@@@@@@@@@@@@@@ path : " + tFile.getAbsolutePath());
		      
		     } catch (Exception ep) {
		      Log.d("check",  "Exception in tOut " + ep.getMessage());
		     }
		      // Reopening the file truncates it, so the entry's bytes replace the empty file
		      // created above.
		      FileOutputStream unzipper = new FileOutputStream(tFile);
		      
		      // ZipInputStream reports end of stream at the end of the current entry, so this loop
		      // copies exactly one entry; closeEntry then lets getNextEntry move on.
		      BufferedInputStream bIn = new BufferedInputStream(zIn, 8192);
		      BufferedOutputStream bOut = new BufferedOutputStream(unzipper, 8192);
		      byte[] b = new byte[4096];
		      int n;
		      while ((n = bIn.read(b, 0, 4096)) >= 0) {
		       bOut.write(b, 0, n);
		       bOut.flush();
		      }
		      bOut.close();
		      zIn.closeEntry();
		     } else {
		      File directory = entryFile(f, entry.getName());
		      directory.mkdirs();
		      Log.d("check",String.format("Created directory %s: %s", directory,directory.exists()));
		     }
		   }
		   long ovrEnd = System.currentTimeMillis();
		   Log.d("check", "Zip extraction took :" + (ovrEnd - ovrStart));
		   zIn.close();
		   Log.d("check", String.format("Completed Unzipping %s",params[ZIP_FILENAME]));
		  } catch (Exception exp) {
		   Log.d("check", "Exception when extracting file " + fileName, exp);
		   exp.printStackTrace();
		   try {
		    File f = new File(fileName);
		    deleteAll(f);
		   } catch (Exception ex) {
		    Log.d("check", "Exception when cleaning up an incomplete zip extraction",ex);
		    exp.printStackTrace();
		   }
		  }
		  return null;
		 }
		}

	/**
	 * Resolves an entry name under dir and refuses any result that escapes it. With dir
	 * /sd/HindiRhymes/bandar, the name "../x.mp4" resolves to /sd/HindiRhymes/x.mp4 and fails the
	 * prefix test. The separator is appended so that a sibling such as "bandar2" is not taken as
	 * inside "bandar".
	 */
	private static File entryFile(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return target;
	}

	/**
	 * Deletes depth-first, because File.delete fails on a directory that is not empty; listFiles
	 * returns null for plain files, which ends the recursion.
	 */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Acquired here and released in onPause, so the screen is held dim-on only while the
		// activity is in the foreground.
		mWakeLock.acquire();
	}

	@Override
	public void onPause() {
		mWakeLock.release();
		super.onPause();
	}
}
