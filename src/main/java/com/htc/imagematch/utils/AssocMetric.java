package com.htc.imagematch.utils;

/** How strongly an image goes with a query in the saved search history. */
public class AssocMetric {
    /** Number of saved collections that hold the image together with a query image. */
    public int occurrence;
    /** occurrence over the number of saved collections. */
    public float support;
    /** occurrence over the number of saved collections that hold a query image. */
    public float confidence;
}
