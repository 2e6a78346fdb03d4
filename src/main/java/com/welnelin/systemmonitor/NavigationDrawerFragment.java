/*
 * Drawer menu whose items are fixed in navigation_drawer and whose view ids double as tab ids. The
 * host activity must implement ItemSelectedListener, and every item click passes the item's id to
 * it. retainItems and selectItem may come before the view exists: they store the tabs and the
 * selection, and onCreateView applies both once the items are inflated.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's list of pages: one item per possible tab, the item's view id being the tab id.
 * Only the host's tabs show, in the host's order; a tap hands the tab id to the host.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    public interface ItemSelectedListener {
        void onItemSelected(int tabId);
    }

    private ItemSelectedListener listener;
    private List<Globals.TabInfo> tabs;
    private int selectedTabId;
    private int selectedColorRes;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ItemSelectedListener.
        listener = (ItemSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_drawer, container, false);
        ViewGroup items = (ViewGroup) view.findViewById(R.id.drawerItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Listeners go on every item, hidden ones too, before reordering; removing and
            // re-adding the views keeps them.
            items.getChildAt(i).setOnClickListener(this);
        }
        applyItems(items);
        return view;
    }

    /**
     * Keeps the items of the given tabs, in their order, and hides the others.
     */
    public void retainItems(List<Globals.TabInfo> tabs) {
        this.tabs = tabs;
        // Without a view the tabs are only stored, and onCreateView applies them later.
        if (getView() != null) {
            applyItems((ViewGroup) getView().findViewById(R.id.drawerItems));
        }
    }

    private void applyItems(ViewGroup items) {
        // Until retainItems is called, the items keep the layout's order and visibility.
        if (tabs == null) {
            return;
        }
        List<View> hidden = new ArrayList<>();
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            hidden.add(items.getChildAt(i));
        }
        for (Globals.TabInfo tab : tabs) {
            // Tabs whose id has no item are skipped.
            View item = items.findViewById(tab.tabId);
            if (item != null) {
                shown.add(item);
                hidden.remove(item);
            }
        }
        // Re-adding puts the shown items first, in tab order, and the hidden ones at the end as
        // GONE.
        items.removeAllViews();
        for (View item : shown) {
            item.setVisibility(View.VISIBLE);
            items.addView(item);
        }
        for (View item : hidden) {
            item.setVisibility(View.GONE);
            items.addView(item);
        }
        // 0 means nothing has been selected yet; otherwise a selection stored before the view
        // existed is applied now.
        if (selectedTabId != 0) {
            selectItem(selectedTabId, selectedColorRes);
        }
    }

    /**
     * Colours the item of tabId with the colour resource colorRes and clears the others.
     */
    public void selectItem(int tabId, int colorRes) {
        // Stored even without a view, so applyItems can apply it later.
        selectedTabId = tabId;
        selectedColorRes = colorRes;
        if (getView() == null) {
            return;
        }
        ViewGroup items = (ViewGroup) getView().findViewById(R.id.drawerItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item.getId() == tabId) {
                // colorRes is a resource id set as the background; every other item is cleared to
                // transparent.
                item.setBackgroundResource(colorRes);
            } else {
                item.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onClick(View item) {
        if (listener != null) {
            // The item's view id is the tab id.
            listener.onItemSelected(item.getId());
        }
    }
}
