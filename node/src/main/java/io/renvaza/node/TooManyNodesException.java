/*
 * Thrown when registration is refused because there are too many nodes of one name.
 */
package io.renvaza.node;

public class TooManyNodesException extends Exception {
}
