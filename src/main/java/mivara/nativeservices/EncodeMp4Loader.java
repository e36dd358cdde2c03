/*
 * Runs time-lapse MP4 encoding off the UI thread. The caller sets the public fields, including the
 * Unity reply target, before executing. doInBackground passes the output path and frame names to
 * TimeLapseEncoder.encode, and onPostExecute hands its string result to the delegate as the error
 * message.
 */
package mivara.nativeservices;

import android.os.AsyncTask;

import java.util.List;

class EncodeMp4Loader extends AsyncTask<Void, Void, String> {
    public String unityObject;
    public String unityMethod;
    public String mp4File;
    public List<String> imageFrames;

    public EncodeMp4LoaderDelegate delegate;

    @Override
    protected String doInBackground(Void... voids) {
        String[] imageNameArray = new String[imageFrames.size()];
        for(int i = 0; i < imageFrames.size(); i++) {
            imageNameArray[i] = imageFrames.get(i);
        }
        
        return TimeLapseEncoder.encode(mp4File, imageNameArray);
    }

    @Override
    protected void onPostExecute(String errorMsg) {
        // A cancelled task reports nothing, and a null delegate drops the result.
        if (isCancelled()) return;
        if (delegate != null) {
            delegate.onEncodeCompleted(unityObject, unityMethod, errorMsg);
        }
    }
}
