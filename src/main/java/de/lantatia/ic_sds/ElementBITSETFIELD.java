/*
 * Marker type with no fields; the non-strict read skips any child elements.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementBITSETFIELD
{
}
