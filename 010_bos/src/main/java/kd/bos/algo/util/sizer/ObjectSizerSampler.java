/*
 * Measures sample objects in the background. The constructor starts a named thread that, about
 * once a second, takes the latest object given to addObject and adds its ehcache deepSizeOf to a
 * running sum. From time to time it republishes the mean through getSize.
 */
package kd.bos.algo.util.sizer;

import org.ehcache.sizeof.SizeOf;

public class ObjectSizerSampler implements Runnable {
    /**
     * With sum seeded by the default size, the default counts as the first sample.
     */
    private int count = 1;
    private long sum = 0;
    private int size;
    private Object object;
    private SizeOf sizeOf = SizeOf.newInstance();
    private String name;
    private boolean closed;

    public ObjectSizerSampler(int defaultSize, String name) {
        sum = defaultSize;
        this.size = defaultSize;
        this.name = name;
        start();
    }

    private void start() {
        new Thread(this, name).start();
    }

    public void addObject(Object o) {
        this.object = o;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void run() {
        while (!closed) {
            if (count == Integer.MAX_VALUE) {
                count = 1;
                sum = size;
            }
            if (null != object) {
                Object value = object;
                object = null;
                if (null != value) {
                    calc(value);
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
    }

    private void calc(Object value) {
        count++;
        sum += sizeOf.deepSizeOf(value);
        // The mean is refreshed only on every tenth sample: a default of 100 plus nine samples of
        // 200 gives 1900/10 = 190.
        if (count % 10 == 0) {
            size = (int) (1.0 * sum / count);
        }
    }

    public void shutdown() {
        closed = true;
    }
}
