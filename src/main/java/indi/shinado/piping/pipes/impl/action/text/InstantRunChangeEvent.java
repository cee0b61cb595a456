/*
 * Carries no data; its type alone is the signal.
 */
package indi.shinado.piping.pipes.impl.action.text;

public class InstantRunChangeEvent {
}
