/*
 * Describes one variable of the native SIL code by name, type, access function ID and recorded
 * flag; equals and hashCode look only at name and access function ID, so type and recorded flag
 * never distinguish two variables.
 */
package ct.simulation.sil.core;

import ct.values.Type;

public class NativeSILVariable {
  private String name;
  private Type type;
  private String accessFunctionID;
  private boolean recorded;

  private final int hashCode;

  /**
   * Uses the name as the access function ID and marks the variable as not recorded.
   */
  public NativeSILVariable(String name, Type type) {
    this(name, type, name, false);
  }

  public NativeSILVariable(String name, Type type, String accessFunctionID, boolean recorded) {
    this.name = name;
    this.type = type;
    this.accessFunctionID = accessFunctionID;
    this.recorded = recorded;
    // Name and ID must be non-null or this throws NullPointerException. If they are equal, the
    // hash is the name's hash; otherwise the bit-reversed ID hash is XORed in, so swapping name
    // and ID generally changes the hash.
    if (name.equals(accessFunctionID))
      hashCode = name.hashCode();
    else
      hashCode = name.hashCode() ^ Integer.reverse(accessFunctionID.hashCode());

  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public String getAccessFunctionID() {
    return accessFunctionID;
  }

  public boolean isRecorded() {
    return recorded;
  }

  @Override
  public boolean equals(Object otherObject) {
    if (otherObject instanceof NativeSILVariable) {
      NativeSILVariable other = (NativeSILVariable) otherObject;

      return name.equals(other.name)
              && accessFunctionID.equals(other.accessFunctionID);

    }

    return false;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public String toString() {
    return name + ":" + type.getClass().getSimpleName() + ":" + accessFunctionID + ":" + recorded;
  }
}
