/*
 * Handles billing init results on the main thread: an INIT_FINISH message makes the shop show the
 * result text and then dismiss its progress dialog, and any other message is ignored.
 */
package evvetor.control.shop;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class IAPHandler extends Handler {

	/** Sent by IAPListener.onInitFinish; obj is the result text. */
	public static final int INIT_FINISH = 10000;
	private Shop context;

	public IAPHandler(Shop context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == INIT_FINISH) {
			context.initShow((String) msg.obj);
			context.dismissProgressDialog();
		}
	}
}
