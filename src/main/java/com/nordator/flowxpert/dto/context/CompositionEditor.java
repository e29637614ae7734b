/*
 * Drives a screen that edits the values of one composition's components. It keeps the composition
 * data in mData next to a view context that supplies the composition definition and the view mode.
 * Every outward event goes to the host Context through Callbacks. Row events arrive from the list
 * adapter, and edited values come back through onCompositionUpdated. initView must run before the
 * refresh paths, because it binds the list, header and footer views they write to. Changes are
 * stored through CompositionsManager, and in function mode an edit to a named composition replaces
 * mData with an unnamed copy.
 */
package com.nordator.flowxpert.dto.context;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nordator.flowxpert.R;
import com.nordator.flowxpert.dto.FXComponent;
import com.nordator.flowxpert.dto.FXComponentData;
import com.nordator.flowxpert.dto.FXComposition;
import com.nordator.flowxpert.dto.FXCompositionData;
import com.nordator.flowxpert.io.managers.CompositionsManager;
import com.nordator.flowxpert.ui.adapters.EditCompositionsListAdapter;

public class CompositionEditor implements EditCompositionsListAdapter.IEditCompositionListener {

    public static final String ARG_COMP_CONTEXT = "arg_fxeditcomp_context";
    public static final String ARG_COMP_DATA = "arg_fxeditcomp_data";

    private static final String TAG = CompositionEditor.class.getSimpleName();
    private FXCompositionViewContext mContext;
    private Callbacks mCallbacks;
    private ListView      mList;
    private FXCompositionData mData;
    private TextView mTitle;
    private TextView mType;
    private TextView mTotal;

    private Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onLoadComposition(FXComposition aSavedComposition) {
            // do surprisingly nothing
        };

        @Override
        public void onSaveComposition(String aComposition, boolean aIsSaveAs) {
            // do surprisingly nothing
        };

        @Override
        public void onEditCompositions(FXComposition aCurrentComposition) {
            // do surprisingly nothing
        }

        @Override
        public void onEditComponentValue(FXComponent aComponent, String aInitialComponentValue, int aIndex) {
            // do surprisingly nothing
        }

        @Override
        public void onShowRenameCompositionPromptWithName(String aNewNameEntry) {
            // do surprisingly nothing
        }

        @Override
        public void onShowOverwriteCompositionPromptWithName(String aDesiredCompositeName) {
            // do surprisingly nothing
        }

        @Override
        public void onRenameComposition(String newName) {
            // do surprisingly nothing
        }

