/*
 * Outcome codes a loader reports in AsyncWorkResult, where Disconnected is the default.
 */
package loader;

public enum LoaderResult {
	Success,
	Disconnected,
	Unreachable
}
