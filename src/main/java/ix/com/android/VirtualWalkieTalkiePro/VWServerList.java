package ix.com.android.VirtualWalkieTalkiePro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the servers to choose from: this machine at the port given as the mDefaultPort extra,
 * then the servers added through VWAddServerDialog, which are kept in the preferences. A tap
 * returns the server's address and port to the options screen.
 */
public class VWServerList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
  private static final String PREFS = "serverlist";
  private static final String PREF_SERVERS = "servers";

  private ArrayList<String> mServerIPs = new ArrayList<String>();
  private ArrayList<Integer> mServerPorts = new ArrayList<Integer>();
  private ArrayAdapter<String> mAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.serverlist);
    ((Button)findViewById(R.id.Button03)).setOnClickListener(this);
    ((Button)findViewById(R.id.Button04)).setOnClickListener(this);
    mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    ListView list = (ListView)findViewById(R.id.ListView91);
    list.setAdapter(mAdapter);
    list.setOnItemClickListener(this);

    addRow("127.0.0.1", getIntent().getIntExtra("mDefaultPort", VirtualWalkieTalkiePro.mServerPort), "this machine");
    // One saved server a line: host, port and info, separated by tabs.
    String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_SERVERS, "");
    for (String line : saved.split("\n"))
    {
      String[] parts = line.split("\t", 3);
      if (parts.length == 3) addRow(parts[0], Integer.parseInt(parts[1]), parts[2]);
    }
  }

  private void addRow(String aServerIP, int aServerPort, String aServerInfo)
  {
    mServerIPs.add(aServerIP);
    mServerPorts.add(aServerPort);
    mAdapter.add(aServerIP + ":" + aServerPort + " " + aServerInfo);
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.Button03)
    {
      Intent intent = new Intent(this, VWAddServerDialog.class);
      startActivityForResult(intent, 1);
    }
    else if (v.getId() == R.id.Button04)
    {
      setResult(Activity.RESULT_CANCELED, getIntent());
      finish();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Intent intent = getIntent();
    intent.putExtra("mServerIP", mServerIPs.get(position));
    intent.putExtra("mServerPort", mServerPorts.get(position).intValue());
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1 && resultCode == Activity.RESULT_OK)
    {
      String ip = data.getStringExtra("mServerIP").replaceAll("\\s", "");
      int port = data.getIntExtra("mServerPort", 8575);
      String info = data.getStringExtra("mServerInfo").replaceAll("[\\t\\n]", " ");
      addRow(ip, port, info);
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      String saved = prefs.getString(PREF_SERVERS, "");
      prefs.edit().putString(PREF_SERVERS, saved + ip + "\t" + port + "\t" + info + "\n").apply();
    }
  }
}
