/*
 * Lists the categories in the home screen and opens a category screen when a row is tapped.
 * onCreateView builds the list with a spacer header and wires it to RBPCategoriesAdapter, which is
 * backed by the fragment's own categories list. onResume loads categories from the database
 * manager only while that list is empty. The load fills the shared list in place and notifies the
 * adapter.
 */
package com.cyvofen.android.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.category.RBSCategory;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.category.RBPCategoryActivity;
import com.cyvofen.android.ui.controls.RBPCollectionViewScrolling;
import com.cyvofen.android.ui.controls.RBPListView;

import java.util.ArrayList;
import java.util.List;

/**
 * CyvoFen Categories Fragment.
 * 
 */
public class RBPCategoriesFragment extends RBPBaseSupportFragment {

	/**
	 * The adapter reads this same list instance, so it must be changed in place and never
	 * replaced.
	 */
	private List<RBSCategory> categories = new ArrayList<RBSCategory>();
	private RBPCategoriesAdapter categoriesAdapter;
	private AbsListView mainList;
	private View view;

	public RBPCategoriesFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_categories, container, false);

		mainList = (AbsListView) view.findViewById(R.id.categoriesList);
		categoriesAdapter = new RBPCategoriesAdapter(getActivity(),
				R.id.nameText, categories);

		int ACTION_BAR_HEIGHT = (int) getResources().getDimension(R.dimen.actionbar_height);
		int TAB_INDICATOR_HEIGHT = (int) getResources().getDimension(R.dimen.tabindicator_height);
		// The spacer is two action-bar heights plus the tab indicator. With a 56 px action bar and
		// a 4 px indicator, that gives 56*2 + 4 = 116 px.
		int HEADER_HEIGHT = ACTION_BAR_HEIGHT*2 + TAB_INDICATOR_HEIGHT;

		// Put padding on header to get the action bar overlay effect
		LinearLayout viewHeader = new LinearLayout(getBaseSupportActivity());
		viewHeader.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, HEADER_HEIGHT);
		viewHeader.setLayoutParams(lp);

		if (mainList instanceof RBPListView) {
			RBPListView listView = (RBPListView) mainList;
			// The header is added before setAdapter and is marked not selectable, so taps on the
			// spacer do not reach the click listener as a category.
			listView.addHeaderView(viewHeader, null, false);
		}

		mainList.setAdapter(categoriesAdapter);

		// Scroll coupling with the home fragment is set up only when a home fragment exists and
		// the list is the custom list type.
		if (getHomeFragment() != null) {
			if (mainList instanceof RBPListView) {
				getHomeFragment().setupScrollBehavior((RBPCollectionViewScrolling) mainList, null);
			}
		}

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition counts the header row, so the item it returns lines up with
				// the clicked row.
				RBSCategory category = (RBSCategory) mainList
						.getItemAtPosition(position);

				Intent intent = RBPCategoryActivity.createStartActivityIntent(
						getActivity(), category);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only an empty list triggers a load, so each resume retries after a failed or empty load
		// and skips the load once data is present.
		if (categories == null || categories.size()==0) {
			retrieveCategories();
		}
	}

	/**
	 * Get Categories from Manager.
	 */
	private void retrieveCategories() {
		RBPApplication.getInstance().getDatabaseManager()
				.categories(new RBSBaseManager.Listener<List<RBSCategory>>() {

					@Override
					public void onSuccess(List<RBSCategory> results) {
						// Clearing first makes a repeated success replace the rows instead of
						// duplicating them.
						categories.clear();
						categories.addAll(results);
						categoriesAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(RennozoException ex) {
						handleException(ex, false);
					}
				});
	}
}
