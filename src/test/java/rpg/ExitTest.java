package rpg;

import static org.junit.Assert.assertNotNull;
import static rpg.Emulator.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J16: the title's last entry ends the MIDlet. Alone in its class: the emulator is done after it. */
public class ExitTest {
   @Test
   public void lastTitleEntryEndsTheMidlet() throws Exception {
      start();
      final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      assertNotNull(MIDletBridge.getMIDletContext(midlet));
      press(KEY_7, KEY_7);
      RPGMidlet.canvas.keyPressed(SELECT);
      waitFor(new Condition() {
         public boolean holds() {
            return MIDletBridge.getMIDletContext(midlet) == null;
         }
      });
   }
}
