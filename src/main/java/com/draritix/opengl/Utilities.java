package com.draritix.opengl;

/**
 * Bit helpers for texture sizing.
 */
public class Utilities {
	/**
	 * Returns the smallest power of two that's > n, but at least 2.
	 * @param n
	 * @return nextPowerOfTwo
	 */
	public static int nextPowerOfTwo(int n)
	{
	    n >>= 1;
	    int shift = 1;
	    while (n > 0)
	    {
	        n = n >> 1;
	        shift++;
	    }

	    return 1 << shift;
	}
}
