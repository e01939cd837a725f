/*
 * Sets the grapher's values in the static licence settings inherited from License, from version
 * and file extension to precision limits, store identifier and web addresses, in one call to init.
 */
package soltevan.grapher.util;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Version;

public class LicenseGC3 extends License {
	
	/**
	 * Config.getInstance() is read for the user ID below, so Config.init must have run before this
	 * method.
	 */
	public static void init() {
		System.out.println("Initiating License...");
		version = new Version(4,0);
		versionMajor = false;
		productName = "Graphing Calculator 3D";
		fileExtension = "gc3";
		
		pCode = "PRO_CODE_PLACEHOLDER";
		sCode = "STD_CODE_PLACEHOLDER";
		
		// The store identifier is set only on Windows or macOS; on any other system it keeps its
		// earlier value.
		if(isWinOS()) {
			storeID_free = "WINDOWS_STORE_ID_PLACEHOLDER";
		} else if(isMacOS()) {
			storeID_free = "MAC_APP_STORE_ID_PLACEHOLDER";
		}
		
		MAX_FREE_PRECISION = 100;
		MAX_STANDARD_PRECISION = 1000;
		
		setHasProVersion(true);
		
		executableName = "grapher";
		
		
		// define URLs
		String appQuery = "?app="+Config.getInstance().getUserID(false);
		// Every page address except the update check and the social page carries the user ID as
		// its app query.
		CONTACT_URL = "http://www.vendor.example/contact.htm"+appQuery;

		UPDATE_URL = "http://www.vendor.example/app/grapher_version.txt";
		
		PRODUCT_URL = "http://www.vendor.example/graphing-calculator/"+appQuery;
		
		BUY_URL = "http://www.vendor.example/graphing-calculator/buy.htm"+appQuery;
		
		POPUP_URL = "http://www.vendor.example/graphing-calculator/offer.htm"+appQuery;
		
		HELP_URL = "http://www.vendor.example/graphing-calculator/help.htm"+appQuery;
		FACEBOOK_URL = "https://www.facebook.com/ExampleGrapherPage";
		
		COMPARE_URL = "http://www.vendor.example/graphing-calculator/compare.htm"+appQuery;
		FREE_DOWNLOAD_URL = "http://www.vendor.example/graphing-calculator/download.htm"+appQuery;
		
		WHATS_NEW_BLOG_URL = "http://www.vendor.example/graphing-calculator/new.htm"+appQuery;
		//end URLs
		
		
		
		prefix = "GC3";
	}

}
