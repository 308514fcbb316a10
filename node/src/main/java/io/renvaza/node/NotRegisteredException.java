/*
 * Checked exception with no message; NodeRequestTask treats it as retryable.
 */
package io.renvaza.node;

public class NotRegisteredException extends Exception {

}
