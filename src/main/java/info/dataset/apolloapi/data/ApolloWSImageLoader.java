/*
 * Downloads a named image from the web service on a background pool and, on success, decodes the
 * bytes into a bitmap shown in the given ImageView. Start launches the task. Stop aborts the
 * request in flight and cancels the task, so onPostExecute does not run and the view is not
 * touched.
 */
package info.dataset.apolloapi.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import info.dataset.commonlib.cl_AsyncTask;
import info.dataset.commonlib.cl_Debug;

public class ApolloWSImageLoader extends AsyncTask<String, Void, Boolean> {

    private static final String lTAG = "ApolloWSImageLoader";

    private ApolloWS WS;
    private String mImageName;
    private byte[] mImageData;
    private ImageView imageView;

    public ApolloWSImageLoader(ImageView view, String pImageName) {
        mImageName = pImageName;
        imageView = view;
    }

    public void Start() {
        executeOnExecutor(cl_AsyncTask.LARGE_THREAD_POOL_EXECUTOR, "");
    }

    public void Stop() {
        Log.i(lTAG, "Stop request received.");
        // WS is assigned only once doInBackground starts; before that, only the task itself is
        // cancelled.
        if (WS != null) WS.abort();
        cancel(true);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        Log.d(lTAG, "Downloading Image from ApolloWS : " + mImageName);
        WS = new ApolloWS();
        mImageData = WS.executeDownload(mImageName);
        // Success is judged by the service status alone, not by the content of the byte array.
        return WS.getStatistics().getStatus() == ApolloWS.ServiceStatus.Success;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            // Exceptions while decoding or setting the bitmap are logged rather than thrown.
            try {
                Bitmap bmp = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length);
                imageView.setImageBitmap(bmp);
                Log.d(lTAG, "Image '" + mImageName + "' received. ImageView updated.");
            } catch (Exception e) {
                Log.d(lTAG, "Image '" + mImageName + "' received. Failed to update ImageView : " + e.getMessage());
                cl_Debug.logCat(e);
            }
        } else {
            Log.d(lTAG, "Failed to Download Image '" + mImageName + "'");
        }
    }
}
