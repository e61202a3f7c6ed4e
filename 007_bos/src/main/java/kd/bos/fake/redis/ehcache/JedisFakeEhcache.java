/*
 * Emulates a subset of Redis string, hash, list, set and key commands in memory, on top of one
 * Ehcache cache per region. Every String overload encodes its arguments with Jedis SafeEncoder and
 * delegates to the matching byte[] overload, which does the work. Each key maps to one stored
 * object whose Java type marks its Redis type; typed commands check that type first. Missing hash,
 * list, set and counter keys are created under a double-checked lock on this instance, and changes
 * to a stored collection are made while holding that collection's monitor. Expire calls only write
 * a deadline into a map that the constructor hands to JedisFakeEhcacheTimeExpirer together with
 * the cache.
 */
package kd.bos.fake.redis.ehcache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ehcache.EhcacheFactory;
import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.redis.JedisFake;
import kd.bos.util.DisCardUtil;
import kd.bos.util.resource.Resources;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

import redis.clients.jedis.ListPosition;
import redis.clients.jedis.util.SafeEncoder;

public class JedisFakeEhcache implements JedisFake
{
    /**
     * Holds every key of the region. The value's Java type tells the Redis type: a ByteWrap for a
     * string, a Map of ByteWrap to ByteWrap for a hash, a List of ByteWrap for a list and a Set of
     * ByteWrap for a set. Typed commands test this with instanceof and throw KDException with
     * redisTypeNotMatch when it does not match.
     */
    private Cache<ByteWrap, Object> cache;
    /**
     * Deadline per key in epoch milliseconds, written by the expire overloads. As a
     * ConcurrentHashMap it takes puts from several threads without an outside lock, and it is
     * shared with JedisFakeEhcacheTimeExpirer from construction on.
     */
    private Map<ByteWrap, Long> expireKeyMap;

    /**
     * Used as the Ehcache alias when the cache is created.
     */
    private String region;

    /**
     * System property read by getDefaultTimeout for the seconds that the String set and both setnx
     * overloads give a key.
     */
    private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";
    /**
     * Seconds used when the property is absent or does not parse as an integer.
     */
    private static final int DEFAULT_TIMEOUT = 3600;

    /**
     * The order matters here: the cache and the deadline map must both exist before they are
     * registered, or the expirer would receive null.
     */
    public JedisFakeEhcache( String region )
    {
        this.region = region;
        // 36000 is the idle timeout in seconds, so a key not read or written for that long can
        // leave the cache regardless of any deadline. The zero sizes make newCache take its item
        // limit from a system property.
        cache = newCache( this.region, 36000, 0, 0 );
        expireKeyMap = new ConcurrentHashMap<>();
        // From here on the expirer and this instance share the same cache and map objects.
        JedisFakeEhcacheTimeExpirer.registerEntry( cache, expireKeyMap );
    }

    @Override
    public Long del( String key )
    {
        // The String overloads below follow this pattern: text goes through SafeEncoder into
        // bytes, and the byte[] overload does the work.
        return del( SafeEncoder.encode( key ) );
    }

    @Override
    public Boolean exists( String key )
    {
        return exists( SafeEncoder.encode( key ) );
    }

    @Override
    public Long expire( String key, int second )
    {
        return expire( SafeEncoder.encode( key ), second );
    }

    @Override
    public Long expire( String key, long second )
    {
        return expire( SafeEncoder.encode( key ), second );
    }

    @Override
    public String get( String key )
    {
        // The byte[] get returns null for a missing key and throws for a key that holds a hash,
        // list or set.
        byte[] bytes = get( SafeEncoder.encode( key ) );
        if ( bytes == null )
        {
            return null;
        }

        return SafeEncoder.encode( bytes );
    }

    @Override
    public String set( String key, String value )
    {
        // Unlike the byte[] set, the String set goes through setex, so the key always gets a
        // deadline of getDefaultTimeout seconds, 3600 unless the property says otherwise.
        return setex( key, getDefaultTimeout(), value );
    }

    @Override
    public String set( byte[] key, byte[] value )
    {
        // The type is checked before the overwrite, so a key that holds a hash, list or set throws
        // instead of being replaced by a string. No deadline is recorded here.
        ByteWrap keyWrap = new ByteWrap( key );
        Object existing = cache.get( keyWrap );
        if ( existing != null && ! ( existing instanceof ByteWrap ) )
        {
            throw new KDException( FakeErrorCode.redisTypeNotMatch,
                    new Object[] { "String" } );
        }
        cache.put( keyWrap, new ByteWrap( value ) );
        return "OK";
    }

    @Override
    public String setex( String key, int timeoutSeconds, String value )
    {
        // Both String setex overloads encode key and value and reach the byte[] overload with the
        // same seconds.
        return setex( SafeEncoder.encode( key ), timeoutSeconds, SafeEncoder.encode( value ) );
    }

    @Override
    public String setex( String key, long timeoutSeconds, String value )
    {
        return setex( SafeEncoder.encode( key ), timeoutSeconds, SafeEncoder.encode( value ) );
    }

    @Override
    public String setex( byte[] key, int seconds, byte[] value )
    {
        // The value is stored first and the deadline recorded after. A key that already held a
        // string is overwritten, and its deadline is replaced by the new one.
        ByteWrap keyWrap = new ByteWrap( key );
        Object existing = cache.get( keyWrap );
        if ( existing != null && ! ( existing instanceof ByteWrap ) )
        {
            throw new KDException( FakeErrorCode.redisTypeNotMatch,
                    new Object[] { "String" } );
        }
        cache.put( keyWrap, new ByteWrap( value ) );
        this.expire( key, seconds );
        return "OK";
    }

