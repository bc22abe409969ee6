/*
 * Processing sketch that switches between two visual phases whenever the clock second is a
 * multiple of five, and plays a five-voice sine chord progression. In the noise phase, cellular
 * noise sets the box spacing `a`, the box lattice spins, and Connector lines run between random
 * boxes, enlarging each target on arrival. In the live phase, camera frames are drawn as
 * depth-displaced strips. Box and Connector read the sketch's shared `a` and `boxes` fields.
 */
import CellNoise.CellDataStruct;
import CellNoise.CellNoise_2;

import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.signals.SineWave;

import java.util.ArrayList;

import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;
import processing.video.Capture;

import quicktime.QTException;
import quicktime.QTSession;

public class Global_Life_Simulation extends PApplet {
	/* -------------------- AUDIO VARIABLES -------------------- */
	Minim minim;
	AudioOutput out;
	SineWave s1, s2, s3, s4, s5;
	int c;
	float r;

	// Capture
	Capture video;
	PGraphicsOpenGL pgl;
	GL gl;

	float a = 100; // spacing between boxes

	/**
	 * Noise sample position, shared by setup and draw; draw keeps drifting it from the last grid
	 * position setup wrote.
	 */
	double[] at = { 0.0, 0.0, 0.0 };
	CellDataStruct cd;
	CellNoise_2 cn;

	int phase1 = 1; // noise
	int phase2 = 2; // live
	int sec = 0;
	int switchsec = -1; // the second in which the phase last switched
	int currentphase = phase1;
	boolean bg = false;

	int DIMENSION = 5;
	/**
	 * Sized for (2*5+1)^3 = 1331 slots, but setup's loops stop at DIMENSION-1, so only 1000 are
	 * filled; the rest stay null, which is why draw and Connector check for null.
	 */
	Box[] boxes = new Box[(int) pow(DIMENSION * 2 + 1, 3)];

	ArrayList connectors;

	public void setup() {
		minim = new Minim(this);
		out = minim.getLineOut(Minim.STEREO, 2048);

		s1 = new SineWave(1, 0.75f, out.sampleRate());
		s2 = new SineWave(1, 0.25f, out.sampleRate());
		s3 = new SineWave(1, 0.25f, out.sampleRate());
		s4 = new SineWave(1, 0.25f, out.sampleRate());
		s5 = new SineWave(1, 0.5f, out.sampleRate());

		out.addSignal(s1);
		out.addSignal(s2);
		out.addSignal(s3);
		out.addSignal(s4);
		out.addSignal(s5);

		c = 0;
		r = random(3);

		background(0);									// Set the background and turn on
		smooth();										// anti-aliasing

		cn = new CellNoise_2(this);

		cd = new CellDataStruct(this, 3, at, 4); // Make an object to hold our noise data

		for (int i = -DIMENSION; i < DIMENSION; i++) {
			for (int j = -DIMENSION; j < DIMENSION; j++) {
				for (int k = -DIMENSION; k < DIMENSION; k++) {
					at[0] = i;
					at[1] = j;
					at[2] = k + frameCount * 0.01f;

					cd.at = at;
					cn.noise(cd);

					// Flattens (i,j,k) into base-11 digits; for example i=j=k=0 gives 5*121 + 5*11
					// + 5 = 665, and i=j=k=-5 gives 0.
					boxes[(i + DIMENSION)
							* (DIMENSION * 2 + 1)
							* (DIMENSION * 2 + 1)
							+ (j + DIMENSION)
							* (DIMENSION * 2 + 1)
							+ (k + DIMENSION)] = new Box(i, j, k,
							color((float) (cd.F[0] / 2 * 255)), 3.5f);
				}
			}
		}

		connectors = new ArrayList();

		// A QuickTime failure is only printed, and setup continues.
		try {
			QTSession.open();
		} catch (QTException e) {
			e.printStackTrace();
		};
		size(1024, 768, OPENGL);
		pgl = (PGraphicsOpenGL) g;
		// Raw GL handle used for the blending calls in the live phase.
		gl = ((PJOGL) pgl.pgl).gl;
		frameRate(30);

		video = new Capture(this, width, height, 30);
	}

