/*
 * Drives the device-reading screen: a log text view, a switch that picks the data set, a read
 * button and a progress dialog. Pressing read clears the log, saves the switch state in readAL
 * and, once write-storage permission is held, calls ToolboxApp.instance.doRead. Reader code
 * reports back through onReadStarted, onReadProgress, onReadDone and onLog, which post their UI
 * work with runOnUiThread and so can be called from any thread. Cancelling the dialog, or pressing
 * back while the reader thread runs, interrupts ToolboxApp.instance.mSPTReader; the static
 * instance field, set in onCreate, lets LLog and other classes reach this activity.
 */
package ads;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ru.norvolin.logika.ads.R;

import priraLin.meters.Meter;

public class MainActivity extends AppCompatActivity {

    TextView textView;
    Switch switchALL;
    Button buttonRead;
    /**
     * Meter name plus ID, built in onReadStarted and kept so that each progress update can repeat
     * it as the first line above the current speed.
     */
    String devInfo;
    /**
     * Switch state taken when read is pressed, so a read that starts later from
     * onRequestPermissionsResult uses that same choice even if the switch was moved meanwhile.
     */
    boolean readAL;
    /**
     * Static handle to the latest created activity; LLog and the notification builders go through
     * it, so it must be set before any of them runs.
     */
    static MainActivity instance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set first, before the views and the USB check, because the calls made later in onCreate
        // may log through LLog, which reaches the text view through this field.
        instance = this;

        textView = (TextView)findViewById(R.id.textView);
        switchALL = (Switch) findViewById(R.id.swReadAL);
        buttonRead = (Button)findViewById(R.id.readDeviceBtn);

