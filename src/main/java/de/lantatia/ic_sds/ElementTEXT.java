/*
 * Declares no fields, so with strict = false any child content is ignored when parsed.
 */
package de.lantatia.ic_sds;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class ElementTEXT {
}
