package com.htc.studio.software.BDILogger;

import java.util.Collection;
import java.util.List;

/** Sends stored logs; returns the ids of those that are sent (or can be dropped). */
interface Dispatcher {
    Collection<String> dispatchHits(List<Hit> hits);
}
