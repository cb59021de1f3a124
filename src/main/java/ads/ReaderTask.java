/*
 * Wraps a CommChannel in an AsyncTask whose background step returns SptReader.Result.Failure
 * without touching the channel or its parameters.
 */
package ads;

import android.os.AsyncTask;

import priraLin.SptReader;
import priraLin.comms.CommChannel;

public class ReaderTask extends AsyncTask< Object, Integer, SptReader.Result> {

    CommChannel mConnection;

    public ReaderTask( CommChannel conn)
    {
        mConnection = conn;
    }

    @Override
    protected SptReader.Result doInBackground( Object... Params)
    {
        return SptReader.Result.Failure;
    }
}
