/*
 * Holds the program-wide licensing state: which edition runs, product identity, trial timing, OS
 * detection and the web or store pages to open. A product subclass fills the protected static
 * fields first. Then initLicense() records use statistics, derives the edition from the stored
 * serial number and, for a trial, checks how much time is left. Feature code calls the
 * isLimitedEdition variants, which return true and offer an upgrade when the running edition may
 * not use a feature. All of this lives in static fields shared by the whole process.
 */
package soltevan.calculator.util;

import java.awt.Color;
import java.awt.Desktop;
import java.net.URI;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.gui.SerialDialog;

public abstract class License {
	
	public static final int FREE_EDITION = 1;
	public static final int STANDARD_EDITION = 2;
	public static final int PROFESSIONAL_EDITION = 3;
	public static final int TRIAL_EDITION = 4;
	
	/**
	 * Not final, so it can be changed at run time; the two precision limits below start at zero
	 * until a product init assigns them.
	 */
	public static int MAX_FREE_EQ = 5;
	public static final int MAX_FREE_TABLE_ROWS = 10;
	public static final int MAX_STANDARD_TABLE_ROWS = 10000;
	public static final int MAX_FREE_RESOLUTION = 20;
	public static int MAX_FREE_PRECISION;
	public static int MAX_STANDARD_PRECISION;
	public static final int TRIAL_DAYS = 30;
	
	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;
	
	public static final String year = "2017";
	
	/**
	 * One of the *_EDITION constants; it stays 0 (none of them) until updateEdition() runs.
	 */
	protected static int edition;
	protected static Version version;
	protected static boolean versionMajor;
	protected static String productName;
	protected static String executableName;
	protected static String fileExtension;
	protected static String prefix;
	
	protected static String pCode;
	protected static String sCode;
	
	protected static String storeID_free;
	protected static String storeID_standard;
	protected static String storeID_professional;
	
	protected static String UPDATE_URL;
	protected static String PRODUCT_URL;
	protected static String BUY_URL;
	protected static String POPUP_URL;
	protected static String HELP_URL;
	protected static String CONTACT_URL;
	protected static String FACEBOOK_URL;
	protected static String COMPARE_URL;
	protected static String FREE_DOWNLOAD_URL;
	protected static String WHATS_NEW_BLOG_URL;
	
	/**
	 * Cached result of getOS(); -1 means the OS has not been detected yet.
	 */
	private static int OS = -1;
	private static String arch = null;
	
	private static boolean hasProVersion = false;
	
	private static boolean updateAvailable = false;
	
	private static boolean sandbox = false;
	
	
	//////////////////////////////////////////////
	//		            UTIL
	//////////////////////////////////////////////
	
	
	public static void openURL(String url) {
		System.out.println("Opening URL: "+url);
		try {
			// Any Throwable, including a platform without Desktop support, is reported through
			// Util rather than passed to the caller.
			Desktop.getDesktop().browse(new URI(url));
		} catch(Throwable e) {
			Util.reportError(e);
		}
	}
	
	
	// With -Dsoltevan.server=http://host:port the vendor's scheme and host are replaced by it (path and query kept).
	public static String serverURL(String url) {
		String server = System.getProperty("soltevan.server");
		if(server == null)
			return url;
		int i = url.indexOf('/', url.indexOf("//")+2);
		return server + (i < 0 ? "" : url.substring(i));
	}
	
	
	
	//////////////////////////////////////////////
	//		           EDITION
	//////////////////////////////////////////////
	
	
	
	public static boolean isLimitedEdition() {
		return isLimitedEdition(false);
	}
	
	public static boolean isLimitedEdition(boolean pro) {
		return isLimitedEdition(pro? "This feature is only available in Professional Edition." :
			"This feature is not available in Free Edition.", pro);
	}
	
	public static boolean isLimitedEdition(String msg) {
		return isLimitedEdition(msg, false);
	}
	
