package soltevan.calculator.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import soltevan.calculator.MainPanel;

/**
 * A class for storing the library database.
 * 
 * This is a singleton class.
 */
public class LibraryDB implements Serializable {
    
    
    private static final long serialVersionUID = 2L;
    
    
    // The following three constants are defined to access the data in the
    // categorized library. See the getList method.
    /**
     * Indicates that we're trying to get the list of categories
     * (e.g., Finance, Chemistry).
     */
    public static final int LIST_CATEGORY = 0;
    
    /**
     * Indicates that we're trying to get the list of subcategories for a 
     * category (e.g., Constants, for the Physics category).
     */
    public static final int LIST_SUBCATEGORY = 1;
    
    /**
     * Indicates that we're trying to get the list of functions of a
     * (sub)category (e.g., CompoundInterest for the Finance category).
     */
    public static final int LIST_FUNCTIONS = 2;
    
    
    private static final int CURRENT_VERSION = 4;
    
    
    /**
     * The only instance of this class.
     */
    private static LibraryDB instance;
    
    
    /**
     * The following are the three lists categorizing the library.
     * The value type is LibraryInfo. The name of the LibraryInfo is used for
     * its key, because for example there cannot be two categories with
     * the same name.
     */
    private final Map<String, LibraryInfo> categories = 
            new HashMap<String, LibraryInfo>();
    private final Map<String, LibraryInfo> subcategories = 
            new HashMap<String, LibraryInfo>();
    private final Map<String, LibraryInfo> functions = 
            new HashMap<String, LibraryInfo>();

    
    private int version;
    
    
    /**
     * A double array list. It may also be null.
     */
    private List<List<String>> functionShortcuts = 
            new ArrayList<List<String>>();
    
    
    public static LibraryDB getInstance() {
        if (instance == null) {
            // The saved library is read only when the file exists and the program is not running
            // sandboxed under Web Start. Otherwise a fresh default library is built here and not
            // written until something calls save.
            if (getFile().exists() && !(License.isWebstart()
                    && License.isSandbox())) {
                try {
                    // The instance must be assigned before checkAndApplyUpgrade, which reads and
                    // saves the static instance.
                    instance = ((LibraryDB) Util.loadObject(getFile()));
                   
                    checkAndApplyUpgrade();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    
                    // Reached on any failure to read, cast or upgrade the saved file. OK replaces
                    // the file with a default library, so all user functions are lost.
                    int selection = JOptionPane.showConfirmDialog(
                            Util.getDialogOwner(),
                            "Your existing functions library is incompatible"
                            + " with the new version. It will be deleted and"
                            + " all your functions will be lost. You may want"
                            + " to backup your library now before clicking OK."
                            + " The library file is here:\n\n"
                            + getFile() + "\n\nClick OK to delete the old"
                            + " library or click Cancel to exit the program.",
                            "Update Library", JOptionPane.OK_CANCEL_OPTION);
                    if (selection == JOptionPane.OK_OPTION) {
                        instance = new LibraryDB();
                        save();
                    }
                    else {
                        // User wants to cancel
                        MainPanel.getInstance().exit();
                    }
                }
                System.out.println("Function Library DB version = " +
                        instance.version);
            }
            else {
                instance = new LibraryDB();
            }
        }
        
        return instance;
    }
    
    private static void checkAndApplyUpgrade() {
        // The version is the value read from the file. Each older-version block runs in turn, and
        // then the version is raised once at the end.
        if (instance.version < CURRENT_VERSION) {
            System.out.println("Upgrading LibraryDB from v" +
                    instance.version +
                    " to v" + CURRENT_VERSION);
            
            // instance.version <= 3
            if (instance.version < 4) {
                // Predefined entries replace stored entries with the same name, so user edits to
                // those names are overwritten. Entries the user added under other names are kept.
                instance.addNewFunctions();
                
                JOptionPane.showMessageDialog(Util.getDialogOwner(),
                        "The values of several physics constants in your" +
                        " functions library are updated.",
                        License.productName(),
                        JOptionPane.INFORMATION_MESSAGE);
            }
            
            // Saving the new version makes the upgrade run only once per library file.
            instance.version = CURRENT_VERSION;
            save();
        }
    }

