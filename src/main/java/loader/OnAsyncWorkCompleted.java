/*
 * Callback that BaseDataLoader invokes with the result of each finished task that was not
 * cancelled.
 */
package loader;

public interface OnAsyncWorkCompleted {
	public void asyncWorkCompleted(AsyncWorkResult result);
}
