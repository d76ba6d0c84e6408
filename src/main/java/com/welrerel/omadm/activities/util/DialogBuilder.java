/*
 * Wraps a PopUpConfig in a chainable builder: each setter forwards its value to the config and
 * returns this, and the show methods hand the config off for display and pass back its int result.
 * The builder registers itself with the config as its DestroyListener. onDestroy then uses the
 * chosen type to dismiss the dialog, leave it untouched, or reduce it to a single neutral button
 * carrying the alternate text. The type and alternate button should be set before the dialog is
 * shown, since onDestroy reads them.
 */
package com.welrerel.omadm.activities.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.easyapi.device.activities.PopUpActivity.ButtonListener;
import com.android.easyapi.device.activities.PopUpActivity.DestroyListener;
import com.android.easyapi.device.activities.PopUpActivity.PopUpConfig;
import com.android.easyapi.utils.LogUtils.Logger;

public class DialogBuilder implements DestroyListener
{

	/**
	 * The wrapped config; every setter and show call goes through it.
	 */
	private PopUpConfig builder;
	
	private String alternate_btn_text;
	private int alternate_btn_id; // default of not set
	/**
	 * Left unset it stays 0, which is TYPE_DISMISS_ON_EXIT.
	 */
	private int type;
	
	private static final long serialVersionUID = -3474203331347893300L;
	
	/**
	 * dismiss the dialog  when exit the screen.
	 */
	public static final int TYPE_DISMISS_ON_EXIT = 0;
	/**
	 * keep the dialog on exit the screen, And the user can re enter the screen to click on the dialog.
	 */
	public static final int TYPE_KEEP_ON_EXIT = 1;
	/**
	 * switch the positive button to close the dialog,
	 * The user can re enter the screen to click on the dialog and read it information and
	 * there will be a close button on the dialog so we want to change the positive button to
	 * close button because the dialog every time will behave the same way show the dialog and 
	 * than close it.
	 */
	public static final int TYPE_SWITCH_TO_CLOSE= 2;
	
	public DialogBuilder()
	{
		this(-1);
	}
	
	public DialogBuilder(int theme)
	{
		// -1 marks the alternate button id as unset, so onDestroy falls back to
		// alternate_btn_text.
		this.alternate_btn_id = -1;
		builder = new PopUpConfig(theme);
		// Hands this object to the config as its DestroyListener, which is how onDestroy receives
		// the dialog.
		builder.setDestroyListenerConfig(this);
	}
	public void discard(Context context)
	{
		builder.dismiss(context);
	}
	
	@Override
	public void onDestroy(Context context, DialogInterface dialog)
	{
		Logger.log("TYPE: " + type);
		switch(type)
		{
			case TYPE_SWITCH_TO_CLOSE:
				
				// The cast requires the dialog handed back to be an AlertDialog, otherwise a
				// ClassCastException is thrown.
				AlertDialog alertDialog = (AlertDialog) dialog;

				Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				Button neutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				
				// Only the neutral button is left visible, and it becomes the close button.
				positive.setVisibility(View.GONE);
				neutral.setVisibility(View.VISIBLE);
				negative.setVisibility(View.GONE);
				
				// Drops the neutral button's click listener; the empty text passed here is
				// replaced by the setText call below.
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "", (DialogInterface.OnClickListener)null);
				
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) neutral.getLayoutParams();
				// 100 pixels on each side, narrowing the remaining button inside its LinearLayout
				// row.
				layoutParams.leftMargin = 100;
				layoutParams.rightMargin = 100;
				
				// A resource id wins over text when both were set; if neither was set, the null
				// text leaves the button blank.
				if(alternate_btn_id != -1)
				{
					neutral.setText(alternate_btn_id);
				}
				else
				{
					neutral.setText(alternate_btn_text);
				}
				
				break;
			case TYPE_DISMISS_ON_EXIT:
				dialog.dismiss();
				break;
			// Leaves the dialog as it is; a type outside the three constants matches no case and
			// likewise changes nothing.
			case TYPE_KEEP_ON_EXIT:
				break;
		}
	}
	
	public DialogBuilder setAlternateButton(
			int alternate_btn_id)
	{
		this.alternate_btn_id = alternate_btn_id;
		return this;
	}

	/**
	 * Used by onDestroy only while no alternate button id has been set.
	 */
	public DialogBuilder setAlternateButton(String alternate_btn_text)
	{
		this.alternate_btn_text = alternate_btn_text;
		return this;
	}
	
	public DialogBuilder setCancelable(boolean cancelable)
	{
		builder.setCancelable(cancelable);
		return this;
	}
	
	public DialogBuilder setIcon(int iconId)
	{
		builder.setIconId(iconId);
		return this;
	}
	
	public DialogBuilder setMessage(int message_id)
	{
		builder.setMessageId(message_id);
		return this;
	}
	
	public DialogBuilder setMessage(String message)
	{
		builder.setMessage(message);
		return this;
	}
	
	public DialogBuilder setNegativeButton(int textId, ButtonListener listener)
	{
		builder.setNegativeButtonId(textId, listener);
		return this;
	}
	
	public DialogBuilder setNegativeButton(String text, ButtonListener listener)
	{
		builder.setNegativeButtonText(text, listener);
		return this;
	}
	
	public DialogBuilder setNeutralButton(int textId, ButtonListener listener)
	{
		builder.setNeutralButtonId(textId, listener);
		return this;
	}
	
	public DialogBuilder setNeutralButton(String text, ButtonListener listener)
	{
		builder.setNeutralButtonText(text, listener);
		return this;
	}
	
	public DialogBuilder setPositiveButton(int textId, ButtonListener listener)
	{
		builder.setPositiveButtonId(textId, listener);
		return this;
	}

	public DialogBuilder setPositiveButton(String text, ButtonListener listener)
	{
		builder.setPositiveButtonText(text, listener);
		return this;
	}
	
	public DialogBuilder setTitle(int titleId)
	{
		builder.setTitleId(titleId);
		return this;
	}
	
	public DialogBuilder setTitle(String title)
	{
		builder.setTitle(title);
		return this;
	}
	
	/**
	 * Returns whatever int PopUpConfig.launch reports for this display.
	 */
	public int show(Context context, boolean can_dismissible)
	{
		int show = builder.launch(context, can_dismissible);
		return show;
	}
	
	public int showAndWait(Context context,
			boolean can_dismissible)
	{
		return builder.showBlocking(context, can_dismissible);
	}
	
	/**
	 * Same as the two-argument form but passes a timeout in milliseconds and whether to dismiss
	 * automatically on to showBlockingWithTimeout.
	 */
	public int showAndWait(Context context,
			boolean can_dismissible, long timeout_ms, boolean autoDismiss)
	{
		return builder.showBlockingWithTimeout(context, can_dismissible, timeout_ms, autoDismiss);
	}
	
	/**
	 * Expects one of the TYPE_ constants.
	 */
	public DialogBuilder setType(int type)
	{
		this.type = type;
		return this;
	}
	
}
