/*
 * Groups a required XML list of SelectableItem entries under one element.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SelectableItemRef extends Base {
    @ElementList
    private List<SelectableItem> SelectableItems;
    public List<SelectableItem> getSelectableItems() {return SelectableItems;}
}
