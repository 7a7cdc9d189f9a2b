package ct.values;

/**
 * The type of a value; each kind answers true to its own question.
 */
public abstract class Type {

	public boolean isFloat() {
		return false;
	}

	public boolean isInteger() {
		return false;
	}

	public boolean isFixedPoint() {
		return false;
	}

	public boolean isSigned() {
		return false;
	}

	public boolean isBoolean() {
		return false;
	}

	public boolean isEnumeration() {
		return false;
	}

	public abstract int bits();

	/**
	 * The undefined value of this type.
	 */
	public Value valueOf() {
		return new Value(this, null);
	}
}
