package com.apptimize;

/**
 * Passes long or String values on to the log of an {@link EventStore2}.
 */
public class ValueSubmitter {

	final EventStore2 eventStore;

	public ValueSubmitter(EventStore2 eventStore) {
		this.eventStore = eventStore;
	}

  /**
   * Records a long value; a null value is ignored.
   * @param value A long value for the user
   */
	public void setLongValue(final Long value) {
    if (value != null) {
      eventStore.log.recordLong(value);
    }
	}

  /**
   * Records a String value.
   * @param value A String value for the user
   */
	public void setStringValue(final String value) {
    eventStore.log.recordString(value);
	}
}
