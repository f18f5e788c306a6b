package de.dalrefen.ecard.client.model.formular.steps;

/**
 * Marks a form (or part of one) that a step can work on.
 */
public interface StepFormular {
}