	/**
	 * Returns true when the feature is blocked, after offering an upgrade; trial and professional
	 * pass everything, and standard passes unless pro is requested.
	 */
	public static boolean isLimitedEdition(String msg, boolean pro) {
		if(isTrialEdition() || isProfessionalEdition() 
				|| (isStandardEdition() && !pro)) {
			return false;
		}
		final int x = JOptionPane.showConfirmDialog(Util.getDialogOwner(), 
				msg+"\nWould you like to upgrade?",
				"Upgrade", JOptionPane.YES_NO_OPTION);
		if(x == JOptionPane.YES_OPTION) {
			Util.analyticsTrack(fileExtension()+"-limited", "Buy");
			purchase();
		} else {
			Util.analyticsTrack(fileExtension()+"-limited", "NoBuy");
		}
		return true;
	}
	
	
	public static boolean isLimitedEditionTrial(boolean pro) {
		return isLimitedEditionTrial(pro ? "This feature is only available in Professional Edition." :
			"This feature is not available in Free Edition.", pro);
	}
	
	
	/**
	 * Same as isLimitedEdition except that the trial edition is not exempt, so trial users are
	 * blocked and prompted too.
	 */
	public static boolean isLimitedEditionTrial(String msg, boolean pro) {
		if(isProfessionalEdition() 
				|| (isStandardEdition() && !pro)) {
			return false;
		}
		final int x = JOptionPane.showConfirmDialog(Util.getDialogOwner(), 
				msg+"\nWould you like to upgrade?",
				"Upgrade", JOptionPane.YES_NO_OPTION);
		if(x == JOptionPane.YES_OPTION) {
			Util.analyticsTrack(fileExtension()+"-limited", "Buy");
			purchase();
		} else {
			Util.analyticsTrack(fileExtension()+"-limited", "NoBuy");
		}
		return true;
	}
	
	
	

	public static void showComparePage() {
		openURL(COMPARE_URL);
	}

	public static void purchase() {
		showComparePage();
	}
	
	
	public static void purchaseApp(boolean pro) {
		String id = pro?storeID_professional:storeID_standard;
		
		// Picks the store by OS; on other systems no page opens, but the purchase attempt is still
		// tracked.
		if(isWinOS()) {
			openURL("ms-windows-store://pdp/?ProductId="+id);
		} else if(isMacOS()) {
			openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id="+id+"&displayable-kind=30");
		}
		Util.analyticsTrack("buyapp", pro?"Professional":"Standard");
	}
	
	/**
	 * Must run after the product subclass has filled prefix and the serial codes, because
	 * updateEdition() matches the serial against them.
	 */
	public static void initLicense() {
		updateUseStatistics();
		updateEdition();

		if(isTrialEdition()) {
			checkTrialUpdateEdition();
		}
	}
	
	

	public static void updateEdition() {
		// Resets to free before matching, so an invalid or empty serial always ends as free
		// edition.
		edition = FREE_EDITION;
		String serial = Config.getInstance().getSerialNumber().toUpperCase();
		System.out.println("Serial Number: "+serial);
		
		// A serial counts only when it is exactly 33 characters after upper-casing and starts with
		// prefix plus the professional or standard code; for example "SMC" followed by the
		// professional code and padding to 33 gives professional.
		if(serial.length() != 33) {
			System.out.println("Invalid.");
			Config.getInstance().setSerialNumber("");
		} else {
			if(serial.startsWith(prefix+pCode)) {
				edition = PROFESSIONAL_EDITION;
				System.out.println("Edition = PROFESSIONAL_EDITION");
			} else if(serial.startsWith(prefix+sCode)) {
				edition = STANDARD_EDITION;
				System.out.println("Edition = STANDARD_EDITION");
			} else {
				System.out.println("Invalid.");
				Config.getInstance().setSerialNumber("");
			}
		} //end checks
		
		if(edition == FREE_EDITION && !serial.isEmpty()) {
			Config.getInstance().setSerialNumber("");
		}

		// The menu may not exist yet when this runs at startup, hence the null check.
		if(edition != FREE_EDITION && MenuBar.getInstance() != null) {
			MenuBar.getInstance().updatePurchaseMenus();
		}
	}
	
	
	
	public static void popup() {
		openURL(POPUP_URL);
	}
	
	
	public static void showHelp() {
		openURL(HELP_URL);
	}
	
	
	public static void showProductPage() {
		openURL(PRODUCT_URL);
	}
	

	public static void showContact() {
		openURL(CONTACT_URL);
	}


	public static void showFacebook() {
		openURL(FACEBOOK_URL);
	}
	
	
	public static void showFreeDownloadPage() {
		openURL(FREE_DOWNLOAD_URL);
	}
	
	
	public static boolean isFreeEdition() {
		return edition == FREE_EDITION;
	}
	
	public static boolean isStandardEdition() {
		return edition == STANDARD_EDITION;
	}
	
	public static boolean isProfessionalEdition() {
		return edition == PROFESSIONAL_EDITION;
	}
	
	
	public static boolean isPaidEdition() {
		return !isFreeEdition() && !isTrialEdition();
	}
	
	
	public static Version version() {
		return version;
	}
	

	public static boolean isVersionMajor() {
		return versionMajor;
	}
	

	public static String productName() {
		return productName;
	}
	
	
	public static int getOS() {
		// Detected lazily once; any os.name not starting with Windows or Mac is treated as Linux.
		if(OS == -1) {
			String os = System.getProperty("os.name");
			if(os.trim().startsWith("Windows")) 
				OS = WINDOWS;
			else if(os.trim().startsWith("Mac")) 
				OS = MAC;
			else OS = LINUX;
		}
		return OS;
	}
	

