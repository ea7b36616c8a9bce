/*
 * Holds a width and height pair with value equality, a matching hash and orientation tests; the
 * fields are mutable.
 */
package com.htc.liveretouch;

public class Size 
{
    public volatile int width;
    public volatile int height;
    
    public Size ()
    {
    }
    
    public Size (int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * A null source leaves the size at 0 x 0.
     */
    public Size (Size size)
    {
    	if (size != null)
    	{
    		this.width = size.width;
    		this.height = size.height;
    	}
    }

    @Override
    public boolean equals (Object o)
    {
        boolean result = false;
        if (o instanceof Size) {
            Size size = (Size) o;
            if (size.width == this.width && size.height == this.height) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode ()
    {
        // Puts width in the high 16 bits and the low 16 bits of height below it, e.g. 1920 x 1080
        // gives (1920 << 16) | 1080.
        return (width << 16) | (height & 0xffff);
    }

    public final boolean isLandscape ()
    {
        // A square counts as landscape; a zero or negative side makes both tests false.
        return (width > 0 && height > 0 && width >= height);
    }

    public final boolean isPortrait ()
    {
        return (width > 0 && height > 0 && width < height);
    }
    
    @Override
    public String toString() 
    {
    	return (width + " x " + height);
    }
}