        @Override
        public void updateActionButtons() {
            // do surprisingly nothing
        }
    };

    /**
     * Implemented by the host Context; the constructor rejects any context that does not implement
     * it.
     */
    public interface Callbacks {
        public void onLoadComposition(FXComposition aSavedComposition);
        public void onSaveComposition(String aComposition, boolean aIsSaveAs);
        public void onEditCompositions(FXComposition aCurrentComposition);
        public void onEditComponentValue(FXComponent aComponent, String aInitialComponentValue, int aIndex);
        public void onShowRenameCompositionPromptWithName(String aNewNameEntry);
        public void onShowOverwriteCompositionPromptWithName(String aDesiredCompositeName);
        public void onRenameComposition(String newName);
        public void updateActionButtons();
    }

    /**
     * Throws IllegalArgumentException when aContext does not implement Callbacks, so every later
     * mCallbacks call has a receiver. The views stay unbound until initView.
     */
    public CompositionEditor(Context aContext, FXCompositionViewContext editValueViewContext, FXCompositionData compositionData) {
        try {
            mCallbacks = (Callbacks) aContext;
        } catch (ClassCastException e) {
            throw new java.lang.IllegalArgumentException("Context must implement CompositionEditor.Callbacks");
        }

        mContext = editValueViewContext;
        mData = compositionData;
    }

    public View initView(View aView, View aHeader, View aFooter)
    {
        // With no view context nothing is bound and the view is returned as is; the view fields
        // then stay null for the name and refresh paths.
        if(mContext != null)
        {
            mList = (ListView)aView.findViewById(R.id.edit_compositions_list);
            mTitle = (TextView)aHeader.findViewById(R.id.edit_composition_title);
            mType = (TextView)aHeader.findViewById(R.id.edit_composition_type);
            mTotal = (TextView) aFooter.findViewById(R.id.edit_composition_value);
            mTitle.setText(mContext.getText());
            // updateCompositionName also lets the host refresh its action buttons; refreshUI then
            // repeats the name section and fills the total and the list.
            updateCompositionName();
            refreshUI();
        }

        return aView;

    }

    private void updateCompositionName()
    {
        updateNameSection();
        mCallbacks.updateActionButtons();
    }

    private void updateNameSection()
    {
        // Function mode shows a placeholder label for an empty name and the name itself otherwise;
        // any other mode puts the name into the type label and clears the title.
        if(mContext.getViewMode() == FXCompositionViewContext.FUNCTION_MODE)
        {
            if(mData.getName().length() <= 0)
            {
                mType.setText(R.string.unnamed_composition);
                mTitle.setText("");
            }
            else
            {
                mType.setText(R.string.selected_composition);
                mTitle.setText(mData.getName());
            }
        }
        else
        {
            mType.setText("Modify composition: "+mData.getName());
            mTitle.setText("");
        }
    }

    private void refreshUI()
    {
        updateNameSection();
        // The composition definition computes the total from the current data, so this runs on
        // every refresh after a value change.
        mTotal.setText(mContext.getComposition().displayStringFromDataTotal(mData));
        // A new adapter is built over mData's component list each time, so the rows also follow a
        // replaced mData.
        EditCompositionsListAdapter adapter = new EditCompositionsListAdapter(this, mList.getContext(), R.layout.list_item_composition, mData.getComponents(), mContext.getComposition());
        mList.setAdapter(adapter);
    }

    private FXComponent componentAtRowIndex(int aIndex)
    {
        FXComponent component = null;
        // Valid rows run from 0 to the component count minus one; with 5 components, rows -1 and 5
        // both log an error and yield null.
        if(!(aIndex < 0 || aIndex >= mContext.getComposition().getComponentsCount()))
        {
            component = mContext.getComposition().getComponent(aIndex);
        }
        else
        {
            Log.e(TAG, "Invalid row-index specified");
        }

        return component;
    }

    /**
     * Matches the row's component index against each data entry's index, and the first match wins;
     * an invalid row or a component with no entry gives 0.
     */
    private double componentValueAtRowIndex(int aIndex)
    {
        double value = 0.f;
        FXComponent component = componentAtRowIndex(aIndex);
        if(component != null)
        {
            for (FXComponentData compData : mData.getComponents())
            {
                if(compData.getIndex() == component.getIndex())
                {
                    value = compData.getValue();
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Same lookup as componentValueAtRowIndex, but it returns the entry. With aCreateIfNotExists,
     * a missing entry is appended to mData with value 0 through the view context. The row must be
     * in range.
     */
    private FXComponentData componentDataAtRowIndex(int aIndex, boolean aCreateIfNotExists)
    {
        FXComponentData returnData = null;

        FXComponent component = componentAtRowIndex(aIndex);
        for (FXComponentData compData : mData.getComponents())
        {
            if(compData.getIndex() == component.getIndex())
            {
                returnData = compData;
                break;
            }
        }

        if(returnData == null && aCreateIfNotExists)
        {
            returnData = mContext.addComponentToComposition(mData, component.getIndex(), 0.f);
        }

        return returnData;
    }

    /**
     * Packs the view context and the current, possibly replaced, mData under "edit_comp_ctx" and
     * "edit_comp_data".
     */
    public Intent getResultIntent() {

        Intent intent = new Intent();
        intent.putExtra("edit_comp_ctx", mContext);
        intent.putExtra("edit_comp_data", mData);

        return intent;
    }

    public void loadComposition() {

        mCallbacks.onLoadComposition(mContext.getComposition());
    }

    public void saveComposition(boolean aIsSaveAs) {
        // A plain save passes an empty name, and save-as passes the current name.
        mCallbacks.onSaveComposition(aIsSaveAs ? mData.getName() : "", aIsSaveAs);
    }

    public void editCompositions() {

        mCallbacks.onEditCompositions(mContext.getComposition());
    }

    public void renameComposition() {

        mCallbacks.onRenameComposition(mData.getName());
    }

    /**
     * Replaces the data wholesale and redraws the view; the name section updates, but the host's
     * action buttons are not refreshed.
     */
    public void onCompositionLoaded(FXCompositionData aLoadedComposition)
    {
        mData = aLoadedComposition;
        refreshUI();
    }

    /**
     * Applies text entered for the row aContext.getIndex(). A missing entry is first created with
     * 0, then the row's component parses the text. Nothing else happens when the parsed value
     * equals the stored one. The same row number is the position given to
     * updateComponentsObjectAtIndex.
     */
    public void onCompositionUpdated(String aNewValue, int aUnitId, FXEditValueViewContext aContext)
    {
        FXComponent component = componentAtRowIndex(aContext.getIndex());
        FXComponentData data = componentDataAtRowIndex(aContext.getIndex(), true);
        double dvalue = component.doubleFromString(aNewValue);
        if(data.getValue() != dvalue)
        {
            data.setValue(dvalue);
            if(mContext.getViewMode() == FXCompositionViewContext.FUNCTION_MODE)
            {
                // Named means non-empty and not "Unnamed Composition". Setting row 1 of "Air" to
                // 21 writes 21 into the entry, then mData becomes the manager's unnamed copy, with
                // no updateComposition call here; an unnamed composition is updated in place.
                boolean replaceComposition = mData.getName().length() > 0 && !mData.getName().equals("Unnamed Composition");
                if (replaceComposition)
                {
                    // a named composition is edited as an unnamed copy
                    mData.updateComponentsObjectAtIndex(data, aContext.getIndex());

                    mData = CompositionsManager.get().createUnnamedComposition(mData);
                }
                else
                {
                    mData.updateComponentsObjectAtIndex(data, aContext.getIndex());
                    CompositionsManager.get().updateComposition(mData);
                }

                refreshUI();
            }
            else
            {
                // Outside function mode the composition is updated in place whatever its name.
                mData.updateComponentsObjectAtIndex(data, aContext.getIndex());
                CompositionsManager.get().updateComposition(mData);
                refreshUI();
            }
        }
    }

    /**
     * A name hit counts as unique only when the manager returns this very mData object, by
     * reference, so renaming to the current name succeeds. On success the manager's returned
     * object replaces mData before the name and buttons refresh. On a clash, a rename prompts
     * again with the old name, while a save offers to overwrite the chosen name.
     */
    public void onRequestToRenameCompositionTo(String aCompositionName, boolean isRenaming)
    {
        // check if it's unique
        FXCompositionData loadedComp = CompositionsManager.get().loadCompositionForName(aCompositionName);
        if (loadedComp == null || (loadedComp == mData))
        {
            if (isRenaming)
            {
                mData.setName(aCompositionName);
                mData = CompositionsManager.get().renameComposition(mData, aCompositionName);
            }
            else
            {
                mData.setName(aCompositionName);
                mData = CompositionsManager.get().saveComposition(mData, aCompositionName);
            }
            updateCompositionName();
        }
        else
        {
            if (isRenaming)
            {
                mCallbacks.onShowRenameCompositionPromptWithName(mData.getName());
            }
            else
            {
                mCallbacks.onShowOverwriteCompositionPromptWithName(aCompositionName);
            }
        }
    }

    public void onOverwriteComposition(String aNewname)
    {
        // A stored composition named aNewname must exist here.
        FXCompositionData compToOverwrite = CompositionsManager.get().loadCompositionForName(aNewname);
        for (FXComponentData componentData : compToOverwrite.getComponents())
        {
            // Each target entry takes the current value found by using its component index as a
            // row number; an entry whose row has no data in mData gets 0.
            componentData.setValue(componentValueAtRowIndex(componentData.getIndex()));
        }
        // Entries present only in mData are then appended to the target with their own values, so
        // the target ends up with the union of both component sets.
        for (FXComponentData componentData : mData.getComponents())
        {
            boolean foundComponent = false;
            for (FXComponentData overwriteComponent : compToOverwrite.getComponents())
            {
                if(overwriteComponent.getIndex() == componentData.getIndex())
                {
                    foundComponent = true;
                }
            }

            if(!foundComponent)
            {
                CompositionsManager.get().addComponentToComposition(compToOverwrite, componentData.getIndex(), componentData.getValue());
            }
        }

        compToOverwrite.setName(aNewname);

        // An unnamed working composition is deleted from the manager before the target takes its
        // place; a named one stays stored.
        if(mData.getName().length() == 0)
        {
            CompositionsManager.get().deleteComposition(mData);
            mData = null;
        }
        mData = compToOverwrite;
        updateCompositionName();

        // The merged target is stored only after it has become mData and the name display has
        // refreshed.
        CompositionsManager.get().updateComposition(mData);
    }

    public String getCompositionDisplayName() {
        return mData != null ? mData.getName() : "";
    }

    public int getSaveTitle() {

        // A composition named "Air" gets save_composition_as, and an empty name gets
        // save_composition.
        return mData.getName().length() > 0 ? R.string.save_composition_as : R.string.save_composition;
    }

    public boolean showRenameOption() {

        // Rename is offered in function mode only for a named composition, in any other mode
        // always, and never without a view context.
        boolean show = false;
        if (mContext != null) {

            if (mContext.getViewMode() == FXCompositionViewContext.FUNCTION_MODE) {

                if (mData.getName().length() > 0) {
                    show = true;
                }
            }
            else {
                show = true;
            }
        }

        return show;
    }

    public boolean showLoadOption() {
        // Load, save and edit are offered only in function mode.
        return mContext != null ? mContext.getViewMode() == FXCompositionViewContext.FUNCTION_MODE : false;
    }

    public boolean showSaveOption() {
        return mContext != null ? mContext.getViewMode() == FXCompositionViewContext.FUNCTION_MODE : false;
    }

    public boolean showEditOption() {
        return mContext != null ? mContext.getViewMode() == FXCompositionViewContext.FUNCTION_MODE : false;
    }

    public boolean isSaveAs() {

        // True for a named composition unless the name starts with "New GAS Composition", so "New
        // GAS Composition 2" gives false.
        return mData.getName().length() > 0 && !mData.getName().startsWith("New GAS Composition");
    }

    public void onLoadNext(int aCurrentOrdinal, boolean aIsInput) {

        // Past the last row, componentAtRowIndex logs and returns null, so nothing opens. A stored
        // 0 becomes a null initial value, and any other value is formatted by the component. The
        // callback gets the component's own index, not the row.
        FXComponent nextComp = componentAtRowIndex(aCurrentOrdinal + 1);
        if(nextComp != null)
        {
            int index = nextComp.getIndex();
            double nextVaule = this.componentValueAtRowIndex(aCurrentOrdinal + 1);
            String nextValueString = nextVaule == 0 ? null: nextComp.stringFromDouble(nextVaule, true);
            mCallbacks.onEditComponentValue(nextComp, nextValueString, index);
        }
    }

    public void onLoadPrev(int aCurrentOrdinal, boolean aIsInput) {

        // Mirror of onLoadNext; from row 0, row -1 fails the range check and nothing opens.
        FXComponent prevComp = componentAtRowIndex(aCurrentOrdinal - 1);
        if(prevComp != null)
        {
            int index = prevComp.getIndex();
            double prevVaule = this.componentValueAtRowIndex(aCurrentOrdinal - 1);
            String prevValueString = prevVaule == 0 ? null: prevComp.stringFromDouble(prevVaule, true);
            mCallbacks.onEditComponentValue(prevComp, prevValueString, index);
        }
    }

    /**
     * Passes the adapter's row edit request to the host unchanged.
     */
    @Override
    public void onEditComponentValue(FXComponent aComponent, String aInitialComponentValue, int aIndex) {
        mCallbacks.onEditComponentValue(aComponent, aInitialComponentValue, aIndex);
    }
}
