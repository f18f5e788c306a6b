package de.dalrefen.ecard.client.action;

/**
 * Owner of the subsequent processes a ManageSubsequentProcessDialog works on. The dialog keeps the
 * list in the Config and tells the Config listeners about changes.
 */
public interface SubsequentProcessHandler {
}
