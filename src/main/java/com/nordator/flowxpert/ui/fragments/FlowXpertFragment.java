/*
 * Serves as the base for the app's fragments. Title, alert and confirmation requests are forwarded
 * to the hosting activity through the Callbacks interface. The activity is held as the callbacks
 * target from onAttach until onDetach; outside that window a no-op implementation absorbs the
 * calls. onCreate builds one fade-out animation that every hideProgress reuses. The progress
 * overlay views are found in the subclass's layout the first time they are needed.
 */
package com.nordator.flowxpert.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.ui.dialogs.ConfirmationDialog;
import com.nordator.flowxpert.utils.Constants;

public abstract  class FlowXpertFragment extends Fragment {
	/**
	 * A fade from fully opaque to transparent after a start offset; fillAfter keeps the end state,
	 * so a faded view looks hidden even though its visibility is never set to GONE.
	 */
	protected Animation mAnimation;

	private TextView mProgressMsg;
	private View mProgress;

	// Callbacks for activities that use this fragment
	private Callbacks mCallbacks = sDummyCallbacks;

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onShowConfirmationMessage(String title, String message, String ok, String cancel, int confirmationType) {
		}

		@Override
		public void onShowAlert(String title, String message, String okButtonTitle) {
		}

		@Override
		public void onSetActionbarTitle(String title, String subtitle) {
		}

		@Override
		public void onShowRegisterAlert(String title, String message) {
		}
	};

	public interface Callbacks {
		public void onSetActionbarTitle(String title, String subtitle);

		public void onShowAlert(String title, String error, String okButtonTitle);

		public void onShowRegisterAlert(String title, String message);

		public void onShowConfirmationMessage(String title, String message, String ok, String cancel, int confirmationType);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement Callbacks.
		if (!(activity instanceof Callbacks)) {
			// Attaching to an activity that lacks Callbacks fails immediately instead of at the
			// first title or alert call.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Progress Animation
		mAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAnimation.setDuration(Constants.PROGRESS_ANIM_SPEED_MS);
		mAnimation.setStartOffset(Constants.PROGRESS_DELAY_MS);
		mAnimation.setFillAfter(true);
		mAnimation.setRepeatCount(0);

		// The animation is created before super.onCreate, so a subclass that calls super.onCreate
		// first can use mAnimation in the rest of its onCreate.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The progress views are looked up again in the next view.
		mProgress = null;
		mProgressMsg = null;
	}

	/**
     * Set title and subtitle of the ActionBar
     */
	public void setActionbarTitle(String title, String landTitle) {
		// The second argument is passed on as the action bar subtitle.
		mCallbacks.onSetActionbarTitle(title, landTitle);
	}

	public void showErrorAlert(String title, String error, String okButtonTitle) {
		mCallbacks.onShowAlert(title, error, okButtonTitle);
	}

	public void showRegisterAlert(String title, String message) {
		mCallbacks.onShowRegisterAlert(title, message);
	}
	
	public void showConfirmationMessage(String title, String message) {
		// Uses cancel as the ok label, discard as the cancel label, and confirmation type
		// CONFIRM_CANCEL_EDIT.
		showConfirmationMessage(title, message, getString(android.R.string.cancel), getString(R.string.discard),
				ConfirmationDialog.CONFIRM_CANCEL_EDIT);
	}
	
	public void showConfirmationMessage(String title, String message, String ok, String cancel, int confirmationType) {
		mCallbacks.onShowConfirmationMessage(title, message, ok, cancel, confirmationType);
	}

	protected void showProgress(String loadMsg) {
		// The progress views are looked up on first use and cached until onDestroyView. getView
		// must be non-null, so this works only while the fragment has a view.
		if (mProgress == null || mProgressMsg == null) {
			mProgress = getView().findViewById(R.id.progress);
			mProgressMsg = (TextView) getView().findViewById(R.id.splash_status);
		}

		// A null message falls back to the generic loading string.
		String msg = loadMsg == null ? getString(R.string.loading) : loadMsg;

		// Drops the faded-out state that an earlier hideProgress left.
		mProgress.clearAnimation();
		mProgress.setVisibility(View.VISIBLE);
		mProgressMsg.setText(msg);
	}

	protected void hideProgress() {
		if (mProgress == null || mProgressMsg == null) {
			mProgress = getView().findViewById(R.id.progress);
			mProgressMsg = (TextView) getView().findViewById(R.id.splash_status);
		}

		// Hiding only starts the fade and leaves visibility as VISIBLE; the next showProgress
		// clears the animation to make the overlay appear again.
		mProgress.startAnimation(mAnimation);
	}
}
