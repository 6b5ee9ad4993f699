/*
 * Fetches information about the Samsung TV at a given IP address on the thread pool and passes the
 * result to the subclass's onPostExecute on the main thread.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.connectsdk.samsung.struct.str_samsung_tv;
import com.elvitec.universalremote.util.ApiSamsung;

public abstract class AsyncGetSamsungTvInfo {
	public AsyncGetSamsungTvInfo(String ipTv) {
		Task task = new Task(ipTv, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Called once per instance with whatever ApiSamsung.getSamsungTvInfo returned for ipTv.
	 */
	public abstract void onPostExecute(str_samsung_tv tvInfo);

	private static class Task extends AsyncTask<Void, Void, str_samsung_tv> {
		private final AsyncGetSamsungTvInfo parent;
		private final String ipTv;

		Task(String ipTv, AsyncGetSamsungTvInfo parent) {
			this.parent = parent;
			this.ipTv = ipTv;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected str_samsung_tv doInBackground(Void... voids) {
			// Runs on a pool thread, since the lookup contacts the TV over the network.
			return ApiSamsung.getSamsungTvInfo(ipTv);
		}

		@Override
		protected void onPostExecute(str_samsung_tv tvInfo) {
			super.onPostExecute(tvInfo);
			parent.onPostExecute(tvInfo);
		}
	}
}
