/*
 * Hosts the composition editing screen but leaves all editing to one CompositionEditor, built in
 * onCreate from a parcelable view context and composition data passed as arguments. onCreateView,
 * the menu handlers and the public forwarding methods all call into that same editor, so it must
 * exist before any of them run. The editor's state decides the menu: updateActionButtons makes the
 * platform rebuild it, and onPrepareOptionsMenu then asks the editor which of the load, save, edit
 * and rename items to show.
 */
package com.nordator.flowxpert.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.dto.context.CompositionEditor;
import com.nordator.flowxpert.dto.context.FXCompositionViewContext;
import com.nordator.flowxpert.dto.context.FXEditValueViewContext;
import com.nordator.flowxpert.ui.interfaces.IEditValue;

public class EditCompositionFragment extends FlowXpertFragment implements IEditValue {
	private static final String TAG = EditCompositionFragment.class.getSimpleName();
	
	private CompositionEditor mEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // The options menu is enabled and the editor built only when both the context and the
        // composition data arguments are present; with either key missing, mEditor stays null.
        if (getArguments().containsKey("arg_fxeditcomp_context") && getArguments().containsKey("arg_fxeditcomp_data")) {
        	setHasOptionsMenu(true);
        	
        	FXCompositionViewContext ctxt = (FXCompositionViewContext) getArguments().getParcelable("arg_fxeditcomp_context");
        	FXCompositionData reggeneratedComposition = (FXCompositionData) getArguments().getParcelable("arg_fxeditcomp_data");
        	
        	mEditor = new CompositionEditor(getActivity(), ctxt, reggeneratedComposition);
        }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_edit_composition, container, false);
    	View header = view.findViewById(R.id.comp_header);
    	View footer = view.findViewById(R.id.comp_footer);
    	// The editor fills the inflated layout using the header and footer views found here, and
    	// the view it returns becomes this fragment's view.
    	return mEditor.initView(view, header, footer);
    }
    
    /**
     * invalidateOptionsMenu makes the platform run onPrepareOptionsMenu again, so the item
     * visibility and the save title follow the editor's current state. It needs an attached
     * activity.
     */
    public void updateActionButtons(){
    	getActivity().invalidateOptionsMenu();
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.menu_composition_options, menu);
    }
    
    /**
     * Run every time the menu is re-created ({@link #updateActionButtons()}) and
     * is used to adjust buttons that are enabled or disabled based on current
     * state.
     */
    @Override
	public void onPrepareOptionsMenu(Menu menu) {
    	// Without an editor, the menu items keep the visibility given in the menu resource.
    	if (mEditor != null) {
    		MenuItem load = menu.findItem(R.id.load_composition);
        	load.setVisible(mEditor.showLoadOption());
        	
        	MenuItem save = menu.findItem(R.id.save_composition);
        	// The save item's title and visibility both come from the editor, so the same item
        	// shows whatever label the editor returns.
        	save.setTitle(mEditor.getSaveTitle());
        	save.setVisible(mEditor.showSaveOption());
        	
        	MenuItem edit = menu.findItem(R.id.edit_compositions);
        	edit.setVisible(mEditor.showEditOption());
        	
        	MenuItem rename = menu.findItem(R.id.rename_composition);
        	rename.setVisible(mEditor.showRenameOption());
    	} 	
    	super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.load_composition:
				loadComposition();
				break;
			case R.id.save_composition:
				// Save-as is requested only when the editor reports save-as and the displayed name
				// differs from the unnamed-composition string. For example, a still unnamed
				// composition in save-as state is saved with false.
				saveComposition(mEditor.isSaveAs() && !getString(R.string.unnamed_composition).equals(mEditor.getCompositionDisplayName()));
				break;
			case R.id.edit_compositions:
				editCompositions();
				break;
			case R.id.rename_composition:
				renameComposition();
				break;
		}
		// Handled items are not answered with true here; every case falls through to the
		// superclass result.
		return super.onOptionsItemSelected(item);
	}
	
    public void onCompositionLoaded(FXCompositionData fxcompdata) {
    	mEditor.onCompositionLoaded(fxcompdata);
    }
    
    /**
     * Logs the update, then passes the raw value, unit id and edit-value context to the editor
     * unchanged.
     */
    public void onCompositionUpdated(String raw, int unitId, FXEditValueViewContext editValContext) {
    	Log.d(TAG, "onCompositionUpdated -> raw:" + raw + " unitId:" + unitId + " context:" + editValContext);
    	mEditor.onCompositionUpdated(raw, unitId, editValContext);
    }
	
    private void loadComposition() {
    	mEditor.loadComposition();
    }
    
    private void saveComposition(boolean save_as) {
    	mEditor.saveComposition(save_as);
    }
    
    private void editCompositions() {
    	mEditor.editCompositions();
    }
    
    private void renameComposition() {
    	mEditor.renameComposition();
    }
	
	public Intent getResultIntent() {
		return mEditor.getResultIntent();
	}
	
	public void onRequestToRenameCompositionTo(String desiredCompositionName, boolean save_as) {
		mEditor.onRequestToRenameCompositionTo(desiredCompositionName, save_as);
	}
	
	public void onOverwriteComposition(String name) {
		mEditor.onOverwriteComposition(name);
	}

	/**
	 * The paging calls from IEditValue pass the position and the function-input flag straight to
	 * the editor.
	 */
	@Override
	public void onLoadNext(int pos, boolean areFunctionInputs) {
		mEditor.onLoadNext(pos, areFunctionInputs);
	}

	@Override
	public void onLoadPrev(int pos, boolean areFunctionInputs) {
		mEditor.onLoadPrev(pos, areFunctionInputs);
	}
}
