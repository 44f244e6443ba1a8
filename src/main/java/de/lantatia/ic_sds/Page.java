/*
 * A menu page parsed from XML with a title, a state flag, a show parameter with a minimum value,
 * and its list of menu entries. The title and the show parameter are resolved through the shared
 * AppStart instance on each call.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Page extends Base {

    @Element(required = false)
    private String TitleUID;
    @Element(required = false)
    private boolean State;
    @Element(required = false)
    private String Show_BluetoothParameterUID;
    /**
     * ShowMinValue and the Menuelements list are required, so a page missing either fails to
     * parse.
     */
    @Element
    private int ShowMinValue;
    @ElementList
    private List<Menuelement> Menuelements;

    public Page() {
    }

    public String getTitle() {
        return AppStart.getStaticInstance().getTitleByUID(TitleUID);
    }

    public boolean isState() {
        return State;
    }

    public BluetoothParameter getShowBP() {
        return AppStart.getStaticInstance().getBluetoothParameterByUID(Show_BluetoothParameterUID);
    }

    public int getShowMinValue() {
        return ShowMinValue;
    }

    public List<Menuelement> getMenuelements() {
        return Menuelements;
    }
}
