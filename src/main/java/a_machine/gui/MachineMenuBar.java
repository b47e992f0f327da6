/*
 * Builds the application's menu bar with six menus and wires each item to actions on the selected
 * machine tab, reached through the MainGUI given to the constructor. Most items are static fields,
 * so static methods called from other classes can switch them on and off as tabs open and close,
 * runs start and stop, and edits enter the history; these methods work only after a constructor
 * has built the items, since the fields are null until then. Saving runs through the private save
 * method and the Save As item, which share the static isFileSaved flag: a caller sets it true,
 * save or Save As may clear it, and the caller reads it to decide whether to mark the history
 * saved or to close. Closing a tab or the window checks each history's saved state and asks
 * through SaveBox, where 1 means save, 0 means close without saving and other values cancel.
 */
package a_machine.gui;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.TuringMachineFiles;
import a_machine.TuringMachineIO;
import a_machine.boxes.ErrorBox;
import a_machine.boxes.InformationBox;
import a_machine.boxes.MachineSelectionBox;
import a_machine.boxes.SaveBox;
import a_machine.boxes.SettingsBox;
import a_machine.util.Common;
import a_machine.util.Translations;

import com.sun.javafx.PlatformUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;

/**
 * Class for the menu of the application.
 *
 */
public class MachineMenuBar 
{
	/**
	 * Built once in the constructor from the six menus and handed out by getMenuBar for placement
	 * in the window.
	 */
	private MenuBar    menuBar;
	
	/**
	 * Read by every item handler when it fires, so each action targets whichever tab is current at
	 * that moment.
	 */
	private MainGUI	   gui;

	private Menu 		fileMenu, 
						editMenu,
			  			machineMenu,
			  			computationMenu, 
			  			tapesMenu,
			  			infoMenu;
	
	/**
	 * These item fields are static, so they are shared across instances; building a second menu
	 * bar replaces them, and the static state methods then act on the newer items.
	 */
	private static MenuItem     newFileItem,
								openFileItem,
								saveFileItem,
								saveAsFileItem,
								closeTabFileItem,
								closeFileItem;
	
	private static MenuItem     playItem,
								pauseItem,
								stepItem,
								stopItem,
								computeAllItem,
								computationLogItem;
	
	private static MenuItem     undoItem,
								redoItem,
								settingsItem;
	
	private static MenuItem     alphabetItem,
								stateItem,
								instructionItem;
	
	private static MenuItem     addTapeItem,
								 resetAllItem;
	
