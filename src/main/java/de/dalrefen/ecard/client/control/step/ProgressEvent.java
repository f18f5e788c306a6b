/*
 * Carries only its source object; any progress details must be read from that source.
 */
package de.dalrefen.ecard.client.control.step;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public ProgressEvent(Object source) {
    super(source);
  }
}
