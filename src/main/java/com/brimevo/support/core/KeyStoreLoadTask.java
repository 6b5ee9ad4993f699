package com.brimevo.support.core;

import android.content.Context;
import android.os.AsyncTask;

import com.brimevo.KeyStoreManager;

/**
 * Loads (on first use creates) the client key store off the main thread; callers override
 * onPostExecute to take it.
 */
public abstract class KeyStoreLoadTask extends AsyncTask<Context, Void, KeyStoreManager> {

    @Override
    protected KeyStoreManager doInBackground(Context... contexts) {
        return new KeyStoreManager(contexts[0]);
    }
}
