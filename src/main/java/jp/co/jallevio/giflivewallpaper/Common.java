/*
 * Holds app-wide state in one lazily created instance: the context, the main and preview
 * preference stores, the display size, and a mode that chooses between main and preview.
 * makeObjects reads the resize, speed and rotate ints from the store of the current mode and
 * builds a GifBackground from them. playDraw then asks that background to draw onto each canvas.
 * Static helpers rename or delete directories and files, and report whether a mobile, Wi-Fi or
 * WiMAX network is connected; setSharedPrefValues copies the three GIF settings from one
 * preference store into another.
 */
package jp.co.jallevio.giflivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Set;

import jp.co.jallevio.giflivewallpaper.background.Background;
import jp.co.jallevio.giflivewallpaper.background.GifBackground;

public class Common {
	// プリファレンスのファイル名、キー名
	public static final String PREF_FILE_NAME = "gifpref";
	/**
	 * Preview settings are kept in this separate file so that the main wallpaper's settings stay
	 * as they are until they are copied over.
	 */
	public static final String PREF_FILE_NAME_PREV = "gifpref_prev";	// preview用
	public static final String PREF_KEY_GIF_RESIZE = "gifresize";
	public static final String PREF_KEY_GIF_SPEED = "gifspeed";
	public static final String PREF_KEY_GIF_ROTATE = "gifrotate";
	
	// ResizeMode
	public static final int FIT_SCREEN_WIDTH		= 0;
	public static final int FIT_SCREEN_HEIGHT		= 1;
	public static final int FIT_SCREEN_ALL		= 2;
	
	// Rotate Screen
	public static final int ROTATE_SCREEN_0			= 0;
	public static final int ROTATE_SCREEN_90		= 1;
	public static final int ROTATE_SCREEN_180		= 2;
	public static final int ROTATE_SCREEN_270		= 3;
	
	// Movie Speed
	public static final int MOVIE_SPEED_1X			= 1;
	public static final int MOVIE_SPEED_2X			= 2;
	public static final int MOVIE_SPEED_3X			= 3;
	public static final int MOVIE_SPEED_5X			= 5;
	public static final int MOVIE_SPEED_M_2X			= -2;
	public static final int MOVIE_SPEED_M_3X			= -3;
	public static final int MOVIE_SPEED_M_5X			= -5;
	
	// Mode
	public static final int MODE_MAIN = 0;
	public static final int MODE_PREV = 1;
	
	// for Singleton
	private static Common instance = null;
	
	private Background background;
	private Background background_prev;
	private int displayWidth;
	private int displayHeight;
	private Context mContext;
	private SharedPreferences mSharedPref;
	private SharedPreferences mPrevSharedPref;	// 変更用Prefernceオブジェクト
	private int displayMode = MODE_MAIN;
	