	public static String getOSStr() {
		int OSid = getOS();
		if(OSid == WINDOWS) {
			return "Windows";
		} else if(OSid == MAC) {
			return "Mac";
		}
		return "Linux";
	}
	

	public static String getArch() {
		if(arch == null) {
			arch = System.getProperty("sun.arch.data.model");
		}
		return arch;
	}
	

	public static boolean isMacOS() {
		return getOS() == MAC;
	}
	

	public static boolean isWinOS() {
		return getOS() == WINDOWS;
	}
	

	public static boolean isLinuxOS() {
		return getOS() == LINUX;
	}
	
	
	public static String fileExtension() {
		return fileExtension;
	}
	
	
	
	public static boolean hasProVersion() {
		return hasProVersion;
	}
	
	
	public static void setHasProVersion(boolean b) {
		hasProVersion = b;
	}
	
	
	public static String executableName() {
		return executableName;
	}
	
	
	
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	
	public static void updateUseStatistics() {
		Config config = Config.getInstance();
		
		config.incrementUsedTotal();
		
		// Day changes are found by integer-dividing epoch milliseconds by one day, so they follow
		// UTC midnight: last use at 23:59 UTC and this start at 00:01 UTC counts a new day.
		long curTime = System.currentTimeMillis();
		long oneDay = 24L * 60L * 60L * 1000L;
		
		if(config.getTrialStartDate() == 0) {
			config.setTrialStartDate(curTime);
		}
		
		if((curTime / oneDay) != (config.getTrialLastUsedDate() / oneDay)) {
			config.incrementUsedDays();
		}

		//DEBUG
		System.out.println("Total uses: "+config.getUsedTotal());
		System.out.println("Total days used: "+config.getUsedDays());
		// Counts the current day as day 1: started 36 hours ago gives 1 + 1 = 2.
		long totalDays = 1 + ((curTime-config.getTrialStartDate()) / oneDay);
		System.out.println("Total installed days: "+totalDays);
		
		// For a trial the last-used time is left alone here so checkTrialUpdateEdition() can still
		// compare the clock with the previous run before it writes the new time.
		if(!isTrialEdition()) {
			config.setTrialLastUsedDate(curTime);
		}
	}
	
	
	public static void checkTrialUpdateEdition() {
		System.out.println("checkTrialUpdateEdition()");
		Config config = Config.getInstance();
		
		long curTime = System.currentTimeMillis();
		if(config.getTrialStartDate() == 0) {
			config.setTrialStartDate(curTime);
		}
		
		//Check if expired
		long trialUsageDays = getTrialDaysRemaining();
		System.out.println("Trial used days = "+(trialUsageDays));
		System.out.println("-------------------------------");
		
		// expired when no days remain or the clock was set back
		boolean trialExpired = !(curTime >= config.getTrialLastUsedDate() && 
				(trialUsageDays) > 0);
		// A remaining count above TRIAL_DAYS, meaning the start date lies after now, skips this
		// branch and reaches the trial-over message below.
		if(trialUsageDays <= TRIAL_DAYS && !trialExpired) {
			if(trialUsageDays <= 1) {
				showTrialExpireMsg("Your 30-day trial will end tomorrow!", false);
			} else if(trialUsageDays <= 2) {
				showTrialExpireMsg("Your 30-day trial will end in 2 days!", false);
			} else if(trialUsageDays <= 3) {
				showTrialExpireMsg("Your 30-day trial will end in 3 days!", false);
			}
			config.setTrialLastUsedDate(curTime);
			return;
		}
		
		if(trialExpired) {
			// On expiry the stored start date is overwritten with a fixed constant.
			Config.getInstance().setTrialStartDate(348095911767L);
		}
		
		showTrialExpireMsg("Your 30-day trial is over!", true);
	}
	
	
	
