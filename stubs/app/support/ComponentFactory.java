// Stand-in for the outside app-services library's component factory interface: it makes one
// component from the container of components it depends on.
package app.support;

import app.components.ComponentContainer;

public interface ComponentFactory {
  Object createComponent(ComponentContainer container);
}
