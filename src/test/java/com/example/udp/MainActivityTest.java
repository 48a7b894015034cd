package com.example.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Drives MainActivity as Android does. The pom points the app at 127.0.0.1 (udp.host), where a
 * socket on port 7777 stands in for the car.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private DatagramSocket car;
	private SensorManager sensors;
	private ActivityController<MainActivity> controller;
	private MainActivity app;

	@Before
	public void start() throws IOException {
		// Bound before the activity is built, so every datagram it sends from setup on has a
		// receiver; UDP datagrams sent to an unbound port are simply dropped.
		car = new DatagramSocket(7777, InetAddress.getByName("127.0.0.1"));
		// A one-second timeout makes receive throw SocketTimeoutException instead of blocking
		// forever. assertNothingReceived depends on this, so each of its checks costs a second.
		car.setSoTimeout(1000);
		sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Both sensors are added before buildActivity, so getDefaultSensor can return them to the
		// activity during setup and later to tilt.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		app = controller.get();
	}

	@After
	public void stop() {
		// Closing frees port 7777, so the next test's bind in start() does not fail with the
		// address already in use.
		car.close();
	}

	private String received() throws IOException {
		// The buffer holds 64 bytes; any longer datagram would be cut short, but every payload
		// checked here is at most 9 characters.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		car.receive(packet);
		// getLength gives the datagram's real size, not 64, so unused buffer bytes stay out of the
		// string.
		return new String(packet.getData(), 0, packet.getLength());
	}

	private void assertNothingReceived() throws IOException {
		try {
			// fail runs only if a datagram arrived; the expected timeout is the path by which the
			// check passes.
			fail("the car received " + received());
		} catch (SocketTimeoutException expected) {
		}
	}

	private void tilt(int type, float x) {
		Sensor sensor = sensors.getDefaultSensor(type);
		// The event carries x as values[0] with y and z at zero, and goes to the listeners
		// registered for that sensor.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] {x, 0, 0}).build(), sensor);
	}

	private void motorOn() throws IOException {
		app.findViewById(R.id.button1).performClick();
		assertEquals("H", received());
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private int background() {
		return ((ColorDrawable) app.findViewById(R.id.signlayout).getBackground()).getColor();
	}

	private SeekBar bar() {
		return app.findViewById(R.id.seekBar1);
	}

	@Test
	public void startShowsEveryViewWithTheBarAt6500() {
		for (int id : new int[] {R.id.signlayout, R.id.textView1, R.id.content, R.id.editText1,
				R.id.button1, R.id.button2, R.id.button3, R.id.seekBar1}) {
			assertTrue(app.findViewById(id).isShown());
		}
		assertEquals(6500, bar().getProgress());
	}

	@Test
	public void highTurnsTheMotorOn() throws IOException {
		motorOn();
		assertEquals("High", text(R.id.textView1));
		assertEquals(app.getColor(R.color.yellow), background());
	}

	@Test
	public void tiltSteersWhileTheMotorIsOn() throws IOException {
		motorOn();
		tilt(Sensor.TYPE_ACCELEROMETER, 4.2f);
		// The packet is "D", then the direction, then the speed. Tilt 4.2 gives direction 71 and
		// speed 6500; -9 gives 10, 9 gives 90, and 0 gives 50.
		assertEquals("D716500", received());
		assertEquals("direction : 71\nspeed : 6500\npacket : D716500", text(R.id.content));
		tilt(Sensor.TYPE_ACCELEROMETER, -9.0f);
		assertEquals("D106500", received());
		tilt(Sensor.TYPE_ACCELEROMETER, 9.0f);
		assertEquals("D906500", received());
		tilt(Sensor.TYPE_ORIENTATION, 4.2f);
		assertNothingReceived();
		controller.pause();
		tilt(Sensor.TYPE_ACCELEROMETER, 4.2f);
		assertNothingReceived();
	}

	@Test
	public void lowTurnsTheMotorOff() throws IOException {
		motorOn();
		app.findViewById(R.id.button2).performClick();
		assertEquals("L", received());
		assertEquals("Low", text(R.id.textView1));
		assertEquals(app.getColor(R.color.white), background());
		tilt(Sensor.TYPE_ACCELEROMETER, 4.2f);
		assertNothingReceived();
	}

	@Test
	public void sendSendsTheTypedText() throws IOException {
		((EditText) app.findViewById(R.id.editText1)).setText("hello car");
		app.findViewById(R.id.button3).performClick();
		assertEquals("hello car", received());
		assertEquals("hello car", text(R.id.textView1));
	}

	@Test
	public void theBarSetsTheSpeedWithin3800To9200() throws IOException {
		motorOn();
		// Each pair is {value set, value kept}. The bar clamps 9800 down to 9200 and 1000 up to
		// 3800.
		int[][] movedAndKept = {{8000, 8000}, {9800, 9200}, {1000, 3800}};
		for (int[] speeds : movedAndKept) {
			bar().setProgress(speeds[0]);
			assertEquals(speeds[1], bar().getProgress());
			tilt(Sensor.TYPE_ACCELEROMETER, 0f);
			assertEquals("D50" + speeds[1], received());
		}
	}

	@Test
	public void releasingTheBarBringsTheSpeedBackTo6500() throws Exception {
		motorOn();
		for (int moved : new int[] {9000, 4001}) {
			bar().setProgress(moved);
			// The shadow exposes the activity's listener, so a finger release can be simulated
			// without a touch event.
			shadowOf(bar()).getOnSeekBarChangeListener().onStopTrackingTouch(bar());
			// The test waits up to 5 seconds for each ProgressThread, then idles the main looper
			// to run its queued tasks before checking the bar. Starting points above and below
			// 6500 cover both directions.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof MainActivity.ProgressThread) {
					thread.join(5000);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(6500, bar().getProgress());
			tilt(Sensor.TYPE_ACCELEROMETER, 0f);
			assertEquals("D506500", received());
		}
	}
}
