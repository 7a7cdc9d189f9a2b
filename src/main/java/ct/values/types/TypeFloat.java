package ct.values.types;

import ct.values.Type;

/**
 * A floating point type of 32 or 64 bits.
 */
public class TypeFloat extends Type {
	private final int bits;

	public TypeFloat(int bits) {
		this.bits = bits;
	}

	@Override
	public boolean isFloat() {
		return true;
	}

	@Override
	public int bits() {
		return bits;
	}
}
