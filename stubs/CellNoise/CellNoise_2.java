// Replaces the CellNoise library's CellNoise_2: 3D cellular (Worley) noise. Each unit cell holds
// one feature point, placed by a hash of the cell's integer coordinates; noise() fills F with the
// distances from the point to the nearest feature points of its cell and the neighbouring cells,
// nearest first.
package CellNoise;

import processing.core.PApplet;

public class CellNoise_2 {
	public CellNoise_2(PApplet parent) {
	}

	public void noise(CellDataStruct cd) {
		java.util.Arrays.fill(cd.F, Double.MAX_VALUE);
		int cx = (int) Math.floor(cd.at[0]), cy = (int) Math.floor(cd.at[1]), cz = (int) Math.floor(cd.at[2]);
		for (int x = cx - 1; x <= cx + 1; x++) {
			for (int y = cy - 1; y <= cy + 1; y++) {
				for (int z = cz - 1; z <= cz + 1; z++) {
					int h = hash(x * 73856093 ^ y * 19349663 ^ z * 83492791 ^ 0x5bd1e995);
					double dx = x + unit(h) - cd.at[0];
					h = hash(h);
					double dy = y + unit(h) - cd.at[1];
					h = hash(h);
					double dz = z + unit(h) - cd.at[2];
					double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
					// keep F sorted: unless d is beyond the last, shift the larger distances up and insert d
					int i = cd.F.length - 1;
					if (d >= cd.F[i])
						continue;
					while (i > 0 && cd.F[i - 1] > d) {
						cd.F[i] = cd.F[i - 1];
						i--;
					}
					cd.F[i] = d;
				}
			}
		}
	}

	static int hash(int h) {
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

	static double unit(int h) {
		return (h & 0xffffff) / (double) 0x1000000;
	}
}
