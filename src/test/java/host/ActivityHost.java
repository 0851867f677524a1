package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.vallafen.mobile.VallafenActivity;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * The activity's host for a person at a terminal: it starts the stand-in server, runs
 * VallafenActivity under Robolectric through create, start and resume with its game loop running,
 * and turns the lines typed on standard input into what a phone would do to the activity.
 * Coordinates are frame pixels (1090 by 500). Lines:
 *   tap X Y               a touch and release at X, Y
 *   long X Y              a touch held for a second (of real time), then released
 *   drag X1 Y1 X2 Y2      a touch moved from the first point to the second, then released
 *   pinch X Y STEPS       a finger at X, Y and a second to its right, moved apart (positive
 *                         STEPS) or together (negative) by a tenth of their span STEPS times
 *   key NAME              a key press and release, NAME as in KeyEvent without "KEYCODE_"
 *                         (ENTER, DEL, ESCAPE, TAB, DPAD_LEFT, SHIFT_LEFT, ...)
 *   type TEXT             the characters of TEXT as key presses
 *   shot FILE             the current screen (the frame bitmap) written to FILE as PNG
 *   quit                  the activity is paused, stopped and destroyed and the host ends
 * It runs in Maven's own JVM so that it reads the terminal (a forked test JVM
 * has no standard input of its own):
 *   mvn -q test -Dtest=ActivityHost -DforkCount=0 -Drobolectric.usePreinstrumentedJars=false
 * The stand-in server listens on 127.0.0.1, port standin.port (43580 by default, the port of the
 * jav_config address in res/values/strings.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityHost {

	private static final String END = "\u0000end";

	private VallafenActivity activity;

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("standin.port", StandInServer.DEFAULT_PORT));
		ActivityController<VallafenActivity> controller = Robolectric.buildActivity(VallafenActivity.class).setup();
		activity = controller.get();
		System.out.println("host: activity running; type tap, long, drag, pinch, key, type, shot or quit");

		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					lines.put(line);
				}
			} catch (Exception ignored) {
			}
			lines.offer(END);
		}, "host-input");
		reader.setDaemon(true);
		reader.start();

		try {
			while (true) {
				String line = lines.poll(20, TimeUnit.MILLISECONDS);
				if (line != null) {
					if (line.equals(END) || line.trim().equals("quit")) {
						break;
					}
					try {
						command(line.trim());
					} catch (RuntimeException e) {
						System.out.println("host: " + e.getMessage());
					}
				}
				// The game thread's posts to the UI thread (the frame, the keyboard) run here.
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			controller.pause().stop().destroy();
			server.stop();
		}
	}

	private void command(String line) throws Exception {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "tap": {
				int[] p = numbers(rest, 2);
				long down = SystemClock.uptimeMillis();
				touch(down, MotionEvent.ACTION_DOWN, p[0], p[1]);
				touch(down, MotionEvent.ACTION_UP, p[0], p[1]);
				break;
			}
			case "long": {
				int[] p = numbers(rest, 2);
				long down = SystemClock.uptimeMillis();
				touch(down, MotionEvent.ACTION_DOWN, p[0], p[1]);
				// Held in real time too, so that the game's frames see the finger where it is.
				Thread.sleep(1000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
				touch(down, MotionEvent.ACTION_UP, p[0], p[1]);
				break;
			}
			case "drag": {
				int[] p = numbers(rest, 4);
				long down = SystemClock.uptimeMillis();
				touch(down, MotionEvent.ACTION_DOWN, p[0], p[1]);
				// The moves take real time too, as a finger's do, so that the game's cycles see them.
				for (int step = 1; step <= 10; step++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
					Thread.sleep(30);
					touch(down, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * step / 10, p[1] + (p[3] - p[1]) * step / 10);
				}
				touch(down, MotionEvent.ACTION_UP, p[2], p[3]);
				break;
			}
			case "pinch": {
				int[] p = numbers(rest, 3);
				pinch(p[0], p[1], p[2]);
				break;
			}
			case "key": {
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.trim().toUpperCase());
				if (code == KeyEvent.KEYCODE_UNKNOWN) {
					throw new IllegalArgumentException("no key " + rest);
				}
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			}
			case "type": {
				KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(rest.toCharArray());
				if (events == null) {
					throw new IllegalArgumentException("cannot type " + rest);
				}
				for (KeyEvent event : events) {
					activity.dispatchKeyEvent(event);
				}
				break;
			}
			case "shot": {
				File file = new File(rest.isEmpty() ? "screen.png" : rest);
				Bitmap bitmap = activity.frameBitmap;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				image.setRGB(0, 0, width, height, pixels, 0, width);
				ImageIO.write(image, "png", file);
				System.out.println("host: wrote " + file.getAbsolutePath());
				break;
			}
			default:
				throw new IllegalArgumentException("unknown line: " + line);
		}
	}

	/**
	 * A pinch as the pinch detector sees one: the first finger down at x, y; the second down to
	 * its right, a span the detector takes as a pinch; one move past the detector's slop, which
	 * starts the pinch; then steps moves each spreading (or closing) the span by a tenth and a
	 * little; the second finger up, then the first. The detector makes a wheel step of each tenth.
	 */
	private void pinch(int x, int y, int steps) {
		ViewConfiguration configuration = ViewConfiguration.get(activity);
		float slop = configuration.getScaledTouchSlop() * 2 + 1;
		float least = configuration.getScaledMinimumScalingSpan() + 2;
		double factor = Math.pow(1.1 * 1.005, Math.abs(steps));
		double change = steps >= 0 ? 1.1 * 1.005 : 1 / (1.1 * 1.005);
		float start = steps >= 0 ? least : (float) (least * factor) + slop;
		float begun = steps >= 0 ? least + slop : (float) (least * factor);
		double scaleX = activity.scaleX > 0 ? activity.scaleX : 1.0;
		double scaleY = activity.scaleY > 0 ? activity.scaleY : 1.0;
		float fx = (float) (x * scaleX);
		float fy = (float) (y * scaleY);
		long down = SystemClock.uptimeMillis();
		pinchEvent(down, MotionEvent.ACTION_DOWN, 1, fx, fy, 0);
		pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, fx, fy, start);
		float span = begun;
		for (int step = 0; step <= Math.abs(steps); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (step > 0) {
				span = (float) (span * change);
			}
			pinchEvent(down, MotionEvent.ACTION_MOVE, 2, fx, fy, span);
		}
		pinchEvent(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, fx, fy, span);
		pinchEvent(down, MotionEvent.ACTION_UP, 1, fx, fy, 0);
	}

	private void pinchEvent(long downTime, int action, int fingers, float x, float y, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + i * span;
			coords[i].y = y;
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	// Frame pixels to the screen pixels the activity divides by its scale.
	private void touch(long downTime, int action, int x, int y) {
		double scaleX = activity.scaleX > 0 ? activity.scaleX : 1.0;
		double scaleY = activity.scaleY > 0 ? activity.scaleY : 1.0;
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, (float) (x * scaleX), (float) (y * scaleY), 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	private static int[] numbers(String text, int count) {
		String[] parts = text.trim().split("\\s+");
		if (parts.length != count) {
			throw new IllegalArgumentException("expected " + count + " numbers");
		}
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}
}
