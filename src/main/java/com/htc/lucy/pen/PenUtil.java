package com.htc.lucy.pen;

class PenUtil {
    static long next = 1;
    /**
     * Park–Miller generator using Schrage's method: next = 16807 × next mod 2^31 - 1, without
     * overflow. The first call from seed 1 gives 16807, returned as 5602.
     */
    public static int rand() {
        final long SEED    = 16807;      // Constant multiplier
        final long MODULUS = 2147483647; // Modulus for Schrange method constraint 1
        final long QUOTIENT= 127773;     // Quotient for Schrange method constraint 2
        final long REMAINDER = 2836;      // Remainder for Schrange method constraint 2
        final long MAX_NUM = 2147483648L; //MaxNumber

    	long tempNext;

        long hi = next / QUOTIENT;
        long lo = next % QUOTIENT;
        
        tempNext = (SEED * lo) - (REMAINDER * hi);
      
        if (tempNext <= 0) 
        	tempNext += MODULUS;
        
        next = tempNext;
        // next stays between 1 and 2^31 - 2, so results range from 0 to 715827882.
        long temp = (tempNext%MAX_NUM)/3;
        return (int)temp;
    	}
}
