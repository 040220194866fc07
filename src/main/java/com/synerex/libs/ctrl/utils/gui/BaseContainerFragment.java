package com.synerex.libs.ctrl.utils.gui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base fragment container class useful to provide container with nested
 * Fragments in an Activity.
 */
public class BaseContainerFragment extends Fragment {

	public BaseContainerFragment() {
	}

	/**
	 * Replaces the fragment in the given container
	 * 
	 * @param containerViewId the container view id
	 * @param fragment the new fragment
	 * @param isAddStack whether the transaction is added to the back stack
	 */
	public void replaceFragment(int containerViewId, Fragment fragment,
			boolean isAddStack) {
		// Uses the child manager, so only nested fragments change and the activity's own fragments
		// are untouched.
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (isAddStack) {
			ft.addToBackStack(null);
		}
		ft.replace(containerViewId, fragment);
		// commit only schedules the transaction. The executePendingTransactions call that follows
		// applies it before this method returns.
		ft.commit();
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * Pops fragment
	 * 
	 * @return true if pop was successful, false if it wasn't.
	 */
	public boolean popFragment() {
		boolean isPop = false;
		// popBackStack is asynchronous. A true result means a pop was queued, not that it has
		// finished.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			isPop = true;
			getChildFragmentManager().popBackStack();
		}
		return isPop;
	}

}
