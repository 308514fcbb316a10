/*
 * Plain record of a node's name, UUID and group index.
 */
package io.renvaza.node;

public class RegisteredNode {
    public String name;
    public String uuid;
    public int index;
}
