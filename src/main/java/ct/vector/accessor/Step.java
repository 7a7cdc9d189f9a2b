/*
 * Holds the values of one simulation step together with its number. They can be read per
 * identifier, as the identifier list, or as a map.
 */
package ct.vector.accessor;

import java.util.List;
import java.util.Map;

import ct.architecture.Identifier;
import ct.values.Value;

/**
 * The values of one simulation step.
 */
public interface Step {
	Value getValue(Identifier identifier);

	long getStepNumber();

	List<Identifier> getIdentifiers();

	Map<Identifier, Value> getValues();
}
