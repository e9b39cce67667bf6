/*
 * Holds one pharmacy store's details, built from explicit values, from a DOM element, or from a
 * JSON string that saveToString produced. The XML constructor reads child elements through
 * getChildValue and feeds the user2 hours markup to populateHours, which appends one "Day: hours"
 * line per day to mHours. It also splits "#Tag=value" pairs from user5 with getTagValue.
 * saveToString and loadFromString round-trip the fields as JSON, and loadFromString rebuilds
 * mHours from the saved raw hours. Several accessors turn null fields into empty strings.
 */
package com.evrira.pharmacy.model;

import android.location.Location;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StoreInfo {

	public enum SourceType {
		Fixed,
		Dynamic,
		DynamicWithLocation
	};
	/**
	 * Thrown by loadFromString when the saved text cannot be parsed, or when a field it reads is
	 * absent or has the wrong type.
	 */
	public class BadImageData extends Exception {};
	
	// Shared properties.
	private String mId          = null;
	private String mName        = null;	 
	private String mAddress     = null;
	private String mHours       = null;
	private String mRawHours	= null;
	private String mPhone       = null;
	private String mPhoneToDial = null;
	private String mEmail	 	= null;
	private String mEmailToUse	= null;
	private String mStreetAddress = null;
	private String mCityName	= null;
	private String mStateName	= null;
	
    /**
     * Two decimals plus a " km    " suffix; stays null when the distance element is missing or not
     * a number.
     */
    private String mDistance  	= null;
    private boolean mCanRefill	= false;
    private boolean mCanLogin   = false;
    private Location mLocation  = null;
    /**
     * Stays empty unless user4 is non-empty, because only then is user6 read into it.
     */
    private String mFlyerId = "";
    private String mWebsite = "";
    private boolean mPickupOnly = false;
    private String mRefillTitle = null;
    private String mRefillNote = null;
    private String mFacebookUrl = null;
    private String mTwitterUrl = null;
    private String mInstagramUrl = null;
    private String mLinkedinUrl = null;
    private String mUser4 = null;
    private String mUser5 = null;
    private String mUser10 = null;
    
    
    /**
     * Index order 0 = Mon through 6 = Sun; findIndex and getDayByIndex both rely on this order.
     */
    String[] mDayNames = new String[] {
    	"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
    };
    
	/**
	 * Construction from explicit values.
	 */
	public StoreInfo(String id, String name, String address, String hours, String phone, String phoneToDial, String email, String emailToUse) {
		// The address is split on newlines into street, city and state; address must not be null.
		// mAddress itself is left null here, so address() returns null for stores built this way.
		mId = id;
		mName = name;
		mHours = hours;
		mPhone = phone;
		mPhoneToDial = phoneToDial;
		mEmail = email;
		mEmailToUse = emailToUse;
		mRawHours = hours;
		String[] lines = address.split("\n");
		if (lines.length > 0) {
			mStreetAddress = lines[0];
			if (lines.length > 1) {
				mCityName = lines[1];
				if (lines.length > 2) {
					mStateName = lines[2];
				}
			}
		}
	}
	
	/**
	 * Construction from a saved string.
	 */
	public StoreInfo(String saved) throws BadImageData {
		// Fields absent from the saved text keep their initializer values.
		loadFromString(saved);
	}
	
	/**
	 * Construction from XML.
	 */
	public StoreInfo(Element e) {
		NodeList elem;
		
		// getChildValue returns "" for a missing element, so empty parts still leave their
		// separators; e.g. add1 "12 Main", add2 "", city "Town", state "ON", zip "K1A" gives "12
		// Main \nTown\nON K1A".
		mId = getChildValue(e, "id");
		mName = getChildValue(e, "name");
		String add1 = getChildValue(e, "address1");
		String add2 = getChildValue(e, "address2");
		String city = getChildValue(e, "city");
		String state = getChildValue(e, "state");
		getChildValue(e, "country");
		String zip = getChildValue(e, "zip");
		
		mAddress = add1 + " " + add2 + "\n" + city + "\n" + state + " " + zip;
		mStreetAddress = add1 + " " + add2;
		mCityName = city;
		mStateName = state + " " + zip;
		
		mPhone = getChildValue(e, "telephone");
		// Keeps only dialable characters; e.g. "(555) 123-4567" becomes "5551234567".
		mPhoneToDial = mPhone.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
		mEmail = getChildValue(e, "email");
		mEmailToUse = mEmail;
		// Both start empty: populateHours appends to mHours, and mRawHours keeps "" if the user2
		// element is absent or processing fails.
		mHours = "";
		mRawHours = "";
		try {
			elem = e.getElementsByTagName("user2");
			if (elem.getLength() > 0) {
				// The rebuilt text includes the <user2> wrapper tags, which populateHours and the
				// decoding below strip off.
				String temp = getNodeAsText(elem.item(0));
				
				if(temp == null) {
					temp = "";
				}
				
				// Must run while mHours is still "", because populateHours appends lines and then
				// drops the last two characters.
				populateHours(temp);
				
	    		try {
	    			// mRawHours keeps a display form: list tags become spaces and each '^' becomes
	    			// a line break.
	    			String decoded = URLDecoder.decode(temp, "UTF-8");
	    			decoded = decoded.replace("<user2>", "").replace("</user2>", "");
	    			decoded = decoded.replace("</li>", " ").replace("<li>", " ");
	    			decoded = decoded.replace("<ul>", "");
	    			decoded = decoded.replace("</ul>", "");
	    			if(decoded.equalsIgnoreCase("null")) {
	    				mRawHours = "";
	    			}
	    			else {
	    				mRawHours = decoded;
	    			}
		    		mRawHours = mRawHours.replace('^', '\n');
	    		} catch (UnsupportedEncodingException ex) {
	    			// Just ignore failure, leave mRawHours as its default above.
	    		}
			}
    	} catch ( Exception ex ) {
    		// Just ignore failure, leave mRawHours as its defaults above.
    	}
		
		String longitude = getChildValue(e, "user9");
		String latitude = getChildValue(e, "user8");
		// A location is kept only when both coordinates are present and parse; otherwise mLocation
		// stays null.
		if ((latitude.length() > 0) && (longitude.length() > 0)) {
			try {
				mLocation = new Location("GPS");
				mLocation.setLatitude(Double.parseDouble(latitude));
				mLocation.setLongitude(Double.parseDouble(longitude));
			} catch (NumberFormatException ex) {
				mLocation = null;
			}
		}
		
		String refillFlag = getChildValue(e, "user1");
		// True only for "Y" in any case.
		mCanRefill = ((refillFlag.length() > 0) && (refillFlag.compareToIgnoreCase("null") != 0) && (refillFlag.equalsIgnoreCase("Y")));
		mId.equalsIgnoreCase("42");
		String loginFlag = getChildValue(e, "user3");
		mCanLogin = ((loginFlag.length() > 0) && (loginFlag.compareToIgnoreCase("null") != 0) && (loginFlag.equalsIgnoreCase("Y")));
		
		// user4 holds the flyer setting; when set, user6 holds the flyer key.
		mUser4 = getChildValue(e, "user4");
		if(mUser4 == null) {
			mUser4 = "";
		}
		else {
			if(mUser4.equalsIgnoreCase("null")) {
				mUser4 = "";
			}
		}
		// The flyer key is read only when the flyer setting is non-empty.
		if(mUser4.length() > 0) {
			mFlyerId = getChildValue(e, "user6");
			if(mFlyerId == null) {
				mFlyerId = "";
			}
			else {
				if(mFlyerId.equalsIgnoreCase("null")) {
					mFlyerId = "";
				}
			}
		}
		
		mUser5 = getChildValue(e, "user5");
		if(mUser5 == null) {
			mUser5 = "";
		}
		
		// user10 tells whether new Rxs may be sent.
		mUser10 = getChildValue(e, "user10");
				
		try {
			String dist = getChildValue(e, "distance");
			if (dist.length() > 0) {
				double km = Double.parseDouble(dist);
				// String.format uses the default locale, so the decimal separator may be a comma;
				// e.g. "3.456" gives "3.46 km    ".
				mDistance = String.format("%.2f", (float)km) + " km    ";
			}
		} catch (NumberFormatException ex) {
			// just leave mDistance null.
		}
		
		// Get website if present
		mWebsite = getChildValue(e, "website");
		// A literal "null" website is treated as empty.
		if(mWebsite != null) {
			if(mWebsite.equalsIgnoreCase("null")) {
				mWebsite = "";
			}
		}
		else {
			mWebsite = "";
		}
		
		// Pickup only unless user7 is "Y". A delivery attribute overrides this; "0" means pickup
		// only.
		mPickupOnly = !getChildValue(e, "user7").equalsIgnoreCase("Y");
		if(e.hasAttribute("delivery")) {
			mPickupOnly = e.getAttribute("delivery").equalsIgnoreCase("0");
		}
		
		// user5 holds "#Tag=value" pairs.
	    String combinedTags = getChildValue(e, "user5");
	    // getTagValue returns "" for an absent tag, so on this path these fields end up as ""
	    // rather than null.
	    if(combinedTags != null) {
	    	mFacebookUrl = getTagValue(combinedTags, "Facebook");
	    	mTwitterUrl = getTagValue(combinedTags, "Twitter");
	    	mLinkedinUrl = getTagValue(combinedTags, "linkedin");
	    	mInstagramUrl = getTagValue(combinedTags, "Instagram");
	    	mRefillNote = getTagValue(combinedTags, "RefillNote");
	    	mRefillTitle = getTagValue(combinedTags, "RefillTitle");
	    }
		
	} // End of StoreInfo(Element) ctor.
	
	// Rebuilds the node as markup text, including nested elements.
	private String getNodeAsText(Node n) {
		// Only text and element children are copied: attributes, comments and other node types are
		// dropped, and text is not re-escaped.
		StringBuilder sb = new StringBuilder();

		sb.append("<").append(n.getNodeName()).append(">");
		for (int i = 0, l = n.getChildNodes().getLength(); i < l; i++) {
			Node t = n.getChildNodes().item(i);
			if (t.getNodeType() == Node.TEXT_NODE) {
				sb.append(t.getNodeValue());
			} else if (t.getNodeType() == Node.ELEMENT_NODE) {
				sb.append(getNodeAsText(t));
			}
		}
		sb.append("</").append(n.getNodeName()).append(">");

		return sb.toString();
	}
	
    /**
     * getElementsByTagName searches all descendants, so the first match at any depth wins. When
     * the first child is an element, only that child's markup is returned. A missing element or
     * the literal "null" reads as "".
     */
    private String getChildValue(Element e, String name) {
    	NodeList nodes = e.getElementsByTagName(name);
    	if (nodes.getLength() > 0) {
    		String ret = null;
    		// An empty element has no children and reads as empty.
    		if (nodes.item(0).getFirstChild() == null)
    			return "";
    		if (nodes.item(0).getFirstChild().getNodeType() == Node.TEXT_NODE)
    			ret = nodes.item(0).getFirstChild().getNodeValue();
    		else
    			ret = getNodeAsText(nodes.item(0).getFirstChild());
    		if (ret == null)
    			return "";
    		else if (ret.compareTo("null") == 0)
    			return "";
    		return ret;
    	}
    	return "";
    } // End of getChildValue(Element, String) method.
    
    /**
     * Checks run from Mon to Sat and the first match wins. Any other text maps to "Sun"; e.g.
     * "Saturday" gives "Sat" and "Holiday" gives "Sun".
     */
    private String normalizeDayName(String day) {
    	if(day.toLowerCase().contains("mon")) {
    		return "Mon";
    	}
    	else if(day.toLowerCase().contains("tue")) {
    		return "Tue";
    	}
    	else if(day.toLowerCase().contains("wed")) {
    		return "Wed";
    	}
    	else if(day.toLowerCase().contains("thu")) {
    		return "Thu";
    	}
    	else if(day.toLowerCase().contains("fri")) {
    		return "Fri";
    	}
    	else if(day.toLowerCase().contains("sat")) {
    		return "Sat";
    	}
    	else {
    		return "Sun";
    	}
    }
    
    /**
     * Same matching as normalizeDayName, so the result is always 0 to 6, with unrecognised text
     * counted as 6.
     */
    private int findIndex(String day) {
    	if(day.toLowerCase().contains("mon")) {
    		return 0;
    	}
    	else if(day.toLowerCase().contains("tue")) {
    		return 1;
    	}
    	else if(day.toLowerCase().contains("wed")) {
    		return 2;
    	}
    	else if(day.toLowerCase().contains("thu")) {
    		return 3;
    	}
    	else if(day.toLowerCase().contains("fri")) {
    		return 4;
    	}
    	else if(day.toLowerCase().contains("sat")) {
    		return 5;
    	}
    	else {
    		return 6;
    	}
    }
    
    /**
     * The index must be 0 to 6.
     */
    private String getDayByIndex(int index) {
    	return mDayNames[index]; 
    }
    
	private void populateDay(String day, String hours)
	{
		// Each line ends in "\r\n"; populateHours removes the final pair once all lines are added.
		mHours = mHours + day + ": " + hours + "\r\n";
	}
	
	/**
	 * Decodes the hours markup and turns list items into lines. Each line containing ':' is split
	 * into a day part and an hours part; lines without ':' are skipped. A day part with '-' is
	 * expanded as a range, "weekend" gives Sat and Sun, and anything else is one normalised day.
	 */
	private void populateHours(String str)
	{
		String tempString;
		String[] lineStrings;
		String line;
		int i;
		int index;
		int startDay;
		int endDay;
		String dayName;
		String hours;
		
		tempString = "";
		try {
			// URL decoding also turns '+' into a space; if decoding fails, tempString stays "" and
			// no hours are added.
			tempString = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// Just ignore failure, leave tempString empty.
		}
		
		tempString = tempString.replace("<ul>", "");
		tempString = tempString.replace("</ul>", "");
		tempString = tempString.replace("<li>", "\n");
		tempString = tempString.replace("</li>", "\n");
		tempString = tempString.replace("<user2>", "");
		tempString = tempString.replace("</user2>", "");
		
		// With too few lines, split after each time range and each "closed" instead.
		lineStrings = tempString.split("\n");
		if(lineStrings.length < 5) {
			// E.g. "Mon: 9am - 5pm Tue: 9am - 5pm" becomes two lines, one per day.
			tempString = tempString.replace("pm ", "pm\n");
			
			tempString = tempString.replace("CLOSED   ", "CLOSED\n");
			tempString = tempString.replace("CLOSED ", "CLOSED\n");
			
			tempString = tempString.replace("closed ", "closed\n");
			tempString = tempString.replace("closed  ", "closed\n");
			
			lineStrings = tempString.split("\n");
		}
		
		for(i = 0; i < lineStrings.length; i++) {
		
			line = lineStrings[i];
		
			// Splits at the first colon, so colons in times stay in the hours. E.g. "Mon-Fri: 9:00
			// to 17:00" gives day part "Mon-Fri", and after spaces are removed and "to" becomes
			// "-", hours "9:00-17:00".
			index = line.indexOf(':');
		
			if(index != -1) {
				dayName = line.substring(0, index).replace(" ", "");
				hours = line.substring(index + 1).replace(" ", "").replace("to", "-");
				line = dayName;
		
				index = line.indexOf('-');
		
				// E.g. "Mon-Fri" gives startDay 0 and endDay 4, adding five lines Mon to Fri with
				// the same hours. A reversed range such as "Sat-Mon" (5 > 0) adds nothing.
				if(index >= 0) {
					dayName = line.substring(0, index).replace(" ", "");
					dayName = normalizeDayName(dayName);
					startDay = findIndex(dayName);
					dayName = line.substring(index + 1).replace(" ", "");
					dayName = normalizeDayName(dayName);
					endDay = findIndex(dayName);
		
					if((startDay >= 0) && (startDay < 7) && (endDay >= 0) && (endDay < 7) && (startDay <= endDay)) {
						for(; startDay <= endDay; startDay++) {
							dayName = getDayByIndex(startDay);
							populateDay(dayName, hours);
		
						}
					}
				}else {
					if(line.toLowerCase().contains("weekend")) {
						dayName = getDayByIndex(5);
						populateDay(dayName, hours);
				
						dayName = getDayByIndex(6);
						populateDay(dayName, hours);
					}else {
						dayName = normalizeDayName(line);
						populateDay(dayName, hours);
					}
				}
			}
		
		}
		
		//strip last \r\n
		if(mHours.length() > 0) {
			// This assumes mHours was empty on entry, so its last two characters are the "\r\n"
			// from populateDay.
			mHours = mHours.substring(0, mHours.length() - 2);
		}
	}
	
	// Property accessors.
	public String id() { return mId; }
	public String name() { return mName; }
	public String streetAddress() { return mStreetAddress; }
	public String cityName() { return mCityName; }
	/**
	 * When mStateName is null and mAddress is set, this fills city and state from the second and
	 * third address lines and caches them. It still returns null if the address has fewer than
	 * three lines, and returns "" when mAddress is null.
	 */
	public String stateName() {
		if (mStateName != null)
			return mStateName;
		else 
		{
			if(mAddress != null)
			{
				String[] lines = null;
				
				lines = mAddress.split("\n");
				if (lines.length > 0) {
					if (lines.length > 1) {
						mCityName = lines[1];
						if (lines.length > 2) {
							mStateName = lines[2];
						}
					}
				}
			}else {
				return "";
			}
		}
		return mStateName;
	}
	public String address() { return mAddress; }
	public String hours() { return mHours; }
	public String rawHours() { return mRawHours; }
	public String phone() { return mPhone; }
	public String phoneToDial() { return mPhoneToDial; }
	/**
	 * E.g. "+15551234567" gives "5551234567"; other numbers are returned unchanged.
	 */
	public String phoneAsStoreId() {
		if(mPhoneToDial.indexOf("+1") == 0) {
			return mPhoneToDial.substring(2);
		}
		return mPhoneToDial;
	}
	public String email() { return mEmail; }
	public String emailToUse() { return mEmailToUse; }
	public boolean pickupOnly() { return mPickupOnly;}		
	public String distance() { return mDistance; }
	public boolean canRefill() { return mCanRefill; }
	public boolean canLogin() { return mCanLogin; }
	public Location location() { return mLocation; }
	public String flyerId() { return mFlyerId; }
	public String website() {
		if(mWebsite.length() > 0) {
			if(mWebsite.contains("http://") || mWebsite.contains("https://")) {
				return mWebsite;
			}
			else {
				return "http://" + mWebsite;
			}
		}
		else {
			return mWebsite;
		}
	}
	
	/**
	 * Returns the trimmed text after the first colon of each non-blank mHours line, in line order;
	 * trim also removes the "\r" left by splitting on "\n". Days not listed in mHours have no
	 * entry, so positions do not map to fixed weekdays.
	 */
	public ArrayList<String> getHoursArray() {
		ArrayList<String> ret = new ArrayList<String>();
		String line;
		String[] lineStrings;
		String timeString;
		int i;
		int index;
		lineStrings = mHours.split("\n");
		
		for(i = 0; i < lineStrings.length; i++) {
			line = lineStrings[i];
			line = line.trim();
			if(line.length() > 0) {
				index = line.indexOf(':');
				
				if(index != -1) {
					timeString = line.substring(index + 1).trim();
					ret.add(timeString);
				}
				else {
					ret.add("");
				}
			}
		}
		
		return ret;
	}
	
	public String refillTitle() {
		return mRefillTitle;
	}
	
	public String refillNote() {
		return mRefillNote;
	}
	
	public String facebookUrl() {
		if(mFacebookUrl == null) {
			return "";
		}
		return mFacebookUrl;
	}
	
	public String twitterUrl() {
		if(mTwitterUrl == null) {
			return "";
		}
		return mTwitterUrl;
	}
	
	public String instagramUrl() {
		if(mInstagramUrl == null) {
			return "";
		}
		return mInstagramUrl;
	}
	
	public String linkedinUrl() {
		if(mLinkedinUrl == null) {
			return "";
		}
		return mLinkedinUrl;
	}
	
	public String user4() {
		if(mUser4 == null) {
			return "";
		}
		return mUser4;
	}
	
	public String user5() {
		if(mUser5 == null) {
			return "";
		}
		return mUser5;
	}

	/**
	 * A null input encodes as "", and an encoding failure also yields "".
	 */
	private String escapeString(String str) {
		try {
			return URLEncoder.encode((str == null) ? "" : str, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}
	
	private String unescapeString(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}
	
	/**
	 * Raw hours, phone, email and distance are passed through JSONObject.escape before writing, so
	 * a newline in raw hours is stored as a backslash-n pair, which loadFromString turns back into
	 * a newline. Coordinates are written only when a location exists. Write errors are swallowed,
	 * and whatever was written is returned.
	 */
	public String saveToString() {
		JSONObject root = new JSONObject();
		try {
			root.put("id", mId);
			root.put("name", mName);
			root.put("hours", mHours);
			root.put("rawhours", JSONObject.escape(mRawHours));
			root.put("streetaddress", mStreetAddress);
			root.put("address", mAddress);
			root.put("phone", JSONObject.escape(mPhone));
			root.put("phonetodial", JSONObject.escape(mPhoneToDial));
			root.put("email", JSONObject.escape(mEmail));
			root.put("emailtouse", JSONObject.escape(mEmailToUse));
			root.put("distance", JSONObject.escape(mDistance));
			root.put("canrefill", new Boolean(mCanRefill));
			root.put("canlogin", new Boolean(mCanLogin));
			root.put("flyerid", mFlyerId);
			root.put("website", mWebsite);
			if (mLocation != null) {
				root.put("longitude", new Double(mLocation.getLongitude()));
				root.put("latitude", new Double(mLocation.getLatitude()));
			}
			root.put("pickuponly", new Boolean(mPickupOnly));
			root.put("refilltitle", mRefillTitle);
			root.put("refillnote", mRefillNote);
			root.put("facebook", mFacebookUrl);
			root.put("twitter", mTwitterUrl);
			root.put("instagram", mInstagramUrl);
			root.put("linkedin", mLinkedinUrl);
			root.put("user4", mUser4);
			root.put("user5", mUser5);
			root.put("user10", mUser10);
			root.put("version", new Integer(1));
		} catch (NumberFormatException ex) {
			return null;
		}
		
    	StringWriter strOut = new StringWriter();
    	try {
    		root.writeJSONString(strOut);
    	} 
    	catch(Exception ex) {}
    	return strOut.toString();
	}
	
	public int loadFromString(String str) throws BadImageData {
		int version = 1;
		try {
			// A malformed string makes parse return null, and the NullPointerException that
			// follows is turned into BadImageData below, as are missing required keys and wrong
			// types.
			JSONObject root = (JSONObject) JSONValue.parse(str);
			Number versionNumber;
			
			mId = (String) root.get("id");
			mName = (String) root.get("name");
			mHours = (String) root.get("hours");
			mRawHours = (String)root.get("rawhours");
			// rawhours is required. When it is non-empty, mHours is rebuilt from it instead of
			// using the saved "hours", and it is reset first because populateHours appends.
			if(mRawHours.length() > 0) {
				String tempString = mRawHours.replace("\\n", "\n");
				
				mHours = "";
				populateHours(tempString);
					
				try {
	    			// Repeats the XML constructor's cleanup so the reloaded mRawHours has the same
	    			// display form.
	    			String decoded = URLDecoder.decode(tempString, "UTF-8");
	    			decoded = decoded.replace("<user2>", "").replace("</user2>", "");
	    			decoded = decoded.replace("</li>", " ").replace("<li>", " ");
	    			decoded = decoded.replace("<ul>", "");
	    			decoded = decoded.replace("</ul>", "");
	    			if(decoded.equalsIgnoreCase("null")) {
	    				mRawHours = "";
	    			}
	    			else {
	    				mRawHours = decoded;
	    			}
		    		mRawHours = mRawHours.replace('^', '\n');
		    		mRawHours = mRawHours.replace("\\n", "\n");
	    		} catch (UnsupportedEncodingException ex) {
	    			// Just ignore failure, leave mRawHours as its default above.
	    		}
			}
			mStreetAddress = (String) root.get("streetaddress");
			mAddress = (String) root.get("address");
			mPhone = (String) root.get("phone");
			mPhoneToDial = (String) root.get("phonetodial");
			mEmail = (String) root.get("email");
			mEmailToUse = (String) root.get("emailtouse");
			mDistance = (String) root.get("distance");
			// canrefill and canlogin are required; the keys checked below are optional and keep
			// their current values when absent, except pickuponly, which defaults to false.
			mCanRefill = ((Boolean) root.get("canrefill")).booleanValue();
			mCanLogin = ((Boolean) root.get("canlogin")).booleanValue();
			if (root.containsKey("flyerid"))
				mFlyerId = (String) root.get("flyerid");
			if (root.containsKey("website"))
				mWebsite = (String) root.get("website");
			if (root.containsKey("longitude") && root.containsKey("latitude")) {
				mLocation = new Location("GPS");
				// json-simple reads decimal numbers as Double, matching the Double values written
				// by saveToString.
				mLocation.setLongitude((Double) root.get("longitude"));
				mLocation.setLatitude((Double) root.get("latitude"));
			}
			if (root.containsKey("pickuponly"))
			{
				mPickupOnly = ((Boolean) root.get("pickuponly")).booleanValue();
			}else {
				mPickupOnly = false;
			}

			if(root.containsKey("refilltitle")) {
				mRefillTitle = (String) root.get("refilltitle");
			}
			
			if(root.containsKey("refillnote")) {
				mRefillNote = (String) root.get("refillnote");
			}
			
			if(root.containsKey("facebook")) {
				mFacebookUrl = (String) root.get("facebook");
			}
			
			if(root.containsKey("twitter")) {
				mTwitterUrl = (String) root.get("twitter");
			}
			
			if(root.containsKey("instagram")) {
				mInstagramUrl = (String) root.get("instagram");
			}
			
			if(root.containsKey("linkedin")) {
				mLinkedinUrl = (String) root.get("linkedin");
			}
			
			if(root.containsKey("user4")) {
				mUser4 = (String) root.get("user4");
			}
			
			if(root.containsKey("user5")) {
				mUser5 = (String) root.get("user5");
			}
			
			if(root.containsKey("user10")) {
				mUser10 = (String) root.get("user10");
			}
			
			if (root.containsKey("version")) {
				// json-simple reads whole numbers as Long; when the key is missing, the version
				// stays 1.
				versionNumber = (Long) root.get("version");
				version = versionNumber.intValue();
			}
		} catch (Exception ex) {
			throw new StoreInfo.BadImageData();
		}
		return version;
	}
    /**
     * The value runs to the next '#' or the end of the data, and tag matching is case-sensitive.
     * E.g. in "#Facebook=fb/x#Twitter=t/y", tag "Twitter" is found at 14, no later '#' exists, so
     * the result is "t/y". A missing tag gives "".
     */
    public static String getTagValue (String data, String tag){
    	String tagToSearch = "#" + tag + "=";
    	int first = data.indexOf(tagToSearch);
    	int last = data.indexOf('#', first + 1);

    	if (first < 0){
    		// Tag was not set.
    		return "";
    	} 
    	if (last < 0){
    		// Tag was last.
    		last = data.length();
    	}
    	last = last - first - tagToSearch.length();
    	int startOffset = first+tagToSearch.length();
    	
    	return data.substring(startOffset, startOffset + last);
    }
    

    
    /**
     * With user4 "Y", flyerUrl is used as a format pattern with the flyer id as its argument; e.g.
     * "f/%s" with id "12" gives "f/12". Any other non-empty value is returned as the URL, and an
     * empty one gives "".
     */
    public String getFlyerUrl(String flyerUrl, String tagFlyerUrl){
    	if (	(user4().length() != 0) && !user4().equalsIgnoreCase("null")	){	// flyer is enabled
    		if (user4().equalsIgnoreCase("Y")){								// use standard flyer
    			return String.format(flyerUrl, flyerId());	
    		} else { 
    			return user4();// user4 holds the flyer URL itself.
    		}
    	} else { 
    		return ""; 
    	}
    }
  
    /**
     * True only when user10 is "Y" in any case; a missing value means false.
     */
    public boolean isNewRxSendingPossible(){
    	if (mUser10 == null)
    		return false;
    	else
    		return mUser10.equalsIgnoreCase("Y");
    }
    
    public static String normalizeRawHoursString(String input){
    	// Normalizes the hours string to one line per day.
    	
    	String result = input;
    	
    	// When the notation is in the following format, we need to replace the space 
    	// with a new line:
    	// mon 9am-9pm tue 9am-9pm wed 9am-9pm thu 9am-9pm fri 9am-9pm sat 9am-9pm sun 9am-9pm
    	if (input.split(" ").length == 7){
    		result = input.replace(" ", "\n");
    	} else {
	    	// E.g. the day list above splits into seven pieces on "pm ", so each of the six
	    	// separators becomes a line break. A string with exactly seven space-separated tokens
	    	// instead has every space replaced.
	    	int countOf_pm = input.split("pm ").length; 
	    	
	    	if (countOf_pm == 7){
	    		result = input.replace("pm ", "pm\n");
	    	}
    	}
    	
    	return result;
    }

} // End of StoreInfo class.
