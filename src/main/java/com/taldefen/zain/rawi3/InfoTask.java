package com.taldefen.zain.rawi3;

// Placeholder until issue 3
public abstract class InfoTask<P> extends android.os.AsyncTask<P, Void, Void>
{
}
