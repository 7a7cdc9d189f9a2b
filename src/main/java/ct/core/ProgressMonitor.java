package ct.core;

/**
 * Receives the progress of a long task; callers hand in their own or null.
 */
public interface ProgressMonitor {
	public void beginTask(String name, int totalWork);

	public void worked(int work);

	public void done();

	/**
	 * A monitor for a part of this task that counts as the given work here.
	 */
	public ProgressMonitor createSubProgressMonitor(int work);
}
