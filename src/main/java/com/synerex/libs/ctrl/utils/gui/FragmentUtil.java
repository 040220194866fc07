package com.synerex.libs.ctrl.utils.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Class util for {@link Fragment} management
 */
public class FragmentUtil {

	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	public FragmentUtil(FragmentActivity activity) {
		if (fragmentManager == null) {
			fragmentManager = activity.getSupportFragmentManager();
		}
	}

	/**
	 * Replace the fragment on the container passed by parameter
	 *
	 * @param containerId the container view id
	 * @param fragment the new fragment
	 */
	public void replaceFragment(int containerId, Fragment fragment) {
		// Does nothing for a null fragment or after destroy.
		if (fragment != null && fragmentManager != null) {
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(containerId, fragment);
			// commit is asynchronous and throws IllegalStateException if the activity state has
			// already been saved.
			fragmentTransaction.commit();
		}
	}

	/**
	 * Free memory
	 */
	public void destroy() {
		fragmentManager = null;
		fragmentTransaction = null;
	}
}
