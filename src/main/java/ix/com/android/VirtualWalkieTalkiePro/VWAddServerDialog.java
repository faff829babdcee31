/*
 * Collects a server address, port and description from three text fields and hands them back to
 * the activity that started this one. OK puts them as extras on the launching intent and returns
 * RESULT_OK. Cancel returns RESULT_CANCELED with no extras added. Both buttons close the screen.
 */
package ix.com.android.VirtualWalkieTalkiePro;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class VWAddServerDialog extends Activity implements View.OnClickListener
{
  static Button mOK;
  static Button mCancel;
  static EditText mHostText;
  static EditText mHostPortText;
  static EditText mHostInfoText;
	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Set the view from layout resource
    setContentView(R.layout.addserver);
    // The views are kept in static fields, so they refer to the widgets of the most recently
    // created instance.
    mOK         =(Button)findViewById(R.id.Button03);
    mOK.setOnClickListener(this); 
    mCancel     =(Button)findViewById(R.id.Button04);
    mCancel.setOnClickListener(this); 
    mHostText     =(EditText)findViewById(R.id.EditText01);
    mHostPortText =(EditText)findViewById(R.id.EditText02);
    mHostInfoText =(EditText)findViewById(R.id.EditText03);
  }
	
  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.Button03)
    {
      Intent intent = getIntent();
      String serverIP="";
      int serverPort=8575;
      String serverInfo="";
      serverIP = mHostText.getText().toString();
      // If the port text is empty or not a whole number, parsing throws and the port stays at
      // 8575.
      try  { serverPort = Integer.parseInt(mHostPortText.getText().toString()); } catch (Exception e) {}
      serverInfo = mHostInfoText.getText().toString();
      intent.putExtra("mServerIP", serverIP);
      intent.putExtra("mServerPort", serverPort);
      intent.putExtra("mServerInfo", serverInfo);
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
    else if (v.getId() == R.id.Button04)
    {
      Intent intent = getIntent();
      setResult(Activity.RESULT_CANCELED, intent);
      finish();
    }
  }
}
