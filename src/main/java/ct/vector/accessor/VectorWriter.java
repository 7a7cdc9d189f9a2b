package ct.vector.accessor;

/**
 * Receives the steps of a simulation; handed in by its caller.
 */
public interface VectorWriter {
	void appendStep(Step step);

	void close();
}
