/*
 * A one-bit type that answers true only to isBoolean.
 */
package ct.values.types;

import ct.values.Type;

public class TypeBoolean extends Type {
	@Override
	public boolean isBoolean() {
		return true;
	}

	@Override
	public int bits() {
		return 1;
	}
}
