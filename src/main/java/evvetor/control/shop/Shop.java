/*
 * Lists ten coin packs, starts an SDK purchase when one is tapped, and returns to FishJoy with the
 * coin total saved. onCreate builds the list, the progress dialog, IAPHandler and IAPListener,
 * then sets the app info, initialises the static Purchase, and shows the dialog until a listener
 * callback dismisses it. A tap writes the static mPaycode and then calls order, and IAPListener
 * credits ArtilleryController.mInitialCoin on success. Leaving through the close button or the
 * back key, and also onDestroy, writes mInitialCoin to KEY_COINS in MYPREFS; the two ways out also
 * restart FishJoy with the stored volumes.
 */
package evvetor.control.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import evvetor.control.game.FishJoy;
import evvetor.control.game.operation.artilleryoperation.ArtilleryController;
import evvetor.control.menu.R;

public class Shop extends Activity implements View.OnClickListener
{
	private final String TAG = "Shop";
	public static final int ITEM0 = 1;
	/**
	 * Default that readPaycode returns when nothing is stored under "Paycode" in the "data"
	 * preferences; it equals LEASE_PAYCODE01.
	 */
	private static final String LEASE_PAYCODE = "30000884222301";
	public static final String MYPREFS = "mySharedPreferences";
	/**
	 * These are the paycodes for list positions 0 to 9 in order. IAPListener maps the same
	 * constants to coin amounts, so the list, these constants and that mapping must change
	 * together.
	 */
	public static final String LEASE_PAYCODE01 = "30000884222301";
	public static final String LEASE_PAYCODE02 = "30000884222302";
	public static final String LEASE_PAYCODE03 = "30000884222303";
	public static final String LEASE_PAYCODE04 = "30000884222304";
	public static final String LEASE_PAYCODE05 = "30000884222305";
	public static final String LEASE_PAYCODE06 = "30000884222306";
	public static final String LEASE_PAYCODE07 = "30000884222307";
	public static final String LEASE_PAYCODE08 = "30000884222308";
	public static final String LEASE_PAYCODE09 = "30000884222309";
	public static final String LEASE_PAYCODE10 = "30000884222310";

	/**
	 * Read from the launching intent and passed back to FishJoy on exit.
	 */
	private int musicVolume;
	private int soundVolume;
	private Context context;
	private IAPListener mListener;
	private ProgressDialog mProgressDialog;
	/**
	 * Static so the static order method can reach it; it stays null until onCreate has run.
	 */
	public static Purchase purchase;
	/**
	 * Static and shared by the list handler and order; it is overwritten just before each order
	 * call, so order always uses the most recent tap.
	 */
	private static String mPaycode;
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	private static final String PAYCODE = "Paycode";
	private FishJoy FishJoyActivity;
	private Button closeBtn;
	private ListView lvCharge;
	private EditText mPaycodeView;
	private SharedPreferences mSharedPreferencesCoins;
	/**
	 * One label per list row. Its order fixes which position onItemClick maps to which paycode, so
	 * its length and order must match the ten paycode constants.
	 */
	String[] strChongzhi = new String[] { "10\u91d1\u5e01(0.1\u5143)", "200\u91d1\u5e01(2\u5143)",
			"2\u5143\u793c\u5305(2\u5143)", "400\u91d1\u5e01(4\u5143)", "500\u91d1\u5e01(5\u5143)",
			"6\u5143\u793c\u5305(6\u5143)", "8\u5143\u793c\u5305(8\u5143)",
			"10\u5143\u793c\u5305(10\u5143)", "20\u5143\u793c\u5305(20\u5143)", "30\u5143\u793c\u5305(30\u5143)" };
	String[] strChongzhi111 = new String[] { "10\u91d1\u5e01", "200\u91d1\u5e01", "2\u5143\u793c\u5305",
			"400\u91d1\u5e01", "500\u91d1\u5e01", "6\u5143\u793c\u5305", "8\u5143\u793c\u5305",
			"10\u5143\u793c\u5305", "20\u5143\u793c\u5305", "30\u5143\u793c\u5305" };

