/*
 * Names one model variable by a name and a kind. The type rides along but takes no part in
 * equality or hashing, so an identifier rebuilt with a null type still finds values stored under
 * the typed one. IdentifierCreator lets a caller decide how identifiers are made from a name, type
 * and kind.
 */
package ct.architecture;

import java.util.Objects;

import ct.values.Type;

/**
 * Names a variable of a model: an input, a parameter or an output. Identifiers are equal when
 * name and kind are.
 */
public class Identifier {

	public enum IdentifierKind {
		INPUT, PARAMETER, OUTPUT;

		public boolean isInputOrParameter() {
			return this == INPUT || this == PARAMETER;
		}
	}

	@FunctionalInterface
	public interface IdentifierCreator {
		Identifier create(String name, Type type, IdentifierKind kind);
	}

	private final String name;
	private final Type type;
	private final IdentifierKind kind;

	public Identifier(String name, Type type, IdentifierKind kind) {
		this.name = name;
		this.type = type;
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public IdentifierKind getKind() {
		return kind;
	}

	/**
	 * Kind counts in equality: an INPUT and an OUTPUT that are both named out are different
	 * identifiers.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier && name.equals(((Identifier) other).name)
				&& kind == ((Identifier) other).kind;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, kind);
	}

	@Override
	public String toString() {
		return kind + " " + name;
	}
}
