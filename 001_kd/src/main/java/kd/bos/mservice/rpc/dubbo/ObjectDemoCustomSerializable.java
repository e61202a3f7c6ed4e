/*
 * Turns an object into bytes with standard Java serialization and reads such bytes back into an
 * object, so readObject expects exactly what writeObject produced.
 */
package kd.bos.mservice.rpc.dubbo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectDemoCustomSerializable implements CustomSerializable{

	@Override
	public byte[] writeObject(Object o) {
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(o);
			return out.toByteArray();
		}catch(Exception e){
			// Every failure, checked or not, leaves both methods wrapped in RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object readObject(byte[] b) {
		try{
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new ByteArrayInputStream(b)));
			return ois.readObject();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

}
