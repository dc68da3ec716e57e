/*
 * Builds and handles a multi-page settings dialog on one shared Form. showPage fills the form with
 * items set from Prefs values for one page, and commandAction reads those same item fields back
 * into Prefs when OK arrives, choosing what to store by MainScreen.state rather than by page
 * number. One page is a growable set of key/value entries kept in two parallel Vectors:
 * collectEntries copies field text into them and rebuildEntryFields recreates the fields from
 * them, so every add or remove runs collect, change the vectors, clearForm, rebuild. Format
 * categories use two separate Lists that map list positions to preference ids and option codes
 * through parallel arrays. After saving, control goes to the main view or back to the settings
 * menu.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.Gauge;
import midlettocoreletlib.lcdui.Item;
import midlettocoreletlib.lcdui.ItemStateListener;
import midlettocoreletlib.lcdui.List;
import midlettocoreletlib.lcdui.TextBox;
import midlettocoreletlib.lcdui.TextField;

import mip.MIP;

final class SettingsScreen
implements CommandListener,
    ItemStateListener
{
	/**
	 * Holds preference 65 as it was when the screen was created.
	 */
	private int 		modeIndex;
	/**
	 * Language code from preference 3 at construction; saving the general page compares against it
	 * to decide whether to raise preference 148.
	 */
	private String 		originalLanguage;
	/**
	 * System hour of day, captured when the time page is built and subtracted in state 32 to turn
	 * the picked hour into a stored correction.
	 */
	private int 		currentHour;
	/**
	 * Preference 136 at construction; compared with flagsGroup slot 0 when the general page is
	 * saved.
	 */
	private boolean 	initialFlag0;
	/**
	 * Preference 130 at construction; compared with flagsGroup slot 1 when the general page is
	 * saved.
	 */
	private boolean 	initialFlag1;

	private Command 	backCommand;
	private Command 	okCommand;
	private Form 		form;

	/** TextFields for list entries */
	private TextField[] keyFields, valueFields;

	/** Other UI elements */
	private TextField 	serverHostField;
	private TextField 	serverPortField;
	private ChoiceGroup encodingChoice;
	private ChoiceGroup tagChoice;
	private TextField 	codeField;
	private ChoiceGroup featureChoice;
	private ChoiceGroup modeChoice;
	private ChoiceGroup enableChoice;
	private TextField 	limitField;
	private ChoiceGroup languageChoice;
	private ChoiceGroup clockChoice;
	private ChoiceGroup displayModeChoice;
	private ChoiceGroup optionsGroup;
	private ChoiceGroup sortChoice;
	private ChoiceGroup alignChoice;
	private ChoiceGroup entryChoice;
	private ChoiceGroup timeZoneChoice;
	private ChoiceGroup hourChoice;
	private TextField 	timeoutField;
	private TextField 	noteField;
	private TextField 	retryField;
	private ChoiceGroup levelChoice;
	private ChoiceGroup visibilityChoice;
	private ChoiceGroup styleChoice;
	private TextField 	hostField;
	private Gauge 		volumeGauge;
	private ChoiceGroup autoStartChoice;
	private TextField 	userField;
	private TextField 	tokenField;
	private Gauge 		brightnessGauge;
	private Gauge 		contrastGauge;
	private TextField 	cacheSizeField;
	private TextField 	bufferSizeField;
	private TextField 	limitMbField;
	private TextField 	labelField;
	private ChoiceGroup flagsGroup;
	private TextField 	backlightTimeField;
	private ChoiceGroup lockChoice;
	private ChoiceGroup formatChoice;
	private TextField 	nameField;
	private TextField 	portField;
	private TextField 	pathField;
	private TextField 	commentField;
	private TextField 	extraField;

	/** Format options UI */
	private List 		categoryList;
	private List 		optionList;
	/**
	 * Parallel to optionCodes: optionNames[j] is the string key shown for option code
	 * optionCodes[j].
	 */
	private final String[] optionNames = { "42", "u2", "Y3", "X", "52", "k3", "V2", "C2", "_3", "H1", "21" };
	/**
	 * Codes are not in index order (index 3 holds code 8, index 10 holds code 12), so a code is
	 * mapped back to its list position by searching, never by direct indexing.
	 */
	private final int[] optionCodes = { 0, 2, 3, 8, 4, 5, 6, 7, 9, 10, 12 };

	/** Preference ids of the categories shown in the format options list */
	private int[] categoryCodes = new int[10];

	/** Dynamic commands for entry management */
	private Command addCommand = new Command(Strings.get("01"), 8, 3);
	private Command removeCommand = new Command(Strings.get("P1"), 8, 4);

	/**
	 * Index of the entry selected in entryChoice, read from and saved to preference 86.
	 */
	private int selectedEntry; 
	/**
	 * Kept the same length as entryValues; index j in both, in keyFields, valueFields and
	 * entryChoice all refer to the same entry.
	 */
	private Vector entryKeys = new Vector(); 
	private Vector entryValues = new Vector();
	/**
	 * Prefs.keys alternates key id and value id, so half its length is the number of entry slots;
	 * a keys array of 10 gives 5 slots.
	 */
	private int entryCount = Prefs.keys.length / 2;

	/** Settings screen constructor */
	public SettingsScreen()
	{
		// The category list uses List type 3 and the option list type 1; both report to this
		// listener, which tells them apart by the displayable argument.
		categoryList = new List(Strings.get("Y1"), 3);
		categoryList.setCommandListener(this);
		optionList = new List(Strings.get("Z1"), 1);
		optionList.setCommandListener(this);

        // Both flags are captured before any page can change them, so the general page's OK can
        // tell whether either one changed while the dialog was open.
        initialFlag1 = Prefs.getBool(130);
        initialFlag0 = Prefs.getBool(136);
        originalLanguage = Prefs.getString(3);
        modeIndex = Prefs.getInt(65);
        Prefs.getInt(73);

		backCommand = new Command(Strings.get("J0"), 2, 2);
		okCommand = new Command(Strings.get("K0"), 4, 1);

		/* Initialize settings screen */
		form = new Form(Strings.get("k3"));
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		form.setItemStateListener(this);
	}

	/**
	 * Returns the given label followed by the name of the format option
	 * currently stored under the given preference id.
	 */
	private String describeOption(final String label, final int id)
	{
		// Searches from the last index down and returns the first match; a stored code with no
		// match yields the label followed by "<???>". With preference 77 holding 8, index 3
		// matches and the text ends in the string for "X".
		final int code = Prefs.getInt(id);

		for (int j = optionNames.length; --j >= 0; ) {
			if (optionCodes[j] == code) {
				return Strings.get(label) + ": " + Strings.get(optionNames[j]);
			}
		}
		return Strings.get(label) + ": <???>";
	}

	/** Shows a list of available format categories */
	private void showCategories()
	{
		// The selection is read before the rows are deleted; on the first call the list is empty,
		// the index is -1, and row 0 is selected instead.
		final int index = categoryList.getSelectedIndex();

		/* Setup current interface */
		while (categoryList.size() != 0) {
			categoryList.delete(0);
		} 

		// Each row is paired with the categoryCodes slot of the same position, which commandAction
		// uses to find the preference id of the selected row.
		categoryList.append(describeOption("_2", 77), null);
		categoryCodes[0] = 77;

		categoryList.append(describeOption("02", 79), null);
		categoryCodes[1] = 79;

		categoryList.append(describeOption("12", 80), null);
		categoryCodes[2] = 80;

		categoryList.append(describeOption("22", 82), null);
		categoryCodes[3] = 82;

		/* Restore the previously selected category */
		categoryList.setSelectedIndex(index == -1 ? 0 : index, true);

		/* Update command set for category selection screen */ 
		categoryList.addCommand(okCommand);

		/* Show the category list */
		MIP.display.setCurrent(categoryList);
	}

	/**
	 * Returns the specified string, or --- when the string is null 
	 * or empty.
	 *
	 * @param value String to return
	 * @return the specified string, or --- when the string is null or empty.
	 */
	private static String orDash(final String value)
	{
		return value == null || value.length() == 0 ? "---" : value;
	}

	/** 
	 * Rebuilds the entry items of the advanced page from the
	 * entries currently held in <code>entryKeys</code> and
	 * <code>entryValues</code>.
	 */
	private void rebuildEntryFields()
	{
		int count, j;
		// With exactly one entry no choice group is added to the form; with several, the group is
		// filled with the keys so the user can pick one.
		if ((count = entryKeys.size()) != 1) {
			if (entryChoice == null) {
				entryChoice = new ChoiceGroup(
					Strings.get("l3"), 1
				);
			}

			/* Recreate choices; the number of items may have changed */
			entryChoice.deleteAll();

			for (j = 0; j < count; j++) {
				
				entryChoice.append(
					orDash((String)entryKeys.elementAt(j)), null
				);
			}

			form.append(entryChoice);
			// Clamps a stale selection, e.g. after the last of three entries is removed, a
			// selectedEntry of 2 becomes 1.
			if (selectedEntry >= count) {
				selectedEntry = count - 1;
			}
			entryChoice.setSelectedIndex(selectedEntry, true);
		}

		// The note field is recreated from preference 54 on every rebuild, and collectEntries does
		// not read it, so text typed into it before an add or remove is replaced by the stored
		// value.
		noteField = new TextField(
			Strings.get("U2"), Prefs.getString(54), 20, 0
		);

		/* Rebuild key and value field arrays, the number of entries may have changed */
		keyFields = new TextField[count];
		valueFields = new TextField[count];
		for (j = 0; j < count; j++) {

			/* Add a separator text item when more than one entry is shown */
			if (count > 1) {
				form.append("---");
			}

			// Labels get a suffix only when several entries are shown, giving "-1", "-2" and so
			// on.
			String label = count == 1 ? "" : "-" + (j + 1);

			final TextField keyField = new TextField(
				Strings.get("I4") + label, 
				(String)entryKeys.elementAt(j), 
				12, 2
			);
			final TextField valueField = new TextField(
				Strings.get("u3") + label, 
				(String)entryValues.elementAt(j), 
				32, 65536
			);
			
			form.append(keyField);
			form.append(valueField);

			/* Make key and value field accessible to entry notifier */
			keyFields[j] = keyField;
			valueFields[j] = valueField;
		}

		form.append(noteField);

		/* Disallow add command when no more entries can be created */
		if (count != entryCount) {
			form.addCommand(addCommand);
		}
		
		/* Disallow removal of entries when a single entry is left */
		if (count != 1) {
			form.addCommand(removeCommand);
		}
	}

	/** 
	 * Collects keys and values from the entry fields into the two
	 * internal <code>Vector</code> instances and remembers the
	 * selected entry.
	 */
	private void collectEntries()
	{
		// Both vectors are emptied and refilled in field order, so the order of fields on the form
		// defines the entry order.
		entryKeys.removeAllElements();
		entryValues.removeAllElements();

		for (int j = 0; j < keyFields.length; j++) {
			entryKeys.addElement(keyFields[j].getString());
			entryValues.addElement(valueFields[j].getString());
		}

		// With no choice group ever created the selection is taken as entry 0.
		selectedEntry = entryChoice == null ? 0 : entryChoice.getSelectedIndex();
	}

	public final void itemStateChanged(final Item item)
	{
		int length;
		// Only with several entries does the form carry entryChoice, so only then is there a
		// choice label to keep in sync.
		if (keyFields != null && (length = keyFields.length) != 1) {
			
			for (int j = length; j-- != 0; ) {
				if (keyFields[j] == item) {

					final String key = keyFields[j].getString();
					// Mirrors the edited key into the matching choice entry as it is typed; an
					// emptied key shows as "---".
					entryChoice.set(j, orDash(key), null);
					break;
				}
			}
		}
	}

	/** Shows the specified page of the settings panel */
	public final void showPage(final int value)
	{
		// Clearing first removes the previous page's items and the entry commands, which belong
		// only to the entry page.
		clearForm();

		switch (value) {

			/* Entries stored as key and value preference pairs */
			case 0: {
				int base;
				entryKeys.removeAllElements();
				entryValues.removeAllElements();

				for (int j = 0; j < entryCount; j++) {
					// j << 1 is the index of entry j's key id in Prefs.keys, and the next index is
					// its value id; for j = 2 these are keys[4] and keys[5].
					base = j << 1;
					String key = Prefs.getString(Prefs.keys[base]);
					// The first slot is always loaded even when empty; later slots are loaded only
					// when their key is non-empty, so blank slots are skipped and the rest move
					// up. Keys "a", "", "c" give vectors holding "a" and "c".
					if (j == 0 || key.length() != 0) {
						entryKeys.addElement(key);
						entryValues.addElement(
							Prefs.getString(Prefs.keys[base + 1])
						);
					}
				}

				// Restored from preference 86 and clamped to the loaded count by
				// rebuildEntryFields.
				selectedEntry = Prefs.getInt(86);
				rebuildEntryFields();
				
				break;
			}

			case 1: {				
				serverHostField = new TextField(
					Strings.get("_4"), Prefs.getString(1), 32, 0
				);
				serverPortField = new TextField(
					Strings.get("04"), Prefs.getString(2), 5, 2
				);
				
				modeChoice = new ChoiceGroup(
					Strings.get("s1"), 1
				);
				modeChoice.append(Strings.get("94"), null);
				modeChoice.append(Strings.get("v0"), null);
				modeChoice.append(Strings.get("D"), null);
				// Preference 83 is used directly as the index into the three mode choices.
				modeChoice.setSelectedIndex(Prefs.getInt(83), true);

				featureChoice = new ChoiceGroup(
						Strings.get("t1"), 2
						);
				
				featureChoice.append(Strings.get("S2"), null);
				featureChoice.append(Strings.get("c1"), null);
				featureChoice.append(Strings.get("F3"), null);
				featureChoice.append(Strings.get("C0"), null);
				featureChoice.append(Strings.get("54"), null);
			
				// Slots 0, 2, 3 and 4 map to boolean preferences 144, 149, 164 and 139, while slot
				// 1 is driven by integer preference 64, where any non-zero value counts as
				// selected.
				featureChoice.setSelectedIndex(0, Prefs.getBool(144));
				
				if (Prefs.getInt(64) == 0)
				featureChoice.setSelectedIndex(1, false);
				else
				featureChoice.setSelectedIndex(1, true);

				featureChoice.setSelectedIndex(2, Prefs.getBool(149));  
				featureChoice.setSelectedIndex(3, Prefs.getBool(164));
				featureChoice.setSelectedIndex(4, Prefs.getBool(139));

				enableChoice = new ChoiceGroup(
						Strings.get("f1")+"?", 2
				);       
				enableChoice.append(Strings.get("X4"),null);
				enableChoice.setSelectedIndex(0, Prefs.getBool(138));

				// Integer preference 91 is shown as text and read back with Formatter.parseInt on
				// save.
				limitField = new TextField(
				    Strings.get("G3"), String.valueOf(Prefs.getInt(91)), 2, 2
				);
				
				codeField = new TextField(  
				    Strings.get("C4"), Prefs.getString(13), 4, 2
				);
				
				/* Append all items in connection page  */
				form.append(serverHostField);
				form.append(serverPortField);
				form.append(modeChoice);

				form.append(enableChoice);
				
				form.append(featureChoice);
				form.append(codeField);
				form.append(limitField);
				
				break;
			}
			
			case 2: {
			    /* Language selection, only when more than one language is available */
			    if (Strings.languages.length > 1) {
			        languageChoice = new ChoiceGroup(Strings.get("H2"), 1);
			        for (int j = 0; j < Strings.languages.length; j++) {
			            languageChoice.append(Strings.get("lang_" + Strings.languages[j]), null);
			            // The row whose language code equals preference 3 is selected; if none
			            // matches, the choice group's own default selection stays.
			            if (Strings.languages[j].equals(Prefs.getString(3))) {
			                languageChoice.setSelectedIndex(j, true);
			            }
			        }
			    }

				clockChoice = new ChoiceGroup(
					Strings.get("13"), 2
				);
				clockChoice.append(Strings.get("T1"), null);
				clockChoice.setSelectedIndex(0, Prefs.getBool(129));
				
				displayModeChoice = new ChoiceGroup(
					Strings.get("c4"), 1
				);
				displayModeChoice.append(Strings.get("e4"), null);
				displayModeChoice.append(Strings.get("d4"), null);
				displayModeChoice.setSelectedIndex(Prefs.getInt(65), true);

				flagsGroup = new ChoiceGroup(
					Strings.get("A1"), 2
				);
				flagsGroup.append(Strings.get("64"), null);
				flagsGroup.append(Strings.get("p2"), null);
				// Slot to preference mapping of flagsGroup: 0 to 136, 1 to 130, 2 to 163, 3 to
				// 177, 4 to 182, 5 to 162; the save in state 28 uses the same mapping.
				flagsGroup.setSelectedIndex(0, Prefs.getBool(136));
				flagsGroup.setSelectedIndex(1, Prefs.getBool(130));         
				flagsGroup.append(Strings.get("x0"), null);
		        flagsGroup.setSelectedIndex(2, Prefs.getBool(163));
		        flagsGroup.append(Strings.get("s0"), null);
		        flagsGroup.setSelectedIndex(3, Prefs.getBool(177));
		        flagsGroup.append(Strings.get("r0"), null);
		        flagsGroup.setSelectedIndex(4, Prefs.getBool(182));
				
				flagsGroup.append(Strings.get("g5"), null);	
				flagsGroup.setSelectedIndex(5, Prefs.getBool(162));

				retryField = new TextField(Strings.get("q0"),String.valueOf(Prefs.getInt(103)), 2, 2
						);

				// Slot to preference mapping of optionsGroup: 0 to 135, 1 to 141, 2 to 137, 3 to
				// 142, 4 to 133.
				optionsGroup = new ChoiceGroup(Strings.get("l1"), 2);
				optionsGroup.append(Strings.get("m1"), null);
				optionsGroup.setSelectedIndex(0, Prefs.getBool(135));
				optionsGroup.append(Strings.get("K4"), null);
				optionsGroup.setSelectedIndex(1, Prefs.getBool(141));
				optionsGroup.append(Strings.get("J4"), null);
				optionsGroup.setSelectedIndex(2, Prefs.getBool(137));
				
				optionsGroup.append(Strings.get("30"), null);
				optionsGroup.setSelectedIndex(3, Prefs.getBool(142));
				optionsGroup.append(Strings.get("B1"), null);
				optionsGroup.setSelectedIndex(4, Prefs.getBool(133));
				
				backlightTimeField = new TextField(
				    Strings.get("B"), String.valueOf(Prefs.getInt(74)), 2, 2
				);

				lockChoice = new ChoiceGroup(Strings.get("C"), 2);
				lockChoice.append(Strings.get("X4"), null);
				lockChoice.setSelectedIndex(0, Prefs.getBool(140));

				/* Append items to the interface */
				if (languageChoice != null) {
				    form.append(languageChoice);
				}

				form.append(clockChoice);
				form.append(flagsGroup);
				form.append(retryField);
				form.append(displayModeChoice);
				form.append(optionsGroup);
				form.append(backlightTimeField);   
				form.append(lockChoice);

				break;
			}

			/* Format categories are shown in their own list */
			case 3: {
				// This page returns early, so the form is not shown; the category list takes its
				// place.
				showCategories();
				return;
			}

			case 4: {
				// Both sizes pass through Formatter.toText here and Formatter.fromText on save.
				cacheSizeField = new TextField(
					Strings.get("D1"), Formatter.toText(Prefs.getInt(70)), 6, 0
				);
				bufferSizeField = new TextField(
				    Strings.get("C1"), Formatter.toText(Prefs.getInt(71)), 6, 0
				);
				// Preference 72 is shown divided by 1024 and saved shifted left by 10; 5120 shows
				// as 5 and saves as 5120 again, while 5000 shows as 4 and saves as 4096.
				limitMbField = new TextField(
				    Strings.get("w3"), String.valueOf(Prefs.getInt(72) / 1024), 4, 2
				);
				labelField = new TextField(
				    Strings.get("F1"), Prefs.getString(6), 4, 0
				);
				
				form.append(cacheSizeField);
				form.append(bufferSizeField);
				form.append(limitMbField);
				form.append(labelField);

				break;
			}

			case 5: {
				visibilityChoice = new ChoiceGroup(
						Strings.get("h3"), 1
				);
				visibilityChoice.append(Strings.get("63"), null);
				visibilityChoice.append(Strings.get("h1"), null);
				visibilityChoice.append(Strings.get("a4"), null);  
				visibilityChoice.setSelectedIndex(Prefs.getInt(68), true);
				
				userField = new TextField(   
				    Strings.get("i3"), Prefs.getString(5), 32, 0
				);
				
				levelChoice = new ChoiceGroup(  
				    Strings.get("W2"), 1
				);
				levelChoice.append(Strings.get("63"), null);
				levelChoice.append(Strings.get("h1"), null);
				levelChoice.append(Strings.get("a4"), null);
				levelChoice.setSelectedIndex(Prefs.getInt(66), true);
				
				hostField = new TextField(
				    Strings.get("X2"), Prefs.getString(4), 32, 0
				);
				// Each gauge runs 0..10 and shows its preference divided by 10; on save the value
				// is multiplied back, so 47 shows as 4 and is stored as 40.
				volumeGauge = new Gauge(
				    Strings.get("P4"), true, 10, Prefs.getInt(67) / 10
				);
				brightnessGauge = new Gauge(
				    Strings.get("P4"), true, 10, Prefs.getInt(69) / 10
				);
				contrastGauge = new Gauge(
					Strings.get("P4"), true, 10, Prefs.getInt(89) / 10
				);
				tokenField = new TextField(
				    Strings.get("X2"), Prefs.getString(16), 32, 0
				);
				styleChoice = new ChoiceGroup(
				    Strings.get("H4"), 1
				);   
				styleChoice.append(Strings.get("63"), null);
				styleChoice.append(Strings.get("G4"), null);
				styleChoice.append(Strings.get("h1"), null);
				styleChoice.append(Strings.get("a4"), null);
				styleChoice.setSelectedIndex(Prefs.getInt(88), true);
				
				// The tag choice exists only when preference 88 is non-zero at build time; the
				// save in state 46 tests the same preference before overwriting it.
				if (Prefs.getInt(88) != 0) {
					tagChoice = new ChoiceGroup(
					    Strings.get("Z4"), 2
					);
					tagChoice.append(Strings.get("X4"), null);
					
					if (Prefs.getBool(167)) {
						tagChoice.setSelectedIndex(0, true);
					}
				}
				
				alignChoice = new ChoiceGroup(
				    Strings.get("N4"), 1
				);
				alignChoice.append(Strings.get("63"), null);
				alignChoice.append(Strings.get("X4"), null);
				alignChoice.append(Strings.get("R4"), null);
				alignChoice.setSelectedIndex(Prefs.getInt(75), true);
				
				sortChoice = new ChoiceGroup(
				    Strings.get("y3"), 1
				);
				sortChoice.append(Strings.get("63"), null);
				sortChoice.append(Strings.get("B3"), null);
				sortChoice.append(Strings.get("C3"), null);
				sortChoice.setSelectedIndex(Prefs.getInt(84), true);
				
				form.append(levelChoice);
				form.append(volumeGauge);
				form.append(hostField);
				form.append(alignChoice);

				form.append(visibilityChoice);
				form.append(brightnessGauge);
				form.append(userField);
				form.append(styleChoice);
				
				if (Prefs.getInt(88) != 0) {
					form.append(tagChoice);
				}
        
		        form.append(contrastGauge);
		        form.append(tokenField);
		        
		        form.append(sortChoice);
		        
		        autoStartChoice = new ChoiceGroup(
		        		Strings.get("_5"), 2
		        		);
		        
		        autoStartChoice.append(Strings.get("X4"), null);  
		      
		        autoStartChoice.setSelectedIndex(0, Prefs.getBool(151));
		        
		        form.append(autoStartChoice);

				break;
			}

			/* Time zone and clock correction */
			case 6: {
				timeZoneChoice = new ChoiceGroup(
					Strings.get("B4"), 4
				);
				// 26 zones from GMT-12:00 to GMT+13:00, so a stored offset maps to index offset +
				// 12.
				for (int j = -12; j <= 13; j++) {
					timeZoneChoice.append(
						"GMT" + (j < 0 ? "" : "+") + j + ":00", null
					);
				}

				// A stored offset of 3 selects index 15, GMT+3:00.
				timeZoneChoice.setSelectedIndex(Prefs.getInt(87) + 12, true);

				// The code reads time[1] as the minute and time[2] as the hour of the split time.
				int[] time = Formatter.split(Formatter.currentTime(false));

				hourChoice = new ChoiceGroup(
					Strings.get("O2"), 4
				);
				// All 24 rows carry the same current minute; the row for the current hour is
				// preselected.
				int minute = time[1], hour = time[2];
				for (int j = 0; j < 24; j++) {					
					hourChoice.append(j + ":" + minute, null);
				}

				hourChoice.setSelectedIndex(hour, true);

				/* Calculate hour from current system time */
				final Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				this.currentHour = calendar.get(Calendar.HOUR_OF_DAY);

				form.append(timeZoneChoice);
				form.append(hourChoice);

				break;
			}

			case 7: {
				timeoutField = new TextField(
					Strings.get("A0"), String.valueOf(Prefs.getInt(98)), 5, 2
				);
				encodingChoice = new ChoiceGroup(Strings.get("B0"), 2);
				encodingChoice.append(Strings.get("D0"), null);
				encodingChoice.append(Strings.get("z0"), null);
				encodingChoice.append(Strings.get("w0"), null);
				encodingChoice.append(Strings.get("utf8in"), null);
				encodingChoice.append(Strings.get("utf8out"), null);
				

				form.append(timeoutField);
				form.append(encodingChoice);
				// Slot 0 comes from integer preference 96 equal to 1, slots 1 to 4 from boolean
				// preferences 174, 175, 131 and 132; the array length matches the five choices
				// appended above.
				boolean[] arr = {false, false, false, false, false};
				if (Prefs.getInt(96) == 1)
					arr[0] = true;
			   
				if (Prefs.getBool(174))
				    arr[1] = true;
				if (Prefs.getBool(175))
					arr[2] = true;
				if (Prefs.getBool(131))
					arr[3] = true;
				if (Prefs.getBool(132))
					arr[4] = true;
				encodingChoice.setSelectedFlags(arr);

				break;
			}

			case 8: {
					formatChoice = new ChoiceGroup(
						Strings.get("E"), 1
					);
					formatChoice.append(Strings.get("G"), null);	
					formatChoice.append(Strings.get("H"), null);
					formatChoice.append(Strings.get("I"), null);
					formatChoice.setSelectedIndex(Prefs.getInt(76), true);
					nameField = new TextField(
						Strings.get("J"), Prefs.getString(8), 32, 0
					);
					portField = new TextField(
						Strings.get("K"), Prefs.getString(9), 5, 2
					);
					
					pathField = new TextField(
						Strings.get("L"), Prefs.getString(11), 32, 0
					);
					commentField = new TextField(
						Strings.get("M"), Prefs.getString(12), 32, 65536
					);
					extraField = new TextField(
					    Strings.get("N"), Prefs.getString(10), 5, 2
					);
					
					form.append(formatChoice);
					form.append(nameField);
					form.append(portField);
					form.append(pathField);
					form.append(commentField);
					form.append(extraField);
					break;
			}
		}

		/* Show the page */
		MIP.display.setCurrent(Prefs.screen.form);
	}

	public final void commandAction(final Command command, final Displayable displayable)
	{
		if (command == null && displayable == null) {
			Prefs.setString(17, ((TextBox)null).getString());
			
			/* Save the current preferences */
			Prefs.save();

			/* Terminate settings dialog */
			Prefs.screen = null;

			ImageBank.showMain();
			return;
		} 

		// On the category list, SELECT opens the option list for the selected row and OK saves and
		// returns to the settings menu.
		if (displayable == categoryList) {
			if (command == List.SELECT_COMMAND) {
				/* Setup options dialog */
				while (optionList.size() != 0) {
					optionList.delete(0);
				}
				for (int j = 0; j < optionNames.length; j++) {
					optionList.append(Strings.get(optionNames[j]), null);
				}
				optionList.addCommand(okCommand);
				optionList.addCommand(backCommand);

				/* Reflect category on selected index */
				final int code = Prefs.getInt(categoryCodes[categoryList.getSelectedIndex()]);
				for (int j = 0; j < optionCodes.length; j++) {
					if (optionCodes[j] == code) {
						optionList.setSelectedIndex(j, true);
						break;
					}
				}

				MIP.display.setCurrent(optionList);
				return;
			} else if (command == okCommand) {
				/* Save settings and go back */
				Prefs.save();
				MainScreen.populateMenu(2, ImageBank.getScreen());
				return;
			}
		}

		// OK stores the chosen option code under the selected category's preference id; any other
		// command only returns. Both paths rebuild the category list, whose selection is kept, so
		// the new value shows at once.
		if (displayable == optionList) {
			if (command == okCommand) {
				/* Store the chosen option for the selected category */
				Prefs.setInt(
					categoryCodes[categoryList.getSelectedIndex()], 
					optionCodes[optionList.getSelectedIndex()]
				);
			}

			/* Show previous dialog */
			showCategories();
			return;
		} else if (command == backCommand) {
			/* Go back without saving */
			if (displayable == form || displayable == categoryList) {
				MainScreen.populateMenu(2, ImageBank.getScreen());
				return;
			}
		} else if (command == okCommand) {

			/* Store the values of the current page */
			switch (MainScreen.state) {
				case 26: {					
					collectEntries();
					int count = entryKeys.size();

					/* Entries past the collected ones are reset to the default value */
					for (int j = 0; j < entryCount; j++) {

						final String key, value;
						if (j < count) {
							key = (String)entryKeys.elementAt(j);
							value = (String)entryValues.elementAt(j);
						} else {
							key = value = Prefs.defaultValue;
						}
						
						Prefs.setString(Prefs.keys[j << 1], key);
						Prefs.setString(Prefs.keys[(j << 1) + 1], value);
					}

					/* Update entry choice index, then save it */
					if (selectedEntry >= count) {
						selectedEntry = count - 1;
					}

					Prefs.setInt(86, selectedEntry);
					Prefs.setString(54, noteField.getString());
					break;
				}
				case 27: {     
					   Prefs.setString(1, serverHostField.getString());
					   Prefs.setString(2, serverPortField.getString());
					   Prefs.setInt(83, modeChoice.getSelectedIndex());
					   Prefs.setBool(138, enableChoice.isSelected(0));
					   Prefs.setString(13, codeField.getString());
					   Prefs.setBool(144, featureChoice.isSelected(0));
					   // Slot 1 is stored as integer 1 or 0 in preference 64 rather than as a
					   // boolean.
					   if(featureChoice.isSelected(1))
						   Prefs.setInt(64, 1);
					   else
						   Prefs.setInt(64, 0);  
			           Prefs.setBool(149,   featureChoice.isSelected(2) );
			           Prefs.setBool(164,       featureChoice.isSelected(3) );
			           Prefs.setBool(139,   featureChoice.isSelected(4) );                   
			           Prefs.setInt(91, Formatter.parseInt(limitField.getString()));                 	      
					break;
				}
				case 28: {
				    /* Set language */
				    if (Strings.languages.length > 1) {
				        Prefs.setString(3, Strings.languages[languageChoice.getSelectedIndex()]);
				    }
					
					int mode, mask = 0;
				    
				    Prefs.setBool(129, clockChoice.isSelected(0));
					mode = displayModeChoice.getSelectedIndex();
					
					// Slots 1 and 0 are kept in locals because they are both stored and compared
					// against the flags captured by the constructor.
					boolean newPage = flagsGroup.isSelected(1);
					boolean currentFill = flagsGroup.isSelected(0);

					
				    Prefs.setInt(65, mode);
					Prefs.setBool(130, newPage);
					Prefs.setBool(163, flagsGroup.isSelected(2));       
					Prefs.setBool(177, flagsGroup.isSelected(3));
					Prefs.setBool(182, flagsGroup.isSelected(4));
					Prefs.setBool(162, flagsGroup.isSelected(5)); 

					
			        Prefs.setInt(103,Formatter.parseInt(retryField.getString()));
			        Prefs.setBool(135, optionsGroup.isSelected(0));
			        Prefs.setBool(141,   optionsGroup.isSelected(1));  
			        Prefs.setBool(137,   optionsGroup.isSelected(2));
				
			        Prefs.setBool(142,   optionsGroup.isSelected(3));  
			        Prefs.setBool(133,   optionsGroup.isSelected(4)); 
				
					Prefs.setBool(136,currentFill);
					/* Report whether either of the two flags changed since the screen was opened */
					ImageBank.markChanged(currentFill != initialFlag0 || newPage != initialFlag1);

					Prefs.setInt(74, Formatter.parseInt(backlightTimeField.getString()));
					Prefs.setBool(140, lockChoice.isSelected(0));
					   
				    /* Flag a language change */
				    if (!originalLanguage.equals(Prefs.getString(3))) {
				         Prefs.setBool(148, true);
				    }
				    
					break;
				}
				case 30: {

					Prefs.setInt(70, Formatter.fromText(
						cacheSizeField.getString()));
					// The field is refilled with the stored value as rendered by Formatter, so it
					// shows the normalised form.
					cacheSizeField.setString(Formatter.toText(Prefs.getInt(70)));
					
					Prefs.setInt(71, Formatter.fromText(
					    bufferSizeField.getString()));
					bufferSizeField.setString(Formatter.toText(Prefs.getInt(71)));
					
					// Shifting by 10 multiplies by 1024, undoing the division shown on the page.
					Prefs.setInt(72, Formatter.parseInt(limitMbField.getString()) << 10);
					Prefs.setString(6, labelField.getString());
                    
                    break;
				}
				case 31: {
			        /* Values above 65534 are replaced by 8 */
				    if (Formatter.parseInt(timeoutField.getString()) > 65534) {
			            timeoutField.setString("8");
			        }

				    /* Whether the stored timeout value is unchanged */
			        boolean timeoutReused = Prefs.getInt(98) == Formatter.parseInt(timeoutField.getString());

				    // The clamp above runs first, so both the comparison and the stored value see
				    // the replaced text.
				    Prefs.setInt(98, Formatter.parseInt(timeoutField.getString()));

				    // Slot 0 is stored as integer 1 or 0 in preference 96; slots 1 to 4 as
				    // booleans 174, 175, 131 and 132, matching the array used when the page was
				    // built.
				    if (encodingChoice.isSelected(0)) {
                        Prefs.setInt(96, 1);
                    } else {
                        Prefs.setInt(96,  0);
                    }
				    if (encodingChoice.isSelected(1)) {
				        Prefs.setBool(174,  true);
				    } else {
				        Prefs.setBool(174,  false);
				    }
				    if (encodingChoice.isSelected(2)) {
                        Prefs.setBool(175,  true);
                    } else {
                        Prefs.setBool(175,  false);
                    }
                    if (encodingChoice.isSelected(3)) {
                        Prefs.setBool(131,  true);
                    } else {
                        Prefs.setBool(131,  false);
                    }
				    if (encodingChoice.isSelected(4)) {
				        Prefs.setBool(132,  true);
				    } else {
				        Prefs.setBool(132,  false);
				    }
				    
                    // While connected, the new values are applied at once with typeChanged false
                    // and the timeout-reuse flag; a fatal AppException is reported and returns
                    // before Prefs.save, so the values set above stay in memory unsaved and the
                    // screen stays.
                    if (Applier.isConnected()) {
	                    try {
	                    	boolean typeChanged = false;
	                        Applier.apply(typeChanged, timeoutReused);
	                        
	                    } catch (AppException exception) {

	                        AppException.report(exception);

	                        if (exception.isFatal()) {
	                            return;
	                        }
		                }
		            }
				    break; 
				}
				case 32: {
					// Worked case: zone index 15 gives offset 3; hour index 10 gives 10 - 3 = 7,
					// already in 0..23; with currentHour 20 the result is -13, which the loop
					// below raises to 11, stored in preference 90.
					int hourOffset = timeZoneChoice.getSelectedIndex() - 12;
					Prefs.setInt(87, hourOffset);
					int hour = hourChoice.getSelectedIndex() - hourOffset;
					if (hour < 0) {
						hour += 24;
					}
					if (hour >= 24) {
						hour -= 24;
					}
					hour -= currentHour;

					/* Normalize the correction into the range -12 .. 11 */
					while (hour >= 12) {
						hour -= 24;
					}
					while (hour < -12) {
						hour += 24;
					}

					Prefs.setInt(90, hour);
					break;
				}
				case 46: {				    
	                Prefs.setInt(66, levelChoice.getSelectedIndex());
	                Prefs.setInt(75, alignChoice.getSelectedIndex());

	                Prefs.setInt(68, visibilityChoice.getSelectedIndex());                
	                if (Prefs.getInt(88) != 0) {
	                    Prefs.setBool(167, tagChoice.isSelected(0));
				    }
	                Prefs.setInt(88, styleChoice.getSelectedIndex());
	                
	                Prefs.setString(4, hostField.getString());
	                // Gauge values 0..10 are stored multiplied by 10.
	                Prefs.setInt(67, volumeGauge.getValue() * 10);
	                Prefs.setString(5, userField.getString());
	                Prefs.setInt(69, brightnessGauge.getValue() * 10);
	                Prefs.setString(16, tokenField.getString());
	                Prefs.setInt(89, contrastGauge.getValue() * 10);
	                Prefs.setInt(84, sortChoice.getSelectedIndex());
	                Prefs.setBool(151, autoStartChoice.isSelected(0));
				    
					break;
				}
				case 54: {
					Prefs.setInt(76, formatChoice.getSelectedIndex());
					Prefs.setString(8, nameField.getString());
					Prefs.setString(9, portField.getString()); 

					Prefs.setString(11, pathField.getString());
					Prefs.setString(12, commentField.getString());
					Prefs.setString(10, extraField.getString());
					break;
				}
			}

			// Saving happens for every page; while connected the screen is dropped from
			// Prefs.screen and the main view shown, otherwise the settings menu is shown again.
			Prefs.save();

			if (Applier.isConnected()) {
				Prefs.screen = null;
				ImageBank.showMain();
				return;
			}

			MainScreen.populateMenu(2, ImageBank.getScreen());
			return;

		} else if (command == addCommand) {
			/* Collect submitted data */
			collectEntries();

			/* Create new entries with default elements */
			entryKeys.addElement(Prefs.defaultValue);
			entryValues.addElement(Prefs.defaultValue);

			/* Reset view and rebuild the interface */
			clearForm();
			rebuildEntryFields();
		} else if (command == removeCommand) {
			collectEntries();
			final String[] entries;
			final int count;
			// Built only when the remove command is on the form, which rebuildEntryFields allows
			// only with more than one entry.
			entries = new String[count = entryKeys.size()];

			/* Create entry selection list for the user */
			for (int j = 0; j < count; j++) {
				entries[j] = orDash((String)entryKeys.elementAt(j));
			}

			/* Let the user pick the entry to remove */
			MainController.showList("P1", entries, this, 1, false);
		} else if (MainController.findCommandCode(command, 1)
			== 1) {

			/* Collect information from interface */
			collectEntries();

			/* Index of the entry picked for removal */
			final int index; 
			index = MainController.getSelectedIndex();

			/* Remove entry */
			entryKeys.removeElementAt(index);
			entryValues.removeElementAt(index);

			/* Reset view and show new interface */
			clearForm();
			rebuildEntryFields();
			// The form is shown again because the removal list replaced it on the display.
			MIP.display.setCurrent(form);
		}
	}

	/** Removes the entry commands and all items from the form */
	private void clearForm()
	{
		/* Remove entry commands */
		form.removeCommand(addCommand);
		form.removeCommand(removeCommand);

		/* Remove items from the interface */
		form.deleteAll();
	}
}
