/*
 * A base scene node that draws through the model returned by getChild, which is null by default,
 * so nothing is drawn. Its static updateBounds resolves an element's position from its layout
 * modes, updates a type 12 element's text editor, and queues the element's scripts when the
 * position moved.
 */
package app.engine;

public abstract class TransformNode extends BaseWidget {

   /**
    * Copied from the child model on each draw.
    */
   public int sceneValue = 1000;
   
   /**
    * Recomputes the element's position from its layout modes and, if requested,
    * queues its scripts when the position changed.
    */
   public static void updateBounds(Element element, int nextWidth, int nextHeight, boolean runScripts) {
       int oldPaddingTop = element.paddingTop;
       int oldPaddingRight = element.paddingRight;

       // Mode 0 uses the value as it is, mode 1 measures from the far edge, and mode 2 takes a
       // fraction in units of 1/16384: width 800 and value 8192 give 400.
       if (element.rotation == 0) {
           element.paddingTop = element.height;
       } else if (element.rotation == 1) {
           element.paddingTop = nextWidth - element.height;
       } else if (element.rotation == 2) {
           element.paddingTop = ((nextWidth * element.height) >> 14);
       }

       if (element.alpha == 0) {
           element.paddingRight = element.originX;
       } else if (element.alpha == 1) {
           element.paddingRight = nextHeight - element.originX;
       } else if (element.alpha == 2) {
           element.paddingRight = ((nextHeight * element.originX) >> 14);
       }

       // Mode 4 copies the other axis, using that axis's value computed just above.
       if (element.rotation == 4) {
           element.paddingTop = element.paddingRight;
       }

       if (element.alpha == 4) {
           element.paddingRight = element.paddingTop;
       }
       
       // An element with content type 1337 is recorded as the debug element.
       if (element.contentType == 1337) {
           GameState.debugElement = element;
       }
       
       // Type 12 elements push their new position into the text editor, then reapply the editor's
       // current view offset.
       if (element.kind == 12) {
           TextEditor editor = element.getDataState();
           
           int newX = element.paddingTop;
           int newY = element.paddingRight;
           
           if(editor.paddingHorizontal == newX) {
               int clear = editor.paddingVertical;
           }
           
           editor.paddingHorizontal = newX;
           editor.paddingVertical = newY;
           
           editor.setViewOffset(editor.viewX, editor.viewY);
       }

       // Scripts are queued only when asked for, when poses exist, and when the position actually
       // changed.
       if (runScripts && element.poses != null && (oldPaddingTop != element.paddingTop || oldPaddingRight != element.paddingRight)) {
           ScriptEvent script = new ScriptEvent();
           script.script = element;
           script.args = element.poses;
           GameState.eventQueue.addLast(script);
       }
   }

   public void forwardDraw(int orientation, int pitch, int cameraX, int cameraZ, int mouseX, int mouseY, int modelX, int modelZ, long timeMillis) {
      AnimatedModel child = this.getChild();
      if (child != null) {
         this.sceneValue = child.sceneValue;
         child.forwardDraw(orientation, pitch, cameraX, cameraZ, mouseX, mouseY, modelX, modelZ, timeMillis);
      }

   }

   public AnimatedModel getChild() {
      return null;
   }
}
