/*
 * Describes a page layout read from XML: its pump family, the UID of its start page container, and
 * the container list that getPageContainerByUID searches.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Template extends Base {
    @Element(required=false)
    private String PumpFamilyUID;
    @Element(required=false)
    private String StartPageContainerUID;
    @ElementList
    private List<PageContainer> PageContainers;
    public String getPumpFamilyUID() {return PumpFamilyUID;}
    public String getStartPageContainerUID() {return StartPageContainerUID;}
    public List<PageContainer> getPageContainers() {return PageContainers;}
    /**
     * Linear search comparing each container's UID with equals. It returns the first match, or
     * null when none matches or the UID is null.
     */
    public PageContainer getPageContainerByUID(String pageContainerUID) {
        for (PageContainer pageContainer : getPageContainers()) {
            if (pageContainer.getUID().equals(pageContainerUID)) {
                return pageContainer;
            }
        }
        return null;
    }
}
