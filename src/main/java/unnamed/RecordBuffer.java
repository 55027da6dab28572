package unnamed;

/**
 * The records of a page. An item is a byte[] record or a RecordBuffer holding one in data. A record
 * has its type in byte 0, x and y at 1, width and height at 5 (16 bits each), then ints.
 */
public final class RecordBuffer {
    public Object[] items = new Object[16];
    public int count = 0;
    public byte[] data;

    public void add(Object item) {
        // A full array doubles, 16, 32, 64, so adding stays cheap on average.
        if (count == items.length) {
            Object[] grown = new Object[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count] = item;
        count++;
    }

    /** The int at offset, index ints further on. */
    public static int readInt(byte[] data, int offset, int index) {
        // Four bytes per int: offset 9, index 1 reads bytes 13 to 16.
        int i = offset + (index << 2);
        // Big-endian. Only the top byte keeps its sign; the others are masked with 255 so they do
        // not sign-extend.
        return (data[i] << 24) | ((data[i + 1] & 255) << 16) | ((data[i + 2] & 255) << 8) | (data[i + 3] & 255);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** The high 16 bits of the int at offset (x, width). */
    public static int readFirst(byte[] data, int offset) {
        // The unsigned shift gives the high half as 0 to 65535.
        return readInt(data, offset, 0) >>> 16;
    }

    /** The low 16 bits of the int at offset (y, height). */
    public static int readSecond(byte[] data, int offset) {
        return readInt(data, offset, 0) & 0xffff;
    }
}
