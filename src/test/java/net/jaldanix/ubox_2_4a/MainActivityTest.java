package net.jaldanix.ubox_2_4a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		// pause and stop free UDP port 4000 for the next test
		controller.pause().stop().destroy();
	}

	static int image(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Runs what the app's threads post to the screen until done, for 5 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
	}

	@Test
	public void screenOpensDisconnected() {
		assertEquals(View.VISIBLE, activity.ipaddr.getVisibility());
		assertEquals(View.GONE, activity.spinner.getVisibility());
		assertEquals(R.drawable.ic_di_gray, image(activity.di1));
		assertEquals(R.drawable.ic_di_gray, image(activity.di8));
		for (View b : new View[] {activity.do1, activity.do2, activity.do3}) {
			assertEquals(R.drawable.ic_pb_gray, image(b));
			assertFalse(b.isFocusable());
		}
		assertEquals(R.drawable.ic_disconnect, image(activity.pbConnect));
		assertEquals(4000, activity.udpskt.getLocalPort());
		assertTrue(activity.lock.isHeld());
	}

	@Test
	public void aboutShowsManifestVersion() {
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertTrue(latestAlert().startsWith("UBox2 Controller: Version 1.0\n\nCopyright"));
	}

	@Test
	public void addressIsRemembered() {
		activity.ipaddr.setText("127.0.0.9");
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals("127.0.0.9", activity.ipaddr.getText().toString());
	}

	/** Searches from the screen, with the test playing a box on each address given. */
	void search(String... boxes) throws Exception {
		try (DatagramSocket box = new DatagramSocket(null)) {
			box.setReuseAddress(true);
			box.bind(new InetSocketAddress(36));
			box.setSoTimeout(3000);
			activity.findViewById(R.id.pbSearch).performClick();
			assertTrue(activity.dlg.isShowing());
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
}
