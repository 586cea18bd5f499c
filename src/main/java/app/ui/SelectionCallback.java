/*
 * Reports a chosen level and supplies the button-enabling threshold.
 */
package app.ui;

public interface SelectionCallback {
    void onSelected(int value);
    double getValue();
}
