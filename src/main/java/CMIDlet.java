/*
 * Runs the MIDlet lifecycle around one Game screen shared through a static field. Start shows the
 * screen, pause forwards to it, and destroy clears the display and then drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static final String  defaultChannel	 = null;
	public static final String  defaultGameId	 = null;

	public static CMIDlet instance;
	public CMIDlet() {
		instance=this;
	}
    // 游戏主屏幕
    public static Game gameScreen = null;
    /**
     * 开始程序
     */
    public void startApp() {// 有可能从后台切换到前台
      showGameScreen();
    }

    /**
     * 暂停程序
     */
    public void pauseApp() {
    	gameScreen.pauseGame();
    }

    /**
     * 结束程序
     * @param unconditional boolean
     */
    public void destroyApp(boolean unconditional) {
	Display.getDisplay(this).setCurrent(null);
	notifyDestroyed();
	gameScreen = null;
    }

    /**
     * 显示游戏主屏幕
     */
    public void showGameScreen() {
	// Only the first start builds and initialises the screen. Later starts, such as a resume,
	// reuse it without calling initGame again.
	if (gameScreen == null) {
	    gameScreen = new Game(this);
	    gameScreen.initGame();
	}
	Display.getDisplay(this).setCurrent(gameScreen);
    }
}
