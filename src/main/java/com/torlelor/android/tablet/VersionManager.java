package com.torlelor.android.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torlelor.android.tablet.common.Metrics;
import com.torlelor.android.tablet.entities.VersionResult;
import com.torlelor.android.tablet.util.BloombergHelper;

/**
 * Decides whether to show the version or promotion dialog for one VersionResult and check mode,
 * and builds it. Nag count, time, message id and shown count persist in settings across launches.
 */
public class VersionManager {
	
	private VersionResult verResult = null;
	private int mode = VER_CHK_MODE_AUTO;
	private static final String BTN_LABEL_OK = "OK";
	private static final String BTN_LABEL_UPDATE = "Update";
	private static final String BTN_LABEL_CANCEL = "Cancel";
	private static final String BTN_LABEL_QUIT = "Quit";
	private VersionUpdateListener listener = null;
	
	/*
	 * Few constants for keeping track when a custom message 
	 * is shown to user, so further promotions/nags can proceed
	 * based on the max display counts and frequency set by the
	 * backend. 
	 * 
	 * stores epoch time in millisecond of the time 
	 * when last showed message
	 */
	private static final String KEY_LAST_SHOW_MSG_TIME = "LastShowMsgTime";
	
	/*
	 * stores current id of the custom message
	 * as displayed in the update prompt dialog. 
	 * when the message changes, we reset count 
	 * and reset the lastShowMessageTime as well.
	 * 
	 * Empty string is defaultvalue.
	 */
	private static final String KEY_LAST_SHOW_MSG_ID = "LastShowMsgId";
	
	/*
	 * Counts how many times user has seen this 
	 * kind of message.
	 */
	private static final String KEY_LAST_SHOW_MSG_COUNT = "LastShowMsgCount";
	
	/*
	 * Counts how many times the custom button has been 
	 * shown, used to decide when to reset the app.
	 */
	private static final String KEY_MSG_SHOWN_COUNT = "MsgShownCount";
	
	
	public static final int VER_CHK_MODE_AUTO = 0;
	public static final int VER_CHK_MODE_MANUAL = 1;
	
	/*
	 * stores epoch time in millisecond of the time 
	 * when last showed message
	 */
	private long lastShowMessageTime = 0l;
	
	/*
	 * stores current id of the custom message 
	 * as displayed in the update prompt dialog. 
	 * when the message changes, we reset count 
	 * and reset the lastShowMessageTime as well.
	 * 
	 * Empty string is defaultvalue.
	 */
	private String lastShowMessageId = "";
	
	/*
	 * Counts how many times user has seen this 
	 * kind of message.
	 */
	private int nagCount = 0;
	
	private boolean needShowCustomMessage = false;
	
	private int msgShownCount = 0;
	
	private static final String newVerPromptFmt = "A new version %1 of Bloomberg is available. Would you like to update?";
	private static final String hintText = "\n\nAfter the download finishes, select the file to complete the update.";
	
	/**
	 * vr and its getMessageId() must be non-null, because handleMessageIdChanged compares against
	 * it. Nag info is loaded first so a changed message id can then override it.
	 */
	public VersionManager(VersionResult vr, int mode){
		this.verResult = vr;
		this.mode = mode;
		
		/* Load previous nag information
		 * will be reset by handleMessageIdChanged();
		 */
		loadLastNagInfo();
		
		// if old message id != new message id
		//       reset nagCount and lastMessageTime
		handleMessageIdChanged();
		
		// Only a positive integer is taken. An empty, unparsable or non-positive value leaves the
		// count at 0.
		String val = BloombergHelper.getInstance().getSettings(KEY_MSG_SHOWN_COUNT);
		
		if(val != null && val.length() > 0){
			try{
				int num = Integer.parseInt(val);
				if(num > 0){
					msgShownCount = num;
				}
			}catch(Exception e){
			}	
		}		
	}
	
	public boolean shouldShowVersionDialog(){
		boolean needShow = false;
		
		// A null result never shows a dialog, and createVersionDialog then returns null.
		if(verResult == null)
			needShow = false;
		else
			needShow = needShowVersionCompareResult() || 
				((hasMsgFromBackend() || hasCustomButton()) && 
					shouldShowCustomMessage());
				
		return needShow;
	}
	
