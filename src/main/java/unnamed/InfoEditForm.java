/*
 * Form for editing the user's profile: name, first and last name, gender, e-mail, home page, city
 * and notes. Save copies the entries into the field array from Formatter.newFields at fixed
 * indices and wraps that array in a SaveInfoTask. It then sends the task through Applier and shows
 * its progress on StatusCanvas under the "saveinfo" message. Back returns to the screen given to
 * the constructor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

import mip.MIP;

public final class InfoEditForm extends Form implements CommandListener {
    /**
     * The third argument is the most characters each field accepts: 15 for most fields, 50 for
     * e-mail and 1000 for notes.
     */
    TextField nameField = new TextField(Strings.get("53"), null, 15, TextField.ANY);
    TextField firstNameField = new TextField(Strings.get("d2"), null, 15, TextField.ANY);
    TextField lastNameField = new TextField(Strings.get("I2"), null, 15, TextField.ANY);
    TextField emailField = new TextField(Strings.get("U1"), null, 50, TextField.EMAILADDR);
    TextField homePageField = new TextField(Strings.get("i1"), null, 15, TextField.ANY);
    TextField cityField = new TextField(Strings.get("n1"), null, 15, TextField.ANY);
    ChoiceGroup genderGroup = new ChoiceGroup(Strings.get("i2"), ChoiceGroup.EXCLUSIVE);
    TextField notesField = new TextField(Strings.get("d3"), null, 1000, TextField.ANY);
    private Command backCommand = new Command(Strings.get("I0"), Command.CANCEL, 0);
    private Command saveCommand = new Command(Strings.get("K0"), Command.OK, 1);
    private Displayable returnScreen;

    public InfoEditForm(Displayable returnScreen) {
        super(Strings.get("editform"));
        this.returnScreen = returnScreen;
        // The two choices are appended in order, so they take indices 0 and 1; the save step
        // relies on this.
        genderGroup.append(Strings.get("72"), null);
        genderGroup.append(Strings.get("Q2"), null);

        append(nameField);
        append(firstNameField);
        append(lastNameField);
        append(genderGroup);
        append(emailField);
        append(homePageField);
        append(cityField);
        append(notesField);

        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) MIP.display.setCurrent(returnScreen);
        if (c == saveCommand) {
            String[] fields = Formatter.newFields();
            fields[1] = nameField.getString();
            fields[3] = emailField.getString();

            fields[13] = homePageField.getString();
            fields[37] = firstNameField.getString();
            fields[38] = lastNameField.getString();

            fields[4] = cityField.getString();
            // The chosen index is shifted by one, so the first choice stores typeName(1) and the
            // second typeName(2).
            fields[11] = Formatter.typeName(genderGroup.getSelectedIndex() + 1);
            fields[22] = notesField.getString();
            ByteArrayOutputStream entryStream = new ByteArrayOutputStream();
            Formatter.writeHeader(entryStream, 3130, false);
            Formatter.writeField(320, entryStream, fields[37], false);

            SaveInfoTask task = new SaveInfoTask(fields);
            try {
                // A fatal error stops here without showing the status screen; a non-fatal one is
                // reported and the task is still shown.
                Applier.send(task);
            } catch (AppException e) {
                AppException.report(e);
                if (e.isFatal()) return;
            }
            StatusCanvas.showTask("saveinfo", task, false);
        }
    }
}
