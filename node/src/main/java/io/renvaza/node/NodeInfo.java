/*
 * Mutable description of a remote node (name, index, address, port) that fastjson fills from
 * server results. equals compares all four fields, and LocalNode uses it to decide whether a node
 * was lost or replaced.
 */
package io.renvaza.node;

public class NodeInfo {

	private String mName;
	public final String getName() {
		return mName;
	}
	public final void setName(String name) {
		mName = name;
	}
	
	private int mIndex;
	public final int getIndex() {
		return mIndex;
	}

	public final void setIndex(int index) {
		mIndex = index;
	}
	
	private String mAddress;
	public final String getAddress() {
		return mAddress;
	}
	public final void setAddress(String address) {
		mAddress = address;
	}
	
	private int mPort;
	public final int getPort() {
		return mPort;
	}
	public final void setPort(int port) {
		mPort = port;
	}
	
	public final String getFullName() {
		// Formats as name[index], e.g. db[2].
		return mName + "[" + mIndex + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		// Calls equals on the other node's name and address, so those must be non-null; a null or
		// non-NodeInfo argument returns false.
		if(obj instanceof NodeInfo && ((NodeInfo)obj).mName.equals(mName) && ((NodeInfo)obj).mIndex == mIndex && ((NodeInfo)obj).mAddress.equals(mAddress) && ((NodeInfo)obj).mPort == mPort) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "<" + getFullName() + ":" + mAddress + ":" + mPort + ">";
	}
	
}
