package ct.vector.accessor;

import ct.architecture.Identifier;
import ct.values.Value;

/**
 * Gives the value of an identifier in a step; handed in by the caller of a simulation.
 */
public interface VectorReader {
	Value getValue(Identifier identifier, Long step);
}
