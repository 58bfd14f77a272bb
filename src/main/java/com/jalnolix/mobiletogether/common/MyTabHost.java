package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The context must be a MobileTogetherWorkingActivity. Tab changes requested while that activity
 * reports busy are dropped.
 */
class MyTabHost extends TabHost
{
    public MyTabHost( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity)getContext();
    }
    
    @Override public void setCurrentTab(int index)
    {
        // Don't switch tabs if the app is busy.
        if ( getActivity().isBusy() )
            return;

        // Fall back to default behaviour.
        super.setCurrentTab ( index );
    }
}
