/*
 * Finds the PackagerApp window that owns a Swing component, for use by the application's actions,
 * by walking up the component's parent chain from the event source.
 */
package quararix.ipad.packager;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class AbstractJFrameAction extends AbstractAction {

  public AbstractJFrameAction() {
    super();
  }

  public AbstractJFrameAction(String name, Icon icon) {
    super(name, icon);
  }

  public AbstractJFrameAction(String name) {
    super(name);
  }

  /**
   * The event source is cast to Component, so an event fired from a non-component source throws
   * ClassCastException here.
   */
  protected PackagerApp getPackagerApp(ActionEvent e) {
    return getPackagerApp((Component)e.getSource());
  }

  protected PackagerApp getPackagerApp(Component source) {
    while (source != null) {
      if (source instanceof PackagerApp)
        return (PackagerApp)source;
      source = source.getParent();
    }
    // Reached when no ancestor is a PackagerApp, so callers receive null.
    return null;
  }

}
