/*
 * Runs a controller screen for a networked I/O box: it finds boxes by UDP broadcast, connects to a
 * chosen address with two TCP sockets, lights eight input lamps from reported states and sends the
 * state of three output buttons. Worker threads (udpListener, Ubox2Search, skListener) report back
 * through Handler fields that were built on the main thread, so their view and flag changes run
 * there. The flag ub2connect and the dos1..dos3 output states are shared by the click methods, the
 * handlers and the focus listeners. onResume must bind the UDP socket before ub2Search uses it,
 * and onStop closes that socket and saves the typed address for the next onCreate.
 */
package net.jaldanix.ubox_2_4a;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class MainActivity extends Activity {

	WifiManager wifi;
	Spinner spinner;
	/**
	 * Holds the addresses found by a search; onCreate fills it with a blank placeholder or the
	 * saved address, and ub2Search clears it.
	 */
	ArrayAdapter<CharSequence> spinneradapter;
	EditText ipaddr;
	SharedPreferences uPref;
	
	/**
	 * Set by the spinner listener; mSelection is the address ub2Connect opens, taken from either
	 * the spinner or the text field.
	 */
	protected int mPos;
	protected String mSelection;
	boolean init;

	/**
	 * ub2connect is true only between a successful ub2Connect and the next ub2Disconnect; it gates
	 * the output clicks, onPause and the lost-connection report.
	 */
	boolean ub2connect, wasconnected;
	/**
	 * UDP socket bound to port 4000 in onResume and closed in onStop; the search thread and
	 * udpListener both use it.
	 */
	DatagramSocket udpskt;
	udpListener udpEar;
	/**
	 * Listener threads for sdi and sdo; both report to diHandler, which tells input and output
	 * reports apart by mask bits.
	 */
	skListener ldi, ldo;
	/**
	 * sdi connects to port 103 and sdo to port 102 of the selected address; sdo also carries the
	 * output bits written by the click methods.
	 */
	Socket sdi, sdo;
	
	Button pbConnect;
	Button di1, di2, di3, di4, di5, di6, di7, di8;
	Button do1, do2, do3;
	/**
	 * Last known output states; they are toggled by the DO clicks, overwritten by output reports
	 * in diHandler, and pick the orange or green image.
	 */
	boolean dos1, dos2, dos3;

	int MENU_ABOUT = Menu.FIRST;
	WifiManager.MulticastLock lock = null;  
	/**
	 * Built once by ub2Search and reused; udpSearchEndHandler dismisses it.
	 */
	ProgressDialog dlg;
	
	
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.activity_main);
		
		EnableMulticast();
		dlg = null;
		
		ipaddr = (EditText) findViewById(R.id.editIPaddress);
		if (ipaddr == null) System.out.println("No editIPaddress!!!");
		spinner = (Spinner) findViewById(R.id.uboxipspinner);
		if (spinner == null) System.out.println("No spinner !!!");
		spinneradapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
				android.R.layout.simple_spinner_item);
		if (spinneradapter == null) System.out.println("No spinneradapter !!!");
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A blank entry keeps the spinner from being empty before any search; a saved address
		// below replaces it.
		spinneradapter.add("               ");
		spinner.setAdapter(spinneradapter);
		System.out.println("spinner initialized");
     
		AdapterView.OnItemSelectedListener spinnerListener =
				new myOnItemSelectedListener(this, spinneradapter);
		spinner.setOnItemSelectedListener(spinnerListener);

		pbConnect = (Button) findViewById(R.id.pbConnect);
		// Picks the image from ub2connect and focus, so the connect button shows the current link
		// state whether or not it has focus.
		pbConnect.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
			        if (ub2connect) pbConnect.setBackgroundResource(R.drawable.ic_connect_focus);
			        else pbConnect.setBackgroundResource(R.drawable.ic_disconnect_focus);
			     } else {
			            if (ub2connect) pbConnect.setBackgroundResource(R.drawable.ic_connect);
			            else pbConnect.setBackgroundResource(R.drawable.ic_disconnect);
			     }
			}});
		
		di1 = (Button) findViewById(R.id.pbDI1);
		di2 = (Button) findViewById(R.id.pbDI2);
		di3 = (Button) findViewById(R.id.pbDI3);
		di4 = (Button) findViewById(R.id.pbDI4);
		di5 = (Button) findViewById(R.id.pbDI5);
		di6 = (Button) findViewById(R.id.pbDI6);
		di7 = (Button) findViewById(R.id.pbDI7);
		di8 = (Button) findViewById(R.id.pbDI8);
		
		// All lamps start gray, the disconnected look; ub2Connect turns them green and diHandler
		// turns set bits orange.
		di1.setBackgroundResource(R.drawable.ic_di_gray);
		di2.setBackgroundResource(R.drawable.ic_di_gray);
		di3.setBackgroundResource(R.drawable.ic_di_gray);
		di4.setBackgroundResource(R.drawable.ic_di_gray);
		di5.setBackgroundResource(R.drawable.ic_di_gray);
		di6.setBackgroundResource(R.drawable.ic_di_gray);
		di7.setBackgroundResource(R.drawable.ic_di_gray);
		di8.setBackgroundResource(R.drawable.ic_di_gray);
		
		do1 = (Button) findViewById(R.id.pbDO1);
		do2 = (Button) findViewById(R.id.pbDO2);
		do3 = (Button) findViewById(R.id.pbDO3);	
		
		// Each output button's image follows its dos flag: orange when set, green when clear, with
		// a focus variant of each.
		do1.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
			        if (dos1) do1.setBackgroundResource(R.drawable.ic_pb_orange_focus);
			        else do1.setBackgroundResource(R.drawable.ic_pb_green_focus);
			     } else {
			            if (dos1) do1.setBackgroundResource(R.drawable.ic_pb_orange);
			            else do1.setBackgroundResource(R.drawable.ic_pb_green);
			     }
			}});
		
		do2.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
			        if (dos2) do2.setBackgroundResource(R.drawable.ic_pb_orange_focus);
			        else do2.setBackgroundResource(R.drawable.ic_pb_green_focus);
			     } else {
			            if (dos2) do2.setBackgroundResource(R.drawable.ic_pb_orange);
			            else do2.setBackgroundResource(R.drawable.ic_pb_green);
			     }
			}});
		
		do3.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
			        if (dos3) do3.setBackgroundResource(R.drawable.ic_pb_orange_focus);
			        else do3.setBackgroundResource(R.drawable.ic_pb_green_focus);
			     } else {
			            if (dos3) do3.setBackgroundResource(R.drawable.ic_pb_orange);
			            else do3.setBackgroundResource(R.drawable.ic_pb_green);
			     }
			}});
		
		do1.setTextColor(Color.WHITE);
		do2.setTextColor(Color.WHITE);
		do3.setTextColor(Color.WHITE);

		// Outputs stay gray and unfocusable until ub2Connect succeeds, so the focus listeners
		// never paint a green or orange image while disconnected.
		do1.setBackgroundResource(R.drawable.ic_pb_gray);
		do1.setFocusable(false);		
		do2.setBackgroundResource(R.drawable.ic_pb_gray);
		do2.setFocusable(false);
		do3.setBackgroundResource(R.drawable.ic_pb_gray);
		do3.setFocusable(false);
		
		dos1 = false;
		dos2 = false;
		dos3 = false;		
		ub2connect = false;
		init = true;

		// Reads the address onStop saved under the same key; when one exists it becomes both the
		// typed text and the single spinner entry.
		uPref = getSharedPreferences("UBox2_pref", MODE_PRIVATE);
		String savedIp = uPref.getString("UBox_IP", "");
		if(!"".equals(savedIp)) {
			ipaddr.setText(savedIp);
			mSelection = savedIp;
			spinneradapter.clear();
			spinneradapter.add(mSelection);
		}
		
	}
		
	@Override
	protected void onStart() {
		
		super.onStart();
		EnableMulticast();
		// Each start shows the text field and hides the spinner; udpMsgHandler switches them back
		// when a search reply arrives.
		if (spinner != null) spinner.setVisibility(View.GONE);
		if (ipaddr != null) ipaddr.setVisibility(View.VISIBLE);

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		      getMenuInflater().inflate(R.menu.activity_main, menu);
		      
		      // Assumes the inflated menu has at least one item; the first one gets the platform
		      // info icon.
		      MenuItem mi = menu.getItem(0);
		      mi.setIcon(android.R.drawable.ic_menu_info_details);
		      
		      return true;
	}

	public boolean onOptionsItemSelected (MenuItem item) {
		// Only the about item in the default group shows a dialog; every item, handled or not,
		// returns true.
		switch (item.getGroupId()) {
		case Menu.NONE:
			if (item.getItemId() == R.id.menu_about) {
				String msg, myVerName;
				PackageInfo packageInfo;
				try {
					packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
					myVerName = packageInfo.versionName;
					msg = "Version "+myVerName+
							 "\n\nCopyright (c) 2012 Acme Widgets Co.\nAll Rights Reserved.";
					new AlertDialog.Builder(this)
						.setTitle("UBox2 Controller")
						.setMessage(msg)
						.setPositiveButton("OK", null)
						.setIcon(R.drawable.ic_launcher)
						.show();

				} catch (Exception e) {
					msg = "Copyright (c) 2012 Acme Widgets Co.";
					new AlertDialog.Builder(this)
						.setTitle("UBox2 Controller")
						.setMessage(msg)
						.setPositiveButton("OK", null)
						.setIcon(R.drawable.ic_launcher)
						.show();
				}
			}
			break;
		}
		return true;
	}
	  
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onRestoreInstanceState, which overrides the address that
		// onCreate took from preferences.
		outState.putBoolean("ub2Connect", ub2connect);
		outState.putBoolean("initialized", init);
		outState.putCharSequence("ub2IP", ipaddr.getText().toString());
		super.onSaveInstanceState(outState);
		System.out.println("State saved");
    }
	
	@Override
	public void onPause() {
		// Disconnecting here means both TCP sockets and their listeners are closed whenever the
		// screen leaves the foreground; onResume does not reconnect.
		if(ub2connect) ub2Disconnect(null);
		super.onPause();
		System.out.println("onPause: " + (ub2connect ? "true" : "false"));
	}
	  
	@Override
	public void onStop() {
		System.out.println("onStop");
		// commit writes the preference synchronously, so the address is stored before the activity
		// stops.
		SharedPreferences.Editor uEd = uPref.edit();
		uEd.putString("UBox_IP", ipaddr.getText().toString());
		uEd.commit();
		
		if (udpEar != null) {
			udpEar.interrupt();
			try {
				// Waits at most one second for the listener thread to end, then goes on to close
				// the socket it reads from.
				udpEar.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			udpskt.setBroadcast(false);
		} catch (SocketException e) {	
			e.printStackTrace();
		}
		// Closing makes a receive still blocked on this socket throw, so the listener cannot keep
		// waiting on it.
		udpskt.close();
		
		// The multicast lock is released here; onStart takes a new one.
		if (lock != null) lock.release();
		lock = null;
		
		super.onStop();
	}
	
	//called after OnStart, following onCreate
	@Override
	public void onRestoreInstanceState(Bundle inState) {
		System.out.println("state restore");
		super.onRestoreInstanceState(inState);
		init = inState.getBoolean("initialized");
		ub2connect = inState.getBoolean("ub2Connect");
		// Runs between onStart and onResume, so the restored address replaces the one that
		// onCreate loaded from preferences.
		mSelection = inState.getCharSequence("ub2IP").toString();
		ipaddr.setText(mSelection);
	}
	
	public void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		InetAddress ia;
		try {
			// The wildcard address binds port 4000 on every interface, so broadcast replies from
			// any network can reach the socket.
			ia = InetAddress.getByName("0.0.0.0");
			if (ia != null) System.out.println(ia.toString());
			udpskt = new DatagramSocket(4000, ia);
			ia = udpskt.getLocalAddress();
			udpskt.setBroadcast(true);
		} catch (SocketException e) {
			System.out.println("error creating udpskt: " + e.getMessage());
		} catch (UnknownHostException e) {
			System.out.println("get inet address error: " + e.getMessage());
		}
		// init is true from onCreate until here, and the restored value is overwritten as well.
		init = false;
		
		System.out.println("onResume");
		System.out.println("init=" + (init ? "true" : "false") + " ub2connect=" + (ub2connect ? "true" : "false"));
	}
  
	/**
	 * The lock lets the Wi-Fi interface pass broadcast and multicast replies to this app. It is
	 * taken while lock is null: in onCreate, and in onStart after onStop has released it. On
	 * failure, lock stays null and onStop skips the release.
	 */
	private void EnableMulticast() {  
		if (lock == null) {  
			try {  
				this.wifi = (WifiManager) this.getSystemService(android.content.Context.WIFI_SERVICE);  
				this.lock = wifi.createMulticastLock("acmemulticastlock");  
				this.lock.setReferenceCounted(true);  
				this.lock.acquire();  
			} catch (Exception e) { 
				e.printStackTrace();  
			}
		}  
	}    

	/**
	 * Copies the chosen entry into mSelection and the text field, so ub2Connect reads the same
	 * address whichever view is shown.
	 */
	public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		ArrayAdapter<CharSequence> mLocalAdapter;
		Activity mLocalContext;

		public myOnItemSelectedListener(Activity c,
				ArrayAdapter<CharSequence> ad) {
			mLocalContext = c;
			mLocalAdapter = ad;
		}

		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long row) {
			mPos = pos;
			// mPos keeps the index of the chosen entry and mSelection its text.
			mSelection = parent.getItemAtPosition(pos).toString();
			ipaddr.setText(mSelection);

		}

		public void onNothingSelected(AdapterView<?> parent) {

		}

	}
	
	/**
	 * A plain message dialog with one OK button and no icon, used for network and socket errors.
	 */
	private void showAlertDialog(String Title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(Title)
				.setMessage(message)
				.setPositiveButton("OK", null).show();	
	}

	/**
	 * Runs on the main thread for each search reply that udpListener forwards; msg.obj holds the
	 * raw reply bytes, which must be at least eight long.
	 */
	public Handler udpMsgHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			
			byte[] data = (byte[])msg.obj;
						
			System.out.printf("main: %s\n ", new String(data, 0, data.length));
			
			// bytes 4..7 of the reply carry the device's IPv4 address
			long ip1 = data[4] & 0xFF;
			long ip2 = data[5] & 0xFF;
			long ip3 = data[6] & 0xFF;
			long ip4 = data[7] & 0xFF;
			
			String ip = String.format(Locale.US, "%d.%d.%d.%d", ip1, ip2, ip3, ip4);
			// Each reply adds one entry, so a box that answers twice is listed twice.
			spinneradapter.add(ip);
			
			if (spinneradapter.getCount() > 0) {				
				// Once a reply arrives, the spinner replaces the text field so the user can pick a
				// found address.
				spinner.setVisibility(View.VISIBLE);
				ipaddr.setVisibility(View.GONE);
			}
		}
		
	};
	
	/**
	 * Handles the message the search thread sends when it ends: it closes the progress dialog and
	 * stops the reply listener.
	 */
	public Handler udpSearchEndHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			dlg.dismiss();
			if (udpEar != null) {
				udpEar.interrupt();
				try {
					udpEar.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Clearing the field lets the next ub2Search start a new listener on the same
				// socket.
				udpEar = null;
			}	

		}
	};
			
	public void ub2Search(View view) {
		if (dlg == null) {
		    dlg = new ProgressDialog(this); 
		    dlg.setMessage(getText(R.string.udpSearch)); 
		    dlg.setIndeterminate(true);
		    dlg.setCancelable(true);
		}
		dlg.show();
		
		// An open connection is closed before searching, which also resets the lamps and buttons
		// to gray.
		if (ub2connect) this.ub2Disconnect(null);
		
		// A listener left from an unfinished search is reused instead of starting a second reader
		// on the same socket.
		if (udpEar == null) {
			try {
				InetAddress ia = udpskt.getLocalAddress();
				if (ia != null) {
					int port = udpskt.getLocalPort();
					System.out.print("udpskt bound to " + ia.toString());
					System.out.printf(" at port %d\n", port);
				} else {
					System.out.println("main udpskt no address");
				}
				// Replies go to udpMsgHandler; they are handled on the main thread after this
				// method returns, so the clear below cannot drop them.
				udpEar = new udpListener(udpskt, udpMsgHandler, getApplicationContext());
				udpEar.start();
			} catch (Exception ee) {
				showToast(ee.getMessage());
		    }
		}
		
		spinneradapter.clear();
		// The search thread shares the listener's socket and signals its end through
		// udpSearchEndHandler.
		Ubox2Search task = new Ubox2Search(udpskt, udpSearchEndHandler);
		task.start();
	}
	
	/**
	 * Toggles the connection: when disconnected it opens both sockets and starts their listeners;
	 * when connected it calls ub2Disconnect.
	 */
	public void ub2Connect(View view) {
		
		ConnectivityManager connMgr;
		connMgr = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

		// A visible spinner means a search ran, so its selection wins over the text field and the
		// field is shown again with that address.
		if (spinner.getVisibility() == View.VISIBLE) {
			ipaddr.setText(mSelection);
			spinner.setVisibility(View.GONE);
			ipaddr.setVisibility(View.VISIBLE);
		} else {
			mSelection = ipaddr.getText().toString();
		}
		
		if (!ub2connect) {
			
			// Sockets are only tried while the platform reports an active, connected network;
			// otherwise a dialog is shown and nothing changes.
			if (netInfo != null && netInfo.isConnected()) {
				try {
					sdi = new Socket(InetAddress.getByName(mSelection), 103);
					sdo = new Socket(InetAddress.getByName(mSelection), 102);
				} catch (Exception ee) {
					ee.printStackTrace();
					showAlertDialog("Create Socket Error", ee.getMessage());
					// The DI socket may be open when only the DO socket failed.
					try {
						if (sdi != null) sdi.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}

				// Both listeners send to diHandler; output reports carry bit 0x10000 in the mask.
				ldi = new skListener("DI", sdi, diHandler);
				ldo = new skListener("DO", sdo, diHandler);
				ldi.start();
				ldo.start();
				
				ub2connect = true;
				wasconnected = true;
				pbConnect.setBackgroundResource(R.drawable.ic_connect);
				di1.setBackgroundResource(R.drawable.ic_di_green);
				di2.setBackgroundResource(R.drawable.ic_di_green);
				di3.setBackgroundResource(R.drawable.ic_di_green);
				di4.setBackgroundResource(R.drawable.ic_di_green);
				di5.setBackgroundResource(R.drawable.ic_di_green);
				di6.setBackgroundResource(R.drawable.ic_di_green);
				di7.setBackgroundResource(R.drawable.ic_di_green);
				di8.setBackgroundResource(R.drawable.ic_di_green);
				// Outputs show green until the first output report from the box sets their real
				// state through diHandler.
				do1.setBackgroundResource(R.drawable.ic_pb_green);
				do2.setBackgroundResource(R.drawable.ic_pb_green);
				do3.setBackgroundResource(R.drawable.ic_pb_green);

				do1.setFocusable(true);
				do2.setFocusable(true);
				do3.setFocusable(true);
				
				System.out.println("Connected");
			}
			else {
				showAlertDialog("Network issue", "No network available");
			}
		}
		else {
			System.out.println("Disconnected");
			ub2Disconnect(view);
			ub2connect = false;
		}
	}
	
	/**
	 * Toggles output 1 and sends all three states as eight ASCII digits, outputs first and five
	 * zeros after: dos1 set, dos2 clear, dos3 set sends "10100000".
	 */
	public void pbDO1Click(View view) {
		// ub2connect is the real guard, as Socket.isConnected stays true after a socket is closed.
		if (ub2connect && sdo.isConnected()) {
			dos1 = !dos1;
			String bits;
			if (dos1) bits = "1"; else bits = "0";
			if (dos2) bits += "1"; else bits += "0";
			if (dos3) bits += "1"; else bits += "0";
			bits += "00000";
			OutputStream ostr;
			try {
				ostr = sdo.getOutputStream();
				// The button image is not changed here; it changes when diHandler receives the
				// box's output report.
				ostr.write(bits.getBytes());	
			} catch (Exception ee) {
				// On a failed write the connection is dropped and an alert is shown; the toggled
				// dos1 is kept.
				this.ub2Disconnect(view);
				this.showAlertDialog("Socket Error", ee.getMessage());
			}
		}
	}

	/**
	 * Same as pbDO1Click but toggles output 2, the second digit of the string.
	 */
	public void pbDO2Click(View view) {
		if (ub2connect && sdo.isConnected()) {
			dos2 = !dos2;
			String bits;
			if (dos1) bits = "1"; else bits = "0";
			if (dos2) bits += "1"; else bits += "0";
			if (dos3) bits += "1"; else bits += "0";
			bits += "00000";
			OutputStream ostr;
			try {
				ostr = sdo.getOutputStream();
				ostr.write(bits.getBytes());	
			} catch (Exception ee) {
				this.ub2Disconnect(view);
				this.showAlertDialog("Socket Error", ee.getMessage());
			}
		}
	}

	/**
	 * Same as pbDO1Click but toggles output 3, the third digit of the string.
	 */
	public void pbDO3Click(View view) {
		if (ub2connect && sdo.isConnected()) {
			dos3 = !dos3;
			String bits;
			if (dos1) bits = "1"; else bits = "0";
			if (dos2) bits += "1"; else bits += "0";
			if (dos3) bits += "1"; else bits += "0";
			bits += "00000";
			OutputStream ostr;
			try {
				ostr = sdo.getOutputStream();
				ostr.write(bits.getBytes());	
			} catch (Exception ee) {
				this.ub2Disconnect(view);
				this.showAlertDialog("Socket Error", ee.getMessage());
			}
		}	
	}

	/**
	 * Closes both sockets and resets the view to the disconnected look; the view argument is not
	 * read, so callers pass null.
	 */
	public void ub2Disconnect(View view) {			
		
		try {
			// The flag is cleared before the sockets are shut down, so the lost-connection report
			// that follows finds it false.
			ub2connect = false;
			// Interrupting alone may not end a thread blocked on a socket read; the shutdown and
			// close that follow end that read.
			if (ldi.isAlive()) ldi.interrupt();
			if (ldo.isAlive()) ldo.interrupt();
			sdi.shutdownInput();
			sdi.shutdownOutput();
			sdi.close();
			sdo.shutdownInput();
			sdo.shutdownOutput();
			sdo.close();
		} catch (Exception e) {	
			showAlertDialog("Socket close error", e.getMessage());
			// A failed shutdown skips the closes above; closing a closed socket does nothing.
			try {
				if (sdi != null) sdi.close();
				if (sdo != null) sdo.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// The view is reset even if closing failed, so it always matches ub2connect being false.
		pbConnect.setBackgroundResource(R.drawable.ic_disconnect);
		di1.setBackgroundResource(R.drawable.ic_di_gray);
		di2.setBackgroundResource(R.drawable.ic_di_gray);
		di3.setBackgroundResource(R.drawable.ic_di_gray);
		di4.setBackgroundResource(R.drawable.ic_di_gray);
		di5.setBackgroundResource(R.drawable.ic_di_gray);
		di6.setBackgroundResource(R.drawable.ic_di_gray);
		di7.setBackgroundResource(R.drawable.ic_di_gray);
		di8.setBackgroundResource(R.drawable.ic_di_gray);
		do1.setBackgroundResource(R.drawable.ic_pb_gray);
		do1.setFocusable(false);
		do2.setBackgroundResource(R.drawable.ic_pb_gray);
		do2.setFocusable(false);
		do3.setBackgroundResource(R.drawable.ic_pb_gray);
		do3.setFocusable(false);
	}

	/**
	 * Receives each report from the two socket listeners on the main thread; msg.what carries the
	 * bit mask.
	 */
	public Handler diHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			int mask = msg.what;
			System.out.printf("mask = 0x%8x\n", mask);
			
			// 0xFF000000 signals a lost connection; bit 0x10000 marks DO state, otherwise DI state
			if (mask == 0xFF000000) {
				// Only the first report disconnects and alerts: the other listener's report, or
				// one that ub2Disconnect caused, comes when ub2connect is already false.
				if (ub2connect) {
					ub2Disconnect(null);
					showAlertDialog("Socket Error", "Connection may have closed by UBox2");
				}
				return;
			}
			// Example: mask 0x10005 sets outputs 1 and 3 to orange with dos1 and dos3 true, and
			// output 2 to green with dos2 false.
			if ((mask & 0x10000) > 0) {
				if ((mask & 1) > 0) {
					if (do1.hasFocus()) do1.setBackgroundResource(R.drawable.ic_pb_orange_focus);
					else do1.setBackgroundResource(R.drawable.ic_pb_orange);
					dos1 = true;
				}
				else {
					if (do1.hasFocus()) do1.setBackgroundResource(R.drawable.ic_pb_green_focus);
					else do1.setBackgroundResource(R.drawable.ic_pb_green);
					dos1 = false;
				}
				if ((mask & 2) > 0) {
					if (do2.hasFocus()) do2.setBackgroundResource(R.drawable.ic_pb_orange_focus);
					else do2.setBackgroundResource(R.drawable.ic_pb_orange);
					dos2 = true;
				}
				else {
					if (do2.hasFocus()) do2.setBackgroundResource(R.drawable.ic_pb_green_focus);
					else do2.setBackgroundResource(R.drawable.ic_pb_green);
					dos2 = false;
				}
				if ((mask & 4) > 0) {
					if (do3.hasFocus()) do3.setBackgroundResource(R.drawable.ic_pb_orange_focus);
					else do3.setBackgroundResource(R.drawable.ic_pb_orange);
					dos3 = true;
				}
				else {
					if (do3.hasFocus()) do3.setBackgroundResource(R.drawable.ic_pb_green_focus);
					else do3.setBackgroundResource(R.drawable.ic_pb_green);
					dos3 = false;
				}
			}
			else {
				// Each of the low eight bits lights one input lamp: mask 0x81 turns lamps 1 and 8
				// orange and the other six green.
				if ((mask & 1) > 0) {
					di1.setBackgroundResource(R.drawable.ic_di_orange);			
				}
				else di1.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 2) > 0)  {
					di2.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di2.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 4) > 0) {
					di3.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di3.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 8) > 0) {
					di4.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di4.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 0x10) > 0) {
					di5.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di5.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 0x20) > 0) {
					di6.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di6.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 0x40) > 0) {
					di7.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di7.setBackgroundResource(R.drawable.ic_di_green);
				if ((mask & 0x80) > 0) {
					di8.setBackgroundResource(R.drawable.ic_di_orange);
				}
				else di8.setBackgroundResource(R.drawable.ic_di_green);
			}
		};
	};
	
	/**
	 * Returns the first address, IPv4 or IPv6, that is neither loopback nor wildcard, in the order
	 * the interfaces list them; returns null if there is none or the list can't be read.
	 */
	public InetAddress getLocalIpAddress() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress()) {
	                    return inetAddress;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	showToast("get local IP error");
	    }
	    return null;
	}
	
}
