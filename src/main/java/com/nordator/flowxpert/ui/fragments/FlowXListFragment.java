package com.nordator.flowxpert.ui.fragments;

import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.SearchView;

import com.nordator.flowxpert.R;

/**
 * Base of the category and function lists: a framework ListFragment with its default content
 * view, whose options menu holds search, the unit selector, clear database and run tests.
 */
public class FlowXListFragment extends ListFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_category_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }
}