	/**
	 * Tells save() whether to mark the history as saved. Save As sets it to true on success and
	 * false on cancel or a failed write, and save() reads it after possibly firing Save As, so the
	 * Save As outcome decides the result.
	 */
	public static boolean isFileSaved;
	
	
	/**
	 * The init methods create handlers that read the gui field only when an item fires, so
	 * assigning the field after them is fine as long as no item fires during construction.
	 */
	public MachineMenuBar(MainGUI gui)
	{
		
		// Custom menu items
		initFileMenu();
		initEditMenu();
		initMachineMenu();
		initComputationMenu();
		initTapesMenu();
		initInfoMenu();
		
		menuBar = new MenuBar(fileMenu, editMenu, machineMenu, computationMenu, tapesMenu, infoMenu);
		this.gui = gui;
		// The flag is static, so this clears any value left over from earlier use.
		isFileSaved = false;
		
		// Make sure the menu is at the top in mac
		if(PlatformUtil.isMac())
		{
			// On macOS the bar moves into the system menu bar at the top of the screen instead of
			// sitting inside the window.
			menuBar.useSystemMenuBarProperty().set(true);
		}
	}
	
	
	public MenuBar getMenuBar()
	{
		return menuBar;
	}
	
	
	public MenuItem getCloseFileItem()
	{
		return closeFileItem;
	}
	
	
	private void initFileMenu()
	{
		fileMenu = new Menu(Translations.get(Translations.FILE_MENU));
		fileMenu.setMnemonicParsing(true);
		
		newFileItem 	 = new MenuItem(Translations.get(Translations.NEW_FILE_ITEM));
		openFileItem 	 = new MenuItem(Translations.get(Translations.OPEN_FILE_ITEM));
		saveFileItem 	 = new MenuItem(Translations.get(Translations.SAVE_FILE_ITEM));
		saveAsFileItem 	 = new MenuItem(Translations.get(Translations.SAVE_AS_FILE_ITEM));
		closeTabFileItem = new MenuItem(Translations.get(Translations.CLOSE_TAB_FILE_ITEM));
		closeFileItem 	 = new MenuItem(Translations.get(Translations.CLOSE_FILE_ITEM));
		
		// Add accelerators
		newFileItem.     setAccelerator(KeyCombination.keyCombination("SHORTCUT+N"));
		openFileItem.    setAccelerator(KeyCombination.keyCombination("SHORTCUT+O"));
		saveFileItem.    setAccelerator(KeyCombination.keyCombination("SHORTCUT+S"));
		saveAsFileItem.  setAccelerator(KeyCombination.keyCombination("SHORTCUT+SHIFT+S"));
		closeTabFileItem.setAccelerator(KeyCombination.keyCombination("SHORTCUT+W"));
		
		// Add mnemonics
		newFileItem.  setMnemonicParsing(true);
		openFileItem. setMnemonicParsing(true);
		saveFileItem. setMnemonicParsing(true);
		saveAsFileItem.setMnemonicParsing(true);
		closeFileItem. setMnemonicParsing(true);
		
		// Add icons
		Label newFileIcon     = new Label(Common.ADD);
		Label openFileIcon    = new Label(Common.OPEN);
		Label saveFileIcon    = new Label(Common.SAVE);
		Label saveAsFileIcon  = new Label(Common.SAVE_AS);
		Label closeTabIcon    = new Label(Common.EXIT);
		Label closeFileIcon   = new Label(Common.EXIT);
		
		newFileIcon.   setFont(Common.fontAwesome);
		openFileIcon.  setFont(Common.fontAwesome);
		saveFileIcon.  setFont(Common.fontAwesome);
		saveAsFileIcon.setFont(Common.fontAwesome);
		closeTabIcon.  setFont(Common.fontAwesome);
		closeFileIcon. setFont(Common.fontAwesome);
		
		newFileItem.	 setGraphic(newFileIcon);
		openFileItem.	 setGraphic(openFileIcon);
		saveFileItem.	 setGraphic(saveFileIcon);
		saveAsFileItem.  setGraphic(saveAsFileIcon);
		closeTabFileItem.setGraphic(closeTabIcon);
		closeFileItem.	 setGraphic(closeFileIcon);
		
		newFileItem.setOnAction((ActionEvent event) ->
		{
			// The dialog's Boolean has three outcomes: null does nothing, false opens a standard
			// machine, and true opens an input/output machine, each in a new tab.
			Boolean result = MachineSelectionBox.display(Translations.get(Translations.NEW_TURING_MACHINE), 
			                                             Translations.get(Translations.SELECT_TURING_MACHINE), "");
			if(result != null)
			{
				if(!result)
					gui.addTab(new TuringMachineGUI(TuringMachine.defaultTuringMachine()));
				else
					gui.addTab(new TuringMachineGUI(TuringMachineIO.defaultIOTuringMachine()));
			}
		});
		
		
		openFileItem.setOnAction((ActionEvent event) -> 
		{
			FileChooser fileChooser = new FileChooser();
			File selectedFile = fileChooser.showOpenDialog(MainGUI.getWindow());
			if(selectedFile != null)
			{
				// Check if the file is already open
				Path path = Paths.get(selectedFile.getPath());
				// Machines are looked up by absolute path string, so the same file reached through
				// a relative path still matches. An unregistered file is parsed from disk.
				if(MainGUI.getMachine(path.toAbsolutePath().toString()) == null)
				{
					// Create new instance of the TM
					TuringMachine machine = TuringMachineFiles.fromFile(path);
					// fromFile gives null on failure, and the error id and message are then read
					// from TuringMachineFiles, so they describe this failed load.
					if(machine == null)
					{
						ErrorBox.display(Translations.get(Translations.ERROR), 
								Translations.get(Translations.INVALID_TURING_MACHINE), 
								Translations.get(Translations.ERROR_CODE) + " " + TuringMachineFiles.getErrId() + ": " + 
								TuringMachineFiles.getError());
					}
					// Create a new tab with the TM and load the file into it
					else
					{
						TuringMachineGUI newGui = new TuringMachineGUI(machine);
						gui.addTab(newGui);
					}
				}
				// Check if the file is already loaded but not shown in a tab
				else if(MainGUI.getMachine(path.toAbsolutePath().toString()).getGui() == null)
				{
					// Create a new tab with the TM and load the file into it
					TuringMachineGUI newGui = new TuringMachineGUI(MainGUI.getMachine(path.toAbsolutePath().toString()));
					gui.addTab(newGui);
				}
			}
		});
		
		
		saveFileItem.setOnAction((ActionEvent event) ->
		{
			// The flag must be true before save runs, because save only marks the history saved if
			// the flag is still true at its end. Resetting it afterwards gives the next caller a
			// clean start.
			isFileSaved = true;
			save(gui.getCurrentGUI());
			isFileSaved = false;
		});
		
		
		saveAsFileItem.setOnAction((ActionEvent event) ->
		{
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(Translations.get(Translations.SAVE));
			// The suggested file name depends on whether the current machine is an input/output
			// machine.
			fileChooser.setInitialFileName(!gui.getCurrentGUI().getMachine().isIOMachine() ? 
					                       Translations.get(Translations.DEFAULT_TURING_MACHINE_NAME) : 
					                       Translations.get(Translations.DEFAULT_IO_TURING_MACHINE_NAME));
			File savedFile = fileChooser.showSaveDialog(MainGUI.getWindow());
		
			// The file is written before the path and name are updated. The registration check
			// below therefore looks up the new absolute path, not the old one, which is dropped.
			if(savedFile != null && TuringMachineFiles.toFile(gui.getCurrentGUI().getMachine(), savedFile.toPath()))
			{
				// Removed while the machine still carries its old path and name, before they are
				// replaced below.
				MainGUI.removeMachine(gui.getCurrentGUI().getMachine());
				
				// Update the file path
				gui.getCurrentGUI().getMachine().setPath(savedFile.toPath()
			    		                                          .toAbsolutePath());
				gui.getCurrentGUI().getMachine().setName(savedFile.getName());
				
				// If the machine isn't registered yet, add it
			    if(MainGUI.getMachine(gui.getCurrentGUI().getMachine().getPath()
				                                               .toString()) == null)
			    	MainGUI.addMachine(gui.getCurrentGUI().getMachine());
			    
				// Tab titles are refreshed because setName has just changed the machine's name.
				gui.refreshTabNames();
				// The history is marked saved only after a successful write. Both a cancelled
				// dialog and a failed write take the else branch and clear the flag.
				gui.getCurrentGUI().getHistory().save();
				isFileSaved = true;
			}
			else
				isFileSaved = false;
		});
		
		
		closeTabFileItem.setOnAction((ActionEvent event) -> 
		{
			// If the current machine is running, cancel the event
			if(gui.getCurrentGUI().getMachine().isRunning())
			{
				// While the machine runs, nothing closes and no save prompt appears.
				event.consume();
			}
			// If everything has been saved, close the tab
			else if(gui.getCurrentGUI().getHistory().isSaved())
			{
				// closeCurrentTab returns true when no tabs remain, and lastTabClosed then
				// disables the items that need a tab.
				boolean noMoreTabs = gui.closeCurrentTab();
				if(noMoreTabs)
					lastTabClosed();
			}
			// If there are unsaved changes, ask what to do
			else
			{
				int result = SaveBox.display(Translations.get(Translations.SAVE), 
						                   "", Translations.get(Translations.SAVE_DESCRIPTION));
				// If user wants to save, save
				if(result == 1)
				{
					// Set before save so the result survives a direct write or a successful Save
					// As. Example: the machine has no file yet, Save As is cancelled, the flag
					// ends false, and the tab below stays open.
					isFileSaved = true;
					save(gui.getCurrentGUI());
				}
				// If the user selects no, or the machine was saved, close the tab
				if(result == 0 || result == 1 && isFileSaved)
				{
					boolean noMoreTabs = gui.closeCurrentTab();
					if(noMoreTabs)
						lastTabClosed();
				}
				// Reset the saved flag
				if(isFileSaved)
					isFileSaved = false;
			}
		});
		
		
		closeFileItem.setOnAction((ActionEvent event) ->
		{
			// Check if all of the files have been saved
			boolean good = true;
			for(TuringMachineGUI g : gui.getGuis())
				if(!g.getHistory().isSaved())
					good = false;
			
			// If everything is good, no need for a dialogue box
			if(good)
			{
				gui.close();
			}
			else
			{
				// Create a dialogue box to check what the user wants to do
				int result = SaveBox.display(Translations.get(Translations.SAVE_ALL), "", 
						                     Translations.get(Translations.SAVE_ALL_DESCRIPTION));
				// Save each machine with unsaved changes in its own tab; a cancelled Save As keeps
				// the window open
				if(result == 1)
				{
					// The result == 1 test stops further saving once one save fails. Example: with
					// three tabs where the second has no file and its Save As is cancelled, result
					// becomes -1, the third is skipped and the window stays open.
					for(TuringMachineGUI g : gui.getGuis()) 
						if(result == 1 && !g.getHistory().isSaved())
						{
							// The tab is selected first because Save As, which save fires for a
							// machine without a file, always acts on the current tab.
							gui.selectTab(g);
							isFileSaved = true;
							save(g);
							if(!isFileSaved)
								result = -1;
						}
					// Cleared after the loop so a later save starts from false.
					isFileSaved = false;
				}
				// Close if the user presses yes/no, cancel if the press cancel
				if(result != -1)
					gui.close();
			}
		});
		
		
		// Separators divide creating and opening, saving, and closing.
		fileMenu.getItems().addAll(newFileItem, openFileItem, 
				                   new SeparatorMenuItem(), 
				                   saveFileItem, saveAsFileItem,
				                   new SeparatorMenuItem(), 
				                   closeTabFileItem,
								   closeFileItem);
	}
	
	
	private void initEditMenu()
	{
		editMenu = new Menu(Translations.get(Translations.EDIT_MENU));
		
		undoItem     = new MenuItem(Translations.get(Translations.UNDO_ITEM));
		redoItem     = new MenuItem(Translations.get(Translations.REDO_ITEM));
		settingsItem = new MenuItem(Translations.get(Translations.SETTINGS_ITEM));
		
		// Add accelerators
		undoItem.    setAccelerator(KeyCombination.keyCombination("SHORTCUT+Z"));
		redoItem.    setAccelerator(KeyCombination.keyCombination("SHORTCUT+SHIFT+Z"));
		// The comma key opens the settings.
		settingsItem.setAccelerator(KeyCombination.keyCombination("SHORTCUT+,"));
		
		// Disable at start
		undoItem.setDisable(true);
		redoItem.setDisable(true);
		
		// Add icons
		Label undoLabel     = new Label(Common.UNDO);
		Label redoLabel     = new Label(Common.REDO);
		Label settingsLabel = new Label(Common.SETTINGS);
		
		undoLabel.    setFont(Common.fontAwesome);
		redoLabel.    setFont(Common.fontAwesome);
		settingsLabel.setFont(Common.fontAwesome);
		
		undoItem.	 setGraphic(undoLabel);
		redoItem.	 setGraphic(redoLabel);
		settingsItem.setGraphic(settingsLabel);
		
		undoItem.setOnAction((ActionEvent event) -> 
		{
			// Undo and redo act on the current tab's own history, so each tab keeps separate undo
			// steps.
			gui.getCurrentGUI().getHistory().undo();
		});
		
		redoItem.setOnAction((ActionEvent event) -> 
		{
			gui.getCurrentGUI().getHistory().redo();
		});
	
		
		settingsItem.setOnAction((ActionEvent event) -> 
		{
			SettingsBox.display(Translations.get(Translations.SETTINGS_ITEM), "", "", "");
		});
		
		editMenu.getItems().addAll(undoItem, redoItem, new SeparatorMenuItem(), settingsItem);
	}
	
	
	private void initMachineMenu()
	{
		machineMenu = new Menu(Translations.get(Translations.MACHINE_MENU));
		machineMenu.setMnemonicParsing(true);
		
		alphabetItem    = new MenuItem(Translations.get(Translations.ALPHABET_ITEM));
		stateItem       = new MenuItem(Translations.get(Translations.STATE_ITEM));
		instructionItem = new MenuItem(Translations.get(Translations.INSTRUCTION_ITEM));
		
		// Add accelerators
		alphabetItem.   setAccelerator(KeyCombination.keyCombination("SHORTCUT+ALT+A"));
		stateItem.      setAccelerator(KeyCombination.keyCombination("SHORTCUT+ALT+S"));
		instructionItem.setAccelerator(KeyCombination.keyCombination("SHORTCUT+ALT+I"));
		
		// Add icons
		Label addIcon1 = new Label(Common.ADD);
		Label addIcon2 = new Label(Common.ADD);
		Label addIcon3 = new Label(Common.ADD);
		
		addIcon1.setFont(Common.fontAwesome);
		addIcon2.setFont(Common.fontAwesome);
		addIcon3.setFont(Common.fontAwesome);
		
		alphabetItem.   setGraphic(addIcon1);
		stateItem.      setGraphic(addIcon2);
		instructionItem.setGraphic(addIcon3);
		
		alphabetItem.setOnAction((ActionEvent event) -> 
		{
			gui.getCurrentGUI().getAlphabetPane().addChars(gui.getCurrentGUI());
		});
		
		stateItem.setOnAction((ActionEvent event) -> 
		{
			gui.getCurrentGUI().getStatesPane().addState(gui.getCurrentGUI());
		});
		
		instructionItem.setOnAction((ActionEvent event) -> 
		{
			// The new instruction goes just below the selected row: with row 2 selected it is
			// inserted at 3. With no selection the JavaFX selection model gives -1, so it is
			// inserted at 0.
			gui.getCurrentGUI().getInstructionsView().addInstruction(
					gui.getCurrentGUI()
					   .getInstructionsView()
					   .getInstructionsView()
					   .getSelectionModel()
					   .getSelectedIndex() + 1);
		});
		
		machineMenu.getItems().addAll(alphabetItem, stateItem, instructionItem);
	}
	
	
	private void initComputationMenu()
	{
		computationMenu = new Menu(Translations.get(Translations.COMPUTATION_MENU));
		computationMenu.setMnemonicParsing(true);
		
		playItem           = new MenuItem(Translations.get(Translations.PLAY_ITEM));
		pauseItem          = new MenuItem(Translations.get(Translations.PAUSE_ITEM));
		stepItem           = new MenuItem(Translations.get(Translations.STEP_ITEM));
		stopItem           = new MenuItem(Translations.get(Translations.STOP_ITEM));
		computeAllItem     = new MenuItem(Translations.get(Translations.COMPUTE_ALL_ITEM));
		computationLogItem = new MenuItem(Translations.get(Translations.COMPUTATION_LOG_ITEM));
		
		// Add accelerators
		playItem.          setAccelerator(KeyCodeCombination.keyCombination("SHORTCUT+R"));
		pauseItem.         setAccelerator(KeyCodeCombination.keyCombination("SHORTCUT+P"));
		// KeyCode.SPACE prints as its enum name, giving the string "SHORTCUT+SPACE".
		stepItem.          setAccelerator(KeyCodeCombination.keyCombination("SHORTCUT+" + KeyCode.SPACE));
		stopItem.          setAccelerator(KeyCodeCombination.keyCombination("SHORTCUT+SHIFT+P"));
		computeAllItem.    setAccelerator(KeyCodeCombination.keyCombination("SHORTCUT+SHIFT+R"));
		computationLogItem.setAccelerator(KeyCombination.keyCombination("SHORTCUT+L"));
		
		// Add mnemonics
		playItem.          setMnemonicParsing(true);
		pauseItem.         setMnemonicParsing(true); 
		stopItem.          setMnemonicParsing(true); 
		computeAllItem.    setMnemonicParsing(true);  
		computationLogItem.setMnemonicParsing(true);
		
		// Pause starts disabled because no computation runs yet.
		pauseItem.setDisable(true);
		
		// Add icons
		Label playLabel           = new Label(Common.PLAY);
		Label pauseLabel          = new Label(Common.PAUSE);
		Label stepLabel           = new Label(Common.STEP);
		Label stopLabel           = new Label(Common.STOP);
		Label computeAllLabel     = new Label(Common.FAST_FORWARD);
		Label computationLogLabel = new Label(Common.LOG);
		
		playLabel.          setFont(Common.fontAwesome);
		pauseLabel.         setFont(Common.fontAwesome);
		stepLabel.          setFont(Common.fontAwesome);
		stopLabel.          setFont(Common.fontAwesome);
		computeAllLabel.    setFont(Common.fontAwesome);
		computationLogLabel.setFont(Common.fontAwesome);
		
		playItem.          setGraphic(playLabel);
		pauseItem.		   setGraphic(pauseLabel);
		stepItem.		   setGraphic(stepLabel);
		stopItem.		   setGraphic(stopLabel);
		computeAllItem.	   setGraphic(computeAllLabel);
		computationLogItem.setGraphic(computationLogLabel);
		
		playItem.setOnAction((ActionEvent event) ->
		{
			// The menu switches to the running state only when the tapes validate after play has
			// been called.
			gui.getCurrentGUI().getContainer().play();
			// Disable buttons only if play is successful
			if(gui.getCurrentGUI().getContainer().validateTapes(false))
				onPlayClicked();
		});
		
		
		pauseItem.setOnAction((ActionEvent event) -> 
		{
			gui.getCurrentGUI().getContainer().play();
			// Disable buttons only if pause is successful
			if(gui.getCurrentGUI().getContainer().validateTapes(false))
				onPauseClicked();
		});
		
		
		stepItem.setOnAction((ActionEvent event) -> 
		{	
			gui.getCurrentGUI().getContainer().step();
		});

		
		stopItem.setOnAction((ActionEvent event) -> 
		{	
			gui.getCurrentGUI().getContainer().stop();
			// Unlike play and compute all, stop resets the menu state without checking the tapes.
			onStopClicked();
		});
			
		
		computeAllItem.setOnAction((ActionEvent event) -> 
		{	
			gui.getCurrentGUI().getContainer().fastForward();
			// Disable buttons only if fast forward is successful
			if(gui.getCurrentGUI().getContainer().validateTapes(false))
				onComputeAllClicked();
		});

	
		computationLogItem.setOnAction((ActionEvent event) -> 
		{
			// The log item stays disabled until onComputationLogClosed enables it again, so only
			// one log can be open at a time.
			gui.getCurrentGUI().getContainer().computationLog();
			onComputationLogClicked();
		});
		
		computationMenu.getItems().addAll(playItem, pauseItem, stepItem, stopItem, computeAllItem, computationLogItem);
	}
	
	
	private void initTapesMenu()
	{
		tapesMenu = new Menu(Translations.get(Translations.TAPES_MENU));
		tapesMenu.setMnemonicParsing(true);
		
		addTapeItem  = new MenuItem(Translations.get(Translations.ADD_TAPE_ITEM));
		resetAllItem = new MenuItem(Translations.get(Translations.RESET_ALL_ITEM)); 
		
		// Add accelerators
		addTapeItem.setAccelerator(KeyCombination.keyCombination("SHORTCUT+T"));
		
		// Add icons
		Label addTapeLabel  = new Label(Common.ADD);
		Label resetAllLabel = new Label(Common.RESET);
		
		addTapeLabel. setFont(Common.fontAwesome);
		resetAllLabel.setFont(Common.fontAwesome);
		
		addTapeItem. setGraphic(addTapeLabel);
		resetAllItem.setGraphic(resetAllLabel);
		
		addTapeItem.setOnAction((ActionEvent event) -> 
		{
			// The current tape count is passed as the position, so the new tape is appended at the
			// end: with 2 tapes it lands at index 2.
			gui.getCurrentGUI().getContainer().addNewTapeView(gui.getCurrentGUI().getMachine().getTapes().size());
		});
		
		resetAllItem.setOnAction((ActionEvent event) -> 
		{
			// Each tape view is reset with the current container, the same one it belongs to.
			for(TapeView tapeView : gui.getCurrentGUI().getContainer().getTapeViews())
				tapeView.reset(gui.getCurrentGUI().getContainer());
		});
		
		tapesMenu.getItems().addAll(addTapeItem, resetAllItem);
	}
	
	
	private void initInfoMenu()
	{
		infoMenu = new Menu(Translations.get(Translations.INFO_MENU));
		infoMenu.setMnemonicParsing(true);
		
		// These items are local rather than static, so none of the state methods below ever
		// disables them.
		MenuItem developerItem = new MenuItem(Translations.get(Translations.DEVELOPER_ITEM));
		MenuItem licenseItem   = new MenuItem(Translations.get(Translations.LICENSE_ITEM));
		
		Label developerLabel = new Label(Common.DEVELOPER);
		Label licenseLabel   = new Label(Common.LICENSE);
		
		developerLabel.setFont(Common.fontAwesome);
		licenseLabel.  setFont(Common.fontAwesome);
		
		developerItem.setGraphic(developerLabel);
		licenseItem.  setGraphic(licenseLabel);
		
		developerItem.setOnAction((ActionEvent event) -> 
		{
			InformationBox.display(Translations.get(Translations.DEVELOPER), 
					               Translations.get(Translations.INFO_CONTACTS), 
					               Translations.get(Translations.INFO_CONTACTS_TEXT), null);
		});
		
		
		licenseItem.setOnAction((ActionEvent event) -> 
		{
			InformationBox.display(Translations.get(Translations.LICENSE), 
					               Translations.get(Translations.CREATIVE_COMMONS), 
					               Translations.get(Translations.CREATIVE_COMMONS_TEXT), "a_machine/by-nc-sa.png");
		});
		
		infoMenu.getItems().addAll(developerItem, licenseItem);
	}
	
	
	public static void fireCloseTab()
	{
		// Firing the item runs the same handler as the menu, including the running check and the
		// save prompt. The menu must already be built.
		closeTabFileItem.fire();
	}
	
	
	/**
	 * A path that prints as "." is treated as having no file yet, so Save As runs instead of a
	 * direct write. The history is marked saved only if isFileSaved is still true afterwards, so a
	 * cancelled Save As or a failed write leaves the machine unsaved.
	 */
	private void save(TuringMachineGUI gui)
	{
		Path path = gui.getMachine().getPath();
		
		// Write the turing machine to the file
		if(path.toString().equals("."))
			saveAsFileItem.fire();
		else if(!TuringMachineFiles.toFile(gui.getMachine(), path))
			isFileSaved = false;

		if(isFileSaved)
			gui.getHistory().save();
	}
	
	
	/**
	 * New, Open, Close and Settings are left alone, so with no tabs open the user can still
	 * create, open, change settings or quit.
	 */
	private static void disableItemsOnClose(boolean disable)
	{
		closeTabFileItem.setDisable(disable);
		saveFileItem.    setDisable(disable);
		saveAsFileItem.  setDisable(disable);
		undoItem.        setDisable(disable);
		redoItem.        setDisable(disable);
		alphabetItem.    setDisable(disable);
		stateItem.       setDisable(disable);
		instructionItem. setDisable(disable);
		playItem.        setDisable(disable);
		pauseItem.       setDisable(disable);
		stepItem.        setDisable(disable);
		stopItem.        setDisable(disable);
		computeAllItem.  setDisable(disable);   
		computationLogItem.setDisable(disable);
		addTapeItem.       setDisable(disable);
		resetAllItem.      setDisable(disable);
	}
	
	
	public static void onTabAdded()
	{
		// After everything is enabled, undo, redo and pause are disabled again because a fresh tab
		// has no history and nothing runs yet.
		disableItemsOnClose(false);
		
		undoItem. setDisable(true);
		redoItem. setDisable(true);
		pauseItem.setDisable(true);
	}
	
	
	public static void lastTabClosed()
	{
		disableItemsOnClose(true);
	}


