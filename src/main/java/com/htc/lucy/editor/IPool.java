package com.htc.lucy.editor;

/** A pool that hands out reusable objects of one type. */
public interface IPool<T> {
}
