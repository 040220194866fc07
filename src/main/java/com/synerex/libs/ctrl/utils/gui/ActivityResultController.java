package com.synerex.libs.ctrl.utils.gui;

import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Controller in charge of manage the onActivityResult the way to broadcast this event when contains more than one Fragment on the activity
 * <pre>
 * <b>Usage / How implement</b>
 * -Activity: create an instance of ActivityResultController and pass this instance to the Fragments
 * -Activity: override the onActivityResult Activity method and pass the params to the ActivityResultController via onActivityResult
 * -Fragment: implement the ActivityResultController.OnActivityResultListener
 * -Fragment: override the onStart Fragment Override method and invoke 'activityResultController.addResultListener(this);' or any other way to attach the listener to your component
 * -Fragment: override the onStop Fragment Override method and invoke 'activityResultController.removeResultListener(this);' or any other way to remove your attachment of listener
 * -Fragment: override onActivityResult to identify the response elements
 * -Activity: call destroy() of the ActivityResultController to clear the elements contained
 * </pre>
 */
public class ActivityResultController {

	/**
	 * Created on the first add. It is null before that and again after destroy.
	 */
	private Set<OnActivityResultListener> listeners;

	/**
	 * Backed by a HashSet, so adding the same listener twice keeps one entry, as decided by its
	 * equals and hashCode.
	 */
	public void addResultListener(OnActivityResultListener listener) {
		if (listeners == null) {
			listeners = new HashSet<OnActivityResultListener>();
		}

		listeners.add(listener);
	}

	/**
	 * Does nothing before the first add or after destroy.
	 */
	public void removeResultListener(OnActivityResultListener listener) {
		if (listeners != null && listeners.size() > 0) {
			listeners.remove(listener);
		}
	}

	/**
	 * This method is invoked by the activity's Activity override method
	 * onActivityResult
	 * 
	 * @param requestCode
	 *            The activity passing the requestCode
	 * @param resultCode
	 *            The activity passing the resultCode
	 * @param data
	 *            The activity passing the Intent with the response data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listeners are called in HashSet order, not in registration order. A listener must not
		// add or remove listeners from inside this callback, since changing the set during the
		// loop throws ConcurrentModificationException.
		if (listeners != null && listeners.size() > 0) {
			for (OnActivityResultListener listener : listeners) {
				if (listener != null) {
					listener.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	/**
	 * Clear the elements contained
	 */
	public void destroy() {
		// After destroy, addResultListener creates a new set, so the controller can be used again.
		if (listeners != null) {
			listeners.clear();
		}

		listeners = null;
	}

	public interface OnActivityResultListener {
		/**
		 * This method contains the exact same signature as the ones passed by
		 * the activity onActivityResult override method
		 * 
		 * @param requestCode
		 *            The activity passing the requestCode
		 * @param resultCode
		 *            The activity passing the resultCode
		 * @param data
		 *            The activity passing the Intent with the response data
		 */
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
}
