/*
 * Checked exception that only carries a detail message to its superclass.
 */
package com.htc.photoenhancer.utility.exif;

public class ExifInvalidFormatException extends Exception {
    public ExifInvalidFormatException(String detailMessage){
        super(detailMessage);
    }
}
