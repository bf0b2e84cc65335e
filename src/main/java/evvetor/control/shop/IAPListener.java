/*
 * Receives the purchase SDK's callbacks for the Shop activity and turns them into coins, messages
 * and dialog changes. After init it sends IAPHandler an INIT_FINISH message that carries the SDK's
 * reason text. After a successful billing it adds coins to the static
 * ArtilleryController.mInitialCoin according to the returned paycode, then shows the new total in
 * a toast. Billing, query and unsubscribe results all close the Shop's progress dialog, and their
 * result strings go only to standard output. The constructor casts its Context to Shop, so it must
 * be built with a Shop instance, as Shop.onCreate does before calling purchase.init.
 */
package evvetor.control.shop;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import evvetor.control.game.operation.artilleryoperation.ArtilleryController;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "IAPListener";
	/**
	 * Typed as Shop so the callbacks can call dismissProgressDialog; the constructor's cast throws
	 * ClassCastException for any other Context.
	 */
	private Shop context;
	private IAPHandler iapHandler;

	public IAPListener(Context context, IAPHandler iapHandler) {
		this.context = (Shop) context;
		this.iapHandler = iapHandler;
	}

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	/**
	 * Codes 102, 104 and 1001 count as a successful order; the purchased
	 * paycode is then credited as coins.
	 */
	@Override
	public void onBillingFinish(int code, HashMap info) {
		Log.d(TAG, "billing finish, status code = " + code);
		String result = "\u8ba2\u8d2d\u7ed3\u679c\uff1a\u8ba2\u8d2d\u6210\u529f";
		this.iapHandler.obtainMessage(10001);

		// Any code other than the three success codes leaves the coins unchanged and replaces
		// result with the SDK's reason text for that code.
		switch (code) {
		case 102:
		case 104:
		case 1001:

			// A success with null info credits nothing and shows no toast, but the progress dialog
			// is still dismissed below.
			if (info != null) {
				String tradeID = (String) info.get("TradeID");
				if (null != tradeID && tradeID.trim().length() != 0) {
					result += ",tradeID \uff1a " + tradeID;
				}
				// The paycode alone decides the credit. It is compared against every Shop
				// constant, and since they all differ at most one branch adds. The amounts are 10,
				// 200, 300, 400, 500, 600, 800, 1000, 2000 and 3000 for codes 01 to 10. For
				// example, LEASE_PAYCODE02 with 50 coins gives 250. An unknown or blank paycode
				// adds nothing.
				String paycode = (String) info.get("Paycode");
				if (null != paycode && paycode.trim().length() != 0) {
					result += ",Paycode:" + paycode;
					// credit the coins that belong to the purchased paycode
					if (paycode.equals(Shop.LEASE_PAYCODE01))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 10;
					}
					if (paycode.equals(Shop.LEASE_PAYCODE02))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 200;
					}
					if (paycode.equals(Shop.LEASE_PAYCODE03))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 300;
					}

					if (paycode.equals(Shop.LEASE_PAYCODE04))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 400;
					}
					if (paycode.equals(Shop.LEASE_PAYCODE05))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 500;
					}
					if (paycode.equals(Shop.LEASE_PAYCODE06))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 600;
					}
					if (paycode.equals(Shop.LEASE_PAYCODE07))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 800;
					}
					if (paycode.equals(Shop.LEASE_PAYCODE08))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 1000;
					}

					if (paycode.equals(Shop.LEASE_PAYCODE09))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 2000;
					}

					if (paycode.equals(Shop.LEASE_PAYCODE10))
					{
						ArtilleryController.getInstance();
						ArtilleryController.mInitialCoin += 3000;
					}
				}

				// Shows the total after any credit, so it also appears when the paycode was blank
				// or unmatched.
				Toast.makeText(this.context,
						"\u73b0\u5728\u91d1\u5e01\uff1a" + ArtilleryController.mInitialCoin,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			result = "\u8ba2\u8d2d\u7ed3\u679c\uff1a" + Purchase.getReason(code);
		}
		// Reached on both success and failure, closing the dialog that Shop.onCreate opened if it
		// is still showing.
		context.dismissProgressDialog();

		System.out.println(result);

	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		// Only this callback sends a message to IAPHandler: INIT_FINISH with the reason string in
		// obj, delivered by sendToTarget to the handler's own thread.
		Message message = this.iapHandler
				.obtainMessage(IAPHandler.INIT_FINISH);
		String result = "\u521d\u59cb\u5316\u7ed3\u679c\uff1a" + Purchase.getReason(code);
		message.obj = result;
		message.sendToTarget();
	}

	/**
	 * Code 101 means the item has already been bought.
	 */
	@Override
	public void onQueryFinish(int code, HashMap info) {
		Log.d(TAG, "license finish, status code = " + code);
		this.iapHandler.obtainMessage(10002);
		String result = "\u67e5\u8be2\u6210\u529f,\u8be5\u5546\u54c1\u5df2\u8d2d\u4e70";

		// info is read only when the code is 101; each extra field is appended only when it is
		// present and not blank.
		if (code != 101) {
			result = "\u67e5\u8be2\u7ed3\u679c\uff1a" + Purchase.getReason(code);
		} else {
			String leftday = (String) info.get("LeftDay");
			if (null != leftday && leftday.trim().length() != 0) {
				result += ",\u5269\u4f59\u65f6\u95f4 \uff1a " + leftday;
			}
			String orderID = (String) info.get("OrderId");
			if (null != orderID && orderID.trim().length() != 0) {
				result += ",OrderID \uff1a " + orderID;
			}
			String paycode = (String) info.get("Paycode");
			if (null != paycode && paycode.trim().length() != 0) {
				result += ",Paycode:" + paycode;
			}
		}
		System.out.println(result);
		context.dismissProgressDialog();
	}

	@Override
	public void onUnsubscribeFinish(int code) {
		// Unsubscribe results change no coins; they are printed and the dialog is closed.
		String result = "\u9000\u8ba2\u7ed3\u679c\uff1a" + Purchase.getReason(code);

		System.out.println(result);
		context.dismissProgressDialog();
	}
}
