package soltevan.calculator.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An entry of the functions library: a category, a subcategory or a
 * function (or constant) definition.
 */
public class LibraryInfo implements Serializable, Comparable<LibraryInfo> {
    
    private static final long serialVersionUID = 1L;

    // The category/(sub)category/function text.
    // It may hold one definition for functions like g=9.8, or it may hold
    // multiple definitions separated by new lines, for example:
    // factorial(x)=x*factorial(x-1); x>1
    // factorial(x)=1
    private String text;
    
    private String description;
    
    private String category;
    private String subcategory;

    
    // The name parsed from the text, cached by getName.
    private transient String functionName;
    
    
    /**
     * The lines of the text, built once by getFunctionsAsArray.
     */
    private transient ArrayList<String> functionsArray;
    
    /**
     * Set by the single-argument constructor; equals then compares the
     * names only.
     */
    private transient boolean compareNameOnly = false;
    
    
    /**
     * Creates an entry from its text only. Used to look up entries by
     * name; getName initializes functionName from text.
     */
    public LibraryInfo(String text) {
        // Only the text is set here. Category, subcategory and description stay null.
        this.text = text.trim(); // a trim just to make sure there's no white
                // spaces at the beginning of the function or variable
                // (constant) definition
        this.compareNameOnly = true;
    }
    
    public LibraryInfo(String text, String description) {
        init(text, description, "All", "All");
    }
    
    public LibraryInfo(String text, String description, String category) {
        init(text, description, category, "All");
    }
    
    public LibraryInfo(String text, String description, String category,
                       String subcategory) {
        init(text, description, category, subcategory);
    }

    
    /**
     * Name field will be constructed from the text field in the getter.
     */
    private void init(String text, String description,
                      String category, String subcategory) {
        this.category = category.trim();
        if (text != null) {
            this.text = text.trim();
        }
        this.subcategory = subcategory.trim();
        this.description = description.trim();
    }
    
    
    public String getName() {
        if (functionName == null) {
            // An entry without text has an empty name.
            String text = this.text == null ? "" : this.text;
            // The name ends at the first '(' or '=', whichever comes first; a text without '=',
            // such as a category's name, is the name whole
            int length = text.length();
            // The name is the text before the earlier of '(' and '='. For example, "f(x)=x" gives
            // "f" and "g=9.8" gives "g".
            int end = text.indexOf('=');
            {
                int paren = text.indexOf('(');
                if (paren != -1 && paren < end) {
                    end = paren;
                }
            }
            if (end != -1) {
                length = end;
            }
            functionName = text.substring(0, length);
        }
        
        return functionName;
    }
    
    public String getFunctions() {
        return text;
    }
    
    public ArrayList<String> getFunctionsAsArray() {
        if (functionsArray == null) {
            // The list is built once and cached, and it is not serialized. For example, "a=1\nb=2"
            // gives ["a=1", "b=2"].
            functionsArray = new ArrayList<String>(1);
            
            String text = this.text;
            int newline;
            while ((newline = text.indexOf('\n')) != -1) {
                functionsArray.add(text.substring(0, newline).trim());
                // Each line is trimmed, so surrounding spaces around a newline never reach the
                // parts.
                text = text.substring(newline + 1).trim();
            }
            // Now we've got a last function (or single line with
            // single function, variable, etc)
            functionsArray.add(text.trim());
        }
        
        return functionsArray;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getCategory() {
        return category;
    }
    
    public String getSubcategory() {
        return subcategory;
    }

    @Override
    public int compareTo(LibraryInfo info) {
        // Entries are ordered by name first, then category, then subcategory.
        int result = getName().compareTo(info.getName());
        if (result != 0) {
            return result;
        }
        
        result = category.compareTo(info.category);
        if (result != 0) {
            return result;
        }
        
        result = subcategory.compareTo(info.subcategory);
        if (result != 0) {
            return result;
        }
        
        return 0;
    }
    
    /**
     * Compares the names; if this entry has no text, the category and
     * subcategory are compared too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        
        if (obj instanceof LibraryInfo) {
            LibraryInfo info2 = (LibraryInfo) obj;
            if (compareNameOnly) {
                return getName().equals(info2.getName());
            }
            
            if (text == null) {
                return getName().equals(info2.getName()) &&
                       category.equals(info2.category) &&
                       subcategory.equals(info2.subcategory);
            }
            else {
                return getName().equals(info2.getName());
            }
        }
        
        return false;
    }
    
    public boolean isVariable() {
        int index = text.indexOf('(');
        // A text with no '(' or whose first '(' comes after '=' is a variable. For example,
        // "g=9.8" and "a=b(1)" are variables, while "f(x)=x" is not.
        return index == -1 || index > text.indexOf('=');
    }
    
    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * Returns the name prefixed by the category and subcategory, separated
     * by dots. A subcategory of "All" is skipped, and so is a category of
     * "All" when there is no text.
     */
    public String toPathString() {
        String path = "";
        // Entries with text always get their category prefix, even when the category is "All".
        if (!category.equals("All") || text != null) {
            path += category + ".";
        }
        // For example, a function g in Physics/Constants gives "Physics.Constants.g".
        if (!subcategory.equals("All")) {
            path += subcategory + ".";
        }
        path += getName();
        return path;
    }
    
}
