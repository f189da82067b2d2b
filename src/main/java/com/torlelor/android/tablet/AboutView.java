package com.torlelor.android.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.VersionResult;
import com.torlelor.android.tablet.managers.BloombergManager;
import com.torlelor.android.tablet.managers.ContextManager;
import com.torlelor.android.tablet.managers.ProxyManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.BloombergView;

import java.util.Calendar;

public class AboutView extends BloombergView 
{
    /**
     * Progress dialog opened by checkVersion and closed by checkDoneUpdateUI; it is reassigned on
     * each check.
     */
    private ProgressDialog pd;
    /**
     * Created without a Looper argument, so it binds to the thread that builds this view, normally
     * the UI thread; that is where updateUI runs.
     */
    private final Handler handler = new Handler();
    final Runnable updateUI = new Runnable() 
    {
        public void run() 
        {
            checkDoneUpdateUI();
        }
    };
    /**
     * Written by the background version thread and read by checkDoneUpdateUI after handler.post,
     * so the read always follows that write.
     */
    private VersionResult versionFreshness;
    private Activity context;
    private CheckBox newsPreloadCheckbox;
    
    public AboutView(Activity context, ViewFlipper flipper) 
    {
        super(context, flipper);
        this.context = context;
        // Uses the 7-inch layout by default and switches to the 10-inch layout on big tablets;
        // both must define the same view ids looked up below.
        int resource = R.layout.about_pad_7;
        if( BloombergHelper.getInstance().isBigTabletDevice() ){
            resource = R.layout.about_pad_10;
        }
        // The container is tagged with this object so code holding only the view can find its
        // controller.
        container = (ViewGroup)this.context.getLayoutInflater().inflate(resource, null);
        container.findViewById(R.id.frame).setBackgroundColor(context.getResources().getColor(R.color.black));
        container.setTag(this);
        
        RelativeLayout hdr = (RelativeLayout)container.findViewById(R.id.headerAbout);
        BloombergHelper.getInstance().dpiScaleStdHeader(hdr);
        
        
        newsPreloadCheckbox = (CheckBox)container.findViewById(R.id.newsCheckbox);
        newsPreloadCheckbox.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				// Saves the new state first, then tells Main, then reports it as PreFetchNews or
				// NotPreFetchNews.
				boolean status = ((CheckBox)v).isChecked();
				setCheckBoxStatus(status);
				((Main)context).setShouldPreloadStories(status);

                AboutMetrics.reportAction(status ? AboutMetrics.METRICS_PARAMVAL_PREFETCHNEWS : AboutMetrics.METRICS_PARAMVAL_NOTPREFETCHNEWS);
			}
        });
        // Shows the saved preference when the view is built; if nothing is stored yet the box
        // starts checked.
        newsPreloadCheckbox.setChecked(getCheckBoxStatus());
        View btnQuestionsOrFeedback = container.findViewById(R.id.btnQuestionsOrFeedback);
        btnQuestionsOrFeedback.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Without a connection only an alert is shown, and no metric is reported.
            	if ( !BloombergManager.getInstance().isConnected() ) {
            		showSimpleDialog("No network connection. Please check devcie connectivity.");
            		return;
            	}

            	AboutMetrics.reportAction(AboutMetrics.METRICS_PARAMVAL_FEEDBACK);
                // The subject is the feedback string resource, plus " Tablet" on tablet devices,
                // plus the app version in parentheses; the body is empty.
                BloombergHelper.getInstance().sendEmail("feedback@publisher.example", (String)context.getResources().getText(R.string.subject_feedback) + (BloombergHelper.getInstance().isTabletDevice() ? " Tablet" : "")+ " (" + BloombergHelper.getInstance().getVersion() + ")", "" );
            }
        });
        View btnCheckUpgrade = container.findViewById(R.id.btnCheckUpgrade);
        btnCheckUpgrade.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	AboutMetrics.reportAction(AboutMetrics.METRICS_PARAMVAL_CHECKUPDATE);
                checkVersion();
            }
        });
        View btnBloombergCom = container.findViewById(R.id.btnBloombergCom);
        btnBloombergCom.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	AboutMetrics.reportAction(AboutMetrics.METRICS_PARAMVAL_WEBSITE);
                BloombergHelper.getInstance().loadUrl(context, "http://www.publisher.example" );
            }
        });
        View btnTermsAndConditions = container.findViewById(R.id.btnTermsAndConditions);
        btnTermsAndConditions.setOnClickListener(new View.OnClickListener() 
        {
            @SuppressLint("NewApi")
            public void onClick(View v) 
            {
            	AboutMetrics.reportAction(AboutMetrics.METRICS_PARAMVAL_TERMS);
            	AlertDialog.Builder dlgBldr;
            	// The themed AlertDialog.Builder constructor needs API 11, so older systems use
            	// the default builder.
            	if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) )
            		dlgBldr = new AlertDialog.Builder(context, AlertDialog.THEME_TRADITIONAL);
            	else
            		dlgBldr = new AlertDialog.Builder(context);
                dlgBldr.setTitle((String)context.getResources().getText(R.string.eula) )
                    .setMessage(context.getResources().getText(R.string.eula_info))
                    .create().show(); 
            }
        });
        // fill in version info
        TextView tv = (TextView)container.findViewById(R.id.version); 
        // Replaces the "%@" placeholder in the layout's version text with the app version, adding
        // " (DEBUG)" when the build is debuggable.
        tv.setText(((String)tv.getText()).replace("%@",BloombergHelper.getInstance().getVersion() + (BloombergHelper.getInstance().isDebuggable() ? " (DEBUG)" : "")));
        
        String cprt = context.getResources().getString(R.string.bloomberg_info);
        String yr = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        cprt = cprt.replaceAll("%1", yr);
        TextView txt = (TextView)container.findViewById(R.id.copyright);
        txt.setText(cprt);
    }

   /**
    * Re-reads the stored preload flag on every activation so the checkbox matches the saved value,
    * then reports orientation.
    */
   public void onActivated(int code)
    {
        super.onActivated(code);
        newsPreloadCheckbox.setChecked(getCheckBoxStatus());
        AboutMetrics.reportOrientation();
    }

    /**
     * Only sets the flipper's exit and entry animations; it does not remove this view or change
     * the displayed child.
     */
    public void back() {
        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.growing);
        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_top_to_bottom);
        flipper.setOutAnimation(slideOut);
        flipper.setInAnimation(slideIn);
    }

    /**
     * Writes synchronously with commit, so the value is saved before the click handler calls Main.
     */
    private void setCheckBoxStatus( boolean status )
    {
        SharedPreferences settings = context.getSharedPreferences("com.torlelor.android.tablet.consumer.settings", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("com.torlelor.android.tablet.consumer.settings.preload_key", status);
        editor.commit();
    }
    
    private boolean getCheckBoxStatus()
    {
        SharedPreferences settings = context.getSharedPreferences("com.torlelor.android.tablet.consumer.settings", 0);
        // Missing key defaults to true, so news preloading is on until the user clears the box.
        return settings.getBoolean("com.torlelor.android.tablet.consumer.settings.preload_key", true );
    }
    
    /**
     * Adds this view as the last flipper child and displays it with slide-in animations, then
     * clears both animations so later flips are not animated unless set again.
     */
    public void show() 
    {
        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_to_top);
        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.shrinking);
        flipper.setInAnimation(slideIn);
        flipper.setOutAnimation(slideOut);

        flipper.addView(getView());
        flipper.setDisplayedChild(flipper.getChildCount() - 1);
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
    }
    
    private void checkVersion() 
    {
        // Indeterminate, non-cancelable progress dialog that stays open until checkDoneUpdateUI
        // dismisses it.
        pd = ProgressDialog.show(context, "Publisher", "Checking for updates...", true, false);
        
        // check on a background thread; the result is posted back to the UI thread
        Thread versionThread = new Thread( new AboutVersionCheckThread() );
        versionThread.start();
    }
    
    /**
     * Runs on the handler's thread once the background check has stored versionFreshness.
     */
    private void checkDoneUpdateUI(){
        pd.dismiss();
        VersionManager vm = new VersionManager(versionFreshness, 1);
        if (vm.shouldShowVersionDialog())
        {
            // Both choosing to update and refusing a forced update finish the current activity.
            final VersionUpdateListener vl = new VersionUpdateListener() {
                @Override
                public void onDenyForceUpdate(String newVer) {
                	if ( ContextManager.getInstance().getActivity() != null ) {
                		ContextManager.getInstance().getActivity().finish();
                	}
                }
    
                @Override
                public void onUpdate(String ver) {
                	if ( ContextManager.getInstance().getActivity() != null ) {
                		ContextManager.getInstance().getActivity().finish();
                	}
                }
            };
            vm.setVersionUpdateListener(vl);
            // The dialog is built on ContextManager's activity instead of this view's context, and
            // nothing is shown when no activity is registered.
            if ( ContextManager.getInstance().getActivity() != null ) {
            	Dialog dlg = vm.createVersionDialog(ContextManager.getInstance().getActivity());
            	dlg.setCancelable(true);
            	dlg.show();            	
            }
        }
    }

    public void onResize() {
        super.onResize();
        AboutMetrics.reportOrientation();
    }

    public void onActivityInvisible() {

        // Reports that the user left the About screen.
        Metrics.reportLeaveAction(AboutMetrics.METRICS_EVENT_ABOUT);
        }

    private void showSimpleDialog(final String p_pstrMessage)
    {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setCancelable(true);
        ab.setMessage(p_pstrMessage);
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
            }
        });
        ab.create().show();
    }
    
    /**
     * Runs off the UI thread, so it only fetches and stores the result; all UI work is posted back
     * through the handler.
     */
    private class AboutVersionCheckThread implements Runnable {
        public void run() {
            versionFreshness = ProxyManager.getInstance().checkVersionFreshness( true );
            handler.post(updateUI);
        }
    }
}
