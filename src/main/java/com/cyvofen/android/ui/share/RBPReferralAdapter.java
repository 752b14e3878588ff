/*
 * Builds the rows of the referral list, each showing a referral's email and its accepted date. A
 * row is inflated from item_referral only when there is none to reuse. A view holder is kept in
 * the row's tag, so the two text views are looked up once per row and not on every bind.
 */
package com.cyvofen.android.ui.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.user.RBSReferral;

import java.text.SimpleDateFormat;
import java.util.List;

public class RBPReferralAdapter extends ArrayAdapter<RBSReferral> {

	/**
	 * Static, so one formatter is shared by every adapter instance. It prints the full month name,
	 * a two-digit day and a four-digit year.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
	
	public RBPReferralAdapter(Context context, int textViewResourceId, List<RBSReferral> objects) {
		// ArrayAdapter keeps the list it is given, so the caller's later changes appear after
		// notifyDataSetChanged. getView inflates its own layout, so the text view id is not used
		// for binding.
		super(context, textViewResourceId, objects);
		
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        RBSReferral value = getItem(position);
         
        // A null convertView means there is no row to reuse, so one is inflated and its holder is
        // stored in the tag; a reused row gets its holder back from that tag.
        if (v == null) {
        	
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_referral, parent, false);
        	
            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView)v.findViewById(R.id.nameText);
            viewHolder.acceptedDateText = (TextView)v.findViewById(R.id.acceptedDateText);
            v.setTag(viewHolder);
            
        }
        else {
        	viewHolder = (ViewHolder)v.getTag();
        }
        
        
        // A null item clears both fields, so a reused row does not keep the previous referral's
        // text.
        if (value != null) {
        	viewHolder.nameText.setText(value.getEmail());
        	viewHolder.acceptedDateText.setText(dateFormatter.format(value.getDateAccepted().getTime()));
        }
        else {
        	viewHolder.nameText.setText("");
        	viewHolder.acceptedDateText.setText("");
        }
        
        return v;
    }
    
    private class ViewHolder {
    	TextView nameText;
    	TextView acceptedDateText;
    }
}
