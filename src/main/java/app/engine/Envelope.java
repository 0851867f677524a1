/*
 * Produces a piecewise-linear envelope one sample at a time. Each point pairs a position in
 * levels, a fraction of 65536 of the run length, with a target value in times. nextSample ramps
 * between the points in 15-bit fixed point. readHeader or readPoints loads the points, and reset
 * must come before each new run so the cursor starts at the first point.
 */
package app.engine;

public final class Envelope
{
	public int		value;
	public int		step;
	public int		sampleLimit;
	public int		sample;
	public int		segment;
	public int[]	levels;
	public int[]	times;
	public int		stepCount;
	public int		end;
	public int		scale;
	public int		start;

	public Envelope()
	{
		this.stepCount = 2;
		this.levels = new int[this.stepCount];
		this.times = new int[this.stepCount];
		this.levels[0] = 0;
		this.levels[1] = 65535;
		this.times[0] = 0;
		this.times[1] = 65535;
	}

	/**
	 * On reaching sampleLimit it jumps to the current point's target and moves to the next point,
	 * staying on the last one. It then sets the per-sample step so the value reaches that point's
	 * target at that point's position. With the default points and length 100, the limit is 99 and
	 * step is (65535<<15)/99 = 21691423. The return value is the level before this sample's step,
	 * so the first call returns 0.
	 */
	public final int nextSample(int length)
	{
		if (sample >= this.sampleLimit) {
			this.value = this.times[segment] << 15;
			++segment;
			if (segment >= this.stepCount) {
				segment = this.stepCount - 1;
			}

			this.sampleLimit = (int) ((double) this.levels[this.segment] / 65536.0D * (double) length);
			// When the next point lies at or before the current sample, step keeps its previous
			// value.
			if (this.sampleLimit > sample) {
				this.step = ((this.times[this.segment] << 15) - this.value) / (this.sampleLimit - sample);
			}
		}

		this.value += this.step;
		this.sample++;
		return this.value - this.step >> 15;
	}

	public final void readHeader(Reader buffer)
	{
		scale = buffer.readUnsignedByte();
		start = buffer.readInt();
		end = buffer.readInt();
		readPoints(buffer);
	}

	/**
	 * Reads a count byte, then that many pairs of unsigned shorts (position, then target),
	 * replacing both arrays.
	 */
	public final void readPoints(Reader buffer)
	{
		this.stepCount = buffer.readUnsignedByte();
		this.levels = new int[this.stepCount];
		this.times = new int[this.stepCount];

		for (int index = 0; index < this.stepCount; ++index) {
			this.levels[index] = buffer.readUnsignedShort();
			this.times[index] = buffer.readUnsignedShort();
		}

	}

	public final void reset()
	{
		this.sampleLimit = 0;
		this.segment = 0;
		this.step = 0;
		this.value = 0;
		this.sample = 0;
	}
}
