/*
 * Keeps the nodes of one named group indexed two ways, by slot index and by uuid, with a bit set
 * marking the slots in use so free indexes can be found. add and remove keep both maps and the bit
 * set in step. items() and iteration return the live HashMap values, so adding or removing during
 * a loop makes the iterator fail.
 */
package io.renvaza.node;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeGroup implements Iterable<Node> {
    private final String mName;
    private final int mMaxCount;
    private final BitSet mBitSet;
    private final Map<Integer, Node> mNodeByIndex = new HashMap<>();
    private final Map<String, Node> mNodeByUUID = new HashMap<>();

    NodeGroup(NodeGroupConfig config){
        mName = config.getName();
        mMaxCount = config.getMaxCount();
        // The BitSet size is only a hint; mMaxCount is what bounds indexes.
        mBitSet = new BitSet(mMaxCount);
    }

    public final String getName() {
        return mName;
    }

    public final int getMaxCount() {
        return mMaxCount;
    }

    public final boolean isEmpty() {
        return mNodeByIndex.isEmpty();
    }

    public final int size() {
        return mNodeByIndex.size();
    }

    public final Collection<Node> items() {
        return mNodeByIndex.values();
    }

    public final Node get(int index) {
        return mNodeByIndex.get(index);
    }

    public final Node get(String uuid) {
        return mNodeByUUID.get(uuid);
    }

    /**
     * Returns the lowest free slot or -1 when all are taken: with max 3 and slots 0 and 1 used it
     * returns 2; with 0 to 2 used nextClearBit gives 3, so -1. The slot is not reserved until add
     * sets its bit.
     */
    final int genNodeIndex(){
        int index = mBitSet.nextClearBit(0);
        return index < mMaxCount ? index : -1;
    }

    final void add(Node node){
        int index = node.getIndex();
        if (index < 0 || index >= getMaxCount()){
            throw new RuntimeException("Invalid node index");
        }
        // A duplicate index or uuid is rejected before any map changes, so a failed add leaves the
        // group untouched.
        if (mNodeByIndex.containsKey(index) || mNodeByUUID.containsKey(node.getUUID())){
            throw new RuntimeException("Node has existed");
        }
        mNodeByIndex.put(node.getIndex(), node);
        mNodeByUUID.put(node.getUUID(), node);
        mBitSet.set(index);
    }

    final Node remove(int index){
        // An unused index returns null and changes nothing.
        Node node = mNodeByIndex.remove(index);
        if (node != null){
            mNodeByUUID.remove(node.getUUID());
            mBitSet.clear(index);
        }
        return node;
    }

    @Override
    public Iterator<Node> iterator() {
        return mNodeByIndex.values().iterator();
    }
}
