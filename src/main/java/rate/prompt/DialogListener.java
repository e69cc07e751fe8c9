/*
 * Callback told, as an int code, which dialog button was clicked.
 */
package rate.prompt;

public interface DialogListener {
    void onButtonClicked(int which);
}
