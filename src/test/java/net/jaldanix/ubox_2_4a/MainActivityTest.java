/*
 * Drives MainActivity under Robolectric while the test itself plays the UBox2 box: a UDP socket on
 * port 36 answers the search query, and loopback server sockets on ports 103 and 102 take the
 * app's input and output connections. open builds a fresh resumed activity for each test, and
 * close destroys it and then closes whatever sockets that test opened. search and connect act on
 * the screen first and then play the box side, so tests call them before touching boxDi or boxDo.
 * waitFor pumps the main looper so that work the app's threads post reaches the views before the
 * assertions run.
 */
package net.jaldanix.ubox_2_4a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * These stay null unless connect runs, which is why close checks each one before closing it.
	 */
	ServerSocket diPort, doPort;
	Socket boxDi, boxDo;

	@Before
	public void open() {
		// setup() moves the activity through create, start and resume, so each test begins on a
		// fully shown screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() throws Exception {
		// pause and stop free UDP port 4000 for the next test
		controller.pause().stop().destroy();
		// The activity is torn down before the box sockets close, so its listeners stop while
		// their peers still exist.
		for (Closeable c : new Closeable[] {boxDi, boxDo, diPort, doPort}) {
			if (c != null) c.close();
		}
	}

	static int image(View v) {
		// Backgrounds are compared by the resource id they were inflated from, so assertions can
		// use R.drawable constants directly.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Runs what the app's threads post to the screen until done, for 5 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms give the 5 s limit; on timeout it returns quietly, so each caller
		// asserts the condition again afterwards.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Robolectric runs the main looper on the test thread, so posted view updates wait
			// here until idle() runs them.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The disconnected screen: Connect image, every DI lamp gray, every DO button gray and unfocusable. */
	void assertDisconnectedScreen() {
		assertFalse(activity.ub2connect);
		assertEquals(R.drawable.ic_disconnect, image(activity.pbConnect));
		for (View di : new View[] {activity.di1, activity.di2, activity.di3, activity.di4,
				activity.di5, activity.di6, activity.di7, activity.di8}) {
			assertEquals(R.drawable.ic_di_gray, image(di));
		}
		for (View b : new View[] {activity.do1, activity.do2, activity.do3}) {
			assertEquals(R.drawable.ic_pb_gray, image(b));
			assertFalse(b.isFocusable());
		}
	}

	static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The title and message are joined with ": " so a test can match an alert with one string.
		return shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
	}

	@Test
	public void screenOpensDisconnected() {
		assertEquals(View.VISIBLE, activity.ipaddr.getVisibility());
		assertEquals(View.GONE, activity.spinner.getVisibility());
		assertDisconnectedScreen();
		assertEquals(4000, activity.udpskt.getLocalPort());
		assertTrue(activity.lock.isHeld());
	}

	@Test
	public void restartTakesTheLockAgain() {
		controller.pause().stop().restart().start().resume();
		assertTrue(activity.lock.isHeld());
	}

	@Test
	public void aboutShowsManifestVersion() {
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertTrue(latestAlert().startsWith("UBox2 Controller: Version 1.0\n\nCopyright"));
	}

	@Test
	public void addressIsRemembered() {
		// The new activity built after destroy must show the same text, so the address survives
		// the instance.
		activity.ipaddr.setText("127.0.0.9");
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals("127.0.0.9", activity.ipaddr.getText().toString());
	}

	/** Searches from the screen, with the test playing a box on each address given. */
	void search(String... boxes) throws Exception {
		// The socket is created unbound so that reuse can be switched on before bind, where it
		// takes effect.
		try (DatagramSocket box = new DatagramSocket(null)) {
			box.setReuseAddress(true);
			box.bind(new InetSocketAddress(36));
			// Without this timeout, receive would hang the test if the app never sent a query.
			box.setSoTimeout(3000);
			activity.findViewById(R.id.pbSearch).performClick();
			assertTrue(activity.dlg.isShowing());
			// The 64-byte buffer is larger than the expected query, so a longer query fails the
			// length check instead of being cut to 52.
			DatagramPacket query = new DatagramPacket(new byte[64], 64);
			box.receive(query);
			assertEquals(52, query.getLength());
			assertEquals("EPX9", new String(query.getData(), 0, 4));
			for (String address : boxes) {
				byte[] reply = new byte[52];
				System.arraycopy(InetAddress.getByName(address).getAddress(), 0, reply, 4, 4);
				box.send(new DatagramPacket(reply, 52, query.getSocketAddress()));
			}
		}
		waitFor(() -> !activity.dlg.isShowing());
		assertFalse(activity.dlg.isShowing());
	}

	@Test
	public void searchListsEveryBoxThatAnswers() throws Exception {
		search("127.0.0.1", "127.0.0.2");
		// The list keeps the order in which the replies were sent.
		assertEquals(2, activity.spinneradapter.getCount());
		assertEquals("127.0.0.1", activity.spinneradapter.getItem(0));
		assertEquals("127.0.0.2", activity.spinneradapter.getItem(1));
		assertEquals(View.VISIBLE, activity.spinner.getVisibility());
		assertEquals(View.GONE, activity.ipaddr.getVisibility());
	}

	@Test
	public void searchWithNoAnswerLeavesTheListEmpty() throws Exception {
		search();
		assertEquals(0, activity.spinneradapter.getCount());
		assertEquals(View.VISIBLE, activity.ipaddr.getVisibility());
	}

	@Test
	public void pickingAFoundBoxFillsTheAddress() throws Exception {
		search("127.0.0.1", "127.0.0.2");
		activity.spinner.setSelection(1);
		waitFor(() -> "127.0.0.2".equals(activity.mSelection));
		assertEquals("127.0.0.2", activity.ipaddr.getText().toString());
	}

	/** Connects from the screen to a box played by the test on 127.0.0.1. */
	void connect() throws Exception {
		InetAddress box = InetAddress.getByName("127.0.0.1");
		// Both ports listen, with a backlog of 1, before the click, so the app's connects find
		// them; each accept below then blocks until its connection arrives.
		diPort = new ServerSocket(103, 1, box);
		doPort = new ServerSocket(102, 1, box);
		activity.ipaddr.setText("127.0.0.1");
		activity.pbConnect.performClick();
		boxDi = diPort.accept();
		boxDo = doPort.accept();
		// A read of an expected command fails after 3 s instead of hanging.
		boxDo.setSoTimeout(3000);
	}

	@Test
	public void connectTurnsTheScreenConnected() throws Exception {
		connect();
		assertTrue(activity.ub2connect);
		assertEquals(R.drawable.ic_connect, image(activity.pbConnect));
		assertEquals(R.drawable.ic_di_green, image(activity.di1));
		assertEquals(R.drawable.ic_pb_green, image(activity.do3));
		assertTrue(activity.do3.isFocusable());
	}

	@Test
	public void connectFailuresShowTheirAlerts() {
		activity.ipaddr.setText("127.0.0.1");
		activity.pbConnect.performClick();
		assertTrue(latestAlert().startsWith("Create Socket Error: "));

		// With no active network, the click stops at the network check and the screen stays
		// disconnected.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		activity.pbConnect.performClick();
		assertEquals("Network issue: No network available", latestAlert());
		assertFalse(activity.ub2connect);
		assertEquals(R.drawable.ic_di_gray, image(activity.di1));
	}

	@Test
	public void reportedInputsLightTheLamps() throws Exception {
		connect();
		// There is one character per input, DI1 first, so "10000001" should light DI1 and DI8 and
		// leave DI2 to DI7 green.
		boxDi.getOutputStream().write("10000001".getBytes());
		waitFor(() -> image(activity.di1) == R.drawable.ic_di_orange);
		assertEquals(R.drawable.ic_di_orange, image(activity.di1));
		assertEquals(R.drawable.ic_di_green, image(activity.di2));
		assertEquals(R.drawable.ic_di_orange, image(activity.di8));
	}

	@Test
	public void outputsAreSwitchedAndShown() throws Exception {
		connect();
		activity.do2.performClick();
		// Clicking DO2 should send one 8-character command with '1' only in the second place;
		// readNBytes waits for all 8 bytes.
		assertEquals("01000000", new String(boxDo.getInputStream().readNBytes(8)));

		// The box reports DO1 and DO3 on and DO2 off; dos1 turning true marks that the report was
		// handled.
		boxDo.getOutputStream().write("10100000".getBytes());
		waitFor(() -> activity.dos1);
		assertTrue(activity.dos1 && !activity.dos2 && activity.dos3);
		assertEquals(R.drawable.ic_pb_orange, image(activity.do1));
		assertEquals(R.drawable.ic_pb_green, image(activity.do2));
	}

	@Test
	public void connectAgainDisconnects() throws Exception {
		connect();
		activity.pbConnect.performClick();
		// A read of -1 on each socket shows that the app closed its end of both connections.
		boxDi.setSoTimeout(3000);
		assertEquals(-1, boxDi.getInputStream().read());
		assertEquals(-1, boxDo.getInputStream().read());
		assertDisconnectedScreen();
	}

	/** The box drops both connections, with a reset or a normal close: the screen reports it once. */
	void boxDrops(boolean reset) throws Exception {
		connect();
		for (Socket s : new Socket[] {boxDi, boxDo}) {
			// A zero linger makes close send a reset instead of a normal close.
			if (reset) s.setSoLinger(true, 0);
			s.close();
		}
		// each listener stops once it has reported the loss
		activity.ldi.join(3000);
		activity.ldo.join(3000);
		assertFalse(activity.ldi.isAlive() || activity.ldo.isAlive());
		waitFor(() -> !activity.ub2connect);
		assertEquals("Socket Error: Connection may have closed by UBox2", latestAlert());
		// Both connections drop, yet exactly one dialog has been shown in this test.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertDisconnectedScreen();
	}

	@Test
	public void resetFromTheBoxDisconnectsOnce() throws Exception {
		boxDrops(true);
	}

	@Test
	public void closeFromTheBoxDisconnectsOnce() throws Exception {
		boxDrops(false);
	}
}
