/*
 * Empty base type that EffectPresetItemXMLWriter extends.
 */
package com.htc.photoenhancer.utility.preset;

public abstract class PresetItemXMLWriter {

}
