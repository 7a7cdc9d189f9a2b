/*
 * Answers every monitor call with a no-op and returns itself as the sub-monitor, so nested tasks
 * report nowhere too.
 */
package ct.core;

/**
 * A progress monitor that does nothing.
 */
public class NullProgressMonitorImpl implements ProgressMonitor {
	@Override
	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void worked(int work) {
	}

	@Override
	public void done() {
	}

	@Override
	public ProgressMonitor createSubProgressMonitor(int work) {
		return this;
	}
}
