/*
 * An extension reports whether it is enabled and supplies an extra filter file as a stream.
 */
package kd.bos.service.web.filter;

import java.io.InputStream;

/**
 * An extension, named by spiFilter.type, that supplies one more kfilter.xml.
 */
public interface FilterProviderSPI {

	boolean isEnable();

	InputStream getFilterFileInputStream();
}
