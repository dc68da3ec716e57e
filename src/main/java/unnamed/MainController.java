/*
 * Routes UI commands and builds screens for the messenger. The constructor stores the instance,
 * and that instance is the listener for the edit box, prompt box, pick lists and forms built here.
 * commandAction works out which of these raised a command and acts on it. All state is static and
 * shared by the methods: the screen to return to, the current chat or info view, the edit and
 * prompt boxes with their contacts, the last list selection, the menu context, and the caller's
 * listener that list and form commands are passed on to. The static tables map status flags and
 * char, color and client indices to display names.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.AlertType;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.List;
import midlettocoreletlib.lcdui.TextBox;

import mip.MIP;

public final class MainController implements CommandListener {
  /**
   * Screen to go back to when the edit box is cancelled, and the one that redisplay shows again.
   * It is set by setTarget and by dispatchAction actions 2 and 10.
   */
  private static Object currentTarget;

  public static void setTarget(Object target) {
    currentTarget = target;
  }

  public static void redisplay() {
    showTarget(currentTarget);
  }

  /**
   * A ListScreen is shown through its own show method and any other Displayable is made current
   * directly. Null or any other type falls back to the main screen.
   */
  private static void showTarget(Object target) {
    if (target instanceof ListScreen) {
      ListScreen listScreen = (ListScreen) target;
      listScreen.show(MIP.display);
    } else if (target instanceof Displayable) {
      MIP.display.setCurrent((Displayable) target);
    } else {
      ImageBank.showMain();
    }
  }

  /**
   * Every box, list and form built below registers this stored instance, so it must exist before
   * any of them is shown.
   */
  public MainController() {
    instance = this;
  }

  /**
   * Inserts at caretPosition, which markCaretCommand saved before the picker opened, not at the
   * live caret. Text "hi" with a saved caret of 3 puts "hi " at offset 3. editBox must already
   * exist.
   */
  public static void insertText(String text) {
    MIP.setScreen(7);
    editBox.insert(new StringBuffer().append(text).append(" ").toString(), caretPosition);
  }

  public static final Command backCommand = new Command(Strings.get("L0"), 4, 1);

  private static MainController instance;

  public static String pendingText;


  /**
   * Checks run in a fixed order: insert command, prompt box, edit box, the info, details and edit
   * commands, and then the pick list or form. The prompt branch returns. The edit-box branch does
   * not, so control falls through to the later checks.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (isShowing(null)) {
      if (command == backCommand) {
         deleteContact();
      } else {
         showTarget(currentTarget);
      }

      pendingChat = null;
   } else if (isShowing(null)) {
      if (command == backCommand) {
         sendAuthRequest();
      } else {
         showTarget(currentTarget);
      }

      queuedChat = null;
   } else if (command == insertCommand) {
      int position = editBox.getCaretPosition();
      editBox.insert(logText, position);
   } else if (promptBox != null && displayable == promptBox) {
      if (command == saveCommand) {
         RequestTask request = null;
         String text = promptBox.getString();
         // A null or empty entry is sent as "".
         String message = text != null && text.length() >= 1 ? text : "";

         // 10001 gives request kind 4 and 10002 gives kind 5. The first field of the prompted
         // contact is passed as the request's target.
         switch(textMode) {
         case 10001:
            request = new RequestTask(4, promptTarget.getField(0), false, message);
            break;
         case 10002:
            request = new RequestTask(5, promptTarget.getField(0), false, message);
            break;
         default:
            break;
         }

         MessageSender sender = new MessageSender(request);
         SendTask sendTask = new SendTask(promptTarget, 5);

         // The second task is sent only when the contact has flag 8. A fatal error returns at
         // once, which leaves promptBox and promptTarget set and the prompt on screen. A non-fatal
         // error carries on.
         try {
            Applier.send(sender);
            if (promptTarget.hasFlag(8)) {
               Applier.send(sendTask);
            }
         } catch (AppException ex) {
            AppException.report(ex);
            if (ex.isFatal()) {
               return;
            }
         }

         // Int 70 is reset only after the send has succeeded or failed non-fatally.
         promptTarget.setInt(70, 0);
      }

      // If the contact's view cannot be reopened, the main screen is shown.
      if (!ContactStore.reopen(promptTarget)) {
         ImageBank.showMain();
      }

      // Clearing both means a later command cannot match a prompt that is already closed.
      promptBox = null;
      promptTarget = null;
      return;
   }

   if (isShowing(null)) {
      showTarget(null);
      pendingScreen = null;
      pendingTarget = null;
      return;
   }

   if (editBox != null && displayable == editBox) {
      // Cancel goes back to currentTarget, as set before the edit box opened.
      if (command == cancelCommand) {
         showTarget(currentTarget);
      } else if (command == saveCommand) {
         switch(editMode) {
         case 200001: {
            String text;
            // Empty text skips sending and keeps the box as it is. editTarget.update still runs.
            if ((text = editBox.getString()).length() != 0) {
               Contact contact = editTarget;
               String message = text;
               // A fatal send error breaks out of this block. The message is then not stored and
               // not added to history, but the box is still cleared at the setString(null) below.
               send: {
                  if (text != null && message.length() != 0) {
                     // The task's messageId is used for both the store entry and the history
                     // entry, so the two records share one id.
                     EditTaskBase editTask = new EditTask(Prefs.getString(254), contact, 1, Formatter.currentTime(false), message);
                     TaskRunner runner = new TaskRunner(editTask);

                     try {
                        Applier.send(runner);
                     } catch (AppException ex) {
                        AppException.report(ex);
                        if (ex.isFatal()) {
                           break send;
                        }
                     }

                     ContactStore.addMessage(contact, message, editTask.messageId, contact.getField(1));
                     // History is written only when boolean pref 137 is on.
                     if (Prefs.getBool(137)) {
                        String uin = contact.getField(0);
                        String label = Strings.get("T2");
                        MessageHistory.add(uin, message, (byte)1, label, editTask.messageId);
                     }
                  }
               }

               editBox.setString(null);
            }

            editTarget.update();
            break;
         }
         default:
            break;
         }
      } else if (command == markCaretCommand) {
         // The caret is saved because the picker takes focus. insertText later inserts at this
         // saved position.
         caretPosition = editBox.getCaretPosition();
         DialogHelper.showPicker(editBox);
      } else if (command != extraCommand && command == clearCommand) {
         // Clear empties the box; the title and commands stay.
         editBox.setString(new String());
      }
   }

   // These three commands are handled whatever displayable raised them. runCommand relies on this.
   if (command == editCommand || command == infoCommand || command == detailsCommand) {
      if (command == editCommand) {
         // ownInfo[11] is parsed and shifted down by one to a zero-based choice index, so "2"
         // selects index 1. The form gets the current displayable when it is built.
         String[] ownInfo = Formatter.getOwnInfo();
         Displayable current = MIP.display.getCurrent();
         InfoEditForm form;
         (form = new InfoEditForm(current)).genderGroup.setSelectedIndex(Formatter.parseInt(ownInfo[11]) - 1, true);
         form.nameField.setString(ownInfo[1]);
         form.emailField.setString(ownInfo[3]);
         form.homePageField.setString(ownInfo[13]);
         form.firstNameField.setString(ownInfo[37]);
         form.lastNameField.setString(ownInfo[38]);
         form.cityField.setString(ownInfo[4]);
         form.notesField.setString(ownInfo[22]);
         MIP.display.setCurrent(form);
      } else if (command == infoCommand || command == detailsCommand) {
         // Builds logText as "[title]\n" followed by the chat text. A chat labelled "S" gives
         // "[S]\n…". getText receives true only for the details command. The result can then be
         // inserted into the edit box.
         StringBuffer buffer = (new StringBuffer()).append("[");
         String title = null;
         ChatView chat;
         if ((chat = currentChat) != null) {
            if (chat instanceof ListScreen) {
               title = chat.getLabel();
            } else if ((Object)chat instanceof Displayable) {
               title = ((Displayable)(Object)chat).getTitle();
            }
         }

         logText = buffer.append(title).append("]\n").append(currentChat.getText(0, command == detailsCommand)).toString();
      }
   }

   // selectedIndex is stored before the parent listener runs, so the parent can read it through
   // getSelectedIndex. menuContext is reset only after forwarding, so findCommandCode still
   // matches during that call. Back and SELECT are forwarded. Cancel goes straight to the main
   // screen.
   if (displayable == contactList) {
      selectedIndex = contactList.getSelectedIndex();
      if (command == backCommand || command == List.SELECT_COMMAND) {
         parentListener.commandAction(command, displayable);
      } else {
         ImageBank.showMain();
      }

      contactList = null;
      menuContext = -1;
   } else if (currentForm != null && displayable == currentForm) {
      parentListener.commandAction(command, displayable);
      currentForm = null;
      menuContext = -1;
   }
}

   public static final Command doneCommand = new Command(Strings.get("G0"), 4, 2);

   private static Command cancelCommand = new Command(Strings.get("I0"), 2, 2);

   private static Command confirmCommand = new Command(Strings.get("X4"), 4, 1);

   private static Command declineCommand = new Command(Strings.get("63"), 3, 2);

   private static Command okCommand = new Command(Strings.get("c2"), 4, 1);

   private static Command closeCommand = new Command(Strings.get("J0"), 2, 2);

   private static Command infoCommand = new Command(Strings.get("w1"), 8, 3);

   private static Command detailsCommand = new Command(Strings.get("y1"), 8, 4);

   private static Command editCommand = new Command("Edit", 8, 1);

   private static Command insertCommand = new Command(Strings.get("95"), 8, 3);

   private static Command saveCommand = new Command(Strings.get("O0"), 4, 1);

   private static Command markCaretCommand = new Command(Strings.get("w2"), 8, 2);

   private static Command extraCommand = new Command(Strings.get("z4"), 8, 4);

   private static Command clearCommand = new Command(Strings.get("p1"), 8, 5);

   /**
    * Maps commands to the codes findCommandCode returns. Back and List.SELECT_COMMAND share code
    * 1.
    */
   private static Hashtable commandCodes;

   /**
    * Listener that list and form commands are passed on to. It is set by showList and showForm.
    */
   private static CommandListener parentListener;

   private static List contactList;

   private static TextBox promptBox;

   private static ChatView pendingScreen;

   private static Object pendingTarget;

   /**
    * Context of the open list or form, or -1 when none is open.
    */
   private static int menuContext;

   private static Form currentForm;

   private static ChatView detailCanvas;

   /**
    * Time of the last press (option 1) in dispatchAction, or -1 when no hold is pending.
    */
   private static long lastActionTime;

   /**
    * String key of a group header, written once before the next detail line and then cleared.
    */
   private static String pendingHeader;

   public static String[] headerKeys;

   /**
    * Text that the insert command puts into the edit box. It is set by info or details,
    * setQuotedMessage and setLogText.
    */
   private static String logText;

   private static int caretPosition;

   private static int selectedIndex;

   /**
    * Chooses the request kind when the prompt is saved. showPrompt sets it.
    */
   private static int textMode;

   private static Contact promptTarget;

   /**
    * Returns a code only while the open list or form was opened with the same context. Example:
    * showForm with context 5, then back: (back, 5) gives 1 and (back, 6) gives -1.
    */
   public static int findCommandCode(Command command, int context) {
      if (menuContext == context) {
         Object code = commandCodes.get(command);
         if (code != null) {
            return (Integer)code;
         }
      }

      return -1;
   }

   /**
    * Drops the old form and info canvas and runs gc before building the new one. buttons 1 adds
    * confirm and decline, 2 adds back and cancel, and any other value adds none. Commands go
    * through commandAction and then on to listener.
    */
   public static void showForm(String title, String text, int buttons, CommandListener listener, int context) {
      currentForm = null;
      detailCanvas = null;
      System.gc();
      menuContext = context;
      (currentForm = new Form(title)).append(text);
      switch(buttons) {
      case 1:
         currentForm.addCommand(confirmCommand);
         currentForm.addCommand(declineCommand);
         break;
      case 2:
         currentForm.addCommand(backCommand);
         currentForm.addCommand(cancelCommand);
         break;
      default:
         break;
      }

      parentListener = listener;
      currentForm.setCommandListener(instance);
      MIP.display.setCurrent(currentForm);
   }

   static {
     // flagBits and flagOrder are parallel arrays, and statusNames is indexed by position in
     // flagOrder. Changing the order of one of them changes what findFlagIndex and findStatusName
     // return.
     commandCodes = new Hashtable();
     commandCodes.put(backCommand, new Integer(1));
     commandCodes.put(List.SELECT_COMMAND, new Integer(1));
     commandCodes.put(cancelCommand, new Integer(2));
     commandCodes.put(confirmCommand, new Integer(3));
     commandCodes.put(declineCommand, new Integer(4));
     commandCodes.put(okCommand, new Integer(5));
     commandCodes.put(closeCommand, new Integer(6));
     menuContext = -1;
     lastActionTime = -1L;
     pendingHeader = null;
     currentChat = null;
     headerKeys = new String[]{"E1", "a1", "b1"};
     flagBits = new long[]{1L, 32L, 2L, 256L, 4L, 16L, -1L, 0L, 16384L, 12288L, 20480L, 24576L, 8193L, 512L};
     flagOrder = new int[]{5, 1, 2, 11, 3, 4, 13, 0, 6, 7, 8, 9, 10, 12};
     statusNames = new String[]{"j4", "k4", "m4", "p4", "s4", "t4", "u4", "v4", "l4", "n4", "o4", "w4", "r4", "q4"};
     charTable = new String[]{"_", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "y", "z", "A", "x", "w"};
     colorNames = new String[]{"25", "35", "45", "55", "65"};
     clientNames = new String[]{"MIP IM", "Miranda IM", "Kopete", "LIcq", "QIP 2005", "QIP Infium", "SIM", "Jimm", "ICQ for Mac", "&RQ", "R&Q"};
  }

   /**
    * detailCanvas is created once and reused. Each call clears it and rebuilds the content:
    * caption, credits, version, platform, locale, memory and logo.
    */
   public static void showAbout() {
      if (detailCanvas == null) {
         detailCanvas = new ChatView(null);
      }

      // pause/resume bracket the rebuild. resume still runs when the logo step throws.
      detailCanvas.pause();
      detailCanvas.clear();
      detailCanvas.markClosed(3);
      applyColors(detailCanvas);
      detailCanvas.setFontSize(8);
      detailCanvas.setCaption(Strings.get("Y0"));
      String separator = ", ";
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(Strings.get("Z0")).append("Thanks and respect to:\nAlpha, Bravo, Charlie, Delta, Echo, Foxtrot").append("\n\n").append(Strings.get("k1")).append(": ").append(MIP.version);
      if (MIP.platform != null) {
         buffer.append(separator).append(MIP.platform);
      }

      String locale;
      // The locale is appended only when the system property is set.
      if ((locale = System.getProperty("microedition.locale")) != null) {
         buffer.append(separator).append(locale);
      }

      // gc runs first so the free figure includes memory that can be reclaimed. Both values are
      // divided by 1024 and truncated, so 1536000 bytes shows as 1500kb.
      System.gc();
      long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
      buffer.append("\n").append(Strings.get("e2")).append(": ").append(freeKb).append("kb\n").append(Strings.get("E4")).append(": ").append(Runtime.getRuntime().totalMemory() / 1024L).append("kb\n").append(Strings.get("J2")).append(':');
      buffer.append(" ...");
      ListScreen.setSoftKeyLabels("J0", "n0");

      try {
         Image logo = StatusCanvas.getLogo();
         // If the logo cannot be loaded, the exception is swallowed and the canvas is not shown.
         detailCanvas.addImage(logo, null, logo.getWidth(), -1).newLine(-1).addText(buffer.toString(), Prefs.getInt(118), 0, -1);
         detailCanvas.show(MIP.display);
      } catch (Exception ex) {
      }

      detailCanvas.resume();
   }

   /**
    * The prefix goes before the first character and after each newline, but only when another
    * character follows. ">" on "a\nb" gives ">a\n>b", and a trailing newline gets no prefix. Empty
    * text gives "".
    */
   private static String indentLines(String text, String prefix) {
      StringBuffer buffer = new StringBuffer();
      int length = text.length();
      int atLineStart = 1;
      for (int i = 0; i < length; i++) {
         char ch = text.charAt(i);
         if (atLineStart != 0) {
            buffer.append(prefix);
         }
         buffer.append(ch);
         atLineStart = (ch == '\n') ? 1 : 0;
      }
      return buffer.toString();
   }

   public static String getLogText() {
      return logText;
   }

   public static void setLogText(String newText) {
      logText = newText;
   }

   /**
    * Builds "date (sender)" and then the text on the next line, with every line quoted. Sender
    * "S", date "D" and text "hi" give ">D (S)\n>hi".
    */
   public static void setQuotedMessage(String sender, String date, String text) {
      StringBuffer buf;
      (buf = new StringBuffer()).append(date)
              .append(' ')
              .append('(')
              .append(sender)
              .append(')')
              .append("\n")
              .append(text);
      logText = indentLines(buf.toString(), ">");
   }

   /**
    * Does nothing for null. Pref 123 is passed as both the first and the last color.
    */
   public static void applyColors(ListScreen canvas) {
      if (canvas == null) {
         return;
      } else {
         canvas.setColors(Prefs.getInt(123), Prefs.getInt(124), Prefs.getInt(117), Prefs.getInt(114), Prefs.getInt(123));
         return;
      }
   }

   /**
    * Resets history and the contact store before the main screen is shown again.
    */
   public static void reloadAll() {
      MessageHistory.reset();
      ContactStore.reset();
      showScreen(ImageBank.getScreen());
   }

   /**
    * Events 35, 48, 52 and 54 each read their action number from a pref, so the user can remap
    * them. All other events are ignored.
    */
   public static void handleEvent(Contact contact, int event, int type) {
      switch (event) {
         case 35:
            dispatchAction(Prefs.getInt(82), contact, type);
            break;
         case 48:
            dispatchAction(Prefs.getInt(77), contact, type);
            break;
         case 52:
            dispatchAction(Prefs.getInt(79), contact, type);
            break;
         case 54:
            dispatchAction(Prefs.getInt(80), contact, type);
            break;
         default:
            break;
      }
   }

   /**
    * option 1 records the press time and runs the action. Options 2 and 3 only check for a held
    * action 7. Actions 2, 3, 8 and 10 need a contact and do nothing without one.
    */
   private static void dispatchAction(int action, Contact contact, int option) {
      if (option == 1) {
         lastActionTime = System.currentTimeMillis();
         switch (action) {
            case 2:
               if (contact != null) {
                  ListScreen screen = ListScreen.getActiveScreen();
                  currentTarget = screen;
                  openChat(contact.getField(0), contact.getField(1));
               }
               break;
            case 3:
               if (contact != null) {
                  showEditBox(contact, null);
               }
               break;
            case 4:
               // Flips pref 130, saves it, then reloads and returns to the main screen so the
               // change takes effect.
               if (Prefs.getBool(130)) {
                  Prefs.setBool(130, false);
               } else {
                  Prefs.setBool(130, true);
               }
               Prefs.save();
               ImageBank.reload(true);
               ImageBank.showMain();
               break;
            case 5:
               MainScreen.handleAction(21);
               break;
            case 6:
               MainScreen.populateMenu(0, ImageBank.getScreen());
               break;
            case 8:
               if (contact != null) {
                  contact.activate();
               }
               break;
            case 9:
               MIP.setMinimized(true);
               break;
            case 10:
               if (contact != null) {
                  ListScreen screen = ListScreen.getActiveScreen();
                  currentTarget = screen;
                  showContactInfo(contact);
               }
               break;
            case 11: {
               // Flips pref 145 and applies it to full screen right away, before saving.
               boolean flag = !Prefs.getBool(145);
               ListScreen.setFullScreen(flag);
               Prefs.setBool(145, flag);
               Prefs.save();
               break;
            }
            case 12: {
               ImageBank.reload(false);
               break;
            }
            default:
               break;
         }
      } else if (option == 2 || option == 3) {
         // -1 means no press is pending or the hold has already fired. It is reset after firing,
         // so later events from the same hold do nothing.
         if (lastActionTime == -1L) {
            return;
         }

         // a long press on action 7 (held over 900 ms)
         long diff = System.currentTimeMillis() - lastActionTime;
         // Example: a press at time t and an event at t+1000 give a diff of 1000, which is over
         // 900, so StatusCanvas.start runs once.
         if (action == 7 && diff > 900L) {
            lastActionTime = -1L;
            StatusCanvas.start();
         }
      }
   }

   /**
    * Line id passed with every detail line. It is only ever increased, so ids stay unique across
    * all views.
    */
   private static int lineCount;

   /**
    * A pending header is written first in style 1 and then cleared, so a group gets its header
    * only before its first shown line.
    */
   private static void addLine(String value, String labelKey, ChatView canvas) {
      if (pendingHeader != null) {
         canvas.addText(Strings.get(pendingHeader), canvas.getTextColor(), 1, -1).newLine(-1);
         pendingHeader = null;
      }
      canvas.addText((new
              StringBuffer()).append(Strings.get(labelKey)).append(": ").toString(), Prefs.getInt(120), 0, lineCount).addText(value, Prefs.getInt(118), 0, lineCount).newLine(lineCount);
      ++lineCount;
   }

   /**
    * Null or empty entries are skipped. If a whole group is empty, its header stays pending and
    * the next group's header replaces it, so the empty group shows no header.
    */
   private static void addOptionalLine(int index, String[] entries, String style, ChatView canvas) {
      String value;
      if ((value = entries[index]) == null) {
         return;
      }

      if (value.length() == 0) {
         return;
      }
      addLine(value, style, canvas);
   }

   /**
    * entries must hold at least 40 elements, because index 39 is read. entries and details are the
    * same array, as are canvas and dest.
    */
   public static void addContactDetails(String[] entries, ChatView canvas) {
      String[] details = entries;
      ChatView dest = canvas;
      MIP.setScreen(17);
      pendingHeader = "P2";
      addOptionalLine(36, entries, "I4", canvas);
      addOptionalLine(1, entries, "53", canvas);
      addOptionalLine(2, entries, "33", canvas);
      addOptionalLine(11, entries, "i2", canvas);
      addOptionalLine(10, entries, "91", canvas);
      addOptionalLine(3, entries, "U1", canvas);
      String value = entries[24];
      // Entry 24 shows the X4 text when it equals "1" and the 63 text for any other non-null
      // value.
      if (value != null) {
         addLine(value.equals("1") ? Strings.get("X4") : Strings.get("63"), "e1", dest);
      }

      addOptionalLine(13, entries, "i1", canvas);
      addOptionalLine(9, entries, "cell_phone_info", canvas);
      addOptionalLine(12, entries, "q2", canvas);
      addOptionalLine(22, entries, "d3", canvas);
      addOptionalLine(23, entries, "x2", canvas);
      // Entry 25 must be numeric, or parseInt throws. 0 selects image 13, 2 selects 11, and 1 or
      // any other number selects image 0.
      if ((value = entries[25]) != null) {
         int code = Integer.parseInt(value);
         int imageIndex = 0;
         if (code == 0) {
            imageIndex = 13;
         } else if (code == 1) {
            imageIndex = 0;
         } else if (code == 2) {
            imageIndex = 11;
         }

         dest.addText((new StringBuffer()).append(Strings.get("h4")).append(": ").toString(), dest.getTextColor(), 0, lineCount).addImage(MIP.instance.avatar.getImage(imageIndex), null, MIP.instance.avatar.width, lineCount).newLine(lineCount);
         ++lineCount;
      }

      pendingHeader = "r2";
      addOptionalLine(4, details, "n1", dest);
      addOptionalLine(5, details, "g4", dest);
      addOptionalLine(8, details, "81", dest);
      addOptionalLine(6, details, "v3", dest);
      addOptionalLine(7, details, "62", dest);
      pendingHeader = "W4";
      addOptionalLine(19, details, "D4", dest);
      addOptionalLine(20, details, "Q1", dest);
      addOptionalLine(21, details, "z3", dest);
      addOptionalLine(14, details, "n1", dest);
      addOptionalLine(15, details, "g4", dest);
      addOptionalLine(18, details, "81", dest);
      addOptionalLine(16, details, "v3", dest);
      addOptionalLine(17, details, "62", dest);
      pendingHeader = "H1";
      addOptionalLine(26, details, "t2", dest);
      addOptionalLine(27, details, "K2", dest);
      addOptionalLine(28, details, "L2", dest);
      addOptionalLine(29, details, "M2", dest);
      addOptionalLine(31, details, "75", dest);
      addOptionalLine(30, details, "85", dest);
      pendingHeader = "DC Information";
      addOptionalLine(32, entries, "ICQ version", dest);
      addOptionalLine(33, entries, "Int IP", dest);
      addOptionalLine(34, entries, "Ext IP", dest);
      addOptionalLine(35, entries, "Port", dest);
      addOptionalLine(39, entries, "Capabilities", dest);
   }

   /**
    * Always replaces currentChat. When connected, an open task is sent and a Q4 line is shown.
    * When offline, the view shows details built from nick at index 1 and baseText at index 36.
    */
   public static void openChat(String baseText, String nick) {
      currentChat = createChat(baseText);
      if (Applier.isConnected()) {
         OpenTask openTask = new OpenTask(baseText, nick);

         try {
            Applier.send(openTask);
         } catch (AppException ex) {
            AppException.report(ex);
            // A critical failure returns before the chat is shown and before MIP.setScreen(17).
            if (ex.isFatal()) {
               return;
            }
         }

         ChatView chat = currentChat;
         chat.addTextLine(Strings.get("Q4"), chat.getTextColor(), 0, -1, true, '\0');
         chat.refresh();
         currentChat.show(MIP.display);
      } else {
         String[] infoData = new String[40];
         infoData[1] = nick;
         infoData[36] = baseText;
         updateDetails(infoData);
         currentChat.show(MIP.display);
      }
      MIP.setScreen(17);
   }

   /**
    * Does nothing when no chat exists; otherwise the chat's content is replaced by the details.
    */
   public static void updateDetails(String[] infoData) {
      if (currentChat == null) {
         return;
      } else {
         currentChat.clear();
         addContactDetails(infoData, currentChat);
      }
   }

   /**
    * The new view also becomes currentChat, so the info and details commands then read from it.
    */
   public static ChatView createChat(String name) {
      currentChat = new ChatView(null);
      currentChat.setFontSize(8);
      currentChat.setCaption(name);
      applyColors(currentChat);
      currentChat.markClosed(3);
      return currentChat;
   }

   public static void showScreen(ListScreen canvas) {
      canvas.show(MIP.display);
   }

   /**
    * When translate is true, items is rewritten in place, so the caller's array ends up holding
    * the translated strings. The list forwards back and SELECT to listener.
    */
   public static void showList(String title, String[] items, CommandListener listener, int context, boolean translate) {
      if (translate) {
         for (int i = 0; i < items.length; i++) {
            items[i] = Strings.get(items[i]);
         }
      }
      menuContext = context;
      contactList = new List(Strings.get(title), 3, items, null);
      contactList.addCommand(backCommand);
      contactList.addCommand(cancelCommand);
      contactList.setCommandListener(instance);
      parentListener = listener;
      MIP.display.setCurrent(contactList);
   }

   public static int getSelectedIndex() {
      return selectedIndex;
   }

   /**
    * Appends from position 0, and style is used for both the text and the line break.
    */
   public static void appendToChat(ChatView canvas, String text, int style) {
      int pos = 0;
      DialogHelper.appendText(canvas, text, pos, canvas.getTextColor(), style);
      canvas.newLine(style);
   }

   /**
    * Searches flagOrder for code and returns the name at the same position. Code 11 sits at
    * position 3, so statusNames[3] is used. An unknown code gives null.
    */
   public static String findStatusName(int code) {
      int foundIndex = -1;
      for (int i = 0; i < flagOrder.length; i++) {
         if (flagOrder[i] == code) {
            foundIndex = i;
            break;
         }
      }
      if (foundIndex == -1) {
         return null;
      }
      return Strings.get(statusNames[foundIndex]);
   }

   /**
    * Valid indices are 0 to 37. There is no bounds check, so anything else throws.
    */
   public static String getCharName(int index) {
      return Strings.get(charTable[index]);
   }

   public static String getColorName(int index) {
      return Strings.get(colorNames[index]);
   }

   /**
    * Valid indices are 0 to 10. Names are returned as they are, without Strings lookup.
    */
   public static String getClientName(int index) {
      return clientNames[index];
   }

   private static final long[] flagBits;

   private static int[] flagOrder;

   /**
    * Matches by equality, not by bit test. 16384 sits at position 8 and gives flagOrder[8] = 6. A
    * value not in the table gives -1.
    */
   public static int findFlagIndex(long value) {
      int foundIndex = -1;
      for (int i = 0; i < flagBits.length; i++) {
         if (flagBits[i] == value) {
            foundIndex = i;
            break;
         }
      }
      if (foundIndex == -1) {
         return -1;
      }
      return flagOrder[foundIndex];
   }

   private static String[] statusNames;

   private static String[] charTable;

   private static String[] colorNames;

   private static String[] clientNames;

   /**
    * Accounts with id -1 are left out. The returned ids follow the list order, so the caller maps
    * getSelectedIndex to an id. When no account qualifies, an info alert is shown and null is
    * returned.
    */
   public static int[] buildContactList
           (String title, int context, CommandListener listener, int mode, int flags) {
      Account[] accounts = ImageBank.getAccounts();
      String[] names = new String[accounts.length];
      int[] indices = new int[accounts.length];
      int count = 0;
      for (int i = 0; i < accounts.length; i++) {
         Account account = accounts[i];
         int id = account.id;
         if (id != -1) {
            switch (mode) {
               case 2: {
                  // mode 2 lists only accounts that have no contacts
                  // An account is kept only when getContacts returns no contacts. Any account with
                  // contacts hits continue and is left out.
                  if (ImageBank.getContacts(id).length == 0) {
                     break;
                  }
                  continue;
               }
               default:
                  break;
            }
            indices[count] = id;
            names[count] = accounts[i].getName();
            count++;
         }
      }
      if (count == 0) {
         Alert alert = new Alert("", Strings.get("83"), null, AlertType.INFO);
         alert.setTimeout(-2);
         MIP.display.setCurrent(alert);
         return null;
      } else {
         String[] listedNames = new String[count];
         int[] listedIds = new int[count];
         // The arrays were sized for all accounts, so only the first count entries are copied.
         System.arraycopy(indices, 0, listedIds, 0, count);
         System.arraycopy(names, 0, listedNames, 0, count);
         showList(title, listedNames, listener, context, false);
         return listedIds;
      }
   }

   /**
    * Works on MainScreen.currentRecord, which must be set.
    */
   public static void deleteContact() {
      String contactId;
      ContactStore.drop((contactId = MainScreen.currentRecord.getField(0)));
      // History is cleared only when delete reports success. The store entry is dropped either way.
      if (Applier.delete(MainScreen.currentRecord)) {
         MessageHistory.clear(contactId);
      }
   }

   /**
    * A fatal error returns without leaving the current screen. Otherwise the main screen is shown.
    */
   public static void sendAuthRequest() {
      AuthTask authTask = new AuthTask(MainScreen.currentRecord.getField(0));
      try {
         Applier.send(authTask);
      } catch (AppException ex) {
         AppException.report(ex);
         if (ex.isFatal()) {
            return;
         }
      }
      ImageBank.showMain();
   }

   /**
    * Times and the int-71 duration are filled only when positive, and the rest stay null so their
    * lines are skipped. Entry 32 is always filled, so a "0" line can appear. The view becomes
    * currentChat.
    */
   public static void showContactInfo(Contact contact) {
      ChatView chatView = createChat(contact.getField(0));
      String[] details = new String[40];
      long onlineSince;
      if ((onlineSince = contact.getInt(194)) > 0L) {
         details[27] = Formatter.formatDate(false, onlineSince, true);
      }

      long onlineTime;
      if ((onlineTime = contact.getInt(195)) > 0L) {
         details[28] = Formatter.formatDuration(onlineTime);
      }

      int value;
      if ((value = contact.getInt(71)) > 0) {
         details[29] = Formatter.formatDuration(value);
      }

      if ((value = contact.getInt(191)) > 0) {
         details[30] = Formatter.formatDate(false, value, true);
      }

      if ((value = contact.getInt(76)) != 0) {
         details[26] = (new StringBuffer()).append(Applier.describe((byte)value)).append(" ").append(contact.getField(2)).toString();
      }

      details[31] = contact.getField(5);
      details[32] = Integer.toString(contact.getInt(73));
      details[33] = Formatter.formatIp(contact.getValue(225));
      details[34] = Formatter.formatIp(contact.getValue(226));
      if ((value = contact.getInt(74)) != 0) {
         details[35] = Integer.toString(value);
      }

      addContactDetails(details, chatView);
      chatView.show(MIP.display);
   }

   /**
    * Null gives false; otherwise the canvas reports whether it is active.
    */
   public static boolean isShowing(ListScreen canvas) {
      if (canvas == null) {
         return false;
      } else {
         return canvas.isActive();
      }
   }

   /**
    * Created once and reused for every contact. Only its title changes.
    */
   private static TextBox editBox;

   private static Contact editTarget;

   private static int editMode;

   /**
    * save, insert and cancel are removed and added again so that only one copy of each is present.
    * Insert is added only when logText exists. A null initialText keeps whatever the box held
    * before.
    */
   public static void showEditBox(Contact contact, String initialText) {
      if (editBox == null) {
         editBox = new TextBox((new StringBuffer()).append(Strings.get("Y2")).append(" - ").append(contact.getField(1)).toString(), null, 2000, 2097152);
      } else {
         editBox.setTitle((new StringBuffer()).append(Strings.get("Y2")).append(" - ").append(contact.getField(1)).toString());
      }

      editTarget = contact;
      editMode = 200001;
      editBox.removeCommand(saveCommand);
      editBox.removeCommand(insertCommand);
      editBox.removeCommand(cancelCommand);
      editBox.addCommand(saveCommand);
      if (logText != null) {
         editBox.addCommand(insertCommand);
      }

      editBox.addCommand(cancelCommand);
      editBox.addCommand(clearCommand);
      editBox.addCommand(markCaretCommand);
      if (initialText != null) {
         editBox.setString(initialText);
      }

      editBox.setCommandListener(instance);
      MIP.display.setCurrent(editBox);
   }

   private static ChatView pendingChat;

   /**
    * Replaces any earlier prompt. The title and initial text are looked up through Strings, and
    * input is limited to 500 characters.
    */
   public static void showPrompt
           (int kind, Contact contact, String title, String message) {
      textMode = 10002;
      promptTarget = contact;
      (promptBox = new TextBox(Strings.get(title), Strings.get(message), 500, 2097152)).addCommand(saveCommand);
      promptBox.addCommand(cancelCommand);
      promptBox.setCommandListener(instance);
      MIP.display.setCurrent(promptBox);
   }

   /** Runs a command of an info view's menu: 74 copies its focused line, 75 all of it, 76 edits the own info. */
   static void runCommand(int action) {
      instance.commandAction(action == 74 ? infoCommand : action == 75 ? detailsCommand : editCommand, MIP.display.getCurrent());
   }

   static MainController getInstance() {
      return instance;
   }

   static ChatView getDetailCanvas() {
      return detailCanvas;
   }

   /**
    * Chat or info view that the info and details commands read from. openChat, createChat and
    * showContactInfo set it.
    */
   private static ChatView currentChat;

   private static ChatView queuedChat;
}
