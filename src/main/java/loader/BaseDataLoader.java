/*
 * Base for background loaders whose AsyncWorkResult is forwarded to one registered completion
 * callback.
 */
package loader;

import android.os.AsyncTask;

public abstract class BaseDataLoader extends AsyncTask<Void, Void, AsyncWorkResult> {

	public Object originTag;

	private OnAsyncWorkCompleted delegate;

	public void setAsyncWorkCompleted(OnAsyncWorkCompleted delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onPostExecute(AsyncWorkResult result) {
		// A cancelled task drops its result, and no callback is made.
		if(isCancelled()) return;
		if(delegate != null) delegate.asyncWorkCompleted(result);
	}

}
