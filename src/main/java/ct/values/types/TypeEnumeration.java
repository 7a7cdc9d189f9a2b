package ct.values.types;

import ct.values.Type;

/**
 * An enumeration, held in C as a signed int.
 */
public class TypeEnumeration extends Type {
	@Override
	public boolean isEnumeration() {
		return true;
	}

	@Override
	public int bits() {
		return 32;
	}
}
