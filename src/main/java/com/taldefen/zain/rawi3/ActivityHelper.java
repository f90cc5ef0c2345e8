/*
 * Static helpers that the screens call. configureActionBar sets up the bar, getActivityTitle picks
 * a title by index and handleOptionsItem turns the home item into a jump back to the first class.
 * Nothing is kept between calls, and each reads what it needs from the context it is given.
 */
package com.taldefen.zain.rawi3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and navigation shared by the app's screens
 */
public class ActivityHelper
{
    /**
     * @param homeAsUp
     *            Whether the home item shows as up
     */
    public static void configureActionBar(ActionBar actionBar, boolean homeAsUp)
    {
        // Enabled even when homeAsUp is false, so the home item still reaches handleOptionsItem.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // The navigation list shows the screen's title
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * @return The title of the screen at the index of activity_titles, or the app's name
     */
    public static String getActivityTitle(Context context, int index)
    {
        String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        // An index out of range falls back to app_name: with three titles, an index of 3 or -1
        // gives app_name.
        return (index >= 0 && index < titles.length) ? titles[index] : context.getString(R.string.app_name);
    }

    /**
     * The home item leads to the app's first screen; other items are not the helper's
     * 
     * @return True if the item was handled
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item)
    {
        // Returning false leaves every other item to the activity's own handling.
        if (item.getItemId() != android.R.id.home)
        {
            return false;
        }
        // Entries are class names relative to the app's package, so an entry X becomes the package
        // name, a dot and X.
        String first = activity.getResources().getStringArray(R.array.activity_classes)[0];
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + first);
        // CLEAR_TOP closes the screens above an existing first screen instead of stacking a new
        // copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        return true;
    }
}
