/*
 * Pairs a byte array with a size; onMessage takes one as its argument.
 */
package app.engine;

public final class BufferHolder {
    public byte[] data;
    
    public int size;
}
