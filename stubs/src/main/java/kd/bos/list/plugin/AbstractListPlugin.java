// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of list plug-ins; its view is also an {@code IListView}. */
public class AbstractListPlugin extends AbstractFormPlugin {
}
