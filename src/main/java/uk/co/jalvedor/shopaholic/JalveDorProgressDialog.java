package uk.co.jalvedor.shopaholic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.ixdanix.shopaholicworld.R;

public class JalveDorProgressDialog extends Dialog
{
	/**
	 * Holds the view this dialog shows.
	 */
	View myview = null;
    /**
     * Display a simple indeterminate progress dialog
     * @param context the parent context
     * @param title the dialog title
     * @param message the dialog message
     * @return the ProgressDialog
     */
    public static JalveDorProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false);
    }

    /**
     * Display a simple indeterminate progress dialog
     * @param context the parent context
     * @param title the dialog title
     * @param message the dialog message
     * @param indeterminate true if the dialog should be indeterminate, false otherwise
     * @return the ProgressDialog
     */
    public static JalveDorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    /**
     * Display a simple indeterminate progress dialog
     * @param context the parent context
     * @param title the dialog title
     * @param message the dialog message
     * @param indeterminate true if the dialog should be indeterminate, false otherwise
     * @param cancelable true if the dialog is cancelable, false otherwise
     * @return the ProgressDialog
     */
    public static JalveDorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Display a simple indeterminate progress dialog
     * @param context the parent context
     * @param title the dialog title
     * @param message the dialog message
     * @param indeterminate true if the dialog should be indeterminate, false otherwise
     * @param cancelable true if the dialog is cancelable, false otherwise
     * @param cancelListener the dialog cancel listener
     * @return the ProgressDialog
     */
    public static JalveDorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
    	
        // No padding and the default ProgressBar.
        return show(context, title, message, indeterminate, cancelable, cancelListener, 0, 0, 0, 0, null);
    }
    
    /**
     * Display a simple indeterminate progress dialog
     * @param context the parent context
     * @param title the dialog title
     * @param message the dialog message
     * @param indeterminate true if the dialog should be indeterminate, false otherwise
     * @param cancelable true if the dialog is cancelable, false otherwise
     * @param cancelListener the dialog cancel listener
     * @return the new dialog
     */
    public static JalveDorProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener, int top, int bottom, int right, int left, View newview) {
    	System.out.println("#DBG_UTILITY_HDLR handler mobilepieprogressdialog.java showing loading spinner, bottom:" + bottom);

        JalveDorProgressDialog dialog = new JalveDorProgressDialog(context);
        dialog.setTitle(title);
        
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        
        
        // Without a caller view a plain ProgressBar is shown.
        if(newview == null)
        {
        	dialog.myview = new ProgressBar(context);
        }
        else
        {
        	dialog.myview = newview;
        }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // setPadding takes left, top, right, bottom, while this method receives top, bottom,
        // right, left; keep that mapping when changing either side.
        dialog.myview.setPadding(left, top, right, bottom);
        
        dialog.addContentView(dialog.myview, lp);

    	 // show throws BadTokenException once the context's window is gone. The dialog is then
    	 // returned unshown, so callers can still dismiss it.
    	 try
         {
        	 dialog.show();
         }
         catch(WindowManager.BadTokenException e)
         {
         	System.out.println("DBG_CRASHFIX: bad token exception showing dialog");
         }
        
        return dialog;
    }
    
    public JalveDorProgressDialog(Context context){

        // Every instance uses the NewDialog style.
        super(context, R.style.NewDialog);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void show(){

        super.show();
    }
    
    @Override
    protected void onStart(){

        super.onStart();
    }
}
