/*
 * Input that supplies rows through its own iterator and releases its resource in close.
 */
package kd.bos.algo;

import java.io.Closeable;
import java.util.Iterator;

import kd.sdk.annotation.SdkPublic;

/**
 * 自定义的数据源管理接口<br>
 * 用户通过它可以控制数据源本身的打开/关闭逻辑
 * 
 */
@SdkPublic
public interface CustomizedInput extends Input, Closeable {

	Iterator<Object[]> createIterator();

    @Override
    void close();

}