        final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        // After each append the scroll view jumps to the bottom, so the newest log line stays
        // visible without the user scrolling.
        textView.addTextChangedListener( new TextWatcher( )
       {
           public void afterTextChanged(Editable arg0 )
           {
               scrollView.fullScroll(ScrollView.FOCUS_DOWN );
           }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }
          public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3 )
          {
           }
       });

        // The dialog can be dismissed with back but not by touching outside it; both back and the
        // Cancel button end in cancelListener.
        progressDialog = new ProgressDialog( this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The Cancel button reuses cancelListener, so both ways of cancelling dismiss the dialog
        // and interrupt the reader; the field is set by its initializer, which runs before
        // onCreate, so it is never null here.
        progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.onCancel( progressDialog);
            }
        });
        progressDialog.setOnCancelListener( cancelListener);
        progressDialog.setTitle("Чтение данных");
        progressDialog.setIndeterminate(false);

        spinner = (ProgressBar)findViewById(R.id.spinner);

        // A supported adapter already plugged in at launch is passed to ToolboxApp as if it had
        // just been connected.
        UsbDevice dev = ToolboxApp.instance.checkSupportedUsbDeviceAttached();
        if (dev != null) ToolboxApp.instance.usbSerialAdapterConnected( dev);

        // Called once with a null view to set the initial button label from the switch's starting
        // state.
        switchAL_changed( null);

        getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

    }

    ProgressDialog progressDialog;

    /**
     * Dismisses the dialog and interrupts the reader thread; nothing here resets mSPTReader, so
     * onReadClick keeps returning early until other code clears it.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            progressDialog.dismiss();
            ToolboxApp.instance.mSPTReader.interrupt();
        }
    };



    ProgressBar spinner;

    /**
     * Rebuilds the read button's HTML label; when the switch is on, the data set reads
     * "hourly+daily", otherwise "daily", shown in small text under the caption.
     */
    public void switchAL_changed( View view)
    {
        String dataSet =  "суточные";
        if ( switchALL.isChecked()) dataSet = "часовые+" + dataSet;
        String styledText =  "Считать данные прибора<br /><small>(" + dataSet + ")</small>";
        buttonRead.setText(Html.fromHtml(styledText));
    }

    MenuItem usbSerialMenuItem;

    @Override
    public boolean onCreateOptionsMenu( Menu menu)
    {
        getMenuInflater().inflate( R.menu.menu_main, menu);

        usbSerialMenuItem = menu.findItem( R.id.action_usbserial);

        // The menu icon is set here as well as on later calls, because usbSerialMenuItem exists
        // only after the menu is inflated.
        showAdapterState();

        return true;
    }

    void showAdapterState()
    {
        // Before onCreateOptionsMenu runs there is no menu item, so calls made then change
        // nothing.
        if (usbSerialMenuItem != null)
        {
            if ( ToolboxApp.instance.mUsbSerialDevice == null)
                usbSerialMenuItem.setIcon( getResources().getDrawable( R.drawable.ic_serial_notfound));
            else
                usbSerialMenuItem.setIcon( getResources().getDrawable( R.drawable.ic_serial_ok));
        }
    }

    public void portButtonClick( MenuItem item)
    {
        UsbDevice udev = ToolboxApp.instance.mUsbSerialDevice;
        if ( udev == null)
        {
            Toast toast = Toast.makeText(this, "Адаптер не обнаружен!", Toast.LENGTH_SHORT);
            toast.show();
        }
        else
        {
            String adapterDesc;
            if (ToolboxApp.instance.mDetectedUsbMeter != null) {
                adapterDesc = "прибор " + ToolboxApp.instance.mDetectedUsbMeter.getName();
            }
            else {
                // Vendor and product IDs are shown as four hex digits; a vendor ID of 1027 prints
                // as VID=0x0403.
                adapterDesc = String.format("адаптер с VID=0x%04X PID=0x%04X", udev.getVendorId(), udev.getProductId());
            }
            String aInfo = String.format("подключен %s", adapterDesc);
            Toast toast = Toast.makeText(this, aInfo, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        int id = item.getItemId();

        if ( id == R.id.action_about)
        {
            AboutBox.Show(this);
            return true;
        }

        return super.onOptionsItemSelected( item);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event)
    {
        // Only the first back event is handled, so holding the key does not send repeated
        // interrupts.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            // Default back handling is kept when there is no reader, it has not started, it has
            // finished, or the progress dialog is showing; otherwise back only interrupts the
            // running reader and is consumed.
            if ( (ToolboxApp.instance.mSPTReader == null) ||
                 (ToolboxApp.instance.mSPTReader.getState() == Thread.State.NEW) ||
                 (ToolboxApp.instance.mSPTReader.getState() == Thread.State.TERMINATED) ||
                 (progressDialog != null && progressDialog.isShowing()))
                return super.onKeyDown( keyCode, event);
            else
            {
                ToolboxApp.instance.mSPTReader.interrupt();
                return true;
            }
        }
        return super.onKeyDown( keyCode, event);
    }

    public static final int REQUEST_CODE_ASK_RW_PERMISSIONS = 123;



    void requestStoragePermissionsAndRead()
    {
        boolean alreadyGotStoragePermission = true;
        // Below API 23 storage permission is granted at install, so the flag stays true and the
        // read starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            alreadyGotStoragePermission = ( checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (!alreadyGotStoragePermission)
                requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_RW_PERMISSIONS);
        }
        if (alreadyGotStoragePermission)
            ToolboxApp.instance.doRead( readAL);
    }


    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only a grant for this request code starts the read; a denial or an empty result array
        // does nothing and the user must press read again.
        if (requestCode == REQUEST_CODE_ASK_RW_PERMISSIONS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ToolboxApp.instance.doRead( readAL);
    }



    public void onReadClick( final View readBtn) throws Exception {
        // A non-null reader means a read is under way or was never cleared, so a second click is
        // ignored.
        if (ToolboxApp.instance.mSPTReader != null) return;

        textView.setText("");

        readAL = switchALL.isChecked();

        requestStoragePermissionsAndRead();

    }

    void showNotification( File file)
    {
        Intent fileManIntent = new Intent();
        fileManIntent.setAction( Intent.ACTION_VIEW);
        // The notification opens the folder that holds the file, not the file itself.
        File dir = file.getAbsoluteFile().getParentFile();
        Uri uri = Uri.fromFile(dir);
        fileManIntent.setDataAndType(uri, "filemanager.dir/*");
        PendingIntent pi = PendingIntent.getActivity( instance, 0, fileManIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String msg = "считан файл " + file.getName();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        final String NOTIF_CHANNEL_ID = "my_channel_01";

        // Notification channels exist only from Android O on; creating one that already exists
        // with this ID leaves it in place.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            CharSequence name = "lgk_nkp_channel";
            String Description = "Acme softADS notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel( NOTIF_CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor( Color.GREEN);
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( instance, NOTIF_CHANNEL_ID)
                .setContentIntent( pi)
                .setSmallIcon( R.drawable.ic_launcher)
                .setContentTitle( getResources( ).getText( R.string.app_name))
                .setContentText( msg)
                .setTicker( msg)
                .setDefaults( Notification.DEFAULT_SOUND)
                .setAutoCancel( true);

        // Both this and showErrorNotification use notification ID 0, so each replaces whatever the
        // other posted before.
        notificationManager.notify(0, mBuilder.build());
    }


    public void showErrorNotification(String errorDescription)
    {
        Intent resultIntent = new Intent( MainActivity.instance, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity( MainActivity.instance, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String msg = "ошибка: " + errorDescription;

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( MainActivity.instance)
                .setContentIntent( pendingIntent)
                .setSmallIcon( R.drawable.ic_launcher)
                .setContentTitle( getResources( ).getText( R.string.app_name))
                .setContentText( msg)
                .setTicker( msg)
                .setDefaults( Notification.DEFAULT_SOUND)
                .setAutoCancel( true);
        notificationManager.notify(0, mBuilder.build( ));
    }

    public void onReadStarted( final Meter m, final String readSpeed)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.spinner.setVisibility(View.GONE);
                MainActivity.this.devInfo = m.getFullName() + " ИД=" + m.getID();
                MainActivity.this.progressDialog.setMessage( MainActivity.this.devInfo + "\n" + readSpeed);
                MainActivity.this.progressDialog.show();
                // Resets the bar after show, so a dialog reused from an earlier read does not
                // start at that read's last value.
                MainActivity.this.progressDialog.setProgress( 0);
            }
        });
    }

    public void onReadProgress( final int progress, final String currSpeed)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.progressDialog.setProgress( progress);
                // The message is rebuilt on each update from devInfo, so the device line stays and
                // only the speed line changes.
                MainActivity.this.progressDialog.setMessage( MainActivity.this.devInfo + "\n" + currSpeed);
            }
        });
    }

    public void onReadDone()
    {
        runOnUiThread(new Runnable() {
          public void run() {
          MainActivity.this.progressDialog.dismiss();
          MainActivity.this.spinner.setVisibility(View.GONE);
          }
        });
    }

    public void onLog( final String msg)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.textView.append(msg + "\n");
            }
        });
    }


}
