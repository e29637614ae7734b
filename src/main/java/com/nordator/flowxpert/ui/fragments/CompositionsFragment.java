package com.nordator.flowxpert.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.db.Db;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.io.async.DbRequestTask;
import com.nordator.flowxpert.io.async.IDbRequestListener;
import com.nordator.flowxpert.io.managers.CompositionsManager;
import com.nordator.flowxpert.ui.adapters.CompositionsListAdapter;
import com.nordator.flowxpert.ui.custom.EnhancedListView;
import com.nordator.flowxpert.utils.Constants;

import java.util.ArrayList;
import java.util.List;

// Lists saved compositions, either to load one or to edit/delete them
public class CompositionsFragment extends FlowXpertFragment implements IDbRequestListener {
	private static final String TAG = CompositionsFragment.class.getSimpleName();
	
	/**
	 * Bundle keys. COMP holds a parcelable FXComposition, and MODE holds a boolean where true
	 * means select-to-load and false means edit.
	 */
	public static final String ARG_COMPOSITIONS_COMP = "arg_compositions_comp";
	public static final String ARG_COMPOSITIONS_MODE = "arg_compositions_mode";
	
	// request types for database operations
	private static final int MODE_DELETE = 0;
	private static final int MODE_UNDO   = 1;
	private static final int MODE_LOAD   = 2;
	/**
	 * Request types passed to DbRequestTask and handed back to executeRequest and onRequestResult.
	 * RELOAD saves the given composition and then queues a fresh LOAD.
	 */
	private static final int MODE_RELOAD = 3;

	// the visible and swipable list view
	private EnhancedListView mListView;
	
	// data adapter for the list view
	private CompositionsListAdapter mAdapter;
	
	// FXComposition used when selecting a composition to be modified
	private FXComposition mComposition;
	
	// list of FlowXpert Compositions currently used in the list view
	private List<FXCompositionData> mCompositionsData;
	
	// Callbacks for activities that use this fragment
	private Callbacks mCallbacks;
	
	// Temporary store of removed items
	private List<FXCompositionData> mDeletedCompositionsData;
	
	// View to display in case the list of items is empty
	private View mEmptyView;
	private TextView mTitle;
	
	// specifies if the view is used to load or edit saved compositions
	private boolean mSelectMode;
	
	// Interface for selecting the composition to be loaded or edit on the menu
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onCompositionDataSelected(FXCompositionData compositionToLoad) {
			
		}

