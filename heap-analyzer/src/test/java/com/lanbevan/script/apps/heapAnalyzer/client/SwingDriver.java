/*
 * Test helpers that drive a Swing window from the test thread while the window's work runs on the
 * event dispatch thread. Reads and clicks go through invokeAndWait so the test sees a finished
 * result. Clicks that may open a modal dialog go through invokeLater, so the test thread stays
 * free to find that dialog with dialogWith and answer it with answerInput or chooseFile. The
 * lookups poll through waitFor until the component appears or sixty seconds pass. They walk the
 * component tree with findAll, which also enters menus.
 */
package com.lanbevan.script.apps.heapAnalyzer.client;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/** Drives the window as a user would: menus, buttons and the dialogs they open. */
class SwingDriver {
    static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Runs the Callable on the event thread and hands its value back through a one-element array,
     * because the Runnable passed to invokeAndWait cannot return anything.
     */
    static <T> T onEdt(final Callable<T> task) throws Exception {
        final Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = task.call();
                } catch (Exception e) {
                    // A checked exception is wrapped here. invokeAndWait then reports it to the
                    // caller as an InvocationTargetException.
                    throw new RuntimeException(e);
                }
            }
        });
        return (T) result[0];
    }

    /** Polls on the event thread until the answer is neither null nor false. */
    static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        // The deadline is sixty seconds with a 100 ms sleep between checks, so the condition is
        // evaluated at most about 600 times.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(condition);
            // Rejecting Boolean.FALSE lets a Callable<Boolean> be used as a plain condition, next
            // to Callables that return the component they found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so the return below is not reached.
        fail("timed out waiting for " + what);
        return null;
    }

    static <T extends Component> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // A JMenu keeps its items in its popup, so getMenuComponents is used for it; getComponents
        // would miss them. A plain Component has no children.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) {
            found.addAll(findAll(child, type));
        }
        return found;
    }

    static <T extends AbstractButton> T button(Component root, Class<T> type, String text) {
        for (T button : findAll(root, type)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    static MouseEvent rightClick(Component c, int x, int y) {
        return new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3);
    }

    /** Clicks an item of the popup menu that is open now, later, so that a dialog it opens can be answered. */
    static void clickMenu(final String text) throws Exception {
        // menuItem runs on the test thread before the click is scheduled, so the item is found
        // while the popup is still open. With invokeLater, a modal dialog opened by the action
        // does not block this thread.
        SwingUtilities.invokeLater(click(menuItem(text)));
    }

    /** Clicks an item of the popup menu that is open now and waits for its action; what it throws fails the test. */
    static void clickMenuNow(final String text) throws Exception {
        onEdt(click(menuItem(text)));
    }

    static Runnable click(final JMenuItem item) {
        return new Runnable() {
            public void run() {
                // Closing the open menu path first leaves no popup behind after the action runs.
                MenuSelectionManager.defaultManager().clearSelectedPath();
                item.doClick(0);
            }
        };
    }

    static JMenuItem menuItem(final String text) throws Exception {
        return waitFor("menu item " + text, new Callable<JMenuItem>() {
            public JMenuItem call() {
                // The selected path holds each open popup, so only the menus currently shown are
                // searched.
                for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
                    if (element instanceof JPopupMenu) {
                        JMenuItem found = button((JPopupMenu) element, JMenuItem.class, text);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                return null;
            }
        });
    }

    static void clickLater(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick(0);
            }
        });
    }

    static <T extends Component> T dialogWith(final Class<T> type) throws Exception {
        return waitFor("a dialog with a " + type.getSimpleName(), new Callable<T>() {
            public T call() {
                for (Window window : Window.getWindows()) {
                    // The first matching component is returned, in depth-first order of the first
                    // showing dialog that contains one.
                    if (window instanceof JDialog && window.isShowing() && !findAll(window, type).isEmpty()) {
                        return findAll(window, type).get(0);
                    }
                }
                return null;
            }
        });
    }

    /** Types the answer into the input dialog that is showing and presses OK. */
    static void answerInput(final String text) throws Exception {
        final JOptionPane pane = dialogWith(JOptionPane.class);
        onEdt(new Runnable() {
            public void run() {
                findAll(pane, JTextField.class).get(0).setText(text);
                // The OK button is found by the look and feel's own label text, so the lookup
                // follows whatever text UIManager supplies.
                button(pane, javax.swing.JButton.class, javax.swing.UIManager.getString("OptionPane.okButtonText")).doClick(0);
            }
        });
    }

    static void chooseFile(final File file) throws Exception {
        chooseFile(file, true);
    }

    /** Selects the file, then presses the chooser's approve or cancel button. */
    static void chooseFile(final File file, final boolean approve) throws Exception {
        final JFileChooser chooser = dialogWith(JFileChooser.class);
        onEdt(new Runnable() {
            public void run() {
                // The selection is set before approveSelection, so the code that showed the
                // chooser reads this file when the dialog closes.
                chooser.setSelectedFile(file);
                if (approve) {
                    chooser.approveSelection();
                } else {
                    chooser.cancelSelection();
                }
            }
        });
    }
}
