/*
 * Builds identifier strings from the current time, random numbers and optionally an object's
 * identity hash. Each numeric part is rendered through Format.convert with width 6 and a
 * 64-character alphabet, and the joined text is hashed by the shared MD5 instance.
 */
package com.solvetec.mbank.util;

import com.solvetec.platform.security.MD5;

/**
 * uuid 生成器。
 */
public class UuidGenerator
{

  private static final String chars64="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.$" ;

  private static final MD5 md5 = new MD5();
  // 方法1，用时间、identityHashCode和随机数组合，然后用MD5做一下
  public static final String generate(Object o)
  {
    long id1 = System.currentTimeMillis() & 0xFFFFFFFFL;
    long id2 = System.identityHashCode(o);
    // The range spans 2^32 values, and the mask turns a negative draw into its unsigned form, so
    // id3 starts between 0 and 4294967295.
    long id3 = randomLong(-2147483648L,2147483648L) & 0xFFFFFFFFL;
    // Shifts the low 32 time bits up by 16 and adds the high 16 identity-hash bits below them; the
    // low 16 hash bits go into bits 32 to 47 of id3.
    id1 = id1<<16;
    id1 +=(id2 & 0xFFFF0000L)>>16;
    id3 +=(id2 & 0x0000FFFFL)<<32;
    String str = Format.convert(id1,6,chars64) + Format.convert(id3,6,chars64);

    return md5.getMD5ofStr(str);
  }

  // 方法2，用时间和随机数组合，然后用MD5做一下
  public static final String generate( )
  {
    // Both parts are masked to 30 bits, and no identity hash is mixed in.
    long id1 = System.currentTimeMillis() & 0x3FFFFFFFL;
    long id3 = randomLong(-2147483648L,2147483648L) & 0x3FFFFFFFL;
    String str = Format.convert(id1,6,chars64) + Format.convert(id3,6,chars64);
    return md5.getMD5ofStr(str);
  }

  /**
   * Gives a value from min up to just below max, since Math.random is below 1 and the cast
   * truncates.
   */
  public static long randomLong(long min, long max) {
  	return min + (long) (Math.random()*(max-min));
  }

  public static int randomInt(int min, int max) {
  	return min + (int) (Math.random()*(max-min));
  }


  public static void main(String[] args)
  {
    System.out.println(generate());
  }

}
