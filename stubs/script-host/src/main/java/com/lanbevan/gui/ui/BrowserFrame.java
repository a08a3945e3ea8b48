// Stand-in for the script host's browser window (the IDE is not rebuilt here).
package com.lanbevan.gui.ui;

public class BrowserFrame {
}