	/**
	 * Running state: only pause can act among the run controls. Stop and the log keep whatever
	 * state they had.
	 */
	static void onPlayClicked()
	{
		playItem.      setDisable(true);
		pauseItem.     setDisable(false);
		stepItem.      setDisable(true);
		computeAllItem.setDisable(true);
	}


	/**
	 * Paused state: play, step and compute all come back, and pause is disabled.
	 */
	static void onPauseClicked()
	{
		playItem.      setDisable(false);
		pauseItem.     setDisable(true);
		stepItem.      setDisable(false);
		computeAllItem.setDisable(false);
	}


	/**
	 * Leaves the same state as pause, so after stop a new run can start from the menu.
	 */
	static void onStopClicked()
	{
		playItem.      setDisable(false);
		pauseItem.     setDisable(true);
		stepItem.      setDisable(false);
		computeAllItem.setDisable(false);
	}


	/**
	 * Matches the play state, so a fast-forward can be paused the same way.
	 */
	static void onComputeAllClicked()
	{
		playItem.      setDisable(true);
		pauseItem.     setDisable(false);
		stepItem.      setDisable(true);
		computeAllItem.setDisable(true);
	}


	/**
	 * An ended run leaves only stop and the log usable, as on the console.
	 */
	static void onRunEnded()
	{
		playItem.      setDisable(true);
		pauseItem.     setDisable(true);
		stepItem.      setDisable(true);
		computeAllItem.setDisable(true);
	}


