package unnamed;

import java.util.TimerTask;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;

import mip.MIP;

/**
 * The timed jobs of the screens: kind 10 turns the backlight off, 1 redraws the key lock screen's
 * clock, 2 takes its hint away. Made with a task, it follows that task on the task screen each
 * second until it is done, then shows the list if the task screen is still up; its exit command
 * leaves the task screen.
 */
public final class BacklightTask extends TimerTask implements CommandListener {
    private int kind;
    private Task task;
    private int progress;

    public BacklightTask(int kind) {
        this.kind = kind;
    }

    public BacklightTask(Task task) {
        this.kind = 0;
        this.task = task;
    }

    public final void run() {
        switch (kind) {
            case 10:
                ListScreen.setBacklight(false);
                break;
            case 1:
                StatusCanvas.refresh();
                break;
            case 2:
                StatusCanvas.showHint = false;
                StatusCanvas.refresh();
                break;
            case 0:
                if (task.isDone()) {
                    cancel();
                    StatusCanvas.setProgress(100);
                    // A screen shown meanwhile, such as an error, stays.
                    if (MIP.display.getCurrent() instanceof StatusCanvas) {
                        ImageBank.showMain();
                    }
                } else if (progress < 90) {
                    progress += 10;
                    StatusCanvas.setProgress(progress);
                }
                break;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        cancel();
        ImageBank.showMain();
    }
}
