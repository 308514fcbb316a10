/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package io.renvaza.node;

public class InvalidNodeNameException extends Exception {

}