	static void onComputationLogClicked()
	{
		// Disabled while a log is shown; onComputationLogClosed enables it again.
		computationLogItem.setDisable(true);
	}


	static void onComputationLogClosed()
	{
		computationLogItem.setDisable(false);
	}


	/**
	 * Unlike disableItemsOnClose, this also covers New, Open and Settings, but leaves Close and
	 * every computation item alone, so the run controls keep working while the rest is frozen.
	 */
	private static void disableMenuItems(boolean disable)
	{
		newFileItem.     setDisable(disable);
		openFileItem.    setDisable(disable);
		saveFileItem.    setDisable(disable);
		saveAsFileItem.  setDisable(disable);
		closeTabFileItem.setDisable(disable);
		undoItem.        setDisable(disable);
		redoItem.        setDisable(disable);
		settingsItem.    setDisable(disable);
		alphabetItem.    setDisable(disable);
		stateItem.       setDisable(disable);
		instructionItem. setDisable(disable);
		addTapeItem.     setDisable(disable);
		resetAllItem.    setDisable(disable);
	}
	
	
	static void freeze()
	{
		disableMenuItems(true);
	}
	
	
	static void restore()
	{
		// Enables undo, redo and the save items whatever state the current history is in.
		disableMenuItems(false);
	}
	
	
	static void enableUndo()
	{
		// Undo and redo have one switch each, so callers can track the history's undo and redo
		// stacks separately.
		undoItem.setDisable(false);
	}
	
	
	static void disableUndo()
	{
		undoItem.setDisable(true);
	}
	
	
	static void enableRedo()
	{
		redoItem.setDisable(false);
	}
	
	
	static void disableRedo()
	{
		redoItem.setDisable(true);
	}

}