	public static long getTrialDaysRemaining() {
		// Elapsed time is truncated to whole days: started 10.5 days ago gives 30 - 10 = 20.
		return TRIAL_DAYS - ((System.currentTimeMillis()-
				Config.getInstance().getTrialStartDate())/24/60/60/1000);
	}
	
	
	private static void showTrialExpireMsg(String msg, boolean trialExpired) {
		// keep prompting until user makes a decision.
		boolean promptAgain = true;
		Util.analyticsInit();
		// The third button (index 2) and closing the dialog both fall to the serial branch, so the
		// loop ends only on Yes, No or a successful activation.
		while(promptAgain) {
			
			int x = JOptionPane.showOptionDialog(null, 
					msg+"\nWould you like to purchase?",
					productName(), JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null,
					new String[] { "Yes", "No", "Activate..."}, null);
			
			String trackingName = fileExtension()+"-expired";
			if(x == JOptionPane.YES_OPTION) {
				promptAgain = false;
				Util.analyticsTrack(trackingName, "Buy");
				purchase();
				// When expired, both Yes and No exit the program; while time remains they just
				// return and the trial continues.
				if(trialExpired) {
					System.exit(0);
				}
			} else if(x == JOptionPane.NO_OPTION) {
				Util.analyticsTrack(trackingName, "NoBuy");
				if(trialExpired) {
					System.exit(0);
				}
				promptAgain = false; //allows trial
			} else {
				Util.analyticsTrack(trackingName, "EnterSerial");
				new SerialDialog(null).setVisible(true);
				// Keeps prompting unless entering the serial changed the edition to standard or
				// professional.
				promptAgain = !(isStandardEdition() || isProfessionalEdition());
			}
		} //END while(promptAgain)
		
	}
	
	
	
	public static boolean isTrialEdition() {
		return edition == TRIAL_EDITION;
	}
	
	
	
	public static void makeFree() {
		// make free until
		long freeDate = new GregorianCalendar(2015,0,0).getTime().getTime(); 
		if(Calendar.getInstance().getTime().getTime() < freeDate) {
			edition = PROFESSIONAL_EDITION;
		}
	}
	


	public static boolean isSMC() {
		return "Smart Math Calculator".equals(productName);
	}
	
	public static boolean isGC3() {
		return "Graphing Calculator 3D".equals(productName);
	}


	public static void showWhatsNewBlog() {
		openURL(WHATS_NEW_BLOG_URL);
	}




	/**
	 * Detect if running in Webstart or Jar file.
	 */
	public static boolean isWebstart() {
		// Webstart is consulted only when the JNLP API class can be loaded.
		try {
			Class.forName("javax.jnlp.ServiceManager");
			if(!Webstart.isRunning()) return false;
		} catch (ClassNotFoundException c) {
			// When it's a jar file, ClassNotFoundException will be thrown.
			return false;
		}
		return true;
	}
	
	
	
	public static boolean isSandbox() {
		return sandbox;
	}
	
	
	public static void setSandBox(boolean sandbox) {
		License.sandbox = sandbox;
	}
	
	
	
	public static void updateEditionLabel(JLabel label) {
		if(isTrialEdition()) {
			long days = getTrialDaysRemaining();
			// Uses the singular "day" only when exactly one day remains.
			label.setText("Trial Edition ("+days+" day"+(days==1?"":"s")+")");
			label.setForeground(Color.RED);
		} else if(isProfessionalEdition()) {
			label.setText("Professional Edition");
			label.setForeground(new Color(51, 102, 255));
		} else if(isStandardEdition()) {
			label.setText("Standard Edition");
			label.setForeground(new Color(0, 102, 0));
		} else {
			label.setText("Free Edition");
			label.setForeground(Color.RED);
		}
	}
	
	
	public static void promptAppStoreReview() {
		// Prompts only when the review flag is still set and the app has been used on at least 5
		// days and at least 10 times.
		if(!Config.getInstance().promptReview() || 
				Config.getInstance().getUsedDays() < 5 || 
				Config.getInstance().getUsedTotal() < 10) return;
		
		Util.analyticsTrack("review", "Prompt");
		Object[] options = {"Yes", "Later", "Never"};  
		
		// The button index follows the options array: 0 Yes, 1 Later, 2 Never.
		int x = JOptionPane.showOptionDialog(Util.getDialogOwner(), 
				"Rate this app in "+(isWinOS()?"Windows":"Mac")+" App Store?",
				"App Store Review", JOptionPane.DEFAULT_OPTION, 
				JOptionPane.QUESTION_MESSAGE, null, options, "Yes");
		
		if(x == JOptionPane.YES_OPTION) {
			String storeID;
			if(isProfessionalEdition()) {
				storeID = storeID_professional;
			} else if(isStandardEdition()) {
				storeID = storeID_standard;
			} else {
				storeID = storeID_free;
			}
			if(isWinOS()) {
				openURL("ms-windows-store://review/?ProductId="+storeID);
			} else if(isMacOS()) {
				openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id="+storeID+"&displayable-kind=30");
			}
			// Clearing the flag after Yes or Never stops later prompts; Later and closing leave it
			// set.
			Config.getInstance().setPromptReview(false);
			Util.analyticsTrack("review", "Yes");
		} else if(x == JOptionPane.NO_OPTION) {
			Util.analyticsTrack("review", "Later");
		} else if(x == JOptionPane.CLOSED_OPTION) {
			Util.analyticsTrack("review", "Close");
		} else if(x == 2) { //never
			Config.getInstance().setPromptReview(false);
			Util.analyticsTrack("review", "Never");
		}
	}
	

}
