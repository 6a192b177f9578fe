/**
 * Smooths the frame time over the last few frames.
 */
public class MyTimer {
	final int FRAMES = 5;
	double[] times = new double[FRAMES];
	int pos = 0;
	int count = 0;

	/**
	 * Returns the mean, in milliseconds, of this frame time and up to FRAMES - 1 before it.
	 */
	public double updateAverage(double elapsed) {
		times[pos] = elapsed;
		pos = (pos + 1) % FRAMES;
		if (count < FRAMES)
			count++;
		double sum = 0;
		for (int i = 0; i < count; i++)
			sum += times[i];
		return sum / count;
	}
}
