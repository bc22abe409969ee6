// Replaces the CellNoise library's CellDataStruct: the point to sample and the distances found.
package CellNoise;

import processing.core.PApplet;

public class CellDataStruct {
	public double[] at;
	public double[] F;

	public CellDataStruct(PApplet parent, int dimensions, double[] at, int count) {
		this.at = at;
		F = new double[count];
	}
}