	public void draw() {
		sec = second();

		// Comparing with switchsec makes the phase toggle once per qualifying second instead of on
		// every frame drawn during it.
		if (sec % 5 == 0 && sec != switchsec) {
			switchsec = sec;
			if (currentphase == phase1)
				currentphase = phase2;
			else if (currentphase == phase2)
				currentphase = phase1;
		}

		if (currentphase == phase1) {
			at[0] += 0.01f;
			at[1] += 0.02f;
			at[2] = frameCount * 0.03f;

			cd.at = at;
			cn.noise(cd);

			// Eases `a` toward F[1]/2*400 - 80 with weight F[0]/4; with F[0]=0.4 and F[1]=0.5,
			// f=0.1, target=20, so a=100 becomes 100*0.9 + 0.1*20 = 92.
			float f = (float) cd.F[0] / 4.0f;
			a = a * (1 - f) + f
					* ((float) cd.F[1] / 2.0f * 400.0f - 200.0f / 2.5f);

			if (bg)
				background(0);
			else
				background(255);

			// About a 1% chance per frame to invert the background.
			if (random(1) > 0.99f)
				bg = !bg;

			for (int i = 0; i < 3; i++)
				connectors.add(new Connector());

			pushMatrix();
			translate(width / 2, height / 2);
			rotateX(frameCount * 0.01f);
			rotateY(frameCount * 0.015f);
			rotateZ(frameCount * 0.025f);
			for (int i = 0; i < boxes.length; i++) {
				if (boxes[i] != null)
					boxes[i].update();
			}

			// Keeps only connectors that were unfinished before this update, so one that completes
			// during this frame is drawn once more and dropped next frame.
			ArrayList c2 = new ArrayList();
			for (int i = 0; i < connectors.size(); i++) {
				Connector c = (Connector) connectors.get(i);
				if (!c.complete) {
					c.update();
					c2.add(c);
				}
			}
			connectors = c2;

			popMatrix();

		} else if (currentphase == phase2) {
			noFill();
			lights();

			strokeWeight(4);
			background(0);

			if (video.available()) {
				video.read();
				video.loadPixels();
				pgl.beginPGL();
				// With depth testing off and additive blending on, overlapping strips brighten
				// instead of hiding each other.
				gl.glDisable(GL.GL_DEPTH_TEST);
				gl.glEnable(GL.GL_BLEND);
				gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);

				pushMatrix();
				translate(width, height, 0);
				translate(-width, -height, 0);
				int index = 0;
				// Draws every fifth camera row as one shape with a vertex per pixel, doubled in x
				// and y, with depth taken from brightness*2-100.
				for (int y = 0; y < video.height; y += 5) {
					beginShape();
					for (int x = 0; x < video.width; x++) {
						vertex(x * 2, y * 2, brightness(video.pixels[x + y
								* video.width])
								* 2 - 100);
						index++;
					}
					endShape();

				}

				pgl.endPGL();
				popMatrix();
			}
		}

