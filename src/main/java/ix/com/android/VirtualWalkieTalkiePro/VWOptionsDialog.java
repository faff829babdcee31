/*
 * Options screen that edits connection and audio settings, runs an optional local walkie-talkie
 * server, and hands the chosen settings back to the activity that launched it. Settings live in
 * static fields seeded from VirtualWalkieTalkiePro. updateDisplay copies them into the widgets,
 * and they are read back from the widgets only when OK is pressed, which packs them as extras into
 * the result intent. The server thread and its running flag are static, so a server started here
 * keeps running after the screen closes and is found again when it reopens. updateServerDisplay
 * keeps the start, stop and info buttons and the status colour in step with that flag. The server
 * list screen is launched for a result and can replace the host and port.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class VWOptionsDialog extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    /**
     * Static so the server thread and its running flag outlive this activity; a later instance
     * sees the same server and shows it as running.
     */
    private static WalkieTalkieServerThread mServer = null;
    private static boolean mServerRunning = false;
    /**
     * Seeded once when the class loads. onCreate refreshes only port and IP from
     * VirtualWalkieTalkiePro, so the nick, beep, wake-lock, camera and roger-beep fields keep
     * whatever the last OK stored here.
     */
    private static int mServerPort = VirtualWalkieTalkiePro.mServerPort;
    /**
     * Port parsed from the port field when the server was last started.
     */
    private static int mOldServerPort = mServerPort;
    private static String mServerIP = VirtualWalkieTalkiePro.mServerIP;
    private static String mNick = VirtualWalkieTalkiePro.mNick;

    private static boolean mLocalBeep = VirtualWalkieTalkiePro.mLocalBeep;
    private static boolean mSendBeep = VirtualWalkieTalkiePro.mSendBeep;
    private static boolean mWakeLock = VirtualWalkieTalkiePro.mWakeLock;
    private static boolean mUseCameraPTT = VirtualWalkieTalkiePro.mUseCameraPTT;
    private static int mRogerBeepType = VirtualWalkieTalkiePro.mRogerBeepType;

    /**
     * Port the running server was given; the info dialog shows it, and it is passed to the server
     * list as that screen's default port.
     */
    private static int mRunningServerPort = mServerPort;

    private Paint mBrush;
    private SurfaceHolder mServerViewHolder;
    static SurfaceView mServerView;
    static Button mServerStartButton;
    static Button mServerStopButton;
    private static ImageView mServerStatusImageView;
    private static Button mServerListButton;
    static Button mOK;
    static Button mCancel;
    static Button mServerInfoButton;
    private static CheckBox mCheckBoxLocalBeep;
    private static CheckBox mCheckBoxSendBeep;
    private static CheckBox mCheckBoxWakeLock;
    private static CheckBox mCheckBoxUseCameraPTT;
    private static Spinner mSpinnerRogerBeepType;
    static EditText mHostText;
    static EditText mHostPortText;
    static EditText mCallsignText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServerPort = VirtualWalkieTalkiePro.mServerPort;
        mServerIP = VirtualWalkieTalkiePro.mServerIP;

        // Volume keys then adjust the music stream, which is the stream VWPlayThread plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.options);
        // Order matters: init looks up the widgets that updateDisplay and updateServerDisplay
        // write to.
        init();
        updateDisplay();
        updateServerDisplay();
    }

    private void init() {
        mServerView = (SurfaceView) this.findViewById(R.id.SurfaceView01);
        mServerViewHolder = mServerView.getHolder();
        mServerViewHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        mServerViewHolder.addCallback(this);
        mBrush = new Paint();
        mServerStatusImageView = (ImageView) this.findViewById(R.id.ImageView01);
        mServerStartButton = (Button) this.findViewById(R.id.Button01);
        mServerStartButton.setOnClickListener(this);
        mServerStopButton = (Button) this.findViewById(R.id.Button02);
        mServerStopButton.setOnClickListener(this);
        mServerListButton = (Button) this.findViewById(R.id.Button05);
        mServerListButton.setOnClickListener(this);

        mOK = (Button) this.findViewById(R.id.Button03);
        mOK.setOnClickListener(this);
        mCancel = (Button) this.findViewById(R.id.Button04);
        mCancel.setOnClickListener(this);
        mServerInfoButton = (Button) this.findViewById(R.id.Button06);
        mServerInfoButton.setOnClickListener(this);

        mHostText = (EditText) this.findViewById(R.id.EditText01);
        mHostPortText = (EditText) this.findViewById(R.id.EditText02);
        mCallsignText = (EditText) this.findViewById(R.id.EditText03);
        mCheckBoxLocalBeep = (CheckBox) this.findViewById(R.id.CheckBox01);
        mCheckBoxSendBeep = (CheckBox) this.findViewById(R.id.CheckBox02);
        mCheckBoxWakeLock = (CheckBox) this.findViewById(R.id.CheckBox03);
        mCheckBoxUseCameraPTT = (CheckBox) this.findViewById(R.id.CheckBox04);
        mSpinnerRogerBeepType= (Spinner) this.findViewById(R.id.Spinner01);

        // The spinner entries come from the rogerbeeps array, and the stored mRogerBeepType is an
        // entry position, so the array order defines those numbers.
        ArrayAdapter<CharSequence> adapterRogerBeeps = ArrayAdapter.createFromResource(this, R.array.rogerbeeps, android.R.layout.simple_spinner_item);
        adapterRogerBeeps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRogerBeepType.setAdapter(adapterRogerBeeps);
    }
    
    /**
     * Overwrites every widget from the static fields, so any edits not yet saved with OK are
     * replaced.
     */
    private void updateDisplay() {
        mHostText.setText(mServerIP);
        mHostPortText.setText(String.valueOf(mServerPort));
        mCallsignText.setText(mNick);
        mCheckBoxLocalBeep.setChecked(mLocalBeep);
        mCheckBoxSendBeep.setChecked(mSendBeep);
        mCheckBoxWakeLock.setChecked(mWakeLock);
        mCheckBoxUseCameraPTT.setChecked(mUseCameraPTT);
        mSpinnerRogerBeepType.setSelection(mRogerBeepType);
    }

    private void updateServerDisplay() {
        if (mServerRunning) {
            // Info is enabled only while running because showServerInfo reads the server's user
            // counts.
            mServerInfoButton.setEnabled(true);
            mServerStartButton.setEnabled(false);
            mServerStopButton.setEnabled(true);
            mServerStatusImageView.setBackgroundColor(Color.GREEN);
        } else {
            mServerInfoButton.setEnabled(false);
            mServerStartButton.setEnabled(true);
            mServerStopButton.setEnabled(false);
            mServerStatusImageView.setBackgroundColor(Color.RED);
        }
    }

    /**
     * Branches are picked by view id. Start, stop and info also require the matching server state,
     * so a click in the wrong state does nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.Button01 && mServerRunning == false) {
            mServerRunning=true;
            mServer=new WalkieTalkieServerThread();
            try {
                // The port is taken from the text field as typed, even if OK was never pressed;
                // text such as "abc" falls back to VirtualWalkieTalkiePro.mServerPort.
                mOldServerPort = Integer.parseInt(mHostPortText.getText().toString());
            } catch (NumberFormatException ex) {
                mOldServerPort = VirtualWalkieTalkiePro.mServerPort;
            }
            mServer.setPort(mOldServerPort);
            mRunningServerPort = mOldServerPort;
            mServer.start();
            updateServerDisplay();
        } else if (v.getId() == R.id.Button02 && mServerRunning == true) {
            mServerRunning=false;
            // The running flag is cleared even when there is no thread reference; otherwise the
            // thread is asked to stop and then dropped.
            if (mServer!=null) {
                mServer.requestStopAndQuit();
                mServer=null;
            }
            updateServerDisplay();
        } else if (v.getId() == R.id.Button06 && mServerRunning == true) {
            showServerInfo();
        } else if (v.getId() == R.id.Button03) {
            // The result goes back on the intent that started this activity, with each setting as
            // an extra named after its field.
            Intent intent = getIntent();
            mServerIP = mHostText.getText().toString();

            // 8575 is kept when the port text does not parse, for example an empty field; any
            // exception from the parse is swallowed.
            mServerPort = 8575;
            try {
                mServerPort = Integer.parseInt(mHostPortText.getText().toString());
            } catch (Exception e) {}
            mNick = mCallsignText.getText().toString();

            // A callsign that is empty, starts with "ERROR" or contains "###" is replaced by
            // "none"; for example "ERROR1" becomes "none".
            if (mNick.length() < 1 || mNick.startsWith("ERROR") || mNick.contains("###")) {
                mNick = "none";
            }
            
            mLocalBeep = mCheckBoxLocalBeep.isChecked();
            mSendBeep = mCheckBoxSendBeep.isChecked();
            mWakeLock = mCheckBoxWakeLock.isChecked();
            mUseCameraPTT = mCheckBoxUseCameraPTT.isChecked();
            // The spinner's position, not its text, is stored.
            mRogerBeepType = mSpinnerRogerBeepType.getSelectedItemPosition();

            intent.putExtra("mServerIP", mServerIP);
            intent.putExtra("mServerPort", mServerPort);
            intent.putExtra("mNick", mNick);
            intent.putExtra("mLocalBeep", mLocalBeep);
            intent.putExtra("mSendBeep", mSendBeep);
            intent.putExtra("mRogerBeepType", mRogerBeepType);
            intent.putExtra("mWakeLock", mWakeLock);
            intent.putExtra("mUseCameraPTT", mUseCameraPTT);
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == R.id.Button04) {
            // Cancel leaves the static fields untouched, so they keep their previous values.
            Intent intent = getIntent();
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if (v.getId() == R.id.Button05) {
            // Opens the server list by explicit class name with request code 1, which
            // onActivityResult matches.
            Intent intent = new Intent();
            intent.setClassName("ix.com.android.VirtualWalkieTalkiePro", "ix.com.android.VirtualWalkieTalkiePro.VWServerList");
            intent.putExtra("mDefaultPort", mRunningServerPort);
            startActivityForResult(intent, 1);
        }
        
    }

    private void updateServerView(boolean aServerRunning) {
        Canvas c = null;
        try {
            c = mServerViewHolder.lockCanvas();
            if (c != null) { // draw
                int width = c.getWidth();
                int height = c.getHeight();
                mBrush.setColor(Color.BLACK);
                c.drawRect(0, 0, width, height, mBrush);
                if (aServerRunning) {
                    mBrush.setColor(Color.GREEN);
                    c.drawRect(0, 0, width, height, mBrush);
                } else {
                    mBrush.setColor(Color.RED);
                    c.drawRect(0, 0, width, height, mBrush);
                }
            }
        } finally { // push to view
            if (c != null) {
                mServerViewHolder.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
          case 1:
            // Any result other than cancel is taken to carry mServerIP, and the port keeps its
            // current value if that extra is missing. updateDisplay then rewrites every widget, so
            // unsaved edits to the callsign or check boxes revert to the stored values.
            if (resultCode != RESULT_CANCELED) {
              mServerIP = data.getStringExtra("mServerIP");
              mServerPort= data.getIntExtra("mServerPort", mServerPort);
              updateDisplay();
            }
          break;
          default:
          break;
        }
    }

    /**
     * Re-syncs the buttons with the static running flag on every touch or key event.
     */
    public void onUserInteraction() {
        updateServerDisplay();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus, for example on return from the server list, re-syncs the buttons as
        // well.
        if (hasFocus) {
            updateServerDisplay();
        }
    }

    /**
     * The surface callbacks only refresh the buttons and status colour.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateServerDisplay();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        updateServerDisplay();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        updateServerDisplay();
    }
    
    /**
     * Reached only from the info button while the server is running. Any exception while building
     * the message is printed, and then no dialog appears.
     */
    public void showServerInfo() {

        try {
            // The Close listener does nothing; pressing an AlertDialog button dismisses the dialog
            // anyway.
            DialogInterface.OnClickListener closeButtonListener = new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
               }
            };
    
            AlertDialog infoDialog = (new AlertDialog.Builder(this)).create();
            infoDialog.setTitle("Server Info");
            infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", closeButtonListener);

            String localIp = getMyLocalIP();
            String usercount=String.valueOf(mServer.getUserCount());
            String usermaxcount=String.valueOf(mServer.getUserMaxCount());
            
            infoDialog.setMessage("Server running on port: " + mRunningServerPort + "\nConnected Users: " + usercount + "/" + usermaxcount + "\nLocal IP: " + localIp + "\n");
    
            infoDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    
    }
    
    /**
     * Walks every interface and address and returns the first non-loopback address whose text is
     * at most 15 characters, the length of the longest dotted IPv4 such as 255.255.255.255.
     * Returns "unknown" when nothing matches or the interfaces cannot be listed.
     */
    public static String getMyLocalIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() ) {
                        String ip=inetAddress.getHostAddress();
                        // only IPv4-length addresses are reported
                        if (ip.length()<=15) {
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "unknown";
    }

}
