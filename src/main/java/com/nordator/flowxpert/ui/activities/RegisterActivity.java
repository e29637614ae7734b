package com.nordator.flowxpert.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.ui.fragments.RegisterFragment;
import com.nordator.flowxpert.ui.interfaces.IRegister;

/**
 * An activity for registration.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link RegisterFragment}.
 */
public class RegisterActivity extends FlowXpertActivity implements IRegister
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Hide the Up button in the action bar.
		getActionBar().setHomeButtonEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null)
		{
			// Create the register fragment and add it to the activity
			// using a fragment transaction.
			final RegisterFragment fragment = new RegisterFragment();
			// The commit tolerates state loss, so it does not throw if it runs after state was
			// saved.
			getFragmentManager().beginTransaction().add(R.id.register_container, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		// A reused instance refreshes its existing fragment instead of building a new one. The
		// fragment is null if it was never added.
		final RegisterFragment fragment = (RegisterFragment) getFragmentManager().findFragmentById(R.id.register_container);
		if (fragment != null)
		{
			fragment.refreshUI();
		}
	}

}
