/*
 * Shows the help screen as a list of topics built from two string array resources. Each header is
 * paired with the content at the same index, and the pairs are handed to RBPHelpTopicAdapter.
 */
package com.cyvofen.android.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvofen.android.R;
import com.cyvofen.android.ui.RBPBaseSupportFragment;

import java.util.ArrayList;
import java.util.List;

public class RBPHelpFragment extends RBPBaseSupportFragment
{
    private ListView helpList;
    private View view;

    private RBPHelpTopicAdapter helpTopicAdapter;
    private List<RBPHelpTopic> helpTopics = new ArrayList<RBPHelpTopic>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_help, container, false);

		helpList = (ListView)view.findViewById(R.id.helpList);

		// The adapter wraps helpTopics itself, so topics added later in onResume appear after
		// notifyDataSetChanged.
		helpTopicAdapter = new RBPHelpTopicAdapter(getBaseSupportActivity(), R.id.titleText, helpTopics);
		helpList.setAdapter(helpTopicAdapter);

		return view;
	}

    @Override
    public void onResume()
    {
        super.onResume();

        // Topics are built only once; later resumes keep the existing list and each topic's
        // expanded state.
        if (helpTopics.size() == 0)
        {
            String[] helpHeaders = getResources().getStringArray(R.array.helpHeaders);
            String[] helpContents = getResources().getStringArray(R.array.helpContents);
            if (helpHeaders != null && helpContents != null)
            {
                // The loop stops at the shorter array; for example, 6 headers and 5 contents give
                // 5 topics, and the sixth header is dropped.
                for (int i = 0; i < helpHeaders.length && i < helpContents.length; i++)
                {
                    helpTopics.add(new RBPHelpTopic(helpHeaders[i], helpContents[i]));
                }
            }
            
            helpTopicAdapter.notifyDataSetChanged();
        }
    }
}
