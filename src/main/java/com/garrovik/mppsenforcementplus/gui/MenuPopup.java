/*
 * Shows a small menu popup directly under an anchor view, whose buttons log out through the
 * hosting MainActivity or open the LPR or printer settings popup on the same anchor. show()
 * records the anchor, sizes and positions the window, and wires the buttons before the base class
 * displays it; each button closes the menu after acting.
 */
package com.garrovik.mppsenforcementplus.gui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.synerex.libs.ctrl.utils.gui.PopupWindows;
import com.garrovik.mppsenforcementplus.R;

public class MenuPopup extends PopupWindows {
	private static final int WIDTH = R.dimen.dp_350;
	private static final int HEIDHT = R.dimen.dp_210;
	private MainActivity mainActivity;
	private Button logoutBtn;
	private Button lprSettingsBtn;
	private Button zebraSettingsBtn;
	private View parentView;
	
	public MenuPopup(Context context) {
		super(context);
		setContentView(R.layout.menu_popup);
		try
		{
			// If the context is not a MainActivity, the cast fails, the trace is printed and
			// mainActivity stays null; the logout handler checks for that case.
			this.mainActivity = (MainActivity)context;
		}
		catch(ClassCastException e)		{e.printStackTrace();}
	}
	
	@Override
	protected void show(View anchor) {
		parentView = anchor;
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int h = anchor.getHeight();
		Resources r = context.getResources();
		// Adding 0.5 before the int cast rounds the pixel size, so 350.6 becomes 351.
		width = (int) (r.getDimension(WIDTH) + 0.5f);
		height = (int) (r.getDimension(HEIDHT) + 0.5f);
		setXPos(x);
		setYPos(y + h);
		initControls();
		super.show(anchor);
	}
	
	private void initControls() {
		logoutBtn = (Button)rootView.findViewById(R.id.logout_btn);
		lprSettingsBtn = (Button)rootView.findViewById(R.id.lpr_settings_btn);
		zebraSettingsBtn = (Button)rootView.findViewById(R.id.zebra_settings_btn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainActivity != null)
					mainActivity.logout();
				dismiss();
			}
		});
		lprSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LPRIntegrationPopup lprPopup = new LPRIntegrationPopup(mainActivity);
				lprPopup.show(parentView);
				dismiss();
			}
		});
		zebraSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrinterIntegrationPopup popup = new PrinterIntegrationPopup(mainActivity);
				popup.show(parentView);
				dismiss();
			}
		});
	}
}