	public Dialog createVersionDialog(final Context context){
		if(verResult == null)
			return null;
		
		// The flag is cleared first, because getPromptMessage and the custom-button branch set it
		// while building. It is read near the end to decide whether to record a showing.
		resetNeedShowCustomMessageFlag();
		
		final AlertDialog.Builder ab = new AlertDialog.Builder(context);
		String prompt = getPromptMessage();
		ab.setMessage(prompt);
		ab.setCancelable(false);
		
		if(needUpdateButton()){
			String updtBtnLabel = getUpdateButtonLabel();
			
			DialogInterface.OnClickListener l = null;
			if(needHandleUpdateButton()){
				l = new DialogInterface.OnClickListener(){
		    			@Override
		    			public void onClick(DialogInterface dialog, int id) {
		    	    		Intent i = new Intent(Intent.ACTION_VIEW);
		    	    		i.setData(Uri.parse(verResult.getLatestVersionUrl()));
		    	    		context.startActivity(i);
		    	    		// Mark that the app launched this activity itself
		    	    		BloombergHelper.blpLaunchActivity = true;
		    				
		    				notifyUserChooseUpdate();
		    			}
		    		};
		    }
				// With a null listener the button only dismisses the dialog, labelled OK.
				ab.setPositiveButton(updtBtnLabel, l);
		}	
	    
	    
		if(needShowCustomButton()){
			String customBtnLabel = this.getCustomButtonLabel();
			
			DialogInterface.OnClickListener l = null;
			if(needHandleCustomButton()){
				l = new DialogInterface.OnClickListener(){
		    			@Override
		    			public void onClick(DialogInterface dialog, int id) {
		    				
		    				Metrics.reportPromotionActionTaken();
		    				
		    				// Has url
		    				if(ifValidString(verResult.getCustomBtnUrl())){
		    					Intent i = new Intent(Intent.ACTION_VIEW);
		    	    			i.setData(Uri.parse(verResult.getCustomBtnUrl()));
		    	    			context.startActivity(i);
		    	    			// Mark that the app launched this activity itself
		    	    			BloombergHelper.blpLaunchActivity = true;
		    				}
		    				
		    				// Records the click as final: nagCount becomes Integer.MAX_VALUE and
		    				// is saved.
		    				markUserClickCustomButton();
		    				
		    				// A reset takes precedence, so the deny callback is skipped when the
		    				// app closes.
		    				if(needResetApp()){
		    					resetApp();
		    				}
		    				else if(verResult.getVersionFreshness() == 3){
		    					notifyUserDenyUpdate();
		    				}
		    			}
		    		};
		    }
				ab.setNeutralButton(customBtnLabel, l);
				// Showing a custom button counts as showing the custom message, even with empty
				// message text.
				markNeedShowCustomMessage();
				
				// Counted when the dialog is built, not on click. With a limit of 3, the third
				// dialog brings the count to 3, so any custom or negative click on it resets the
				// app.
				if(needKeepTrackMsgShownCount()){
					msgShownCount++;
					saveMsgShownCount();
				}
		}
				
		if(this.needShowNegtiveButton()){
			String negBtnLabel = getNegtiveButtonLabel();
			ab.setNegativeButton(negBtnLabel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		
		    		// Without a custom button, only freshness 3 (the Quit case) notifies the
		    		// listener.
		    		if(needShowCustomButton()){
		    			Metrics.reportPromotionActionCancel();
		    			
		    			if(needResetApp()){
		    				resetApp();
		    				// Returns before cancel because resetApp has closed the helper.
		    				return;
		    			}
		    		}
		    		else if(verResult.getVersionFreshness() == 3){
		    			notifyUserDenyUpdate();
		    		}
		    		
		    		dialog.cancel();		    		
		    	}
		    });
		}
				
		// Nag time and count advance only when a custom message or button was added to this
		// dialog.
		if(this.isShowingCustomMessageNeeded()){
			this.markShowingMessage();
			
			// persist the nag information
			this.saveLastNagInfo();
		}
				
		if(needShowCustomButton())
			Metrics.reportPromotionActionShown();

		Dialog d = ab.create();
		return d;
	}
	
	private boolean needKeepTrackMsgShownCount(){
		return verResult.getMsgCountB4ResetApp() > 0;
	}
	
	private boolean needResetApp(){
		return needKeepTrackMsgShownCount() && 
			msgShownCount >= verResult.getMsgCountB4ResetApp();
	}
	
	/**
	 * The count is zeroed and saved before closing, so the next launch starts counting again.
	 */
	private void resetApp(){
		msgShownCount = 0;
		saveMsgShownCount();
		
		BloombergHelper.getInstance().close();
	}
	
	private void saveMsgShownCount(){
		BloombergHelper.getInstance().saveSettings(KEY_MSG_SHOWN_COUNT, 
				String.valueOf(msgShownCount));
	}
		
	public void setVersionUpdateListener(VersionUpdateListener l){
		this.listener = l;
	}
	
	public void removeVersionUpdateListener(VersionUpdateListener l){
		if(this.listener == l)
			this.listener  = null;
	}
		
	private boolean needUpdateButton(){
		return needShowVersionCompareResult();
	}
	
	private String getUpdateButtonLabel(){
		return this.needHandleUpdateButton() ? 
			BTN_LABEL_UPDATE : BTN_LABEL_OK;
	}
	
	private boolean needHandleUpdateButton(){
		boolean result = false;
		int freshness = verResult.getVersionFreshness();
		 
		// Freshness 1 gets an Update handler only in manual mode.
		result = (freshness == 2) ||
		 	(freshness == 3) ||
		 	(mode == VER_CHK_MODE_MANUAL && 
		 	freshness == 1);
		
		return result;
	}
	
	private boolean needShowVersionCompareResult(){
		int freshness = verResult.getVersionFreshness();
		
		// Manual mode always shows a result, including the "latest version" and "unable to
		// contact" texts.
		return (mode == VER_CHK_MODE_AUTO && 
				(freshness == 2 
					|| freshness == 3)
			) || mode == VER_CHK_MODE_MANUAL;
	}
	
	private String getVersionCompareMessage(){
		StringBuffer sb = new StringBuffer();
		
		int freshness = verResult.getVersionFreshness();
		
		// In auto mode, any freshness other than 2 or 3 yields an empty string.
		if(mode == VER_CHK_MODE_AUTO){
			if(freshness == 2){
				sb.append(getNewVersionPrompt());
				sb.append(hintText);
			}
			else{
				if(freshness == 3){
					sb.append("Bloomberg version ");
					sb.append(BloombergHelper.getInstance().getVersion());
					sb.append(" is no longer supported.\n\nPlease update.");
					sb.append(hintText);
				}
			}
		}
		else{
			if(mode == VER_CHK_MODE_MANUAL){
				if(freshness == 0){
					sb.append("You are running the latest version.");
				}
				else{
					if(freshness == -1){
						sb.append("Unable to contact update service.  Please try again later.");
					}
					else{
						sb.append(getNewVersionPrompt());
						sb.append(hintText);
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	/*
	 * A new version %1 of Bloomberg is available. Would you like to update?
	 */
	private String getNewVersionPrompt(){
		// Latest "2.1" gives "A new version 2.1 of Bloomberg…". An empty version removes "%1 "
		// with its trailing space.
		return ifValidString(verResult.getLatestVersion()) ?
			newVerPromptFmt.replace("%1", verResult.getLatestVersion()) : 
			newVerPromptFmt.replace("%1 ", "");
	}
	
	private String getPromptMessage(){
		StringBuilder sb = new StringBuilder();
		String verComp = getVersionCompareMessage();
		
		if(ifValidString(verComp))
			sb.append(verComp);
		
		// custom part
		if(hasMsgFromBackend() && shouldShowCustomMessage()){
			if(sb.length() > 0)
				sb.append("\n\n");
			
			sb.append(verResult.getMessage());
			markNeedShowCustomMessage();
		}
		
		return sb.toString();
	}
	
	private boolean hasCustomButton(){
		return ifValidString(verResult.getCustomBtnLabel()) ||
			ifValidString(verResult.getCustomBtnUrl());
	}
	
	private String getCustomButtonLabel(){
		String lbl = verResult.getCustomBtnLabel();
		if(!ifValidString(lbl))
			 lbl = BTN_LABEL_OK;
		
		return lbl;
	}
	
	private boolean needHandleCustomButton(){
		// Without a URL and outside freshness 3, the button has no handler. A click is then not
		// recorded and nagging continues.
		return ifValidString(verResult.getCustomBtnUrl()) 
			|| verResult.getVersionFreshness() == 3;
	}
	
	private boolean needShowCustomButton(){
		return hasCustomButton() && shouldShowCustomMessage();
	}

	private boolean needShowNegtiveButton(){
		// && binds tighter than ||: either a handled update with no custom button, or a custom
		// button whose cancel is not hidden.
		return needHandleUpdateButton() &&
		 	!needShowCustomButton() 
		 	|| (needShowCustomButton()
		 		&& !verResult.hideCancelBtnForMessage());
	}
	
	private String getNegtiveButtonLabel(){
		String lbl = BTN_LABEL_CANCEL;
		if(verResult.getVersionFreshness() == 3)
			lbl = BTN_LABEL_QUIT;
		
		return lbl;
	}
	
	// check if there is any message from backend 
	// which needs to be displayed to user
	private boolean hasMsgFromBackend(){
		return ifValidString(verResult.getMessage());
	}
	
	private boolean ifValidString(String s){
		return null != s && s.length() > 0;
	}
	
	private void notifyUserChooseUpdate(){
		if(listener != null)
			listener.onUpdate(verResult.getLatestVersion());
	}
	
	private void notifyUserDenyUpdate(){
		if(listener != null)
			listener.onDenyForceUpdate(verResult.getLatestVersion());
	}	
	
	private void loadLastNagInfo(){
		String prevMsgId = BloombergHelper.getInstance().
				getSettings(KEY_LAST_SHOW_MSG_ID);
		if(prevMsgId == null)
			prevMsgId = "";
		
		lastShowMessageId = prevMsgId;
		
		String prevMsgTime = BloombergHelper.getInstance().
				getSettings(KEY_LAST_SHOW_MSG_TIME);
		// Only a positive stored time is kept. Otherwise it stays 0, which always counts as long
		// enough.
		if(null != prevMsgTime && prevMsgTime.length() > 0){
			try{
				long val = Long.parseLong(prevMsgTime);
				if(val > 0)
					lastShowMessageTime = val;
			}catch(Exception e){
			}
		}
		
		String prevNagCount = BloombergHelper.getInstance().
				getSettings(KEY_LAST_SHOW_MSG_COUNT);
		if(null != prevNagCount && prevNagCount.length() > 0){
			try{
				int val = Integer.parseInt(prevNagCount);
				if(val > 0)
					nagCount = val;
			}catch(Exception e){
			}
		}
	}
	
	private void handleMessageIdChanged(){
		// if old message id != new message id, flush/reset
		// nagCount and lastMessageTime
		if(lastShowMessageId.compareToIgnoreCase(
					verResult.getMessageId()) != 0){
			lastShowMessageId = verResult.getMessageId();
			
			lastShowMessageTime = 0;
			nagCount = 0;
		}		
	}
	
	private void saveLastNagInfo(){
		BloombergHelper.getInstance().saveSettings(
				KEY_LAST_SHOW_MSG_TIME, String.valueOf(lastShowMessageTime));
		BloombergHelper.getInstance().saveSettings(
				KEY_LAST_SHOW_MSG_ID, lastShowMessageId);
		BloombergHelper.getInstance().saveSettings(
				KEY_LAST_SHOW_MSG_COUNT, String.valueOf(nagCount));
	}
	
	private boolean isLongEnoughFromLastShowMessage(){		
		// getNagFrequency is compared in the same units as BloombergHelper.now().
		return BloombergHelper.now() - lastShowMessageTime >= 
			verResult.getNagFrequency();
	}
	
	private boolean shouldShowCustomMessage(){
		// showMsgEverytime bypasses both the count limit and the frequency, even after a click.
		return (nagCount < verResult.getMaxNagCount() 
				&& isLongEnoughFromLastShowMessage())
			|| verResult.showMsgEverytime();
	}
	
	private void markShowingMessage(){
		lastShowMessageTime = BloombergHelper.now();
		if(nagCount < Integer.MAX_VALUE)
			nagCount++;
	}
	
	// once user explicitly click, set up nagCount
	// as INT.MAX so this message will never be 
	// displayed to this user
	private void markUserClickCustomButton(){
		nagCount = Integer.MAX_VALUE;
		saveLastNagInfo();
	}

	private void resetNeedShowCustomMessageFlag(){
		needShowCustomMessage = false;
	}
	
	private void markNeedShowCustomMessage(){
		needShowCustomMessage = true;		
	}
	
	private boolean isShowingCustomMessageNeeded(){
		return needShowCustomMessage;
	}
}
