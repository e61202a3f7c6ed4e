/*
 * Row sink that is opened, given each row as an array, then closed.
 */
package kd.bos.algo;

import java.io.Closeable;

import kd.sdk.annotation.SdkPublic;

/**
 * 自定义的输出管理接口
 * 
 *
 */
@SdkPublic
public interface CustomizedOutput extends Output, Closeable {

	void open();

	void write(Object[] row);

	@Override
	void close();

}
