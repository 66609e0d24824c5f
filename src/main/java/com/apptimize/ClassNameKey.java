/*
 * Value key built from a class, a name and an Integer slot, any of which may be null; two keys are
 * equal when all three match, with null equal only to null.
 */
package com.apptimize;

class ClassNameKey {
  private final Class<?> type;
  private final String name;
  private final Integer slot;

  public ClassNameKey(Class<?> type, String name, Integer slot) {
    this.type = type;
    this.name = name;
    this.slot = slot;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if ((other == null) || (getClass() != other.getClass())) {
      return false;
    }
    ClassNameKey key = (ClassNameKey)other;
    if (this.type != null ? !this.type.equals(key.type) : key.type != null) {
      return false;
    }
    if (this.name != null ? !this.name.equals(key.name) : key.name != null) {
      return false;
    }
    if (this.slot != null) {
      return this.slot.equals(key.slot);
    }
    return key.slot == null;
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier combination with null counted as 0; for example, null type, null name
    // and slot 5 give 5.
    int result = this.type != null ? this.type.hashCode() : 0;
    result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
    result = 31 * result + (this.slot != null ? this.slot.hashCode() : 0);
    if (CallCounter.state != 0) ExperimentItem.count++;
    return result;
  }
}
