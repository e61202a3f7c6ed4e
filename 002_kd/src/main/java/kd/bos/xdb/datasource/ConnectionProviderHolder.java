/*
 * Static slot for the provider, null until ConnectionProvider.set assigns it.
 */
package kd.bos.xdb.datasource;

final class ConnectionProviderHolder {
	protected static ConnectionProvider dsp;
}