	public synchronized static Common getInstance() {
		if(instance == null) {
			instance = new Common();
		}
		return instance;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Any value other than MODE_MAIN selects preview. For example, setMode(5) leaves displayMode
	 * at MODE_PREV.
	 */
	public void setMode(int mode) {
		if(mode == MODE_MAIN) {
			displayMode = MODE_MAIN;
		} else {
			displayMode = MODE_PREV;
		}
	}
	
	public void setContext(Context con) {
		mContext = con;
	}
	
	public void setSharedPreferences(SharedPreferences pref) {
		mSharedPref = pref;
		
	}
	
	public SharedPreferences getSharedPreferences() {
		return mSharedPref;
	}
	
	public void setPrevSharedPreferences(SharedPreferences pref) {
		mPrevSharedPref = pref;
		
	}
	
	public SharedPreferences getPrevSharedPreferences() {
		return mPrevSharedPref;
	}
	
	public void setDisplayResolution(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}
	
	public int getDisplayWidth() {
		 return displayWidth;
	}
	
	public int getDisplayHeight() {
		return displayHeight;
	}
	
	/**
	 * Builds only the background of the current mode, from that mode's preferences. setMode, the
	 * matching preferences and setDisplayResolution must be set first, and playDraw needs this to
	 * have run for the same mode.
	 */
	public void makeObjects() {
		int resize;
		int speed;
		int rotate;
		
		if (displayMode == MODE_MAIN) {
			// If a key has never been stored, the defaults are fit-all, 1x speed and no rotation.
			resize = mSharedPref.getInt(PREF_KEY_GIF_RESIZE, FIT_SCREEN_ALL);
			speed = mSharedPref.getInt(PREF_KEY_GIF_SPEED, MOVIE_SPEED_1X);
			rotate = mSharedPref.getInt(PREF_KEY_GIF_ROTATE, ROTATE_SCREEN_0);
			background = new GifBackground(displayWidth,displayHeight,resize,speed,rotate); 
		} else {
			resize = mPrevSharedPref.getInt(PREF_KEY_GIF_RESIZE, FIT_SCREEN_ALL);
			speed = mPrevSharedPref.getInt(PREF_KEY_GIF_SPEED, MOVIE_SPEED_1X);
			rotate = mPrevSharedPref.getInt(PREF_KEY_GIF_ROTATE, ROTATE_SCREEN_0);
			background_prev = new GifBackground(displayWidth,displayHeight,resize,speed,rotate);
		}
	}
	
	public void playDraw(Canvas canvas) {
        // A null canvas draws nothing, so the background is not touched.
        if (canvas != null) {
            if(displayMode == MODE_MAIN) {
            	background.getBackground(canvas);
            } else {
            	background_prev.getBackground(canvas);
            }
        }
	}
	
	public static void renameDirectory(String src, String dsr) {
		File dir = new File(src);
		File renamedir = new File(dsr);
		// Nothing happens if the source path is missing; the boolean result of renameTo is not
		// checked.
		if(dir.exists()){
			dir.renameTo(renamedir);
		}		
	}
	
    /**
     * ディレクトリを削除する
     * @param dirPath　フォルダ名
     */
    public static void removeDir(String dirPath) {
        File dir = new File(dirPath);

        // 存在しなければ何もしない
        if (dir.exists() == true) {
            // File.delete removes a directory only when it is empty, and its result is ignored
            // here.
            dir.delete();
        }
    }
    
    public static void removeFiles(String filePath) {
    	File dir = new File(filePath);
    	
    	if(dir.exists() == true) {
    		String[] allFiles = dir.list();
    		
    		if(allFiles != null) {
				for(int i = 0;i < allFiles.length;i++) {
					// The name is appended directly, so filePath must already end with a
					// separator. For example, "/a/b/" plus "x.gif" gives "/a/b/x.gif".
					String removePath = filePath;
					removePath += allFiles[i];
					
					File remFile = new File(removePath);
					if(remFile.exists() == true) {
						Log.d("TAG6", "remove file is :" + filePath + " " + remFile.getName());
						remFile.delete();
					}
				}
    		}
    	}
    }
	
	/**
	 * Only the speed, resize and rotate keys are copied, and each is written as an int; any other
	 * key in src is skipped. A null src leaves the editor untouched and does not commit.
	 */
	public void setSharedPrefValues(SharedPreferences.Editor editor,SharedPreferences src) {
		if(src != null) {
			Map<String, ?> values = src.getAll();
			Set<? extends Map.Entry<String, ?>> set = values.entrySet();
			
			for(Map.Entry<String, ?> entry:set) {
				if(entry.getKey().equals(PREF_KEY_GIF_SPEED)) {
					editor.putInt(entry.getKey(), (Integer)entry.getValue());
				} else if(entry.getKey().equals(PREF_KEY_GIF_RESIZE)) {
					editor.putInt(entry.getKey(), (Integer)entry.getValue());
				} else if(entry.getKey().equals(PREF_KEY_GIF_ROTATE)) {
					editor.putInt(entry.getKey(), (Integer)entry.getValue());
				}
			}
			// commit writes the values synchronously before returning.
			editor.commit();
		}
	}
	
	/**
	 * Returns true as soon as any one of the three network types reports connected. A type the
	 * device lacks comes back null and counts as not connected.
	 */
	static public boolean getNetworkStatus(Context context) {		
		ConnectivityManager connmanager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);				
		NetworkInfo mobile = connmanager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo wimax = connmanager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);		
		
		return  ((mobile != null && mobile.isConnected()) ||
				(wifi != null && wifi.isConnected()) ||
				(wimax != null && wimax.isConnected()));			
	}
}
