/*
 * WebView that shows rich text from the bundled richtext_v.html page and sizes itself to the
 * page's rendered height. Content, hint and height live in a MyHtmlCallback, which the page
 * reaches as the JavaScript object m_Callback. Java pushes changes by evaluating script, and the
 * page reports its height back through setHeight. m_bReady stays false until the page finishes
 * loading, and onPageFinished then applies the hint and height. A reported height updates the
 * layout params, the enclosing table and onMeasure.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class MyRichTextView extends WebView
{
    boolean m_bReady;
    MyHtmlCallback m_CallBack;
    
    MyRichTextView( Context context )
    {
        super( context );
        m_bReady = false;
        m_CallBack = new MyHtmlCallback( this );

        this.setWebViewClient( new PageFinishedClient() );
        
        WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setLoadsImagesAutomatically( true );
        
        setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        
        // The page script and the evaluated snippets use this name, so all of them must change
        // together.
        this.addJavascriptInterface( m_CallBack, "m_Callback" );
    }
    
    MobileTogetherWorkingActivity GetCurrentActiveActivity()
    {
        return (MobileTogetherWorkingActivity)getContext();
    }
    
    int getRichTextHeight()
    {
        return m_CallBack.m_nHeight;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        
        int nHeight = m_CallBack.m_nHeight;
        
        // Zero means no height has been reported or set yet, so the WebView's own measurement
        // stays. Example: a stored 300 px with 8 px padding top and bottom asks for 316 px; an
        // AT_MOST 250 spec cuts it to 250 with the too-small flag, and an UNSPECIFIED spec keeps
        // 316.
        if ( nHeight == 0 )
            return;
        
        setMeasuredDimension( getMeasuredWidth(), resolveSizeAndState( nHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec, 0 ) );
    }

    void setContent( String value )
    {        
        m_CallBack.m_sContent = value;
        
        // Before the page is ready, the content is only kept in the callback and the page load
        // starts; once it is ready, the script pulls the new content at once.
        if ( m_bReady )
            updateContent();
        else
            loadUrl( "file:///android_asset/richtext_v.html" );
    }

    void setHint( String value )
    {
        m_CallBack.m_sHint = value;
        
        // Before the page is ready the hint is only stored; onPageFinished applies it.
        if ( m_bReady )
            updateHint();
    }

    void setReadOnly()
    {
    }

    void setRichTextHeight( int nHeight, boolean bFixed )
    {
        // With bFixed true, the value stands and updateHeight and verifyRichTextHeight stop
        // measuring the page. With bFixed false, the page's next report replaces it.
        m_CallBack.m_nHeight = nHeight;
        m_CallBack.m_bFixedHeightSet = bFixed;
        updateHeight();
    }
    
    void updateContent()
    {
        evaluateJavascript( "setContent( m_Callback.getContent() );", null );
    }

    void updateHeight()
    {
        // Round trip: the page measures its body and calls m_Callback.setHeight with the result in
        // CSS pixels.
        if ( !m_CallBack.m_bFixedHeightSet )
            evaluateJavascript( "m_Callback.setHeight(document.body.getBoundingClientRect().height);", null );
    }
    
    void updateHint()
    {
        evaluateJavascript( "setPlaceholder( m_Callback.getHint() );", null );
    }
    
    /**
     * The height was measured at one width. If the width has changed, the page is reloaded so the
     * height is measured again; a fixed height is not measured. Clearing m_bReady first means that
     * setters and repeated calls evaluate nothing against the page being replaced.
     */
    void verifyRichTextHeight( int nWidth )
    {
        if ( m_bReady && !m_CallBack.m_bFixedHeightSet && nWidth != m_CallBack.m_nWidthOfLastCalculatedHeight )
        {
            m_bReady = false;
            
            // Posted rather than run inline, so the reload happens on a later pass of the UI
            // thread's queue.
            post( new Runnable()
            {
                @Override
                public void run()
                {
                    loadUrl( "about:blank" );
                    loadUrl( "file:///android_asset/richtext_v.html" );
                }
            } );
        }
    }

    static class PageFinishedClient extends WebViewClient
    {
        /**
         * Installed by the constructor, so the view passed in is the MyRichTextView.
         */
        @Override
        public void onPageFinished( WebView view, String url )
        {
            super.onPageFinished( view, url );
            
            MyRichTextView richTextView = (MyRichTextView)view;
            richTextView.m_bReady = true;
            richTextView.updateHint();
            richTextView.updateHeight();
            richTextView.setReadOnly();
        }
    }

    static class MyHtmlCallback
    {
        String          m_sContent;
        String          m_sHint;
        int             m_nWidthOfLastCalculatedHeight;
        int             m_nHeight;
        boolean         m_bFixedHeightSet;
        float           m_nDensity;
        MyRichTextView  m_RichTextView;

        MyHtmlCallback( MyRichTextView aView )
        {
            m_nWidthOfLastCalculatedHeight = 0;
            m_nHeight = 0;
            m_bFixedHeightSet = false;
            m_RichTextView = aView;
            m_nDensity = m_RichTextView.getResources().getDisplayMetrics().density;
        }

        @JavascriptInterface
        public String getContent()
        {
            return m_sContent;
        }

        @JavascriptInterface
        public String getHint()
        {
            return m_sHint;
        }

        @JavascriptInterface
        public void setHeight( float nHeight ) // is called in js
        {
            // The page reports CSS pixels, and the density captured in the constructor turns them
            // into device pixels; for example, 150 at density 2.0 gives 300.
            nHeight *= m_nDensity;
            
            // This records which width the stored height belongs to, for verifyRichTextHeight,
            // also when the height stays the same.
            m_nWidthOfLastCalculatedHeight = m_RichTextView.getWidth();
            
            if ( m_nHeight != nHeight )
            {
                m_nHeight = (int)nHeight;

                // JavascriptInterface methods run on a WebView background thread, so layout
                // changes are posted through runOnUiThread, and the posted code reads m_nHeight
                // when it runs.
                final LinearLayout.LayoutParams layoutParams;

                if ( m_RichTextView.getLayoutParams() instanceof LinearLayout.LayoutParams )
                    layoutParams = (LinearLayout.LayoutParams)m_RichTextView.getLayoutParams();
                else
                    layoutParams = null;

                if ( layoutParams != null )
                {
                    if ( m_RichTextView.GetCurrentActiveActivity() != null )
                    {
                        m_RichTextView.GetCurrentActiveActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                layoutParams.height = m_nHeight;
                                m_RichTextView.setLayoutParams( layoutParams );
                            }
                        } );
                    }
                }
                
                // When the view sits in an OnDemandTableLayout, that table is remeasured so its
                // rows account for the new height.
                final OnDemandTableLayout rowGroup = MobileTogetherWorkingActivity.findTableOf( m_RichTextView );
                
                if ( rowGroup != null )
                {
                    if ( m_RichTextView.GetCurrentActiveActivity() != null )
                    {
                        m_RichTextView.GetCurrentActiveActivity().runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                rowGroup.remeasure();
                            }
                        } );
                    }
                }
            }
        }
    }
    
    
}
