// Stand-in for the iOS-style action sheet library (not served here): the option tap callback.
package lib.ui.dialog.action.sheet.list.listener;

public interface OnDialogClickListener {
    void onClick(String text, int index);
}