    @Override
    public String setex( byte[] key, long seconds, byte[] value )
    {
        // Same as the int overload. The seconds stay long, and expire multiplies them by 1000L.
        ByteWrap keyWrap = new ByteWrap( key );
        Object existing = cache.get( keyWrap );
        if ( existing != null && ! ( existing instanceof ByteWrap ) )
        {
            throw new KDException( FakeErrorCode.redisTypeNotMatch,
                    new Object[] { "String" } );
        }
        cache.put( keyWrap, new ByteWrap( value ) );
        this.expire( key, seconds );
        return "OK";
    }

    @Override
    public Long hdel( String key, String... keys )
    {
        // encodeMany turns each field name into bytes in the same order.
        return hdel( SafeEncoder.encode( key ), SafeEncoder.encodeMany( keys ) );
    }

    @Override
    public Long hdel( byte[] key, byte[]... field )
    {
        // A missing key counts as an empty hash, so nothing is removed and 0 is returned.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return 0L;
        }

        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            // The whole loop runs under the map's monitor, so other methods that lock the same map
            // see either none or all of these removals.
            synchronized ( map )
            {
                long count = 0;
                for ( byte[] hkey : field )
                {
                    // Only fields that were present count. Fields a and b where only a exists
                    // return 1. A field named twice is counted once, because the second remove
                    // finds nothing.
                    if ( map.remove( new ByteWrap( hkey ) ) != null )
                    {
                        count++;
                    }
                }
                return count;
            }
        }

        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public Boolean hexists( String key, String hkey )
    {
        return hexists( SafeEncoder.encode( key ), SafeEncoder.encode( hkey ) );
    }

    @Override
    public Boolean hexists( byte[] key, byte[] hkey )
    {
        // A missing key reads as no field rather than an error.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return false;
        }
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            // This lookup takes no lock. In this class hashes are only created as
            // ConcurrentHashMap, by hset, hincrBy, hincrbyfloat, hsetnx and hmset.
            return map.containsKey( new ByteWrap( hkey ) );
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public String hget( String key, String hkey )
    {
        byte[] bytes = hget( SafeEncoder.encode( key ), SafeEncoder.encode( hkey ) );
        if ( bytes != null )
        {
            return SafeEncoder.encode( bytes );
        }

        return null;
    }

    @Override
    public Map<String, String> hgetAll( String key )
    {
        // Each raw key and value is decoded to text. Two arrays that decode to the same string
        // leave one entry.
        Map<byte[], byte[]> bMap = hgetAll( SafeEncoder.encode( key ) );
        if ( bMap == null )
        {
            return new HashMap<>( 0 );
        }
        Map<String, String> sMap = new HashMap<>( bMap.size() );
        for ( Map.Entry<byte[], byte[]> entry : bMap.entrySet() )
        {
            sMap.put( SafeEncoder.encode( entry.getKey() ), SafeEncoder.encode( entry.getValue() ) );
        }
        return sMap;
    }

    @Override
    public Map<byte[], byte[]> hgetAll( byte[] key )
    {
        // A missing key gives an empty map, never null.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return new HashMap<>( 0 );
        }
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // The entries are copied under the lock into a new HashMap keyed by raw arrays.
                // The caller gets a snapshot, and since byte[] keys compare by identity, a lookup
                // needs the very array taken from this map.
                Map<byte[], byte[]> map2 = new HashMap<>( 8 );
                for ( Map.Entry<ByteWrap, ByteWrap> entry : map.entrySet() )
                {
                    map2.put( entry.getKey().getBytes(), entry.getValue().getBytes() );
                }

                return map2;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map<byte[], byte[]>" } );
    }

    @Override
    public Set<String> hkeys( String key )
    {
        // hkeys(byte[]) never returns null in this class. The null branch only keeps the String
        // form safe if that changes.
        Set<byte[]> bSet = hkeys( SafeEncoder.encode( key ) );
        if ( bSet == null )
        {
            return new HashSet<>( 0 );
        }
        Set<String> sSet = new HashSet<>( bSet.size() );

        bSet.forEach( k -> sSet.add( SafeEncoder.encode( k ) ) );

        return sSet;
    }

    @Override
    public Set<byte[]> hkeys( byte[] key )
    {
        // A missing key gives an empty set.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return new HashSet<>( 0 );
        }
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // A plain HashSet would keep byte[] by identity. The TreeSet with ByteComparator
                // keeps one element per distinct content instead, and its iteration order follows
                // that comparator, not insertion or byte order.
                Set<byte[]> set = new TreeSet<>( new ByteComparator() );
                map.keySet().forEach( k -> set.add( k.getBytes() ) );
                return set;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    /**
     * Orders arrays by content only as far as equality goes: equal contents give 0, anything else
     * is ordered by the difference of Arrays.hashCode, then by bytes and length when the hash codes
     * are equal. For example {1} hashes to 32 and {2} to 33,
     * so {1} sorts first; {1,0} hashes to 992, so {2} sorts before it. The order has no relation
     * to byte or text order.
     */
    static class ByteComparator implements Comparator<byte[]>
    {

        @Override
        public int compare( byte[] o1, byte[] o2 )
        {
            // Checking content equality first makes content-equal arrays one element in any
            // TreeSet or TreeMap built with this comparator, even when they are different objects.
            if ( Arrays.equals( o1, o2 ) )
            {
                return 0;
            }
            // Most unequal arrays are decided by this difference alone. The byte loop below is
            // reached only when two different contents share a hash code.
            int diff = Arrays.hashCode( o1 ) - Arrays.hashCode( o2 );
            if ( diff != 0 )
            {
                return diff;
            }
            // Bytes are compared as signed Java values up to the shorter length. Then the shorter
            // array sorts first, e.g. {1} before {1,0} if their hashes were equal.
            int len = Math.min( o1.length, o2.length );
            for ( int i = 0; i < len; i++ )
            {
                if ( o1[i] != o2[i] )
                {
                    return o1[i] - o2[i];
                }
            }
            return o1.length - o2.length;
        }
    }

    @Override
    public Long hlen( String key )
    {
        return hlen( SafeEncoder.encode( key ) );
    }

    @Override
    public Long hlen( byte[] key )
    {
        // A missing key has length 0.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return 0L;
        }
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            // The size is read under the map's monitor, like the other multi-field reads.
            synchronized ( map )
            {
                long size = map.size();
                return size;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public List<String> hmget( String key, String[] keys )
    {
        // Positions match the requested fields one to one, with null where a field or the whole
        // key is missing.
        List<byte[]> bList = hmget( SafeEncoder.encode( key ), SafeEncoder.encodeMany( keys ) );
        List<String> sList = new ArrayList<String>( bList.size() );
        for ( byte[] bytes : bList )
        {
            if ( bytes != null )
            {
                sList.add( SafeEncoder.encode( bytes ) );
            }
            else
            {
                sList.add( null );
            }
        }
        return sList;
    }

    @Override
    public String hmset( String key, Map<String, String> keyValues )
    {
        // A HashMap keyed by byte[] would compare keys by identity. The TreeMap with
        // ByteComparator keys entries by content, so two names that encode to the same bytes keep
        // only the later value.
        Map<byte[], byte[]> bKeyValues = new TreeMap<>( new ByteComparator() );
        keyValues.forEach( ( k, v ) -> {

            byte[] bs = bKeyValues.put( SafeEncoder.encode( k ), SafeEncoder.encode( v ) );

        } );

        // All pairs are written in one call, under a single lock on the hash.
        return hmset( SafeEncoder.encode( key ), bKeyValues );
    }

    @Override
    public Long hset( String key, String hkey, String value )
    {
        return hset( SafeEncoder.encode( key ), SafeEncoder.encode( hkey ), SafeEncoder.encode( value ) );
    }

    @Override
    public Long hset( byte[] key, byte[] field, byte[] value )
    {
        // Double-checked creation: the unlocked exists check skips the monitor in the common case,
        // and the second check inside synchronized(this) makes sure only one racing thread puts
        // the empty ConcurrentHashMap.
        ByteWrap _key = new ByteWrap( key );
        ByteWrap _field = new ByteWrap( field );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ConcurrentHashMap<ByteWrap, ByteWrap>() );
                }
            }
        }
        // The value is read back rather than kept from the creation step, so an existing hash,
        // created by this or another thread, is used as is. A key holding another type fails the
        // instanceof test and throws.
        Object existing = cache.get( _key );
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // Map.put returns the previous value: 1 means a new field was added, 0 means an
                // existing field was overwritten.
                ByteWrap oldValue = map.put( _field, new ByteWrap( value ) );
                if ( oldValue == null )
                {
                    return 1L;
                }

                return 0L;
            }
        }

        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map_Byte[]" } );
    }

    @Override
    public Long hincrBy( String key, String field, long value )
    {
        return hincrBy( SafeEncoder.encode( key ), SafeEncoder.encode( field ), value );
    }

    @Override
    public Long hincrBy( byte[] key, byte[] field, long value )
    {
        // Missing hashes are created exactly as in hset before the increment.
        ByteWrap _key = new ByteWrap( key );
        ByteWrap _field = new ByteWrap( field );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ConcurrentHashMap<ByteWrap, ByteWrap>() );
                }
            }
        }
        Object existing = cache.get( _key );
        if ( existing instanceof Map )
        {
            try
            {
                @SuppressWarnings( "unchecked" )
                Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
                synchronized ( map )
                {
                    // The field holds decimal text. A missing field starts from the increment
                    // itself: adding 3 to a missing field stores "3". Adding 3 to "5" stores "8"
                    // and returns 8. The read and write happen under the map's monitor, so two
                    // increments do not lose one another.
                    ByteWrap fVal = map.get( _field );
                    long val = fVal == null ? value
                            : Long.parseLong( SafeEncoder.encode( fVal.getBytes() ) ) + value;
                    ByteWrap newVal = new ByteWrap( SafeEncoder.encode( String.valueOf( val ) ) );
                    map.put( _field, newVal );
                    return val;
                }
            }
            catch ( NumberFormatException e )
            {
                // Text such as "abc" or "1.5" makes Long.parseLong throw, and the error is
                // reported as a type mismatch with a localized message.
                throw new KDException( FakeErrorCode.redisTypeNotMatch,
                        new Object[] { existing + " "
                                + Resources.getString( "不是整数", "FakeErrorCode_0", "bos-fake",
                                        new Object[0] ) } );
            }
        }

        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public Double hincrbyfloat( String key, String field, double value )
    {
        return hincrbyfloat( SafeEncoder.encode( key ), SafeEncoder.encode( field ), value );
    }

    @Override
    public Double hincrbyfloat( byte[] key, byte[] field, double value )
    {
        ByteWrap _key = new ByteWrap( key );
        // Missing hashes are created exactly as in hset before the increment.
        ByteWrap _field = new ByteWrap( field );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ConcurrentHashMap<ByteWrap, ByteWrap>() );
                }
            }
        }
        Object existing = cache.get( _key );
        if ( existing instanceof Map )
        {
            try
            {
                @SuppressWarnings( "unchecked" )
                Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
                synchronized ( map )
                {
                    ByteWrap fVal = map.get( _field );
                    // A missing field starts from the increment, and String.valueOf writes doubles
                    // with a decimal point: adding 2 to a missing field stores "2.0". Adding 2.0
                    // to "1.5" stores "3.5". Integer text such as "4" also parses, giving 6.0.
                    double val = fVal == null ? value
                            : Double.parseDouble( SafeEncoder.encode( fVal.getBytes() ) ) + value;
                    ByteWrap newVal = new ByteWrap( SafeEncoder.encode( String.valueOf( val ) ) );
                    map.put( _field, newVal );
                    return val;
                }
            }
            catch ( NumberFormatException e )
            {
                // Text that Double.parseDouble rejects is reported as a type mismatch with a
                // localized message.
                throw new KDException( FakeErrorCode.redisTypeNotMatch,
                        new Object[] { existing + " "
                                + Resources.getString( "不是数值", "FakeErrorCode_0", "bos-fake",
                                        new Object[0] ) } );

            }
        }

        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public Long hsetnx( String key, String field, String value )
    {
        return hsetnx( SafeEncoder.encode( key ), SafeEncoder.encode( field ),
                SafeEncoder.encode( value ) );
    }

    @Override
    public Long hsetnx( byte[] key, byte[] field, byte[] value )
    {
        ByteWrap _key = new ByteWrap( key );
        ByteWrap _field = new ByteWrap( field );

        // A missing key is created as an empty hash first, as in hset.
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ConcurrentHashMap<ByteWrap, ByteWrap>() );
                }
            }
        }
        // The value is read back after the creation step, so an existing hash is used as is, and a
        // non-hash value throws.
        Object existing = cache.get( _key );
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // Test and insert happen under the same monitor, so of two concurrent calls for
                // one field only one returns 1.
                if ( !map.containsKey( _field ) )
                {
                    map.put( _field, new ByteWrap( value ) );
                    return 1L;
                }
                else
                {
                    return 0L;
                }
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public List<String> hvals( String key )
    {
        // Values are decoded in the order the byte[] overload returns them, which is the hash's
        // own iteration order.
        List<byte[]> bList = hvals( SafeEncoder.encode( key ) );
        List<String> sList = new ArrayList<String>( bList.size() );
        bList.forEach( bytes -> sList.add( SafeEncoder.encode( bytes ) ) );
        return sList;
    }

    @Override
    public List<byte[]> hvals( byte[] key )
    {
        // A missing key gives an empty list, so the String overload can call size on it without a
        // null check.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return new ArrayList<byte[]>();
        }
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // The values are copied under the lock into a new list. Its order follows the
                // ConcurrentHashMap iteration, not insertion.
                List<byte[]> list = new ArrayList<>( 8 );
                for ( Map.Entry<ByteWrap, ByteWrap> entry : map.entrySet() )
                {
                    list.add( entry.getValue().getBytes() );
                }

                return list;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    /**
     * incr, incrBy, decrBy and the byte[] decr lock this instance as a whole. That is the same
     * monitor as the creation blocks of hset, rpush and sadd, so the nested synchronized(this)
     * re-enters without blocking.
     */
    @Override
    public synchronized Long incr( String key )
    {
        return incr( SafeEncoder.encode( key ) );
    }

    @Override
    public synchronized Long incr( byte[] key )
    {
        // A missing key starts at 1: the text "1" is stored and 1 is returned, with no deadline
        // recorded.
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ByteWrap( SafeEncoder.encode( "1" ) ) );
                    return 1L;
                }
            }
        }

        Object existing = cache.get( _key );
        if ( existing instanceof ByteWrap )
        {
            ByteWrap byteWrap = (ByteWrap) existing;

            long newVal = 0;
            try
            {
                // The stored text is parsed, incremented and re-encoded into a new ByteWrap: "41"
                // becomes "42" and 42 is returned. The old ByteWrap is left untouched.
                String oldVal = SafeEncoder.encode( byteWrap.getBytes() );
                newVal = Long.parseLong( oldVal ) + 1L;
                String newStr = String.valueOf( newVal );
                existing = new ByteWrap( SafeEncoder.encode( newStr ) );
            }
            catch ( NumberFormatException e )
            {
                throw new KDException( FakeErrorCode.redisTypeNotMatch,
                        new Object[] { existing + " "
                                + Resources.getString( "不是整数", "FakeErrorCode_0", "bos-fake",
                                        new Object[0] ) } );
            }
            // The new wrapper must be put back, because only the local variable was replaced.
            cache.put( _key, existing );
            return newVal;
        }
        // Keys holding a hash, list or set end up here.
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "int or long" } );
    }

    @Override
    public synchronized Long incrBy( String key, long value )
    {
        return incrBy( SafeEncoder.encode( key ), value );
    }

    @Override
    public synchronized Long incrBy( byte[] key, long value )
    {
        // A missing key is stored as the increment itself: incrBy of 5 stores "5" and returns 5.
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ByteWrap( SafeEncoder.encode( String.valueOf( value ) ) ) );
                    return value;
                }
            }
        }

        Object existing = cache.get( _key );
        if ( existing instanceof ByteWrap )
        {
            ByteWrap byteWrap = (ByteWrap) existing;

            long newVal = 0;
            try
            {
                String oldVal = SafeEncoder.encode( byteWrap.getBytes() );
                // "10" with value -3 gives "7". Text that is not an integer throws through the
                // catch below.
                newVal = Long.parseLong( oldVal ) + value;
                String newStr = String.valueOf( newVal );
                existing = new ByteWrap( SafeEncoder.encode( newStr ) );
            }
            catch ( NumberFormatException e )
            {
                throw new KDException( FakeErrorCode.redisTypeNotMatch,
                        new Object[] { existing + " "
                                + Resources.getString( "不是整数", "FakeErrorCode_0", "bos-fake",
                                        new Object[0] ) } );
            }
            // The new wrapper replaces the old one in the cache.
            cache.put( _key, existing );
            return newVal;
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "int or long" } );
    }

    @Override
    public Long decr( String key )
    {
        // This overload is not synchronized itself. The byte[] decr it calls is, so the arithmetic
        // still runs under the instance lock.
        return decr( SafeEncoder.encode( key ) );
    }

    @Override
    public synchronized Long decr( byte[] key )
    {
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    // A missing key starts at -1, the result of decrementing an implicit 0.
                    cache.put( _key, new ByteWrap( SafeEncoder.encode( "-1" ) ) );
                    return -1L;
                }
            }
        }

        Object existing = cache.get( _key );
        if ( existing instanceof ByteWrap )
        {
            ByteWrap byteWrap = (ByteWrap) existing;

            long newVal = 0;
            try
            {
                String oldVal = SafeEncoder.encode( byteWrap.getBytes() );
                // "5" becomes "4" and 4 is returned. Non-numeric text throws through the catch
                // below.
                newVal = Long.parseLong( oldVal ) - 1L;
                String newStr = String.valueOf( newVal );
                existing = new ByteWrap( SafeEncoder.encode( newStr ) );
            }
            catch ( NumberFormatException e )
            {
                throw new KDException( FakeErrorCode.redisTypeNotMatch,
                        new Object[] { existing + " "
                                + Resources.getString( "不是整数", "FakeErrorCode_0", "bos-fake",
                                        new Object[0] ) } );
            }
            cache.put( _key, existing );
            return newVal;
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "int or long" } );
    }

    @Override
    public synchronized Long decrBy( String key, long value )
    {
        return decrBy( SafeEncoder.encode( key ), value );
    }

    @Override
    public synchronized Long decrBy( byte[] key, long value )
    {
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    // A missing key starts at the negated amount: decrBy of 5 stores "-5" and
                    // decrBy of -3 stores "3".
                    cache.put( _key, new ByteWrap( SafeEncoder.encode( String.valueOf( -value ) ) ) );
                    return -value;
                }
            }
        }

        Object existing = cache.get( _key );
        if ( existing instanceof ByteWrap )
        {
            ByteWrap byteWrap = (ByteWrap) existing;

            long newVal = 0;
            try
            {
                String oldVal = SafeEncoder.encode( byteWrap.getBytes() );
                // "10" with value 4 stores "6" and returns 6.
                newVal = Long.parseLong( oldVal ) - value;
                String newStr = String.valueOf( newVal );
                existing = new ByteWrap( SafeEncoder.encode( newStr ) );
            }
            catch ( NumberFormatException e )
            {
                throw new KDException( FakeErrorCode.redisTypeNotMatch,
                        new Object[] { existing + " "
                                + Resources.getString( "不是整数", "FakeErrorCode_0", "bos-fake",
                                        new Object[0] ) } );
            }
            cache.put( _key, existing );
            return newVal;
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "int or long" } );
    }

    @Override
    public String lindex( String key, long index )
    {
        byte[] bytes = lindex( SafeEncoder.encode( key ), index );
        if ( bytes == null )
        {
            return null;
        }
        return SafeEncoder.encode( bytes );
    }

    @Override
    public byte[] lindex( byte[] key, long index )
    {
        // A missing key reads as null, like an index outside the list.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return null;
        }
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            synchronized ( list )
            {
                int lsize = list.size();
                // Negative indexes count from the end. With 4 elements, -1 becomes 3 and -5
                // becomes -1. Both -5 and 4 then fall outside and return null.
                if ( index < 0 )
                {
                    index = lsize + index;
                }

                if ( lsize <= index || index < 0 )
                {
                    return null;
                }
                ByteWrap v = list.get( (int) index );
                return v.getBytes();

            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public Long linsert( String key, ListPosition position, String pivot, String value )
    {
        return linsert( SafeEncoder.encode( key ), position, SafeEncoder.encode( pivot ),
                SafeEncoder.encode( value ) );
    }

    @Override
    public Long linsert( byte[] key, ListPosition position, byte[] pivot, byte[] value )
    {
        // The pivot is wrapped before the scan, so list elements are matched with ByteWrap.equals.
        ByteWrap _key = new ByteWrap( key );
        ByteWrap _pivot = new ByteWrap( pivot );
        ByteWrap _value = new ByteWrap( value );

        Object existing = cache.get( _key );
        // A missing key returns 0, while an empty list or a pivot that is not found returns -1.
        if ( existing == null )
        {
            return 0L;
        }
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            synchronized ( list )
            {
                int pivotindex = -1;
                int lsize = list.size();
                if ( lsize == 0 )
                {
                    // 列表为空时插入无效,返回 -1
                    return -1L;
                }

                // Only the first matching element counts. A null pivot array matches only null
                // elements; otherwise the wrapped pivot is compared with each element.
                for ( int i = 0; i < lsize; i++ )
                {
                    ByteWrap lv = list.get( i );
                    if ( pivot == null )
                    {
                        if ( lv == null )
                        {
                            pivotindex = i;
                            break;
                        }
                    }
                    else if ( _pivot.equals( lv ) )
                    {
                        pivotindex = i;
                        break;
                    }
                }

                if ( pivotindex >= 0 )
                {
                    // For [a,b,c], inserting x BEFORE b gives [a,x,b,c]; AFTER b gives [a,b,x,c].
                    // Either way the new size 4 is returned.
                    if ( ListPosition.BEFORE == position )
                    {
                        list.add( pivotindex, _value );
                    }
                    else
                    {
                        list.add( pivotindex + 1, _value );
                    }
                    return (long) list.size();
                }

                return -1L;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public Long llen( String key )
    {
        return llen( SafeEncoder.encode( key ) );
    }

    @Override
    public Long llen( byte[] key )
    {
        // A missing key has length 0. A key holding another type throws.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return 0L;
        }
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            return (long) list.size();
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public List<String> lrange( String key, long start, long stop )
    {
        // Elements are decoded in list order.
        List<byte[]> bytes = lrange( SafeEncoder.encode( key ), start, stop );
        List<String> sList = new ArrayList<>( bytes.size() );
        bytes.forEach( b -> sList.add( SafeEncoder.encode( b ) ) );
        return sList;
    }

    @Override
    public List<byte[]> lrange( byte[] key, long start, long stop )
    {
        // A missing key gives an empty list before any index is looked at.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return new ArrayList<>( 0 );
        }

        // Negative start and stop count from the end of the list.
        // A non-negative stop below start returns an empty list before the type is checked.
        if ( stop >= 0 && start > stop )
        {
            return new ArrayList<>( 0 );
        }
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            synchronized ( list )
            {
                // Worked ranges for 5 elements: start -2, stop -1 become 3 and 4, giving the last
                // two elements. Start -10 clamps to 0. Stop 10 clamps to 5 below. Start 5 or
                // beyond gives an empty list.
                int lszie = list.size();
                if ( start < 0 )
                {
                    start = Math.max( 0L, lszie + start );
                }
                if ( stop < 0 )
                {
                    // Stop is not clamped at zero: with 5 elements, stop -7 becomes -2, and the
                    // start > stop test below then returns an empty list.
                    stop = lszie + stop;
                }
                // Redis ranges include stop, while subList excludes its end, hence the +1.
                int _stop = (int) stop + 1;
                if ( start >= lszie || start > stop )
                {
                    return new ArrayList<>( 0 );
                }
                if ( _stop > lszie )
                {
                    _stop = lszie;
                }
                // subList is a view backed by the stored list. Its elements are copied into a new
                // list so the caller holds nothing that later changes to the list would affect.
                List<ByteWrap> sub = list.subList( (int) start, _stop );
                List<byte[]> bytes = new ArrayList<>( sub.size() );
                sub.forEach( b -> bytes.add( b.getBytes() ) );
                return bytes;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public Long lrem( String key, long count, String payload )
    {
        return lrem( SafeEncoder.encode( key ), count, SafeEncoder.encode( payload ) );
    }

    @Override
    public Long lrem( byte[] key, long count, byte[] payload )
    {
        ByteWrap _key = new ByteWrap( key );
        ByteWrap _payload = new ByteWrap( payload );

        // A missing key or a null payload removes nothing and returns 0.
        Object existing = cache.get( _key );
        if ( existing == null || payload == null )
        {
            return 0L;
        }
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            synchronized ( list )
            {
                int remcount = 0;
                // count 0 removes every match. The scan runs from the tail so that each removal
                // only shifts elements already visited.
                if ( count == 0 )
                {
                    for ( int i = list.size() - 1; i >= 0; i-- )
                    {
                        if ( _payload.equals( list.get( i ) ) )
                        {
                            list.remove( i );
                            remcount++;
                        }
                    }
                }
                else if ( count < 0 )
                {
                    // A negative count removes up to that many matches, starting from the tail.
                    // For [a,b,a,c,a], count -1 with payload a removes the last a, giving
                    // [a,b,a,c].
                    count = -1 * count;
                    for ( int i = list.size() - 1; i >= 0; i-- )
                    {
                        if ( _payload.equals( list.get( i ) ) )
                        {
                            list.remove( i );
                            remcount++;
                            if ( remcount == count )
                            {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // A positive count removes from the head. After each removal i is stepped back
                    // and lszie shrunk, so the element that slid into the freed slot is checked
                    // next. For [a,b,a,c,a] with count 2: index 0 goes, then the a now at index 1,
                    // leaving [b,c,a] and returning 2.
                    int lszie = list.size();
                    for ( int i = 0; i < lszie; i++ )
                    {
                        if ( _payload.equals( list.get( i ) ) )
                        {
                            list.remove( i-- );
                            remcount++;
                            lszie--;
                            if ( remcount == count )
                            {
                                break;
                            }
                        }
                    }
                }

                return (long) remcount;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public String lset( String key, long index, String value )
    {
        return lset( SafeEncoder.encode( key ), index, SafeEncoder.encode( value ) );
    }

    @Override
    public String lset( byte[] key, long index, byte[] value )
    {
        // Unlike the read methods, a missing key is an error here, reported as an index out of
        // range.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            throw new KDException( FakeErrorCode.redisIndexOutOfArray,
                    new Object[] {
                            " list " + Resources.getString( "不存在: ", "JedisFakeEhcache_1",
                                    "bos-fake",
                                    new Object[0] )
                                    + key } );
        }
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            synchronized ( list )
            {
                // Negative indexes count from the end as in lindex. With 3 elements, -1 sets index
                // 2, and -4 or 3 throw with the index and size in the message.
                int lsize = list.size();
                if ( index < 0 )
                {
                    index = lsize + index;
                }

                if ( index < 0 || index >= lsize )
                {
                    throw new KDException( FakeErrorCode.redisIndexOutOfArray,
                            new Object[] { "index:" + index + ",list size:" + list.size() } );
                }
                list.set( (int) index, new ByteWrap( value ) );
            }

            // Returns "ok" in lower case, while set and setex return "OK".
            return "ok";
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public Long rpush( String key, String[] values )
    {
        return rpush( SafeEncoder.encode( key ), SafeEncoder.encodeMany( values ) );
    }

    @Override
    public Long rpush( byte[] key, byte[]... values )
    {
        // A missing key is created as an empty ArrayList under the same double-checked lock as the
        // hash commands.
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ArrayList<ByteWrap>() );
                }
            }
        }
        Object existing = cache.get( _key );
        if ( existing instanceof List )
        {
            @SuppressWarnings( "unchecked" )
            List<ByteWrap> list = (List<ByteWrap>) existing;
            // ArrayList is not thread-safe, so every read and write of a stored list in this class
            // locks it. Values are appended in argument order: rpush of a and b on a new key gives
            // [a,b] and returns 2.
            synchronized ( list )
            {
                for ( byte[] v : values )
                {
                    list.add( new ByteWrap( v ) );
                }
                return (long) list.size();
            }

        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "List" } );
    }

    @Override
    public Long sadd( String key, String[] values )
    {
        return sadd( SafeEncoder.encode( key ), SafeEncoder.encodeMany( values ) );
    }

    @Override
    public Long sadd( byte[] key, byte[]... values )
    {
        // A missing key is created as an empty HashSet under the double-checked lock.
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new HashSet<ByteWrap>() );
                }
            }
        }
        Object existing = cache.get( _key );
        if ( existing instanceof Set )
        {
            @SuppressWarnings( "unchecked" )
            Set<ByteWrap> set = (Set<ByteWrap>) existing;
            long added = 0;
            // Only the adds that returned true count, so a value already in the set adds 0. For a
            // set holding a, sadd of a and b returns 1.
            synchronized ( set )
            {
                for ( byte[] v : values )
                {
                    if ( set.add( new ByteWrap( v ) ) )
                    {
                        added++;
                    }
                }
            }
            return added;
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Set" } );
    }

    @Override
    public Long scard( String key )
    {
        return scard( SafeEncoder.encode( key ) );
    }

    @Override
    public Long scard( byte[] key )
    {
        // A missing key has cardinality 0.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return 0L;
        }
        if ( existing instanceof Set )
        {
            @SuppressWarnings( "unchecked" )
            Set<ByteWrap> set = (Set<ByteWrap>) existing;
            // HashSet is not thread-safe, so the size is read under the set's monitor.
            synchronized ( set )
            {
                return (long) set.size();
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Set" } );
    }

    @Override
    public Set<String> smembers( String key )
    {
        Set<byte[]> bytes = smembers( SafeEncoder.encode( key ) );
        Set<String> sSet = new HashSet<>( bytes.size() );
        bytes.forEach( b -> sSet.add( SafeEncoder.encode( b ) ) );
        return sSet;
    }

    @Override
    public Set<byte[]> smembers( byte[] key )
    {
        // A missing key gives an empty set, so the String overload never sees null.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return new HashSet<>( 0 );
        }
        if ( existing instanceof Set )
        {
            @SuppressWarnings( "unchecked" )
            Set<ByteWrap> stored = (Set<ByteWrap>) existing;
            synchronized ( stored )
            {
                // The members are copied into a TreeSet with ByteComparator, which keeps one array
                // per distinct content. Iteration follows that comparator, not insertion.
                Set<byte[]> set = new TreeSet<>( new ByteComparator() );
                stored.forEach( b -> set.add( b.getBytes() ) );
                return set;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Set" } );
    }

    @Override
    public Long srem( String key, String[] values )
    {
        return srem( SafeEncoder.encode( key ), SafeEncoder.encodeMany( values ) );
    }

    @Override
    public Long srem( byte[] key, byte[]... values )
    {
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return 0L;
        }
        if ( existing instanceof Set )
        {
            @SuppressWarnings( "unchecked" )
            Set<ByteWrap> set = (Set<ByteWrap>) existing;
            // Removals run under the set's monitor, like every other access to a stored set.
            synchronized ( set )
            {
                for ( byte[] v : values )
                {
                    set.remove( new ByteWrap( v ) );
                }
            }
            return (long) values.length;
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Set" } );
    }

    @Override
    public Set<String> keys( String key )
    {
        Set<byte[]> bytes = keys( SafeEncoder.encode( key ) );
        Set<String> sSet = new HashSet<>( bytes.size() );
        bytes.forEach( b -> sSet.add( SafeEncoder.encode( b ) ) );
        return sSet;
    }

    @Override
    public Set<byte[]> keys( byte[] key )
    {
        // The pattern is handled by its first '*' only. "user:*" and "user:*:id" both select keys
        // starting with "user:". A pattern starting with '*' has an empty prefix and selects every
        // key. Other glob characters are not interpreted.
        String keyStr = SafeEncoder.encode( key );
        Set<byte[]> set = new TreeSet<>( new ByteComparator() );

        // The length test singles out the lone "*", which the next branch handles by adding every
        // key.
        if ( keyStr.contains( "*" ) && keyStr.length() > 1 )
        {
            String prefix = keyStr.substring( 0, keyStr.indexOf( "*" ) );
            // Each cache key is decoded and tested against the prefix. The matching wrapper's own
            // array is added to the result.
            cache.forEach( k -> {
                ByteWrap kWrap = k.getKey();
                String kStr = SafeEncoder.encode( kWrap.getBytes() );
                if ( kStr.startsWith( prefix ) )
                {
                    set.add( kWrap.getBytes() );
                }
            } );
        }
        else if ( keyStr.contains( "*" ) )
        {
            cache.forEach( k -> {
                set.add( k.getKey().getBytes() );
            } );
        }
        else if ( cache.containsKey( new ByteWrap( key ) ) )
        {
            set.add( key );
        }

        return set;
    }

    private Cache<ByteWrap, Object> newCache(
            String region, int timeout, int maxHeapSize, int maxItemSize )
    {
        // The manager comes from EhcacheFactory, so every region's cache lives in it under its
        // region alias. Ehcache refuses a second cache with an alias already registered in the
        // same manager.
        CacheManager manager = EhcacheFactory.getCacheManager();
        if ( maxItemSize < 1 )
        {
            // When no positive size is passed, the heap entry limit comes from
            // redis.ehcache.limit.maxitems, or is effectively unbounded at Integer.MAX_VALUE.
            maxItemSize = Integer.getInteger( "redis.ehcache.limit.maxitems",
                    Integer.MAX_VALUE );
        }
        ResourcePoolsBuilder builder = ResourcePoolsBuilder.heap( maxItemSize );
        // The idle expiry applies to every entry: any key untouched for the given seconds may be
        // dropped by Ehcache, apart from the deadlines in expireKeyMap.
        Cache<ByteWrap, Object> cache = manager.createCache( region,
                CacheConfigurationBuilder
                        .newCacheConfigurationBuilder( ByteWrap.class, Object.class, builder )
                        .withExpiry( ExpiryPolicyBuilder.timeToIdleExpiration( Duration.ofSeconds( timeout ) ) )
                        .build() );
        return cache;
    }

    private int getDefaultTimeout()
    {
        String s = System.getProperty( DEFAULT_TIMEOUT_KEY );
        if ( s != null )
        {
            try
            {
                // The property is trimmed before parsing, so " 120 " gives 120.
                int i = Integer.parseInt( s.trim() );
                return i;
            }
            catch ( Exception ex )
            {
                // Any parse failure, such as "abc" or "1.5", falls back to 3600 instead of failing
                // the caller's set.
                DisCardUtil.discard();
                return DEFAULT_TIMEOUT;
            }
        }
        return DEFAULT_TIMEOUT;
    }

    @Override
    public Long setnx( String key, String value )
    {
        return setnx( SafeEncoder.encode( key ), SafeEncoder.encode( value ) );
    }

    @Override
    public Long setnx( byte[] key, byte[] value )
    {
        ByteWrap _key = new ByteWrap( key );
        ByteWrap _value = new ByteWrap( value );
        int timeoutSeconds = getDefaultTimeout();

        // putIfAbsent checks and inserts in one cache operation, so of two racing setnx calls on
        // one key only one returns 1. An existing value of any type blocks the insert.
        Object existing = cache.putIfAbsent( _key, _value );
        if ( existing == null )
        {
            // Only the call that inserted records a deadline, of getDefaultTimeout seconds.
            this.expire( key, timeoutSeconds );
            return 1L;
        }

        return 0L;
    }

    @Override
    public byte[] get( byte[] key )
    {
        // A missing key returns null. A hash, list or set under the key throws below.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return null;
        }

        if ( existing instanceof ByteWrap )
        {
            return ( (ByteWrap) existing ).getBytes();
        }

        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "String" } );
    }

    @Override
    public Long del( byte[] key )
    {
        // The cache entry is removed whether or not it existed. The deadline recorded in
        // expireKeyMap is not touched here.
        cache.remove( new ByteWrap( key ) );
        return 1L;
    }

    @Override
    public Long expire( byte[] key, int seconds )
    {
        // The deadline is absolute: seconds 60 at time T stores T + 60000. Multiplying by 1000L
        // widens to long before the product, so large int seconds do not overflow. Any earlier
        // deadline for the key is replaced, whether or not the key exists.
        expireKeyMap.put( new ByteWrap( key ),
                System.currentTimeMillis() + 1000L * seconds );
        return 1L;
    }

    @Override
    public Long expire( byte[] key, long seconds )
    {
        // Same computation as the int overload, with the seconds already long.
        expireKeyMap.put( new ByteWrap( key ),
                System.currentTimeMillis() + 1000L * seconds );
        return 1L;
    }

    @Override
    public String hmset( byte[] key, Map<byte[], byte[]> keyValues )
    {
        // A missing key is created as an empty ConcurrentHashMap under the double-checked lock on
        // this instance.
        ByteWrap _key = new ByteWrap( key );
        if ( !exists( key ) )
        {
            synchronized ( this )
            {
                if ( !exists( key ) )
                {
                    cache.put( _key, new ConcurrentHashMap<ByteWrap, ByteWrap>() );
                }
            }
        }
        Object existing = cache.get( _key );
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // All pairs are written under one lock on the hash, so readers that lock it see
                // either none or all of them. Existing fields with the same names are overwritten.
                keyValues.forEach( ( k, v ) -> map.put( new ByteWrap( k ), new ByteWrap( v ) ) );
            }
            return "ok";
        }

        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public Boolean exists( byte[] key )
    {
        // The key is wrapped for the lookup. The creation blocks rely on this answer twice, before
        // and inside the lock.
        return cache.containsKey( new ByteWrap( key ) );
    }

    @Override
    public byte[] hget( byte[] key, byte[] field )
    {
        // A missing key and a missing field both return null.
        Object existing = cache.get( new ByteWrap( key ) );
        if ( existing == null )
        {
            return null;
        }
        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            // Read without a lock, relying on the ConcurrentHashMap that this class always creates
            // for hashes.
            ByteWrap val = map.get( new ByteWrap( field ) );
            if ( val == null )
            {
                return null;
            }

            return val.getBytes();
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public List<byte[]> hmget( byte[] key, byte[]... fields )
    {
        ByteWrap _key = new ByteWrap( key );
        Object existing = cache.get( _key );
        if ( existing == null )
        {
            // A missing key yields one null per requested field, so positions always line up with
            // the arguments.
            int len = fields.length;
            List<byte[]> list = new ArrayList<>( len );
            for ( int i = 0; i < len; i++ )
            {
                list.add( null );
            }

            return list;
        }

        if ( existing instanceof Map )
        {
            @SuppressWarnings( "unchecked" )
            Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) existing;
            synchronized ( map )
            {
                // Values are collected in argument order under the map's monitor. A missing field
                // gives null in its slot.
                List<byte[]> list = new ArrayList<>( 2 );
                for ( byte[] hkey : fields )
                {
                    ByteWrap k = new ByteWrap( hkey );

                    ByteWrap val = map.get( k );
                    if ( val != null )
                    {
                        list.add( val.getBytes() );
                    }
                    else
                    {
                        list.add( null );
                    }
                }
                return list;
            }
        }
        throw new KDException( FakeErrorCode.redisTypeNotMatch,
                new Object[] { "Map" } );
    }

    @Override
    public void $$clear()
    {
        // Empties this region's cache. expireKeyMap and its registration with the expirer stay as
        // they are.
        this.cache.clear();
    }

}
