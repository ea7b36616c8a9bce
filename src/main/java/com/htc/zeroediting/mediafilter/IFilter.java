package com.htc.zeroediting.mediafilter;

import com.htc.media.aggregator.feed.Item;

/**
 * Returning IS_SUPPORT lets the item go on to the next filter.
 */
public interface IFilter {
 /**
  * Check if the item is support by VE.
  * @param item the alubm or media item
  * @return SupportCode
  */
  public SupportCode getSupportCode(Item item) ;
}
