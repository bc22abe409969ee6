// Camera stand-in for the Processing video library's Capture (no camera here): its frames come
// from the picture file named by the environment variable CAPTURE_IMAGE, scaled to the requested
// size. With none named or none readable, no frame is ever available.
package processing.video;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
	PImage frame;

	public Capture(PApplet parent, int width, int height, int fps) {
		super(width, height);
		String file = System.getenv("CAPTURE_IMAGE");
		if (file != null) {
			frame = parent.loadImage(file);
			if (frame != null && frame.width > 0)
				frame.resize(width, height);
			else
				frame = null;
		}
	}

	public boolean available() {
		return frame != null;
	}

	public void read() {
		copy(frame, 0, 0, width, height, 0, 0, width, height);
	}
}
