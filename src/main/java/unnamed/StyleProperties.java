/*
 * Converts style attribute sets into compact byte records and interns them, so that equal styles
 * share one integer id. It then decodes single properties from those records and turns them into
 * pixel sizes. A static table gives each property a fixed byte offset and a length of 0, 1, 2 or 4
 * bytes. writeProperties encodes attributes into that layout through writeValue, and getValue and
 * getValueType decode it again. A record shorter than the full layout takes any property past its
 * end from defaultValue, which the static initializer builds before any lookup. The pool can be
 * written to a stream with a version header and read back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StyleProperties
{
  protected interface CONSTANTS
  {
    /**
     * Highest property index written when building defaultValue; writeProperties loops up to and
     * including it.
     */
    public final static byte ATTR_NUMBER = 63;
    public final static int SIZE_TINY = 0;
    public final static int SIZE_SMALL = 1;
    public final static int SIZE_NORMAL = 2;
    public final static int SIZE_LARGE = 3;
    public final static int SIZE_HUGE = 4;
  }

  /**
   * The size for each level comes from StringUtil. These fields are initialized before the static
   * block below runs, because they are declared above it.
   */
  private static int tinySize = StringUtil.unpack(StringUtil.pack(0, 8));
  private static int smallSize = StringUtil.unpack(StringUtil.pack(1, 8));
  private static int normalSize = StringUtil.unpack(StringUtil.pack(0, 0));
  private static int largeSize = StringUtil.unpack(StringUtil.pack(1, 0));
  private static int hugeSize = StringUtil.unpack(StringUtil.pack(0, 16));
  private static int maxSize = StringUtil.unpack(StringUtil.pack(1, 16));

  // encoded byte length of each property; turned into offsets by the static initializer
  private final static byte[] propertyLengths = 
  {
    4, 0, 0, 0,
    4, 1, 0, 1, 0, 0, 0, 0,
    2, 1, 0, 1, 1, 1, 2, 0, 1, 0,
    2, 2, 2, 2,
    4, 4, 4, 4,
    2, 2, 2, 2,
    1, 1, 1, 1,
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
    1, 1, 1, 1, 1, 1,
    2, 2, 2, 2,
    1,
    0, 0, 0, 0,
  };
  /**
   * An alias, not a copy: after the static initializer this array holds each property's start
   * offset. The length of property i is offsets[i+1] minus offsets[i], so the table needs one
   * entry past the last property.
   */
  private final byte[] propertyOffsets = propertyLengths;

  /**
   * Interned records; a record's id is its index here, so ids stay valid only until clear or
   * readFrom replaces the pool.
   */
  private Vector valuePool;
  private int accessCount;

  private long elapsedMillis;

  public StyleProperties()
  {
    valuePool = new Vector();
    accessCount = 0;
    elapsedMillis = 0;
  }

  /**
   * A full-length record built from Attributes.DEFAULT_ATTRS, used for null or empty attributes
   * and for any property whose offset lies past a shorter record's end.
   */
  private final static byte[] defaultValue;

  public final int internStyle(final Attributes attr, final int scale)
  {
    accessCount++;
    final long mills = System.currentTimeMillis();

    if(attr == null || attr.isEmpty())
    {
      return internBytes(defaultValue);
    }

    // The record covers only properties up to attr.getIndex(): its size is that property's end
    // offset, and getValue reads the rest from defaultValue.
    byte[] value = new byte[propertyOffsets[attr.getIndex() + 1]];
    writeProperties(attr, attr.getIndex(), value, scale);

    int id = internBytes(value);
    elapsedMillis += System.currentTimeMillis() - mills;

    return id;
  }

  private int internBytes(byte[] value)
  {
    // Searches newest first and matches by identity or by identical bytes; records of different
    // lengths never match, even if one is a prefix of the other.
    next:
    for(int i = valuePool.size(); i-- > 0; )
    {
      byte[] target;
      if((target = bytesAt(i)) == value)
      {
        return i;
      }
      else if(target.length == value.length)
      {
        for(int j = target.length; j-- > 0; )
        {
          if(target[j] != value[j])
          {
            continue next;
          }
        }

        return i;
      }
    }

    valuePool.addElement(value);
    return valuePool.size() - 1;
  }

  public final void clear()
  {
    valuePool.removeAllElements();
  }

  private byte[] bytesAt(final int id)
  {
    return (byte[])valuePool.elementAt(id);
  }

  /**
   * Zero-length properties have no storage and are rejected. One-byte values come back
   * sign-extended, and four-byte values big-endian.
   */
  public final int getValue(final int id, final int property)
  {
    final int len = getLength(property);
    if(len == 0)
    {
      throw new IllegalArgumentException();
    }

    byte[] s = bytesAt(id);
    final int off = propertyOffsets[property];
    if(off >= s.length)
    {
      s = defaultValue;
    }

    switch(len)
    {
    case 1:
      return s[off];
    case 2:
      // Two-byte values hold a 3-bit tag in the top bits and a 13-bit magnitude. For example,
      // bytes 0xa0 0x0c give tag 5 and magnitude 12, returned as -12; tag 6 holds a one-byte
      // keyword in the second byte.
      int t = ((s[off] & 255) >> 5);
      int v = (((s[off] & 31) << 8) | (s[off + 1] & 255));
      if(t == 6)
      {
        // number
        return s[off + 1];
      }
      else if(t == 5)
      {
        // negative
        return -v;
      }

      return v;
    case 4:
      return (s[off] << 24) | ((s[off + 1] & 255) << 16) | ((s[off + 2] & 255) << 8) | ((s[off + 3] & 255) << 0);
    default:
      return -1;
    }
  }

  private int getLength(final int property)
  {
    return propertyOffsets[property + 1] - propertyOffsets[property];
  }

  public final int getValueType(final int id, final int property)
  {
    // One-byte properties report a fixed type (19 for 7, 13 and 51, else 16), two-byte ones map
    // their tag through unitCategories, and four-byte ones report 17.
    switch(getLength(property))
    {
    case 1:
      if(property == 51 || property == 13 || property == 7)
      {
        return 19;
      }
      else
      {
        return 16;
      }
    case 2:
      byte[] s = bytesAt(id);
      final int off = propertyOffsets[property];
      if(off >= s.length)
      {
        s = defaultValue;
      }

      int t = ((s[off] & 255) >> 5);
      return unitCategories[t];
    case 4:
      return 17;
    default:
      return -1;
    }
  }

  public final int toPixels(final int id, final int property, final int fontSize)
  {
    final int u = getValueType(id, property);
    final int v = getValue(id, property);

    // Type 1 values scale with the given font size, e.g. 150 with font size 12 gives 18; other
    // types go through the private overload.
    if(u == 1)
    {
      return fontSize * v / 100;
    }

    return toPixels(id, property);
  }

  private int toPixels(final int id, final int property)
  {
    final int u = getValueType(id, property);
    final int v = getValue(id, property);

    switch(u)
    {
    case 0:
    case 3:
      // Types 0 and 3 are hundredths of the default size for the level stored in property 7, so
      // 150 means one and a half times it; type 4 uses half that size, and type 9 is already a
      // pixel count.
      return v * (getDefaultSize(getValue(id, 7))) / 100;
    case 4:
      return v * (getDefaultSize(getValue(id, 7)) >> 1) / 100;
    case 9:
      return v;
    default:
      // the message is built but not output
      new StringBuffer().append("The unit/value ").append(u).append("/").append(v).append(" of property ").append(property).append(" can not convert to pixel directly!!!");
      return 0;
    }
  }

  // unit for each 3-bit type tag of a 2-byte value
  private final static byte[] unitCategories =
  {
    0,
    1,
    3,
    4,
    9,
    9,
    16
  };

  static
  {
    // Replaces each length with the running total before it, turning propertyLengths into offsets
    // in place; e.g. lengths 4, 0, 0, 0, 4, 1 become 0, 4, 4, 4, 4, 8, and totalSize ends as the
    // full record size.
    int totalSize = 0;
    int length = propertyLengths.length;
    for(int i = 0; i < length; )
    {
      final byte t = propertyLengths[i];
      propertyLengths[i++] = (byte)totalSize;
      totalSize += t;
    }

    defaultValue = new byte[totalSize];
    // initialize the default value
    (new StyleProperties()).writeProperties(Attributes.DEFAULT_ATTRS, CONSTANTS.ATTR_NUMBER, defaultValue, 0);
  }

  private void writeProperties(final Attributes attr, final int length, final byte[] dest, final int scaleRatio)
  {
    for(int i = 0; i <= length; i++)
    {
      // Zero-length properties are skipped. Properties 5, 7, 13 and 51 accept only their own type
      // and otherwise store -1, except that 7 falls back to the level from getSizeLevel.
      if(getLength(i) != 0)
      {
        final int u = attr.getType(i);
        final int v = attr.getRawValue(i);

        switch(i)
        {
        case 5:
          if(attr.has(i) && u == 16)
          {
            writeValue(dest, i, v, 16);
          }
          else
          {
            writeValue(dest, i, -1, 16);
          }
          break;
        case 7:
          if(attr.has(i) && u == 19)
          {
            writeValue(dest, i, v, 19);
          }
          else
          {
            writeValue(dest, i, getSizeLevel(attr), 19);
          }
          break;
        case 13:
        case 51:
          if(attr.has(i) && u == 19)
          {
            writeValue(dest, i, v, 19);
          }
          else
          {
            writeValue(dest, i, -1, 19);
          }
          break;

        default:
          switch(u)
          {
          case 0:
          case 3:
          case 4:
            // Types 0, 3 and 4 keep hundredths after dividing by 10, and type 1 after dividing by
            // 1000, matching the divisors in resolveFontSize: raw 1500 of type 3 is stored as 150.
            writeValue(dest, i, v / 10, u);
            break;
          case 1:
            writeValue(dest, i, v / 1000, 1);
            break;
          case 2:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            // Absolute units become a pixel count via convertUnit and are stored as type 9; a
            // positive scaleRatio scales positive counts in 256ths, so 512 turns 16 into 32.
            int number = convertUnit(u, v);
            if(scaleRatio > 0 && number > 0)
            {
              number = number * scaleRatio / 256;
            }

            writeValue(dest, i, number, 9);
            break;
          case 16:
            writeValue(dest, i, v, u);
            break;
          case 17:
            writeValue(dest, i, v, u);
            break;
          default:
            writeValue(dest, i, -1, 16);
            break;
          }
        }
      }
    }
  }

  private void writeValue(final byte[] dest, final int property, final int v, final int u)
  {
    final int len = getLength(property);
    final int off = propertyOffsets[property];

    switch(len)
    {
    case 1:
      dest[off] = (byte)v;
      break;
    case 2:
      if(u == 16)
      {
        // Keyword type: tag 6 in the first byte and the value's low byte in the second.
        dest[off] = (byte)0xc0;
        dest[off + 1] = (byte)v;
        break;
      }

      int value = v;
      // The value is clamped to the 13 bits that the magnitude can hold. Only type 9 may be
      // negative; other types drop to 0.
      if(value > 8191)
      {
        new StringBuffer().append(value).append(" large than max value!!!");
        value = 8191;
      }
      else if(value < -8191)
      {
        new StringBuffer().append(value).append(" less than max negative value!!!");
        value = -8191;
      }

      if(value < 0 && u != 9)
      {
        new StringBuffer().append(value).append(" less than 0, and its unit not support!!!");
        value = 0;
      }

      switch(u)
      {
      case 1:
        value |= 0x2000;
        break;
      case 3:
        value |= 0x4000;
        break;
      case 4:
        value |= 0x6000;
        break;
      case 9:
        // Type 9 uses tag 4 for values of zero or more and tag 5 with the magnitude for negative
        // ones, so -12 becomes 0xa00c; type 0 keeps tag 0.
        if(value >= 0)
        {
          value |= 0x8000;
        }
        else
        {
          value = (-value) | 0xa000;
        }
        break;
      default:
        break;
      }

      dest[off] = (byte)(value >> 8);
      dest[off + 1] = (byte)(value);
      break;
    case 4:
      dest[off] = (byte)(v >> 24);
      dest[off + 1] = (byte)(v >> 16);
      dest[off + 2] = (byte)(v >> 8);
      dest[off + 3] = (byte)(v);
      break;
    }
  }

  public final void writeTo(final DataOutputStream dos) throws IOException
  {
    // Stream layout shared with readFrom: version int, one reserved int, then the pool through
    // HtmlWriter.writeList.
    dos.writeInt(v101);
    dos.writeInt(0);
    HtmlWriter.writeList(dos, valuePool);
  }

  private static int convertUnit(final int unit, final int v)
  {
    // Turns a value in thousandths of a unit into a pixel count using Attributes.dpi; e.g. unit 8
    // with v 12000 at dpi 96 gives 12000*96/72/1000 = 16. Unit 9 only drops the thousandths, and
    // other units return v unchanged.
    switch(unit)
    {
    case 2:
      return v * Attributes.dpi * 100 / 254 / 1000;
    case 7:
      return v * Attributes.dpi / 6 / 1000;
    case 6:
      return v * Attributes.dpi * 10 / 254 / 1000;
    case 8:
      return v * Attributes.dpi / 72 / 1000;
    case 5:
      return v * Attributes.dpi / 1000;
    case 9:
      return v / 1000;
    default:
      return v;
    }
  }

  public final void readFrom(final DataInputStream dis) throws IOException
  {
    final int version = dis.readInt();
    // A mismatched version throws IllegalArgumentException before the pool is touched; the
    // reserved int is read and ignored.
    if(version != v101)
    {
      throw new IllegalArgumentException();
    }

    dis.readInt();
    valuePool = HtmlWriter.readList(dis);
  }

  private static final int v101 = 0x13535230; // version control

  // static utilities

  public final static int resolveFontSize(final Attributes attr, final int inheriatedFontSize)
  {
    // Without property 11, or for types not handled below, the result is the inherited size.
    int v, u;
    if(attr != null && !attr.isEmpty() && attr.has(11))
    {
      v = inheriatedFontSize; // use parent font size
      u = attr.getType(11);
      final int s = attr.getRawValue(11);
    
      switch(u)
      {
      case 0:
      case 3:
        // Thousandths of the inherited size, e.g. 1500 with 16 gives 24; type 1 below uses
        // hundred-thousandths, so 50000 halves it.
        v = inheriatedFontSize * s / 1000;
        break;
      case 1:
        v = s * inheriatedFontSize / 100000;
        break;
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        v = convertUnit(u, s);
        break;
      case 16:
        // Keywords pick a fixed size, but 66 and 67 keep the inherited size unless it equals
        // tinySize or hugeSize respectively, which gives normalSize instead; unknown keywords give
        // tinySize.
        switch(s)
        {
        case 60:
        case 61:
        case 62:
          v = tinySize;
          break;
        case 66:
        case 67:
          switch(s)
          {
          case 66:
            v = inheriatedFontSize == tinySize ? normalSize : inheriatedFontSize;
            break;
          case 67:
            v = inheriatedFontSize == hugeSize ? normalSize : inheriatedFontSize;
            break;
          default:
            v = inheriatedFontSize;
            break;
          }
          break;
        case 63:
          v = hugeSize;
          break;
        case 10:
          v = StyleProperties.normalSize;
          break;
        default:
          v = tinySize;
          break;
        }
        break;
      case 4:
        // Unit 4 is half of unit 3.
        v = (inheriatedFontSize >> 1) * s / 1000;
        break;
      default:
        break;
      }
    
    }
    else
    {
      v = inheriatedFontSize;
    }

    return v;
  }

  private static int getSizeLevel(final Attributes attr)
  {
    // Returns -1 when neither property 10 nor 11 is present. The size comes from property 11 only
    // when its type is 9; otherwise tinySize is the starting point.
    if(attr == null || attr.isEmpty() || (!attr.has(10) && !attr.has(11)))
    {
      return -1;
    }

    final int family = attr.getRawValue(10);
    int size = getDefaultSize(CONSTANTS.SIZE_TINY);
    int u = attr.getType(11);
    if(u == 9)
    {
      size = attr.getRawValue(11) / 1000;
    }

    // Family values 71, 72 and 700000 or more select the higher thresholds. The level is 0, 2 or 4
    // by size band, plus one for serif, so the result runs from 0 to 5.
    final boolean serif = (family == 71 || family == 72 || (family >= 700000));
    final int bottom = serif ? StyleProperties.largeSize : StyleProperties.normalSize;
    final int top = serif ? StyleProperties.maxSize : StyleProperties.hugeSize;

    if(size < bottom)
    {
      size = 0;
    }
    else if(size < top)
    {
      size = 2;
    }
    else
    {
      size = 4;
    }

    if(serif)
    {
      size += 1;
    }

    return size;
  }

  public static int getDefaultSize(final int level)
  {
    // Level 5, or any value outside 0 to 4, including -1 from getSizeLevel, returns maxSize.
    switch(level)
    {
    case StyleProperties.CONSTANTS.SIZE_NORMAL:
      return StyleProperties.normalSize;
    case StyleProperties.CONSTANTS.SIZE_LARGE:
      return StyleProperties.largeSize;
    case StyleProperties.CONSTANTS.SIZE_HUGE:
      return StyleProperties.hugeSize;
    case StyleProperties.CONSTANTS.SIZE_SMALL:
      return StyleProperties.smallSize;
    case StyleProperties.CONSTANTS.SIZE_TINY:
      return StyleProperties.tinySize;
    default:
      return StyleProperties.maxSize;
    }
  }

  public static int getUnitCategory(final int attr)
  {
    // Maps properties 10, 25 and 26 to fixed categories and everything else to 0.
    switch(attr)
    {
    case 10:
      return 3;
    case 25:
      return 1;
    case 26:
      return 5;
    }

    return 0;
  }
}
