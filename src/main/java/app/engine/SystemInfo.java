package app.engine;

/**
 * A description of the machine the client runs on, as ClientState.collectSystemInfo (app.platform)
 * gathers it.
 */
public final class SystemInfo {

	/** The operating system: 1 Windows, 2 Mac, 3 Linux, 4 any other. */
	public int d;

	/** Whether the Java runtime is a 64-bit one. */
	public boolean e;

	/** The operating system's version, as an index. */
	public int f;

	/** The Java vendor, as an index. */
	public int g;

	/** The Java version: major, minor and patch. */
	public int h;
	public int i;
	public int j;

	/** A memory size in megabytes (collectSystemInfo reports a random 221 to 250). */
	public int k;

	/** The number of processors; 0 unless the Java major version is above 3. */
	public int l;

	/** Three entries that nothing fills. */
	public int[] m;
}
