/*
 * One named slot of a shared object. It holds an AMF value, set from an object or from serialized
 * bytes with an optional deserialize context. It also keeps its own version, the object version,
 * the last operation and the last client id, which SharedObject records on each change, and flush
 * writes it out with a line prefix.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int version);
	public AMFData getData();
	public void setData(byte[] src);
	public void setData(byte[] src, AMFDataContextDeserialize ctx);
	public void setData(AMFData channels);
	public String getName();
	public void setName(String name);
	public int getSlotVersion();
	public void setSlotVersion(int slotVersion);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter writer, String pad);
}