		/* -------------------- AUDIO PLAYBACK -------------------- */
		if (r < 1) {
			if (c <= 20) {
				s1.setFreq(277);
				s2.setFreq(350);
				s3.setFreq(415);
				s4.setFreq(466);
				s5.setFreq(469);
			} else if (c <= 40) {
				s1.setFreq(293);
				s2.setFreq(370);
				s3.setFreq(440);
				s4.setFreq(493);
				s5.setFreq(496);
			} else if (c <= 60) {
				s1.setFreq(330);
				s2.setFreq(415);
				s3.setFreq(493);
				s4.setFreq(554);
				s5.setFreq(557);
			} else if (c <= 80) {
				s1.setFreq(293);
				s2.setFreq(370);
				s3.setFreq(440);
				s4.setFreq(493);
				s5.setFreq(496);
			} else if (c <= 100) {
				s1.setFreq(330);
				s2.setFreq(415);
				s3.setFreq(493);
				s4.setFreq(554);
				s5.setFreq(557);
			} else if (c < 120) {
				s1.setFreq(293);
				s2.setFreq(370);
				s3.setFreq(440);
				s4.setFreq(493);
				s5.setFreq(496);
			} else if (c <= 140) {
				s1.setFreq(277);
				s2.setFreq(350);
				s3.setFreq(415);
				s4.setFreq(466);
				s5.setFreq(469);
			} else if (c <= 157) {
				// Reached at c=141, so this progression lasts 141 frames; the second resets at 76
				// and the third at 46.
				c = 0;
				r = random(3);
			}
		} else if (r < 2) {
			if (c <= 15) {
				s1.setFreq(262);
				s2.setFreq(330);
				s3.setFreq(392);
				s4.setFreq(440);
				s5.setFreq(442);
			} else if (c <= 30) {
				s1.setFreq(293);
				s2.setFreq(370);
				s3.setFreq(440);
				s4.setFreq(493);
				s5.setFreq(495);
			} else if (c <= 45) {
				s1.setFreq(330);
				s2.setFreq(415);
				s3.setFreq(493);
				s4.setFreq(554);
				s5.setFreq(556);
			} else if (c <= 60) {
				s1.setFreq(393);
				s2.setFreq(493);
				s3.setFreq(587);
				s4.setFreq(659);
				s5.setFreq(661);
			} else if (c <= 75) {
				s1.setFreq(330);
				s2.setFreq(415);
				s3.setFreq(493);
				s4.setFreq(554);
				s5.setFreq(556);
			} else if (c <= 120) {
				c = 0;
				r = random(3);
			}
		} else if (r < 3) {
			if (c <= 10) {
				s1.setFreq(262);
				s2.setFreq(330);
				s3.setFreq(392);
				s4.setFreq(440);
				s5.setFreq(442);
			} else if (c <= 20) {
				s1.setFreq(293);
				s2.setFreq(370);
				s3.setFreq(440);
				s4.setFreq(493);
				s5.setFreq(495);
			} else if (c <= 25) {
				s1.setFreq(330);
				s2.setFreq(415);
				s3.setFreq(493);
				s4.setFreq(554);
				s5.setFreq(556);
			} else if (c <= 35) {
				s1.setFreq(393);
				s2.setFreq(493);
				s3.setFreq(587);
				s4.setFreq(659);
				s5.setFreq(661);
			} else if (c <= 45) {
				s1.setFreq(330);
				s2.setFreq(415);
				s3.setFreq(493);
				s4.setFreq(554);
				s5.setFreq(556);
			} else if (c <= 120) {
				c = 0;
				r = random(3);
			}
		}
		c++;
	}

	/**
	 * A lattice cell in grid units; render multiplies by the shared spacing `a`, so boxes spread
	 * and contract as `a` changes.
	 */
	class Box {
		float x, y, z;
		int col;
		float size;

		Box(float x, float y, float z, int col, float size) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.col = col;
			this.size = size;
		}

		public void update() {
			// Eases size 10% toward 3 each frame, for example 3.5 becomes 3.45, so enlarged boxes
			// shrink back over time.
			size += (3 - size) * 0.1f;
			render();
		}

		public void render() {
			pushMatrix();
			translate(x * a, y * a, z * a);

			noStroke();

			// Initial boxes at 3.5 also count as above this threshold, so they start outlined.
			if (size > 3.1f) {
				// outline the boxes a connector has just reached
				noFill();
				stroke(col);
			} else {
				// fill with color
				fill(col);
				noStroke();
			}
			box(size);

			popMatrix();
		}
	}

	class Connector {
		Box src;
		Box dst;
		float pointU;
		float pointV;
		float len;
		float speed;
		boolean complete;
		int col;

		Connector() {
			// Retries until it hits a filled slot; src and dst may be the same box.
			while (src == null) {
				src = boxes[(int) random(boxes.length)];
			}
			while (dst == null) {
				dst = boxes[(int) random(boxes.length)];
			}
			pointU = 0;
			pointV = 0;
			len = random(0.3f, 0.5f);
			speed = random(0.1f, 0.2f);
			complete = false;
			col = src.col;
		}

		public void update() {
			// The head (pointU) advances first; the tail (pointV) starts only after the head
			// passes len. With speed 0.15 and len 0.4, the tail starts on the third update and the
			// connector completes on the ninth.
			pointU += speed;
			if (pointU > 1) {
				pointU = 1;
			}
			if (pointU > len) {
				pointV += speed;
				if (pointV > 1) {
					pointV = 1;
					complete = true;

					// Arrival sets the target to 50 to 100, which Box.update then eases back
					// toward 3.
					dst.size = random(50) + 50;
				}
			}

			render();
		}

		public void render() {
			stroke(col);
			strokeWeight(1);
			// At 0 a point sits on src and at 1 on dst, so the segment runs from the tail to the
			// head, on its way from src to dst.
			line((pointU * dst.x + (1 - pointU) * src.x) * a, (pointU * dst.y + (1 - pointU) * src.y) * a,
					(pointU * dst.z + (1 - pointU) * src.z) * a, (pointV * dst.x + (1 - pointV) * src.x) * a,
					(pointV * dst.y + (1 - pointV) * src.y) * a, (pointV * dst.z + (1 - pointV) * src.z) * a);
		}
	}

	static public void main(String args[]) {
		// Launches the sketch with a grey window background.
		PApplet.main(new String[] { "--bgcolor=#e0dfe3", "Global_Life_Simulation" });
	}
}
