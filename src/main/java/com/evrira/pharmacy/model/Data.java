/*
 * Holds one shared client-side session for a pharmacy app and runs every network exchange with the
 * pharmacy servers. It keeps the server settings, the card and pin, and lists of stores,
 * prescriptions, pending and completed orders, refill results and drug info. loadConfig must run
 * first, because it reads the server, the code and the URL templates from resources. Login stores
 * the card and pin that loadStoreList, order and loadDrugInfo send later. Each request goes
 * through OkHttp's enqueue and its XML reply is parsed with DOM on the callback thread, which
 * updates the shared lists before the matching delegate is told. A Timer reloads store info every
 * ExpireTime and reports the result through local broadcasts.
 */
package com.evrira.pharmacy.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.evrira.pharmacy.liberty_client.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Data {
	/**
	 * 15 * 60 * 1000 = 900000 ms. isStoreInfoExpired uses it as the lifetime of a store info load,
	 * and setAutoRefreshStoreList uses it as the timer period.
	 */
	public static final int ExpireTime = 15 * 60 * 1000;								// 15 minutes
	
	/**
	 * Actions for the local broadcasts sent by the auto-refresh timer. Each broadcast carries an
	 * int "status" extra, which is 0 on success and otherwise an HTTP code or -1.
	 */
	public static final String ACTION_STOREINFO_LOADED = "ACTION_STOREINFO_LOADED";	
	public static final String ACTION_SELECTEDINFO_LOADED = "ACTION_SELECTEDINFO_LOADED";
	
	public static boolean isBoggios() {
		return false;
	}

	/**
	 * Created lazily by instance(), which is the only place this class assigns it.
	 */
	private static Data mInstance = null;

	/**
	 * Lowercase hex digits indexed by a nibble value from 0 to 15, used by bytesToHex.
	 */
	private static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Each byte becomes two characters, high nibble first. Masking with 0xFF turns the signed byte
	 * into 0..255, so v >>> 4 and v & 0x0F are both valid indexes. For example, byte -85 becomes v
	 * = 171, which gives hexArray[10] and hexArray[11], so the output is "ab". An empty array
	 * gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(hexChars);
	}

	/**
	 * Linear count of one character. loadDrugInfo uses it to count '$' in a query template and so
	 * decide how many values to pass to String.format.
	 */
	private static int countOccurrences(String source, char ch) {
		int counter = 0;
		for (int i = 0; i < source.length(); ++i) {
			if (source.charAt(i) == ch)
				++counter;
		}
		
		return counter;
		
	}
	
	/**
	 * Package-private, so code outside the package gets the shared object through instance()
	 * rather than building its own.
	 */
	Data() {
	}

	/**
	 * Used by loadDrugInfo. onDrugInfoLoaded fires only after mDrugInfo holds at least one entry,
	 * which getDrugInfo then returns. Both callbacks run on OkHttp's callback thread, not the UI
	 * thread.
	 */
	public static interface DrugInfoLoadDelegate {
		public void onDrugInfoLoaded();

		public void onDrugInfoFailed(String message);
	}

	/**
	 * getStoreOptions calls this with either a parsed document and a null message, or a null
	 * document and an error message.
	 */
	public static interface OnStoreOptionsListener {
		public void onStoreOptions(Document document, String errorMessage);
	}
	
	/**
	 * loadOffers passes the root's child elements with a null message on success. It passes an
	 * empty list when no offer URL is configured, and a null list with a message on failure.
	 */
	public static interface OffersListener {
		public void onOffersLoaded(ArrayList<Element> offers, String message);
	}

	/**
	 * mCode is sent as the "scode" parameter by most requests. mServer is the base that hostname()
	 * extends with a slash before each endpoint name.
	 */
	private String mCode = null;
	private String mServer = null;
	/**
	 * Built once by initClient. loadDrugInfo and downloadOffer use it without calling initClient,
	 * so one of the other request methods must already have created it.
	 */
	private OkHttpClient mClient = null;

	/**
	 * mCard and mPin are set by every login variant and reused as "id" and "pin" by loadStoreList
	 * and order, and by loadDrugInfo's format arguments. mNewPin holds a requested new pin until a
	 * successful login moves it into mPin.
	 */
	private String mCard = null;
	private String mPin = null;
	private String mNewPin = null;

	/**
	 * URL templates read from resources by loadConfig. Callers fill them with String.replace on
	 * placeholders such as %ids%, %lat%, %lng%, %city%, %postalcode%, %name% and %id%.
	 */
	private String mSearch = null;
	private String mSearchWithIds = null;
	
	private String mSearchByGps = null;
	private String mSearchByCity = null;
	private String mSearchByPostalCode = null;
	private String mSearchByName = null;
	
	private String mLoadServices = null;
	private String mLoadLanguages = null;
	
	private String mLoadAgreement = null;
	
	/**
	 * mStoreInfoList holds every store's info. mSelectedStoreInfoList is what
	 * getSelectedStoreInfoList returns when the source type is DynamicWithLocation.
	 * mStoreInfoLoadTime is set only by setStoreInfoList and drives isStoreInfoExpired.
	 */
	private ArrayList<StoreInfo> mStoreInfoList = new ArrayList<StoreInfo>();
	private ArrayList<StoreInfo> mSelectedStoreInfoList = new ArrayList<StoreInfo>();
	private Date mStoreInfoLoadTime = null;

	/**
	 * Stores returned by login, kept unique by id. findStoreById searches this list to attach
	 * prescriptions and orders to a Store.
	 */
	private ArrayList<Store> mStoreList = new ArrayList<Store>();

	/**
	 * mRequestedStoreList keeps the argument of the last loadStoreList call. mPrescriptionList is
	 * rebuilt by each successful loadStoreList and kept sorted with PrescriptionComparator.
	 */
	private ArrayList<Store> mRequestedStoreList = new ArrayList<Store>();
	private ArrayList<Prescription> mPrescriptionList = new ArrayList<Prescription>();

	/**
	 * Orders still to send, one per store. sendOrderQuery always works on index 0 and moves it to
	 * mCompletedList once its reply or error has been handled.
	 */
	private ArrayList<OrderInfo> mOrderList = new ArrayList<OrderInfo>();

	private ArrayList<OrderInfo> mCompletedList = new ArrayList<OrderInfo>();

	/**
	 * One OrderResult per prescription row returned by the order requests. orderCount, orderAt and
	 * hasBeenOrdered read it.
	 */
	private ArrayList<OrderResult> mResultList = new ArrayList<OrderResult>();

	/**
	 * The rx numbers from the last refill call, kept so that copyRxNumsToResult can mark each one
	 * failed when the reply cannot be parsed. It stays null until refill runs.
	 */
	private ArrayList<String> mRxNumList = null;
	private ArrayList<RefillResult> mRefillList = new ArrayList<RefillResult>();

	/**
	 * Replaced by a new list on each successful drug info response, so a list obtained earlier
	 * from getDrugInfo is never refilled.
	 */
	private ArrayList<DrugInfo> mDrugInfo = new ArrayList<Data.DrugInfo>();

	/**
	 * Overwritten from the patient rows of each loadStoreList reply. When several rows come back,
	 * the last one wins.
	 */
	private String mPatientEmail = "";
	private String mPatientAddress = "";
	private String mPatientPhone = "";

	/**
	 * Recomputed on every successful login reply. Either flag is true if any patient row asks for
	 * it.
	 */
	private boolean mHasToAcceptAgreement = false;
	private boolean mHasToChangePin = false;
	
	private String mProposedPin = null;

	/**
	 * Bounding box in pixels for uploaded photos. uploadRxImage scales an image so that its longer
	 * side is at most this value.
	 */
	public final int MaxImageSize = 1000;

	private Context mOrderCtx = null;

	/**
	 * Synchronized, so concurrent first calls still create exactly one Data.
	 */
	public static synchronized Data instance() {
		if (mInstance == null)
			mInstance = new Data();

		return mInstance;
	}

	/**
	 * Builds the client only once, with a 30 s connect timeout and 120 s read and write timeouts
	 * for large uploads and slow replies. An exception during building is only logged and leaves
	 * mClient null.
	 */
	public void initClient() {
		try {
			if (mClient == null) {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(30, TimeUnit.SECONDS);
				builder.readTimeout(120, TimeUnit.SECONDS);
				builder.writeTimeout(120, TimeUnit.SECONDS);
				mClient = builder.build();
			}
		} catch (Exception e) {
			Log.e("Pharmacy", e.toString());
		}
	}
	
	
	/**
	 * Reads the server settings and store queries from resources.
	 * 
	 * @param context
	 */
	public void loadConfig(ContextWrapper	 context) {
		// Every template field is read here. Search, service, language and agreement requests
		// build their URLs from these strings, so this must run before any of them.
		mCode = context.getResources().getString(R.string.code);
		mServer = context.getResources().getString(R.string.server);
		mSearch = context.getResources().getString(R.string.storelistquery);
		mSearchWithIds = context.getResources().getString(R.string.storelistquery_selected);		
		
		mSearchByGps = context.getResources().getString(R.string.storequerywithlocation);
		mSearchByCity = context.getResources().getString(R.string.storequerywithlocationandcity);
		mSearchByPostalCode = context.getResources().getString(R.string.storequerywithlocationandpostalcode);
		mSearchByName = context.getResources().getString(R.string.storequerywithlocationandname);
		mLoadLanguages = context.getResources().getString(R.string.languagesquery);
		mLoadServices = context.getResources().getString(R.string.servicesquery);
		mLoadAgreement = context.getResources().getString(R.string.agreementquery);
		// With a Fixed source, the store list comes from parallel resource arrays; fillStoreInfo
		// adds them only while the list is empty. With a Dynamic source, the list cached under the
		// key "AllStore" replaces the current one.
		if (AppConfig.getStoreInfoSource(context) == StoreInfo.SourceType.Fixed) {
			Data.instance().fillStoreInfo(context.getResources().getStringArray(R.array.store_name_list), 
										  context.getResources().getStringArray(R.array.store_address_list),
										  context.getResources().getStringArray(R.array.store_hours_list),
										  context.getResources().getStringArray(R.array.store_phone_list),
										  context.getResources().getStringArray(R.array.store_phone_list_value),
										  context.getResources().getStringArray(R.array.store_email_list),
										  context.getResources().getStringArray(R.array.store_email_list_value));
		}
		else if (AppConfig.getStoreInfoSource(context) == StoreInfo.SourceType.Dynamic) {
			mStoreInfoList = AppCache.loadStores(context, "AllStore");
		}
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller show up here.
	 */
	public ArrayList<StoreInfo> getStoreInfoList() {
		return mStoreInfoList;
	}
	
	/**
	 * Replaces the list with a single entry but leaves mStoreInfoLoadTime alone, so the result of
	 * isStoreInfoExpired does not change.
	 */
	public void setStoreInfo(StoreInfo	storeInfo) {
		mStoreInfoList = new ArrayList<StoreInfo>();
		mStoreInfoList.add(storeInfo);
	}
	
	/**
	 * Stamps the load time, which starts a new ExpireTime window for isStoreInfoExpired.
	 */
	public void setStoreInfoList(ArrayList<StoreInfo> infoList) {
		mStoreInfoList = infoList;
		mStoreInfoLoadTime = new Date();
	}
	
	public void setSelectedStoreList(ArrayList<StoreInfo> infoList) {
		mSelectedStoreInfoList = infoList;
	}
	
	/**
	 * With the DynamicWithLocation source the user's selected subset is the working list; every
	 * other source uses the full store list.
	 */
	public ArrayList<StoreInfo> getSelectedStoreInfoList() {
		if (AppConfig.instance().getSourceType() == StoreInfo.SourceType.DynamicWithLocation)
			return mSelectedStoreInfoList;
		else
			return mStoreInfoList;
	}

	/**
	 * Drops idle pooled connections but keeps mClient, so later requests reuse the same client.
	 */
	public void stop(Context ctx) {
		try {
			if (mClient != null)
				mClient.connectionPool().evictAll();
		} catch (Exception e) {
			Log.e("Pharmacy", e.toString());
		}
	}

	/**
	 * Fetches the agreement template URL unchanged. On a 2xx reply the raw body bytes are turned
	 * into a String with the platform default charset. A non-2xx reply passes the HTTP status
	 * message to onAgreementFailed.
	 */
	public void loadAgreement(Context ctx, AgreementLoadDelegate delegate) {
		initClient();
		Request request = new Request.Builder().url(mLoadAgreement).get().build();
		mClient.newCall(request).enqueue(new Callback() {
			private AgreementLoadDelegate	mDelegate = delegate;
			
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onAgreementFailed(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					if (mDelegate != null)
						mDelegate.onAgreementLoaded(new String(resp.body().bytes()));
				} else {
					if (mDelegate != null)
						mDelegate.onAgreementFailed(resp.message());
				}
			}
		});
		
	}
	
	/**
	 * Clears mStoreList before the request, so stores from an earlier account are not mixed with
	 * the ones this reply adds. The card and pin are stored before the reply arrives and are kept
	 * even if the login fails.
	 */
	public void login(Context ctx, String card, String pin, LoginDelegate delegate) {
		initClient();

		mStoreList.clear();

		mCard = card;
		mPin = pin;

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", card);
		params.put("pin", pin);
		params.put("scode", getCode());

		runLoginRequest(ctx, hostname() + "Amjaygetlogin", params, delegate);
	}
	
	/**
	 * Same request as login plus agree=Agree and empty pinchange and newpin parameters, used to
	 * accept the agreement while logging in.
	 */
	public void loginWithAgreement(Context ctx, String card, String pin, LoginDelegate delegate) {
		initClient();

		mStoreList.clear();

		mCard = card;
		mPin = pin;

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", card);
		params.put("pin", pin);
		params.put("scode", getCode());
		params.put("agree", "Agree");
		params.put("pinchange", "");
		params.put("newpin", "");

		runLoginRequest(ctx, hostname() + "Amjaygetlogin", params, delegate);
	}

	/**
	 * mNewPin is applied to mPin only in runLoginRequest after a reply with no error element. On
	 * any failure the old pin stays in mPin and mNewPin stays set.
	 */
	public void loginWithChangedPin(Context ctx, String card, String pin, String newPin, LoginDelegate delegate) {
		initClient();

		mStoreList.clear();

		mCard = card;
		mPin = pin;
		mNewPin = newPin;

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", card);
		params.put("pin", pin);
		params.put("scode", getCode());
		params.put("agree", "");
		params.put("pinchange", "Ok");
		params.put("newpin", newPin);		
		runLoginRequest(ctx, hostname() + "Amjaygetlogin", params, delegate);
	}

	/**
	 * Rebuilds the template URL so that extra parameters can be appended and encoded by HttpUrl.
	 * It copies the scheme, host, port, path segments and query names, then adds each map entry.
	 * For a repeated query name only its first value is copied, once per distinct name. The
	 * HashMap order means the order of the added parameters is not fixed. An unparsable template
	 * makes HttpUrl.parse return null, and the next line then throws.
	 */
	private HttpUrl.Builder getBuilder(String url, Map<String, String> args_map) {
		HttpUrl httpUrl = HttpUrl.parse(url);
		HttpUrl.Builder b = new HttpUrl.Builder().scheme(httpUrl.scheme()).host(httpUrl.host()).port(httpUrl.port());

		for (String segment : httpUrl.pathSegments()) {
			b.addPathSegment(segment);
		}

		for (String param : httpUrl.queryParameterNames()) {
			b.addQueryParameter(param, httpUrl.queryParameter(param));
		}

		if (args_map != null) {
			for (String key : args_map.keySet())
				b.addQueryParameter(key, args_map.get(key));
		}
		return b;
	}

	/**
	 * Sends the GET and parses the reply on OkHttp's thread. An error element fails the login.
	 * Otherwise the agreement and pin flags are rebuilt, new stores are merged into mStoreList,
	 * and a pending new pin is committed before onLoginSuccess.
	 */
	private void runLoginRequest(Context ctx, String aUrl, Map<String, String> args_map, LoginDelegate delegate) {
		HttpUrl url = getBuilder(aUrl, args_map).build();
		Request.Builder request = new Request.Builder().url(url).get();

		mClient.newCall(request.build()).enqueue(new Callback() {
			private LoginDelegate mDelegate = delegate;
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onLoginFailed(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				try {
					if (resp.isSuccessful()) {
						Document document = getXmlDocument(resp.body().bytes());
						NodeList errors = document.getElementsByTagName("error");
						if (errors.getLength() > 0) {
							// The message sits in the "error" attribute of the error element's
							// first grandchild. If that node has no attributes, neither callback
							// is called.
							NamedNodeMap attribs = errors.item(0).getFirstChild().getFirstChild().getAttributes();
							if (attribs != null) {
								if (mDelegate != null)
									mDelegate.onLoginFailed(attribs.getNamedItem("error").getNodeValue());
							}
						} else {
							
							// Reset before scanning so that a flag from an earlier login cannot
							// survive into this one.
							mHasToAcceptAgreement = false;
							mHasToChangePin = false;
							
							NodeList patients = document.getElementsByTagName("patients");
							for (int i = 0; i < patients.getLength(); ++i) {
								NodeList items = patients.item(i).getChildNodes();
								for (int j = 0; j < items.getLength(); ++j) {
									// Every child of a patients element is cast to Element. A text
									// node there throws ClassCastException, which the outer catch
									// reports as a login failure.
									Element	  row = (Element)items.item(j);
									// The flags are ORed across rows, so a single row with the
									// value "0" is enough to set each one.
									if (row.hasAttribute("agreement"))
										mHasToAcceptAgreement = mHasToAcceptAgreement || row.getAttribute("agreement").equals("0");
									
									if (row.hasAttribute("passwordchange"))
										mHasToChangePin = mHasToChangePin || row.getAttribute("passwordchange").equals("0");
								}								
							}
							
							NodeList storeNodes = document.getElementsByTagName("stores");
							for (int i = 0; i < storeNodes.getLength(); ++i) {
								NodeList items = storeNodes.item(i).getChildNodes();
								for (int j = 0; j < items.getLength(); ++j) {
									// A store whose id is already in mStoreList is skipped, so
									// repeated ids in the reply and across logins collapse to one
									// entry.
									Store s = new Store((Element) items.item(j));
									if (findStoreById(s.id()) == null) {
										mStoreList.add(s);
									}
								}
							}
							
							
							// The new pin becomes the pin for later requests only after the server
							// accepted it.
							if (mNewPin != null) {
								mPin = mNewPin;
								mNewPin = null;
							}
								

							if (mDelegate != null)
								mDelegate.onLoginSuccess();
						}
					} else {
						if (mDelegate != null)
							mDelegate.onLoginFailed(resp.message());
					}
				} catch (Exception e) {
					if (mDelegate != null)
						mDelegate.onLoginFailed(e.getLocalizedMessage());
				}
			}
		});

	}

	/**
	 * Reads the whole body on the OkHttp thread and hands the bytes to PopulateStoreInfoTask for
	 * parsing. A network failure reports 503 (HTTP_UNAVAILABLE) so that callers can tell it apart
	 * from an HTTP error, which reports "Server error" with the real status code. The tag is
	 * echoed back unchanged.
	 */
	public void loadStoreInfo(Context ctx, int tag, StoreInfoDelegate delegate) {
		initClient();
		Log.i("Pharmacy", "Loading: " + mSearch);
		Request request = new Request.Builder().get().url(mSearch).build();
		mClient.newCall(request).enqueue(new Callback() {
			private StoreInfoDelegate	mDelegate = delegate;
			private int					mTag = tag;
			
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onInfoLoadFailed(error.getLocalizedMessage(), HttpURLConnection.HTTP_UNAVAILABLE, mTag);
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					InputStream stream = new ByteArrayInputStream(resp.body().bytes());
					new PopulateStoreInfoTask(mDelegate, mTag).execute(stream);
				} else {
					if (mDelegate != null)
						mDelegate.onInfoLoadFailed("Server error", resp.code(), mTag);
				}
			}
		});

	}
	
	/**
	 * Replaces %ids% with the comma-joined ids of the selected stores; ids "12" and "34" give
	 * "12,34". An empty selection gives an empty string. The ids are inserted without URL
	 * encoding.
	 */
	public void refreshSelectedStoreInfo(Context ctx, int tag, StoreInfoDelegate delegate) {
		initClient();
		String	query = mSearchWithIds;
		
		ArrayList<String>	aList = new ArrayList<String>();
		
		for (StoreInfo si : mSelectedStoreInfoList)
			aList.add(si.id());
		
		query = query.replace("%ids%", TextUtils.join(",", aList));
		
		Request request = new Request.Builder().get().url(query).build();
		mClient.newCall(request).enqueue(new Callback() {
			private StoreInfoDelegate	mDelegate = delegate;
			private int					mTag = tag;
			
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onInfoLoadFailed(error.getLocalizedMessage(), HttpURLConnection.HTTP_UNAVAILABLE, mTag);
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					InputStream stream = new ByteArrayInputStream(resp.body().bytes());
					new PopulateStoreInfoTask(mDelegate, mTag).execute(stream);
				} else {					
					if (mDelegate != null)
						mDelegate.onInfoLoadFailed("Server error", resp.code(), mTag);
				}
			}
		});

	}	
	
	/**
	 * Shared by the four store searches. It parses like loadStoreInfo but passes the HTTP status
	 * message, not "Server error", on a non-2xx reply.
	 */
	private void runSearchStoreRequest(Context ctx, String url, StoreInfoDelegate delegate, int tag) {
		Request request = new Request.Builder().get().url(url).build();
		mClient.newCall(request).enqueue(new Callback() {
			StoreInfoDelegate	mDelegate = delegate;
			private int			mTag = tag;
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onInfoLoadFailed(error.getLocalizedMessage(), HttpURLConnection.HTTP_UNAVAILABLE, mTag);
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					InputStream stream = new ByteArrayInputStream(resp.body().bytes());
					new PopulateStoreInfoTask(mDelegate, mTag).execute(stream);
				} else {
					if (mDelegate != null)
						mDelegate.onInfoLoadFailed(resp.message(), resp.code(), mTag);
				}
			}
		});		
	}
	
	/**
	 * The coordinates are inserted with String.valueOf(double); a latitude of 43.5 becomes "43.5".
	 */
	public void searchStoreByGps(Context ctx, Location location, StoreInfoDelegate delegate, int tag) {
		initClient();
		runSearchStoreRequest(ctx, mSearchByGps.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude())), delegate, tag);
	}
	
	/**
	 * The city is URL-encoded as UTF-8 before replacing %city%, so a space becomes "+". Every Java
	 * runtime supports UTF-8, so the empty catch does not run in practice; if it did, the
	 * placeholder would stay in the URL.
	 */
	public void searchStoreByCity(Context ctx, Location location, String city, StoreInfoDelegate delegate, int tag) {
		initClient();
		String	url = mSearchByCity.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));
		try {
			url = url.replace("%city%", URLEncoder.encode(city, "UTF-8"));
		} catch (UnsupportedEncodingException e) {}
		runSearchStoreRequest(ctx, url, delegate, tag);
	}
	
	/**
	 * Same as searchStoreByCity, with the postal code encoded into %postalcode%.
	 */
	public void searchStoreByPostalCode(Context ctx, Location location, String postalCode, StoreInfoDelegate delegate, int tag) {
		initClient();
		String	url = mSearchByPostalCode.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));
		try {
			url = url.replace("%postalcode%", URLEncoder.encode(postalCode, "UTF-8"));
		} catch (UnsupportedEncodingException e) {}
		runSearchStoreRequest(ctx, url, delegate, tag);
	}
	
	/**
	 * Same pattern with the encoded name in %name%. The final URL is logged at verbose level
	 * before sending.
	 */
	public void searchStoreByName(Context ctx, Location location, String name, StoreInfoDelegate delegate, int tag) {
		initClient();
		String url = mSearchByName.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));
		try {
			url = url.replace("%name%", URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {}
		
		Log.v("Requesting URL", url);
		
		runSearchStoreRequest(ctx, url, delegate, tag);
	}
	
	
	/**
	 * True only for a non-null, non-empty template. loadServices calls replace on the template, so
	 * callers check this first.
	 */
	public boolean canLoadServices() {
		if (mLoadServices == null)
			return false;
		return !mLoadServices.isEmpty();
	}
	
	/**
	 * Replaces %id% with the store id and collects the text of every name element under every row
	 * element, in document order. An error element stops parsing. When its grandchild has no
	 * attributes, the method returns without calling the delegate.
	 */
	public void loadServices(Context ctx, StoreInfo store, StoreLanguagesAndServicesDelegate delegate) {
		initClient();
		String query = mLoadServices.replace("%id%", store.id());
		Log.i("pharmacy", query);
		
		Request request = new Request.Builder().get().url(query).build();
		mClient.newCall(request).enqueue(new Callback() {
			StoreLanguagesAndServicesDelegate mDelegate = delegate;
			
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onStoreServicesFailed(error.getLocalizedMessage());
				
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					ArrayList<String>	myList = new ArrayList<String>();

					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder	builder = factory.newDocumentBuilder();
						Document document = builder.parse(new ByteArrayInputStream(resp.body().bytes()));
						NodeList errors = document.getElementsByTagName("error");
						if (errors.getLength() > 0) {
							NamedNodeMap attribs = errors.item(0).getFirstChild().getFirstChild().getAttributes();
							if (attribs != null) {
								String errMsg = attribs.getNamedItem("error").getNodeValue();
								if (mDelegate != null)
									mDelegate.onStoreServicesFailed(errMsg);
							}
							return;
						}
						NodeList rowNodes = document.getElementsByTagName("row");
						for (int i = 0; i < rowNodes.getLength(); ++i) {
							Node node = rowNodes.item(i);
							NodeList itemList = ((Element)node).getElementsByTagName("name");
							for (int j = 0; j < itemList.getLength(); ++j) {
								// A name element with no text child makes getFirstChild return
								// null. The resulting exception is reported through
								// onStoreServicesFailed.
								myList.add(itemList.item(j).getFirstChild().getNodeValue());
							}
						}
						if (mDelegate != null)
							mDelegate.onStoreServicesLoaded(myList);

					} catch (Exception e) {
						if (mDelegate != null)
							mDelegate.onStoreServicesFailed(e.getLocalizedMessage());
					}

				} else {
					if (mDelegate != null)
						mDelegate.onStoreServicesFailed(resp.message());
				}
				
			};
		});
		
	}
	

	/**
	 * Same rule as canLoadServices, applied to the languages template.
	 */
	public boolean canLoadLanguages() {
		if (mLoadLanguages == null)
			return false;
		return !mLoadLanguages.isEmpty();
	}
	
	/**
	 * Same parsing as loadServices, reported through the language callbacks of the same delegate
	 * type.
	 */
	public void loadLanguages(Context ctx, StoreInfo store, StoreLanguagesAndServicesDelegate delegate) {
		initClient();
		String query = mLoadLanguages.replace("%id%", store.id());
		Log.i("pharmacy", query);
		
		Request request = new Request.Builder().get().url(query).build();
		mClient.newCall(request).enqueue(new Callback() {
			private StoreLanguagesAndServicesDelegate mDelegate = delegate;
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onStoreLanguagesFailed(error.getLocalizedMessage());
				
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					ArrayList<String>	myList = new ArrayList<String>();

					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder	builder = factory.newDocumentBuilder();
						Document document = builder.parse(new ByteArrayInputStream(resp.body().bytes()));
						NodeList errors = document.getElementsByTagName("error");
						if (errors.getLength() > 0) {
							NamedNodeMap attribs = errors.item(0).getFirstChild().getFirstChild().getAttributes();
							if (attribs != null) {
								String errMsg = attribs.getNamedItem("error").getNodeValue();
								if (mDelegate != null)
									mDelegate.onStoreLanguagesFailed(errMsg);
							}
							return;
						}
						NodeList rowNodes = document.getElementsByTagName("row");
						for (int i = 0; i < rowNodes.getLength(); ++i) {
							Node node = rowNodes.item(i);
							NodeList itemList = ((Element)node).getElementsByTagName("name");
							for (int j = 0; j < itemList.getLength(); ++j) {
								myList.add(itemList.item(j).getFirstChild().getNodeValue());
							}
						}
						if (mDelegate != null)
							mDelegate.onStoreLanguagesLoaded(myList);

					} catch (Exception e) {
						if (mDelegate != null)
							mDelegate.onStoreLanguagesFailed(e.getLocalizedMessage());
					}

				} else {
					if (mDelegate != null)
						mDelegate.onStoreLanguagesFailed(resp.message());
				}
				
			}
		});		
	}

	/**
	 * An empty list returns at once, and the listener is never called. Each store's phoneAsStoreId
	 * is followed by a comma, and the last comma is deleted, so "A" and "B" become "A,B".
	 * handleError clears mListener, and the success path clears it too, so the listener gets at
	 * most one callback.
	 */
	public void getStoreOptions(Context ctx, ArrayList<StoreInfo> list, OnStoreOptionsListener l) {
		if (list.size() == 0)
			return;

		initClient();
		StringBuilder sb = new StringBuilder();
		for (StoreInfo si : list) {
			sb.append(si.phoneAsStoreId());
			sb.append(',');
		}
		sb.deleteCharAt(sb.length() - 1);

		String query = "https://stores.service.example/centralprofile/getstoreoptions.php?storephone=" + sb.toString();
		Log.i("Pharmacy", "Request store options: " + query);
		Request request = new Request.Builder().get().url(query).build();

		mClient.newCall(request).enqueue(new Callback() {
			private OnStoreOptionsListener mListener = l;

			private void handleError(String error) {
				if (mListener != null) {
					mListener.onStoreOptions(null, error);
					mListener = null;
				}
			}

			@Override
			public void onFailure(Call call, IOException error) {
				handleError(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					try {
						byte[] data = resp.body().bytes();

						// The body is read into an array once because an OkHttp response body can
						// be consumed only once, and it is needed both for the log and for
						// parsing.
						Log.i("Pharmacy", Helper.streamToString(new ByteArrayInputStream(data)));
						Document document = getXmlDocument(data);

						if (mListener != null)
							mListener.onStoreOptions(document, null);

					} catch (Exception e) {
						handleError(e.getLocalizedMessage());
					}

					mListener = null;
				} else {
					handleError(resp.message());
				}
			}
		});
	}
	
	/**
	 * The offer URL template comes from resources. It is filled with String.format when it
	 * contains "%s", or by plain replacement of "%@" otherwise. An empty template calls the
	 * listener at once, on the caller's thread, with an empty list and sends no request.
	 */
	public void loadOffers(Context ctx, String storePhone, OffersListener l) {
		initClient();
		String query = ctx.getResources().getString(R.string.url_offer_list);
		
		if (query.contains("%s"))
			query = String.format(query, storePhone);
		else if (query.contains("%@"))
			query = query.replace("%@", storePhone);
		
		if (query.isEmpty()) {
			if (l != null)
				l.onOffersLoaded(new ArrayList<Element>(), null);
			return;
		}
		Request request = new Request.Builder().get().url(query).build();

		mClient.newCall(request).enqueue(new Callback() {
			OffersListener mListener = l;

			private void handleError(String error) {
				if (mListener != null) {
					mListener.onOffersLoaded(null, error);
					mListener = null;
				}
			}

			@Override
			public void onFailure(Call call, IOException error) {
				handleError(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					try {
						ArrayList<Element>	offers = new ArrayList<Element>();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder	builder = factory.newDocumentBuilder();
						Document document = builder.parse(new ByteArrayInputStream(resp.body().bytes()));
						Element rootElement = document.getDocumentElement();
						NodeList nodes = rootElement.getChildNodes();
						// Every child of the root element is cast to Element. A whitespace text
						// node between offers would throw, and handleError would report it.
						for (int i = 0; i < nodes.getLength(); ++i) {
							offers.add((Element)nodes.item(i));
						}
						
						if (mListener != null)
							mListener.onOffersLoaded(offers, null);

					} catch (Exception e) {
						handleError(e.getLocalizedMessage());
					}

				} else {
					handleError(resp.message());
				}
			}
		});
	}	

	/**
	 * Runs only while the list is empty, so calling loadConfig again does not duplicate the
	 * entries. The name array sets the count, and address and hours must have at least as many
	 * entries or an index exception is thrown. Shorter phone and email arrays fill the missing
	 * entries with "". Each entry gets a null id.
	 */
	public void fillStoreInfo(String[] name, String[] address, String[] workhours, String[] phone, String[] phoneval, String[] email, String[] emailval) {
		if (mStoreInfoList.isEmpty()) {
			for (int j = 0; j < name.length; ++j) {
				String	n = name[j];
				String	a = address[j];
				String	w = workhours[j];
				String	p = (phone.length > j) ? phone[j] : "";
				String	pv = (phoneval.length > j) ? phoneval[j] : "";
				String	e = (email.length > j) ? email[j] : "";
				String	ev = (emailval.length > j) ? emailval[j] : "";
			
				StoreInfo storeInfo = new StoreInfo(null, n, a, w, p, pv, e, ev);
				mStoreInfoList.add(storeInfo);
			}
		}
	}
	
	/**
	 * No load yet counts as expired. After a load at time t, the check at t + 900000 ms is already
	 * expired, because the test is >=.
	 */
	public boolean isStoreInfoExpired() {
		if (mStoreInfoLoadTime == null)
			return true;
		else {
			Date	currTime = new Date();
			return currTime.getTime() - mStoreInfoLoadTime.getTime() >= ExpireTime;
		}
	}

	/**
	 * Builds a fresh DocumentBuilder with default factory settings for each response. Parse errors
	 * propagate to the caller's catch block.
	 */
	private static Document getXmlDocument(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(data));
	}

	/**
	 * Sends the card and pin saved by the last login and the requested store ids joined by commas
	 * with no trailing comma; ids "1", "2" give "1,2". The reply fills the patient contact fields
	 * and the prescription list and updates matching stores.
	 */
	public void loadStoreList(Context ctx, ArrayList<Store> requestedStores, StoreDelegate delegate) {
		initClient();
		mRequestedStoreList = requestedStores;
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", mCard);
		params.put("pin", mPin);
		params.put("scode", getCode());

		StringBuilder storeBuf = new StringBuilder();
		for (int i = 0; i < requestedStores.size(); ++i) {
			storeBuf.append(requestedStores.get(i).id());
			if (i != requestedStores.size() - 1)
				storeBuf.append(",");
		}
		params.put("store", storeBuf.toString());

		HttpUrl url = getBuilder(hostname() + "Amjaymultigetprofile", params).build();
		// The logged URL has the pin parameter removed. The request itself still carries it.
		Log.i("Pharmacy", url.newBuilder().removeAllQueryParameters("pin").build().toString());
		Request request = new Request.Builder().get().url(url).build();
		mClient.newCall(request).enqueue(new Callback() {
			private StoreDelegate mDelegate = delegate;

			private void handleError(String error) {
				if (mDelegate != null)
					mDelegate.onStoreFailed(error);
			}

			@Override
			public void onFailure(Call call, IOException error) {
				handleError(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					try {
						byte[] data = resp.body().bytes();

						Log.i("Pharmacy", Helper.streamToString(new ByteArrayInputStream(data)));
						Document document = getXmlDocument(data);

						// Each child of a patient element overwrites the email, address and phone,
						// so the last row wins. Non-empty address parts are joined in the order
						// country, province, city, line1, line2, each followed by a space; "X",
						// "Y", "" gives "X Y ".
						NodeList patientNodes = document.getElementsByTagName("patient");
						for (int i = 0; i < patientNodes.getLength(); ++i) {
							NodeList items = patientNodes.item(i).getChildNodes();
							for (int j = 0; j < items.getLength(); ++j) {
								Element elem = (Element) items.item(j);

								mPatientEmail = elem.getAttribute("email");

								StringBuilder addrBuf = new StringBuilder();
								addToAddress(addrBuf, elem.getAttribute("country"));
								addToAddress(addrBuf, elem.getAttribute("province"));
								addToAddress(addrBuf, elem.getAttribute("cityname"));
								addToAddress(addrBuf, elem.getAttribute("line1"));
								addToAddress(addrBuf, elem.getAttribute("line2"));
								mPatientAddress = addrBuf.toString();
								mPatientPhone = elem.getAttribute("phone");

							}
						}

						// Cleared before filling, so the list is replaced rather than appended to.
						// Only prescriptions that pass isValid are kept.
						mPrescriptionList.clear();

						NodeList prescriptionNodes = document.getElementsByTagName("profile");
						for (int i = 0; i < prescriptionNodes.getLength(); ++i) {

							NodeList items = prescriptionNodes.item(i).getChildNodes();
							Prescription presc = null;
							for (int j = 0; j < items.getLength(); ++j) {
								presc = new Prescription((Element) items.item(j));

								if (presc.isValid())
									mPrescriptionList.add(presc);	
							}
							// presc is the last Prescription built from this profile, valid or
							// not. Every following sibling of the profile that is a store element
							// updates the Store with presc's store id from its first child. The
							// walk continues past later profiles to the end of the parent.
							if (presc != null) {
								Node n = prescriptionNodes.item(i);
								while ((n = n.getNextSibling()) != null) {
									if ((n instanceof Element) && ((Element)n).getTagName().equalsIgnoreCase("store")) {
										NodeList itms = ((Element)n).getChildNodes();
										if (itms.getLength() > 0) {
											Element storeElem = (Element)itms.item(0);
											Store workStore = findStoreById(presc.storeId());
											if (workStore != null) {
												workStore.updateStore(storeElem);
											}
												
										}
									}
								}
							}
								
						}

						// Sorted so that index-based access through prescriptionAt is stable.
						// Order results are cleared, so hasBeenOrdered starts fresh for the new
						// list.
						Collections.sort(mPrescriptionList, new PrescriptionComparator());
						clearOrderResult();

						if (mDelegate != null)
							mDelegate.onStoreLoad();

					} catch (Exception e) {
						handleError(e.getLocalizedMessage());
					}
				} else {
					handleError(resp.message());
				}
			}
		});

	}

	/**
	 * An empty list counts as one store. Otherwise every store id is compared with the first; ids
	 * "5","5","7" return false at the third.
	 */
	public boolean isSingleStore(ArrayList<Prescription> list) {
		String storeId;
		if (list.size() == 0)
			return true;
		else
			storeId = list.get(0).storeId();

		for (int i = 1; i < list.size(); ++i) {
			if (list.get(i).storeId().compareTo(storeId) != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Splits the prescriptions into one order request per store and sends them one after another.
	 * It sorts the caller's list in place, then groups runs of consecutive equal store ids; ids
	 * A,A,B give groups [A,A] and [B]. Only consecutive ids merge, so the grouping relies on the
	 * sort placing each store's prescriptions together. Because storeId starts as "", a
	 * prescription with an empty store id that comes before any group is opened joins no group.
	 */
	public void order(Context ctx, ArrayList<Prescription> prescriptions, OrderDelegate delegate, String email, String delAddress, String typeDelivery, String dateDelivery, String timeDelivery, String note) {
		initClient();
		mOrderList.clear();
		mCompletedList.clear();
		mResultList.clear();

		Map<String, String> params = new HashMap<String, String>();
		params.put("id", mCard);
		params.put("pin", mPin);
		params.put("scode", getCode());
		params.put("email", email);
		params.put("deladdress", delAddress);
		params.put("pickdeltime", timeDelivery);
		params.put("pickdeldate", dateDelivery);
		params.put("pickupdelivery", typeDelivery);
		params.put("note", note);

		Collections.sort(prescriptions, new PrescriptionComparator());

		String storeId = "";
		ArrayList<ArrayList<Prescription>> storePresGroups = new ArrayList<ArrayList<Prescription>>();
		ArrayList<Prescription> workStorePresList = null;
		for (int i = 0; i < prescriptions.size(); ++i) {
			Prescription prescription = prescriptions.get(i);

			if (storeId.compareTo(prescription.storeId()) != 0) {
				if (workStorePresList != null)
					storePresGroups.add(workStorePresList);

				workStorePresList = new ArrayList<Prescription>();
			}

			if (workStorePresList != null)
				workStorePresList.add(prescription);

			storeId = prescription.storeId();
		}

		if (workStorePresList != null)
			storePresGroups.add(workStorePresList);

		for (int i = 0; i < storePresGroups.size(); ++i) {
			ArrayList<Prescription> sPres = storePresGroups.get(i);
			StringBuilder rxIds = new StringBuilder();
			String storeID = null;
			for (int j = 0; j < sPres.size(); ++j) {
				Prescription p = sPres.get(j);
				rxIds.append(p.rxId());
				if (j != sPres.size() - 1)
					rxIds.append(",");

				storeID = p.storeId();
			}

			// Each order gets a copy of the shared parameters plus its store id and its rx ids
			// joined by commas. The Store comes from findStoreById and is null for a store that
			// login did not return.
			if (storeID != null) {
				Map<String, String> map = new HashMap<String, String>(params);
				map.put("store", storeID);
				map.put("rxids", rxIds.toString());
				OrderInfo orderInfo = new OrderInfo(instance().findStoreById(storeID), map);
				for (Prescription p : sPres)
					orderInfo.addPrescription(p);
				mOrderList.add(orderInfo);
			}
		}

		// With no groups, sendOrderQuery returns without a request, and the delegate is never
		// called.
		sendOrderQuery(ctx, delegate);
	}

	/**
	 * Builds a plain-text message with CRLF line breaks and POSTs it as a form together with scode
	 * and a subject type. The pharmacy name and phone lines appear only when both storeName and
	 * storePhone are non-null, and the same test switches subject_type from "refill" to
	 * "transfer". Success requires the reply body to equal "ok" ignoring case; any other body is
	 * passed to onRefillFailed as the message.
	 */
	public void refillByEmail(Context ctx, RefillDelegate delegate, StoreInfo toStore, String storeName, String storePhone, String patient, String patientEmail, String patientPhone, String drugList, String note) {
		initClient();
		StringBuilder body = new StringBuilder();
		
		body.append("To pharmacy: ");
		body.append(toStore.name());
		body.append(", ");
		body.append(toStore.phone());
		body.append("\r\n");
		
		if (storeName != null && storePhone != null) {
			body.append("Pharmacy name: ");
			body.append(storeName);
			body.append("\r\n");
			body.append("Pharmacy phone: ");
			body.append(storePhone);
			body.append("\r\n");
		}
		
		body.append("Name: ");
		body.append(patient);
		body.append("\r\n");
		body.append("Phone: ");
		body.append(patientPhone);
		body.append("\r\n");
		body.append("Email: ");
		body.append(patientEmail);
		body.append("\r\n");
		
		body.append("Drugs: ");
		body.append(drugList);
		body.append("\r\n");
		
		body.append("Notes: ");
		body.append(note);
		
		mRefillList.clear();

		
		Map<String, String> params = new HashMap<String, String>();
		params.put("scode", getCode());
		params.put("message", body.toString());
		
		String emailType = "refill";
		if (storeName != null && storePhone != null)
			emailType = "transfer";
		
		params.put("subject_type", emailType);

		FormBody.Builder formBuilder = new FormBody.Builder();
		for (String key : params.keySet())
			formBuilder.add(key, params.get(key));		
		
		Request request = new Request.Builder().post(formBuilder.build()).url("https://mail.service.example/send_email_from_pharmacy_app/send_mail.php").build();

		mClient.newCall(request).enqueue(new Callback() {
			private RefillDelegate mDelegate = delegate;
			@Override
			public void onFailure(Call call, IOException error) {
				if (mDelegate != null)
					mDelegate.onRefillFailed(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					String answer = new String(resp.body().bytes());
					if (mDelegate != null) {
						if (answer.compareToIgnoreCase("ok") == 0)
							mDelegate.onRefillFinished();
						else
							mDelegate.onRefillFailed(answer);
					}
				} else {
					if (mDelegate != null) {
						mDelegate.onRefillFailed(resp.message());
					}
				}
			}
		});
	}
	
	/**
	 * Clears all order and refill state and remembers rxNums for copyRxNumsToResult. It then sends
	 * the numbers comma-joined with the contact and delivery parameters; this request sends no
	 * card or pin. The full URL is logged.
	 */
	public void refill(Context ctx, RefillDelegate delegate, String storeTelephone, String email, String phone, ArrayList<String> rxNums, String typeDelivery, String rxDate, String rxNumber, String note) {
		initClient();
		mOrderList.clear();
		mCompletedList.clear();
		mResultList.clear();
		mRxNumList = rxNums;
		mRefillList.clear();

		Map<String, String> params = new HashMap<String, String>();
		params.put("scode", getCode());
		params.put("email", email);
		params.put("pdel", typeDelivery);
		params.put("note", note);
		params.put("storetelephone", storeTelephone);
		params.put("telephone", phone);

		StringBuilder rxNumBuf = new StringBuilder();
		for (int i = 0; i < rxNums.size(); ++i) {
			rxNumBuf.append(rxNums.get(i));
			if (i != rxNums.size() - 1)
				rxNumBuf.append(",");
		}
		params.put("rxnums", rxNumBuf.toString());

		HttpUrl url = getBuilder(hostname() + "Amjayorderbyrxnum", params).build();
		Log.i("Pharmacy", url.toString());
		Request request = new Request.Builder().get().url(url).build();
		mClient.newCall(request).enqueue(new Callback() {
			private RefillDelegate	mDelegate = delegate;
			
			private void handleError(String error) {
				try {
					if (mDelegate != null)
						mDelegate.onRefillFailed(error);
				} catch (Exception e) {
					Log.e("Pharmacy", e.getMessage());
				}
			}

			@Override
			public void onFailure(Call call, IOException error) {
				handleError(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					try {
						Document document = getXmlDocument(resp.body().bytes());
						NodeList errors = document.getElementsByTagName("error");
						if (errors.getLength() > 0) {
							NamedNodeMap attribs = errors.item(0).getFirstChild().getFirstChild().getAttributes();
							if (attribs != null) {
								String errMsg = attribs.getNamedItem("error").getNodeValue();
								if (mDelegate != null)
									mDelegate.onRefillFailed(errMsg);
							}
						} else {
							// One RefillResult per row under each orderitems element. The drug
							// name is decoded with Html.fromHtml, so "&amp;" becomes "&". A result
							// counts as failed unless its status is exactly "Ordered", compared
							// case-sensitively.
							NodeList rxs = document.getElementsByTagName("orderitems");
							for (int i = 0; i < rxs.getLength(); ++i) {
								NodeList items = ((Element) rxs.item(i)).getElementsByTagName("row");
								for (int j = 0; j < items.getLength(); ++j) {
									Element rx = (Element) items.item(j);
									String number = rx.getAttribute("rxnumber");
									String name = rx.getAttribute("drugname");
									String status = rx.getAttribute("status");

									RefillResult refillResult = new RefillResult();
									refillResult.setName(Html.fromHtml(name).toString());
									refillResult.setNumber(number);

									refillResult.setFailed(status.compareTo("Ordered") != 0 ? true : false);
									refillResult.setMessage(rx.getAttribute("message"));

									mRefillList.add(refillResult);
								}
							}

							if (mDelegate != null)
								mDelegate.onRefillFinished();
						}
					} catch (Exception e) {
						// When the reply cannot be parsed, every requested number is recorded as
						// failed, so the result list is filled before onRefillFailed runs.
						copyRxNumsToResult();
						handleError(e.getLocalizedMessage());
					}
				} else {
					handleError(resp.message());
				}
			}
		});

	}
	
	
	/**
	 * The number of '$' characters chooses the format arguments. Three means card, pin and rxid;
	 * four means card, pin, rxnumber and rxid. Any other count sends nothing and calls no
	 * delegate. The caller supplies the template.
	 */
	public void loadDrugInfo(Context ctx, DrugInfoLoadDelegate delegate, String query, String rxnumber, int rxid) {
		String		loadQ = query;
		int	dollarCount = countOccurrences(query, '$') ;
		
		if (dollarCount == 3)
			loadQ = String.format(query, mCard, mPin, rxid);
		else if (dollarCount == 4)
			loadQ = String.format(query, mCard, mPin, rxnumber, rxid);
		else loadQ = "";
		
		if (loadQ.length() == 0)
			return;

		Request request = new Request.Builder().get().url(loadQ).build();

		mClient.newCall(request).enqueue(new Callback() {
			private DrugInfoLoadDelegate mDelegate = delegate;

			private void handleError(String error) {
				try {
					if (mDelegate != null)
						mDelegate.onDrugInfoFailed(error);
				} catch (Exception e) {
					Log.e("Pharmacy", e.getMessage());
				}
			}

			@Override
			public void onFailure(Call call, IOException error) {
				handleError(error.getLocalizedMessage());
			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				if (resp.isSuccessful()) {
					try {
						Document document = getXmlDocument(resp.body().bytes());
                        String errMsg = null;

						mDrugInfo = new ArrayList<DrugInfo>();
						
						Element rootElement = document.getDocumentElement();
						if (rootElement != null) {
							// The counselling rows are read from the first counselling element
							// only. When there is none and the root itself is an error element,
							// the message is the "error" attribute of the root's first grandchild.
							NodeList items = rootElement.getElementsByTagName("counselling");
							if (items != null) {
								if (items.getLength() != 0) {
									NodeList rows = ((Element)items.item(0)).getElementsByTagName("row");
									if (rows != null) {
										for (int i = 0; i < rows.getLength(); ++i) {
											Element row = (Element) rows.item(i);
											mDrugInfo.add(Data.this.new DrugInfo(row));
										}
									}
								}
								else if (rootElement.getTagName().equals("error")) {
                                    if (rootElement.getChildNodes().getLength() > 0) {
                                        Element errElement = (Element) rootElement.getChildNodes().item(0);
                                        if (errElement != null && errElement.getChildNodes().getLength() > 0)
                                            errMsg = ((Element)errElement.getChildNodes().item(0)).getAttribute("error");
                                    }
                                }
							}
						}
						// onDrugInfoLoaded needs at least one row and no error message. An empty
						// result without an error reports the fixed "No drug info found" text, and
						// with a null delegate neither callback is called.
						if (mDelegate != null)
                            if (!mDrugInfo.isEmpty() && errMsg == null)
						    mDelegate.onDrugInfoLoaded();
                            else {
                                handleError(errMsg == null ? "No drug info found, sorry." : errMsg);}
					} catch (Exception e) {
						handleError(e.getLocalizedMessage());
					}
				} else {
					handleError(resp.message());
				}
			}
		});
	}
	
	
	/**
	 * Scales the photo so that its longer side is MaxImageSize, keeping the aspect ratio.
	 * 3000x2000 gives mult 3.0 and 1000x666, the height truncated from 666.67; 1500x4000 gives
	 * mult 4.0 and 375x1000. Images within 1000x1000 are sent at their own size. The JPEG at
	 * quality 99 goes as a multipart form part, and scode travels in a custom header.
	 */
	public void uploadRxImage(Context ctx, String storeTelephone, String patient, String patientPhone, String note, Bitmap image, UploadRxImageDelegate delegate) {
		try {
	
		 if (image.getWidth() > MaxImageSize || image.getHeight() > MaxImageSize) {
			 int	nw = MaxImageSize;
			 int	nh = MaxImageSize;
			
		 if (image.getWidth() > image.getHeight()) {
			 float	mult = (float)image.getWidth() / MaxImageSize;

			 nw = MaxImageSize;
			 nh = (int)(image.getHeight() / mult);
		 } else {
			 float mult = (float)image.getHeight() / MaxImageSize;

			 nw = (int)(image.getWidth() / mult);
			 nh = MaxImageSize;
		 }
			
		image = Bitmap.createScaledBitmap(image, nw, nh, true);
		 }
		
		// Compression and form building happen on the caller's thread. An exception here, or a
		// null image above, is reported synchronously through the outer catch.
		ByteArrayOutputStream	stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 99, stream);
		byte[] imageData = stream.toByteArray();		
		initClient();

		MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		builder.addFormDataPart("storetelephone", storeTelephone);
		builder.addFormDataPart("patname", patient);
		builder.addFormDataPart("phone", patientPhone);
		builder.addFormDataPart("Note", note);
		builder.addFormDataPart("file_contents", "userfile.jpg", RequestBody.create(MEDIA_TYPE_JPEG, imageData));

		
		Request request = new Request.Builder().addHeader("X-erefill-args", "scode=" + getCode()).url("https://upload.service.example:80/getnewrx").post(builder.build()).build();
		mClient.newCall(request).enqueue(new Callback() {
				private UploadRxImageDelegate mDelegate = delegate;
			
				private void handleError(String error) {
					try {
						if (mDelegate != null)
							mDelegate.onRxImageFailed(error);
					} catch (Exception e) {
						Log.e("Pharmacy", e.getLocalizedMessage());
					}
				}
				
				@Override
				public void onFailure(Call call, IOException error) {
					handleError(error.getLocalizedMessage());
				}

				@Override
				public void onResponse(Call call, Response	resp) throws IOException {
					
					// The upload counts as successful if any newrxitems element contains at least
					// one row element.
					boolean	uploaded = false;
					if (resp.isSuccessful()) {
							
					try {

						byte[] data = resp.body().bytes();
						if (data == null) {
							handleError("No response data");
							return;
						}
						
						Log.d("Pharmacy", new String(data));
						Document document = getXmlDocument(data);
						Element	elem = document.getDocumentElement();
						
						NodeList	newrxitems = elem.getElementsByTagName("newrxitems");
						for (int i = 0; i < newrxitems.getLength(); ++i) {
							NodeList newRxNode = ((Element)newrxitems.item(i)).getElementsByTagName("row");
							uploaded = uploaded || newRxNode.getLength() > 0;
						}
						
					
						if (mDelegate != null) {
							if (uploaded)
								mDelegate.onRxImageUploaded();
							else {
								// error
								NodeList	nodes = elem.getElementsByTagName("row");
								// Every row in the document is checked, so the error attribute of
								// the last row that has one becomes the message. With none, a
								// generic retry text is used.
								String		errorMessage = null;
								for (int i = 0; i < nodes.getLength(); ++i) {
									Element rowElem = (Element)nodes.item(i);
									if (rowElem.hasAttribute("error"))
										errorMessage = rowElem.getAttribute("error");
								}
								
								handleError((errorMessage != null) ? "Server error: " + errorMessage : "No luck in sending photo. Please try again later.");
							}
						}
					} catch (Exception e) {
							handleError(e.getLocalizedMessage());
					} } else {
						handleError(resp.message());
					}						
				}
				
			});
		
			
			
		} catch (Exception e) {
			// Catches failures before the request is enqueued and reports them to the delegate
			// directly. It also logs them.
			if (delegate != null)
				delegate.onRxImageFailed(e.getLocalizedMessage());
			Log.e("Pharmacy", e.getLocalizedMessage());
		}
	}
	
	/**
	 * URL.getFile returns the path plus any query, and the text after its last '/' becomes the
	 * file name, so "/offers/sale.pdf" saves as "sale.pdf" in the public Downloads directory. An
	 * existing file with that name is overwritten. A malformed URL is only logged, and the
	 * delegate is never called.
	 */
	public void downloadOffer(Context ctx, String url, DownloadFileDelegate delegate) {
		try {
			URL offerUrl = new URL(url);
			String fileName = offerUrl.getFile();
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
			final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
			
			Request request = new Request.Builder().get().url(url).build();

			mClient.newCall(request).enqueue(new Callback() {
				private DownloadFileDelegate mDelegate = delegate;
				private File mFile = file;
				
				private void handleError(String error) {
					try {
						if (mDelegate != null)
							mDelegate.onDownloadFinished(null, error);
					} catch (Exception e) {
						Log.e("Pharmacy", e.getMessage());
					}
				}
				
				@Override
				public void onFailure(Call call, IOException error) {
					handleError(error.getLocalizedMessage());
				}

				@Override
				public void onResponse(Call call, Response resp) throws IOException {
					if (resp.isSuccessful()) {
						// Try-with-resources closes the file even when the write fails. A write
						// error is reported and returns before the success callback.
						try (FileOutputStream out = new FileOutputStream(mFile.getAbsolutePath())) {
							out.write(resp.body().bytes());
						} catch (IOException e) {
							handleError(e.getLocalizedMessage());
							return;
						}

						try {
							if (mDelegate != null)
								mDelegate.onDownloadFinished(mFile, null);
						} catch (Exception e) {
							Log.e("Pharmacy", e.getMessage());
						}
					} else {
						handleError(resp.message());
					}
				}
			});
			
			
		} catch (MalformedURLException  e) {
			Log.e("Pharmacy", e.getMessage());
		}
	}

	/**
	 * Registers or deactivates a push token, with active set to "true" or "false". The reply is
	 * only logged, and no caller is told the outcome.
	 */
	public void manageRegToken(Context ctx, String tokenString, boolean enable) {
		initClient();

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("build", "release");
			params.put("token", tokenString);			
			params.put("type", "android");
			params.put("bundle_id", "com.evrira.pharmacy.liberty_client");
			params.put("active", enable ? "true" : "false");

			String query = "http://push.service.example/chain/receive_token.php";
			HttpUrl url = getBuilder(query, params).build();
			Request	request = new Request.Builder().get().url(url).build();
			mClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException error) {
					Log.e("Pharmacy", error.getMessage());
				}

				@Override
				public void onResponse(Call call, Response resp) throws IOException {
					try {
						if (resp.isSuccessful()) {
							Log.i("Pharmacy", "Reg token is uploaded. Answer: " + new String(resp.body().bytes()));
						}
					} catch (Exception e) {
						Log.e("Pharmacy", e.getMessage());
					}
				}
			});
		} catch (Exception e) {
			Log.e("Pharmacy", e.toString());
		}
	}

	/**
	 * Exact, case-sensitive match on id, returning the first match or null. A null storeId throws
	 * inside compareTo as soon as the list is non-empty.
	 */
	public Store findStoreById(String storeId) {
		for (int i = 0; i < mStoreList.size(); ++i) {
			if (mStoreList.get(i).id().compareTo(storeId) == 0) {
				return mStoreList.get(i);
			}
		}

		return null;
	}
	
	/**
	 * Case-insensitive search over the full store info list. Entries with a null id, such as those
	 * built by fillStoreInfo, never match.
	 */
	public StoreInfo findStoreInfo(Store s) {
		String storeId = s.id();
		for (StoreInfo si : mStoreInfoList) {
			if (si.id() != null && si.id().equalsIgnoreCase(storeId))
				return si;
		}
		
		return null;
	}
	
	/**
	 * Same match as findStoreInfo, but always over the selected list, whatever the source type.
	 */
	public StoreInfo findSelectedStoreInfo(Store s) {
		String storeId = s.id();
		
		for (StoreInfo si : mSelectedStoreInfoList) {
			if (si.id() != null && si.id().equalsIgnoreCase(storeId))
				return si;
		}
		
		return null;		
	}

	/** The position of the store with this one's id in getSelectedStoreInfoList(), or -1. */
	public int indexOfSelectedStoreInfo(StoreInfo store) {
		ArrayList<StoreInfo> list = getSelectedStoreInfoList();
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).id() != null && list.get(i).id().equalsIgnoreCase(store.id()))
				return i;
		}
		
		return -1;
	}

	/**
	 * Position in the login store list, or -1 when the store is not there.
	 */
	public int indexOfStore(Store s) {
		return mStoreList.indexOf(s);
	}

	/**
	 * Sends only the first pending order. Its callback moves that order to mCompletedList and
	 * calls this method again for the next one, so one request is in flight at a time.
	 * onOrderFinished fires once, after the last order. For two orders where A fails and B
	 * succeeds, mCompletedList ends as [A, B], with A marked failed.
	 */
	private void sendOrderQuery(Context ctx, OrderDelegate delegate) {
		if (mOrderList.isEmpty())
			return;

		initClient();

		HttpUrl url = getBuilder(hostname() + "Amjayorderrx", mOrderList.get(0).params()).build();

		Request request = new Request.Builder().get().url(url).build();

		mClient.newCall(request).enqueue(new Callback() {
			private OrderDelegate mDelegate = delegate;
			private Context mContext = ctx;

			private void handleError(String error) {
				// Checked because the list may already be empty when an exception is raised after
				// the head was removed.
				if (mOrderList.size() > 0) {
					OrderInfo oi = mOrderList.get(0);
					oi.setFailed(true);
					oi.setErrorMessage(error);
					mOrderList.remove(oi);
					mCompletedList.add(oi);
					oi.fillResultList(mResultList);
				}
				sendNextOrFinish();
			}

			private void sendNextOrFinish() {
				if (mOrderList.size() > 0)
					sendOrderQuery(mContext, mDelegate);
				else {
					// The context is dropped once the chain ends, so the callback keeps no
					// reference to it.
					mContext = null;
					if (mDelegate != null)
						mDelegate.onOrderFinished(mCompletedList);
				}
			}

			@Override
			public void onFailure(Call call, IOException error) {
				handleError(error.getMessage());

			}

			@Override
			public void onResponse(Call call, Response resp) throws IOException {
				try {
					if (resp.isSuccessful()) {
						Document document = getXmlDocument(resp.body().bytes());

						// The head order is read before parsing the rows. An error element marks
						// it failed and adds its entries through fillResultList; otherwise each
						// row under rxs becomes an OrderResult tagged with this order's store.
						OrderInfo oi = mOrderList.get(0);
						NodeList errors = document.getElementsByTagName("error");
						if (errors.getLength() > 0) {
							NamedNodeMap attribs = errors.item(0).getFirstChild().getFirstChild().getAttributes();
							if (attribs != null) {
								String errMsg = attribs.getNamedItem("error").getNodeValue();
								oi.setErrorMessage(errMsg);
								oi.setFailed(true);
								oi.fillResultList(mResultList);
							}
						} else {
							NodeList rxs = document.getElementsByTagName("rxs");
							for (int i = 0; i < rxs.getLength(); ++i) {
								NodeList items = ((Element) rxs.item(i)).getElementsByTagName("row");
								for (int j = 0; j < items.getLength(); ++j) {
									OrderResult orderResult = new OrderResult((Element) items.item(j));
									orderResult.setStore(oi.store());
									mResultList.add(orderResult);
								}
							}
						}					
						
						// The order is moved to the completed list before the next request starts,
						// so the next call to sendOrderQuery sees the following order at index 0.
						mCompletedList.add(oi);
						mOrderList.remove(oi);
						sendNextOrFinish();

					} else {
						handleError(resp.message());
					}
				} catch (Exception e) {
					handleError(e.getMessage());
				}
			}
		});
	}

	/**
	 * Every endpoint is appended to this. A server value such as "host" yields
	 * "host/Amjaygetlogin" for login.
	 */
	public String hostname() {
		return mServer + "/";
	}

	/**
	 * Skips empty or null parts and puts a space after each part it appends, so the address keeps
	 * one trailing space.
	 */
	private void addToAddress(StringBuilder buf, String field) {
		if (field != null && field.length() > 0) {
			buf.append(field);
			buf.append(" ");
		}
	}
	
	/**
	 * Requires mRxNumList to be set; refill sets it before its request starts. Each number becomes
	 * a failed RefillResult with no name or message.
	 */
	private void copyRxNumsToResult() {
		mRefillList.clear();
		
		for (int i = 0; i < mRxNumList.size(); ++i) {
			RefillResult	res = new RefillResult();
			res.setNumber(mRxNumList.get(i));
			res.setFailed(true);
			mRefillList.add(res);
		}
		
	}

	public int storesCount() {
		return mStoreList.size();
	}

	public Store storeAt(int index) {
		return mStoreList.get(index);
	}

	public int prescriptionCount() {
		return mPrescriptionList.size();
	}

	/**
	 * On an empty list this returns a placeholder built from a null element instead of throwing.
	 * On a non-empty list an out-of-range index still throws.
	 */
	public Prescription prescriptionAt(int index) {
		if (mPrescriptionList.size() == 0)
			return new Prescription(null);

		return mPrescriptionList.get(index);
	}

	public int indexOfPrescription(Prescription p) {
		return mPrescriptionList.indexOf(p);
	}

	public int orderCount() {
		return mResultList.size();
	}

	public OrderResult orderAt(int index) {
		return mResultList.get(index);
	}

	public String patientEmail() {
		return mPatientEmail;
	}

	public String patientAddress() {
		return mPatientAddress;
	}

	public String patientPhone() {
		return mPatientPhone;
	}

	
	public int refillCount() {
		return mRefillList.size();
	}
	
	public RefillResult getRefillResult(int index) {
		return mRefillList.get(index);
	}
	
	
	/**
	 * Returns the first prescription with this rx number. Its trade name is used when non-empty,
	 * otherwise the generic name, and "" when nothing matches.
	 */
	public String findDrugnameByRxnumber(String rxnumber) {
		for (Prescription p : mPrescriptionList) {
			if (p.rxnumber().compareTo(rxnumber) == 0) {
				if (p.tradename().length() > 0)
                    return p.tradename();
                else
                    return p.genericname();
			}
		}

		return "";
	}

	/**
	 * Case-insensitive match against the rx numbers of the last order results. A null rxNum
	 * returns false.
	 */
	public boolean hasBeenOrdered(String rxNum) {
		if (mResultList != null && rxNum != null) {
			for (OrderResult orderResult : mResultList) {
				if (orderResult.rxnumber().equalsIgnoreCase(rxNum))
					return true;
			}
		}
		
		return false;
	}
	
	public void clearOrderResult() {
		if (mResultList != null)
			mResultList.clear();
	}
	
	/**
	 * Counts prescriptions whose store id equals the given value ignoring case, skipping null
	 * store ids.
	 */
	public int findNumberOfPrescriptionsForStore(String storePhone) {
		int count = 0;
		
		for (Prescription p : mPrescriptionList) {
			if (p.storeId() != null && p.storeId().equalsIgnoreCase(storePhone)) {
				++count;
			}
		}
		
		return count;
	}

	public ArrayList<Store> getRequestedStoreList() {
		return mRequestedStoreList;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String mCode) {
		this.mCode = mCode;
	}

	public String getServer() {
		return mServer;
	}

	public void setServer(String server) {
		this.mServer = server;
	}

	public boolean hasToAcceptAgreement() {
		return mHasToAcceptAgreement;
	}

	public boolean hasToChangePin() {
		return mHasToChangePin;
	}

	public String getProposedPin() {
		return mProposedPin;
	}

	public void setProposedPin(String pin) {
		mProposedPin = pin;
	}	
	
	public ArrayList<DrugInfo> getDrugInfo() {
		return mDrugInfo;
	}

	/**
	 * Counts 404 retries inside one timer run. Each run resets it to 0.
	 */
	private int m404Counter = 0;
	
	private Timer mRefreshStoreListTimer = null;
	
	/**
	 * Creates one Timer whose task first runs immediately and then every ExpireTime, on the
	 * Timer's own thread. Calling this again while the timer exists does nothing. With the Dynamic
	 * source it reloads all stores, saves them with setStoreInfoList, caches them under "AllStore"
	 * and broadcasts ACTION_STOREINFO_LOADED.
	 */
	public void setAutoRefreshStoreList(final Context appContext) {
		if (mRefreshStoreListTimer == null) {
			TimerTask timerTask = new TimerTask() {
				public void run() {
					if (AppConfig.getStoreInfoSource(appContext) == StoreInfo.SourceType.Dynamic) {
						m404Counter = 0;
						loadStoreInfo(appContext, 0, new StoreInfoDelegate() {
							public void onInfoLoaded(ArrayList<StoreInfo> list, int tag) {
								setStoreInfoList(list);
								AppCache.saveStores(appContext, "AllStore", 315360000, list);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent().setAction(ACTION_STOREINFO_LOADED).putExtra("status", 0));
							}

							public void onInfoLoadProgress(StoreInfo si, int tag) {
								
							}

							public void onInfoLoadFailed(String message, int code, int tag) {
								// A 404 is retried up to three times with the same delegate. The
								// counter goes 0 to 1, 2, 3, and the fourth 404 is broadcast, so
								// at most four requests go out per run.
								if (code == HttpURLConnection.HTTP_NOT_FOUND && m404Counter < 3) {
									++m404Counter;
									loadStoreInfo(appContext, 0, this);
									return;
								}
								
								Intent	i = new Intent();
								// A code of 0, which PopulateStoreInfoTask uses for an error
								// element in the reply, becomes -1, so status 0 always means
								// success.
								i.setAction(ACTION_STOREINFO_LOADED).putExtra("status", code != 0 ? code : -1).putExtra("message", message);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
							}
						});	
					} else if (AppConfig.getStoreInfoSource(appContext) == StoreInfo.SourceType.DynamicWithLocation) {
						// With the DynamicWithLocation source only the selected stores are
						// refreshed, replaced and cached. A failure broadcasts a status with no
						// message extra.
						refreshSelectedStoreInfo(appContext, 0, new StoreInfoDelegate() {
							public void onInfoLoaded(ArrayList<StoreInfo> list, int tag) {
								setSelectedStoreList(list);
								AppCache.saveSelectedStores(appContext, list);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent().setAction(ACTION_SELECTEDINFO_LOADED).putExtra("status", 0));
							}

							public void onInfoLoadProgress(StoreInfo si, int tag) {
								
							}

							public void onInfoLoadFailed(String message, int code, int tag) {
								Intent	i = new Intent();
								i.setAction(ACTION_SELECTEDINFO_LOADED).putExtra("status", code != 0 ? code : -1);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
							}
						});
							
					}
				}
			};
			
			mRefreshStoreListTimer = new Timer();
		 
			// Refresh every 15 minutes
			mRefreshStoreListTimer.scheduleAtFixedRate(timerTask, 0, ExpireTime);
		}
	}
	
	/**
	 * Cancelling stops future runs only. A request already enqueued still completes and can still
	 * broadcast.
	 */
	public void unsetAutoRefreshStoreList(Context ctx) {
		if (mRefreshStoreListTimer != null) {
			mRefreshStoreListTimer.cancel();
			mRefreshStoreListTimer = null;
		}
	}

	/**
	 * One counselling row, read from the "categoryname" and "counseltext" attributes. DOM's
	 * getAttribute returns "" for a missing attribute, so neither field becomes null. It is an
	 * inner class, so it is created through an instance of Data.
	 */
	public class DrugInfo {
		private String mName = null;
		private String mContent = null;

		public DrugInfo(Element elem) {
			mName = elem.getAttribute("categoryname");
			mContent = elem.getAttribute("counseltext");
		}

		public String name() {
			return mName;
		}

		public String content() {
			return mContent;
		}
	}
	
	/**
	 * Parses a store list reply off the UI thread. Each StoreInfo is published as it is built, and
	 * the full list goes to onInfoLoaded when the result is not negative. The result is -1 after a
	 * failure callback, 0 when there is no delegate or the error element has no attributes, and
	 * otherwise the number of rows. In that 0 case the delegate receives an empty list.
	 */
	class PopulateStoreInfoTask extends AsyncTask<InputStream, StoreInfo, Integer> {
		private ArrayList<StoreInfo>	mStoreList = null;
		private StoreInfoDelegate		mDelegate = null;
		private int						mTag = 0;
		
		public PopulateStoreInfoTask(StoreInfoDelegate aDelegate, int tag) {
			mDelegate = aDelegate;
			mTag = tag;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A failure has been reported already (result -1), so no list is handed on.
			if (mDelegate != null && result >= 0)
				mDelegate.onInfoLoaded(mStoreList, mTag);
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Integer doInBackground(InputStream... args) {

			Document document = null;
			// Without a delegate nothing can be told, so parsing is skipped; onPostExecute then
			// makes no call either.
			if (mDelegate == null)
				return 0;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			byte[]	data = null;
			try {
				builder = factory.newDocumentBuilder();
				data = Helper.toByteArray(args[0]);
				Log.i("Pharmacy", Helper.streamToString(new ByteArrayInputStream(data)));
				document = builder.parse(new ByteArrayInputStream(data));
			} catch (Exception e) {
				if (mDelegate != null) {
					// The failure message includes at most the first 100 bytes of the body,
					// decoded by Helper, and uses code 500 (HTTP_INTERNAL_ERROR).
					if (data != null)
						mDelegate.onInfoLoadFailed("Bad document: " + Helper.streamToString(new ByteArrayInputStream(data, 0, Math.min(100, data.length))), HttpURLConnection.HTTP_INTERNAL_ERROR, mTag);
					else
						mDelegate.onInfoLoadFailed("Bad document: no content", HttpURLConnection.HTTP_INTERNAL_ERROR, mTag);
				}
				return -1;
			}
			
			mStoreList = new ArrayList<StoreInfo>();

			if (document != null) {
				NodeList errors = document.getElementsByTagName("error");
				if (errors.getLength() > 0) {
					NamedNodeMap attribs = errors.item(0).getFirstChild().getFirstChild().getAttributes();
					if (attribs != null) {
						String errMsg = attribs.getNamedItem("error").getNodeValue();
						if (mDelegate != null)
							mDelegate.onInfoLoadFailed(errMsg, 0, mTag);
						return -1;
					}

					return 0;
				}

				NodeList infoNodes = document.getElementsByTagName("row");
				for (int i = 0; i < infoNodes.getLength(); ++i) {

					Element infoElem = (Element) infoNodes.item(i);

					StoreInfo si = new StoreInfo(infoElem);
					mStoreList.add(si);
					
					publishProgress(si);
				}
			}
			return mStoreList.size();
		}

		/**
		 * Runs on the UI thread for each published entry. mDelegate is non-null here, because
		 * doInBackground returns before publishing anything when it is null.
		 */
		protected void onProgressUpdate(StoreInfo... aInfo) {
			for (StoreInfo si : aInfo) {
				mDelegate.onInfoLoadProgress(si, mTag);
			}
        }
	}
}
