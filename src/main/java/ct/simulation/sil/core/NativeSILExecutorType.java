package ct.simulation.sil.core;

/**
 * Enumeration defining specific characteristic values of the Simulation Executor.
 * <ul>
 * <li>{@code DOUBLE}: All Values will be read as type double.</li>
 * <li>{@code LONG}: All Values will be read as type long.</li>
 * <li>{@code DOUBLE_RECORDED}: All Values will be read as type double and will stored also.</li>
 * <li>{@code LONG_RECORDED}: All Values will be read as type long and will stored also.</li>
 * </ul>
 *
 */
public enum NativeSILExecutorType {
	DOUBLE("f"),
	LONG("i"),
	DOUBLE_RECORDED("F"),
	LONG_RECORDED("I");

	private String suffixID;

	private NativeSILExecutorType(String suffixID) {
		this.suffixID = suffixID;
	}

	public String getSuffix() {
		// For example, DOUBLE gives ":f". Lowercase suffixes read plainly; uppercase suffixes also
		// record the values.
		return ":" + suffixID;
	}
}
