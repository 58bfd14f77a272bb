/*
 * Builds the content view of a tab when the TabHost asks for it. It first makes that tab's page
 * the focused page through the activity's API and refreshes the options menu. If a container was
 * given, its first child layout is refilled with the page's views and the container is reused;
 * otherwise a new page view is built. When the activity has a content view, the page's saved
 * focused view, its table scroll positions and its keyboard-hiding setting are then restored.
 */
package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

class TabFactory implements TabHost.TabContentFactory 
{
	int tabIndex;
	ViewGroup container;
	
	TabFactory(int tabIndex, ViewGroup container)
	{
		this.tabIndex = tabIndex;
		this.container = container;
	}
		
	public View createTabContent(String tag) 
	{
		MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.getRunningActivity();
		activity.GetApi().setFocusedPage(tabIndex);
		activity.myInvalidateOptionsMenu();
		
		long pageViewId = activity.GetApi().getCurrentPageInstanceData();
		
		ViewGroup result;
		if (container != null)
		{
			// reuse the existing container and refill the layout it wraps
			activity.addChildViews(pageViewId, (LinearLayout) container.getChildAt(0), null);
			result = container;				
		}
		else
			result = activity.buildPageView(pageViewId);
		
		if(activity.currentContentView() != null)						
		{
			long lastViewId = activity.GetApi().loadFocusedInstanceDataInfo();
			// A value of 0 means no focused view was saved, so focus and layout are left as they
			// are.
			if (lastViewId != 0)
			{
				activity.activeViewId = lastViewId;
				activity.layoutWhenReady();
			}
			
			long[] savedScrollPositions = activity.GetApi().getCurrentPageTablesToScroll();
			if (savedScrollPositions != null)
			{
				// pairs of view id and scroll-to-bottom flag
				for (int i = 0; i < savedScrollPositions.length;)
				{
					long viewId = savedScrollPositions[i++];
					// Each pass reads two entries, so the array must have an even length. For
					// example, {12, 1, 0, 0} records view 12 as scroll-to-bottom and skips the
					// pair whose id is 0.
					boolean scrollToBottom = savedScrollPositions[i++] == 1;
					if(viewId != 0)
						activity.scrollToBottomFlags.append(viewId, scrollToBottom);
				}
				// The size check counts every entry in scrollToBottomFlags, including any recorded
				// before this call.
				if (activity.scrollToBottomFlags.size() > 0)
					activity.restoreScrollPositions();
			}
			
			if (activity.GetApi().getCurrentPageHideKeyboard()) activity.hideSoftInputOnLayout();
		}
		return result;
	}
}
