package com.nordator.flowxpert.ui.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.FXFunction;
import com.nordator.flowxpert.dto.FXFunctionInput;
import com.nordator.flowxpert.dto.FXFunctionOutput;
import com.nordator.flowxpert.dto.FXFunctions;
import com.nordator.flowxpert.dto.context.FXCompositionViewContext;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.exceptions.LibraryTestsFailedException;
import com.nordator.flowxpert.io.async.DbRequestTask;
import com.nordator.flowxpert.io.async.IDbRequestListener;
import com.nordator.flowxpert.io.managers.SharedPreferencesManager;
import com.nordator.flowxpert.jni.FXLibrary;
import com.nordator.flowxpert.ui.dialogs.ConfirmationDialog;
import com.nordator.flowxpert.ui.dialogs.ProgressDialogFragment;
import com.nordator.flowxpert.ui.fragments.CategoryListFragment;
import com.nordator.flowxpert.ui.fragments.CompositionsFragment;
import com.nordator.flowxpert.ui.fragments.EditCompositionFragment;
import com.nordator.flowxpert.ui.fragments.FunctionDetailFragment;
import com.nordator.flowxpert.ui.fragments.FunctionListFragment;
import com.nordator.flowxpert.ui.fragments.GraphFragment;
import com.nordator.flowxpert.ui.interfaces.IFlowX;
import com.nordator.flowxpert.utils.Constants;

import java.util.ArrayList;

/**
 * An activity representing a list of Functions. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a separate
 * {@link FunctionActivity} showing item details. On tablets, the
 * activity presents the list of items and a {@link FunctionDetailFragment}
 * side-by-side using two vertical panes.
 */
public class MasterActivity extends FlowXpertActivity implements IFlowX, CategoryListFragment.Callbacks, FunctionDetailFragment.Callbacks, FunctionListFragment.Callbacks, CompositionsFragment.Callbacks, IDbRequestListener {
	private static final String TAG = MasterActivity.class.getSimpleName();
	private static final String ARG_VIEW_MODE = "view_mode";

