/*
 * Holds three public static string tables: two category names, two key names and four action
 * labels.
 */
package com.htc.photoenhancer.BI;

public class Constant{
    
    public static final String CATEGORY[] = 
    {
        "main",
        "custom",
    };
    
    public static final String KEY[] = 
    {
        "action",
        "func",
    };
    
    public static final String ACTION[] = 
    {
        "Save", 
        "Save&Share", 
        "Save preset",
        "Done",
    };

}
