/*
 * Common abstract base for every filter in the media filter chain.
 */
package com.htc.zeroediting.mediafilter;

public abstract class BaseFilter implements IFilter{

}
