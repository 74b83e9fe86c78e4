/*
 * Builds a confirmation dialog whose title, message and icon come from resources. OK starts an
 * ACTION_VIEW intent for a market details URI through the stored context, and Cancel closes the
 * dialog without doing anything else.
 */
package jp.co.jallevio.giflivewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

public class DownloadDialog extends AlertDialog.Builder{
    Context context;

	public DownloadDialog(Context context) {
		super(context);
        this.context = context;
        
        Resources res = context.getResources();
        
        String title = res.getString(R.string.Dialog_Download);
        String desc = res.getString(R.string.download_package);

        this.setTitle(title);
        this.setMessage(desc);
        setIcon(context.getResources().getDrawable(R.drawable.icon));
        // Both buttons get their own listener of the same class, and onClick picks the action from
        // the button id.
        this.setPositiveButton("OK", new DialogButtonListener());
        this.setNegativeButton("Cancel", new DialogButtonListener());		
	}
	
    /**
     * These equal AlertDialog's button ids, so the switch in onClick can match the id that the
     * dialog passes in.
     */
    static final int DIALOG_OK     = AlertDialog.BUTTON_POSITIVE;
    static final int DIALOG_CANCEL = AlertDialog.BUTTON_NEGATIVE;	
	
   private class DialogButtonListener implements DialogInterface.OnClickListener
   {
       public void onClick( DialogInterface dialog, int butId )
       {
           switch ( butId )
           {
           case DIALOG_OK:
        	  Intent intent = new Intent(Intent.ACTION_VIEW);
	          intent.setData(Uri.parse("market://details?id=com.example.nfgiflivewallpaper"));
	          context.startActivity(intent);
           	break;
           case DIALOG_CANCEL:
        	   // Nothing!
               break;
           // Any id other than the two buttons is only logged as an error.
           default:
               Log.e("ItemSettingsActivity.DialogButtonListener", "Not Exist Flag");
               break;
           }
       }
   }
}
