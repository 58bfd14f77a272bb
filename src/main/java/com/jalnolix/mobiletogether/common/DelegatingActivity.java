/*
 * Routes a plain Activity's content, view lookup, menu, title, theme and lifecycle calls through
 * an AppCompatDelegate, so it can show an AppCompat action bar or Toolbar. The delegate exists
 * only if the subclass's isNeedsDelegate returns true. Otherwise getDelegate gives null, the
 * overrides fall back to plain Activity behaviour, and the support action bar methods return null
 * or do nothing. Lifecycle events reach the delegate after the base call, except onCreate, where
 * the delegate goes first. onDestroy releases the delegate.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

abstract class DelegatingActivity extends Activity implements AppCompatCallback
{
    /**
     * Null until getDelegate first finds isNeedsDelegate true, and set back to null by onDestroy;
     * onDestroy reads it directly, and all other code reads it through getDelegate.
     */
    AppCompatDelegate m_AppCompatDelegate = null;

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        // getDelegate may create the delegate here, before onCreate, so isNeedsDelegate has to
        // give its answer by this point.
        if (getDelegate() != null)
            getDelegate().attachBaseContext(context);
    }

    @Override
    public <T extends View> T findViewById(int id)
    {
        if (getDelegate() != null)
            return getDelegate().findViewById(id);
        return super.findViewById(id);
    }

    // Created lazily, and only when the subclass asks for it.
    AppCompatDelegate getDelegate()
    {
        // Once a delegate exists it is reused. While isNeedsDelegate returns false, each call
        // returns null, and the check is repeated on every call.
        if (m_AppCompatDelegate == null && isNeedsDelegate())
            m_AppCompatDelegate = AppCompatDelegate.create(this, this);
        return m_AppCompatDelegate;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        if (getDelegate() != null)
            return getDelegate().getMenuInflater();
        return super.getMenuInflater();
    }

    public ActionBar getSupportActionBar()
    {
        // Gives null when no delegate exists, so callers must check before using the action bar.
        return getDelegate() != null ? getDelegate().getSupportActionBar() : null;
    }

    @Override
    public void invalidateOptionsMenu()
    {
        if (getDelegate() != null)
            getDelegate().invalidateOptionsMenu();
        else
            super.invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        if (getDelegate() != null)
            getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (getDelegate() != null)
            getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Uses the field rather than getDelegate, so destroying never creates a delegate just to
        // release it.
        if (m_AppCompatDelegate != null)
            m_AppCompatDelegate.onDestroy();
        m_AppCompatDelegate = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (getDelegate() != null)
            getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        if (getDelegate() != null)
            getDelegate().onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (getDelegate() != null)
            getDelegate().onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (getDelegate() != null)
            getDelegate().onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (getDelegate() != null)
            getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Only the title text is passed on; the colour argument goes to the Activity alone.
        if (getDelegate() != null)
            getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId)
    {
        if (getDelegate() != null)
            getDelegate().setContentView(layoutResId);
        else
            super.setContentView(layoutResId);
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        // Without a delegate the toolbar is ignored, not installed as the action bar.
        if (getDelegate() != null)
            getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void setTheme(int resId)
    {
        super.setTheme(resId);
        if (getDelegate() != null)
            getDelegate().setTheme(resId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (getDelegate() != null)
            getDelegate().setTitle(title);
    }

    public boolean supportRequestWindowFeature(int featureId)
    {
        // Without a delegate, the same feature id goes to the framework's requestWindowFeature on
        // the plain Activity window.
        if (getDelegate() != null)
            return getDelegate().requestWindowFeature(featureId);
        return super.requestWindowFeature(featureId);
    }

    @Override
    public void setContentView(View view)
    {
        if (getDelegate() != null)
            getDelegate().setContentView(view);
        else
            super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        if (getDelegate() != null)
            getDelegate().setContentView(view, params);
        else
            super.setContentView(view, params);
    }

    // Subclasses return true to route calls through an AppCompatDelegate.
    protected boolean isNeedsDelegate()
    {
        // Defaults to false, so a subclass that does not override this behaves as a plain
        // Activity.
        return false;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode)
    {
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode)
    {
    }

    /**
     * The AppCompatCallback action-mode hooks do nothing here; returning null leaves creating the
     * action mode to the delegate.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback)
    {
        return null;
    }
}
