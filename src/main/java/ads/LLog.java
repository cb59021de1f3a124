package ads;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import priraLin.LogIntf;

/**
 * Routes priraLin log calls into the main activity's text view, each line prefixed with a time and a
 * three-letter level tag.
 */
public class LLog implements LogIntf {

    public void i(String msg)
    {
        Log(EventType.evtInfo, msg);
    }

    public void w(String msg)
    {
        Log(EventType.evtWarning, msg);
    }

    public void e(String msg)
    {
        Log(EventType.evtError, msg);
    }


    enum EventType{
        evtInfo,
        evtError,
        evtWarning
    }

    /**
     * Shared by every caller; SimpleDateFormat is not thread-safe, so Log is synchronized.
     */
    static DateFormat df = new SimpleDateFormat("HH:mm:ss");

    static synchronized void Log(final EventType eventType, final String msg)
    {

        String evt = "";
        switch (eventType){
            case evtInfo: evt = "INF"; break;
            case evtError: evt = "ERR"; break;
            case evtWarning: evt = "WRN"; break;
        }
        final String fEvt = evt;

        Calendar c = Calendar.getInstance();
        final String fTime = df.format( c.getTime());

        // Callers may be worker threads, so the append is posted to the UI thread; requires
        // MainActivity.instance to be set by onCreate first.
        MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.instance.textView.append(fTime + " " + fEvt + " " + msg + "\n");
            }
        });

    }

}