		@Override
		public void onCompositionDataSelectedForEditing(FXCompositionData compositionToEdit, FXComposition fxcomp) {
			
		}
	};
	
	// listener interface for delete item list operations
	public interface ListDeleteClicker {
		public void onDeleteItem(int position);
	}
	
	public interface Callbacks {
		public void onCompositionDataSelected(FXCompositionData compositonData);
		public void onCompositionDataSelectedForEditing(FXCompositionData compositionData, FXComposition fxcomp);
	}
	
	// click listener for compositions inside the list view
	private AdapterView.OnItemClickListener mCompositionClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mCompositionsData directly, which is the list refreshUI hands
			// to the adapter. mSelectMode decides whether the pick is for loading or for editing.
			FXCompositionData selectedComposition = mCompositionsData.get(position);
			if (mSelectMode) {
				mCallbacks.onCompositionDataSelected(selectedComposition);
			} else {
				mCallbacks.onCompositionDataSelectedForEditing(selectedComposition, mComposition);
			}
		}
	}; 
	
	public CompositionsFragment() {
		Log.d(TAG, "CompositionsFragment Constructor");
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // super.onAttach runs first and already requires FlowXpertFragment.Callbacks, so the
            // activity must implement both interfaces.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // mCallbacks has no initial value, so it stays null until this line runs.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The add, done and edit items are shown or hidden by mode in onPrepareOptionsMenu.
    	setHasOptionsMenu(true);
    	
    	if (this.getArguments() != null) {
    		// Without arguments, mComposition stays null and mSelectMode stays false, which is
    		// edit mode.
    		mComposition = (FXComposition) this.getArguments().getParcelable(ARG_COMPOSITIONS_COMP);
    		mSelectMode = this.getArguments().getBoolean(ARG_COMPOSITIONS_MODE);
    	}
    }

    @Override
    public void onResume() {
    	// This uses mTitle and mListView, so it relies on onCreateView having run.
    	updateEditMode();
    	super.onResume();
    }
    
    @Override
    public void onStop() {
    	if (mListView != null) {
    		// Drop pending undo entries first, so nothing can be restored after deleteItems sends
    		// the deletions.
    		mListView.discardUndo();
    	}
    
    	// Swiped items are only removed from the database here, when the fragment stops.
    	deleteItems();
    	
    	super.onStop();
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_load_composition, container, false);
    	
    	// Inflated separately and added hidden; refreshUI makes it the list's empty view when there
    	// is no data.
    	mEmptyView = inflater.inflate(R.layout.empty_compositions_view, container, false);
    	mEmptyView.setVisibility(View.GONE);
    	((ViewGroup) view).addView(mEmptyView);
    	
    	// retrieve and bind views from the fragment 
    	mTitle = (TextView) view.findViewById(R.id.compositions_title);
    	
    	mListView = (EnhancedListView) view.findViewById(R.id.compositions_list);
		mListView.setOnItemClickListener(mCompositionClickListener);
		// Stays hidden until updateEditMode or refreshUI makes it visible.
		mListView.setVisibility(View.GONE);
    	
    	return view;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	loadCompositionsData();
    	
    	updateEditMode();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_compositions_load_edit, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	MenuItem addItem = menu.findItem(R.id.add_new_composition);
    	MenuItem doneItem = menu.findItem(R.id.done_edit_composition);
    	MenuItem editItem = menu.findItem(R.id.edit_composition);

    	// Add and done are shown only in edit mode. Edit is shown only in select mode.
    	addItem.setVisible(!mSelectMode);
    	
    	doneItem.setVisible(!mSelectMode);
    	
    	// By switching from "edit" to "done" the 
    	// edit item must be hidden, and the done item shown
    	editItem.setVisible(mSelectMode);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	switch (item.getItemId()) {
    	case R.id.done_edit_composition:
    		setEditing(false);
    		break;
    	case R.id.add_new_composition:
    		addNewComposition();
    		break;
    	case R.id.edit_composition:
    		setEditing(true);
    		break;
    	default:
    		handled = super.onOptionsItemSelected(item);
    	}
    	return handled;
    }
    
    /**
     * loadCompositionsData: makes a database request when the screen
     * enters this state.
     */
    private void loadCompositionsData() {
    	// Queries only when nothing is cached. MODE_RELOAD clears the cache first to force a new
    	// load.
    	if (mCompositionsData == null) {
			DbRequestTask task = new DbRequestTask(this, MODE_LOAD);
			task.execute();
		}
    }
    
    /**
     * updateEditMode: updates appearance and functionality of the fragment based
     * in its current mode
     */
    private void updateEditMode() {
    	if (mSelectMode) {
    		setActionbarTitle("Compositions", "select to load");
    		mTitle.setText(R.string.load_composition_title);
    	} else {
    		setActionbarTitle("Compositions", "select to edit");
    		mTitle.setText(R.string.edit_composition_title);
    	}
    	
    	// This list view is setup to allow complete freedom on how the deletion should be done
    	mListView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
		mListView.setRequireTouchBeforeDismiss(false);
		// The undo popup hides after 2000 ms.
		mListView.setUndoHideDelay(Constants.AUTO_HIDE_DELAY_UNDO_MS);
		mListView.setUndoStyle(EnhancedListView.UndoStyle.MULTILEVEL_POPUP);
		mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
			
			@Override
			public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
				// Keep the item before removing it, so undo can reinsert it at the same position
				// and the popup can show its name.
				final FXCompositionData item = mAdapter.getItem(position);
            	mAdapter.remove(position);
            	
            	// Save the removed items in a temporary list,
            	// this will ensure that the actual deletetion is done
            	// only when the activity get closed
            	if (mDeletedCompositionsData == null) {
            		mDeletedCompositionsData = new ArrayList<FXCompositionData>();
            	}
            	// The newest dismissal goes to index 0, and undo() removes index 0, so undos must
            	// come in reverse order of dismissal.
            	mDeletedCompositionsData.add(0, item);
            	
            	// return the delete behaviour when used with the undo pop up window
            	return new EnhancedListView.Undoable() {
					@Override
					public void undo() {
						try {
							mAdapter.insert(item, position);
							mDeletedCompositionsData.remove(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public String getTitle() {
						return item.getName();
					}};
			}
		});
    
		// Disable or enable the swipe feature depending on mode
		if (mSelectMode) {
			// In select mode the list is for loading, so swiping cannot delete.
			mListView.disableSwipeToDismiss();
		} else {
			mListView.enableSwipeToDismiss();
		}
		
		mListView.setVisibility(View.VISIBLE);
    	// Rebuilds the menu so onPrepareOptionsMenu reflects mSelectMode.
    	getActivity().invalidateOptionsMenu();
    }
    
    /**
     * DeleteItems: if items were added to the deleted list then
     * this takes care of removing them from the database
     */
    private void deleteItems() {
    	if (mDeletedCompositionsData != null) {
    		for (FXCompositionData toDelete : mDeletedCompositionsData) {
    			if (toDelete != null) {
    				// Each non-null entry gets its own background delete task, and null entries
    				// are skipped.
    				showProgress(getString(R.string.loading_compositions));
    				DbRequestTask task = new DbRequestTask(this, MODE_DELETE, toDelete);
        			task.execute();
    			}
    		}
    		mDeletedCompositionsData.clear();
    	}
    }
    
    /**
     * addNewComposition: creates a new composition and triggers
     * the edit action for that composition
     */
    private void addNewComposition() {
    	// Creates and stores an empty composition under a generated unique name, then opens it for
    	// editing.
    	FXCompositionData fcompdata = CompositionsManager.get().saveComposition(null, CompositionsManager.get().generateUniqueCompositionName());
    	// The list is read again, so that it holds the new composition.
    	mCompositionsData = CompositionsManager.get().loadNamedCompositions(mComposition.getType());
    	loadCompositionsData();
    	refreshUI();
    	
    	mCallbacks.onCompositionDataSelectedForEditing(fcompdata, mComposition);
    }
    
    /**
     * setEditing: triggers when the edit option is selected
     * or when the done option is selected
     */
    private void setEditing(boolean selectMode) {
    	// The flag is inverted. setEditing(true) sets mSelectMode to false (edit), and
    	// setEditing(false) sets it to true (select).
    	mSelectMode = !selectMode;
    	
    	updateEditMode();
    	refreshUI();
    }
    
    /**
     * refreshUI: updates the uI displayed on screen 
     */
    private void refreshUI() {
    	// Returns early when detached, for example when a database result arrives after the
    	// activity is gone.
    	if (getActivity() == null) return;
    	
    	// A new adapter is built on every refresh over the current mCompositionsData, which may be
    	// null.
    	mAdapter = new CompositionsListAdapter(getActivity(), R.layout.list_item_single_composition,
				 mCompositionsData, new ListDeleteClicker() {
					@Override
					public void onDeleteItem(int position) {
						// The delete button goes through the list view, so it follows the same
						// dismiss and undo path as a swipe.
						mListView.delete(position);
					}
				});
	    mAdapter.setMode(mSelectMode);
		mListView.setAdapter(mAdapter);
    	
    	// The empty view is set only when there is no list or the list has no items.
    	if (mCompositionsData == null || (mCompositionsData != null && mCompositionsData.size() <= 0)) {
    		mListView.setEmptyView(mEmptyView);
    	}
    	
    	mListView.setVisibility(View.VISIBLE);
    	
    	hideProgress();
    }
    
    /* Implements from "IDbRequestListener" */
    
    @Override
	public Exception executeRequest(int requestType, Object payload) {
		try {
        	Thread.sleep(Constants.DEBUG_THREAD_SLEEP_MS);
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        // Unknown request types do nothing. Every path returns null.
        switch (requestType) {
        case MODE_DELETE:
        	CompositionsManager.get().deleteComposition((FXCompositionData) payload);
        	break;
        case MODE_UNDO:
        	Db.saveCompositionData((FXCompositionData) payload);
        	break;
        case MODE_LOAD:
        	mCompositionsData = CompositionsManager.get().loadNamedCompositions(mComposition.getType());
        	break;
        case MODE_RELOAD:
        	CompositionsManager.get().updateComposition((FXCompositionData) payload);
        	// Clearing the cache lets loadCompositionsData queue a new MODE_LOAD, and its result
        	// refreshes the list.
        	mCompositionsData = null;
        	loadCompositionsData();
        	break;
        }
        return null;
	}
	
    @Override
	public void onRequestResult(Exception result, int requestType) {
		if (result != null) {
			showErrorAlert("Error", result.getLocalizedMessage(), getString(android.R.string.ok));
		} else {
			// Only a finished load rebuilds the list; a finished delete hides its progress.
			if (requestType == MODE_LOAD) {
				refreshUI();
			} else if (requestType == MODE_DELETE && getView() != null) {
				hideProgress();
			}
		}
	}

	public void reloadCompositions(FXCompositionData cdata) {
		// Reloading always leaves the screen in select mode.
		setEditing(false);
    	showProgress(getString(R.string.loading_compositions));
    	DbRequestTask task = new DbRequestTask(this, MODE_RELOAD, cdata);
		task.execute();
	}
}