	/**
	 * Stores the trimmed text of mPaycodeView both in preferences and in mPaycode; it does nothing
	 * while mPaycodeView is null.
	 */
	private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (null != mPaycodeView)
			{
				String paycode = mPaycodeView.getText().toString().trim();
				savePaycode(paycode);
				mPaycode = paycode;
			}
		}
	};
	/**
	 * Static, so the count persists across Shop instances in the same process.
	 */
	public static int cishu = 0; // how often the first list item has been tapped

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.context = this;

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		Intent intent = getIntent();
		// When the extras are absent, both volumes default to the current STREAM_MUSIC level.
		musicVolume = intent.getIntExtra("musicVolume",
				am.getStreamVolume(AudioManager.STREAM_MUSIC));
		soundVolume = intent.getIntExtra("soundVolume",
				am.getStreamVolume(AudioManager.STREAM_MUSIC));
		setContentView(R.layout.shop);

		// Must come after setContentView, since initView looks up views in that layout.
		initView();

		// Created here, so showProgressDialog's null branch is not taken on this path.
		this.mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("\u8bf7\u7a0d\u5019...");

		IAPHandler iapHandler = new IAPHandler(this);
		// Restores the last paycode before any tap; every list tap then overwrites it.
		mPaycode = readPaycode();
		// Built before init, because init reports to this listener through onInitFinish.
		this.mListener = new IAPListener(this, iapHandler);
		purchase = Purchase.getInstance();

		// Failures are only printed; onCreate continues and the dialog is still shown.
		try
		{
			purchase.setAppInfo(APPID, APPKEY);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		try
		{
			purchase.init(context, mListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Stays up until an IAPListener callback calls dismissProgressDialog.
		showProgressDialog();

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.shop_back:
		{
			mSharedPreferencesCoins = this.getSharedPreferences(MYPREFS,
					Context.MODE_PRIVATE);
			// commit writes synchronously, so the coin total is stored before the next activity is
			// started.
			SharedPreferences.Editor editor = mSharedPreferencesCoins.edit();
			ArtilleryController.getInstance();
			editor.putInt("KEY_COINS", ArtilleryController.mInitialCoin);
			editor.commit();
			Intent in = new Intent();
			in.putExtra("musicVolume", musicVolume);
			in.putExtra("soundVolume", soundVolume);
			in.setClass(Shop.this, FishJoy.class);
			startActivity(in);
			finish();
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Orders whatever mPaycode holds at call time. It requires onCreate to have set purchase; any
	 * exception is printed and swallowed.
	 */
	public static void order(Context context, OnPurchaseListener listener)
	{
		try
		{
			purchase.order(context, mPaycode, listener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void showProgressDialog()
	{
		// Builds the dialog only if it is missing, and shows it only if it is hidden, so repeated
		// calls never stack dialogs.
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("\u8bf7\u7a0d\u5019.....");
		}
		if (!mProgressDialog.isShowing())
		{
			mProgressDialog.show();
		}
	}

	/**
	 * Public so IAPListener can call it. It does nothing when the dialog is null or already
	 * hidden, so repeated callbacks have no extra effect.
	 */
	public void dismissProgressDialog()
	{
		if (this.mProgressDialog != null && this.mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	public void initView()
	{
		closeBtn = findViewById(R.id.shop_back);
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mSharedPreferencesCoins = getSharedPreferences(MYPREFS,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mSharedPreferencesCoins.edit();
				ArtilleryController.getInstance();
				editor.putInt("KEY_COINS", ArtilleryController.mInitialCoin);
				editor.commit();
				Intent in = new Intent();
				in.putExtra("musicVolume", musicVolume);
				in.putExtra("soundVolume", soundVolume);
				in.setClass(Shop.this, FishJoy.class);
				startActivity(in);
				finish();
			}
		});
		lvCharge = findViewById(R.id.internal_webview);
		List<HashMap<String, Object>> mListData = getListData();
		// Binds the "img" and "msg" keys from getListData to each row's image and text views.
		SimpleAdapter adapter = new SimpleAdapter(this, mListData,
				R.layout.list_item_charge, new String[] { "img", "msg" },
				new int[] { R.id.imageView_List_Item_GameList,
						R.id.textView_List_Item_GameList });
		lvCharge.setAdapter(adapter);
		lvCharge.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				switch (position)
				{
				case 0:
					// the first item may only be bought once per process
					if (cishu == 0)
					{
						mPaycode = LEASE_PAYCODE01;
						order(Shop.this, mListener);
					}
					else
					{
						Toast.makeText(context, "\u8be5\u8ba1\u8d39\u70b9\u4e0d\u80fd\u91cd\u590d\u8d2d\u4e70",
								Toast.LENGTH_LONG).show();
					}
					cishu++;
					break;
				// Positions 1 to 9 can be ordered any number of times; each sets its paycode and
				// then orders.
				case 1:
					mPaycode = LEASE_PAYCODE02;
					order(Shop.this, mListener);
					break;
				case 2:
					mPaycode = LEASE_PAYCODE03;
					order(Shop.this, mListener);
					break;
				case 3:
					mPaycode = LEASE_PAYCODE04;
					order(Shop.this, mListener);
					break;
				case 4:
					mPaycode = LEASE_PAYCODE05;
					order(Shop.this, mListener);
					break;
				case 5:
					mPaycode = LEASE_PAYCODE06;
					order(Shop.this, mListener);
					break;
				case 6:
					mPaycode = LEASE_PAYCODE07;
					order(Shop.this, mListener);
					break;
				case 7:
					mPaycode = LEASE_PAYCODE08;
					order(Shop.this, mListener);
					break;
				case 8:
					mPaycode = LEASE_PAYCODE09;
					order(Shop.this, mListener);
					break;
				case 9:
					mPaycode = LEASE_PAYCODE10;
					order(Shop.this, mListener);
					break;
				default:
					break;
				}
			}
		});
	}

	public List<HashMap<String, Object>> getListData()
	{
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < strChongzhi.length; i++)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			// Every row uses the same drawable; only the text differs.
			item.put("img", R.drawable.chongzhi_0);
			item.put("msg", strChongzhi[i]);
			list.add(item);
		}
		return list;
	}

	private void savePaycode(String paycode)
	{
		// Uses the "data" file, separate from MYPREFS where the coins are kept.
		SharedPreferences userPreferences = getSharedPreferences("data",
				MODE_PRIVATE);
		SharedPreferences.Editor sharedata = userPreferences.edit();
		sharedata.putString(PAYCODE, paycode);
		sharedata.commit();
	}

	private String readPaycode()
	{
		SharedPreferences userPreferences = getSharedPreferences("data",
				MODE_PRIVATE);
		// Returns LEASE_PAYCODE when no paycode has been saved yet.
		return userPreferences.getString(PAYCODE, LEASE_PAYCODE);
	}

	void initShow(String msg)
	{
		Toast.makeText(context, "\u521d\u59cb\u5316\uff1a" + msg, Toast.LENGTH_LONG).show();
	}

	public void showDialog(String title, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setIcon(context.getResources().getDrawable(R.drawable.icon));
		// A null message becomes "Undefined error", so the dialog never shows an empty body.
		if (msg == null)
		{
			msg = "Undefined error";
		}
		builder.setMessage(msg);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton)
					{
						dialog.dismiss();

					}
				});
		builder.create().show();

	}

	@Override
	protected void onDestroy()
	{
		// persist the current coin count
		mSharedPreferencesCoins = getSharedPreferences(MYPREFS,
				Context.MODE_PRIVATE);
		// Also runs after the close button or back key has already saved, writing the same total
		// again.
		SharedPreferences.Editor editor = mSharedPreferencesCoins.edit();
		ArtilleryController.getInstance();
		editor.putInt("KEY_COINS", ArtilleryController.mInitialCoin);
		editor.commit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back saves the coins and returns to FishJoy, like the close button, and consumes the
		// key. Menu is consumed with no action, and every other key goes to the Activity default.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			mSharedPreferencesCoins = getSharedPreferences(MYPREFS,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharedPreferencesCoins.edit();
			ArtilleryController.getInstance();
			editor.putInt("KEY_COINS", ArtilleryController.mInitialCoin);
			editor.commit();
			Intent in = new Intent();
			in.putExtra("musicVolume", musicVolume);
			in.putExtra("soundVolume", soundVolume);
			in.setClass(Shop.this, FishJoy.class);
			startActivity(in);
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// the menu key is consumed
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
