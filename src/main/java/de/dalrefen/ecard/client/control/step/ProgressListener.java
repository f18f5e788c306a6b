/*
 * Receives ProgressEvents through its single handler method.
 */
package de.dalrefen.ecard.client.control.step;

import java.util.EventListener;

public interface ProgressListener extends EventListener {

    void handleProgressEvent(ProgressEvent event);

}
