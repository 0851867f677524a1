package app.engine;

import java.net.URL;

/**
 * One address download handed to RequestQueue: the worker fills data and then the HTTP status.
 * A status of -1 means the download is still running; -2 means it failed before a reply.
 */
public final class DownloadResult {

   /** In target mode (ExamineMenu.show), the kinds of target the picked option may be used on. */
   public static int flags;

   /**
    * The head icons of the first kind over players (SceneRenderer, the index a player's update
    * sends); ClientReset lets go of them.
    */
   public static Pixmap[] sprites;

   public final URL url;
   public volatile byte[] data;
   public volatile int status = -1;

   public DownloadResult(URL url) {
      this.url = url;
   }

   /**
    * Lays out the interface elements of components whose parent (mode) is parentId inside a
    * parent of width by height: each takes its size (TransformNode.updateBounds) and then its
    * position from its raw position and alignment modes, and a container passes its own area on
    * to its children through Category.updateLinked. runScripts queues the scripts of elements
    * whose size changed.
    */
   public static void update(Element[] components, int parentId, int width, int height, boolean runScripts) {
      for (int index = 0; index < components.length; index++) {
         Element component = components[index];
         if (component != null && component.mode == parentId) {
            TransformNode.updateBounds(component, width, height, runScripts);
            component.originY = alignedPosition(component.scaleX, component.opacity, component.paddingTop, width);
            component.paddingLeft = alignedPosition(component.scaleY, component.width, component.paddingRight, height);
            if (component.kind == 0) {
               // The scroll offset is kept inside the scroll area, as op 1100 keeps it.
               if (component.anchorX > component.tilesWide - component.paddingTop) {
                  component.anchorX = component.tilesWide - component.paddingTop;
               }

               if (component.anchorX < 0) {
                  component.anchorX = 0;
               }

               if (component.anchorY > component.tilesHigh - component.paddingRight) {
                  component.anchorY = component.tilesHigh - component.paddingRight;
               }

               if (component.anchorY < 0) {
                  component.anchorY = 0;
               }

               Category.updateLinked(components, component, runScripts);
            }
         }
      }
   }

   /**
    * One axis of an element's position in its parent. Modes 0, 1 and 2 place the raw offset from
    * the start, from the centre and from the end; modes 3, 4 and 5 do the same with the raw value
    * taken as a 14-bit fraction of the parent size. For example, mode 1 with size 20 in a parent
    * of 100 and raw 5 gives 45.
    */
   public static int alignedPosition(int mode, int raw, int size, int parentSize) {
      int offset = mode >= 3 ? raw * parentSize >> 14 : raw;
      switch (mode % 3) {
         case 1:
            return (parentSize - size) / 2 + offset;
         case 2:
            return parentSize - size - offset;
         default:
            return offset;
      }
   }
}
