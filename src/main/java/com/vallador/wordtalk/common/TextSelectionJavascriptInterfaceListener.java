/*
 * Callbacks receiving a selection split into prefix, highlight and postfix with bounds JSON,
 * content width in dips, selection-mode start and end, and error messages.
 */
package com.vallador.wordtalk.common;

public interface TextSelectionJavascriptInterfaceListener {
    void tsjiSelectionChanged(String prefix, String highlight, String postfix, String boundsJson);
    void tsjiSetContentWidth(float contentWidthDips);
    void tsjiStartSelectionMode();
    void tsjiEndSelectionMode();
    void tsjiJSError(String errorMessage);
}
