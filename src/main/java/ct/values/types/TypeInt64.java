/*
 * Wraps longs as values of one shared instance of the signed 64-bit integer type.
 */
package ct.values.types;

import ct.values.Value;

public class TypeInt64 extends TypeInt {
	private static final TypeInt64 INSTANCE = new TypeInt64();

	public TypeInt64() {
		super(64, true);
	}

	public static Value createValue(long value) {
		return new Value(INSTANCE, value);
	}
}
