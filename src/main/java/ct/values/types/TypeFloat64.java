/*
 * Wraps doubles as values of one shared instance of the 64-bit float type.
 */
package ct.values.types;

import ct.values.Value;

public class TypeFloat64 extends TypeFloat {
	private static final TypeFloat64 INSTANCE = new TypeFloat64();

	public TypeFloat64() {
		super(64);
	}

	public static Value createValue(Double value) {
		return new Value(INSTANCE, value);
	}
}
