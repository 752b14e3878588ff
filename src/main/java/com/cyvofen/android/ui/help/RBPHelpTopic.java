/*
 * Holds one help entry's header, its HTML content and whether that content is shown.
 */
package com.cyvofen.android.ui.help;

public class RBPHelpTopic
{
	public String header;
	public String content;
	public boolean expanded;
	
	public RBPHelpTopic(String header, String content)
	{
		this.header = header;
		this.content = content;
		this.expanded = false;
	}
}
