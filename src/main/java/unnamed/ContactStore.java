package unnamed;

import java.util.Vector;

import mip.MIP;

/**
 * The open chats: a SelectionScreen a contact, in the order they were opened, with the messages
 * shown in each. A message takes a header row (who, when) and the rows of its text.
 */
public final class ContactStore {
    private static Vector chats = new Vector();

    /** An open chat: its contact, its screen, and each message as { sender, date, text, first row }. */
    private static final class Chat {
        Contact contact;
        SelectionScreen screen;
        Vector messages = new Vector();
    }

    /** Adds a sent message to the contact's chat, opening it titled nick when it is not open. */
    public static void addMessage(Contact contact, String text, long messageId, String nick) {
        append(open(contact, nick), Strings.get("T2"), text);
    }

    /**
     * Adds a received message to the contact's chat. Unless that chat is on the screen it counts
     * as unread (field 196), and while the keys are locked the lock screen counts it too.
     */
    static void addIncoming(Contact contact, String text) {
        Chat chat = open(contact, contact.getField(1));
        append(chat, contact.getField(1), text);
        if (!chat.screen.isActive()) {
            contact.setInt(196, contact.getInt(196) + 1);
            StatusCanvas.tick();
        }
    }

    private static void append(Chat chat, String sender, String text) {
        ChatView view = chat.screen.screen;
        String date = Formatter.formatDate(false, Formatter.currentTime(false), true);
        chat.messages.addElement(new Object[] { sender, date, text, new Integer(view.getLineCount()) });
        view.addText(sender + " (" + date + ")", SelectionScreen.labelFor(true), 1, -1).newLine(-1);
        MainController.appendToChat(view, text, 0);
        view.setFocusIndex(view.getLineCount() - 1);
        view.refresh();
    }

    private static Chat find(String uin) {
        for (int i = 0; i < chats.size(); i++) {
            Chat chat = (Chat) chats.elementAt(i);
            if (chat.contact.getField(0).equals(uin)) {
                return chat;
            }
        }
        return null;
    }

    private static Chat open(Contact contact, String nick) {
        Chat chat = find(contact.getField(0));
        if (chat == null) {
            chat = new Chat();
            chat.contact = contact;
            chat.screen = new SelectionScreen(nick, contact);
            chats.addElement(chat);
        } else if (chat.contact != contact) {
            // The list was read again: the chat goes on, with the new contact as its listener.
            ChatView view = chat.screen.screen;
            chat.screen = new SelectionScreen(nick, contact);
            chat.screen.screen = view;
            view.setListener(chat.screen);
            chat.contact = contact;
        }
        return chat;
    }

    private static void show(Chat chat) {
        MIP.selectedContactId = chat.contact.getField(0);
        chat.screen.show();
    }

    /** Shows the contact's chat; false when it has none open. */
    public static boolean reopen(Contact contact) {
        Chat chat = find(contact.getField(0));
        if (chat != null) {
            show(chat);
        }
        return chat != null;
    }

    /** Closes the chat with that UIN. */
    public static void drop(String uin) {
        chats.removeElement(find(uin));
    }

    /** Shows the chat of that UIN, opening it when the contact has none; null does nothing. */
    public static void showChat(String uin) {
        Contact contact = uin == null ? null : ImageBank.findContact(uin);
        if (contact != null) {
            show(open(contact, contact.getField(1)));
        }
    }

    /** Gives the open chats the colours of the prefs. */
    public static void reset() {
        for (int i = 0; i < chats.size(); i++) {
            MainController.applyColors(((Chat) chats.elementAt(i)).screen.screen);
        }
    }

    /** Quotes the focused message of the chat with that UIN. */
    public static void quote(String uin, String nick) {
        String[] message = focused(uin);
        if (message != null) {
            MainController.setQuotedMessage(message[0], message[1], message[2]);
        }
    }

    /** All the text of the chat with that UIN, or null without one. */
    public static String lookup(String uin) {
        Chat chat = find(uin);
        return chat == null ? null : chat.screen.screen.getText(0, true);
    }

    /** Copies the focused message of the chat with that UIN. */
    public static void copyMessage(String uin, String nick) {
        String[] message = focused(uin);
        if (message != null) {
            MainController.setLogText(message[2]);
        }
    }

    /** The message whose rows hold the chat's focus, as { sender, date, text }. */
    private static String[] focused(String uin) {
        Chat chat = find(uin);
        if (chat == null) {
            return null;
        }
        int row = chat.screen.screen.getFocusIndex();
        for (int i = chat.messages.size() - 1; i >= 0; i--) {
            Object[] message = (Object[]) chat.messages.elementAt(i);
            if (((Integer) message[3]).intValue() <= row) {
                return new String[] { (String) message[0], (String) message[1], (String) message[2] };
            }
        }
        return null;
    }
}
