/*
 * Stand-in for the game's Activity, which the shop returns to. The game
 * itself is not in this code.
 */
package evvetor.control.game;

import android.app.Activity;

/**
 * Started by the shop when it is left, with musicVolume and soundVolume extras.
 */
public class FishJoy extends Activity
{
}
