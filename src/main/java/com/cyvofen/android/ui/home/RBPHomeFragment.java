/*
 * Hosts the home screen: a search box and title bar on top, a tab bar with stores, deals,
 * categories and products tabs, and two child containers. Tab lists are swapped inside
 * fragmentContainer. Search, search history, refer, account, help and settings are placed into
 * mainContainer, mostly with a named back-stack entry so that a hide call can pop back to what was
 * there. The showingFavorites, viewingFeaturedStores and viewingRecentDeals flags together choose
 * which list a tab gets and what the browse-type toggle reads, so they must be set before the
 * display methods run. setupScrollBehavior slides the header bars off screen as a list scrolls,
 * and resetControlScrollOffsets puts them back.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.account.RBPMyAccountFragment;
import com.cyvofen.android.ui.controls.RBPCollectionViewScrolling;
import com.cyvofen.android.ui.controls.RBPTabIndicator;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.ui.favorites.RBPDealsByStoreFragment;
import com.cyvofen.android.ui.favorites.RBPProductsFragment;
import com.cyvofen.android.ui.help.RBPHelpFragment;
import com.cyvofen.android.ui.search.RBPSearchFragment;
import com.cyvofen.android.ui.search.RBPSearchHistoryFragment;
import com.cyvofen.android.ui.settings.RBPSettingsFragment;
import com.cyvofen.android.ui.share.RBPReferFragment;
import com.cyvofen.android.ui.tablet.RBPBrowseStoresActivity;
import com.cyvofen.android.ui.tablet.RBPDealsByStoreListActivity;

import java.util.HashSet;
import java.util.Set;

public class RBPHomeFragment extends RBPBaseSupportFragment {
    /**
     * Root of the inflated layout. Every later findViewById lookup goes through it, so the other
     * methods must run only after onCreateView has set it.
     */
    private View view;

    private TextView headerText;

    private TextView storesTabButton;
    private TextView dealsTabButton;
    private TextView categoriesTabButton;
    private TextView productsTabButton;
    /**
     * The tab drawn as selected. Handlers compare against it to skip reselection and to choose the
     * slide direction, so it must be updated only after the new tab's content is displayed.
     */
    private TextView currentTabButton;

    private EditText searchText;

    /**
     * fragmentContainer holds the tab lists, and mainContainer holds the overlay screens. The
     * isXVisible checks read mainContainer's visibility as well as the fragment it currently
     * holds.
     */
    private LinearLayout fragmentContainer;
    private LinearLayout mainContainer;

    /**
     * Moved vertically by the scroll listeners. The action bar moves by its own amount, while the
     * tab bar, tab indicator and main header always share one offset.
     */
    private View actionBarView;
    private View tabBarView;
    private View mainHeader;

    /**
     * Given a slot index by the tab handlers: 0 for stores, 1 for deals, and 2 for categories or
     * products.
     */
    private RBPTabIndicator tabIndicator;

    /**
     * These six fragments are created lazily and then reused by their getters. Favorite lists,
     * deals by store, products and the menu screens are instead built fresh on every getter call.
     */
    private RBPStoresFragment featuredStoresFragment = null;
    private RBPBrowseStoresFragment browseStoresFragment = null;
    private RBPCategoriesFragment categoriesFragment = null;
    private RBPDealsFragment featuredDealsFragment = null;
    /**
     * A null search or history field also means search is not shown: isSearchVisible and
     * isSearchHistoryVisible test it, and hideSearch resets both fields.
     */
    private RBPSearchFragment searchFragment = null;
    private RBPSearchHistoryFragment searchHistoryFragment = null;

    /**
     * While true, the search box and categories tab give way to a title and the products tab, and
     * the stores and deals tabs show favorite lists.
     */
    private boolean showingFavorites = false;
    // We keep track of the two possible views, featured and browse as well as recently viewed and by store
    private boolean viewingFeaturedStores = true;
    private boolean viewingRecentDeals = true;
    // Set while the search text is cleared programmatically so afterTextChanged skips the update
    private boolean clearingSearch = false;

    // Lists whose next scroll change must not move the header bars, because their offsets were just reset
    private Set<Integer> listsHavingScrollReset = new HashSet<Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching it to container, because the fragment framework
        // attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_home, container, false);

        headerText = (TextView)view.findViewById(R.id.headerText);
        storesTabButton = (TextView)view.findViewById(R.id.storesTabButton);
        dealsTabButton = (TextView)view.findViewById(R.id.dealsTabButton);
        categoriesTabButton = (TextView)view.findViewById(R.id.categoriesTabButton);
        productsTabButton = (TextView)view.findViewById(R.id.productsTabButton);
        // Stores is the starting tab, matching the featured stores list added just below.
        currentTabButton = storesTabButton;

        tabIndicator = (RBPTabIndicator)view.findViewById(R.id.tabIndicator);

        fragmentContainer = (LinearLayout)view.findViewById(R.id.fragmentContainer);
        mainContainer = (LinearLayout)view.findViewById(R.id.mainContainer);
        searchText = (EditText)view.findViewById(R.id.searchEditText);

        actionBarView = view.findViewById(R.id.actionBarLayout);
        tabBarView = view.findViewById(R.id.tabBarLayout);
        mainHeader = view.findViewById(R.id.mainHeader);

        // Only a layout with a fragment container gets the initial featured stores list; on
        // restore the child fragment manager has already re-added the shown list.
        if (view.findViewById(R.id.fragmentContainer) != null && savedInstanceState == null) {
            featuredStoresFragment = new RBPStoresFragment();
            getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, featuredStoresFragment).commit();
        }

        // The menu button in this layout is handed to the home activity as its drawer button. This
        // is skipped when getBaseSupportActivity returns null.
        RBPHomeActivity homeActivity = (RBPHomeActivity)getBaseSupportActivity();
        if (homeActivity != null) {
            RBPTextView drawerButton = (RBPTextView)view.findViewById(R.id.menuButton);
            homeActivity.setDrawerButton(drawerButton);
        }

        // Focusing the box opens search results or search history at once, depending on whether it
        // already holds text (see updateSearch).
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    updateSearch(searchText.getText().toString());
                }
            }
        });

        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearch(searchText.getText().toString());
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit reruns updateSearch, so typing shows results and deleting down to empty
            // switches to history. hideSearch sets clearingSearch before it clears the box, so
            // that one change is swallowed and does not reopen history.
            @Override
            public void afterTextChanged(Editable s) {
                if (clearingSearch) {
                    clearingSearch = false;
                } else {
                    updateSearch(s.toString());
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Accepts either a hardware Enter key-down or the IME action whose id is the
                // searchAction integer resource. A non-empty term is recorded in the store
                // manager's search history before the search runs. The keyboard is hidden and the
                // event consumed even when the box is empty.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) ||
                        (actionId == getResources().getInteger(R.integer.searchAction))) {

                    String searchTerm = searchText.getText().toString();
                    if ((searchTerm != null) && (searchTerm.length() > 0)) {
                        RBPApplication.getInstance().getStoreManager().addSearchHistory(searchTerm, false, null);
                        updateSearch(searchTerm);
                    }
                    hideSearchKeyboard();
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTokenRefreshed() {
        super.onTokenRefreshed();

        try {
            // Both casts assume each container holds an RBPBaseSupportFragment. Any exception from
            // either lookup is caught and ends the method, so forwarding stops at that point.
            RBPBaseSupportFragment fragment = (RBPBaseSupportFragment)getChildFragmentManager().findFragmentById(R.id.mainContainer);
            if (fragment != null) {
                // Pass the token refresh on to the child fragments as well
                fragment.onTokenRefreshed();
            }

            fragment = (RBPBaseSupportFragment)getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (fragment != null) {
                fragment.onTokenRefreshed();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the currently visible fragment is the search then pass the result on to it
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof RBPSearchFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onLoginChange() {
        if ((getStoreManager().getUserToken() == null) && showingFavorites) {
            // Leave the favorites when the user has logged out
            setShowingFavorites(false);
        }

        // Only the two cached featured lists are notified, whether or not they are on screen.
        // Favorite lists are built fresh by their getters instead.
        if (featuredStoresFragment != null) {
            featuredStoresFragment.onLoginChange();
        }
        if (featuredDealsFragment != null) {
            featuredDealsFragment.onLoginChange();
        }
    }

    /**
     * Favorites takes precedence over the featured/browse choice. For example,
     * showingFavorites=true with viewingFeaturedStores=false still yields a new favorites list,
     * not the browse list.
     */
    public RBPBaseSupportFragment getStoresFragment() {
        return (showingFavorites) ? getFavoriteStoresFragment() : (viewingFeaturedStores) ? getFeaturedStoresFragment() : getBrowseStoresFragment();
    }

    /**
     * Built fresh with ARGUMENT_FAVORITES set on every call, so each switch into favorite stores
     * gets a new instance.
     */
    public RBPStoresFragment getFavoriteStoresFragment() {
        RBPStoresFragment favoriteStoresFragment = new RBPStoresFragment();
        Bundle args = new Bundle();
        args.putBoolean(RBPStoresFragment.ARGUMENT_FAVORITES, true);
        favoriteStoresFragment.setArguments(args);
        return favoriteStoresFragment;
    }

    /**
     * The same instance is removed and re-added as the user changes tabs, and onLoginChange
     * reaches it through this field.
     */
    public RBPStoresFragment getFeaturedStoresFragment() {
        if (featuredStoresFragment == null) {
            featuredStoresFragment = new RBPStoresFragment();
        }
        return featuredStoresFragment;
    }

    public RBPBrowseStoresFragment getBrowseStoresFragment() {
        if (browseStoresFragment == null) {
            browseStoresFragment = new RBPBrowseStoresFragment();
        }
        return browseStoresFragment;
    }

    public RBPCategoriesFragment getCategoriesFragment() {
        if (categoriesFragment == null) {
            categoriesFragment = new RBPCategoriesFragment();
        }
        return categoriesFragment;
    }

    /**
     * Outside favorites, viewingRecentDeals is ignored and the featured deals are returned. Inside
     * favorites, true gives the most-recent favorite deals and false gives deals grouped by store.
     */
    public RBPBaseSupportFragment getDealsFragment() {
        return (showingFavorites) ? (viewingRecentDeals) ? getFavoriteDealsFragment() : getDealsByStoreFragment() : getFeaturedDealsFragment();
    }

    public RBPDealsFragment getFavoriteDealsFragment() {
        RBPDealsFragment favoriteDealsFragment = new RBPDealsFragment();
        Bundle args = new Bundle();
        args.putBoolean(RBPDealsFragment.ARGUMENT_FAVORITES, true);
        favoriteDealsFragment.setArguments(args);
        return favoriteDealsFragment;
    }

    public RBPDealsByStoreFragment getDealsByStoreFragment() {
        return new RBPDealsByStoreFragment();
    }

    /**
     * Unlike the favorites variant, this instance is cached, and its ARGUMENT_FAVORITES=false
     * argument is set only once, when it is created.
     */
    public RBPDealsFragment getFeaturedDealsFragment() {
        if (featuredDealsFragment == null) {
            featuredDealsFragment = new RBPDealsFragment();

            Bundle args = new Bundle();
            args.putBoolean(RBPDealsFragment.ARGUMENT_FAVORITES, false);
            featuredDealsFragment.setArguments(args);
        }
        return featuredDealsFragment;
    }

    public RBPProductsFragment getProductsFragment() {
        return new RBPProductsFragment();
    }

    public RBPReferFragment getReferFragment() {
        return new RBPReferFragment();
    }

    /**
     * The account is stored with putSerializable under ARGUMENT_ACCOUNT, so RBSAccount has to be
     * Serializable.
     */
    public RBPMyAccountFragment getAccountFragment(RBSAccount account) {
        RBPMyAccountFragment accountFragment = new RBPMyAccountFragment();
        Bundle args = new Bundle();
        args.putSerializable(RBPMyAccountFragment.ARGUMENT_ACCOUNT, account);
        accountFragment.setArguments(args);
        return accountFragment;
    }

    public RBPHelpFragment getHelpFragment() {
        return new RBPHelpFragment();
    }

    public RBPSettingsFragment getSettingsFragment() {
        return new RBPSettingsFragment();
    }

    public RBPSearchFragment getSearchFragment() {
        if (searchFragment == null) {
            searchFragment = new RBPSearchFragment();
        }
        return searchFragment;
    }

    public RBPSearchHistoryFragment getSearchHistoryFragment() {
        if (searchHistoryFragment == null) {
            searchHistoryFragment = new RBPSearchHistoryFragment();
        }
        return searchHistoryFragment;
    }

    /**
     * Performs a replace by hand. It removes whatever fragment is committed in containerId and
     * adds the new one, all inside the caller's transaction, so the caller's animations and
     * back-stack choice apply. It does nothing if either argument is null.
     */
    private void replaceFragment(int containerId, FragmentTransaction ft, Fragment fragment) {
        if (ft != null && fragment != null) {
            Fragment currentFragment = getChildFragmentManager().findFragmentById(containerId);
            if (currentFragment != null) {
                ft.remove(currentFragment);
            }
            ft.add(containerId, fragment);
        }
    }

    public void toggleViewClicked(View view) {
        // On tablets the toggle opens a separate activity instead of swapping lists: the
        // deals-by-store list in favorites, or the store browser otherwise.
        if (getBaseSupportActivity().isTablet()) {
            if (showingFavorites) {
                Intent intent = RBPDealsByStoreListActivity.createStartActivityIntent(getBaseSupportActivity());
                startActivity(intent);
            } else {
                Intent intent = RBPBrowseStoresActivity.createStartActivityIntent(getBaseSupportActivity());
                startActivity(intent);
            }
        } else {
            // The flag flips before getDealsFragment or getStoresFragment is called, because those
            // getters read it to choose the new list. For example, outside favorites with
            // viewingFeaturedStores true, a click sets it false and the browse stores fragment
            // replaces featured stores.
            if (showingFavorites) {
                viewingRecentDeals = !viewingRecentDeals;
                resetControlScrollOffsets(R.id.dealsList);
            } else {
                viewingFeaturedStores = !viewingFeaturedStores;
                resetControlScrollOffsets(R.id.storesList);
            }
            updateBrowseTypeText();

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            if (showingFavorites) {
                replaceFragment(R.id.fragmentContainer, ft, getDealsFragment());
            } else {
                replaceFragment(R.id.fragmentContainer, ft, getStoresFragment());
            }
            ft.commit();
        }
    }

    /**
     * Picks the label and icon from two flags. Favorites looks only at viewingRecentDeals, and
     * outside favorites only viewingFeaturedStores matters. The forward disclosure icon goes with
     * each flag's starting value (true), and the back icon with its toggled value.
     */
    private void updateBrowseTypeText() {
        TextView browseTypeText = (TextView)view.findViewById(R.id.browseTypeText);
        RBPTextView browseTypeButton = (RBPTextView)view.findViewById(R.id.browseTypeButton);
        if (showingFavorites && viewingRecentDeals) {
            browseTypeText.setText(R.string.byStore);
            browseTypeButton.setText(R.string.iconDisclosure);
        } else if (showingFavorites) {
            browseTypeText.setText(R.string.mostRecent);
            browseTypeButton.setText(R.string.iconDisclosureBack);
        } else if (viewingFeaturedStores) {
            browseTypeText.setText(R.string.browseAtoZ);
            browseTypeButton.setText(R.string.iconDisclosure);
        } else {
            browseTypeText.setText(R.string.featured);
            browseTypeButton.setText(R.string.iconDisclosureBack);
        }
    }

    private void displayStoresTab() {
        // The stores tab shows the toggle only outside favorites, and the deals tab only inside
        // favorites, which is exactly when each tab's getter has two views to switch between.
        showBrowseTypeToggle(!showingFavorites);
        // The bars are snapped back before the new list arrives, and the stores list id is marked
        // so its first scroll callback moves nothing.
        resetControlScrollOffsets(R.id.storesList);
        headerText.setText(R.string.stores);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        replaceFragment(R.id.fragmentContainer, ft, getStoresFragment());
        ft.commit();
    }

    private void displayDealsTab(boolean fromLeft) {
        showBrowseTypeToggle(showingFavorites);
        resetControlScrollOffsets(R.id.dealsList);
        headerText.setText(R.string.deals);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // fromLeft chooses the slide-from-left animations. tabClicked and dealsClicked pass true
        // when the current tab is stores, and setShowingFavorites always passes true.
        if (fromLeft) {
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            replaceFragment(R.id.fragmentContainer, ft, getDealsFragment());
        } else {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            replaceFragment(R.id.fragmentContainer, ft, getDealsFragment());
        }
        ft.commit();
    }

    private void displayCategoriesTab() {
        // Categories has a single view, so the toggle is hidden. Products below does the same.
        showBrowseTypeToggle(false);
        resetControlScrollOffsets(R.id.categoriesList);
        headerText.setText(R.string.categories);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        replaceFragment(R.id.fragmentContainer, ft, getCategoriesFragment());
        ft.commit();
    }

    private void displayProductsTab() {
        showBrowseTypeToggle(false);
        resetControlScrollOffsets(R.id.productsList);
        headerText.setText(R.string.products);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        replaceFragment(R.id.fragmentContainer, ft, getProductsFragment());
        ft.commit();
    }

    /**
     * Zeroing the translations brings the bars back while the list keeps its own offset. Marking
     * listId makes the Jelly Bean and later scroll listener ignore that list's next delta, so the
     * gap between the old and new offset does not shift the bars again.
     */
    private void resetControlScrollOffsets(int listId) {
        actionBarView.setTranslationY(0);
        tabBarView.setTranslationY(0);
        tabIndicator.setTranslationY(0);
        mainHeader.setTranslationY(0);

        listsHavingScrollReset.add(listId);
    }

    private void showBrowseTypeToggle(boolean show) {
        // The label is refreshed first so the toggle never appears with stale text. The label and
        // its button container are shown or hidden together.
        updateBrowseTypeText();
        TextView browseTypeText = (TextView)view.findViewById(R.id.browseTypeText);
        View browseTypeButtonContainer = view.findViewById(R.id.browseTypeButtonContainer);
        browseTypeText.setVisibility(show ? View.VISIBLE : View.GONE);
        browseTypeButtonContainer.setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    public void tabClicked(View view) {
        TextView selectedTabButton = (TextView)view;

        // Clicking the tab that is already current does nothing.
        if (currentTabButton != selectedTabButton) {
            deselectTab(currentTabButton);
            selectTab(selectedTabButton);

            int selectedOption = 0;

            // currentTabButton still holds the previous tab here, which displayDealsTab's
            // direction test depends on. Products shares slot 2 with categories, and
            // updateForFavorites never shows both of those tabs at once.
            switch (selectedTabButton.getId()) {
                case R.id.storesTabButton:
                    selectedOption = 0;
                    displayStoresTab();
                    break;
                case R.id.dealsTabButton:
                    selectedOption = 1;
                    displayDealsTab(currentTabButton == storesTabButton);
                    break;
                case R.id.categoriesTabButton:
                    selectedOption = 2;
                    displayCategoriesTab();
                    break;
                case R.id.productsTabButton:
                    selectedOption = 2;
                    displayProductsTab();
                    break;
                default:
                    break;
            }

            tabIndicator.setSelectedOption(selectedOption);
            currentTabButton = selectedTabButton;
        }
    }

    public void searchTabClicked(View view) {
        // The click is forwarded only while a search fragment exists. After hideSearch the field
        // is null and the click is dropped.
        if (searchFragment != null) {
            searchFragment.tabClicked(view);
        }
    }

    public void storesClicked(View view) {
        // Unlike tabClicked, this always leaves favorites and redraws, even when stores is already
        // the current tab.
        showingFavorites = false;
        updateForFavorites();

        deselectTab(currentTabButton);
        displayStoresTab();
        tabIndicator.setSelectedOption(0);
        currentTabButton = storesTabButton;
        selectTab(currentTabButton);
    }

    public void dealsClicked(View view) {
        showingFavorites = false;
        updateForFavorites();

        deselectTab(currentTabButton);
        // The direction test reads currentTabButton before it is changed to deals.
        displayDealsTab(currentTabButton == storesTabButton);
        tabIndicator.setSelectedOption(1);
        currentTabButton = dealsTabButton;
        selectTab(currentTabButton);
    }

    public void categoriesClicked(View view) {
        showingFavorites = false;
        updateForFavorites();

        deselectTab(currentTabButton);
        displayCategoriesTab();
        tabIndicator.setSelectedOption(2);
        currentTabButton = categoriesTabButton;
        selectTab(currentTabButton);
    }

    public void productsClicked(View view) {
        // showingFavorites is not changed here, so the title bar and the visible tabs stay as they
        // are.
        deselectTab(currentTabButton);
        displayProductsTab();
        tabIndicator.setSelectedOption(2);
        currentTabButton = productsTabButton;
        selectTab(currentTabButton);
    }

    private void deselectTab(TextView tabButton) {
        // Selected and deselected styles differ in color and in size (15 versus 18 sp). They are
        // always applied as a pair so that exactly one tab stays highlighted.
        tabButton.setTextColor(getResources().getColor(R.color.clickable_text_white));
        tabButton.setTextSize(15.0f);
    }

    private void selectTab(TextView tabButton) {
        tabButton.setTextColor(getResources().getColor(R.color.clickable_text_brand));
        tabButton.setTextSize(18.0f);
    }

    private void showSearch() {
        if (!isSearchVisible()) {
            // Swaps whatever is in mainContainer for the cached search fragment, tagged "search".
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.add(R.id.mainContainer, getSearchFragment(), "search");
            // A back-stack entry is recorded only when arriving from neither search nor history,
            // so switching between the two does not add more entries.
            if (!isSearchVisible() && !isSearchHistoryVisible()) {
                ft.addToBackStack("search");
            }
            ft.commit();
            // Runs the commit now, so the fragment is already in place when updateSearch passes it
            // the term right afterwards.
            getChildFragmentManager().executePendingTransactions();

            View searchEditClearButton = view.findViewById(R.id.searchEditClearButton);
            if (searchEditClearButton != null) {
                searchEditClearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showSearchHistory() {
        // Mirrors showSearch with the history fragment, which also uses the "search" tag.
        if (!isSearchHistoryVisible()) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.add(R.id.mainContainer, getSearchHistoryFragment(), "search");
            if (!isSearchVisible() && !isSearchHistoryVisible()) {
                ft.addToBackStack("search");
            }
            ft.commit();
            getChildFragmentManager().executePendingTransactions();

            View searchEditClearButton = view.findViewById(R.id.searchEditClearButton);
            if (searchEditClearButton != null) {
                searchEditClearButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean isSearchVisible() {
        boolean visible = false;

        // Requires mainContainer to be visible, a cached search fragment, and a fragment of that
        // class now in the container. The null-field test makes this false straight after
        // hideSearch, even before the removal commits.
        if ((mainContainer.getVisibility() == View.VISIBLE) && (searchFragment != null)) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
            visible = (fragment instanceof RBPSearchFragment);
        }

        return visible;
    }

    public boolean isSearchHistoryVisible() {
        boolean visible = false;

        if ((mainContainer.getVisibility() == View.VISIBLE) && (searchHistoryFragment != null)) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
            visible = (fragment instanceof RBPSearchHistoryFragment);
        }

        return visible;
    }

    /**
     * Removes whatever fragment is still committed in mainContainer, with a fade and no back-stack
     * entry.
     */
    private void clearFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            ft.remove(fragment);
            ft.commit();
        }
    }

    private void hideSearchKeyboard() {
        // Needs getActivity(), so the fragment must be attached. HIDE_NOT_ALWAYS leaves open a
        // keyboard that was shown with SHOW_FORCED.
        InputMethodManager in = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(
                searchText.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideSearch() {
        // Must be set before setText so that the resulting afterTextChanged skips updateSearch and
        // does not reopen history.
        clearingSearch = true;
        searchText.setText("");

        hideSearchKeyboard();

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the child back stack,
        // including any refer, account, help or settings entries.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // The cached search fragments are dropped, so the next search builds new ones, and the
        // visibility checks report false at once.
        searchHistoryFragment = null;
        searchFragment = null;
        clearFragment();

        View searchEditClearButton = view.findViewById(R.id.searchEditClearButton);
        if (searchEditClearButton != null) {
            searchEditClearButton.setVisibility(View.GONE);
        }
    }

    /**
     * setText fires afterTextChanged, so this also runs updateSearch with the new term.
     */
    public void updateSearchText(String searchTerm) {
        searchText.setText(searchTerm);
    }

    /**
     * A non-empty term shows search if needed and passes the term on. A null or empty term shows
     * history instead. For example, deleting the last character turns the results into history.
     */
    public void updateSearch(String searchTerm) {
        if ((searchTerm != null) && (searchTerm.length() > 0)) {
            if (!isSearchVisible()) {
                showSearch();
            }

            if (searchFragment != null) {
                searchFragment.updateSearch(searchTerm);
            }
        } else {
            if (!isSearchHistoryVisible()) {
                showSearchHistory();
            }
        }
    }

    public void eanSearch(String ean) {
        if (!isSearchHistoryVisible()) {
            showSearch();
        }
        if (searchFragment == null) {
            showSearch();
        }
        // setEan runs first. setText then fires the text watcher, which sends the same code
        // through updateSearch.
        if (searchFragment != null) {
            searchFragment.setEan(ean);
            searchText.setText(ean);
        }
    }

    /**
     * Turning favorites on always jumps to the stores tab. Turning it off leaves the current tab's
     * content alone and only restores the title bar and tabs through updateForFavorites.
     */
    public void toggleFavorites() {
        showingFavorites = !showingFavorites;
        if (showingFavorites) {
            displayStoresTab();

            deselectTab(currentTabButton);
            selectTab(storesTabButton);
            currentTabButton = storesTabButton;

            tabIndicator.setSelectedOption(0);
        }

        updateForFavorites();
    }

    public void setShowingFavorites(boolean showingFavorites) {
        this.showingFavorites = showingFavorites;
        // Redraws the current tab for the new mode. Products and stores both land on stores, deals
        // stays on deals, and categories keeps its content as it is.
        if ((currentTabButton == productsTabButton) || (currentTabButton == storesTabButton)) {
            displayStoresTab();

            deselectTab(currentTabButton);
            selectTab(storesTabButton);
            currentTabButton = storesTabButton;

            tabIndicator.setSelectedOption(0);
        } else if (currentTabButton == dealsTabButton) {
            displayDealsTab(true);

            deselectTab(currentTabButton);
            selectTab(dealsTabButton);
            currentTabButton = dealsTabButton;

            tabIndicator.setSelectedOption(1);
        }

        updateForFavorites();
    }

    /**
     * Favorites swaps the search box and barcode button for a Favorites title, and the categories
     * tab for the products tab. It hides the browse toggle, while leaving favorites shows it.
     * Callers that also display a tab reset the toggle through showBrowseTypeToggle, so the call
     * order decides its final state.
     */
    private void updateForFavorites() {
        LinearLayout searchTextContainer = (LinearLayout)view.findViewById(R.id.searchTextContainer);
        TextView titleText = (TextView)view.findViewById(R.id.titleText);
        RBPTextView barcodeButton = (RBPTextView)view.findViewById(R.id.barcodeButton);

        if (showingFavorites) {
            searchTextContainer.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.favorites);

            categoriesTabButton.setVisibility(View.GONE);
            productsTabButton.setVisibility(View.VISIBLE);

            showBrowseTypeToggle(false);
        } else {
            searchTextContainer.setVisibility(View.VISIBLE);
            barcodeButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);

            categoriesTabButton.setVisibility(View.VISIBLE);
            productsTabButton.setVisibility(View.GONE);

            showBrowseTypeToggle(true);
        }
    }

    /**
     * Makes the same title-bar swap as updateForFavorites without touching the tabs or the toggle.
     * textId is used only when show is true.
     */
    private void updateTitleBar(boolean show, int textId) {
        LinearLayout searchTextContainer = (LinearLayout)view.findViewById(R.id.searchTextContainer);
        TextView titleText = (TextView)view.findViewById(R.id.titleText);
        RBPTextView barcodeButton = (RBPTextView)view.findViewById(R.id.barcodeButton);

        if (show) {
            searchTextContainer.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(textId);
        } else {
            searchTextContainer.setVisibility(View.VISIBLE);
            barcodeButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
        }
    }

    public boolean isReferVisible() {
        boolean visible = false;

        // There is no cached field here, so only the container's visibility and its current
        // fragment's class count.
        if (mainContainer.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
            visible = (fragment instanceof RBPReferFragment);
        }

        return visible;
    }

    public void showRefer() {
        // The second animation pair plays when the entry is popped, so hideRefer slides the screen
        // back the other way.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left_noalpha, R.anim.slide_out_right_noalpha,
                R.anim.slide_in_right_noalpha, R.anim.slide_out_left_noalpha);
        replaceFragment(R.id.mainContainer, ft, getReferFragment());
        // isReferVisible still sees the committed state, so repeated calls replace the fragment
        // without stacking more "refer" entries.
        if (!isReferVisible()) {
            ft.addToBackStack("refer");
        }
        ft.commit();

        updateTitleBar(true, R.string.referFriends);
    }

    public void hideRefer() {
        // Pops back to just before the "refer" entry, undoing the replace and restoring the
        // previous fragment. Any entries added on top of it are popped too.
        getChildFragmentManager().popBackStack("refer", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        updateTitleBar(false, R.string.referFriends);
    }

    public boolean isAccountVisible() {
        boolean visible = false;

        if (mainContainer.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
            visible = (fragment instanceof RBPMyAccountFragment);
        }

        return visible;
    }

    public void showAccount(RBSAccount account) {
        // Follows the showRefer pattern, with a new account fragment carrying the given account,
        // tagged "account".
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left_noalpha, R.anim.slide_out_right_noalpha,
                R.anim.slide_in_right_noalpha, R.anim.slide_out_left_noalpha);
        replaceFragment(R.id.mainContainer, ft, getAccountFragment(account));
        if (!isAccountVisible()) {
            ft.addToBackStack("account");
        }
        ft.commit();

        updateTitleBar(true, R.string.myAccount);
    }

    public void hideAccount() {
        getChildFragmentManager().popBackStack("account", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        updateTitleBar(false, R.string.myAccount);
    }

    public boolean isHelpVisible() {
        boolean visible = false;

        if (mainContainer.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
            visible = (fragment instanceof RBPHelpFragment);
        }

        return visible;
    }

    public void showHelp() {
        // Follows the showRefer pattern for help, tagged "help".
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left_noalpha, R.anim.slide_out_right_noalpha,
                R.anim.slide_in_right_noalpha, R.anim.slide_out_left_noalpha);
        replaceFragment(R.id.mainContainer, ft, getHelpFragment());
        if (!isHelpVisible()) {
            ft.addToBackStack("help");
        }
        ft.commit();

        updateTitleBar(true, R.string.help);
    }

    public void hideHelp() {
        getChildFragmentManager().popBackStack("help", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        updateTitleBar(false, R.string.help);
    }

    public boolean isSettingsVisible() {
        boolean visible = false;

        if (mainContainer.getVisibility() == View.VISIBLE) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
            visible = (fragment instanceof RBPSettingsFragment);
        }

        return visible;
    }

    public void showSettings() {
        // Follows the showRefer pattern for settings, tagged "settings".
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left_noalpha, R.anim.slide_out_right_noalpha,
                R.anim.slide_in_right_noalpha, R.anim.slide_out_left_noalpha);
        replaceFragment(R.id.mainContainer, ft, getSettingsFragment());
        if (!isSettingsVisible()) {
            ft.addToBackStack("settings");
        }
        ft.commit();

        updateTitleBar(true, R.string.settings);
    }

    public void hideSettings() {
        getChildFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);

        updateTitleBar(false, R.string.settings);
    }

    public void copyLinkClicked(View view) {
        // This click handler is forwarded only when the refer fragment is the one in
        // mainContainer, and is ignored otherwise. inviteFriendClicked below works the same way.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof RBPReferFragment) {
            RBPReferFragment referFragment = (RBPReferFragment)fragment;
            referFragment.copyLinkClicked(view);
        }
    }

    public void inviteFriendClicked(View view) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment instanceof RBPReferFragment) {
            RBPReferFragment referFragment = (RBPReferFragment)fragment;
            referFragment.inviteFriendClicked(view);
        }
    }

    // Slides the tab bar and then the action bar off the screen as the list scrolls down, and back as it scrolls up
    public void setupScrollBehavior(final RBPCollectionViewScrolling listViewScrolling, final View auxiliaryView) {
        // The listeners read offsets through RBPCollectionViewScrolling and register through
        // AbsListView, so the object must be both, or the cast below throws.
        assert(listViewScrolling instanceof AbsListView);

        final AbsListView listView = (AbsListView)listViewScrolling;

        // Before Jelly Bean, the list's own scroll listener drives the bars. From Jelly Bean on, a
        // view-tree scroll-changed listener does, and only that branch honors
        // listsHavingScrollReset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // The last offset this listener saw, kept separately for each setupScrollBehavior
                // call, and the base that deltas are measured from.
                private int currentScrollY = 0;

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // isAdded guards getResources(), which requires the fragment to be attached.
                    if (isAdded()) {
                        int scrollY = listViewScrolling.getVerticalScrollOffset();
                        int deltaY = scrollY - currentScrollY;
                        int actionBarDelta = 0;
                        int tabBarDelta = 0;

                        int barHeight = (int)getResources().getDimension(R.dimen.actionbar_height);
                        int indicatorHeight = (int)getResources().getDimension(R.dimen.tabindicator_height);

                        // Scrolling down first pushes the tab bar group up until it is hidden by
                        // barHeight + indicatorHeight, then moves the action bar. Scrolling up
                        // first brings back the action bar while it is partly hidden, then the tab
                        // bar group.
                        if (scrollY > currentScrollY) {
                            if (tabBarView.getTranslationY() > -barHeight - indicatorHeight) {
                                tabBarDelta = deltaY;
                            } else {
                                actionBarDelta = deltaY;
                            }
                        } else if (scrollY < currentScrollY) {
                            if (actionBarView.getTranslationY() < 0) {
                                actionBarDelta = deltaY;
                            } else {
                                tabBarDelta = deltaY;
                            }
                        }
                        if (tabBarDelta != 0) {
                            // For example, with barHeight 56 and indicatorHeight 4: tab bar at 0
                            // and deltaY 20 gives -20. Later deltas clamp at -60, and once it sits
                            // at -60, further downward scrolling takes the action bar branch.
                            int newTranslationY = (int)tabBarView.getTranslationY() - tabBarDelta;
                            newTranslationY = Math.min(Math.max(newTranslationY, -barHeight - indicatorHeight), 0);
                            tabBarView.setTranslationY(newTranslationY);
                            tabIndicator.setTranslationY(newTranslationY);
                            mainHeader.setTranslationY(newTranslationY);
                            if (auxiliaryView != null) {
                                auxiliaryView.setTranslationY(newTranslationY);
                            }
                        }
                        if (actionBarDelta != 0) {
                            // The action bar clamps to [-barHeight, 0], and the tab bar group
                            // moves by the same delta within [-2*barHeight - indicatorHeight, 0],
                            // so it stays just below the action bar. With the numbers above and
                            // the tab bar at -60, deltaY 30 gives -30 and -90. Scrolling back by
                            // 30 restores 0 and -60.
                            int newTranslationY = (int)actionBarView.getTranslationY() - actionBarDelta;
                            newTranslationY = Math.min(Math.max(newTranslationY, -barHeight), 0);
                            actionBarView.setTranslationY(newTranslationY);
                            newTranslationY = (int)tabBarView.getTranslationY() - actionBarDelta;
                            newTranslationY = Math.min(Math.max(newTranslationY, -2 * barHeight - indicatorHeight), 0);
                            tabBarView.setTranslationY(newTranslationY);
                            tabIndicator.setTranslationY(newTranslationY);
                            mainHeader.setTranslationY(newTranslationY);
                            if (auxiliaryView != null) {
                                auxiliaryView.setTranslationY(newTranslationY);
                            }
                        }
                        currentScrollY = scrollY;
                    }
                }
            });
        } else {
            // The view-tree listener fires for scroll changes anywhere in the tree. When this
            // list's offset has not changed, deltaY is 0 and nothing moves.
            listView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                private int currentScrollY = 0;

                public void onScrollChanged() {
                    if (isAdded()) {
                        int scrollY = listViewScrolling.getVerticalScrollOffset();
                        int deltaY = scrollY - currentScrollY;
                        // A marked list uses up its mark here. The delta becomes 0, so the bars
                        // stay where the reset left them, while currentScrollY below still moves
                        // to the new offset.
                        if (listsHavingScrollReset.contains(listView.getId())) {
                            deltaY = 0;
                            listsHavingScrollReset.remove(listView.getId());
                        }
                        int actionBarDelta = 0;
                        int tabBarDelta = 0;

                        int barHeight = (int)getResources().getDimension(R.dimen.actionbar_height);
                        int indicatorHeight = (int)getResources().getDimension(R.dimen.tabindicator_height);

                        if (scrollY > currentScrollY) {
                            if (tabBarView.getTranslationY() > -barHeight - indicatorHeight) {
                                tabBarDelta = deltaY;
                            } else {
                                actionBarDelta = deltaY;
                            }
                        } else if (scrollY < currentScrollY) {
                            if (actionBarView.getTranslationY() < 0) {
                                actionBarDelta = deltaY;
                            } else {
                                tabBarDelta = deltaY;
                            }
                        }
                        // Uses the same clamping and worked numbers as the pre-Jelly Bean branch.
                        if (tabBarDelta != 0) {
                            int newTranslationY = (int)tabBarView.getTranslationY() - tabBarDelta;
                            newTranslationY = Math.min(Math.max(newTranslationY, -barHeight - indicatorHeight), 0);
                            tabBarView.setTranslationY(newTranslationY);
                            tabIndicator.setTranslationY(newTranslationY);
                            mainHeader.setTranslationY(newTranslationY);
                            if (auxiliaryView != null) {
                                auxiliaryView.setTranslationY(newTranslationY);
                            }
                        }
                        if (actionBarDelta != 0) {
                            int newTranslationY = (int)actionBarView.getTranslationY() - actionBarDelta;
                            newTranslationY = Math.min(Math.max(newTranslationY, -barHeight), 0);
                            actionBarView.setTranslationY(newTranslationY);
                            newTranslationY = (int)tabBarView.getTranslationY() - actionBarDelta;
                            newTranslationY = Math.min(Math.max(newTranslationY, -2 * barHeight - indicatorHeight), 0);
                            tabBarView.setTranslationY(newTranslationY);
                            tabIndicator.setTranslationY(newTranslationY);
                            mainHeader.setTranslationY(newTranslationY);
                            if (auxiliaryView != null) {
                                auxiliaryView.setTranslationY(newTranslationY);
                            }
                        }
                        // Stored even when the delta was zeroed, so the next callback measures
                        // from the reset position.
                        currentScrollY = scrollY;
                    }
                }
            });
        }
    }
}
