// Plain stand-in for QuickTime for Java's QTSession, which can't be had here: open() does nothing.
package quicktime;

public class QTSession {
	public static void open() throws QTException {
	}
}
