/*
 * Stand-in for UI Automator, which needs a device: runs over Robolectric's windows.
 * Matches a TextView's text (buttons included).
 */
package android.support.test.uiautomator;

import android.view.View;
import android.widget.TextView;

public class UiSelector {
    private String text;
    private String textStartsWith;

    public UiSelector text(String text) {
        UiSelector selector = copy();
        selector.text = text;
        return selector;
    }

    public UiSelector textStartsWith(String text) {
        UiSelector selector = copy();
        selector.textStartsWith = text;
        return selector;
    }

    /**
     * Only a TextView or subclass can match in this stub, while UI Automator matches the text of
     * any view's accessibility node.
     */
    boolean matches(View view) {
        if (!(view instanceof TextView)) {
            return false;
        }
        String viewText = String.valueOf(((TextView) view).getText());
        return (text == null || viewText.equals(text))
                && (textStartsWith == null || viewText.startsWith(textStartsWith));
    }

    private UiSelector copy() {
        UiSelector selector = new UiSelector();
        selector.text = text;
        selector.textStartsWith = textStartsWith;
        return selector;
    }

    @Override
    public String toString() {
        return "UiSelector[" + (text != null ? "TEXT=" + text : "")
                + (text != null && textStartsWith != null ? ", " : "")
                + (textStartsWith != null ? "START_TEXT=" + textStartsWith : "") + "]";
    }
}
