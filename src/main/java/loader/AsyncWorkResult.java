/*
 * Plain mutable result record that a finished loader task hands to its completion callback.
 */
package loader;

import java.util.LinkedList;
import java.util.List;

import util.NameValuePair;

public class AsyncWorkResult {
	public List<Object> listObject = new LinkedList<Object>();
	public int saveIndex = -1;
	public int uniqueTag = -1;
	public Object originTag = null;
	public Object tag = null;
	public List<NameValuePair> responseField = null;
	/**
	 * Stays Disconnected unless the loader assigns another outcome.
	 */
	public LoaderResult loaderResult = LoaderResult.Disconnected;
}
