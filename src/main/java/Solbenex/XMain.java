/*
 * Runs the game as a MIDlet: startApp hands the canvas a link back to this MIDlet, initializes it,
 * makes it current and then registers this object for its commands. All five commands carry a
 * blank label; commandAction turns select, menu and start into the canvas's left soft-key flag,
 * and back or help-back into its right one, and never clears either flag.
 */
package Solbenex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class XMain extends MIDlet implements CommandListener {
  private GameScreen canvas;
  public Command selectCommand = new Command(" ", Command.EXIT, 0);
  public Command startCommand = new Command(" ", Command.EXIT, 0);
  public Command backCommand = new Command(" ", Command.SCREEN, 0);
  public Command helpBackCommand = new Command(" ", Command.EXIT, 0);

  public Command menuCommand = new Command(" ", Command.EXIT, 0);

  public final void commandAction(Command c, Displayable s) {
    if (c == selectCommand || c == menuCommand || c == startCommand)
      canvas.softKeyLeft = true;

    if (c == backCommand || c == helpBackCommand) {
      canvas.softKeyRight = true;
    }
  }

  public XMain() {
    canvas = new GameScreen();
  }

  public final void startApp() {
    canvas.midlet = this;
    // The midlet reference must be set before init and before the canvas is shown, in case
    // either reads it.
    canvas.init();
    Display.getDisplay(this).setCurrent(canvas);
    canvas.setCommandListener(this);
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
  }
}
