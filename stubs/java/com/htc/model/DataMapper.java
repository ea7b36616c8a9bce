// Stand-in for the HTC data model library (com.htc.model): turns a data item into what is shown for it (e.g. a bitmap), anew or reusing an old result.
package com.htc.model;

public interface DataMapper<F, T> {
    T transform(F from);

    T transform(F from, T old);
}
