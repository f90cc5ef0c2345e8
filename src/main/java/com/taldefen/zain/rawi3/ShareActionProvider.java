package com.taldefen.zain.rawi3;

import android.content.Context;
import android.content.Intent;

/**
 * ActionBarSherlock's share action provider under the short names the screen calls
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider
{
    public ShareActionProvider(Context context)
    {
        super(context);
    }

    /**
     * Set the file that keeps the share history
     */
    public void a(String shareHistoryFile)
    {
        setShareHistoryFileName(shareHistoryFile);
    }

    /**
     * Set the intent to share with
     */
    public void a(Intent shareIntent)
    {
        setShareIntent(shareIntent);
    }
}
