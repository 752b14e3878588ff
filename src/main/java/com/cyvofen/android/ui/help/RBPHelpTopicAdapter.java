/*
 * Binds help topics to list rows, using a customer-care layout for the last row and a topic layout
 * for every other row. Tapping a row's header shows or hides its content, and in the customer-care
 * row its contact info too. The new state is recorded on the topic, so getView restores it when
 * the row is rebound.
 */
package com.cyvofen.android.ui.help;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;

import java.util.List;

public class RBPHelpTopicAdapter extends ArrayAdapter<RBPHelpTopic>
{
    private static int TYPE_TOPIC = 0;
    private static int TYPE_CUSTOMERCARE = 1;

    public RBPHelpTopicAdapter(Context context, int textViewResourceId, List<RBPHelpTopic> objects)
	{
        
        super(context, textViewResourceId, objects);
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The last position gets its own type so the list recycles the customer-care layout only
        // into that row; for example, with 6 topics, position 5 is TYPE_CUSTOMERCARE.
        return position == getCount() - 1 ? TYPE_CUSTOMERCARE : TYPE_TOPIC;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
	    View v = convertView;	    
	    
	    RBPHelpTopic value = getItem(position);
	    
	    ViewHolder viewHolder;
	    
	    if (v == null)
	    {
   
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This is the same test as getItemViewType, so a recycled convertView already has the
            // layout that matches this position's type.
            if (position == getCount() - 1)
            {
                v = vi.inflate(R.layout.item_helpcustomercare, parent, false);
            }
            else
            {
    	        v = vi.inflate(R.layout.item_helptopic, parent, false);
            }

	        viewHolder = new ViewHolder();
	        
	        viewHolder.headerText = (TextView)v.findViewById(R.id.headerText);
            viewHolder.contentText = (TextView)v.findViewById(R.id.contentText);
            // contactInfoContainer may be absent from the topic layout, hence the null checks
            // wherever it is used.
            viewHolder.contactInfoContainer = v.findViewById(R.id.contactInfoContainer);
            viewHolder.supportLinkText = (TextView)v.findViewById(R.id.supportLinkText);
            
	        v.setTag(viewHolder);
	        // The header carries the holder so the click listener can reach its row's views and
	        // current topic from the clicked view alone.
	        viewHolder.headerText.setTag(viewHolder);
	        viewHolder.headerText.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v)
	            {
	                ViewHolder viewHolder = (ViewHolder)v.getTag();
	                if (viewHolder != null)
	                {
	                    if (viewHolder.contentText.getVisibility() == View.GONE)
	                    {
	                        // A row with empty content stays collapsed when its header is tapped.
	                        if (viewHolder.contentText.getText() != null && viewHolder.contentText.getText().length() > 0)
	                        {
	                            viewHolder.contentText.setVisibility(View.VISIBLE);
	                        }
	                    }
	                    else
	                    {
	                        viewHolder.contentText.setVisibility(View.GONE);
	                    }

	                    if (viewHolder.contactInfoContainer != null)
	                    {
	                        viewHolder.contactInfoContainer.setVisibility(viewHolder.contentText.getVisibility());
	                    }
	                    // Stored so a rebind keeps the row as the user left it.
	                    if (viewHolder.topic != null)
	                    {
	                        viewHolder.topic.expanded = viewHolder.contentText.getVisibility() == View.VISIBLE;
	                    }
	                }
	                
	            }
	        });
	    }
	    else
	    {
	        viewHolder = (ViewHolder)v.getTag();
	    }

	    // Set on every bind so a recycled row's listener updates the topic now shown, not the one
	    // the row was created for.
	    viewHolder.topic = value;
	    if (value != null)
	    {    
	        viewHolder.headerText.setText(value.header);
	        viewHolder.contentText.setText(Html.fromHtml(value.content));
	        viewHolder.contentText.setVisibility(value.expanded ? View.VISIBLE : View.GONE);
	        if (viewHolder.contactInfoContainer != null)
	        {
	            viewHolder.contactInfoContainer.setVisibility(viewHolder.contentText.getVisibility());
	        }
	    
	        // Headers with no content are drawn black, while expandable ones use the brand-alt
	        // clickable color.
	        if (value.content.length() == 0)
	        {    
    	        viewHolder.headerText.setTextColor(getContext().getResources().
    	                getColor(android.R.color.black));
	        }
	        else
	        {    
    	        viewHolder.headerText.setTextColor(getContext().getResources().
    	                getColor(R.color.clickable_text_brand_alt));
	        }
	    }
	    else 
	    {
	        viewHolder.headerText.setText("");
	        viewHolder.contentText.setText("");
	        viewHolder.contentText.setVisibility(View.GONE);
	    }

	    return v;
	}
	
	private class ViewHolder
	{
	    TextView headerText;
	    TextView contentText;
	    View contactInfoContainer;
	    TextView supportLinkText;
	    RBPHelpTopic topic;
	}    
}
