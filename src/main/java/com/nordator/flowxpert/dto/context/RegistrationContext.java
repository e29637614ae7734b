/*
 * Drives an Android registration screen through its stages: the host calls one initView method per
 * stage with the inflated root view, and that method looks up the widgets, fills in texts and
 * hints, and shows or hides the form. Register and activation values are prefilled from
 * RegistrationManager. Button clicks and the public do and validate methods check the inputs and
 * pass the results to the Callbacks that the constructing Context must implement. Each initView
 * method re-reads the widget references, so one must run before doRegister, doActivate or the
 * validate methods use the fields.
 */
package com.nordator.flowxpert.dto.context;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.io.managers.RegistrationManager;
import com.nordator.flowxpert.io.managers.RegistrationManager.FXRegistrationStatus;
import com.nordator.flowxpert.utils.Utils;

public class RegistrationContext {

	/**
	 * Holds the constructing Context itself, so every outcome goes back to that activity.
	 */
	private Callbacks mCallbacks;
	/**
	 * One button serves three roles: register, activate or rate. Each stage swaps its listener and
	 * its label.
	 */
	private Button mRegisterBtn;
	private TextView mDescription;
	private LinearLayout mWrapper;
	private EditText mCodeInput;
	private EditText mEmailInput;
	private EditText mOccupationInput;
	private EditText mCompanyInput;
	private CheckBox mReceiveNews;
	private TextView mErrorLabel;
	
