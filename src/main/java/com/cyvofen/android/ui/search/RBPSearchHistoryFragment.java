/*
 * Lists past searches, newest first, below two header rows in one ListView. Tapping the first
 * header opens the barcode scanner through the host activity, and its result comes back under
 * REQUEST_CODE_SCAN. Tapping a history entry hands its barcode, or its name when it has none, to
 * the home activity's updateSearch. The list is reloaded from the store manager on every onResume,
 * so entries added elsewhere, such as by barcode searches, show up on return.
 */
package com.cyvofen.android.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.store.RBSSearchHistory;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.RBPGlobals;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.scanner.RBPScannerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RBPSearchHistoryFragment extends RBPBaseSupportFragment
{
    private View view;
    private ListView mainList;

    private RBPSearchHistoryAdapter searchAdapter;
    private List<RBSSearchHistory> searches = new ArrayList<RBSSearchHistory>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_searchhistory, container, false);

        mainList = (ListView)view.findViewById(R.id.mainList);

        searchAdapter = new RBPSearchHistoryAdapter(getActivity(), R.id.searchText, searches);

        // Both headers take list positions 0 and 1, so entries start at position 2, and
        // getItemAtPosition accounts for the offset.
        LinearLayout headerScanLayout = (LinearLayout)inflater.inflate(R.layout.header_searchscan, null, false);

        mainList.addHeaderView(headerScanLayout);

        LinearLayout headerLayout = (LinearLayout)inflater.inflate(R.layout.header_search, null, false);

        mainList.addHeaderView(headerLayout);
        mainList.setAdapter(searchAdapter);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Position 0 opens the scanner, and its result goes to the activity with request
                // code REQUEST_CODE_SCAN.
                if (position == 0)
                {
                    Intent intent = RBPScannerActivity.createStartActivityIntent(getBaseSupportActivity());
                    getBaseSupportActivity().startActivityForResult(intent, RBPGlobals.REQUEST_CODE_SCAN);
                }
                else
                {
                    // The second header yields null from getItemAtPosition, so a tap on it does
                    // nothing.
                    RBSSearchHistory search = (RBSSearchHistory)mainList.getItemAtPosition(position);
                    if (search != null && search.getName() != null && search.getName().length() > 0)
                    {
                        // The host must be an RBPHomeActivity for a history tap to start a search.
                        RBPHomeActivity activity = (RBPHomeActivity)getBaseSupportActivity();
                        if (activity != null)
                        {
                            // A scanned entry is searched again by its barcode, not by the product
                            // name stored with it.
                            String searchString = search.getEan() != null ? search.getEan() : search.getName();
                            activity.updateSearch(searchString);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ArrayList<RBSSearchHistory> existingSearches = RBPApplication.getInstance().getStoreManager().getSearchHistory();

        // Cleared first so repeated resumes do not duplicate entries.
        searches.clear();
        if (existingSearches != null)
        {
            // Reversed so the last stored entry comes first.
            Collections.reverse(existingSearches);
            searches.addAll(existingSearches);
        }

        searchAdapter.notifyDataSetChanged();
    }
}
