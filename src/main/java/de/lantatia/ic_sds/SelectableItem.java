/*
 * Binds one selectable option from XML: the required integer BluetoothValue element and its
 * required list of TitleLanguage entries.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SelectableItem extends Base {
    @Element
    private int BluetoothValue;
    @ElementList
    private List<TitleLanguage> TitleLanguages;
    public int getBluetoothValue() {return BluetoothValue;}
    public List<TitleLanguage> getTitleLanguages() {return TitleLanguages;}
}
