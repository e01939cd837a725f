/*
 * A right-click menu with Cut, Copy, Copy All and Paste that acts on whichever text component show
 * was last given. Two shared menus exist, each created lazily on first request: getInstance also
 * passes an equation panel to the init hook, while getSimpleInstance does not. The menu items are
 * built once by their getters and added in initialize. Each call to show records the target and
 * enables the items according to whether the target is editable and has selected text.
 */
package soltevan.calculator.gui;

import javax.swing.text.JTextComponent;

public class CopyPopup extends javax.swing.JPopupMenu {

	private static final long serialVersionUID = 1L;
	
	// ================================================================================= //
    //   Constructor * Init
    // ================================================================================= //
    
	protected static CopyPopup instance = null;

	/**
	 * Get the instance
	 */
	public static  CopyPopup getInstance(EquationPanel eqPanel) {
		
		// The menu is created once and reused; init still runs on every call, so it always
		// receives the panel from the latest request.
		if ( instance == null ) {
			
			instance = new CopyPopup();
		}
		instance.init(eqPanel);
		return instance;
		
	}
	
	/**
	 * A second shared menu, separate from instance, that is never passed through init.
	 */
	private static CopyPopup simpleInstance;
	
	public static CopyPopup getSimpleInstance() {
		
		if ( simpleInstance == null ) {
			
			simpleInstance = new CopyPopup();
		}
		return simpleInstance;
		
	}
	
    /**
     * Protected, so the only ways to get a menu are the two static getters or a subclass, which
     * can override initialize to change the items.
     */
    protected CopyPopup() {
    	
    	initialize();
	}
    
    /**
     * Empty here; it is the per-request hook that getInstance calls with the panel.
     */
    protected void init(EquationPanel eqPanel) {
    }
    
    protected void initialize() {
        add( getCutMenuItem() );
        add( getCopyMenuItem() );
        add( getCopyAllMenuItem() );
        add( getPasteMenuItem() );
    }
    
    
    // ================================================================================= //
    //   Composite Components
    // ================================================================================= //

    private JTextComponent targetTextBox = null;
    
    private javax.swing.JMenuItem cutMenuItem = null;
    
    private javax.swing.JMenuItem copyMenuItem = null;

    private javax.swing.JMenuItem copyAllMenuItem = null;

    private javax.swing.JMenuItem pasteMenuItem = null;
    
    
    // ================================================================================= //
    //   Interface Listeners
    // ================================================================================= //

    private javax.swing.JMenuItem getCutMenuItem() {
        // Each getter builds its item only once, so the calls from show return the same items that
        // initialize added to the menu.
        if (cutMenuItem == null) {
            cutMenuItem = new javax.swing.JMenuItem();
            cutMenuItem.setText( "Cut" );
            cutMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    targetTextBox.cut();
                }
            });
        }
        return cutMenuItem;
    }
    
    private javax.swing.JMenuItem getCopyMenuItem() {
        if (copyMenuItem == null) {
            copyMenuItem = new javax.swing.JMenuItem();
            copyMenuItem.setText( "Copy" );
            copyMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    targetTextBox.copy();
                }
            });
        }
        return copyMenuItem;
    }
    
    private javax.swing.JMenuItem getCopyAllMenuItem() {
        if (copyAllMenuItem == null) {
            copyAllMenuItem = new javax.swing.JMenuItem();
            copyAllMenuItem.setText( "Copy All" );
            copyAllMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Selects the whole text before copying, so the target keeps the full
                    // selection after the action.
                    targetTextBox.selectAll();
                    targetTextBox.copy();
                }
            });
        }
        return copyAllMenuItem;
    }
    
    private javax.swing.JMenuItem getPasteMenuItem() {
        if (pasteMenuItem == null) {
            pasteMenuItem = new javax.swing.JMenuItem();
            pasteMenuItem.setText( "Paste" );
            pasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    targetTextBox.paste();
                }
            });
        }
        return pasteMenuItem;
    }
    
    // ================================================================================= //
    // Show methods
    // ================================================================================= //
    
    public void show( javax.swing.text.JTextComponent tb, int x, int y ) {
        // Every menu action uses this target until the next show call replaces it.
        this.targetTextBox = tb;
        
        boolean b = tb.isEditable();
        
        // For Cut this value is replaced a few steps below, so only Paste keeps a setting based on
        // editability alone.
        getCutMenuItem().setEnabled( b );
        getPasteMenuItem().setEnabled( b );
        
        // Check for selection
        boolean hasSelectedText = ( tb.getSelectedText() != null );
        // Example: an editable field with no selection leaves Cut and Copy disabled and Paste
        // enabled; Copy All is never disabled in show.
        getCutMenuItem().setEnabled( b && hasSelectedText );
        getCopyMenuItem().setEnabled( hasSelectedText );
        
        // x and y are taken relative to the target component.
        super.show( tb, x, y );
    }
    
   

}