	private Menu mMenu;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master);

		VIEW_MODE = getIntent().getIntExtra(ARG_VIEW_MODE, MODE_CATEGORY);

		// Two-pane mode is decided only by whether the inflated layout holds a detail container.
		// It is not decided by screen size in code.
		if (findViewById(R.id.detail_container) != null) {
			// The detail container view is only present in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			if(VIEW_MODE == MODE_FUNCTION){
				// In two-pane mode, list items should be given the
				// 'activated' state when touched.
				// The pane may hold no list yet (first creation) or another fragment.
				final Fragment detailFragment = getFragmentManager().findFragmentById(R.id.detail_container);
				if (detailFragment instanceof FunctionListFragment)
					((FunctionListFragment) detailFragment).setActivateOnItemClick(true);
			}
		}

		// These fragments are set up only on first creation. On recreation the fragment manager
		// restores them, and adding them again would stack duplicates.
		if (savedInstanceState == null) {

			final FXFunctions functions = getIntent().getParcelableExtra("arg_fxfunctions");
			// When the intent carries a function set, that set seeds the list. Otherwise the full
			// category list is built from scratch.
			if (functions != null) {

				getActionBar().setDisplayHomeAsUpEnabled(true);
				if (VIEW_MODE == MODE_CATEGORY) {
					// The master pane is empty on first creation, so the list is added here.
					final Bundle arguments = new Bundle();
					arguments.putParcelable("arg_fxfunctions", functions);
					arguments.putBoolean("arg_twopane", mTwoPane);
					final CategoryListFragment frag = new CategoryListFragment();
					frag.setArguments(arguments);
					getFragmentManager().beginTransaction().add(R.id.master_container, frag).commitAllowingStateLoss();
				} else if (VIEW_MODE == MODE_FUNCTION) {
					final Bundle arguments = new Bundle();
					arguments.putParcelable("arg_fxfunctions", functions);
					arguments.putBoolean("arg_twopane", mTwoPane);

					final FunctionListFragment fragment = new FunctionListFragment();
					fragment.setArguments(arguments);

					slide(fragment,R.id.master_container,true);
				}

			} else {
				final CategoryListFragment frag = new CategoryListFragment();
				// The commit tolerates losing state, so it does not throw if it runs after state
				// was saved.
				getFragmentManager().beginTransaction().add(R.id.master_container, frag).commitAllowingStateLoss();

				if (mTwoPane) {
					// In two-pane mode, show the detail view in this activity by
					// adding or replacing the detail fragment using a
					// fragment transaction.
					final Bundle arguments = new Bundle();
					final int unit = SharedPreferencesManager.getPreferredUnits(this);
					// The detail pane opens on the first function for the preferred units. An
					// empty function list makes get(0) throw here.
					arguments.putParcelable("arg_fxfunc", FXLibrary.get().getAllFunctions(unit).getFunctions().get(0));
					arguments.putBoolean("arg_twopane", true);
					final FunctionDetailFragment fragment = new FunctionDetailFragment();
					fragment.setArguments(arguments);

					replace(fragment,R.id.detail_container,false);
					closeDrawersIfOpenAndPresent();
				}
			}

		}

		// This runs on every creation, restored ones included, so a search or view intent is
		// handled again after rotation.
		handleIntent(getIntent());
	}
	
	/**
	 * Toggles the search action view (expand or collapse) when search is requested.
	 */
	@Override
	public boolean onSearchRequested() {
	    // mMenu is set only in onPrepareOptionsMenu. Before the menu is prepared there is nothing
	    // to toggle.
	    if (mMenu != null) {
	         final MenuItem searchView = mMenu.findItem(R.id.search);
	         if (searchView != null) {
	             if (searchView.isActionViewExpanded()) {
	                 searchView.collapseActionView();
	             } else {
	                 searchView.expandActionView();
	             }
	        }
	    }
	    // This always returns true, reporting the search request as handled even when nothing was
	    // toggled.
	    return true;
	}

	@Override
	public void onBackPressed(){
		try {
			// In MODE_EDIT_COMPOSITION the detail pane must hold an EditCompositionFragment. Its
			// result is read before the pop, because the pop removes that fragment.
			if (VIEW_MODE == MODE_EDIT_COMPOSITION) {
				final EditCompositionFragment frag = (EditCompositionFragment) getFragmentManager().findFragmentById(R.id.detail_container);
				final Intent result = frag.getResultIntent();

				Log.d(TAG, "REQUEST_CODE_EDIT_COMPOSITION");

				final FXCompositionData cdata = result.getParcelableExtra("edit_comp_data");
				final FXCompositionViewContext ctx = result.getParcelableExtra("edit_comp_ctx");

				getFragmentManager().popBackStackImmediate();

				// After the pop, the detail pane holds either a FunctionDetailFragment or a
				// CompositionsFragment. The failed cast selects the second path.
				try {
					final FunctionDetailFragment fragment = (FunctionDetailFragment) getFragmentManager().findFragmentById(R.id.detail_container);
					fragment.onCompositionUpdated(cdata, ctx);
				} catch (final ClassCastException e) {
					final CompositionsFragment fragment = (CompositionsFragment) getFragmentManager().findFragmentById(R.id.detail_container);
					fragment.reloadCompositions(cdata);
				}

				return;
			}else if(handleUp() > 0){
				return;
			}
		}catch (final ClassCastException e){
			getFragmentManager().popBackStackImmediate();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		mMenu = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		// Let the drawer toggle handle the item unless the drawer is visible with fragments on the back stack.
		if (mDrawerToggle != null) {
			final int num = getFragmentManager().getBackStackEntryCount();
			final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if(drawer!=null) {
				// The drawer toggle gets the item unless the drawer is visible with entries on the
				// back stack. In that case the item falls through to the switch below.
				if ((!drawer.isDrawerVisible(Gravity.START)  || num < 1) && mDrawerToggle.onOptionsItemSelected(item)) {
					return result;
				}

				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		switch (item.getItemId()) {
		case R.id.clear_db:
			clearDb();
			break;
		case R.id.run_tests:
			runTests();
			break;
		case android.R.id.home:

			// onBackPressed must run while VIEW_MODE is still MODE_EDIT_COMPOSITION so it takes the
			// edit-composition path. Switching to MODE_FUNCTION afterwards ends edit mode.
			if (VIEW_MODE == MODE_EDIT_COMPOSITION) {
				onBackPressed();
				VIEW_MODE = MODE_FUNCTION;
			}else
				handleUp();

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onNewIntent(final Intent intent){
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * popBackStack is asynchronous, so the count read right after still includes the entry being
	 * popped. For example, with 2 entries this returns 2, and with 1 it returns 1 and hides Up.
	 */
	private int handleUp(){

		getFragmentManager().popBackStack();

		final int num = getFragmentManager().getBackStackEntryCount();

		// Without a drawer toggle, Up is hidden once at most one entry was on the stack before
		// this pop.
		if (mDrawerToggle == null && num <= 1)
			getActionBar().setDisplayHomeAsUpEnabled(false);

		return num;
	}

	private void handleIntent(final Intent intent){
		// A search intent carries free text in QUERY. A view intent carries a function's full name
		// in EXTRA_DATA_KEY.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
		}else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			final String functionname = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
			showResult(functionname);
		}
	}

	private void doSearch(final String query) {
		handleEasterEgg(query);

		// The matching functions are listed by FunctionListFragment's search mode.
		final Bundle arguments = new Bundle();
		arguments.putString(FunctionListFragment.ARG_SEARCH, query);
		final FunctionListFragment fragment = new FunctionListFragment();
		fragment.setArguments(arguments);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		slide(fragment, R.id.master_container, true);
	}

	/**
	 * Only certain fixed query strings show a toast. Any other query does nothing.
	 */
	private final void handleEasterEgg(final String q){
		if ("someuser".equals(q)) {
			Toast.makeText(this, "Wedden van wel :))", Toast.LENGTH_SHORT).show();
		}else if ("jane roe".equals(q)) {
			Toast.makeText(this, "Love you, xx ;)", Toast.LENGTH_SHORT).show();
		}
	}

	private void showResult(final String fullname) {
		Log.d(TAG, "jump to function: " + fullname);
		onSingleFunctionSelected(FXLibrary.get().getFunctionWithFullName(fullname));
	}

	private void clearDb() {
		final DialogFragment dialog = new ConfirmationDialog();
		final Bundle args = new Bundle();
		args.putString("dialog_confirmation_message", "Are you sure you want to delete the local database?");
		args.putInt("dialog_confirmation_type", ConfirmationDialog.CONFIRM_DELETE_DB);
		dialog.setArguments(args);
		// CONFIRM_DELETE_DB comes back through onConfirmed and deletes the database only after the
		// user confirms.
		show(dialog, "ConfirmationDialogFragment");
	}

	private void runTests() {
		final DialogFragment dialog = new ConfirmationDialog();
		final Bundle args = new Bundle();
		args.putString("dialog_confirmation_message", "You are about to run all the tests in the Test Suit. This might take a while...");
		// CONFIRM_RUN_TESTS comes back through onConfirmed and starts the test run only after the
		// user confirms.
		args.putInt("dialog_confirmation_type", ConfirmationDialog.CONFIRM_RUN_TESTS);
		dialog.setArguments(args);
		show(dialog, "ConfirmationDialogFragment");

	}

	private void loadTestsInBg() {
		final DialogFragment dialog = ProgressDialogFragment.newInstance(R.string.dialog_wait_execute_test);
		// The tag must match the lookup in onRequestResult that dismisses this dialog.
		show(dialog, "ProgressDialogFragment");

		// TASK_RUN_TESTS must match the cases in executeRequest and onRequestResult.
		final DbRequestTask task = new DbRequestTask(this, TASK_RUN_TESTS);
		task.execute();
	}

	@Override
	public void onSingleFunctionSelected(final FXFunction function) {
		// In two-pane mode, show the detail view in this activity by
		// adding or replacing the detail fragment using a
		// fragment transaction.
		if (mTwoPane) {
			final Bundle arguments = new Bundle();
			arguments.putParcelable("arg_fxfunc", function);
			arguments.putBoolean("arg_twopane", mTwoPane);

			final FunctionDetailFragment fragment = new FunctionDetailFragment();
			fragment.setArguments(arguments);

			popGraphFragmentIfPresent();
			replace(fragment, R.id.detail_container, false);
			closeDrawersIfOpenAndPresent();
		} else {
			// On handsets, simply navigate to the detail activity.
			final Intent detailIntent = new Intent(this, FunctionActivity.class);
			detailIntent.putExtra("arg_fxfunc", function);
			detailIntent.putExtra("arg_twopane", mTwoPane);
			startActivity(detailIntent);
		}
	}

	@Override
	public void onSingleCategorySelected(final FXFunctions function) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The menu is rebuilt, which calls onPrepareOptionsMenu again and refreshes mMenu.
		invalidateOptionsMenu();

		final Bundle arguments = new Bundle();
		arguments.putParcelable("arg_fxfunctions", function);
		arguments.putBoolean("arg_twopane", mTwoPane);

		final FunctionListFragment fragment = new FunctionListFragment();
		fragment.setArguments(arguments);

		slide(fragment, R.id.master_container, true);
	}
	
	@Override
	public void onMultipleCategoriesSelected(final FXFunctions function) {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		invalidateOptionsMenu();
		
		final Bundle arguments = new Bundle();
		arguments.putParcelable("arg_fxfunctions", function);
		arguments.putBoolean("arg_twopane", mTwoPane);

		final CategoryListFragment fragment = new CategoryListFragment();
		fragment.setArguments(arguments);
		
		slide(fragment, R.id.master_container, true);
	}

	@Override
	public void onShowAsGraph(final FXFunction function, final ArrayList<FXFunctionInput> inputs, final ArrayList<FXFunctionOutput> outputs) {
		final GraphFragment fragment = new GraphFragment();
		final Bundle args = new Bundle();
		args.putParcelable("args_graph_function", function);
		args.putParcelableArrayList("args_graph_function_inputs", inputs);
		args.putParcelableArrayList("args_graph_function_outputs", outputs);
		fragment.setArguments(args);

		replace(fragment, R.id.detail_container, true);
	}

	@Override
	public void onFunctionSelected(final FXFunction function) {
		// This matches onSingleFunctionSelected except that Up is always enabled first.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// In two-pane mode, show the detail view in this activity by
		// adding or replacing the detail fragment using a
		// fragment transaction.
		if (mTwoPane) {
			final Bundle arguments = new Bundle();
			arguments.putParcelable("arg_fxfunc", function);
			arguments.putBoolean("arg_twopane", mTwoPane);

			final FunctionDetailFragment fragment = new FunctionDetailFragment();
			fragment.setArguments(arguments);

			popGraphFragmentIfPresent();
			replace(fragment, R.id.detail_container, false);
			closeDrawersIfOpenAndPresent();
		} else {
			// On handsets, simply navigate to the detail activity.
			final Intent detailIntent = new Intent(this, FunctionActivity.class);
			detailIntent.putExtra("arg_fxfunc", function);
			detailIntent.putExtra("arg_twopane", mTwoPane);
			startActivity(detailIntent);
		}
	}

	/**
	 * An entry is popped only when the detail pane shows a GraphFragment. Any other fragment is
	 * left for the caller to replace.
	 */
	private void popGraphFragmentIfPresent() {
		final Fragment current = getFragmentManager().findFragmentById(R.id.detail_container);
		if (current instanceof GraphFragment)
			getFragmentManager().popBackStackImmediate();
	}
	

	/**
	 * This method is called by the ConfirmationDialog. The type is passed to determine who initiated the ConfirmationDialog.
	 * @see ConfirmationDialog
	 */
	@Override
	public void onConfirmed(final int type) {
		// CONFIRM_DELETE_DB and CONFIRM_RUN_TESTS are set by clearDb and runTests. Any other type
		// is passed to the superclass.
		switch (type) {
		case ConfirmationDialog.CONFIRM_DELETE_DB:
			Db.deleteDb();
			break;
		case ConfirmationDialog.CONFIRM_RUN_TESTS:
			loadTestsInBg();
			break;
		default:
			super.onConfirmed(type);
			break;
		}
	}	
	
	@Override
	public void onEditFXFunctionInput(final FXFunctionInput input, final String inputValue, final int inputUnitID, final int displayUnitId, final int index, final FXCompositionData data) {

		String defaultValue = null;
		
		// The numeric id and any unit the library resolves get "0.0", the integer id gets "0", and
		// anything else gets no default. Because the unit check comes first, an integer id that
		// unitForId also resolves gets "0.0".
		if (inputUnitID == FXLibrary.FXUnitIdType.FXNumUnitId.getVal() || FXLibrary.get().unitForId(inputUnitID) != null) {
			defaultValue = "0.0";
		} else if (inputUnitID == FXLibrary.FXUnitIdType.FXIntUnitId.getVal()) {
			defaultValue = "0";
		}
		
		// The context is flagged as composition input whenever the input carries a composition.
		final FXEditValueViewContext context = new FXEditValueViewContext(input, defaultValue, index, input.getComposition() != null, data);
		editFXFunctionInput(context, inputValue, inputUnitID, displayUnitId);
	}
	
	@Override
	public void onEditFXFunctionOutput(final FXFunctionOutput output, final String outputValue, final int outputUnitID, final int index) {
		final FXEditValueViewContext context = new FXEditValueViewContext(output, index);
		editFXFunctionOutput(context, outputValue, outputUnitID);
	}
	
	@Override
	public void onEditFXComposition(
			final String _name, 
			final String _text, 
			final String _desc,
			final FXComposition _comp, 
			final boolean _isinput, 
			final int _index,
			final FXCompositionData _compData)
	{
		final FXCompositionViewContext context = new FXCompositionViewContext(_name,_text,_desc,_comp,_isinput,_index,
				FXCompositionViewContext.FUNCTION_MODE);
		editFXComposition(context, _compData);
	}

	@Override
	public Exception executeRequest(final int requestType, final Object obj) {
		try {
			Thread.sleep(Constants.DEBUG_THREAD_SLEEP_MS);
		} catch (final NullPointerException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		Exception e;

		switch (requestType) {
		case TASK_RUN_TESTS:
			Log.d(TAG, "running tests");
			// Tests read FunctionTests.xml from the app's private files directory.
			final String filename = getFilesDir().getPath()+"/FunctionTests.xml";
			final boolean result = FXLibrary.get().runAllTests(filename);
			Log.d(TAG,"running tests finished:"+result);
			
			// A null return means the tests passed. Any non-null exception makes onRequestResult
			// report failure.
			e = result ? null : new LibraryTestsFailedException();
			break;
		default:
			e = super.executeRequest(requestType, obj);
			break;
		}

		return e;
	}
	
	@Override
	public void onRequestResult(final Exception result, final int requestType) {
		switch (requestType) {
		case TASK_RUN_TESTS:
			final DialogFragment progress = (DialogFragment) getFragmentManager().findFragmentByTag("ProgressDialogFragment");
			// The dialog may already be gone, and the result may arrive after state was saved,
			// hence the null check and the state-loss-tolerant dismiss.
			if (progress != null)
				progress.dismissAllowingStateLoss();

			if (result != null)
				showErrorDialog("Tests failed", "unfortunately running the tests failed. See the log for details", "ok", null, null);
			else
				showErrorDialog("Tests Succes", "Tests executed succesfully. See the log for details", "ok", null, null);

			break;
		}
		// The superclass sees every result, TASK_RUN_TESTS included.
		super.onRequestResult(result, requestType);
	}
}
