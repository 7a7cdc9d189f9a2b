package ct.values;

/**
 * A value of a type; it is undefined when it holds no number.
 */
public class Value {
	private final Type type;
	private final Number number;

	public Value(Type type, Number number) {
		this.type = type;
		this.number = number;
	}

	public Type getType() {
		return type;
	}

	public boolean isDefined() {
		return number != null;
	}

	public long longValue() {
		return number.longValue();
	}

	public double doubleValue() {
		return number.doubleValue();
	}

	@Override
	public String toString() {
		return String.valueOf(number);
	}
}
