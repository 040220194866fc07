/*
 * Shows a settings popup, centred on screen, where the user sees the app version, edits the server
 * address and port, sends logs, saves or closes. The constructor records the screen centre in
 * xPos/yPos. show resolves the size resources to pixels and shifts the position back by half the
 * size. It then binds the views, fills them from Config and calls the base show. Saving writes
 * through Config and then casts the context to LoginActivity to call initManagers, so this popup
 * must be built with that activity as its context or the cast throws.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;
import com.garrovik.mppsenforcementplus.utils.Config;
import com.garrovik.mppsenforcementplus.utils.LogSender;
import com.garrovik.mppsenforcementplus.utils.Utils;

public class SettingsPopup extends PopupWindows
{
	/**
	 * These hold dimension resource ids, not pixel sizes; show turns them into pixels with
	 * getDimension.
	 */
	private final static int WIDTH = R.dimen.dp_650;
	private final static int HEIDHT = R.dimen.dp_450;
	
	private TextView versionText;
	private EditText addressTxt;
	private EditText portTxt;
	
	private Button sendLogBtn;
	private Button saveBtn;
	private Button closeBtn;
	
	public SettingsPopup(Context context)
	{
		super(context);
		
		setContentView(R.layout.settings_popup);
		
		Display display = windowManager.getDefaultDisplay();
		
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		
		// Screen centre, not the top-left corner; show subtracts half the popup size from it.
		xPos = (screenWidth/2);
		yPos = (screenHeight/2);
	}
	
	@Override
	protected void show(View anchor) 
	{
		Resources r = context.getResources();
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 650.6 becomes 651
		// instead of 650.
		width = (int) (r.getDimension(WIDTH) + 0.5f);
		height = (int) (r.getDimension(HEIDHT) + 0.5f);
		
		// Example: a screen 1280 wide and a popup 650 wide give 640 - 325 = 315.
		setXPos(xPos - width/2);
		setYPos(yPos - height/2);
		
		// This runs on every show, so the views are looked up again and their listeners replaced
		// each time.
		initControls();
		
		addressTxt.setText(Config.getServerAddress(context));
		portTxt.setText(Config.getServerPort(context));
		versionText.setText("App version: " + context.getString(R.string.app_version_radical));
		
		super.show(anchor);
	}
	
	private void initControls()
	{
		versionText = rootView.findViewById(R.id.app_version_text);
		addressTxt = rootView.findViewById(R.id.server_address_txt);
		portTxt = rootView.findViewById(R.id.port_txt);
		sendLogBtn = rootView.findViewById(R.id.send_log_btn);
		sendLogBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				(new LogSender(context)).sendLogToSupport();
			}
		});
		
		saveBtn = rootView.findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// Only the address must be non-empty; an empty port is saved as "", which
				// getServerUrl treats as no port.
				if(addressTxt.getText().toString().length() > 0)
				{
					Config.setServerAddress(addressTxt.getText().toString(), portTxt.getText().toString(), context);
					Toast.makeText(context, "Settings saved successfully", Toast.LENGTH_LONG).show();
					((LoginActivity) context).initManagers();
					dismiss();
				} else
				{
					Utils.showSimpleMessage("Info", "Please enter address", context);
				}
			}
		});
		
		closeBtn = rootView.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
