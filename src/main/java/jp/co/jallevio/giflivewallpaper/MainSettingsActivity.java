/*
 * Provides the settings screen for a GIF live wallpaper: three spinners choose rotation, fit mode
 * and playback speed, a button picks a GIF from the device's image store, and a save button
 * commits the choices. Settings live in two preference stores, "gifpref" for saved values and
 * "gifpref_prev" for the values being edited; each spinner change writes only to the preview store
 * and rebuilds the shared Common objects. Saving copies the preview store into the saved store,
 * resets the display size and switches Common back to MODE_MAIN. The SurfaceView is redrawn every
 * 100 ms while the activity is resumed, and ad banners are chosen by network state and locale.
 */
package jp.co.jallevio.giflivewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.nbpcorp.mobilead.sdk.MobileAdListener;
import com.nbpcorp.mobilead.sdk.MobileAdView;

import java.io.File;
import java.util.ArrayList;

public class MainSettingsActivity extends Activity implements View.OnClickListener,
       MobileAdListener,AdListener,SurfaceHolder.Callback, View.OnTouchListener
{
	/**
	 * Kept as a field so the rotation listener can reset its own spinner when an option is
	 * refused.
	 */
	Spinner movierorate_spinner;	
	
	/**
	 * These three hold the current choices; each is written to the preview store on every spinner
	 * change and again when saving.
	 */
	int gifresizekind=Common.FIT_SCREEN_ALL;
	int gifspeed=Common.MOVIE_SPEED_1X;
	int gifrotate=Common.ROTATE_SCREEN_0;
	/**
	 * Exactly one of these three banner containers is meant to be visible at a time; the ad
	 * callbacks below switch them.
	 */
	private LinearLayout			naverAdLayout 	= null;
	private LinearLayout			googleAdLayout 	= null;
	private LinearLayout			livewallpaperAdLayout 	= null;

	private SurfaceView mPreview = null;
	private SurfaceHolder mHolder = null;
	/**
	 * Set in onResume and cleared in onPause; PlayDraw only reschedules itself while this is true.
	 */
	private boolean isVisible = false;
	private int	mSurfaceViewWidth = 0;
	private int	mSurfaceViewHeight = 0;		
	
	/**
	 * Both stay null when the device is offline, because initLayout sets them to null in that
	 * case.
	 */
	private MobileAdView	 		mNaverAdView 	= null;
	private AdView 					mGoogleAdview 	= null; 
	private Handler mHandler = new Handler();
	/**
	 * Posted by PlayDraw to itself, which turns a single PlayDraw call into a repeating redraw.
	 */
	private final Runnable mRunnable = new Runnable() {
	    public void run() {
	        PlayDraw();
	    }
	};    
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainsettins);
		
		// Both stores must be registered with Common before setSharedPrefValues or initLayout read
		// them through getPrevSharedPreferences.
		Common.getInstance().setSharedPreferences(getSharedPreferences("gifpref", MODE_PRIVATE));
		Common.getInstance().setPrevSharedPreferences(getSharedPreferences("gifpref_prev", MODE_PRIVATE));
		
		Common.getInstance().setContext(getApplicationContext());
		// Passes the preview store's editor together with the saved store, the reverse of the
		// pairing used when saving, so editing starts from the saved settings.
		Common.getInstance().setSharedPrefValues(Common.getInstance().getPrevSharedPreferences().edit(),
			Common.getInstance().getSharedPreferences());
		


		initLayout();	
	}	
	@Override
	public void onPause()
	{
		super.onPause();
		// Returning Common to MODE_MAIN when the screen leaves means the wallpaper does not stay
		// in preview mode.
		isVisible = false;		
		Common.getInstance().setMode(Common.MODE_MAIN);

	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		isVisible = true;

		// Preview mode is restored on every resume, since onPause always switches to MODE_MAIN.
		Common.getInstance().setMode(Common.MODE_PREV);

		PlayDraw();
	}	
	
	
	private void initLayout()
	{


		// Any backup left over from an earlier session is deleted on entry, so the Back-key
		// restore in onKeyDown only sees a backup made during this visit.
		String mFilePath_backup = Common.getInstance().getContext().getFilesDir()+"/giffilesbackup/";
		Common.removeFiles(mFilePath_backup);
		Common.removeDir(mFilePath_backup);
		
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Starts from the full display size; surfaceChanged later replaces it with the preview
		// surface size.
		Common.getInstance().setDisplayResolution(display.getWidth(), display.getHeight());
		
		Button btn_save = (Button)findViewById(R.id.btn_mainsetting_save);
		btn_save.setOnClickListener(this);
		
		Button selectGif = (Button)findViewById(R.id.btn_changegif);
		selectGif.setOnClickListener(this);
		
		Resources res = getResources();		

		
		// The stored rotation is the spinner position itself (0 to 3), so it is passed straight to
		// setSelection.
		gifrotate = Common.getInstance().getPrevSharedPreferences().getInt("gifrotate", Common.ROTATE_SCREEN_0);
		movierorate_spinner= (Spinner)findViewById(R.id.spinner_changevideoscreenrotate);
		
		ArrayList <String> movierotateList = new ArrayList<String>();
		movierotateList.add("0˚");
		movierotateList.add("90˚");
		movierotateList.add("180˚");
		movierotateList.add("270˚");
		
		ArrayAdapter<String> movierotate_spinner_adapter= new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, movierotateList);
		movierorate_spinner.setAdapter(movierotate_spinner_adapter);
		movierorate_spinner.setPrompt(res.getString(R.string.screen_rotate_option));
		movierorate_spinner.setSelection(gifrotate);
		movierorate_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{	
				
				switch(position)
				{
				case 0:
					gifrotate = 0;
					break;
				case 1:
					gifrotate = 1;
					break;
				case 2:
					// Under this package name, positions 2 and 3 show a DownloadDialog instead of
					// changing the rotation.
					if(getPackageName().toString().equals("jp.co.jallevio.giflivewallpaper"))
					{
						DownloadDialog dialog = new DownloadDialog(MainSettingsActivity.this);
						dialog.show();
						// Puts the spinner back on the last accepted position; gifrotate is
						// unchanged, so the commit below rewrites the old value. Example: at 90˚,
						// choosing 180˚ shows the dialog, returns to 90˚ and stores 1.
						movierorate_spinner.setSelection(gifrotate);
					}
					else
					{
						gifrotate = 2;
					}
					break;
				case 3:
					if(getPackageName().toString().equals("jp.co.jallevio.giflivewallpaper"))
					{
						DownloadDialog dialog = new DownloadDialog(MainSettingsActivity.this);
						dialog.show();
						movierorate_spinner.setSelection(gifrotate);
					}
					else
					{
						gifrotate = 3;
					}
					
					break;					
				default:
					gifrotate = 0;
					break;
				}

		    	// Writes only to the preview store, then makeObjects rebuilds the shared objects
		    	// so the change applies straight away.
		    	SharedPreferences.Editor editor = Common.getInstance().getPrevSharedPreferences().edit();
				editor.putInt("gifrotate", gifrotate);
				editor.commit();
				Common.getInstance().makeObjects();	
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		
		// The stored Common constant is used directly as the spinner position below, so the
		// restored selection matches only as far as FIT_SCREEN_WIDTH, FIT_SCREEN_HEIGHT and
		// FIT_SCREEN_ALL equal 0, 1 and 2.
		gifresizekind = Common.getInstance().getPrevSharedPreferences().getInt("gifresize", Common.FIT_SCREEN_ALL);
		Spinner movieresize_spinner = (Spinner)findViewById(R.id.spinner_changevideoscreenfit);
		ArrayList <String> movieresizeList = new ArrayList<String>();
		movieresizeList.add(res.getString(R.string.fit_screen_width));
		movieresizeList.add(res.getString(R.string.fit_screen_height));
		movieresizeList.add(res.getString(R.string.fit_screen_width_height));						
		ArrayAdapter<String> movieresize_spinner_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, movieresizeList);
		movieresize_spinner.setAdapter(movieresize_spinner_adapter);
		movieresize_spinner.setPrompt(res.getString(R.string.screen_resize_option));
		movieresize_spinner.setSelection(gifresizekind);
		movieresize_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{	
				
				// Positions follow the order the three labels were added: width, height, then
				// both.
				switch(position)
				{
				case 0:
					gifresizekind = Common.FIT_SCREEN_WIDTH;
					break;
				case 1:
					gifresizekind = Common.FIT_SCREEN_HEIGHT;
					break;
				case 2:
					gifresizekind = Common.FIT_SCREEN_ALL;
					break;	
				default:
					gifresizekind = Common.FIT_SCREEN_ALL;
					break;
				}
				
		    	SharedPreferences.Editor editor = Common.getInstance().getPrevSharedPreferences().edit();
				editor.putInt("gifresize", gifresizekind);	
				editor.commit();
				Common.getInstance().makeObjects();	
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});		
		
		// Speed is stored as a Common constant, not a position, so the switch below maps it back
		// to one.
		gifspeed = Common.getInstance().getPrevSharedPreferences().getInt("gifspeed", Common.MOVIE_SPEED_1X);
		Spinner moviespeed_spinner = (Spinner)findViewById(R.id.spinner_changevideoplayspeed);
		ArrayList <String> moviespeedList = new ArrayList<String>();
		
		String [] speedOptions = res.getStringArray(R.array.play_speed_option);
		for(int i =0;i<speedOptions.length;i++)
		{
			moviespeedList.add(speedOptions[i]);
		}		
		ArrayAdapter<String> moviespeed_spinner_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, moviespeedList);		
		moviespeed_spinner.setAdapter(moviespeed_spinner_adapter);
		moviespeed_spinner.setPrompt(res.getString(R.string.select_play_speed_option));		
		
		// Positions 0 to 6 follow the play_speed_option array order; any unrecognised stored value
		// falls back to position 0, the 1x entry.
		switch(gifspeed)
		{
			case Common.MOVIE_SPEED_1X:
				moviespeed_spinner.setSelection(0);
				break;
			case Common.MOVIE_SPEED_2X:
				moviespeed_spinner.setSelection(1);
				break;
			case Common.MOVIE_SPEED_3X:
				moviespeed_spinner.setSelection(2);
				break;
			case Common.MOVIE_SPEED_5X:
				moviespeed_spinner.setSelection(3);
				break;				
			case Common.MOVIE_SPEED_M_2X:
				moviespeed_spinner.setSelection(4);
				break;
			case Common.MOVIE_SPEED_M_3X:
				moviespeed_spinner.setSelection(5);
				break;					
			case Common.MOVIE_SPEED_M_5X:
				moviespeed_spinner.setSelection(6);
				break;
			default:
				moviespeed_spinner.setSelection(0);
				break;
		}

		moviespeed_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{	
				
				// The inverse of the switch above; an unexpected position is stored as 1x.
				switch(position)
				{
				case 0:
					gifspeed = Common.MOVIE_SPEED_1X;
					break;
				case 1:
					gifspeed = Common.MOVIE_SPEED_2X;
					break;
				case 2:
					gifspeed = Common.MOVIE_SPEED_3X;
					break;			
				case 3:
					gifspeed = Common.MOVIE_SPEED_5X;
					break;					
				case 4:
					gifspeed = Common.MOVIE_SPEED_M_2X;
					break;
				case 5:
					gifspeed = Common.MOVIE_SPEED_M_3X;
					break;					
				case 6:
					gifspeed = Common.MOVIE_SPEED_M_5X;
					break;
				default:
					gifspeed = Common.MOVIE_SPEED_1X;
					break;
				}
				
		    	SharedPreferences.Editor editor = Common.getInstance().getPrevSharedPreferences().edit();
				editor.putInt("gifspeed", gifspeed);	
				editor.commit();
				Common.getInstance().makeObjects();	
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}			
		});	
		
		// The preview surface reports size changes through surfaceChanged, and touching it goes to
		// onTouch.
		mPreview = (SurfaceView)findViewById(R.id.sfv_preview);
		mPreview.setOnTouchListener(this);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		naverAdLayout 				= (LinearLayout) findViewById(R.id.naveradlayout_mainsetting);
		googleAdLayout 				= (LinearLayout) findViewById(R.id.googleadlayout_mainsetting);
		livewallpaperAdLayout 				= (LinearLayout) findViewById(R.id.livewallpapermakerlayout_mainsetting);

		String curLanguage = getResources().getConfiguration().locale.getLanguage();
		
		
		// Ads are only configured when a network is available; offline, the third layout is shown
		// in their place.
		if( Common.getNetworkStatus(getApplicationContext())==true )
		{
			Log.d("Network", "Network status connected");
			mNaverAdView = (MobileAdView)findViewById(R.id.ad_mainsetting_naver);
			mNaverAdView.setTest(false);
			mNaverAdView.setListener(this);
			mNaverAdView.useAnimation(true);
			mNaverAdView.setChannelID("YOUR_NAVER_CHANNEL_ID");			

			mGoogleAdview = (AdView)findViewById(R.id.ad_mainsetting_google);
			mGoogleAdview.setAdListener(this);
			AdRequest	adRequest = new AdRequest();
			adRequest.setTesting(false);			
			
			// A Korean locale starts mNaverAdView and shows its layout; any other locale loads a
			// request into mGoogleAdview.
			if(curLanguage.equals("ko"))
			{
				
				if( mNaverAdView!= null )
				{
					mNaverAdView.start();
				}
				naverAdLayout.setVisibility(View.VISIBLE);	
				googleAdLayout.setVisibility(View.INVISIBLE);
				livewallpaperAdLayout.setVisibility(View.INVISIBLE);				
			}
			else
			{

				naverAdLayout.setVisibility(View.INVISIBLE);
				googleAdLayout.setVisibility(View.VISIBLE);
				livewallpaperAdLayout.setVisibility(View.INVISIBLE);
				mGoogleAdview.loadAd(adRequest);
				
				
			}			

		}	
		else
		{
			Log.d("Network", "Network status not connected");			
			
			naverAdLayout.setVisibility(View.INVISIBLE);	
			googleAdLayout.setVisibility(View.INVISIBLE);
			livewallpaperAdLayout.setVisibility(View.VISIBLE);
			
			// Nulling both views lets later checks such as the one in onFailedToReceiveAd see that
			// no ad was set up.
			mNaverAdView = null;
			mGoogleAdview = null;
		}		
		
		
	}

	@Override
	public void onClick(final View v) 
	{
		switch(v.getId())
		{
			case R.id.btn_mainsetting_save:
			{
	        	// The "fromhome" action decides whether saving first asks the user through a
	        	// confirmation dialog.
	        	Intent intent = getIntent(); 
	        	String action = intent.getAction(); 

	        	if(action!= null && action.equals("fromhome")){
	        		showSaveConfirmDialog();
	        	}
	        	else
	        	{

	        		// Deleting the backup makes the newly chosen GIF files permanent, because
	        		// onKeyDown only restores when a backup exists.
	        		String mFilePath_backup = Common.getInstance().getContext().getFilesDir()+"/giffilesbackup/";
	        		Common.removeDir(mFilePath_backup);
	        		SharedPreferences.Editor editor = Common.getInstance().getPrevSharedPreferences().edit();
	        		editor.putInt("gifspeed", gifspeed);
	        		editor.putInt("gifresize", gifresizekind);
	        		editor.putInt("gifrotate", gifrotate);

	        		// The preview values must be committed before setSharedPrefValues copies the
	        		// preview store into the saved store, or the copy would miss the latest
	        		// choices.
	        		editor.commit();
	        		Common.getInstance().setSharedPrefValues(Common.getInstance().getSharedPreferences().edit(),
	        				Common.getInstance().getPrevSharedPreferences());		
	        		
	        		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        		// The preview had set Common's resolution to the surface size, so the full
	        		// display size is restored before the objects are rebuilt in MODE_MAIN.
	        		Common.getInstance().setDisplayResolution(display.getWidth(), display.getHeight());

	        		Common.getInstance().setMode(Common.MODE_MAIN);
	        		Common.getInstance().makeObjects();	
	        		MainSettingsActivity.this.finish();
	        	}

				break;
			}	    
			case R.id.btn_changegif:
				makeGifSelectDlg();
				break;			
		}
	}	
	
	private void showSaveConfirmDialog()
	{
		// Offers three choices: save and open the system live wallpaper chooser, save and close,
		// or cancel, which leaves everything unchanged.
		new AlertDialog.Builder(this) 
		.setIcon(R.drawable.icon)
		.setTitle(getResources().getString(R.string.save_confirm_title))  
		.setMessage(getResources().getString(R.string.save_confirm_msg))  
		.setNeutralButton(getResources().getString(R.string.save_confirm_gosetting),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
             

                 // Runs the same save sequence as the direct path in onClick: drop the backup,
                 // commit the preview values, copy them into the saved store, reset the resolution
                 // and mode, rebuild.
                 System.gc();
       		  String mFilePath_backup = Common.getInstance().getContext().getFilesDir()+"/giffilesbackup/";
       		  Common.removeDir(mFilePath_backup);
       		  
       	    	SharedPreferences.Editor editor = Common.getInstance().getPrevSharedPreferences().edit();
       	    	
					
	        	editor.putInt("gifspeed", gifspeed);
	        	editor.putInt("gifresize", gifresizekind);
	        	editor.putInt("gifrotate", gifrotate);
	        	editor.commit();  
	        	
	        	Common.getInstance().setSharedPrefValues(Common.getInstance().getSharedPreferences().edit(),
        				Common.getInstance().getPrevSharedPreferences());	
	        		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        		Common.getInstance().setDisplayResolution(display.getWidth(), display.getHeight());
	        		
	        		Common.getInstance().setMode(Common.MODE_MAIN);
	        		Common.getInstance().makeObjects();	
                
               	// Uses the LIVE_WALLPAPER_CHOOSER action so the user can choose the wallpaper
               	// right after saving.
               	Intent intent = new Intent();
               	intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
               	startActivity(intent);
               	MainSettingsActivity.this.finish();

			}			
		})
		.setPositiveButton(getResources().getString(R.string.save_confirm_ok), new DialogInterface.OnClickListener()  
		{  			     
			public void onClick(DialogInterface dialog, int whichButton)  
			{  
				
	        	// Same save sequence as the neutral button, without opening the wallpaper chooser.
	        	System.gc();
	  		  	String mFilePath_backup = Common.getInstance().getContext().getFilesDir()+"/giffilesbackup/";
	  		  	Common.removeDir(mFilePath_backup);
	  		  	SharedPreferences.Editor editor = Common.getInstance().getPrevSharedPreferences().edit();

				editor.putInt("gifspeed", gifspeed);
				editor.putInt("gifresize", gifresizekind);
				editor.putInt("gifrotate", gifrotate);
				editor.commit();  
				
				Common.getInstance().setSharedPrefValues(Common.getInstance().getSharedPreferences().edit(),
						Common.getInstance().getPrevSharedPreferences());
           		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
           		Common.getInstance().setDisplayResolution(display.getWidth(), display.getHeight());
           		
           		Common.getInstance().setMode(Common.MODE_MAIN);
           		Common.getInstance().makeObjects();	
           		MainSettingsActivity.this.finish();
			}  			     
		})   
		.setNegativeButton(getResources().getString(R.string.save_confirm_cancel),new DialogInterface.OnClickListener()
		{  
			public void onClick(DialogInterface dialog, int whichButton)  
			{  
				// Only closes the dialog; the activity stays open with its preview values unsaved.
				dialog.dismiss();
			}  	    
		})  	    
		.show();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{  
	     // Back discards the session: if a backup of the GIF directory exists, its files replace
	     // the current ones before the screen closes.
	     if((event.getAction() == KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_BACK))
	    {
		    String mFilePath = Common.getInstance().getContext().getFilesDir()+"/giffiles/";
		  	String mFilePath_backup = Common.getInstance().getContext().getFilesDir()+"/giffilesbackup/";
		  	File dir = new File(mFilePath_backup);
		  	if(dir.exists())
		  	{
		  		// Order matters: the current GIF files are cleared first so the renamed backup
		  		// takes the place of "giffiles", and then the backup location is emptied.
		  		Common.removeFiles(mFilePath);
		  		Common.renameDirectory(mFilePath_backup, mFilePath);
		  		Common.removeFiles(mFilePath_backup);
		  	}
        	Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        	Common.getInstance().setDisplayResolution(display.getWidth(), display.getHeight());
        	Common.getInstance().setMode(Common.MODE_MAIN);
			MainSettingsActivity.this.finish();
			// Returning false after finish reports the Back key as unhandled; the activity is
			// already finishing either way.
			return false;
	     }	
	     // Every key other than Back keeps its usual handling (volume and the rest).
	     return super.onKeyDown(keyCode, event);
	}
	
	private void makeGifSelectDlg()
	{
		// The list is built on a background task because the image query can take time.
		new LoadGifTask().execute();
		
	}
	
	/**
	 * Only mGifFilePath and mGifTitle are filled in by mGetGifList; the other fields keep their
	 * defaults.
	 */
	public class GifInfo
	{

		public 	int 			mGifWidth = 0;
		public 	int 			mGifHeight = 0;		
		public 	long	 		mGifId = 0;
		public 	long	 		mGifSize = 0;		
		public 	long	 		mGifDuration = 0;
		public	String			mGifFilePath = null;
		public	String			mGifTitle = null;		
		public String mGifAddDate;
	}	


	
	/**
	 * Adapts the list from mGetGifList to rows showing a thumbnail and the display name.
	 */
	private class GifListAdapter extends BaseAdapter 
	{
		Context mContext;
		LayoutInflater mInflater;
		ArrayList<GifInfo> mGifList;
		BitmapFactory.Options options = new BitmapFactory.Options();
		private int layout;

		public GifListAdapter(Activity mActivity, int listViewVideoselectRow,ArrayList<GifInfo> giflist) 
		{
			super();
			this.mContext = mActivity;
			this.mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layout = listViewVideoselectRow;
			this.mGifList = giflist;
			// A sample size of 2 decodes each thumbnail at half its width and height, a quarter of
			// the pixels; a 400x300 GIF becomes 200x150.
			options.inSampleSize = 2;

		}

		@Override
		public int getCount() 
		{
			return mGifList.size();
		}


		@Override
		public Object getItem(int position) 
		{
			return mGifList.get(position);
		}


		@Override
		public long getItemId(int position) 
		{
			return position;
		}
    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses a recycled row when one is given and inflates a new one only when it is null.
			if(convertView == null)
			{
				convertView = mInflater.inflate(layout, parent, false);
			}   

			GifInfo item = mGifList.get(position);

			ImageView img_videothumb = (ImageView) convertView.findViewById(R.id.img_gif_thumb);
			// The file is decoded on the UI thread each time a row is bound, using the shared
			// half-size options.
			img_videothumb.setImageBitmap(BitmapFactory.decodeFile(item.mGifFilePath,options));

			TextView tv_gifname = (TextView)convertView.findViewById(R.id.tv_gif_name);
			tv_gifname.setText(item.mGifTitle);			
			return convertView;
		}
	}  	 
	
	/**
	 * onPreExecute shows a progress spinner and inflates the list view, doInBackground queries the
	 * images and builds the adapter, and onPostExecute attaches it and shows the selection dialog.
	 */
	private class LoadGifTask extends AsyncTask<Void, Void, Void>  
	{
		ProgressDialog progressDialog = null;
		ListView lv_gifSelect = null;
		GifListAdapter giflistadapter=null;
		ArrayList<GifInfo> giflist=null;
		AlertDialog gifListDialog;
		View v;	
		LayoutInflater layout;
		@Override
		protected void onPreExecute() 
		{    
			Resources res = getResources();
			// Each task instance starts with progressDialog null, so this always builds and shows
			// a new spinner.
			if (progressDialog != null)
			{    
				progressDialog.dismiss();
			}   
			else
			{    
				progressDialog = new ProgressDialog(MainSettingsActivity.this);    
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    
				progressDialog.setMessage(res.getString(R.string.loading_gif_list));    
				progressDialog.setCancelable(false); 
				progressDialog.show();	    
			}  
			// The list view is inflated here on the UI thread so that onPostExecute only needs to
			// attach the adapter.
			layout = getLayoutInflater();
			v = layout.inflate(R.layout.list_view_gifselect,null);
			lv_gifSelect = (ListView)v.findViewById(R.id.lv_giflist);
		}  			
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Only the query and the adapter construction run off the UI thread; no views are
			// touched here.
			giflist = mGetGifList();
			giflistadapter = new GifListAdapter(MainSettingsActivity.this, R.layout.list_view_gifselect_row,giflist);			

			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void unuse)
		{
			
			// The adapter is attached only after the background query has finished.
			lv_gifSelect.setAdapter(giflistadapter);
			lv_gifSelect.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent,View view,int position,long id)
				{ 
					// GifDecode processes the chosen file, then the dialog closes and the views
					// under layout_view_gifselect are unbound.
					GifDecode gifdecode = new GifDecode(MainSettingsActivity.this);
					gifdecode.startGifDecode(giflist.get(position).mGifFilePath);
					gifListDialog.dismiss();		
					ViewUnbindHelper.unbindReferences(MainSettingsActivity.this,R.id.layout_view_gifselect);
				}  
			});

			if (progressDialog != null)
			{    
				progressDialog.dismiss();
			}   

			// gifListDialog is assigned before any row can be clicked, because clicks only arrive
			// once this dialog is showing.
			gifListDialog = new AlertDialog.Builder(MainSettingsActivity.this)
					.setIcon( R.drawable.video_dialog_icon )
					.setTitle(getResources().getString(R.string.select_gif))
					.setView(v)
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							// Cancelling unbinds the same views as a selection does.
							ViewUnbindHelper.unbindReferences(MainSettingsActivity.this,R.id.layout_view_gifselect);
							
						}
					})
					.show();
			
			
			
		}
		     
	}	

	/**
	 * Returns an entry for each external image whose path ends in a GIF extension; if the query
	 * returns null or no rows, the list is empty.
	 */
	public ArrayList<GifInfo> mGetGifList()
	{

		ArrayList<GifInfo> mTempGifList = new ArrayList<GifInfo>();


		String[] proj = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.SIZE
		}; 
		Cursor imageCursor    = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null); 
        
		// moveToFirst returns false on an empty cursor, so the do-while body only runs when there
		// is at least one row.
		if ((imageCursor != null) && (imageCursor.moveToFirst())) 
		{
			int thumbsDataCol     = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int thumbsDisplayNameCol  = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			do 
			{
				String thumbsData     = imageCursor.getString(thumbsDataCol);
				String thumbsDisplayName  = imageCursor.getString(thumbsDisplayNameCol);

				// Takes everything after the last dot: "/sdcard/a.Gif" gives "Gif". With no dot,
				// lastIndexOf returns -1 and the whole path is compared.
				String extension = thumbsData.substring(thumbsData.lastIndexOf(".")+1, thumbsData.length());

				// The eight comparisons cover every upper and lower case mix of "gif".
				if(   (extension.equals("GIF"))
					||(extension.equals("gif"))
					||(extension.equals("Gif"))
					||(extension.equals("GIf"))
					||(extension.equals("gIf"))
					||(extension.equals("gIF"))
					||(extension.equals("giF"))
					||(extension.equals("GiF")))
				{
					GifInfo mTempGifInfo = new GifInfo();

					mTempGifInfo.mGifFilePath = thumbsData;
					mTempGifInfo.mGifTitle = thumbsDisplayName;
					mTempGifList.add(mTempGifInfo);
				}

			} while (imageCursor.moveToNext());
		}

		return mTempGifList;	
	}	

	@Override
	public void onReceive(int errorCode)
	{
		// When mNaverAdView has an ad, it is started and its layout shown; otherwise, or on an
		// error code, the view switches to mGoogleAdview and loads a request there.
		Log.d("TAG","onReceive"+errorCode);

		// 0 and 104 are the ad SDK's success codes
		if( errorCode == 0 || errorCode == 104 )
		{
			naverAdLayout.setVisibility(View.VISIBLE);
			googleAdLayout.setVisibility(View.INVISIBLE);
			livewallpaperAdLayout.setVisibility(View.INVISIBLE);		
			if( mNaverAdView!= null )
			{
				// Even after a success code, mNaverAdView may report no ad, and then the layout
				// switches to mGoogleAdview.
				if(mNaverAdView.isAdAvailable())
				{
					mNaverAdView.start();
		
					
					
					naverAdLayout.setVisibility(View.VISIBLE);
					googleAdLayout.setVisibility(View.INVISIBLE);
					livewallpaperAdLayout.setVisibility(View.INVISIBLE);					
				}
				else
				{
					
					naverAdLayout.setVisibility(View.INVISIBLE);
					googleAdLayout.setVisibility(View.VISIBLE);
					livewallpaperAdLayout.setVisibility(View.INVISIBLE);
					
					AdRequest	adRequest = new AdRequest();
					adRequest.setTesting(false);												
					mGoogleAdview.loadAd(adRequest);
				}				
			}
		}
		else
		{
			// On any other code the view switches to mGoogleAdview, using the same request setup
			// as initLayout.
			Log.d("TAG", "MAINSETTING NAVER AD FAIL Error Code :"+errorCode);
			naverAdLayout.setVisibility(View.INVISIBLE);
			googleAdLayout.setVisibility(View.VISIBLE);
			livewallpaperAdLayout.setVisibility(View.INVISIBLE);				

			AdRequest	adRequest = new AdRequest();
			adRequest.setTesting(false);									
			mGoogleAdview.loadAd(adRequest);	
			
		}		
	}


	@Override
	public void onDismissScreen(Ad arg0)
	{
				
	}


	/**
	 * Switches back to the mNaverAdView layout and restarts it when that view exists;
	 * livewallpaperAdLayout's visibility is left unchanged.
	 */
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
	{
		naverAdLayout.setVisibility(View.VISIBLE);
		googleAdLayout.setVisibility(View.INVISIBLE);	

		if( mNaverAdView!= null )
		{
			mNaverAdView.start();
		}				
	}


	@Override
	public void onLeaveApplication(Ad arg0){}


	@Override
	public void onPresentScreen(Ad arg0){}


	/**
	 * A loaded mGoogleAdview ad hides the other two containers.
	 */
	@Override
	public void onReceiveAd(Ad arg0)
	{
		
		naverAdLayout.setVisibility(View.INVISIBLE);
		googleAdLayout.setVisibility(View.VISIBLE);
		livewallpaperAdLayout.setVisibility(View.INVISIBLE);		
		
	}

	/**
	 * The preview works at the surface's size: the resolution is set to width and height and the
	 * objects are rebuilt in preview mode.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		mSurfaceViewWidth = width;
		mSurfaceViewHeight = height;
		Common.getInstance().setMode(Common.MODE_PREV);
		Common.getInstance().setDisplayResolution(width, height);
		Common.getInstance().makeObjects();	
		// Draws straight away at the new size instead of waiting for the next scheduled redraw.
		PlayDraw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder){}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){}

	/**
	 * Fills the surface white and writes the two cannotprev strings near its vertical middle, then
	 * schedules itself again.
	 */
	private void PlayDraw()
	{

		Canvas canvas = null;
		try
		{
			// lockCanvas returns null while no surface exists; the drawColor call then throws, the
			// catch ignores it, and the redraw is still rescheduled below.
			canvas = mHolder.lockCanvas(null);
			synchronized (mHolder)
			{
				
				canvas.drawColor(Color.WHITE);
				Paint pnt = new Paint();
				String firstText = getString(R.string.cannotprev);
				String secondText = getString(R.string.cannotprev2);

				
				pnt.setAntiAlias(true);
				pnt.setColor(Color.BLACK);
				// Text is placed from the stored surface height; with a height of 800, the lines
				// sit at y 400 and 420, at x 10 and 50.
				canvas.drawText(firstText, 10, mSurfaceViewHeight/2, pnt);
				canvas.drawText(secondText, 50, mSurfaceViewHeight/2+20, pnt);				

			}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (canvas != null)
			{
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
		
		// Removing first keeps at most one pending redraw. The redraw is posted after a short delay
		// and repeats until onPause clears isVisible.
		mHandler.removeCallbacks(mRunnable);
		if (isVisible)
		{				
			mHandler.postDelayed(mRunnable, 100);
		}
	}

	/**
	 * Under this package name, touching the preview shows the DownloadDialog.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if(getPackageName().toString().equals("jp.co.jallevio.giflivewallpaper"))
		{
			DownloadDialog dialog = new DownloadDialog(MainSettingsActivity.this);
			dialog.show();
		}
		// Returning false leaves the touch unconsumed.
		return false;
	}		
}
