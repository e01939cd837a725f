/*
 * Extends the calculator's menu bar with graph-specific entries. The overridden getFileMenu and
 * getEditMenu take the inherited menus and insert items at fixed positions. The overridden
 * addViewMenuItems puts two radio items ahead of the inherited view items, and getExampleMenu
 * builds an Examples menu that opens files bundled with the application. Each added item is built
 * once by a private getter and cached in a field, so later calls return the same component. The
 * item actions call the MainPanel passed to the constructor, the MainPanel singleton, or static
 * Sheet methods.
 */
package soltevan.grapher.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import soltevan.calculator.util.Util;
import soltevan.grapher.MainApplication;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.Sheet;

public class MenuBar extends soltevan.calculator.gui.MenuBar {
    /**
     * Used to show the view dialogs and to open example files; the same panel is also handed to
     * the base class through super.
     */
    private final MainPanel mainPanel;
    private static final long serialVersionUID = 1L;

    /**
     * Built lazily by its getter; it shares the view ButtonGroup with the axis item, so selecting
     * one deselects the other.
     */
    private JRadioButtonMenuItem drawSetupMenuItem;

    private JRadioButtonMenuItem axisSetupMenuItem;

    /**
     * Each of the plain menu items below is created on first use by its getter and then reused.
     */
    private JMenuItem copyGraphMenuItem;

    private JMenuItem printMenuItem;

    private JMenuItem importCoordsMenuItem;

    private JMenuItem importCoordsLiveMenuItem;

    private JMenuItem exportCoordsMenuItem;

    private JMenuItem exportImageMenuItem;

    private JMenuItem exportModelMenuItem;

    public MenuBar(JFrame frame, MainPanel mainPanel) {
        super(frame, mainPanel);
        this.mainPanel = mainPanel;
    }

    @Override
    protected JMenu getFileMenu() {
        final JMenu fileMenu = super.getFileMenu();

        // Insertion starts at index 4, so the inherited menu's first four entries stay at the top.
        // Each insert bumps i, so the block keeps its written order: separator, the three
        // coordinate items, separator, the two export items, separator, print. Entries that were
        // already at index 4 or later end up below this block.
        int i = 4;
        fileMenu.insertSeparator(i++);
        fileMenu.insert(getImportCoordinatesMenuItem(), i++);
        fileMenu.insert(getImportCoordinatesLiveMenuItem(), i++);
        fileMenu.insert(getExportCoordsMenuItem(), i++);
        fileMenu.insertSeparator(i++);
        fileMenu.insert(getExportImageMenuItem(), i++);
        fileMenu.insert(getExportModelMenuItem(), i++);
        fileMenu.insertSeparator(i++);
        fileMenu.insert(getPrintMenuItem(), i++);

        return fileMenu;
    }

    @Override
    protected JMenu getEditMenu() {
        final JMenu jEditMenu = super.getEditMenu();

        // The copy-graph item goes in at index 5 of the inherited Edit menu, and the entries from
        // that position on move down one place.
        int i = 5;
        jEditMenu.insert(getCopyGraphMenuItem(), i++);

        return jEditMenu;
    }

    @Override
    protected void addViewMenuItems(JMenu menu, ButtonGroup group) {
        // These two items are added before the inherited items, so they take positions 0 and 1 in
        // the menu and in the group. updateViewMenuSelection relies on that numbering.
        menu.add(getDrawSetupMenuItem());
        menu.add(getAxisSetupMenuItem());

        // The getter returns the cached instance, so the item added to the menu above is the one
        // that joins the group.
        group.add(getDrawSetupMenuItem());
        group.add(getAxisSetupMenuItem());

        super.addViewMenuItems(menu, group);
    }

