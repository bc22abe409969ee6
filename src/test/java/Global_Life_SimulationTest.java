/*
 * Runs the Global_Life_Simulation sketch once for the whole class and checks its live state from
 * inside its animation thread. A Hook registered for "draw" evaluates whichever check within() has
 * installed after every frame and releases a latch when the check holds. All tests share the
 * single running sketch and none resets it, so each test waits until the sketch reaches the phase
 * or chord it needs.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import ddf.minim.signals.SineWave;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.opengl.PGraphics3D;

/** Runs the sketch for real in its window (needs a display and a line out, see README). */
public class Global_Life_SimulationTest {
	static Global_Life_Simulation sketch;
	static final Hook hook = new Hook();

	/** Registered with the sketch: evaluates a check after each frame's draw(). */
	public static class Hook {
		/**
		 * Volatile because the test thread writes it and the animation thread reads it.
		 */
		volatile BooleanSupplier check;
		CountDownLatch done;

		public void draw() {
			BooleanSupplier now = check;
			if (now != null && now.getAsBoolean())
				done.countDown();
		}
	}

	/** True once the check holds after some frame, within the given seconds. */
	static boolean within(int seconds, BooleanSupplier check) throws InterruptedException {
		// The latch is assigned before the volatile write of check, so a frame that sees the new
		// check also sees the new latch, not a stale one.
		hook.done = new CountDownLatch(1);
		hook.check = check;
		boolean held = hook.done.await(seconds, TimeUnit.SECONDS);
		// Cleared so later frames stop running this lambda, which may mutate the calling test's
		// locals.
		hook.check = null;
		return held;
	}

	@BeforeClass
	public static void start() throws Exception {
		assumeFalse("JOGL 2.1.5-01 has no linux-aarch64 natives", "aarch64".equals(System.getProperty("os.arch")));
		sketch = new Global_Life_Simulation();
		sketch.registerMethod("draw", hook);
		PApplet.runSketch(new String[] { "Global_Life_Simulation" }, sketch);
		// A frameCount above 1 means setup() and at least one full draw have finished.
		assertTrue("the sketch draws frames", within(60, () -> sketch.frameCount > 1));
	}

	@Test
	public void startOpensOpenGLWindowLineOutAndNoiseColouredGrid() {
		assertTrue(sketch.g instanceof PGraphics3D);
		assertEquals(1024, sketch.width);
		assertEquals(768, sketch.height);
		assertNotNull(sketch.gl);
		assertNotNull(sketch.out);
		int count = 0;
		Set<Integer> colours = new HashSet<Integer>();
		for (Global_Life_Simulation.Box box : sketch.boxes) {
			if (box != null) {
				count++;
				colours.add(box.col);
			}
		}
		assertEquals(1000, count);
		assertTrue(colours.size() > 10);
	}

	@Test
	public void noisePhaseMovesSpacingAndConnectorsSwellTheirTarget() throws Exception {
		Map<Global_Life_Simulation.Box, Float> hit = new HashMap<Global_Life_Simulation.Box, Float>();
		// A one-element array lets the lambda set it; |= remembers any frame where a completed
		// connector's dst lay outside 50..100.
		boolean[] unswollen = { false };
		assertTrue(within(60, () -> {
			if (sketch.currentphase != sketch.phase1)
				return false;
			for (Object o : sketch.connectors) {
				Global_Life_Simulation.Connector connector = (Global_Life_Simulation.Connector) o;
				if (connector.complete) {
					hit.putIfAbsent(connector.dst, connector.dst.size);
					unswollen[0] |= connector.dst.size < 50 || connector.dst.size > 100;
				}
			}
			for (Map.Entry<Global_Life_Simulation.Box, Float> e : hit.entrySet()) {
				float size = e.getKey().size;
				if (sketch.a != 100 && size > 3 && size < e.getValue() * 0.9f)
					return true;
			}
			return false;
		}));
		assertFalse("a completed connector's dst is swollen to 50..100", unswollen[0]);
	}

	@Test
	public void livePhaseReadsCameraFramesAndKeepsDrawing() throws Exception {
		assertTrue(within(30, () -> sketch.currentphase == sketch.phase2));
		// the picture is white at its top and black at its bottom
		assertTrue(sketch.brightness(sketch.video.pixels[0]) > 200);
		assertTrue(sketch.brightness(sketch.video.pixels[sketch.video.pixels.length - 1]) < 50);
		int frame = sketch.frameCount;
		assertTrue(within(10, () -> sketch.frameCount > frame + 10));
	}

	@Test
	public void phasesAlternateOnceInEachFifthSecond() throws Exception {
		int[] phase = { 0 };
		Map<Integer, Integer> switches = new HashMap<Integer, Integer>();
		assertTrue(within(30, () -> {
			// phase[0] starts at 0, so the first frame only records the phase; each later change
			// is counted under the second in which it is seen.
			if (phase[0] != 0 && sketch.currentphase != phase[0])
				switches.merge(sketch.sec, 1, Integer::sum);
			phase[0] = sketch.currentphase;
			// Stops once switches were seen in two distinct seconds; each second must then be a
			// multiple of 5, e.g. 15 and 20, with exactly one switch each.
			return switches.size() == 2;
		}));
		for (Map.Entry<Integer, Integer> e : switches.entrySet()) {
			assertEquals(0, e.getKey() % 5);
			assertEquals("switches in second " + e.getKey(), 1, (int) e.getValue());
		}
	}

	@Test
	public void chordProgressionPlaysOnFiveWavesAndStartsAgain() throws Exception {
		SineWave[] waves = { sketch.s1, sketch.s2, sketch.s3, sketch.s4, sketch.s5 };
		for (SineWave wave : waves)
			assertTrue(sketch.out.hasSignal(wave));
		// c falls back when a progression ends; its first chord is set from c == 2 on, and a wave
		// takes a new frequency once the line out has played it
		int[] last = { -1 };
		boolean[] restarted = { false };
		float[] chord = new float[5];
		float[] r = new float[1];
		assertTrue(within(60, () -> {
			// Set once c drops below its previous value; from then on the frame where c equals 8
			// captures r and all five frequencies.
			restarted[0] |= sketch.c < last[0];
			last[0] = sketch.c;
			if (!restarted[0] || sketch.c != 8)
				return false;
			r[0] = sketch.r;
			for (int i = 0; i < 5; i++)
				chord[i] = waves[i].frequency();
			return true;
		}));
		// r below 1 selects the first expected chord and anything else selects the second; the
		// delta of 0 demands exact frequencies.
		float[] first = r[0] < 1 ? new float[] { 277, 350, 415, 466, 469 } : new float[] { 262, 330, 392, 440, 442 };
		assertArrayEquals(first, chord, 0);
	}
}
