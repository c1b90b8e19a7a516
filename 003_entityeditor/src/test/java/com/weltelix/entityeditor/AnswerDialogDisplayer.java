package com.weltelix.entityeditor;

import java.awt.Dialog;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Answers every question with the chosen option and keeps the last question asked.
 */
public class AnswerDialogDisplayer extends DialogDisplayer {
    /**
     * Static, so a test sets the answer before the question is asked. Cancel is the default.
     */
    static Object answer = NotifyDescriptor.CANCEL_OPTION;
    static NotifyDescriptor asked = null;

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        asked = descriptor;
        return answer;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Only notify is supported, so any createDialog call fails the test.
        throw new UnsupportedOperationException();
    }
}
