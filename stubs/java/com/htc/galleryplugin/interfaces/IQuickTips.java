// Stand-in for the HTC gallery plug-in SDK (com.htc.galleryplugin.interfaces): a plug-in's quick-tips callback.
package com.htc.galleryplugin.interfaces;

public interface IQuickTips {
}
