/*
 * Keeps the coin count in a static field that needs no instance, and creates one instance lazily
 * on the first getInstance call.
 */
package evvetor.control.game.operation.artilleryoperation;

public class ArtilleryController
{
	/** The player's coins, which the shop credits and saves. */
	public static int mInitialCoin;
	private static ArtilleryController instance;

	private ArtilleryController()
	{
	}

	public static ArtilleryController getInstance()
	{
		if (instance == null)
		{
			instance = new ArtilleryController();
		}
		return instance;
	}
}
