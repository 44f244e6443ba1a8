/*
 * Top-level holder for the parsed pages. Its Pages list is required and the getter hands back the
 * parsed list itself.
 */
package de.lantatia.ic_sds;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PageContainer extends Base {

    @ElementList
    private List<Page> Pages;

    public PageContainer() {
    }

    public List<Page> getPages() {
        return Pages;
    }
}