    /**
     * Returns a file where the whole library is/should be stored.
     */
    private static File getFile() {
        String appDataDir = Util.getAppDataDir();
        // The file name is appended directly, so the app data directory string must already end
        // with a separator.
        String path = appDataDir + "Functions.cfg";
        return new File(path);
    }
    
    /**
     * Saves the library into the file defined by getFile method.
     */
    public static void save() {
        File file = getFile();
        // This writes the whole singleton, including its shortcuts, to the single library file.
        Util.saveObject(instance, file);
    }
    
    /**
     * Constructs the function library, calls the addNewFunctions to
     * add all predefined functions.
     * 
     * Semicolon is to separate the multiple definitions of a single
     * function name in the same line (or vertical position).
     * Newline ('\n') is to separate different functions in different lines
     * (or vertical positions).
     */
    private LibraryDB() {
        // A new library already has the current predefined set, so no upgrade step applies to it.
        this.version = CURRENT_VERSION;
        
        addNewFunctions();
    }
    
    /**
     * Adds the predefined categories, subcategories and functions to this
     * library, replacing entries with the same name.
     *
     * It is called by the constructor of this class and when upgrading
     * a library of an older version.
     */
    private void addNewFunctions() {
        add(LIST_CATEGORY, new LibraryInfo("Mathematics", ""));
        add(LIST_CATEGORY, new LibraryInfo("Engineering", ""));
        add(LIST_CATEGORY, new LibraryInfo("Statistics", ""));
        add(LIST_CATEGORY, new LibraryInfo("Finance", ""));
        add(LIST_CATEGORY, new LibraryInfo("Physics", ""));
        add(LIST_CATEGORY, new LibraryInfo("Chemistry", ""));

        add(LIST_SUBCATEGORY, new LibraryInfo("Constants",
                "Common physics constants.",
                "Physics"));

        // Entries are keyed by name only. A later entry with the same name replaces an earlier
        // one, even in another category.
        add(LIST_FUNCTIONS, new LibraryInfo(
                "AmortizedLoanPayment(AmountBorrowed,InterestRate," +
                "NumOfPayments)=AmountBorrowed*InterestRate/(1-(1+InterestRate)" +
                "^(-NumOfPayments))", "", "Finance", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("SpeedOfLight=299792458",
                "Speed of light in a vacuum.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("Cc=8.9875517873681764e9",
                "Coulomb constant.", "Physics", "Constants"));

        add(LIST_FUNCTIONS, new LibraryInfo("CelciusToFarenheit(Celcius)=Celcius*9/5+32",
                "Convert to Celcius Farenheit.", "Chemistry", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("CelciusToKelvin(Celcius)=Celcius+273.15",
                "Convert Celcius to Kelvin.", "Chemistry", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("CompoundInterest(Principal,InterestRate," +
                "NumOfCompoundsPerYear,Years)=Principal*(1+InterestRate/NumOfCompoundsPerYear)^" +
                "(NumOfCompoundsPerYear*Years)",
                "Final amout of principal at the end of Years.", "Finance", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("Density(Mass,Volume)=Mass/Volume",
                "Equation of density.", "Chemistry", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("e0=8.8541878176204e-12", 
                "Permittivity of a vacuum.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("ec=1.602176565e-19",
                "Elementary Charge", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("EffectiveRate(InterestRate," +
                "CompoundsPerYear)=(1+InterestRate/CompoundsPerYear)" +
                "^CompoundsPerYear-1", "", "Finance", "All"));
        // Two definitions are separated by a newline. The first applies when the condition after
        // the semicolon holds; otherwise the second gives 1.
        add(LIST_FUNCTIONS, new LibraryInfo("factorial(x)=x*factorial(x-1); x>1\n" +
                "factorial(x)=1", "Factorial of x.",
                "Mathematics", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("FarenheitToCelcius(Farenheit)=(Farenheit-" +
                "32)*5/9", "Convert Farenheit to Celcius.",
                "Chemistry", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("FutureValue(PresentValue, InterestRatePerN," +
                " N)=PresentValue*(1+InterestRatePerN)^N",
                "Future value of a present amount.", "Finance", "All"));
      
        add(LIST_FUNCTIONS, new LibraryInfo("g=9.80665", 
                "Earth acceleration due to gravity.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("Gc=6.67384e-11", 
                "Gravitational constant.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("h=6.62606957e-34", 
                "Planck's constant.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("k=1.3806488e-23", 
                "Boltzmann's constant.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("Me=9.10938291E-31", 
                "Mass of an electron.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("Mn=1.674927351e-27", 
                "Mass of a neutron.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("Mp=1.672621777e-27", 
                "Mass of a proton.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("Na=6.0221413e23", 
                "Avogadro's number.", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("PresentValue(FutureValue, InterestRate," +
                " N)=FutureValue/((1+InterestRate)^N)",
                "Present value of a future amount.", "Finance", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("Rc=8.3144621", "Gas constant.",
                "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("RemainingBalance(RegularPayment,InterestRate,NumOfPayments,NumOfPaymentsAlreadyMade)" +
                "=RegularPayment*((1-(1+InterestRate)^(-(NumOfPayments-NumOfPaymentsAlreadyMade)))/InterestRate)", "", "Finance", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("SimpleInterest(Principal,InterestRate,Years)=" +
                "Principal*InterestRate*Years", "", "Finance", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("sqrt(x)=√x", "Squared root of x.",
                "Mathematics", "All"));
        add(LIST_FUNCTIONS, new LibraryInfo("u=1.66053892e-27", 
                "Atomic Mass", "Physics", "Constants"));
        add(LIST_FUNCTIONS, new LibraryInfo("u0=4*pi*10^-7", 
                "Permeability of a vacuum.", "Physics", "Constants"));
    }
    
    /**
     * Replaces the entry with the same name in the given list if it already
     * exists, or adds it if it's not already in the library.
     */
    public void add(int listType, LibraryInfo info) {
        Map<String, LibraryInfo> map = get(listType);
        // The key is the name parsed from the text, such as "g" for "g=9.80665".
        map.remove(info.getName());
        map.put(info.getName(), info);
    }
    
    public void remove(int listType, LibraryInfo info) {
        get(listType).remove(info.getName());
    }
    
    /**
     * These collections are live views of the maps, so later add or remove calls show through
     * them.
     */
    public Collection<LibraryInfo> getCategories() {
        return categories.values();
    }
    
    public Collection<LibraryInfo> getSubCategories() {
        return subcategories.values();
    }
    
    /** Includes: Constants, additional functions */
    public Collection<LibraryInfo> getFunctions() {
        return functions.values();
    }
    
    public LibraryInfo getFunction(String name) {
        return functions.get(name);
    }
    
    /**
     * Any listType other than the two list constants selects the functions map.
     */
    private Map<String, LibraryInfo> get(int listType) {
        switch (listType) {
            case LIST_CATEGORY:
                return categories;
            case LIST_SUBCATEGORY:
                return subcategories;
            default:
                return functions;
        }
    }
    
    public void setFunctionShortcut(String shortcut, int row, int column) {
        System.out.println("setFunctionShortcut(" + shortcut + ", " + row + "," +
                " " + column + ")");
        if (functionShortcuts == null) {
            functionShortcuts = new ArrayList<List<String>>();
        }
        // Missing rows are added as empty lists. For example, row 2 on an empty table adds three
        // rows.
        while (functionShortcuts.size() <= row) {
            functionShortcuts.add(new ArrayList<String>(2));
                // initial capacity for two shortcuts per function
        }
        
        List<String> list = functionShortcuts.get(row);
        
        // Earlier columns are padded with "". For example, column 2 on an empty row gives ["", "",
        // shortcut].
        while (list.size() <= column) {
            list.add("");
        }
        
        list.set(column, shortcut);
        
        // Every shortcut change writes the whole library file.
        save(); // save the edited library
    }
    
    public String getFunctionShortcut(int row, int column) {
        // The field can be null after reading an older saved library, so it is recreated before
        // use.
        if (functionShortcuts == null) {
            functionShortcuts = new ArrayList<List<String>>();
        }
        
        // This returns null outside the stored range, but "" for a padded slot that was never set.
        if (functionShortcuts.size() <= row) {
            return null;
        }
        
        List<String> list = functionShortcuts.get(row);
        if (list.size() <= column) {
            return null;
        }
        
        return list.get(column);
    }
    
    public boolean contains(int listType, LibraryInfo info) {
        return get(listType).containsKey(info.getName());
    }
    
    public LibraryInfo get(int listType, String name) {
        return get(listType).get(name);
    }
    
    public Collection<LibraryInfo> getList(int listType) {
        return get(listType).values();
    }
    
}