    private JRadioButtonMenuItem getDrawSetupMenuItem() {
        if (drawSetupMenuItem == null) {
            drawSetupMenuItem = new JRadioButtonMenuItem();
            drawSetupMenuItem.setText("Graph Attributes");
            drawSetupMenuItem
                    .setIcon(new ImageIcon(getClass().getResource(
                            "/soltevan/grapher/icons/draw.gif")));
            drawSetupMenuItem.setMnemonic(KeyEvent.VK_UNDEFINED);
            // The item is selected before its listener is attached, so building the menu does not
            // open a dialog.
            drawSetupMenuItem.setSelected(true);

            drawSetupMenuItem.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Only the SELECTED change is acted on. The DESELECTED event fired when the
                    // other radio item is chosen is ignored. A programmatic setSelected(true) that
                    // changes the state also lands here.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        mainPanel.showDialog(10);
                    }
                }
            });
        }
        return drawSetupMenuItem;
    }

    private JRadioButtonMenuItem getAxisSetupMenuItem() {
        if (axisSetupMenuItem == null) {
            axisSetupMenuItem = new JRadioButtonMenuItem();
            axisSetupMenuItem.setText("Axis Setup");
            axisSetupMenuItem.setMnemonic(KeyEvent.VK_UNDEFINED);
            axisSetupMenuItem
                    .setIcon(new ImageIcon(getClass().getResource(
                            "/soltevan/grapher/icons/axis.gif")));

            axisSetupMenuItem.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Reacts the same way as the draw item, but passes its own dialog index.
                        mainPanel.showDialog(11);
                    }
                }
            });
        }
        return axisSetupMenuItem;
    }

    private JMenuItem getCopyGraphMenuItem() {
        if (copyGraphMenuItem == null) {
            copyGraphMenuItem = new JMenuItem();
            copyGraphMenuItem.setText("Copy Graph");
            // The icon comes from the classpath, so the image must be packaged at this absolute
            // resource path.
            copyGraphMenuItem.setIcon(new ImageIcon(getClass().getResource(
                    "/soltevan/grapher/icons/copy.gif")));
            copyGraphMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The copy, print, image-export and model-export actions all go straight to
                    // static Sheet methods; this menu bar holds no graph state of its own.
                    Sheet.copyToClipboard();
                }
            });
        }
        return copyGraphMenuItem;
    }

    private JMenuItem getPrintMenuItem() {
        if (printMenuItem == null) {
            printMenuItem = new JMenuItem();
            printMenuItem.setIcon(new ImageIcon(getClass().getResource(
                    "/soltevan/calculator/icons/print.gif")));
            printMenuItem.setText("Print Graph...");
            printMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Sheet.caputureScreenshot(Sheet.ScreenshotAction.PRINT);
                }
            });
        }
        return printMenuItem;
    }

    private JMenuItem getImportCoordinatesMenuItem() {
        if (importCoordsMenuItem == null) {
            importCoordsMenuItem = new JMenuItem("Import Coordinates...");
            importCoordsMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The import and export actions reach the table panel through the MainPanel
                    // singleton, not through the mainPanel field.
                    MainPanel.getInstance().getTablePanel()
                            .importCoordinates();
                }
            });
        }
        return importCoordsMenuItem;
    }

    private JMenuItem getImportCoordinatesLiveMenuItem() {
        if (importCoordsLiveMenuItem == null) {
            importCoordsLiveMenuItem = new JMenuItem(
                    "Import Live Coordinates...");
            importCoordsLiveMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    MainPanel.getInstance().getTablePanel()
                            .importCoordinatesLive();
                }
            });
        }
        return importCoordsLiveMenuItem;
    }

    private JMenuItem getExportCoordsMenuItem() {
        if (exportCoordsMenuItem == null) {
            exportCoordsMenuItem = new JMenuItem("Export Coordinates...");
            exportCoordsMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    MainPanel.getInstance().getTablePanel()
                            .exportCoordinates();
                }
            });
        }
        return exportCoordsMenuItem;
    }

    private JMenuItem getExportImageMenuItem() {
        if (exportImageMenuItem == null) {
            exportImageMenuItem = new JMenuItem();
            exportImageMenuItem.setText("Export As Image...");
            exportImageMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Sheet.saveImage();
                }
            });
        }
        return exportImageMenuItem;
    }

    private JMenuItem getExportModelMenuItem() {
        if (exportModelMenuItem == null) {
            exportModelMenuItem = new JMenuItem();
            exportModelMenuItem.setText("Export As 3D Model...");
            exportModelMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Sheet.saveModel();
                }
            });
        }
        return exportModelMenuItem;
    }

    @Override
    public void updateViewMenuSelection(int index) {
        // Indexes 0 and 1 are the two radio items that addViewMenuItems placed first. Any other
        // index leaves them unchanged here.
        switch (index) {
        case 0:
            getDrawSetupMenuItem().setSelected(true);
            break;

        case 1:
            getAxisSetupMenuItem().setSelected(true);
            break;
        }

        // The index is shifted past the two local items before the base class handles it. For
        // example, index 3 reaches the base class as 1, and index 0 reaches it as -2.
        super.updateViewMenuSelection(index - 2);
    }

    @Override
    protected JMenu getExampleMenu() {
        // A new menu is built on each call. The last entry sits after a separator, apart from the
        // other examples.
        final JMenu menu = new JMenu("Examples");
        addExample(menu, "Plot implicit equations", "examples/implicit.gc3");
        addExample(menu, "Plot inequality functions", "examples/inequality.gc3");
        addExample(menu, "Define functions with conditions",
                "examples/condition.gc3");
        addExample(menu, "Define recursive functions", "examples/recursive.gc3");
        addExample(menu, "Define series functions", "examples/series.gc3");
        addExample(menu, "Plot parametric equations", "examples/parametric.gc3");
        addExample(menu, "Plot spherical and cylindrical equations", "examples/polar.gc3");
        addExample(menu, "Plot solid of revolution", "examples/revolution.gc3");
        menu.addSeparator();
        addExample(menu, "Plot inequality functions (2D)", "examples/inequality2d.gc3");
        return menu;
    }

    /**
     * Each example becomes a radio item in the inherited exampleGroup, so only the most recently
     * chosen example shows as selected.
     */
    private void addExample(final JMenu menu, final String exampleName, final String url) {
        final JRadioButtonMenuItem item = new JRadioButtonMenuItem(exampleName);
        exampleGroup.add(item);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Records which example was picked, by its display name, before the file is
                // opened.
                Util.analyticsTrack("example", exampleName);
                // The path has no leading slash, so Class.getResource resolves it relative to
                // MainApplication's package.
                mainPanel.openFile(MainApplication.class.getResource(url));
            }
        });
        menu.add(item);
    }
}
