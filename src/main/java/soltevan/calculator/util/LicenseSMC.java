/*
 * Fills the shared static fields of License for one product: version, name, file extension, serial
 * codes and prefix, store ID for the current OS, precision limits and the web pages it opens. It
 * has to run before License.initLicense(), because edition detection reads the prefix and codes
 * set here.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {
	
	public static void init() {
		System.out.println("Initiating License...");
		version = new Version(4,5);
		versionMajor = false;
		productName = "Smart Math Calculator";
		fileExtension = "smc";
		
		pCode = "PRO_CODE_PLACEHOLDER";
		sCode = "STD_CODE_PLACEHOLDER";
		
		// The free store ID is set only on Windows or Mac; on other systems it stays unassigned.
		if(isWinOS()) {
			storeID_free = "WINDOWS_STORE_ID_PLACEHOLDER";
		} else if(isMacOS()) {
			storeID_free = "MAC_APP_STORE_ID_PLACEHOLDER";
		}
		
		MAX_FREE_PRECISION = 100;
		MAX_STANDARD_PRECISION = 1000;
		
		setHasProVersion(true);
		
		executableName = "calculator";
		
		
		// define URLs
		String appQuery = "?app="+Config.getInstance().getUserID(false);
		CONTACT_URL = "http://www.vendor.example/contact.htm"+appQuery;

		UPDATE_URL = "http://www.vendor.example/app/calculator_version.txt";
		
		PRODUCT_URL = "http://www.vendor.example/math-calculator/"+appQuery;
		
		BUY_URL = "http://www.vendor.example/math-calculator/buy.htm"+appQuery;
		
		POPUP_URL = "http://www.vendor.example/math-calculator/offer.htm"+appQuery;
		
		HELP_URL = "http://www.vendor.example/math-calculator/help.htm"+appQuery;
		FACEBOOK_URL = "https://www.facebook.com/ExampleCalculatorPage";
		
		COMPARE_URL = "http://www.vendor.example/math-calculator/compare.htm"+appQuery;
		FREE_DOWNLOAD_URL = "http://www.vendor.example/math-calculator/download.htm"+appQuery;
		
		WHATS_NEW_BLOG_URL = "http://www.vendor.example/math-calculator/new.htm"+appQuery;
		//end URLs
		
		
		
		prefix = "SMC";
	}
	

	

}
