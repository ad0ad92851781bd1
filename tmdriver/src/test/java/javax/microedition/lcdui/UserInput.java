package javax.microedition.lcdui;

/**
 * What a user does on a screen, done from a test: choose a command by its label, or press an
 * item's button. It lives in this package to read the commands MicroEmulator keeps on a screen.
 */
public class UserInput {

    public static boolean hasCommand(Displayable screen, String label) {
        return find(screen, label) != null;
    }

    public static int count(Displayable screen, String label) {
        int count = 0;
        for (Object command : screen.getCommands().toArray()) {
            count += ((Command) command).getLabel().equals(label) ? 1 : 0;
        }
        return count;
    }

    public static void press(Displayable screen, String label) {
        Command command = find(screen, label);
        if (command == null) {
            throw new AssertionError("no command \"" + label + "\" on " + screen.getTitle());
        }
        screen.getCommandListener().commandAction(command, screen);
    }

    public static void pressItem(Form form, String label) {
        item(form, label).select();
    }

    public static Item item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item \"" + label + "\" on " + form.getTitle());
    }

    private static Command find(Displayable screen, String label) {
        for (Object command : screen.getCommands().toArray()) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }
}
