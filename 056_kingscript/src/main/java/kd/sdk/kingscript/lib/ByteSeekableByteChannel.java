/*
 * In-memory, read-only channel over a script's compiled text, carrying the request path, actual
 * path, original source, TypeScript-compile flag and version alongside it. The constructor encodes
 * the compiled text once as UTF-8 and reads it through a stream channel, so reads are sequential
 * only and seeking or writing throws. copy() gives a second instance that shares all fields but
 * reads the same bytes from the start on a channel of its own. EMPTY is a shared placeholder that
 * always reports open and ignores close.
 */
package kd.sdk.kingscript.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

import kd.sdk.kingscript.exception.ScriptException;

/**
 * Memory read only seekable byte channel.
 */
public class ByteSeekableByteChannel implements SeekableByteChannel {

    /**
     * Placeholder built from empty strings, so its size is 0 and reads give end of stream at once;
     * close is a no-op so the shared instance never reports closed, and it reports no compiled
     * script.
     */
    public static final ByteSeekableByteChannel EMPTY = new ByteSeekableByteChannel("", "", "", "", "", false, "") {
        @Override
        public boolean isOpen(){
            return true;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public String getCompiledScript() {
            return null;
        }
    };

    /**
     * Length in bytes of the UTF-8 compiled script, not in characters: for example "aé" gives 3.
     */
    private int size;
    /**
     * Single-pass reader over the compiled bytes; once a read reaches the end it stays there,
     * because position() cannot rewind it.
     */
    private ReadableByteChannel channel;
    private String requestPath;
    private String abbreviateSuffix;
    private String actualPath;
    private String originalScript;
    private String compiledScript;
    private boolean tscCompiled;
    private String version;

    public ByteSeekableByteChannel(String requestPath, String abbreviateSuffix,
                                   String actualPath, String originalScript, String compiledScript, boolean tscCompiled,
                                   String version) {
        this.requestPath = requestPath;
        this.abbreviateSuffix = abbreviateSuffix;
        this.actualPath = actualPath;
        this.originalScript = originalScript;
        this.compiledScript = compiledScript;
        this.tscCompiled = tscCompiled;
        this.version = version;
        try {
            // Java always supports UTF-8, so the catch below only turns the checked exception into
            // a ScriptException.
            byte[] bytes = compiledScript.getBytes("UTF-8");
            this.size = bytes.length;
            this.channel = Channels.newChannel(new ByteArrayInputStream(bytes));
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(e);
        }
    }

    private ByteSeekableByteChannel() {
    }

    /**
     * Use this to read the same script again: the new instance gets a fresh channel at byte 0, so
     * its reads and close do not affect this one.
     */
    public ByteSeekableByteChannel copy() {
        ByteSeekableByteChannel bc = new ByteSeekableByteChannel();
        bc.size = this.size;
        bc.channel = this.channel;
        bc.requestPath = this.requestPath;
        bc.abbreviateSuffix = this.abbreviateSuffix;
        bc.actualPath = this.actualPath;
        bc.originalScript = this.originalScript;
        bc.compiledScript = this.compiledScript;
        bc.tscCompiled = this.tscCompiled;
        bc.version = this.version;
        try {
            byte[] bytes = this.compiledScript.getBytes("UTF-8");
            // Replaces the shared channel assigned above, so the copy does not continue from this
            // instance's read position.
            bc.channel = Channels.newChannel(new ByteArrayInputStream(bytes));
        } catch (UnsupportedEncodingException e) {
            throw new ScriptException(e);
        }
        return bc;
    }

    public String getCompiledScript() {
        return compiledScript;
    }

    public String getOriginalScript() {
        return originalScript;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getAbbreviateSuffix() {
        return abbreviateSuffix;
    }

    public boolean isTscCompiled() {
        return tscCompiled;
    }

    public String getActualPath() {
        return actualPath;
    }

    public boolean isOpen() {
        return this.channel.isOpen();
    }

    public void close() throws IOException {
        this.channel.close();
    }

    public int write(ByteBuffer src) throws IOException {
        throw new UnsupportedOperationException();
    }

    public SeekableByteChannel truncate(long newSize) throws IOException {
        throw new UnsupportedOperationException();
    }

    public long size() throws IOException {
        return this.size;
    }

    public int read(ByteBuffer dst) throws IOException {
        return this.channel.read(dst);
    }

    /**
     * Seeking is not supported, so callers must read the content sequentially from the start.
     */
    public SeekableByteChannel position(long newPosition) throws IOException {
        throw new UnsupportedOperationException();
    }

    public long position() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getVersion() {
        return version;
    }
}
