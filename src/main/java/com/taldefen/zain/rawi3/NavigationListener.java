/*
 * Each list position maps to a class name in R.array.activity_classes, resolved in the app's own
 * package. Selecting any position but the screen's own starts that activity and puts the selection
 * back.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * List navigation over activity_classes: another entry starts that screen, the screen's own entry
 * does nothing
 */
public class NavigationListener implements ActionBar.OnNavigationListener
{
    private final Context context;

    private final int index;

    private final ActionBar actionBar;

    public NavigationListener(Context context, int index, ActionBar actionBar)
    {
        this.context = context;
        this.index = index;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {
        if (itemPosition != index)
        {
            String name = context.getResources().getStringArray(R.array.activity_classes)[itemPosition];
            // An entry X becomes the package name plus ".X". FLAG_ACTIVITY_NEW_TASK lets a context
            // that is not an activity start it.
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + "." + name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Show this screen's entry again when it comes back
            actionBar.setSelectedNavigationItem(index);
        }
        return true;
    }
}