	/**
	 * The three listeners stay fixed, so reassigning the button only switches which handler runs.
	 */
	private OnClickListener mRegisterClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doRegister();
		}	
	};
	
	private OnClickListener mActivateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doActivate();
		}	
	};
	
	private OnClickListener mRateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doRateApp();
		}	
	};

	/**
	 * A Context that lacks Callbacks fails at construction with IllegalArgumentException, rather
	 * than later at the first callback.
	 */
	public RegistrationContext(Context context) {
		
		// Make sure that the context implements RegistrationContext.Callbacks
		try {
			mCallbacks = (Callbacks) context;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(
					"Context must implement RegistrationContext.Callbacks");
		}
	}

	/**
	 * Hides only the inputs and the error label. The button and the wrapper are left for the
	 * caller to set.
	 */
	private void hideInputs() {
		mCodeInput.setVisibility(View.GONE);
		mEmailInput.setVisibility(View.GONE);
		mOccupationInput.setVisibility(View.GONE);
		mCompanyInput.setVisibility(View.GONE);
		mReceiveNews.setVisibility(View.GONE);
		mErrorLabel.setVisibility(View.GONE);
	}

	/**
	 * showButton is unboxed, so it must not be null. With false the button is hidden, but the
	 * registration fields are still shown.
	 */
	private void showRegistrationInputs(Boolean showButton) {
		if (showButton) {
			mRegisterBtn.setOnClickListener(mRegisterClickListener);
			mRegisterBtn.setVisibility(View.VISIBLE);
			mRegisterBtn.setText(R.string.register);
		} else {
			mRegisterBtn.setVisibility(View.GONE);
		}
		mWrapper.setVisibility(View.VISIBLE);
		mCodeInput.setVisibility(View.GONE);
		mEmailInput.setVisibility(View.VISIBLE);
		mOccupationInput.setVisibility(View.VISIBLE);
		mCompanyInput.setVisibility(View.VISIBLE);
		mReceiveNews.setVisibility(View.VISIBLE);
		mErrorLabel.setVisibility(View.GONE);
	}

	/**
	 * Mirrors showActivationInputs' counterpart for registration: only the code field is visible,
	 * and the button calls doActivate.
	 */
	private void showActivationInputs(Boolean showButton) {
		if (showButton) {
			mRegisterBtn.setOnClickListener(mActivateClickListener);
			mRegisterBtn.setVisibility(View.VISIBLE);
			mRegisterBtn.setText(R.string.activate);
		} else {
			mRegisterBtn.setVisibility(View.GONE);
		}
		mWrapper.setVisibility(View.VISIBLE);
		mCodeInput.setVisibility(View.VISIBLE);
		mEmailInput.setVisibility(View.GONE);
		mOccupationInput.setVisibility(View.GONE);
		mCompanyInput.setVisibility(View.GONE);
		mReceiveNews.setVisibility(View.GONE);
		mErrorLabel.setVisibility(View.GONE);
	}
	
	/**
	 * Used for the transient and failure stages. The form and the button disappear and only the
	 * description text shows the status.
	 */
	private void showMessage(String message){
		mRegisterBtn.setVisibility(View.GONE);
		mWrapper.setVisibility(View.GONE);
		hideInputs();
		mDescription.setText(message);
	}
	
	/**
	 * findViewById returns null when an id is absent from rootView's layout. Only
	 * initViewRegistrationActivated guards against that.
	 */
	private void getUIReferences(View rootView){
		mRegisterBtn = (Button) rootView.findViewById(R.id.register_btn);
		mDescription = (TextView)rootView.findViewById(R.id.register_description);
		mWrapper = (LinearLayout)rootView.findViewById(R.id.registration_form_wrapper);
		mCodeInput = (EditText)rootView.findViewById(R.id.register_code_value);
		mEmailInput = (EditText)rootView.findViewById(R.id.register_email_value);
		mOccupationInput = (EditText)rootView.findViewById(R.id.register_occupation_value);
		mCompanyInput = (EditText)rootView.findViewById(R.id.register_company_value);
		mReceiveNews = (CheckBox)rootView.findViewById(R.id.register_receive_news);
		mErrorLabel = (TextView)rootView.findViewById(R.id.register_error_label);
	}

	/**
	 * Restores earlier entries stored under the keys "email", "occupation" and "company". The news
	 * checkbox always starts unchecked.
	 */
	public View initViewRegistrationCreated(View rootView, Boolean showButton) {
		
		getUIReferences(rootView);
		
		mDescription.setText(R.string.register_explained);

		mEmailInput.setHint(R.string.register_email);
		mEmailInput.setText(RegistrationManager.get(rootView.getContext())
				.getRegistrationValueForKey("email"));

		mOccupationInput.setHint(R.string.register_occupation);
		mOccupationInput.setText(RegistrationManager
				.get(rootView.getContext())
				.getRegistrationValueForKey("occupation"));

		mCompanyInput.setHint(R.string.register_company);
		mCompanyInput
				.setText(RegistrationManager.get(rootView.getContext())
						.getRegistrationValueForKey("company"));

		mReceiveNews.setChecked(false);

		showRegistrationInputs(showButton);

		return rootView;
	}

	public View initViewRegistrationSending(View rootView) {
		
		getUIReferences(rootView);
		
		showMessage("Sending registration..."); 

		return rootView;
	}

	public View initViewRegistrationSendFailed(View rootView) {
		
		getUIReferences(rootView);
		
		showMessage("Failed to send registration."); 
		
		return rootView;
	}

	/**
	 * Prefills the activation key from the stored activation values, then shows the code-only
	 * form.
	 */
	public View initViewRegistrationSend(View rootView, Boolean showButton) {
		
		getUIReferences(rootView);
	
		mDescription.setText(R.string.activate_explained);

		mCodeInput.setHint(R.string.register_activation_key);
		mCodeInput.setText(RegistrationManager
				.get(rootView.getContext())
				.getActivationValueForKey("activationKey"));

		showActivationInputs(showButton);

		return rootView;
	}

	public View initViewRegistrationActivating(View rootView) {
		
		getUIReferences(rootView);
			
		showMessage("Activating registration..."); 
		
		return rootView;
	}

	public View initViewRegistrationFailed(View rootView) {
		
		getUIReferences(rootView);
				
		showMessage("Failed to activate registration."); 
		
		return rootView;
	}

	/**
	 * This is the only stage that null-checks the button and the wrapper, so it tolerates a layout
	 * without them. mDescription is still used unchecked.
	 */
	public View initViewRegistrationActivated(View rootView, Boolean showButton) {
		
		getUIReferences(rootView);

		if (mRegisterBtn != null) {
			if (showButton) {
				mRegisterBtn.setVisibility(View.VISIBLE);
				mRegisterBtn.setOnClickListener(mRateClickListener);
				mRegisterBtn.setText(R.string.rate);
			} else {
				mRegisterBtn.setVisibility(View.GONE);
			}
		}

		mDescription.setText(R.string.rate_explained);

		if (mWrapper != null) {
			mWrapper.setVisibility(View.GONE);
		}

		hideInputs();

		return rootView;
	}
	
	/**
	 * Builds one message from all failed checks. For example, an empty email gives "Please correct
	 * these values:\n- empty email\n". When updateViews is false the message goes to
	 * onInvalidFields; when it is true it goes to the visible error label. The result is true only
	 * when nothing was appended.
	 */
	private boolean validateInputs(boolean registration, boolean updateViews){
		
		boolean valid = false;
		
		// create validation message
		StringBuilder invalidFields = new StringBuilder();

		// validate inputs
		if(registration){

			// Only the email is checked. Occupation and company may be empty.
			String email = mEmailInput.getText().toString();
			if (email.length() <= 0) {
				invalidFields.append("- empty email\n");
			} else {
				if (!Utils.isValidEmail(email)) {
					invalidFields.append("- invalid email\n");
				}
			}
		} else {

			// Activation accepts any non-empty key, and its format is not checked.
			if (mCodeInput.getText().length() <= 0) {
				invalidFields.append("- empty activation key\n");
			}	
		}

		// check whether to show info message or call callback
		if (invalidFields.length() > 0) {
			invalidFields.insert(0, "Please correct these values:\n");

			if(!updateViews){
				mCallbacks.onInvalidFields(invalidFields.toString());
			}
			else{
				mErrorLabel.setText(invalidFields);
				mErrorLabel.setVisibility(View.VISIBLE);
			}
		} else {
			valid = true;
		}
		
		return valid;		
	}
	
	public void doRegister() {
		
		// Triggered by the button, so errors are reported through onInvalidFields instead of the
		// inline label. The callback receives the raw field texts.
		if(validateInputs(true, false)){

			mCallbacks.onRegister(mEmailInput.getText().toString(),
					mOccupationInput.getText().toString(), mCompanyInput
							.getText().toString(), mReceiveNews.isChecked());
		}
	}

	public void doActivate() {

		// onActivate receives the code exactly as typed, including any spaces.
		if(validateInputs(false, false)){

			mCallbacks.onActivate(mCodeInput.getText().toString());
		}
	}

	public void doRateApp() {
		mCallbacks.onRateApp();
	}

	public void doCancel(FXRegistrationStatus registrationStatus) {
		mCallbacks.onCancel(registrationStatus);
	}
	
	/**
	 * Shows errors inline and only returns the result. Unlike doRegister, it never calls
	 * onRegister.
	 */
	public boolean validateRegistrationInput(){
		return validateInputs(true, true);
	}
	
	/**
	 * Same as validateRegistrationInput but for the activation key: errors go to the label and no
	 * callback fires.
	 */
	public boolean validateActivationInput(){
		return validateInputs(false, true);
	}
	
	public void doReregister(){
		mCallbacks.onReregister();
	}
	
	/**
	 * Callbacks interface that all activities using
	 * this fragment helper must implement.
	 */
	public static interface Callbacks {

		/**
		 * receiveNews carries the checkbox state at the moment of submission.
		 */
		public void onRegister(String email,
				String occupation, String company, Boolean receiveNews);

		public void onActivate(String code);

		public void onRateApp();

		public void onRegistrationFinished();

		public void onInvalidFields(String message);

		public void onCancel(FXRegistrationStatus registrationStatus);
		
		public void onReregister();
	}
}
