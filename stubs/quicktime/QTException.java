// Plain stand-in for QuickTime for Java's QTException, which can't be had here.
package quicktime;

public class QTException extends Exception {
}
