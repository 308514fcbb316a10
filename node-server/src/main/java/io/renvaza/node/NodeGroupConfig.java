/*
 * Plain holder for one node group's settings, filled by JSON binding of the node group file: a
 * group name and its maximum node count.
 */
package io.renvaza.node;

class NodeGroupConfig {
    private String mName;
    private int mMaxCount;

    public final String getName() {
        return mName;
    }

    public final void setName(String name) {
        mName = name;
    }

    public final int getMaxCount() {
        return mMaxCount;
    }

    public final void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }
}
