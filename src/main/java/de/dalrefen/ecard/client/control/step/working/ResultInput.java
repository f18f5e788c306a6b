package de.dalrefen.ecard.client.control.step.working;

/**
 * Input a working step may check its results against.
 */
public interface ResultInput {
}
