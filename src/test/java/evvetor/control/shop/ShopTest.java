/*
 * Drives the shop activity under Robolectric through its item list, back button, keys and billing
 * callbacks, and checks the coins, toasts, dialogs, printed text and saved preferences. Each test
 * opens the shop with open(), which launches the package's launcher activity and only afterwards
 * puts a PayingPurchase into Shop.purchase, so only billing calls made after setup reach it. setUp
 * resets the statics and redirects System.out into a buffer, and tearDown puts System.out back.
 */
package evvetor.control.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evvetor.control.game.FishJoy;
import evvetor.control.game.operation.artilleryoperation.ArtilleryController;
import evvetor.control.menu.R;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/** A billing service that answers paid, as only a test may make it. */
	static class PayingPurchase extends Purchase {
		/**
		 * Paycodes in the order they were ordered, unpaid ones included.
		 */
		final List<String> ordered = new ArrayList<String>();
		boolean paid;

		@Override
		public void order(Context context, String paycode, OnPurchaseListener listener) {
			ordered.add(paycode);
			// Unpaid goes to the base Purchase, which answers code 400; paid answers 102, a code
			// the listener credits.
			if (!paid) {
				super.order(context, paycode, listener);
				return;
			}
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Paycode", paycode);
			listener.onBillingFinish(102, result);
		}
	}

	/**
	 * The shop prints order and query results, so the tests search this buffer for them.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;
	private PayingPurchase billing;

	@Before
	public void setUp() {
		// Statics outlive each activity, so every test sets them before opening the shop.
		Shop.cishu = 0;
		ArtilleryController.mInitialCoin = 50;
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	/** Starts the manifest's launcher activity, as the launcher does. */
	private Shop open(Intent extras) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric resolves this from the manifest; the cast below fails unless the launcher
		// activity is Shop.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage("evvetor.control.menu");
		// Extras such as musicVolume and soundVolume reach the activity in its start intent.
		intent.putExtras(extras);
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs the lifecycle through resume, so the list exists when the test starts.
		Shop shop = (Shop) Robolectric.buildActivity(start, intent).setup().get();
		billing = new PayingPurchase();
		// Replaced after setup, so calls the shop made while starting went to whatever it held
		// before.
		Shop.purchase = billing;
		return shop;
	}

	private Shop open() throws Exception {
		return open(new Intent());
	}

	/**
	 * Clicks a row with no view, passing the row as both position and id; the shop's list has the
	 * id internal_webview.
	 */
	private static void tap(Shop shop, int row) {
		ListView list = shop.findViewById(R.id.internal_webview);
		list.performItemClick(null, row, row);
	}

	private static IAPListener listenerOf(Shop shop) {
		return new IAPListener(shop, new IAPHandler(shop));
	}

	private static boolean dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void opensWithTheItemsAndReportsBillingInit() throws Exception {
		Shop shop = open();
		ListView list = shop.findViewById(R.id.internal_webview);
		// One row for each entry of strChongzhi, and each row's map holds that text under msg.
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			assertEquals(shop.strChongzhi[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("msg"));
		}
		// Building row 0 checks that the adapter binds both the text and an icon into the item
		// layout.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(shop.strChongzhi[0],
				((TextView) row.findViewById(R.id.textView_List_Item_GameList)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.imageView_List_Item_GameList)).getDrawable());

		// Runs the messages posted to the main looper, such as IAPHandler's INIT_FINISH, whose
		// handling toasts the result and dismisses the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowToast.getTextOfLatestToast()
				.startsWith("\u521d\u59cb\u5316\uff1a\u521d\u59cb\u5316\u7ed3\u679c\uff1a"));
		assertFalse(dialogShowing());
	}

	@Test
	public void unpaidOrderLeavesTheCoins() throws Exception {
		Shop shop = open();
		// Row 3 orders paycode 04, since rows map to paycodes in order from 01; the base Purchase
		// answers unpaid, so the coins stay at 50 and no success text is printed.
		tap(shop, 3);
		assertEquals(Shop.LEASE_PAYCODE04, billing.ordered.get(0));
		assertEquals(50, ArtilleryController.mInitialCoin);
		assertTrue(out.toString().contains("\u8ba2\u8d2d\u7ed3\u679c\uff1a"));
		assertFalse(out.toString().contains("\u8ba2\u8d2d\u6210\u529f"));
	}

	@Test
	public void paidOrderCreditsThePaycodesCoins() throws Exception {
		Shop shop = open();
		billing.paid = true;
		// What each row's paycode is worth: row 0 raises 50 to 60, row 1 raises it to 260, and all
		// ten rows end at 8860.
		int[] coins = { 10, 200, 300, 400, 500, 600, 800, 1000, 2000, 3000 };
		int total = 50;
		for (int row = 0; row < 10; row++) {
			// Each row is tapped only once, so row 0's single-sale rule never blocks it.
			tap(shop, row);
			total += coins[row];
			assertEquals(total, ArtilleryController.mInitialCoin);
			assertEquals("\u73b0\u5728\u91d1\u5e01\uff1a" + total, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void billingFinishCreditsOnlyPaidCodesWithAPaycode() throws Exception {
		IAPListener listener = listenerOf(open());
		HashMap<String, String> paycode01 = new HashMap<String, String>();
		paycode01.put("Paycode", Shop.LEASE_PAYCODE01);
		// Codes 102, 104 and 1001 each credit paycode 01's 10 coins: 50 + 3 × 10 = 80.
		for (int code : new int[] { 102, 104, 1001 }) {
			listener.onBillingFinish(code, paycode01);
		}
		assertEquals(80, ArtilleryController.mInitialCoin);

		// Code 103 and a missing result map both leave the coins alone.
		listener.onBillingFinish(103, paycode01);
		listener.onBillingFinish(102, null);
		assertEquals(80, ArtilleryController.mInitialCoin);
	}

	@Test
	public void firstItemSellsOnce() throws Exception {
		Shop shop = open();
		tap(shop, 0);
		// The second tap orders nothing and shows a fixed toast instead.
		tap(shop, 0);
		assertEquals(1, billing.ordered.size());
		assertEquals("\u8be5\u8ba1\u8d39\u70b9\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queryAndUnsubscribePrintTheirResultAndDismissTheDialog() throws Exception {
		IAPListener listener = listenerOf(open());
		HashMap<String, String> bought = new HashMap<String, String>();
		bought.put("LeftDay", "7");
		bought.put("OrderId", "order-1");
		bought.put("Paycode", Shop.LEASE_PAYCODE02);
		// The dialog is shown again before each callback, so that its dismissal can be seen.
		ShadowDialog.getLatestDialog().show();
		// Code 101 prints the days left, the order id and the paycode from the map.
		listener.onQueryFinish(101, bought);
		assertFalse(dialogShowing());
		assertTrue(out.toString().contains(
				"\u67e5\u8be2\u6210\u529f,\u8be5\u5546\u54c1\u5df2\u8d2d\u4e70,\u5269\u4f59\u65f6\u95f4 \uff1a 7"
						+ ",OrderID \uff1a order-1,Paycode:" + Shop.LEASE_PAYCODE02));

		ShadowDialog.getLatestDialog().show();
		// Any other code prints just the reason, here the digits 123, and reads no map.
		listener.onQueryFinish(123, null);
		assertFalse(dialogShowing());
		assertTrue(out.toString().contains("\u67e5\u8be2\u7ed3\u679c\uff1a" + Purchase.getReason(123)));

		ShadowDialog.getLatestDialog().show();
		listener.onUnsubscribeFinish(124);
		assertFalse(dialogShowing());
		assertTrue(out.toString().contains("\u9000\u8ba2\u7ed3\u679c\uff1a" + Purchase.getReason(124)));
	}

	@Test
	public void showDialogShowsTitleAndMessage() throws Exception {
		Shop shop = open();
		shop.showDialog("Title", "Message");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// A null message is replaced by the text Undefined error.
		shop.showDialog("Title", null);
		assertEquals("Undefined error",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void assertBackToGame(Shop shop, int musicVolume, int soundVolume) {
		// The coins must be saved under KEY_COINS in MYPREFS; the default of -1 shows when nothing
		// was saved.
		assertEquals(ArtilleryController.mInitialCoin, shop.getSharedPreferences(Shop.MYPREFS,
				Context.MODE_PRIVATE).getInt("KEY_COINS", -1));
		// The game is started with the volumes the shop was given, and the shop finishes.
		Intent game = shadowOf(shop).getNextStartedActivity();
		assertEquals(FishJoy.class.getName(), game.getComponent().getClassName());
		assertEquals(musicVolume, game.getIntExtra("musicVolume", -1));
		assertEquals(soundVolume, game.getIntExtra("soundVolume", -1));
		assertTrue(shop.isFinishing());
	}

	@Test
	public void backButtonAndBackKeySaveTheCoinsAndReturnToTheGame() throws Exception {
		Intent volumes = new Intent().putExtra("musicVolume", 3).putExtra("soundVolume", 5);
		Shop shop = open(volumes);
		// Set after opening, so the check proves the coins are saved on leaving and not when the
		// shop opened.
		ArtilleryController.mInitialCoin = 123;
		shop.findViewById(R.id.shop_back).performClick();
		assertBackToGame(shop, 3, 5);

		shop = open(volumes);
		ArtilleryController.mInitialCoin = 456;
		assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertBackToGame(shop, 3, 5);
	}

	@Test
	public void volumesFallBackToTheMusicStream() throws Exception {
		AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		// With no volume extras, both volumes are taken from the music stream, here 4.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		Shop shop = open();
		shop.findViewById(R.id.shop_back).performClick();
		assertBackToGame(shop, 4, 4);
	}

	@Test
	public void menuKeyIsConsumedAndDestroySavesTheCoins() throws Exception {
		Shop shop = open();
		// The menu key is consumed, yet it starts nothing and doesn't finish the shop.
		assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertNull(shadowOf(shop).getNextStartedActivity());
		assertFalse(shop.isFinishing());

		ArtilleryController.mInitialCoin = 789;
		// Called directly, onDestroy alone saves the current coins.
		shop.onDestroy();
		assertEquals(789, shop.getSharedPreferences(Shop.MYPREFS, Context.MODE_PRIVATE).getInt("KEY_COINS", -1));
	}
}
