package ct.values.types;

import ct.values.Type;

/**
 * An integer type of the given width and signedness.
 */
public class TypeInt extends Type {
	private final int bits;
	private final boolean signed;

	public TypeInt(int bits, boolean signed) {
		this.bits = bits;
		this.signed = signed;
	}

	@Override
	public boolean isInteger() {
		return true;
	}

	@Override
	public boolean isSigned() {
		return signed;
	}

	@Override
	public int bits() {
		return bits;
	}
}
